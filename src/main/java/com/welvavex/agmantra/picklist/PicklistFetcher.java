/*
 * Loads client, farm, field, crop and crop season data from AgDatabase on a worker thread and
 * hands it to registered listeners. Each fetch method builds a Thread subclass that holds its
 * arguments. It starts that thread under THREAD_NAME only when DateFormatter.isThreadRunning
 * reports no thread by that name, so a request made while another fetch runs is never started;
 * only fetchPicklist logs that case. The task's run method switches on taskType to pick a query.
 * It then notifies listeners on the worker thread while holding the listeners lock, choosing the
 * callback by which Listener subinterface each one implements.
 */
package com.welvavex.agmantra.picklist;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.ScoutSettingsActivity;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.dbutil.PicklistResult;
import com.welvavex.agmantra.entity.Client;
import com.welvavex.agmantra.entity.Crop;
import com.welvavex.agmantra.entity.CropSeason;
import com.welvavex.agmantra.entity.Farm;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.mobile.android.util.DateFormatter;

import java.util.List;
import java.util.Vector;

public class PicklistFetcher {
	public static final String THREAD_NAME = "fetch_picklist_thread";
	/**
	 * Task codes read by the run switches, which also handle the unnamed codes 0 to 3 and 1114; a
	 * code that no switch knows does nothing and notifies no one.
	 */
	public static final int TASK_LIST_FIELDS = 1000;
	public static final int TASK_FIELD_DETAIL = 1001;
	public static final int TASK_FIELD_BY_ID = 1002 ;
	public static final int TASK_PICKLIST_BY_ID = 1003 ;
	private static final String TAG = PicklistFetcher.class.getSimpleName();
	public static PicklistFetcher instance = null;
	private transient Context context = null;
	private transient AgDatabase dataStore = null;
	/**
	 * Every add, remove and notify loop locks on this vector, so registering or removing a
	 * listener blocks while a task is notifying.
	 */
	private Vector<Listener> listeners = new Vector<Listener>();

	private PicklistFetcher(Context context) {
		// getInstance checks instance before constructing, so this throws only if the constructor
		// is reached some other way after the singleton exists.
		if(instance!=null){
			throw new IllegalAccessError("use getInstance to updatin the instance !");
		}
		this.context = context;
		dataStore = AgDatabase.getInstance(context);
		
	}

	/**
	 * Only the first call's context is stored and used; later arguments are ignored while instance
	 * is set.
	 */
	public static synchronized PicklistFetcher getInstance(Context context) {
		if (instance == null) {
			instance = new PicklistFetcher(context);
		}
		return instance;
	}

	public boolean addListener(Listener listener) {
		synchronized (listeners) {
			return listeners.add(listener);
		}
	}

	public boolean removeListener(Listener listener) {
		synchronized (listeners) {
			return listeners.remove(listener);
		}
	}
	
	/**
	 * contractSeasonId becomes the task's farmId and onDemand its forceFlag; task 0 uses both to
	 * choose between all matching fields and fields under that id, and task 2 lists farms under
	 * farmId.
	 */
	public void fetchPicklistForDate(int taskType, String pickListType, long contractSeasonId, boolean onDemand) {
		PicklistFetchTask waitTh = new PicklistFetchTask(taskType,pickListType, contractSeasonId, onDemand);
		if (!DateFormatter.isThreadRunning(THREAD_NAME)) {
			waitTh.setName(THREAD_NAME);
			waitTh.start();
		}		
	}

	/**
	 * Arguments map onto the task fields by position: cropSeasonId to fieldId, cropSeasonID to
	 * clientId, cropId to picklistId and pickListType to withFlag. A true withFlag sends tasks 0,
	 * 1 and 2 to their detail branches instead of list loading.
	 */
	public void fetchPicklistForRange(int taskType, String searchString, long cropSeasonId, long cropSeasonID, long cropId, boolean pickListType) {
		PicklistFetchTask waitTh = new PicklistFetchTask(taskType,searchString, cropSeasonId, cropSeasonID, cropId, pickListType);
		if (!DateFormatter.isThreadRunning(THREAD_NAME)) {
			waitTh.setName(THREAD_NAME);
			waitTh.start();
		}
		
	}
	/**
	 * Uses the same mapping as fetchPicklistForRange, but agriOpId becomes itemId and withFlags is
	 * set, so published results carry a fourth crop season slot; withFlag stays false.
	 */
	public void fetchPicklistForFields(int taskType, String searchString, long cropSeasonId, long cropSeasonID, long cropId, long agriOpId) {
		PicklistFetchTask waitTh = new PicklistFetchTask(taskType,searchString, cropSeasonId, cropSeasonID, cropId, agriOpId);
		if (!DateFormatter.isThreadRunning(THREAD_NAME)) {
			waitTh.setName(THREAD_NAME);
			waitTh.start();
		}
	}
	


