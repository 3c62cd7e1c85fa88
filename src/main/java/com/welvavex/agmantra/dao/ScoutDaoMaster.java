/*
 * Defines the SQLite schema for the scouting data and migrates older databases up to the current
 * schema version. createTablesForVersion builds a schema from the generated DAO classes, plus two
 * hand-written USER and ORGANIZATION tables that only version 4 uses, and SchemaOpenHelper calls
 * it from onCreate. ScoutOpenHelper.onUpgrade picks a chain of steps from the stored and target
 * versions. Each step adds columns with ALTER TABLE, creates tables, or rewrites rows through a
 * DAO session opened on the same database. While upgrading, it records bit flags for upgrade done,
 * EULA accepted and logged in, plus a schemaChanged flag, which callers read afterwards through
 * public getters.
 */
package com.welvavex.agmantra.dao;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welvavex.agmantra.R;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.AttributeInfo;
import com.welvavex.agmantra.entity.FeatureAttribute;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.util.DateFormatter;

import java.util.List;

public class ScoutDaoMaster extends DaoMaster{

	/**
	 * CURRENT_VERSION is the number handed to SQLiteOpenHelper, which compares it with the version
	 * stored in the database file to choose between onCreate and onUpgrade.
	 */
	public static final int VERSION_1 = 1;
	public static final int VERSION_2 = 2;
	public static final int VERSION_3 = 3;
	public static final int VERSION_4 = 4;
	public static final int VERSION_5 = 5;
	public static final int VERSION_6 = 6;
    public static final int CURRENT_VERSION = VERSION_6;

	private static final String TAG = ScoutDaoMaster.class.getSimpleName();

	/**
	 * addColumn appends these type suffixes, and each one ends the statement with its own
	 * semicolon. By SQLite's affinity rules, VARCHAR gives TEXT, DOUBLE gives REAL, INTEGER gives
	 * INTEGER, and BOOLEAN and LONG give NUMERIC.
	 */
	private static final String VARCHAR_SUFFIX = " VARCHAR;";
	private static final String BOOLEAN_SUFFIX = " BOOLEAN;";
	private static final String INTEGER_SUFFIX = " INTEGER;";
	private static final String LONG_SUFFIX = " LONG;";
	private static final String DOUBLE_SUFFIX = " DOUBLE;";
	
    public ScoutDaoMaster(SQLiteDatabase db) {
    	super(db);
    	Log.i(TAG, "instance block of ScoutDaoMaster");
    	Log.i(TAG, "constr of ScoutDaoMaster");
    }
    
    /** 
     * Creates the tables that make up the given schema version.
     */
	public static void createTablesForVersion(SQLiteDatabase db, boolean ifNotExists, int version) {
		// Versions 1 to 3 share one layout. Version 4 adds the hand-written USER and ORGANIZATION
		// tables, and versions 5 and 6 use the generated user and organization DAOs plus the later
		// tables. A version outside 1 to 6 matches no case and creates nothing. Example: version 6
		// runs createBaseTables, then createUserTables with finalVersion true, then
		// createLaterTables.
		switch (version) {
			case VERSION_1:
			case VERSION_2:
			case VERSION_3:
				createBaseTables(db, ifNotExists);
				break;
			case VERSION_4:
				createBaseTables(db, ifNotExists);
				createUserTables(db, ifNotExists, false);
				break;
			case VERSION_5:
			case VERSION_6:
				createBaseTables(db, ifNotExists);
				createUserTables(db, ifNotExists, true);
				
				// these are new-to-version-5 tables
				createLaterTables(db, ifNotExists);
				break;
		}
	}

	private static void createLaterTables(SQLiteDatabase db, boolean ifNotExists) {
		// upgradeToVersion5 also calls this, with ifNotExists false, so there each of these five
		// tables must not exist yet or its CREATE fails.
		User_OrganizationDao.createTable(db, ifNotExists);
		CropSeasonsDao.createTable(db, ifNotExists);
		OrgCropDao.createTable(db, ifNotExists);
		OrderItemDao.createTable(db, ifNotExists);
		LastModifiedDao.createTable(db, ifNotExists);
	}

