/*
 * Parses a JSON array of order items into WorkItem rows and saves them in one saveWorkItems call.
 * Only items with status 800 are kept, each mapped by toOrderItem, which also stores the field
 * text the caller selected. A missing session user stops the loop before any item is taken, and a
 * body that is not a JSON array saves nothing.
 */
package com.welvavex.agmantra.sync.orderitem.parse;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.sync.remote.ResponseParser;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.User;
import com.welvavex.agmantra.entity.WorkItem;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.android.util.JsonArray;
import com.welvavex.mobile.android.util.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class OrderItemParser extends ResponseParser{
	private static final String TAG = "ACDC";
	public static final String FIELD_ID = "fieldId";
	private static final String ORDER_ID = "orderId";
	public static final String ORDER_DATE = "orderDate";
	public static final String IMAGE_TILE_ID = "imageTileID";
	public static final String STATUS = "status";
	public static final String ORDER_ITEM_ID= "orderItemID";
	public static final String IMAGE_PRODUCT_ID= "imageProductID";
	public static final String IMAGE_URL= "imageURL";
	public static final String SHAPE_FILE_URL= "shapeFileURL";
	public static final String CROP_SEASON_ID= "cropSeasonId";
	public static final String SOURCE= "source";
	public static final String RESOLUTION= "resolution";
	public static final String IMAGE_ACQUISITION_DATE= "imageAcquisitionDate";
	
	/**
	 * With no session user the check fails on the first item, so an empty list is saved; an empty
	 * array also saves an empty list.
	 */
	public void parseOrderItems(String responseString, Context context,String selectedImagerField){
		
		if(responseString == null || responseString.length() == 0) {
			Log.i(TAG, "readAllOrderItemResponse json string is null");
			return;
		}
		// An item that throws a JSONException, including for a missing key, is skipped and the rest
		// of the batch is still stored
		try {
			JsonArray jsonArray = new JsonArray(responseString);
	
			int size = jsonArray.length ();
			List<WorkItem> orderItems = new ArrayList<WorkItem>(size);
			AgDatabase database = AgDatabase.getInstance(context);			
			User user = Session.getInstance(context).getUser();
			for (int i = 0; i < size; i++) {
				JsonObject orderData = jsonArray.getObject(i);
				if(user == null ){
						Log.e(TAG," No username are stored in readAllOrderItemResponse");
					break;
				}
				try {
					int status = orderData.getInt(STATUS);
					// Items with any other status are dropped without logging.
					if(status == 800){
						orderItems.add(toOrderItem(orderData, selectedImagerField, context));
					}
				} catch(JSONException e){
					Log.e(TAG, "skipping order item " + i, e);
				}
			}
			database.saveWorkItems(orderItems);
		} catch(JSONException e){
			Log.e(TAG, "paser error", e);
		}
	}
	
	/**
	 * Every key is required, and a missing one throws and the item is skipped
	 */
	private WorkItem toOrderItem(JsonObject orderItemsJson, String selectedImagerField, Context context) throws JSONException {
		WorkItem workItem = new WorkItem();
		workItem.setOrderId(orderItemsJson.getLong(ORDER_ID));
		workItem.setOrderDate(DateFormatter.parseDate(orderItemsJson.getString(ORDER_DATE)));
		workItem.setImageTileId(orderItemsJson.getLong(IMAGE_TILE_ID));
		workItem.setStatus(orderItemsJson.getInt(STATUS));
		workItem.setFieldId(orderItemsJson.getLong(FIELD_ID));
		workItem.setOrderItemId(orderItemsJson.getLong(ORDER_ITEM_ID));
		workItem.setImageProductId(orderItemsJson.getLong(IMAGE_PRODUCT_ID));
		workItem.setImageUrl(orderItemsJson.getString(IMAGE_URL));
		workItem.setShapeFileUrl(orderItemsJson.getString(SHAPE_FILE_URL));
		workItem.setCropSeasonId(orderItemsJson.getLong(CROP_SEASON_ID));
		workItem.setSource(orderItemsJson.getString(SOURCE));
		// The rounded value truncates toward zero (2.9 stores 2, -1.5 stores -1), while the exact
		// double is stored alongside it.
		double resolution = orderItemsJson.getDouble(RESOLUTION);
		workItem.setResolutionRounded((int) resolution);
		workItem.setResolution(resolution); 
		workItem.setImageAcquisitionDate(DateFormatter.parseDate(orderItemsJson.getString(IMAGE_ACQUISITION_DATE)));
		// The caller's selected field text is stored as given, independent of the item's own
		// fieldId.
		workItem.setFieldIdText(selectedImagerField);
		return workItem;
	}
}