	/**
	 * Only the string is set, so this serves codes that query by name alone, such as 3, 1002, 1003
	 * and 1114.
	 */
	public void fetchPicklist(int taskType, String extra) {
		PicklistFetchTask waitTh = new PicklistFetchTask(taskType, extra);
		if (!DateFormatter.isThreadRunning(THREAD_NAME)) {
			waitTh.setName(THREAD_NAME);
			waitTh.start();
		} else {
			Log.i(TAG,"FETCH_PICKLIST_THREAD thread already running");
		}
	}

	/**
	 * Shares THREAD_NAME with the picklist tasks, so a selection request is also skipped while any
	 * picklist fetch runs.
	 */
	public void fetchFieldSelection(int taskType, long clientId, long farmId, long fieldId) {
		FieldDetailTask detailTh = new FieldDetailTask(taskType, clientId, farmId, fieldId);
		if (!DateFormatter.isThreadRunning(THREAD_NAME)) {
			detailTh.setName(THREAD_NAME);
			detailTh.start();
		}
	}

	/**
	 * Serves TASK_LIST_FIELDS and 1114, which look up one record by id and deliver it through
	 * onObjectLoaded.
	 */
	public void fetchObject(int taskType, long id) {
		FieldDetailTask detailTh = new FieldDetailTask(taskType, id);
		if (!DateFormatter.isThreadRunning(THREAD_NAME)) {
			detailTh.setName(THREAD_NAME);
			detailTh.start();
		}
	}

	public class FieldDetailTask extends Thread{
		private int taskType = -1;
		private long id = -1;
		private long param2 = -1;
		private long param3 = -1;
		private long param4 = -1;
		
		
		public FieldDetailTask(int taskType, long id){
			super();
			this.taskType = taskType;
			this.id = id;
		}
		
		/**
		 * Parameters shift by one: param1 is stored in param2, so param2, param3 and param4 hold
		 * the client, farm and field ids that cases 0 to 2 look up.
		 */
		public FieldDetailTask(int taskType, long param1, long param2, long param3) {
			super();
			this.taskType = taskType;
			this.param2 = param1;
			this.param3 = param2;
			this.param4 = param3;
		}
		
		
		@Override
		public void run() {
			switch (taskType) {
			case 0:
			case 1:
			case 2:
				// The three lookups are independent; none uses another's result, and all three go
				// to onFieldSelected together.
				Field2 field = dataStore.getField(param4);
				Farm farm = dataStore.getFarm(param3);
				Client e = dataStore.getClient(param2);
				notifyFieldSelected(e,farm,field);		
				break;
			case TASK_LIST_FIELDS:
				Field2 farmField = dataStore.getField(id);
				notifyValueListeners(farmField);
				break;
			case 1114:
				CropSeason cropSeasonEntity = dataStore.getCropSeason(id);
				notifyValueListeners(cropSeasonEntity);
				break;

			default:
				break;
			}
			
		}
		
		private void notifyValueListeners(Object value) {
			synchronized (listeners) {
				// Walks from the last index down, so the newest listener is told first, and a
				// listener that removes itself inside its callback does not make the loop skip the
				// next one.
				for (int i = (listeners.size() - 1); i >= 0; i--) {
					Listener listener = listeners.get(i);
					if (listener instanceof PicklistResultListener) {
						((PicklistResultListener) listener).onObjectLoaded(value);
					}
				}
			}
		}
		

		private void notifyFieldSelected(Client e,Farm p,Field2 fi) {
			synchronized (listeners) {
				for (int i = (listeners.size() - 1); i >= 0; i--) {
					Listener listener = listeners.get(i);
					if (listener instanceof PicklistItemListener) {
						((PicklistItemListener) listener).onFieldSelected(e,p,fi);
					}
				}
			}
		}
	}
	
