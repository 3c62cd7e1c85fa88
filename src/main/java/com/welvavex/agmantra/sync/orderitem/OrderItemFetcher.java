/*
 * Fetches the order item list from the server with the session ticket and hands a 200 body to
 * OrderItemParser for storage. On a 400 whose body the parser recognizes as a ticket error, the
 * session is refreshed and the whole fetch is repeated. It returns false when there is no ticket,
 * on other error codes, or when the refresh fails.
 */
package com.welvavex.agmantra.sync.orderitem;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.HttpClient;
import com.welvavex.agmantra.api.HttpRequest;
import com.welvavex.agmantra.api.HttpResponse;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.sync.orderitem.parse.OrderItemParser;
import com.welvavex.agmantra.login.RefreshResult;

import java.io.IOException;
import java.net.UnknownHostException;

public class OrderItemFetcher {
	private static final String TAG = "ACDC";
	private static final String ORDER_ITEMS_URL_FORMAT = "%s://%s/PurePixel/v1/OrderItems";
	private static final String ORDER_ITEMS_QUERY_URL_FORMAT = "%s://%s/PurePixel/v1/OrderItems?fieldID=%s&OrderItemID=%s&oderItemID=%s";

	private Context context = null;

	public OrderItemFetcher(){}
	
	public OrderItemFetcher(Context context){
		this.context = context;
	}
	
	/**
	 * A null response body returns true without parsing. parseOrderItems returns nothing, so a 200
	 * yields true even if nothing was stored. The retry calls this synchronized method again on
	 * the same thread, which already holds the lock.
	 */
	public synchronized boolean fetchOrderItems(Session session,String selectedFieldId)throws UnknownHostException,IOException{
		boolean status = true;
		if(session.getTicket()==null){
			status = false;
			Log.i(TAG, "getOrderItem Return No ticket found");
		}else{
			String endPointUrl = String.format(ORDER_ITEMS_URL_FORMAT, session.getScheme(),session.getHost());
			HttpClient client = new HttpClient(context);
			
			Log.i(TAG, "Get OrderItem URL:"+endPointUrl);
			HttpResponse httpresponse = client.execute(
					new HttpRequest(endPointUrl, null, HttpRequest.METHOD_GET, HttpRequest.CONTENT_NONE, session.getTicket(),false));
			String responseText = client.readBody(httpresponse.text);
			if (responseText != null) {
				Log.i(TAG, "Get OrderItem  Response code:"+httpresponse.statusCode);
				Log.i(TAG, "Get OrderItem  Response:"+responseText);
				OrderItemParser parser = new OrderItemParser();
				if (200 == httpresponse.statusCode) {
					parser.parseOrderItems(responseText, this.context,selectedFieldId);
					status = true;
				} else {
					Log.i(TAG, "Get OrderItem Exception-ErrorCode:"+httpresponse.statusCode);
					if(httpresponse.statusCode==400) {
						if(parser.isTicketError(responseText)) {
							RefreshResult refreshResult = session.refreshSession(false);
							if (refreshResult != null && refreshResult.success) {
								return fetchOrderItems(session,selectedFieldId);
							}else
								status=false;
						}else 
							status=false;
					}else
						status=false;
				}
				String response = parser.toString();
				Log.i(TAG, "Get OrderItem -Responsecode:"+httpresponse.statusCode+";Response:"+response);
			} else {
				status = true;
			}
		}
		return status;
		
	}

}