	private static void createUserTables(SQLiteDatabase db, boolean ifNotExists, boolean finalVersion) {
		// finalVersion true uses the generated DAO definitions. False uses the smaller
		// hand-written tables below, which upgradeToVersion5 later widens column by column.
		if (finalVersion) {
			UserDao.createTable(db, ifNotExists);
			OrganizationDao.createTable(db, ifNotExists);
		}
		else {
			createUserTable(db, ifNotExists);
			createOrganizationTable(db, ifNotExists);
		}
	}

	/**
	 *  Creates the tables shared by all schema versions.
	 *  @param ifNotExists flag to create the tables ifNotExists
	 */
    private static void createBaseTables(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, each CREATE TABLE fails if the table already exists, so onCreate
        // depends on receiving an empty database.
        ClientDao.createTable(db, ifNotExists);
        FarmDao.createTable(db, ifNotExists);
        FeatureTypeDao.createTable(db, ifNotExists);
        UnitsDao.createTable(db, ifNotExists);
        FieldDao.createTable(db, ifNotExists);
        FeatureDao.createTable(db, ifNotExists);
        CommodityDao.createTable(db, ifNotExists);
        CropDao.createTable(db, ifNotExists);
        TemplateTypeDao.createTable(db, ifNotExists);
        AttributeInfoEntityDao.createTable(db, ifNotExists);
        PickListDao.createTable(db, ifNotExists);
        AttributeEntityDao.createTable(db, ifNotExists);
        JobDao.createTable(db, ifNotExists);
        JobtimingDao.createTable(db, ifNotExists);
        JobTransactionDao.createTable(db, ifNotExists);
        JobTypeDao.createTable(db, ifNotExists);
        AgJobDao.createTable(db, ifNotExists);
        EquipmentsDao.createTable(db, ifNotExists);
        SupplyDao.createTable(db, ifNotExists);
        TankMixDao.createTable(db, ifNotExists);
        PeopleDao.createTable(db, ifNotExists);
        WhetherDao.createTable(db, ifNotExists);
        FieldConditionDao.createTable(db, ifNotExists);
        FlagCounterDao.createTable(db, ifNotExists);
        MappingDao.createTable(db, ifNotExists);
        LanguageDao.createTable(db, ifNotExists);
    }
    
    /** Drops the DaoMaster's base and user tables and the LastModified table. */
    public static void dropAllTables2(SQLiteDatabase db, boolean ifExists) {
        // Drops thirty tables, using IF EXISTS when ifExists is true. The CropSeasons, OrgCrop and
        // OrderItem tables created by createLaterTables stay in place.
        OrganizationDao.dropTable(db, ifExists);
        UserDao.dropTable(db, ifExists);
        User_OrganizationDao.dropTable(db, ifExists);
        ClientDao.dropTable(db, ifExists);
        FarmDao.dropTable(db, ifExists);
        FeatureTypeDao.dropTable(db, ifExists);
        UnitsDao.dropTable(db, ifExists);
        FieldDao.dropTable(db, ifExists);
        FeatureDao.dropTable(db, ifExists);
        CommodityDao.dropTable(db, ifExists);
        CropDao.dropTable(db, ifExists);
        TemplateTypeDao.dropTable(db, ifExists);
        AttributeInfoEntityDao.dropTable(db, ifExists);
        PickListDao.dropTable(db, ifExists);
        AttributeEntityDao.dropTable(db, ifExists);
        JobDao.dropTable(db, ifExists);
        JobtimingDao.dropTable(db, ifExists);
        JobTransactionDao.dropTable(db, ifExists);
        JobTypeDao.dropTable(db, ifExists);
        AgJobDao.dropTable(db, ifExists);
        EquipmentsDao.dropTable(db, ifExists);
        SupplyDao.dropTable(db, ifExists);
        TankMixDao.dropTable(db, ifExists);
        PeopleDao.dropTable(db, ifExists);
        WhetherDao.dropTable(db, ifExists);
        FieldConditionDao.dropTable(db, ifExists);
        FlagCounterDao.dropTable(db, ifExists);
        MappingDao.dropTable(db, ifExists);
        LanguageDao.dropTable(db, ifExists);
        LastModifiedDao.dropTable(db, ifExists);
    }

