/*
 * Singleton that drives periodic background sync for three service types. It uses AlarmManager
 * alarms that broadcast to BackgroundUpdateAlarmReceiver, with the type as an extra. Each type's
 * last run time is kept in default SharedPreferences in elapsed-realtime milliseconds, with -1
 * meaning unset. canServiceRun compares that time against a one-hour interval. Sync tasks end by
 * calling markRunAndSchedule, which stores the time and re-arms the alarm. The class also
 * registers and unregisters a NetworkConnectionReceiver and can interrupt or join sync threads by
 * name.
 */
package com.welvavex.agmantra.sync.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.welvavex.agmantra.sync.receiver.BackgroundUpdateAlarmReceiver;
import com.welvavex.agmantra.sync.receiver.NetworkConnectionReceiver;
import com.welvavex.mobile.android.util.DateFormatter;

/**
 * Schedule and call intent for retrieving data from server 
 *
 */
public class SyncScheduler implements Cloneable {
	
	/**
	 * Serves both as the alarm delay and as the minimum gap checked by canServiceRun.
	 */
	private static final long UPDATE_INTERVAL_MS = DateUtils.HOUR_IN_MILLIS;
	/**
	 * isValidServiceType accepts only the range 1001 to 1003, so these must stay consecutive.
	 */
	public static final int SERVICE_CROP_SEASON = 1001;
	public static final int SERVICE_CFF = 1002;
	public static final int SERVICE_TASK_DOWNLOAD = 1003;
	/**
	 * Extra key shared by alarm intents and status broadcasts.
	 */
	public static final String EXTRA_SERVICE_TYPE = "service_type";
    /**
     * The preference key is this prefix plus the type, for example "service_id1002" for
     * SERVICE_CFF.
     */
    private static final String SERVICE_ID_PREFIX = "service_id";
	
	//singleton
	private static SyncScheduler instance = null;
	private static final String TAG = SyncScheduler.class.getSimpleName();
	private transient Context context = null;
	private transient NetworkConnectionReceiver networkReceiver = null;
	
	
	/**
	 * Throws if an instance already exists; the network receiver is given this scheduler and the
	 * context.
	 */
	private SyncScheduler(final Context appContext) {
		if( null != instance ) {
			throw new IllegalAccessError("use getInstance");
		}
		networkReceiver =  new NetworkConnectionReceiver(this,appContext);
		context = appContext;
	}
	
	/**
	 * Synchronized so concurrent first calls build one instance; the context passed on any later
	 * call is ignored.
	 */
	public static synchronized SyncScheduler getInstance(final Context appContext) {
		if (null == instance) {
			instance = new SyncScheduler(appContext);
		}
		return instance;
	}
	
	/**
	 * Resets the stored time to -1 so canServiceRun returns true when the alarm fires, then arms
	 * the alarm an hour out or at once.
	 */
	public void scheduleServiceAlarm(int serviceType,boolean isRunImmediately) {
		if(!isValidServiceType(serviceType)) {
			return;
		}
        setLastRunTime(serviceType,SyncScheduler.INVALID_LAST_RUN_TIME);
        // schedule task        
    	startBackgroundUpdateService(serviceType,isRunImmediately);
	}
	
	/**
	 * Stores the current time, so canServiceRun returns false for the next hour, then arms the
	 * alarm.
	 */
	public void markRunAndSchedule(int serviceType, boolean isRunImmediately) {
		if(!isValidServiceType(serviceType)) {
			return;
		}
		setLastRunTime(serviceType, Long.valueOf(SystemClock.elapsedRealtime()).longValue());
		// schedule task        
    	startBackgroundUpdateService(serviceType,isRunImmediately);
	}
	
	private boolean isValidServiceType(int serviceType){
		if ((serviceType >=SERVICE_CROP_SEASON) && (serviceType <= SERVICE_TASK_DOWNLOAD)) {
			return true;
		}
			return false;
	}

	public void cancelBackgroundService(int serviceType){
		if(!isValidServiceType(serviceType)) 
			return;
		Log.i(TAG, "cancelBackGroundService :"+serviceType);
		cancelAlarm(serviceType);
	}
	
	/**
	 * The request code is the service type, giving each type its own PendingIntent.
	 * FLAG_CANCEL_CURRENT together with cancel drops any earlier alarm for that type.
	 * ELAPSED_REALTIME alarms do not wake the device.
	 */
	private void startBackgroundUpdateService(int serviceType,boolean isRunImmediately) {
        Log.i(TAG, "startBackgroundUpdateService :"+serviceType);
        final Intent intent = new Intent(context,
                BackgroundUpdateAlarmReceiver.class);
        intent.putExtra(SyncScheduler.EXTRA_SERVICE_TYPE, serviceType);
		intent.setAction(BackgroundUpdateAlarmReceiver.ACTION);
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, serviceType, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        if(isRunImmediately){
        	alarmManager.set(AlarmManager.ELAPSED_REALTIME, 
        			SystemClock.elapsedRealtime(),pendingIntent);
        }else{
        	alarmManager.set(AlarmManager.ELAPSED_REALTIME, 
        		SystemClock.elapsedRealtime() + UPDATE_INTERVAL_MS ,pendingIntent);
        }
    }
	
	/**
	 * Arms every type an hour from now without touching stored run times.
	 */
	public void scheduleAllServices() {
		Log.i(TAG, "setAlarmForAllBAckgroundServices");
		int[] allServiceTypes = getServiceTypes();
		for(int type:allServiceTypes) {
			startBackgroundUpdateService(type,false);
		}
	}
	