	public class PicklistFetchTask extends Thread {
		private static final boolean DEBUG = false;
		private int taskType = -1;
		/**
		 * The picklist type or search string, passed to the name-based list and lookup queries.
		 */
		private String name = null;
		private long farmId = -1;

		private boolean withFlag = false;
		private long fieldId = -1;
		private long clientId = -1;
		private long picklistId = -1;
		private long itemId = -1;
		private boolean forceFlag = false;
		private boolean withFlags = false;

		/**
		 * Filled by resolveFromItem or resolveAncestors and read by buildResult; cropSeasonEntity
		 * is set only in the TASK_FIELD_DETAIL case and is read by publishDetails.
		 */
		private Client clientEntity = null;
		private Farm farmEntity = null;
		private Field2 fieldEntity = null;
		private CropSeason cropSeasonEntity = null;

		public PicklistFetchTask(int aTaskType, String aPickListType) {
			super();
			this.taskType = aTaskType;
			this.name = aPickListType;
		}

		public PicklistFetchTask(int aTaskType, String aPickListType, long contractSeasonId, boolean forceFlag) {
			this(aTaskType, aPickListType);
			this.farmId = contractSeasonId;
			this.forceFlag = forceFlag;
		}

		public PicklistFetchTask(int aTaskType, String aPickListType,long fieldId, long clientId, long picklistId, boolean withFlag) {
			this(aTaskType, aPickListType);
			this.fieldId = fieldId;
			this.clientId = clientId;
			this.picklistId = picklistId;
			this.withFlag = withFlag;
		}

		public PicklistFetchTask(int aTaskType, String aPickListType, long fieldId, long clientId, long picklistId, long itemId) {
			this(aTaskType , aPickListType);
			this.fieldId = fieldId;
			this.clientId = clientId;
			this.picklistId = picklistId;
			this.itemId = itemId;
			withFlags = true;
		}

		@Override
		public void run() {
			switch (taskType) {
			case 0:
				// withFlag is set only by the boolean constructor, so this takes the list path
				// unless fetchPicklistForRange passed true.
				if (!withFlag) {
					notifyItems(loadItemsForClient());
				} else {
					resolveFromItem();
					buildResult();
				}
				break;
			case 3:
				// Delivers the name-based result with a true flag; case 1114 calls the same query
				// with false.
				notifyValue(dataStore.getPicklistResult(name, true));
				break;
			case PicklistFetcher.TASK_PICKLIST_BY_ID:
				 List<Crop> selectedCrops = dataStore.getCrops(name);
				 PicklistResult picklistResult = null;
				 // A null or empty crop list publishes a null result rather than an empty one;
				 // otherwise, for example, two crops give two-element id and name arrays in query
				 // order, with ids taken from each crop's type id.
				 if(selectedCrops != null && selectedCrops.size() > 0) {
					 long[] ids = new long[selectedCrops.size()];
					 String[] names = new String[selectedCrops.size()];
					 int index = 0;
					 for(Crop crop : selectedCrops) {
						 ids[index] = crop.getCropTypeId();
						 names[index] = crop.getName();
						 index++;
					 }
					 picklistResult = new PicklistResult(ids,names);					
				 }
				 notifyValue(picklistResult);
				break;
			case PicklistFetcher.TASK_FIELD_BY_ID:
				PicklistResult fieldResult = dataStore.getFieldPicklistResult(name);
				notifyValue(fieldResult);
				break;
			case 1:
				if (!withFlag) {
					notifyItems(loadPicklistItems());
				} else {
					loadFieldList();
				}
				break;				
			case PicklistFetcher.TASK_FIELD_DETAIL:
				// Resolves from the most specific id that was set, then loads the crop season for
				// itemId, which fills the fourth slot only when the request came from
				// fetchPicklistForFields.
				resolveAncestors();
				cropSeasonEntity = dataStore.getCropSeason(itemId);
				buildResult();
				break;
			case 1114:
				PicklistResult clientResult = dataStore.getPicklistResult(name, false);
				notifyValue(clientResult);	
				break;	
			case 2:
				if (!withFlag) { 
					notifyItems(loadItemsByParent());
				} else {
					loadFieldById();	
				}
				break;				
			default:
				break;
			}
		}