	public static void createUserTable(SQLiteDatabase db, boolean ifNotExists) {
		// Version-4 form of USER: only USERID, which autoincrements, NAME, and a required ORG_ID.
		// The USER columns added in upgradeToVersion5 widen this form.
		String constraint = ifNotExists? "IF NOT EXISTS ": "";
		db.execSQL("CREATE TABLE " + constraint + "'USER' ("
		+ "'USERID' INTEGER PRIMARY KEY AUTOINCREMENT ,"
		+ "'NAME' TEXT,"
		+ "'ORG_ID' TEXT NOT NULL );");
	}

	public static void createOrganizationTable(SQLiteDatabase db, boolean ifNotExists) {
		// Version-4 form of ORGANIZATION, keyed by a non-null text ORG_ID with only NAME besides
		// it. addOrganizationColumns later adds the retired flag.
		String constraint = ifNotExists? "IF NOT EXISTS ": "";
		db.execSQL("CREATE TABLE " + constraint + "'ORGANIZATION' ("
		+ "'ORG_ID' TEXT PRIMARY KEY NOT NULL ,"
		+ "'NAME' TEXT);"); 
	}

    /**
     * Because CURRENT_VERSION goes to the SQLiteOpenHelper constructor, Android passes it as
     * newVersion to onUpgrade whenever the stored version is lower. It also calls onCreate for a
     * new file.
     */
    public static abstract class SchemaOpenHelper extends SQLiteOpenHelper {
        public SchemaOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, CURRENT_VERSION);
        }

        /**
         * onCreate runs only on a database with no tables yet, so ifNotExists false is enough
         * here.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + CURRENT_VERSION);
            createTablesForVersion(db, false, CURRENT_VERSION);

        }
    }
    
    public static class ScoutOpenHelper extends SchemaOpenHelper {
    	/**
    	 * Set true whenever a step below adds columns, and it stays true until a caller resets it
    	 * through setSchemaChanged.
    	 */
    	private boolean schemaChanged = false;
        public static final int FLAG_UPGRADE_DONE = 1;		// version-specific changes have been made to db
        public static final int FLAG_EULA_ACCEPTED = 2;	// Scout EULA has been accepted
        public static final int FLAG_LOGGED_IN = 4;		// app is logged in
        /**
         * Kept only in memory on this helper and set during onUpgrade, so a helper that never
         * upgraded starts with every bit clear. Example: EULA accepted plus logged in gives 2 | 4
         * = 6.
         */
        private int flags = 0;
		/**
		 * Needed in onUpgrade for the analytics event, string resources, the Session, and the
		 * application-wide unit system.
		 */
		private Context context = null;

        public ScoutOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
            this.context = context; 
        }
        
        /**
         * Reports the version change as an analytics event, then runs the steps between oldVersion
         * and newVersion in ascending order. Example: a version-3 database going to 6 gets the
         * hand-written user tables, then upgradeToVersion5 widening them and adding the version-5
         * columns and tables, then upgradeToVersion6. A pair with no matching case, such as a
         * downgrade, runs nothing.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	final String TAG = "greenDAO";
            Log.i(TAG, "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            ((WelvavexBaseApplication)context.getApplicationContext()).trackEvent(
    				context.getString(R.string.ScoutCategory_App),
    				context.getString(R.string.CommonAction_AppUpgrade),
    				oldVersion + " to " + newVersion);
            
            switch(oldVersion) {
            // Every path out of version 1 starts with addAttributeColumns, because those attribute
            // and pick-list columns arrived in version 2.
            case VERSION_1:
            	switch(newVersion){
            	case VERSION_6:
            		addAttributeColumns(db);
            		// With oldVersion 1, addMappingAndLanguageColumns skips the two MAPPING id
            		// columns, which it adds only for version 2. It still ensures the LANGUAGE
            		// table exists.
            		applyVersionUpgrades(db, oldVersion);
            		// Creates USER and ORGANIZATION without IF NOT EXISTS in their version-4 form.
            		// upgradeToVersion5 then extends both tables.
            		createUserTables(db, false, false);
        			upgradeToVersion5(db);
            		upgradeToVersion6(db);
            		break;
            	case VERSION_5:
            		addAttributeColumns(db);
            		applyVersionUpgrades(db, oldVersion);
            		createUserTables(db, false, false);
        			upgradeToVersion5(db);
            		break;
            	case VERSION_4:
            		addAttributeColumns(db);
            		applyVersionUpgrades(db, oldVersion);
            		createUserTables(db, false, false);
            		break;
            	case VERSION_3:
            		addAttributeColumns(db);
            		applyVersionUpgrades(db, oldVersion);
            		break;
            	case VERSION_2:
            		addAttributeColumns(db);
            		break;
            	}
            break;
            	
            case VERSION_2:
            	switch(newVersion){
            	case VERSION_6:
            		// Version 2 already has the attribute columns, so its paths start with
            		// applyVersionUpgrades, which for oldVersion 2 also adds the MAPPING id
            		// columns.
            		applyVersionUpgrades(db, oldVersion);
            		createUserTables(db, false, false);
        			upgradeToVersion5(db);
            		upgradeToVersion6(db);
            		break;
            	case VERSION_5:
            		applyVersionUpgrades(db, oldVersion);
            		createUserTables(db, false, false);
            		upgradeToVersion5(db);
            		break;
            	case VERSION_4:
            		applyVersionUpgrades(db, oldVersion);
            		createUserTables(db, false, false);
            		break;
            	case VERSION_3:
            		applyVersionUpgrades(db, oldVersion);
            		break;
            	case VERSION_2:
            	}
            	break;
            	
            // Version 3 already has the mapping, language and template-type changes, so only the
            // user tables and the later steps remain.
            case VERSION_3:
            	switch(newVersion){
            	case VERSION_6:
            		createUserTables(db, false, false);
        			upgradeToVersion5(db);
            		upgradeToVersion6(db);
            		break;
            	case VERSION_5:
            		createUserTables(db, false, false);
            		upgradeToVersion5(db);
            		break;
            	case VERSION_4:
            		createUserTables(db, false, false);
            		break;
            	case VERSION_3:
            	}
            	break;
            	
            // Version 4 already holds USER and ORGANIZATION, so only the version-5 and version-6
            // steps run.
            case VERSION_4:
            	switch(newVersion){
            	case VERSION_6:
            		upgradeToVersion5(db);
            		upgradeToVersion6(db);
            		break;
            	case VERSION_5:
            		upgradeToVersion5(db);
            		break;
            	case VERSION_4:
            	}
            	break;
            	
            case VERSION_5:
            	switch(newVersion){
            	case VERSION_6:
            		upgradeToVersion6(db);
            		break;
            	case VERSION_5:
            	}
            	break;
            	
            // CURRENT_VERSION equals VERSION_6, so a database already at that version gets no
            // steps.
            case CURRENT_VERSION:
            	break;
            }
        }

		private void addCalculatedFieldColumn(SQLiteDatabase db) {
			// Unlike the other column steps, this one checks for the column first. That lets
			// upgradeToVersion5 and upgradeToVersion6 both call it in one upgrade without a
			// duplicate-column error.
			boolean column_exists = columnExists(db, "FIELD", FieldDao.Properties.calculatedArea.columnName);
			
    		android.util.Log.i(TAG, "addCalulatedColumnInField:" + column_exists);
    		if(!column_exists){
    			schemaChanged = true;
    			// An SQLite error from the ALTER is printed and swallowed, and schemaChanged has
    			// already been set to true by then.
    			try {
    				addColumn("FIELD", FieldDao.Properties.calculatedArea.columnName, DOUBLE_SUFFIX, db);
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
    		}
		}

    	/**
    	 * The USER and ORGANIZATION columns are added before syncLoginTicket and
    	 * updateAttributeInfoNames open DAO sessions, whose generated queries name every mapped
    	 * column.
    	 */
    	private void upgradeToVersion5(SQLiteDatabase db){
    		
    		addOrganizationColumns(db);
    		addUserColumns(db);
        	addFeatureClientFarmColumns(db);
            addCommodityColumns(db);

            addAgJobColumns(db);
            addJobColumns(db);

        	createLaterTables(db, false);
			addCalculatedFieldColumn(db);
        	// Also sets the logged-in flag when a stored login ticket is found.
        	syncLoginTicket(db);

            // Sets the EULA flag unconditionally for any database passing through this step.
            markEulaAccepted();
        	
        	updateAttributeInfoNames(db);

        	// Points DateFormatter at the absolute path of the osmdroid tile provider's base
        	// directory.
        	DateFormatter.setBasePath(org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants.getBasePath().getAbsolutePath());
    	}
    	
    	private void upgradeToVersion6(SQLiteDatabase db){
    		// Adds the amount column only when it is absent. A failed check also reports true,
    		// which skips the ALTER.
    		if(!columnExists(db, "ORDER_ITEM", OrderItemDao.Properties.amount.columnName) ){
    			addOrderItemColumns(db);
    		}
    		
			((WelvavexBaseApplication) context.getApplicationContext()).setUnitSystem(2, context.getApplicationContext());
			
			// If upgradeToVersion5 ran earlier in the same upgrade, the column already exists and
			// this adds nothing; a database starting at version 5 gets the column here.
			addCalculatedFieldColumn(db);
			
			// Add calculated_area column and then load the column with data.
			AppDaoSession session = new DaoMaster(db).newSession();
			FeatureDao featureDao = session.getFeatureDao();
			FieldDao fieldDao = session.getFieldDao();
			
			// Loads every field row, recomputes its area from its features with
			// AgDatabase.calculateArea, and writes each row back one at a time. An empty FIELD
			// table leaves nothing to do.
			List<Field2> fields = fieldDao.queryBuilder().list();
			for (Field2 field : fields) {
				field.setAreaHectares(AgDatabase.calculateArea(field.getFieldId(), featureDao));
				fieldDao.update(field);
			}
    	}
    	
    	/**
    	 * Used by the version-1 and version-2 paths. It adds the mapping and template-type
    	 * columns, ensures LANGUAGE exists, then sets the upgrade-done and EULA bits.
    	 */
    	private void applyVersionUpgrades(SQLiteDatabase db, int oldDeviceVersion){
			addMappingAndLanguageColumns(db, oldDeviceVersion);
		 	addTemplateTypeColumns(db);
		    markUpgradeDone();
		    markEulaAccepted();
    	}
    	
		// Reports true when the check itself fails, so no column is added then.
		private boolean columnExists(SQLiteDatabase db,String inTable, String columnToCheck){
			Cursor cursor = null;
			boolean exists = true;
        	android.util.Log.d(TAG, "inTable:" + inTable + ",columnToCheck:" + columnToCheck);
		      try {
		          // LIMIT 0 returns no rows, but the cursor still lists the table's column names.
		          // getColumnIndex can therefore answer, giving -1 for an unknown name, without
		          // reading data.
		          cursor = db.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);
		          if (cursor.getColumnIndex(columnToCheck) == -1)
		                exists = false;
		      }catch (Exception Exp) {
	        	Exp.printStackTrace();
	            // Something went wrong with the cursor and raw query.
	        	android.util.Log.d(TAG,"When checking whether a column exists in the table, an error occurred: " + Exp.getMessage());
	        } finally {
	            if (cursor != null) cursor.close();
	        }
		    return exists;
		}
		
        private void markUpgradeDone() {
            // OR leaves the other bits untouched, so calling this twice gives the same flags as
            // calling it once.
            flags |= FLAG_UPGRADE_DONE;
        }
        
        /**
         * A set bit survives the AND. Example: flags 3 includes bit 1, so this returns true.
         */
        public boolean isUpgradeDone() {
        	return (flags & FLAG_UPGRADE_DONE) != 0;
        }
        
        /**
         * Returns true if the Scout EULA has been accepted.
         */
        public boolean isEulaAccepted() {
        	return (flags & FLAG_EULA_ACCEPTED) != 0;
        }

        public void toggleEula() {
        	// XOR flips only the EULA bit, so flags 6 becomes 4 and flags 4 becomes 6, unlike
        	// markEulaAccepted, which only sets it.
        	flags = flags ^ FLAG_EULA_ACCEPTED;
        }

        /**
         * Returns true if the Scout app has been logged in
         * 
         */
        public boolean isLoggedIn(){
        	android.util.Log.d(TAG, "login flag value" + flags);
        	return (flags & FLAG_LOGGED_IN) != 0;
        }
        
        public boolean getSchemaChanged() {
			return schemaChanged;
		}

		public void setSchemaChanged(boolean schemaChanged) {
			this.schemaChanged = schemaChanged;
		}
        
        private void markEulaAccepted() {
            flags |= FLAG_EULA_ACCEPTED;
            android.util.Log.d(TAG, "eula flag value" + flags);
        }
        
        private void markLoggedIn() {
            flags |= FLAG_LOGGED_IN;
            android.util.Log.d(TAG, "flag value :" + flags);
        }
        
        /**
         * When a login_ticket is stored, the helper is marked logged in and the value is copied
         * under the ticket key of the same Session. The sync then runs with that ticket, which may
         * be null, and the session's org id, over DAOs of a session built on this upgrade
         * database.
         */
        private void syncLoginTicket(SQLiteDatabase db) {
			Session session = Session.getInstance(context);
			String ticket = session.getString("login_ticket", null);
			if (ticket != null) {
				markLoggedIn();
				session.putString("ticket", ticket);
			}
			String usertoken = session.getOrgId();
			AppDaoSession daoSession = new DaoMaster(db).newSession();
	    	AgDatabase.sync( daoSession.getJobDao(), daoSession.getAgJobDao(), daoSession.getClientDao(), 
	    			daoSession.getFarmDao(), daoSession.getFieldDao(), daoSession.getFeatureDao(), daoSession.getJobTransactionDao(), ticket, usertoken);
        }
        
        private void addAttributeColumns(SQLiteDatabase db){
        			// These ALTERs do not check for existing columns. SQLite rejects adding a
        			// column that is already present, so this suits only databases still at
        			// version 1.
        			schemaChanged = true;
        			addColumn("ATTRIBUTE_INFO_ENTITY", AttributeInfoEntityDao.Properties.minValue.columnName, VARCHAR_SUFFIX, db);
                	addColumn("ATTRIBUTE_INFO_ENTITY", AttributeInfoEntityDao.Properties.maxValue.columnName, VARCHAR_SUFFIX, db);        	
                	addColumn("ATTRIBUTE_INFO_ENTITY", AttributeInfoEntityDao.Properties.condition.columnName, VARCHAR_SUFFIX, db);        	
                	addColumn("ATTRIBUTE_INFO_ENTITY", AttributeInfoEntityDao.Properties.encode.columnName, INTEGER_SUFFIX, db);        	
                	addColumn("ATTRIBUTE_INFO_ENTITY", AttributeInfoEntityDao.Properties.display.columnName, INTEGER_SUFFIX, db);        	
                	addColumn("ATTRIBUTE_INFO_ENTITY", AttributeInfoEntityDao.Properties.lastEnter.columnName, VARCHAR_SUFFIX, db);
                	addColumn("PICK_LIST", PickListDao.Properties.groupId.columnName, VARCHAR_SUFFIX, db);        	

                	MappingDao.createTable(db, true);
        }

        private void addMappingAndLanguageColumns(SQLiteDatabase db, int oldVersion){
        	schemaChanged = true;
        	// Only a version-2 database gets the two MAPPING id columns. For version 1, the
        	// MAPPING table comes from the createTable call in addAttributeColumns.
        	if(oldVersion == 2){
    			addColumn("MAPPING", MappingDao.Properties.mappingId.columnName, VARCHAR_SUFFIX, db);
    			addColumn("MAPPING", MappingDao.Properties.nextMappingId.columnName, VARCHAR_SUFFIX, db);
        	}
        	LanguageDao.createTable(db, true);
        }
        
        private void addTemplateTypeColumns(SQLiteDatabase db){
        	schemaChanged = true;
		 	addColumn("TEMPLATE_TYPE", TemplateTypeDao.Properties.description.columnName, VARCHAR_SUFFIX, db);
		 	addColumn("TEMPLATE_TYPE", TemplateTypeDao.Properties.sortOrder.columnName, INTEGER_SUFFIX, db);
		 	addColumn("TEMPLATE_TYPE", TemplateTypeDao.Properties.isEnabled.columnName, INTEGER_SUFFIX, db);
		 	addColumn("TEMPLATE_TYPE", TemplateTypeDao.Properties.category.columnName, INTEGER_SUFFIX, db);
        }
        
        /**
         * Shifts ids inside fixed ranges by growing offsets and returns any other id unchanged.
         * Examples: 7 gives 9, 12 gives 16, 25 gives 33, 30 gives 38, 42 gives 52, and 4 or 43
         * come back as they are.
         */
        public long remapAttributeId(long oldId){
        	
    		if (oldId >= 5 && oldId <= 9) {
    			return oldId + 2;
    		} 
    		if (oldId >= 10 && oldId <= 14) {
    			return oldId + 4;
    		}
    		if (oldId >= 15 && oldId <= 21) {
    			return oldId + 6;
    		}
    		if (oldId >= 22 && oldId <= 24) {
    			return oldId + 8;
    		}
    		if (oldId >= 26 && oldId <= 40) {
    			return oldId + 8;
    		}
    		if (oldId >= 41 && oldId <= 42) {
    			return oldId + 10;
    		}
    		if (oldId == 25) {
    			return 33;
    		}
    		return oldId;
        }
        
        /**
         * Rewrites the attribute-info id of every stored feature attribute through
         * remapAttributeId and updates the rows one by one. The mapping is not idempotent: a
         * second run shifts ids again, for example 7 to 9 and then to 11.
         */
        public void remapAttributeValues(SQLiteDatabase db){
        	AppDaoSession session = new DaoMaster(db).newSession();
        	AttributeEntityDao attributeDao = session.getAttributeDao();
        	QueryBuilder<FeatureAttribute> qb = attributeDao.queryBuilder();
        	List<FeatureAttribute> attributes = qb.list();
        	for (FeatureAttribute attribute : attributes) {
        		attribute.setAttributeInfoId(remapAttributeId(attribute.getAttributeInfoId()));
        		attributeDao.update(attribute);
        	}
        }
        
        private void addUserColumns(SQLiteDatabase db) {
        	// Widens the hand-written version-4 USER table with the user-profile columns, none of
        	// which are checked for existence first.
        	schemaChanged = true;
			addColumn("USER", UserDao.Properties.serverUserId.columnName, INTEGER_SUFFIX, db);
        	addColumn("USER", UserDao.Properties.userName.columnName, VARCHAR_SUFFIX, db);
        	addColumn("USER", UserDao.Properties.firstName.columnName, VARCHAR_SUFFIX, db);
        	addColumn("USER", UserDao.Properties.lastName.columnName, VARCHAR_SUFFIX, db);
        	addColumn("USER", UserDao.Properties.contactId.columnName, VARCHAR_SUFFIX, db);
        	addColumn("USER", UserDao.Properties.region.columnName, VARCHAR_SUFFIX, db);
        	addColumn("USER", UserDao.Properties.minitourshown.columnName, INTEGER_SUFFIX, db);
		}

		private void addOrganizationColumns(SQLiteDatabase db) {
			schemaChanged = true;
        	addColumn("ORGANIZATION", OrganizationDao.Properties.isRetired.columnName, BOOLEAN_SUFFIX, db);
		}

		private void addFeatureClientFarmColumns(SQLiteDatabase db) {
			// Adds org and server id columns to FEATURE, CLIENT, FARM, FIELD and CROP, plus
			// retired flags on CLIENT, FARM and FIELD.
			schemaChanged = true;
        	addColumn("FEATURE", FeatureDao.Properties.orgId.columnName, VARCHAR_SUFFIX, db);
        	addColumn("FEATURE", FeatureDao.Properties.serverId.columnName, VARCHAR_SUFFIX, db);

        	addColumn("CLIENT", ClientDao.Properties.orgId.columnName, VARCHAR_SUFFIX, db);
        	addColumn("CLIENT", ClientDao.Properties.serverId.columnName, VARCHAR_SUFFIX, db);
        	addColumn("CLIENT", ClientDao.Properties.isRetired.columnName, BOOLEAN_SUFFIX, db);

        	addColumn("FARM", FarmDao.Properties.orgId.columnName, VARCHAR_SUFFIX, db);
        	addColumn("FARM", FarmDao.Properties.serverId.columnName, VARCHAR_SUFFIX, db);
        	addColumn("FARM", FarmDao.Properties.isRetired.columnName, BOOLEAN_SUFFIX, db);
        	
        	addColumn("FIELD", FieldDao.Properties.orgId.columnName, VARCHAR_SUFFIX, db);
        	addColumn("FIELD", FieldDao.Properties.serverId.columnName, VARCHAR_SUFFIX, db);
        	addColumn("FIELD", FieldDao.Properties.isRetired.columnName, BOOLEAN_SUFFIX, db);
        	
        	addColumn("CROP", CropDao.Properties.orgId.columnName, VARCHAR_SUFFIX, db);
        	addColumn("CROP", CropDao.Properties.serverId.columnName, VARCHAR_SUFFIX, db);
        }
        
        private void addCommodityColumns(SQLiteDatabase db){
        	schemaChanged = true;
        	addColumn("COMMODITY", CommodityDao.Properties.harvestDensity.columnName, DOUBLE_SUFFIX, db);
        	addColumn("COMMODITY", CommodityDao.Properties.standardMoisture.columnName, DOUBLE_SUFFIX, db);
        	addColumn("COMMODITY", CommodityDao.Properties.isDefaultHarvest.columnName, BOOLEAN_SUFFIX, db);
        	addColumn("COMMODITY", CommodityDao.Properties.orgId.columnName, VARCHAR_SUFFIX, db);
        }
        
        private void addAgJobColumns(SQLiteDatabase db){
        	schemaChanged = true;
        	addColumn("AG_JOB", AgJobDao.Properties.name.columnName, VARCHAR_SUFFIX, db);
        	addColumn("AG_JOB", AgJobDao.Properties.cropSeasonId.columnName, LONG_SUFFIX, db);
        }
        
        private void addOrderItemColumns(SQLiteDatabase db){
        	schemaChanged = true;
        	addColumn("ORDER_ITEM", OrderItemDao.Properties.amount.columnName, DOUBLE_SUFFIX, db);
        }
        
        /**
         * For example, FIELD, a column name and DOUBLE_SUFFIX produce ALTER TABLE FIELD ADD COLUMN
         * name DOUBLE;. execSQL throws if the table is missing or the column already exists.
         */
        private void addColumn(String tableName, String columnName, String columnSuffix, SQLiteDatabase db) {
        	db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "+ columnName + columnSuffix);
        }
        
        private void addJobColumns(SQLiteDatabase db){
        	schemaChanged = true;
        	addColumn("JOB", JobDao.Properties.orgId.columnName, VARCHAR_SUFFIX, db);
        }
        
        /**
         * Selects the attribute-info rows with ids 44, 36, 37, 38, 39 and 52; the empty
         * WhereCondition array adds no further conditions. It sets both group and name from
         * attributeNameForId, then writes the whole list back in one transaction with updateInTx.
         * Ids absent from the table simply drop out of the list.
         */
        public void updateAttributeInfoNames(SQLiteDatabase db){
        	AppDaoSession session = new DaoMaster(db).newSession();
        	AttributeInfoEntityDao attrInfoDao = session.getAttributeInfoDao();
        	QueryBuilder<AttributeInfo> qb = attrInfoDao.queryBuilder();
        	qb.where(AttributeInfoEntityDao.Properties.Id.in(44, 36,37,38,39,52), new WhereCondition[0]);
        	List<AttributeInfo> attrInfoList = qb.list();
        	for (AttributeInfo attrInfo : attrInfoList) {
        		String name = attributeNameForId(attrInfo.getId());
        		attrInfo.setGroup(name);
        		attrInfo.setName(name);
        	}
        	attrInfoDao.updateInTx(attrInfoList);
        }
        
        /**
         * Covers exactly the six ids queried in updateAttributeInfoNames, and any other id yields
         * null. Ids 36 and 52 map to the same string.
         */
        private String attributeNameForId(long attributeId){
        	String name = null;
        	switch((int)attributeId){
        	case 36: name = "NDVIRef"; break;
        	case 37: name = "NDVIFp"; break;
        	case 38: name = "NDVISoil"; break;
        	case 39: name = "NUEPer"; break;
        	case 44: name = "CropNper"; break;
        	case 52: name = "NDVIRef"; break;
        	}
        	return name;
        }
    }

}
