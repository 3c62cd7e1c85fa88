/*
 * Holds a field id, an order item id and an image product id together; each is -1 when the
 * no-argument constructor is used.
 */
package com.welvavex.agmantra.sync.orderitem.ids;

public class OrderItemIds {
	
	private long fieldId = -1;
	private long orderItemId = -1;
	private long imageProductId = -1;
	
	
	public OrderItemIds(){
		
	}
	
	public OrderItemIds(long fieldId , long orderItemId , long imageProductId) { 
		this.fieldId = fieldId;
		this.orderItemId = orderItemId;
		this.imageProductId = imageProductId;
	}
	
}