		/**
		 * Reads only the resolved entities, not the id fields, and publishes client, farm and
		 * field ids in that order. Any entity not found gives -1 and null, and a missing area
		 * gives 0. The local names do not match what they hold: field holds the client id, crop
		 * the farm id and parent the field id.
		 */
		private void buildResult() {
			String item = null;
			String parentName = null;
			String root = null;
			
			long parent = -1;
			long field = -1;
			long crop = -1;
			double area = 0;
			double areaHa = 0;
			
			if (fieldEntity != null) {
				item = fieldEntity.getName();
				parent = fieldEntity.getFieldId();
				// Double.parseDouble throws on a non-numeric label, which ends the thread before
				// any listener is notified.
				area = fieldEntity.getLabel() != null ? Double.parseDouble(fieldEntity.getLabel()) : 0;
				areaHa =  fieldEntity.getAreaHectares() != null ? fieldEntity.getAreaHectares() : 0;
			}
			if (clientEntity != null) {
				field = clientEntity.getId();
				parentName = clientEntity.getName();
			}
			if (farmEntity != null) {
				crop = farmEntity.getId();
				root = farmEntity.getName();
			}
			publishDetails(field, crop, parent, parentName, root, item, area, withFlags, areaHa);
		}

		/**
		 * Returns null when no client has that id.
		 */
		private String getClientName(long clientId) {
			String clientName = null;
			Client client = dataStore.getClient(clientId);
			if (client != null) {
				clientName = client.getName();
			}
			return clientName;
		}

		private String getFieldName(long fieldId) {
			String fieldName = null;
			Farm field = dataStore.getFarm(fieldId);
			if (field != null) {
				fieldName = field.getName();
			}
			return fieldName;
		}

		@SuppressWarnings("unused")
		private void loadFieldDetail() {
			String clientName = null;
			String fieldName = null;
			String itemName = null;
			double area = -1;
			double areaHa = -1;
			Client client = dataStore.getClient(fieldId);
			if (client != null) {
				clientName = client.getName();
				Farm field = dataStore.getFarmForClient(clientId, fieldId);
				if (field != null) {
					fieldName = field.getName();
					Field2 item = dataStore.getFieldForFarm(clientId, picklistId);
					if (item != null) {
						itemName = item.getName();
						area = item.getLabel() != null ? Double.parseDouble(item.getLabel()) : -1;
						areaHa = item.getAreaHectares() != null ? item.getAreaHectares() : -1;
					} else {
						picklistId = -1;
					}
				} else {
					clientId = -1;
					picklistId = -1;
				}
			} else {
				fieldId = -1;
				clientId = -1;
				picklistId = -1;
			}

			publishDetails(fieldId, clientId, picklistId, clientName, fieldName, itemName, area, withFlags, areaHa);

		}

		/**
		 * fieldId is read as a client id; the first farm under it that matches name is chosen,
		 * then the first matching field in that farm.
		 */
		private void loadFieldList() {
			Client clientEntity = dataStore.getClient(fieldId);
			String clientName = null;
			String farmName = null;
			String fieldName = null;
			double area = -1;
			double areaHa = -1;
			// Reset before the lookups, so each stays -1 unless a farm or field is found.
			clientId = -1;
			picklistId = -1;
			if (clientEntity != null) {
				clientName = clientEntity.getName();
				List<Farm> farmList = dataStore.getFarms(fieldId, name);
				if (farmList != null && farmList.size() != 0) {
					Farm field = farmList.get(0);
					if (field != null) {
						clientId = field.getId();
						farmName = field.getName();
					}
					// Runs even when the first farm is null, in which case it queries with -1.
					List<Field2> fieldFieldList = dataStore.getFields(clientId, name);
					if (fieldFieldList != null && fieldFieldList.size() >= 1) {
						Field2 item = fieldFieldList.get(0);
						if (item != null) {
							fieldName = item.getName();
							picklistId = item.getFieldId();
							area = item.getLabel() != null ? Double.parseDouble(item.getLabel()) : -1;
							areaHa = item.getAreaHectares() != null ? item.getAreaHectares() : -1;
						}
					}
				}
			} else {
				Log.i(TAG,"getFarmFieldForClient - Client null");
				fieldId = -1;
			}

			publishDetails(fieldId, clientId, picklistId, clientName, farmName, fieldName, area, withFlags, areaHa);
		}

