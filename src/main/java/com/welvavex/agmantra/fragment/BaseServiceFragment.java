/*
 * Gives subclasses shared singleton services and a way to show a short toast from any thread. The
 * four service fields stay null until onCreate fills them from the activity's application context,
 * so subclasses can use them only from onCreate onward. showMessage resolves a string resource and
 * passes the text through a Handler, whose handleMessage shows it as a toast.
 */
package com.welvavex.agmantra.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.picklist.PicklistFetcher;
import com.welvavex.agmantra.sync.SyncManager;
import com.welvavex.dealer.DealerManager;
import com.welvavex.mobile.android.WelvavexBaseFragment;

/**
 *
 * Provides access to service objects.
 *
 */
public class BaseServiceFragment extends WelvavexBaseFragment {

	/**
	 * Null until onCreate runs; each of the four fields holds the instance returned by that
	 * class's getInstance for the application context.
	 */
	protected transient DealerManager dealerManager = null;
	protected transient PicklistFetcher farmManager = null;
	protected transient SyncManager syncManager = null;
	protected transient AgDatabase dataManager = null;
	
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the fragment, so the
	 * toast shows on that thread even when showMessage is called from a worker thread.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		    // msg.obj always carries the resolved String placed there by showMessage.
		    String info =  (String) msg.obj;
		    Toast.makeText(getWelvavexActivity().getApplicationContext(), info, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dealerManager = DealerManager.getInstance(getWelvavexActivity().getApplicationContext());
		farmManager = PicklistFetcher.getInstance(getWelvavexActivity().getApplicationContext());

		syncManager = SyncManager.getInstance(getWelvavexActivity().getApplicationContext());
		dataManager = AgDatabase.getInstance(getWelvavexActivity().getApplicationContext());
	}
	
    /**
     * The string is resolved on the calling thread, and only the text travels in the message.
     */
    protected void showMessage(int stringID) {
    	String str = getString(stringID);
    	Message msg = messageHandler.obtainMessage();
		msg.obj = str;
		messageHandler.sendMessage(msg);
    }

}