	/**
	 * Broadcasts directly to the receiver, without alarms; stored times are unchanged, so tasks
	 * that check canServiceRun may still skip.
	 */
	public void startAllServices() {
		Log.i(TAG, "startAllBAckgroundServices");
		int[] allServiceTypes = getServiceTypes();
		for(int type:allServiceTypes) {
			sendUpdateBroadcast(type);
		}
	}
	
	private void sendUpdateBroadcast( int type) {
		final Intent intent = new Intent(context,
                BackgroundUpdateAlarmReceiver.class);
        intent.putExtra(SyncScheduler.EXTRA_SERVICE_TYPE, type);
		intent.setAction(BackgroundUpdateAlarmReceiver.ACTION);
		context.sendBroadcast(intent);
	}

	
	public void registerNetworkReceiver() {
		Log.i(TAG, "registerReceiver");
		networkReceiver.register(context);
	}
	
	/**
	 * A fresh array on each call, in the order CFF, crop season, task download.
	 */
	private int[] getServiceTypes(){
		return new int[] { SERVICE_CFF,SERVICE_CROP_SEASON,SERVICE_TASK_DOWNLOAD};
	}

	/**
	 * Clearing the times first makes every service eligible to run as soon as it is started again.
	 */
	public void stopAllServices() {
		int[] services = getServiceTypes ();
		clearAllUpdateTimes ();	
		Log.i(TAG, "stopAllBAckgroundServices");
		for(int serviceType:services) {
			cancelBackgroundService(serviceType);
		}
		networkReceiver.unregister(context);
	}
	
	/**
	 * Blocks the caller until the named thread ends; does nothing if none is found; an interrupt
	 * while waiting is logged and the method returns.
	 */
	public static void waitForThread(final String threadName) {
		Thread accessThread = DateFormatter.getThread(threadName);
		if(null != accessThread) {
			try {
				accessThread.join();
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	/**
	 * Only sets the interrupt flag; the thread stops where its own code reacts to it.
	 */
	public static void interruptThread(final String threadName) {
		Thread accessThread = DateFormatter.getThread(threadName);
		if(null != accessThread) {
			accessThread.interrupt();
		}
	}
	
	/**
	 * Interrupts the running sync threads (at logout); the field download stops at its next page.
	 */
	public void clearSyncQueue() {
		interruptThread(CffSyncTask.THREAD_NAME);
		interruptThread(CropSeasonSyncTask.THREAD_NAME);
		interruptThread(TaskDownloadSyncTask.THREAD_NAME);
	}

	/**
	 * Joins the threads named here one after another, so the caller returns only after both have
	 * ended.
	 */
	public void waitForSyncThreads() {
		final String [] threads = {"CFF sync thread", CropSeasonSyncTask.THREAD_NAME};
		for(int counter = 0; counter < threads.length; ++counter) {
			waitForThread(threads[counter]);
		}
	}
	
	/**
	 * cancel the alarm of the given service type
	 */
	private void cancelAlarm(int serviceType){
		if(context != null) {
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			final Intent intent = new Intent(context,
	                BackgroundUpdateAlarmReceiver.class);
			intent.putExtra(SyncScheduler.EXTRA_SERVICE_TYPE, serviceType);
			intent.setAction(BackgroundUpdateAlarmReceiver.ACTION);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, serviceType, intent, 
		                                                             PendingIntent.FLAG_CANCEL_CURRENT);
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
		}
	}
	
	/**
	 * Returns -1 when nothing is stored for the type.
	 */
	private long getLastRunTime(long serviceId){
		return PreferenceManager.getDefaultSharedPreferences(context).
				getLong(buildPreferenceKey(serviceId), SyncScheduler.INVALID_LAST_RUN_TIME);
	}
	
	private String buildPreferenceKey(long serviceId) {
		String key = SERVICE_ID_PREFIX + serviceId; 
		return key;
	}
	
	/**
	 * commit writes before returning, so the value is in place when the alarm later fires.
	 */
	public void setLastRunTime(long serviceId, long serviceLastUpdateTime){
		SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		preferencesEditor.putLong(buildPreferenceKey(serviceId), serviceLastUpdateTime);
		preferencesEditor.commit();
	}
	
	/**
	 * One shared timestamp, so all three services are throttled for the same hour.
	 */
	public void markAllServicesRun() {
		long currentTime = Long.valueOf(SystemClock.elapsedRealtime()).longValue();
		int[] services = getServiceTypes();
		for(int service:services) {
			setLastRunTime(service, currentTime);
		}
	}
	
	public void clearAllUpdateTimes(){
		Log.i(TAG, "clearAllServiceUpdateTime");
		int[] services = getServiceTypes();
		for(int service:services) {
			setLastRunTime(service, SyncScheduler.INVALID_LAST_RUN_TIME);
		}
	}
	
	/**
	 * get if the service with the given service id may run again
	 * @param serviceId
	 */
	public boolean canServiceRun(long serviceId){
		long lastupdatedTimeMs = getLastRunTime(serviceId);
		long currentTimeMs = SystemClock.elapsedRealtime();
		Log.i(TAG, "isServiceCanRun current time:"+serviceId+","+DateFormatter.formatTime(currentTimeMs));
		Log.i(TAG, "isServiceCanRun Last time:"+serviceId+","+DateFormatter.formatTime(lastupdatedTimeMs));
		
		if(lastupdatedTimeMs==SyncScheduler.INVALID_LAST_RUN_TIME){
			return true;
		}
		
		long timeDiff = currentTimeMs - lastupdatedTimeMs;
		// A negative difference means the stored time is from before a reboot.
		if(timeDiff < 0 || timeDiff >= UPDATE_INTERVAL_MS){
			return true;
		}
		return false;
	}
	
	/**
	 * elapsedRealtime is never negative, so -1 cannot clash with a real run time.
	 */
	private static final int INVALID_LAST_RUN_TIME = -1;
}