		/**
		 * Parameters shadow the task's clientId, farmId and fieldId fields, so the ids published
		 * are the arguments. With anotherId true and no crop season the ids are {client, farm,
		 * field, -1} and the fourth name is null; with false only three entries are sent.
		 */
		private void publishDetails(long clientId, long farmId, long fieldId, String client, String farm, String field, double area, boolean anotherId, double areaHa) {
			long[] ids = null;
			String[] names = null;
			if (anotherId) {
				long completeId = -1;
				String completeName = null;
				if (cropSeasonEntity != null) {
					completeId = cropSeasonEntity.getId();
					completeName = dataStore.getCropSeasonName(cropSeasonEntity, name);
				}
				ids = new long[] { clientId, farmId, fieldId, completeId };
				names = new String[] { client, farm, field, completeName };
			} else {
				ids = new long[] { clientId, farmId, fieldId };
				names = new String[] { client, farm, field };
			}
			PicklistResult picklistResult = new PicklistResult(ids, names, area, areaHa);

			notifyResult(picklistResult);

		}

		/**
		 * clientId is read as a farm id here. When the farm exists, fieldId is replaced by its
		 * client id and the first field under the farm that matches name is chosen. Otherwise
		 * clientId becomes -1 and the client name is looked up from the caller's fieldId.
		 */
		private void loadFieldById() {
			Farm field = dataStore.getFarm(clientId);
			String clientName = null;
			String fieldName = null;
			String itemName = null;
			double area = -1;
			double areaHa = -1;
			Field2 item = null;

			picklistId = -1;

			if (field != null) {
				fieldName = field.getName();
				if (field.getClientId() != null) {
					fieldId = field.getClientId();
					clientName = field.getClient().getName();
				}

				List<Field2> itemList = dataStore.getFields(clientId, name);
				if (itemList != null && itemList.size() != 0) {
					item = itemList.get(0);
					if (item != null) {
						picklistId = item.getFieldId();
						itemName = item.getName();
						area = item.getLabel() != null ? Double.parseDouble(item.getLabel()) : -1;
						areaHa = item.getAreaHectares() != null ? item.getAreaHectares() : -1;
					}
				}
			} else {
				clientId = -1;
				clientName = getClientName(fieldId);
			}
			publishDetails(fieldId, clientId, picklistId, clientName, fieldName, itemName, area, withFlags, areaHa);
		}

		/**
		 * The field's crop id is used as its farm id. When the farm has no client, fieldId keeps
		 * the caller's value and clientEntity stays null.
		 */
		private void resolveFromItem() {
			// picklistId is read as a field id; if the field or its crop id is missing, only
			// picklistId is cleared and the farm and client entities stay null for buildResult.
			fieldEntity = dataStore.getField(picklistId);
			if (fieldEntity == null || fieldEntity.getCropId() == null) {
				picklistId = -1;
			} else {
				clientId = fieldEntity.getCropId();
				farmEntity = dataStore.getFarm(clientId);
				Farm field = fieldEntity.getCrop();
				if (field != null && field.getClientId() != null) {
					fieldId = field.getClientId();
					clientEntity = dataStore.getClient(fieldId);
				}
			}
		}

		/**
		 * Only one branch runs: a field id wins over a farm id, which wins over a client id.
		 * Ancestors come from the entity's own links rather than further queries, and a failed
		 * lookup resets just the id it used.
		 */
		private void resolveAncestors() {
			
			if (picklistId != -1) {
				fieldEntity = dataStore.getField(picklistId);
				if (fieldEntity == null) {
					picklistId = -1;
				} else {
					farmEntity = fieldEntity.getCrop();
					if (farmEntity != null) {
						clientEntity = farmEntity.getClient();
					}
				}
			} else if (clientId != -1) {
				farmEntity = dataStore.getFarm(clientId);
				if (farmEntity == null) {
					clientId = -1;
				} else {
					clientEntity = farmEntity.getClient();
				}
			} else {
				clientEntity = dataStore.getClient(fieldId);
				if (clientEntity == null) {
					fieldId = -1;
				}
			}		
		}

