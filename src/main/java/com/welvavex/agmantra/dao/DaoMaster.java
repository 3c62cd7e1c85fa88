/*
 * Gathers the greenDAO configuration of the 33 DAO classes registered in its constructor and opens
 * sessions that share it over one database. Each registration adds a DaoConfig to daoConfigMap.
 * Both newSession methods then hand the database and that map to a new AppDaoSession.
 */
package com.welvavex.agmantra.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of the app's DAOs: knows the configuration of every DAO of the schema and opens
 * sessions on a database. ScoutDaoMaster creates and upgrades the schema.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the base class as the schema version that this set of table definitions belongs
     * to.
     */
    public static final int SCHEMA_VERSION = 6;

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Registration runs once per DaoMaster, and every session it opens reuses the resulting
        // config map.
        registerDaoClass(OrganizationDao.class);
        registerDaoClass(UserDao.class);
        registerDaoClass(User_OrganizationDao.class);
        registerDaoClass(ClientDao.class);
        registerDaoClass(FarmDao.class);
        registerDaoClass(FeatureTypeDao.class);
        registerDaoClass(UnitsDao.class);
        registerDaoClass(FieldDao.class);
        registerDaoClass(FeatureDao.class);
        registerDaoClass(CommodityDao.class);
        registerDaoClass(CropDao.class);
        registerDaoClass(OrgCropDao.class);
        registerDaoClass(CropSeasonsDao.class);
        registerDaoClass(TemplateTypeDao.class);
        registerDaoClass(AttributeInfoEntityDao.class);
        registerDaoClass(PickListDao.class);
        registerDaoClass(AttributeEntityDao.class);
        registerDaoClass(JobDao.class);
        registerDaoClass(JobtimingDao.class);
        registerDaoClass(JobTransactionDao.class);
        registerDaoClass(JobTypeDao.class);
        registerDaoClass(AgJobDao.class);
        registerDaoClass(EquipmentsDao.class);
        registerDaoClass(SupplyDao.class);
        registerDaoClass(TankMixDao.class);
        registerDaoClass(PeopleDao.class);
        registerDaoClass(WhetherDao.class);
        registerDaoClass(FieldConditionDao.class);
        registerDaoClass(FlagCounterDao.class);
        registerDaoClass(MappingDao.class);
        registerDaoClass(LanguageDao.class);
        registerDaoClass(LastModifiedDao.class);
        registerDaoClass(OrderItemDao.class);
    }

    public AppDaoSession newSession() {
        // The default Session scope caches loaded entities per session, so loading the same key
        // twice in one session returns the same object.
        return new AppDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public AppDaoSession newSession(IdentityScopeType type) {
        // Lets the caller pick another scope, for example IdentityScopeType.None to turn off that
        // per-session caching.
        return new AppDaoSession(db, type, daoConfigMap);
    }
}