		/**
		 * Returns null, not an empty vector, when nothing matches, and clears the query's list
		 * after copying it.
		 */
		private Vector<PicklistItem> loadPicklistItems() {
			List<Client> clientList = dataStore.getClients(name);
			PicklistItem current = null;
			Vector<PicklistItem> items = null;
			if (clientList != null && clientList.size() != 0) {
				items = new Vector<PicklistItem>(clientList.size());
				for (Client client : clientList) {
					current = new PicklistItem();
					current.text = client.getName();
					current.id = client.getId();
					items.add(current);
				}
				clientList.clear();
			}
			return items;
		}

		/**
		 * Lists farms under farmId that match name; no matches also yields null.
		 */
		private Vector<PicklistItem> loadItemsByParent() {
			List<Farm> farmList = dataStore.getFarms(farmId, name);
			PicklistItem current = null;
			Vector<PicklistItem> items = null;
			if (farmList != null && farmList.size() != 0) {
				items = new Vector<PicklistItem>(farmList.size());
				for (Farm farm : farmList) {
					current = new PicklistItem();
					current.text = farm.getName();
					current.id = farm.getId();
					items.add(current);
				}
				farmList.clear();
			}
			return items;
		}

		private Vector<PicklistItem> loadItemsForClient() {
			List<Field2> itemList = null;
			PicklistItem current = null;
			Vector<PicklistItem> items = null;
			// forceFlag limits the result to fields under farmId; otherwise all fields matching
			// name are listed.
			if(forceFlag) {
				itemList = dataStore.getFields(farmId, name);
			} else {
				itemList = dataStore.getFields(name);
			}
			if (itemList != null && itemList.size() != 0) {
				items = new Vector<PicklistItem>(itemList.size());
				for (Field2 field : itemList) {
					current = new PicklistItem();
					current.text = field.getName();
					current.id = field.getFieldId();
					// parentId carries the field's season id, and displayValue carries its label
					// formatted as an area.
					current.parentId = field.getSeasonId();
					current.displayValue = formatAmount(field.getLabel(), context);
					items.add(current);
				}
				itemList.clear();
			}
			return items;
		}
		
		 /**
		  * Item lists go only to PicklistItemListener; a null vector is still delivered.
		  */
		 private void notifyItems(Vector<PicklistItem> result) {
				synchronized (listeners) {
					for (int i = (listeners.size() - 1); i >= 0; i--) {
						Listener listener = listeners.get(i);
						if (listener instanceof PicklistItemListener) {
							((PicklistItemListener) listener).onItemsLoaded(result);
						}
					}
				}
			}

		private void notifyResult(PicklistResult result) {
			synchronized (listeners) {
				// withFlags is passed along so receivers know whether a fourth crop season slot is
				// present.
				for (int i = (listeners.size() - 1); i >= 0; i--) {
					Listener listener = listeners.get(i);
					if (listener instanceof PicklistItemListener) {
						((PicklistItemListener) listener).onPicklistResult(result, withFlags);
					}
				}
			}
		}	
		
		/**
		 * Single-value results, including null ones, go only to PicklistResultListener.
		 */
		private void notifyValue(PicklistResult result) {
			synchronized (listeners) {
				for (int i = (listeners.size() - 1); i >= 0; i--) {
					Listener listener = listeners.get(i);
					if (listener instanceof PicklistResultListener) {
						((PicklistResultListener) listener).onPicklistResult(result);
					}
				}
			}
		}
	}
	
	/**
	 * Null or blank text returns "0.0" with no unit. Otherwise the parsed value is converted by
	 * ScoutSettingsActivity, and kept as is if that throws NumberFormatException. It is then
	 * rounded to two decimals, localized and followed by a space and the area unit, so a converted
	 * 3.456 becomes "3.46" before localization. Parsing sits outside the try, so non-numeric text
	 * still throws.
	 */
	public static String formatAmount(String areaText, Context context) {
		String formattedAmount = null;
		if(areaText == null || areaText.trim().isEmpty()) {
			formattedAmount = String.valueOf(0.00);
		} else {
			double area = Double.parseDouble(areaText);
			try{
				area = ScoutSettingsActivity.convertAreaValue(context, area, 2);
			} catch(NumberFormatException nfe){
				// keep the unconverted value
			}
			formattedAmount = DateFormatter.localizeDecimal(String.format("%.02f", area)) + " " + ScoutSettingsActivity.getAreaUnit(context);
		}
		return formattedAmount;
	}
}
