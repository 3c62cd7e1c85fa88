package com.welvavex.agmantra.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvavex.agmantra.dao.AgJobDao;
import com.welvavex.agmantra.dao.AppDaoSession;
import com.welvavex.agmantra.dao.AttributeEntityDao;
import com.welvavex.agmantra.dao.AttributeInfoEntityDao;
import com.welvavex.agmantra.dao.ClientDao;
import com.welvavex.agmantra.dao.CropDao;
import com.welvavex.agmantra.dao.CropSeasonsDao;
import com.welvavex.agmantra.dao.DaoMaster;
import com.welvavex.agmantra.dao.FarmDao;
import com.welvavex.agmantra.dao.FeatureDao;
import com.welvavex.agmantra.dao.FieldDao;
import com.welvavex.agmantra.dao.JobDao;
import com.welvavex.agmantra.dao.JobTransactionDao;
import com.welvavex.agmantra.dao.JobtimingDao;
import com.welvavex.agmantra.dao.LanguageDao;
import com.welvavex.agmantra.dao.LastModifiedDao;
import com.welvavex.agmantra.dao.OrgCropDao;
import com.welvavex.agmantra.dao.MappingDao;
import com.welvavex.agmantra.dao.OrderItemDao;
import com.welvavex.agmantra.dao.PickListDao;
import com.welvavex.agmantra.dao.ScoutDaoMaster;
import com.welvavex.agmantra.dao.TemplateTypeDao;
import com.welvavex.agmantra.dao.UserDao;
import com.welvavex.agmantra.dao.User_OrganizationDao;
import com.welvavex.agmantra.dbutil.PicklistResult;
import com.welvavex.agmantra.codec.CoordinateFormatter;
import com.welvavex.agmantra.codec.GeoImageUtils;
import com.welvavex.agmantra.entity.AgJob;
import com.welvavex.agmantra.entity.AttributeInfo;
import com.welvavex.agmantra.entity.Category;
import com.welvavex.agmantra.entity.Client;
import com.welvavex.agmantra.entity.Contact;
import com.welvavex.agmantra.entity.Crop;
import com.welvavex.agmantra.entity.CropSeason;
import com.welvavex.agmantra.entity.Farm;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.entity.FeatureAttribute;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.entity.Job;
import com.welvavex.agmantra.entity.JobTiming;
import com.welvavex.agmantra.entity.JobTransaction;
import com.welvavex.agmantra.entity.Organization;
import com.welvavex.agmantra.entity.PickList;
import com.welvavex.agmantra.entity.Schedule;
import com.welvavex.agmantra.entity.Sample;
import com.welvavex.agmantra.entity.User;
import com.welvavex.agmantra.entity.UserOrganization;
import com.welvavex.agmantra.entity.WorkItem;
import com.welvavex.agmantra.geo.GeoPoint2;
import com.welvavex.agmantra.model.Task;
import com.welvavex.agmantra.recorder.ByteCodec;

import com.welvavex.mobile.android.util.DateFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

/**
 * The app's database: one instance per process over the greenDAO session of agDataStore.db,
 * which ScoutDaoMaster creates and upgrades. Holds the user's organizations, clients, farms,
 * fields, crop seasons, jobs and their features, and the defaults (template types, feature and
 * job types, languages) loaded from assets/db/defaults.json.
 */
public class AgDatabase {

    public static final String DB_NAME = "agDataStore.db";
    private static final String DEFAULTS_ASSET = "db/defaults.json";

    /** Feature types (FEATURE_TYPE): a field boundary, an area, a line, a flag. */
    private static final long BOUNDARY = 1, AREA = 2, LINE = 3, FLAG = 4;
    private static final double SQUARE_METRES_PER_HECTARE = 10000.0;
    /** The template attribute that holds a flag's photo. */
    private static final String IMAGE_ATTRIBUTE = "__IMAGE";
    /** HistoryAdapter type code by (flags, areas, lines) present, as bits 4, 2 and 1. */
    private static final int[] HISTORY_TYPES = {-1, 2, 1, 3, 0, 5, 4, 6};

    private static AgDatabase instance;

    private final Context context;
    private ScoutDaoMaster.ScoutOpenHelper helper;
    private SQLiteDatabase db;
    private AppDaoSession session;
    private boolean newDatabase;

    private AgDatabase(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AgDatabase getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AgDatabase(context);
        }
        return instance;
    }

    /** Opens the database, creating it at first start or upgrading an older one. */
    public synchronized void initAll() {
        if (session == null) {
            newDatabase = !context.getDatabasePath(DB_NAME).exists();
            helper = new ScoutDaoMaster.ScoutOpenHelper(context, DB_NAME, null);
            db = helper.getWritableDatabase();
            session = new DaoMaster(db).newSession();
        }
    }

    private AppDaoSession session() {
        initAll();
        return session;
    }

    public boolean isNewDatabase() {
        initAll();
        return newDatabase;
    }

    /** True when opening the database changed an older schema. */
    public boolean isUpgraded() {
        initAll();
        return helper.getSchemaChanged();
    }

    /** True once the defaults are in the database. */
    public boolean isDatabaseReady(Context context) {
        return session().getTemplateTypeDao().count() > 0;
    }

    /**
     * Loads the default rows from assets/db/defaults.json into their empty tables; with reload the
     * default tables are emptied first.
     */
    public synchronized void initDefaults(boolean reload) {
        AppDaoSession s = session();
        try {
            InputStream in = context.getAssets().open(DEFAULTS_ASSET);
            byte[] data = new byte[in.available()];
            in.read(data);
            in.close();
            JSONObject tables = new JSONObject(new String(data, "UTF-8"));
            db.beginTransaction();
            try {
                for (Iterator<String> names = tables.keys(); names.hasNext(); ) {
                    String table = names.next();
                    if (reload) {
                        db.delete(table, null, null);
                    } else if (count(table) > 0) {
                        continue;
                    }
                    JSONArray rows = tables.getJSONArray(table);
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        for (Iterator<String> columns = row.keys(); columns.hasNext(); ) {
                            String column = columns.next();
                            values.put(column, row.getString(column));
                        }
                        db.insertOrThrow(table, null, values);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot load " + DEFAULTS_ASSET, e);
        }
        s.clearIdentityScopes();
    }

    private long count(String table) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** The tables that hold the user's data; every other table holds defaults. */
    private List<AbstractDao<?, ?>> userDaos() {
        AppDaoSession s = session();
        List<AbstractDao<?, ?>> daos = new ArrayList<AbstractDao<?, ?>>();
        daos.add(s.getOrganizationDao());
        daos.add(s.getUserDao());
        daos.add(s.getUserOrganizationDao());
        daos.add(s.getClientDao());
        daos.add(s.getFarmDao());
        daos.add(s.getFieldDao());
        daos.add(s.getFeatureDao());
        daos.add(s.getCropDao());
        daos.add(s.getOrgCropDao());
        daos.add(s.getCropSeasonsDao());
        daos.add(s.getAttributeDao());
        daos.add(s.getJobDao());
        daos.add(s.getJobTimingDao());
        daos.add(s.getJobTransactionDao());
        daos.add(s.getAgJobDao());
        daos.add(s.getFlagCounterDao());
        daos.add(s.getOrderItemDao());
        daos.add(s.getLastModifiedDao());
        return daos;
    }

    /** Empties the user's tables; the defaults stay. */
    public synchronized void clearUserData() {
        List<AbstractDao<?, ?>> daos = userDaos();
        db.beginTransaction();
        try {
            for (AbstractDao<?, ?> dao : daos) {
                dao.deleteAll();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        session.clearIdentityScopes();
    }

    /** Forgets the entities held in memory, so the next reads come from the tables. */
    public void clearCache() {
        session().clearIdentityScopes();
    }

    /** Removes the stored user of that user name and his organization links. */
    public synchronized void deleteUserData(String userName) {
        UserDao userDao = session().getUserDao();
        User_OrganizationDao links = session.getUserOrganizationDao();
        for (User user : userDao.queryBuilder().where(UserDao.Properties.userName.eq(userName)).list()) {
            links.deleteInTx(links.queryBuilder().where(User_OrganizationDao.Properties.userId.eq(user.getId())).list());
            userDao.delete(user);
        }
    }

    /** Closes and deletes the database file; the next use creates it again. */
    public synchronized void deleteDatabase() {
        if (helper != null) {
            helper.close();
        }
        helper = null;
        db = null;
        session = null;
        context.deleteDatabase(DB_NAME);
    }

    /** True while a job has not been uploaded (status 4). */
    public boolean hasPendingData() {
        return session().getJobDao().queryBuilder()
                .whereOr(JobDao.Properties.status.notEq(4), JobDao.Properties.status.isNull()).count() > 0;
    }

    /** The area in hectares of a field's boundary features. */
    public static Double calculateArea(Long fieldId, FeatureDao featureDao) {
        return hectares(featureDao.queryBuilder().where(FeatureDao.Properties.fieldId.eq(fieldId),
                FeatureDao.Properties.featureTypeId.eq(BOUNDARY)).list());
    }

    private static double hectares(List<Feature> boundaries) {
        double squareMetres = 0;
        for (Feature boundary : boundaries) {
            if (boundary.getSiteId() != null) {
                squareMetres += boundary.getSiteId();
            }
        }
        return squareMetres / SQUARE_METRES_PER_HECTARE;
    }

    /**
     * Files the rows kept from before organizations existed (schema version 5) under the signed-in
     * user's organization.
     */
    public static void sync(JobDao jobDao, AgJobDao agJobDao, ClientDao clientDao, FarmDao farmDao, FieldDao fieldDao,
            FeatureDao featureDao, JobTransactionDao jobTransactionDao, String ticket, String userToken) {
        if (ticket == null || userToken == null) {
            return;
        }
        List<Job> jobs = jobDao.queryBuilder().where(JobDao.Properties.orgId.isNull()).list();
        for (Job job : jobs) {
            job.setProductCode(userToken);
        }
        jobDao.updateInTx(jobs);
        List<Client> clients = clientDao.queryBuilder().where(ClientDao.Properties.orgId.isNull()).list();
        for (Client client : clients) {
            client.setRegionCode(userToken);
        }
        clientDao.updateInTx(clients);
        List<Farm> farms = farmDao.queryBuilder().where(FarmDao.Properties.orgId.isNull()).list();
        for (Farm farm : farms) {
            farm.setRegionCode(userToken);
        }
        farmDao.updateInTx(farms);
        List<Field2> fields = fieldDao.queryBuilder().where(FieldDao.Properties.orgId.isNull()).list();
        for (Field2 field : fields) {
            field.setProductCode(userToken);
        }
        fieldDao.updateInTx(fields);
        List<Feature> features = featureDao.queryBuilder().where(FeatureDao.Properties.orgId.isNull()).list();
        for (Feature feature : features) {
            feature.setProductCode(userToken);
        }
        featureDao.updateInTx(features);
    }

    // Jobs

    /** The jobs of an organization, newest first. */
    public List<Job> getJobs(String orgId) {
        return session().getJobDao().queryBuilder().where(JobDao.Properties.orgId.eq(orgId))
                .orderDesc(JobDao.Properties.starttime).list();
    }

    public Job getJob(long jobId) {
        return session().getJobDao().load(jobId);
    }

    public void saveJob(Job job) {
        session().getJobDao().insertOrReplace(job);
    }

    public void updateJob(Job job) {
        session().getJobDao().update(job);
    }

    /** Deletes a job with its features and their attributes. */
    public synchronized void deleteJob(long jobId) {
        AppDaoSession s = session();
        for (JobTransaction transaction : getJobTransactions(jobId)) {
            deleteFeatureAttributes(transaction.getFeatureId());
            s.getFeatureDao().deleteByKey(transaction.getFeatureId());
            s.getJobTransactionDao().delete(transaction);
        }
        s.getJobDao().deleteByKey(jobId);
    }

    /**
     * Creates a job and its task record, started now, filed under the organization; the task has
     * the id of its job.
     */
    public synchronized AgJob createAgJob(int jobType, String orgId, String name, int status) {
        AppDaoSession s = session();
        Job job = new Job(null, new Date(), null, name, status, orgId);
        long jobId = s.getJobDao().insert(job);
        AgJob agJob = new AgJob(jobId, null, jobId, -1L, null, (long) jobType, name, -1);
        s.getAgJobDao().insert(agJob);
        return agJob;
    }

    public AgJob getAgJob(long id) {
        return session().getAgJobDao().load(id);
    }

    public void saveAgJob(AgJob agJob) {
        session().getAgJobDao().insertOrReplace(agJob);
    }

    public void updateAgJob(AgJob agJob) {
        session().getAgJobDao().update(agJob);
    }

    public void deleteAgJob(Long id) {
        session().getAgJobDao().deleteByKey(id);
    }

    /** The area in hectares of the boundaries recorded in a job. */
    public double getJobArea(long jobId) {
        return hectares(getFeatures(false, BOUNDARY, jobId));
    }

    /** The job's links to its features. */
    public List<JobTransaction> getJobTransactions(long jobId) {
        return session().getJobTransactionDao().queryBuilder()
                .where(JobTransactionDao.Properties.jobId.eq(jobId)).list();
    }

    public JobTransaction getJobTransaction(long jobId, long featureId) {
        return session().getJobTransactionDao().queryBuilder().where(JobTransactionDao.Properties.jobId.eq(jobId),
                JobTransactionDao.Properties.featureId.eq(featureId)).limit(1).unique();
    }

    /**
     * Saves the link of a job to a feature; with replace, a link without id takes the place of the
     * one stored for the same job and feature.
     */
    public void saveJobTransaction(JobTransaction transaction, boolean replace) {
        if (replace && transaction.getJobTransactionId() == null) {
            JobTransaction stored = getJobTransaction(transaction.getJobId(), transaction.getFeatureId());
            if (stored != null) {
                transaction.setJobTransactionId(stored.getJobTransactionId());
            }
        }
        session().getJobTransactionDao().insertOrReplace(transaction);
    }

    public void saveJobTransactions(List<JobTransaction> transactions) {
        session().getJobTransactionDao().insertOrReplaceInTx(transactions);
    }

    /** The job's links to its features of a feature type, or to all its features for type -1. */
    public List<JobTransaction> getJobFeatures(long jobId, long featureType) {
        List<JobTransaction> result = new ArrayList<JobTransaction>();
        for (JobTransaction transaction : getJobTransactions(jobId)) {
            Feature feature = transaction.getFeature();
            if (feature != null && (featureType == -1 || Long.valueOf(featureType).equals(feature.getTypeId()))) {
                result.add(transaction);
            }
        }
        return result;
    }

    /** How many flags of a template type the job holds. */
    public long getFlagCount(long jobId, long templateTypeId) {
        return session().getJobTransactionDao().queryBuilder().where(JobTransactionDao.Properties.jobId.eq(jobId),
                JobTransactionDao.Properties.templateTypeId.eq(templateTypeId)).count();
    }

    // Features

    public Feature getFeature(long featureId) {
        return session().getFeatureDao().load(featureId);
    }

    public void saveFeature(Feature feature) {
        session().getFeatureDao().insertOrReplace(feature);
    }

    public void updateFeature(Feature feature) {
        session().getFeatureDao().update(feature);
    }

    /** The features recorded in a job. */
    public List<Feature> getFeatures(long jobId) {
        List<Feature> features = new ArrayList<Feature>();
        for (JobTransaction transaction : getJobTransactions(jobId)) {
            if (transaction.getFeature() != null) {
                features.add(transaction.getFeature());
            }
        }
        return features;
    }

    /** The features of a feature type recorded in a job; history tasks read them alike. */
    public List<Feature> getFeatures(boolean history, long featureType, long jobId) {
        List<Feature> features = new ArrayList<Feature>();
        for (JobTransaction transaction : getJobFeatures(jobId, featureType)) {
            features.add(transaction.getFeature());
        }
        return features;
    }

    /** The feature a server feature was stored as: its server id is its label. */
    public Feature getFeatureByLabel(String label) {
        return session().getFeatureDao().queryBuilder().where(FeatureDao.Properties.serverId.eq(label)).limit(1).unique();
    }

    /**
     * Creates an empty feature of a geometry type in a job, filed under the organization, and
     * returns its id; features from the server are created alike.
     */
    public synchronized long createFeature(long jobId, int featureType, boolean fromServer, String orgId) {
        AppDaoSession s = session();
        Feature feature = new Feature(null, null, null, null, null, null, null, null, null, null, null,
                (long) featureType, null, orgId);
        long featureId = s.getFeatureDao().insert(feature);
        s.getJobTransactionDao().insert(new JobTransaction(null, null, null, null, featureId, jobId, null));
        return featureId;
    }

    /** The field boundary features of an organization. */
    public List<Feature> getFieldBoundaries(String orgId) {
        return session().getFeatureDao().queryBuilder().where(FeatureDao.Properties.orgId.eq(orgId),
                FeatureDao.Properties.featureTypeId.eq(BOUNDARY)).list();
    }

    /** A field's boundary features in an organization. */
    public List<Feature> getFieldBoundaries(String orgId, long fieldId) {
        return session().getFeatureDao().queryBuilder().where(FeatureDao.Properties.orgId.eq(orgId),
                FeatureDao.Properties.fieldId.eq(fieldId), FeatureDao.Properties.featureTypeId.eq(BOUNDARY)).list();
    }

    /** The attribute values entered for a feature. */
    public List<FeatureAttribute> getFeatureAttributes(long featureId) {
        return session().getAttributeDao().queryBuilder()
                .where(AttributeEntityDao.Properties.featureId.eq(featureId)).list();
    }

    /** A feature's value of one attribute, or null. */
    public FeatureAttribute getFeatureAttribute(long attributeInfoId, long featureId) {
        return session().getAttributeDao().queryBuilder().where(AttributeEntityDao.Properties.attributeInfoId.eq(attributeInfoId),
                AttributeEntityDao.Properties.featureId.eq(featureId)).limit(1).unique();
    }

    public void saveFeatureAttribute(FeatureAttribute attribute) {
        session().getAttributeDao().insertOrReplace(attribute);
    }

    public void saveFeatureAttributes(List<FeatureAttribute> attributes) {
        session().getAttributeDao().insertOrReplaceInTx(attributes);
    }

    /**
     * Replaces a feature's attribute values and files the feature in the job under its template
     * type.
     */
    public synchronized void saveFeatureAttributes(long featureId, long jobId, long templateTypeId,
            List<FeatureAttribute> attributes) {
        deleteFeatureAttributes(featureId);
        saveFeatureAttributes(attributes);
        saveJobTransaction(new JobTransaction(null, null, null, null, featureId, jobId, templateTypeId), true);
    }

    public void deleteFeatureAttributes(long featureId) {
        AttributeEntityDao dao = session().getAttributeDao();
        dao.deleteInTx(getFeatureAttributes(featureId));
    }

    // Fields, farms, clients

    public Field2 getField(long fieldId) {
        return session().getFieldDao().load(fieldId);
    }

    public void updateField(Field2 field) {
        session().getFieldDao().update(field);
    }

    /** Stores a new field and returns its id. */
    public long insertField(Field2 field) {
        return session().getFieldDao().insert(field);
    }

    /** Removes the organization's fields known to the server (server id above 0) that are not among fields. */
    public synchronized void removeStaleFields(List<Field2> fields, String orgId) {
        List<Long> serverIds = new ArrayList<Long>();
        for (Field2 field : fields) {
            serverIds.add(field.getSeasonId());
        }
        FieldDao dao = session().getFieldDao();
        dao.deleteInTx(dao.queryBuilder().where(FieldDao.Properties.orgId.eq(orgId),
                FieldDao.Properties.serverId.gt(0), FieldDao.Properties.serverId.notIn(serverIds)).list());
    }

    /** The fields of an organization, by name. */
    public List<Field2> getFields(String orgId) {
        return session().getFieldDao().queryBuilder().where(FieldDao.Properties.orgId.eq(orgId))
                .orderAsc(FieldDao.Properties.desc).list();
    }

    /** The fields of a farm, by name. */
    public List<Field2> getFields(long farmId, String orgId) {
        return session().getFieldDao().queryBuilder().where(FieldDao.Properties.farmId.eq(farmId),
                FieldDao.Properties.orgId.eq(orgId)).orderAsc(FieldDao.Properties.desc).list();
    }

    public Farm getFarm(long farmId) {
        return session().getFarmDao().load(farmId);
    }

    /** The farms of a client, by name. */
    public List<Farm> getFarms(long clientId, String orgId) {
        return session().getFarmDao().queryBuilder().where(FarmDao.Properties.clientId.eq(clientId),
                FarmDao.Properties.orgId.eq(orgId)).orderAsc(FarmDao.Properties.name).list();
    }

    public Client getClient(long clientId) {
        return session().getClientDao().load(clientId);
    }

    /** The clients of an organization, by name. */
    public List<Client> getClients(String orgId) {
        return session().getClientDao().queryBuilder().where(ClientDao.Properties.orgId.eq(orgId))
                .orderAsc(ClientDao.Properties.name).list();
    }

    // Crops and crop seasons

    public CropSeason getCropSeason(long id) {
        return session().getCropSeasonsDao().load(id);
    }

    /** The crop season with a server id in an organization. */
    public CropSeason getCropSeason(long serverId, String orgId) {
        return session().getCropSeasonsDao().queryBuilder().where(CropSeasonsDao.Properties.serverId.eq(serverId),
                CropSeasonsDao.Properties.orgId.eq(orgId)).limit(1).unique();
    }

    /** The organization's crop with a server id. */
    public Crop getCrop(Long cropId, String orgId) {
        return session().getCropDao().queryBuilder().where(CropDao.Properties.serverId.eq(cropId),
                CropDao.Properties.orgId.eq(orgId)).limit(1).unique();
    }

    /** The crops of an organization, by name. */
    public List<Crop> getCrops(String orgId) {
        return session().getCropDao().queryBuilder().where(CropDao.Properties.orgId.eq(orgId))
                .orderAsc(CropDao.Properties.name).list();
    }

    /** A crop season's name: its crop and harvest year, as in "Corn 2015". */
    public String getCropSeasonName(CropSeason cropSeason, String orgId) {
        Crop crop = getCrop(cropSeason.getCropId(), orgId);
        String year = cropSeason.getSeasonYear() == null ? "" : String.valueOf(cropSeason.getSeasonYear());
        return crop == null ? year : (crop.getName() + " " + year).trim();
    }

    // Organizations

    public Organization getOrganization(String orgId) {
        return session().getOrganizationDao().load(orgId);
    }

    /** The organizations the user belongs to. */
    public List<Organization> getOrganizations(User user, String token) {
        List<Organization> organizations = new ArrayList<Organization>();
        if (user != null) {
            for (UserOrganization link : session().getUserOrganizationDao().queryBuilder()
                    .where(User_OrganizationDao.Properties.userId.eq(user.getId())).list()) {
                Organization organization = getOrganization(link.getOrgId());
                if (organization != null) {
                    organizations.add(organization);
                }
            }
        }
        return organizations;
    }

    // Templates

    /**
     * The enabled template types offered for a feature type, in their order. A template type's
     * category holds the feature types it serves as bits, 1 << (feature type - 1): 2 areas, 4
     * lines, 8 flags.
     */
    public List<Category> getCategories(int featureType, int jobType, String language) {
        return session().getTemplateTypeDao().queryBuilder().where(new WhereCondition.StringCondition(
                "T.'CATEGORY' & ? <> 0", 1 << (featureType - 1)),
                TemplateTypeDao.Properties.isEnabled.eq(true)).orderAsc(TemplateTypeDao.Properties.sortOrder).list();
    }

    /** The attributes of a template type, in their order. */
    public List<AttributeInfo> getAttributeInfos(long templateTypeId) {
        return session().getAttributeInfoDao().queryBuilder()
                .where(AttributeInfoEntityDao.Properties.templateTypeId.eq(templateTypeId))
                .orderAsc(AttributeInfoEntityDao.Properties.encode).list();
    }

    /** A template type's attribute of that name, or null. */
    public AttributeInfo getAttributeInfo(long templateTypeId, String name) {
        return session().getAttributeInfoDao().queryBuilder().where(AttributeInfoEntityDao.Properties.templateTypeId.eq(templateTypeId),
                AttributeInfoEntityDao.Properties.name.eq(name)).limit(1).unique();
    }

    public void updateAttributeInfo(AttributeInfo attributeInfo) {
        session().getAttributeInfoDao().update(attributeInfo);
    }

    public String getDefaultValue(AttributeInfo attributeInfo) {
        return attributeInfo.getDefaultValue();
    }

    /** The options of a pick list attribute, by sort name. */
    public List<PickList> getPickListOptions(long attributeInfoId) {
        return session().getPickListDao().queryBuilder().where(PickListDao.Properties.attributeInfoId.eq(attributeInfoId),
                PickListDao.Properties.groupId.isNull()).orderAsc(PickListDao.Properties.sortName).list();
    }

    /** The options of an attribute's pick list with that name. */
    public List<PickList> findPickLists(String name, Long attributeInfoId) {
        return session().getPickListDao().queryBuilder().where(PickListDao.Properties.name.eq(name),
                PickListDao.Properties.attributeInfoId.eq(attributeInfoId)).list();
    }

    /** The options of an attribute's pick list in one group, by sort name. */
    public List<PickList> getPickLists(Long groupId, long attributeInfoId) {
        return session().getPickListDao().queryBuilder().where(PickListDao.Properties.groupId.eq(String.valueOf(groupId)),
                PickListDao.Properties.attributeInfoId.eq(attributeInfoId)).orderAsc(PickListDao.Properties.sortName).list();
    }

    public PickList getPickList(Long id) {
        return session().getPickListDao().load(id);
    }

    public void updatePickList(PickList pickList) {
        session().getPickListDao().update(pickList);
    }

    public boolean isLanguageSupported(String language) {
        return session().getLanguageDao().queryBuilder().where(LanguageDao.Properties.name.eq(language)).count() > 0;
    }

    // History

    /**
     * The organization's tasks on a field in a crop season that ended between start and stop
     * (ms), newest first, each with the kinds of features it holds; with template types (ids, none
     * or 0 for all) only the tasks holding a feature of one of them.
     */
    public List<Task> queryHistory(String orgId, long cropSeasonId, long fieldId, long start, long stop, List<Long> templateTypes) {
        List<Task> tasks = new ArrayList<Task>();
        CropSeason cropSeason = getCropSeason(cropSeasonId);
        String seasonName = cropSeason == null ? null : getCropSeasonName(cropSeason, orgId);
        List<String> args = new ArrayList<String>(Arrays.asList(String.valueOf(fieldId), String.valueOf(cropSeasonId), orgId,
                String.valueOf(start), String.valueOf(stop)));
        StringBuilder types = new StringBuilder();
        if (!templateTypes.contains(0L)) {
            for (Long type : templateTypes) {
                types.append(types.length() == 0 ? " AND T.'JOB_ID' IN (SELECT JOB_ID FROM JOB_TRANSACTION WHERE TEMPLATE_TYPE_ID IN (?" : ",?");
                args.add(String.valueOf(type));
            }
            types.append(types.length() == 0 ? "" : "))");
        }
        List<AgJob> agJobs = session().getAgJobDao().queryRaw("WHERE T.'FIELD_ID'=? AND T.'CROP_SEASON_ID'=? AND T3.'ORG_ID'=?"
                + " AND T3.'ENDTIME' BETWEEN ? AND ?" + types + " ORDER BY T3.'ENDTIME' DESC", args.toArray(new String[args.size()]));
        for (AgJob agJob : agJobs) {
            int kinds = 0;
            for (Feature feature : getFeatures(agJob.getJobId())) {
                long type = feature.getTypeId() == null ? 0 : feature.getTypeId();
                kinds |= type == FLAG ? 4 : type == AREA ? 2 : type == LINE ? 1 : 0;
            }
            if (kinds != 0) {
                tasks.add(new Task(agJob.getJobId(), HISTORY_TYPES[kinds], agJob.getName(), seasonName,
                        getJob(agJob.getJobId()).getEndTime().getTime()));
            }
        }
        return tasks;
    }

    // Recording and sending (recorder.ByteCodec, EncoderThread, UploadThread)

    /**
     * The jobs waiting to be encoded or sent: closed (2), failed (3), encoded (5) or held back
     * without network (6), oldest first. The database holds the signed-in user's data only.
     */
    public List<Job> loadJobs(String userName) {
        return session().getJobDao().queryBuilder().where(JobDao.Properties.status.in(2, 3, 5, 6))
                .orderAsc(JobDao.Properties.starttime).list();
    }

    /** Ends the job's recording time that is open. */
    public synchronized void pauseJob(long jobId) {
        JobtimingDao dao = session().getJobTimingDao();
        for (JobTiming timing : dao.queryBuilder().where(JobtimingDao.Properties.jobId.eq(jobId),
                JobtimingDao.Properties.endtime.isNull()).list()) {
            timing.setEndTime(new Date());
            dao.update(timing);
        }
    }

    /** Starts a recording time of the job, unless one is open. */
    public synchronized void resumeJob(long jobId) {
        JobtimingDao dao = session().getJobTimingDao();
        if (dao.queryBuilder().where(JobtimingDao.Properties.jobId.eq(jobId), JobtimingDao.Properties.endtime.isNull()).count() == 0) {
            long count = dao.queryBuilder().where(JobtimingDao.Properties.jobId.eq(jobId)).count();
            dao.insert(new JobTiming(null, new Date(), null, (int) count + 1, jobId));
        }
    }

    /**
     * Ends a recorded feature: its area (square metres, of its offset positions where it has them)
     * or length (metres) and the job's field are stored with it. Null when it has no points.
     */
    public Feature endFeature(long jobId, long featureId) {
        Feature feature = getFeature(featureId);
        if (feature == null || feature.getGeometry() == null) {
            return null;
        }
        ArrayList<GeoPoint2> points = new ArrayList<GeoPoint2>(ByteCodec.decodePoints(4, feature.getGeometry()));
        double length = 0;
        for (int i = 0; i < points.size(); i++) {
            GeoPoint2 point = points.get(i);
            if (point.offsetMode != 0) {
                point.longitude = point.offsetLongitude;
                point.latitude = point.offsetLatitude;
            }
            if (i > 0) {
                GeoPoint2 previous = points.get(i - 1);
                length += CoordinateFormatter.distance(previous.longitude, previous.latitude, point.longitude, point.latitude);
            }
        }
        long type = feature.getTypeId();
        if (type == BOUNDARY || type == AREA) {
            feature.setSiteId(Math.round(GeoImageUtils.computeSphericalArea(points)));
        } else if (type == LINE) {
            feature.setAreaId(Math.round(length));
        }
        AgJob agJob = getAgJob(jobId);
        if (agJob != null && agJob.getFieldId() != null && agJob.getFieldId() != -1) {
            feature.setFieldId(agJob.getFieldId());
        }
        updateFeature(feature);
        return feature;
    }

    /** The features of a type filed under a field. */
    public List<Feature> getFeaturesByField(long fieldId, long featureType) {
        return session().getFeatureDao().queryBuilder().where(FeatureDao.Properties.fieldId.eq(fieldId),
                FeatureDao.Properties.featureTypeId.eq(featureType)).list();
    }

    /** The observations of a job: its flags, areas and lines (not its field boundaries). */
    public List<Feature> getFeaturesByJob(long jobId) {
        List<Feature> features = new ArrayList<Feature>();
        for (Feature feature : getFeatures(jobId)) {
            if (!Long.valueOf(BOUNDARY).equals(feature.getTypeId())) {
                features.add(feature);
            }
        }
        return features;
    }

    /**
     * The ids, oldest first, of the jobs of an organization with a field, task name, crop and end
     * time (to the second).
     */
    public List<Long> findJobs(long fieldId, String name, long cropId, Date endTime, String orgId) {
        List<Long> ids = new ArrayList<Long>();
        for (AgJob agJob : session().getAgJobDao().queryBuilder().where(AgJobDao.Properties.fieldId.eq(fieldId),
                AgJobDao.Properties.name.eq(name), AgJobDao.Properties.cropId.eq(cropId)).orderAsc(AgJobDao.Properties.id).list()) {
            Job job = getJob(agJob.getJobId());
            if (job != null && orgId != null && orgId.equals(job.getProductCode()) && endTime != null
                    && job.getEndTime() != null && job.getEndTime().getTime() / 1000 == endTime.getTime() / 1000) {
                ids.add(agJob.getJobId());
            }
        }
        return ids;
    }

    /** The attribute holding the photo taken for a feature (its file URI, or its name once sent), or null. */
    public FeatureAttribute getImageUrlAttribute(Long featureId) {
        for (FeatureAttribute attribute : getFeatureAttributes(featureId)) {
            if (attribute.getAttributeInfo() != null && IMAGE_ATTRIBUTE.equals(attribute.getAttributeInfo().getName())) {
                return attribute;
            }
        }
        return null;
    }

    /** The attribute naming the photo file of a feature, which the server answers with; see getImageUrlAttribute. */
    public FeatureAttribute getFilePathAttribute(Long featureId) {
        return getImageUrlAttribute(featureId);
    }

    public void updateFeatures(List<Feature> features, String orgId) {
        session().getFeatureDao().updateInTx(features);
    }

    /** Deletes a feature of a job with its attribute values. */
    public synchronized void deleteFeature(long jobId, long featureId) {
        deleteFeatureAttributes(featureId);
        JobTransaction transaction = getJobTransaction(jobId, featureId);
        if (transaction != null) {
            session().getJobTransactionDao().delete(transaction);
        }
        session().getFeatureDao().deleteByKey(featureId);
    }

    // The feature editor

    /** A pick list attribute keeps its option's id; attribute 44 keeps the option's text. */
    private static boolean keepsOptionId(AttributeInfo attributeInfo) {
        return attributeInfo.getPosition() != null && attributeInfo.getPosition() == 3 && attributeInfo.getId() != 44L;
    }

    /** What an attribute offers a new feature: the last value entered, an option by its name. */
    public String getDataSource(AttributeInfo attributeInfo) {
        String format = attributeInfo.getFormat();
        if (format != null && keepsOptionId(attributeInfo) && format.matches("\\d+")) {
            PickList option = getPickList(Long.valueOf(format));
            return option == null || !attributeInfo.getId().equals(option.getAttributeInfoId()) ? format : option.getName();
        }
        return format;
    }

    /** The entered value as the attribute keeps it: an option's name becomes its id. */
    public String resolveFormat(AttributeInfo attributeInfo) {
        String format = attributeInfo.getFormat();
        if (format != null && keepsOptionId(attributeInfo)) {
            List<PickList> options = findPickLists(format, attributeInfo.getId());
            if (!options.isEmpty()) {
                return String.valueOf(options.get(0).getId());
            }
        }
        return format;
    }

    /** The value as the table keeps it: a number typed in the user's locale with a '.'. */
    public String getStoredFormat(AttributeInfo attributeInfo) {
        String format = attributeInfo.getFormat();
        String number = DateFormatter.normalizeDecimal(format);
        return number != null && number.matches("-?\\d*\\.?\\d+") ? number : format;
    }

    /** The links of a template attribute (MAPPING rows). */
    public List<Sample> getFieldSamples(long attributeInfoId) {
        return session().getMappingDao().queryBuilder().where(MappingDao.Properties.attributeInfoId.eq(attributeInfoId)).list();
    }

    /** The links from a pick list option. */
    public List<Sample> getPickListSamples(long pickListId) {
        return session().getMappingDao().queryBuilder().where(MappingDao.Properties.sourceId.eq(pickListId)).list();
    }

    /** The links from a pick list option to an attribute. */
    public List<Sample> getLinkedSamples(long pickListId, long attributeInfoId) {
        return session().getMappingDao().queryBuilder().where(MappingDao.Properties.sourceId.eq(pickListId),
                MappingDao.Properties.attributeInfoId.eq(attributeInfoId)).list();
    }

    /** The links of one type from a pick list option to an attribute. */
    public List<Sample> getSamplesByType(int attributeInfoId, long pickListId, int type) {
        return session().getMappingDao().queryBuilder().where(MappingDao.Properties.attributeInfoId.eq(attributeInfoId),
                MappingDao.Properties.sourceId.eq(pickListId), MappingDao.Properties.type.eq(type)).list();
    }

    // Sync state: the server's last-modified date of each kind of data (clients, farms, fields,
    // cropSeasons, ...) in an organization, and the date up to which it was synced

    /** Stores the server's last-modified dates, keeping the date each kind was synced up to. */
    public synchronized void saveSchedules(List<Schedule> schedules) {
        for (Schedule schedule : schedules) {
            Schedule stored = getSchedule(schedule.getScheduleName(), schedule.getNotes());
            if (stored != null) {
                schedule.setScheduleId(stored.getScheduleId());
                schedule.setEndDate(stored.getEndDate());
            }
            session().getLastModifiedDao().insertOrReplace(schedule);
        }
    }

    private Schedule getSchedule(String name, String orgId) {
        return session().getLastModifiedDao().queryBuilder().where(LastModifiedDao.Properties.name.eq(name),
                LastModifiedDao.Properties.orgId.eq(orgId)).limit(1).unique();
    }

    /** True when the server has changed a kind of data since it was synced, or it never was. */
    public boolean isSyncPending(String orgId, String name) {
        Schedule schedule = getSchedule(name, orgId);
        return schedule == null || schedule.getEndDate() == null
                || (schedule.getStartDate() != null && schedule.getStartDate().after(schedule.getEndDate()));
    }

    /** Records a kind of data as synced up to the server's last-modified date. */
    public synchronized void markSynced(String name, String orgId) {
        Schedule schedule = getSchedule(name, orgId);
        if (schedule == null) {
            schedule = new Schedule(null, name, null, null, orgId);
        }
        schedule.setEndDate(schedule.getStartDate() != null ? schedule.getStartDate() : new Date());
        session().getLastModifiedDao().insertOrReplace(schedule);
    }

    // Local changes waiting for the server: sync status 1 (created) or 4 (deleted)

    public boolean hasClientsToSync(String orgId) {
        return session().getClientDao().queryBuilder().where(ClientDao.Properties.orgId.eq(orgId),
                ClientDao.Properties.status.in(1, 4)).count() > 0;
    }

    public boolean hasFarmsToSync(String orgId) {
        return session().getFarmDao().queryBuilder().where(FarmDao.Properties.orgId.eq(orgId),
                FarmDao.Properties.status.in(1, 4)).count() > 0;
    }

    public boolean hasFieldsToSync(String orgId) {
        return session().getFieldDao().queryBuilder().where(FieldDao.Properties.orgId.eq(orgId),
                FieldDao.Properties.status.in(1, 4)).count() > 0;
    }

    /** The organization's clients of a sync status. */
    public List<Client> getClients(String orgId, int status) {
        return session().getClientDao().queryBuilder().where(ClientDao.Properties.orgId.eq(orgId),
                ClientDao.Properties.status.eq(status)).list();
    }

    public List<Farm> getFarms(String orgId, int status) {
        return session().getFarmDao().queryBuilder().where(FarmDao.Properties.orgId.eq(orgId),
                FarmDao.Properties.status.eq(status)).list();
    }

    public List<Field2> getFields(String orgId, int status) {
        return session().getFieldDao().queryBuilder().where(FieldDao.Properties.orgId.eq(orgId),
                FieldDao.Properties.status.eq(status)).list();
    }

    public boolean hasDirtyOrgCrops(String orgId) {
        return !getOrgCrops(orgId, 1).isEmpty();
    }

    public boolean hasDirtyCropSeasons(String orgId) {
        return !getCropSeasons(orgId, 1).isEmpty();
    }

    /** The organization's org crops of a sync status. */
    public List<Contact> getOrgCrops(String orgId, int status) {
        return session().getOrgCropDao().queryBuilder().where(OrgCropDao.Properties.notes.eq(orgId),
                OrgCropDao.Properties.sequence.eq(status)).list();
    }

    /** The organization's crop seasons of a sync status. */
    public List<CropSeason> getCropSeasons(String orgId, int status) {
        return session().getCropSeasonsDao().queryBuilder().where(CropSeasonsDao.Properties.orgId.eq(orgId),
                CropSeasonsDao.Properties.syncStatus.eq(status)).list();
    }

    // Field boundaries for the map (BoundaryManager)

    /** 0 before the database is opened, 4 once open, 5 once open after an upgrade. */
    public int getState() {
        return session == null ? 0 : isUpgraded() ? 5 : 4;
    }

    /** The boundary features of the organization's fields. */
    public List<Feature> getBoundaryFeatures(String orgId) {
        return session().getFeatureDao().queryBuilder().where(FeatureDao.Properties.orgId.eq(orgId),
                FeatureDao.Properties.featureTypeId.eq(BOUNDARY), FeatureDao.Properties.fieldId.isNotNull()).list();
    }

    /** Deletes the stored field boundaries. */
    public void clearBoundaries() {
        FeatureDao dao = session().getFeatureDao();
        dao.deleteInTx(dao.queryBuilder().where(FeatureDao.Properties.featureTypeId.eq(BOUNDARY)).list());
    }

    /** The ids of the organization's tasks (jobs) of that name on a field in a crop season. */
    public List<Long> findTaskIds(long fieldId, String name, long cropSeasonId, Date date, String orgId) {
        List<Long> ids = new ArrayList<Long>();
        for (AgJob agJob : session().getAgJobDao().queryRaw("WHERE T.'FIELD_ID'=? AND T.'CROP_SEASON_ID'=? AND T.'NAME'=? AND T3.'ORG_ID'=?",
                String.valueOf(fieldId), String.valueOf(cropSeasonId), name, orgId)) {
            ids.add(agJob.getJobId());
        }
        return ids;
    }

    // The signed-in user

    /** The stored user of that user name, or null. */
    public User getUser(String userName) {
        List<User> users = session().getUserDao().queryBuilder().where(UserDao.Properties.userName.eq(userName)).list();
        return users.isEmpty() ? null : users.get(0);
    }

    /** Keeps the user who signed in (his password stays with the session). */
    public synchronized void saveCredentials(String userName, String password) {
        if (getUser(userName) == null) {
            User user = new User();
            user.setUsername(userName);
            session().getUserDao().insert(user);
        }
    }

    /** True once a user has signed in on this database. */
    public boolean hasSavedCredentials() {
        return session().getUserDao().count() > 0;
    }

    public void updateUser(User user) {
        session().getUserDao().update(user);
    }

    /** Stores the organizations and makes the user a member of each. */
    public synchronized void saveOrganizations(User user, List<Organization> organizations) {
        User_OrganizationDao links = session().getUserOrganizationDao();
        for (Organization organization : organizations) {
            session().getOrganizationDao().insertOrReplace(organization);
            if (links.queryBuilder().where(User_OrganizationDao.Properties.userId.eq(user.getId()),
                    User_OrganizationDao.Properties.orgId.eq(organization.getId())).count() == 0) {
                links.insert(new UserOrganization(null, user.getId(), organization.getId()));
            }
        }
    }

    // Map records: what the map shows of the flags, lines, areas and boundaries of jobs

    /**
     * The map records of the features of a feature type (4 flags, 3 lines, 2 areas) recorded in
     * the jobs given; history marks them as shown from the history.
     */
    public List<org.osmdroid.views.overlay.FlagRecord> getFlags(boolean history, long featureType, long... jobIds) {
        List<org.osmdroid.views.overlay.FlagRecord> records = new ArrayList<org.osmdroid.views.overlay.FlagRecord>();
        for (long jobId : jobIds) {
            for (JobTransaction transaction : getJobFeatures(jobId, featureType)) {
                records.add(toRecord(transaction.getFeature(), transaction, history));
            }
        }
        return records;
    }

    /** The map record of a feature of a feature type, or null. */
    public org.osmdroid.views.overlay.FlagRecord getFlagInfo(long featureId, int featureType) {
        Feature feature = getFeature(featureId);
        return feature == null || !Long.valueOf(featureType).equals(feature.getTypeId()) ? null
                : toRecord(feature, findTransaction(featureId), false);
    }

    /** The template type (1 to 7) a feature was recorded with, which colours it on the map; -1 for none. */
    public long getLevelIdForPath(long featureId) {
        JobTransaction transaction = findTransaction(featureId);
        return transaction == null || transaction.getOperatorId() == null ? -1 : transaction.getOperatorId();
    }

    private JobTransaction findTransaction(long featureId) {
        return session().getJobTransactionDao().queryBuilder()
                .where(JobTransactionDao.Properties.featureId.eq(featureId)).limit(1).unique();
    }

    /** The photo kept with a feature: its value of its template's image attribute, or null. */
    private String getPhoto(Feature feature, Category template) {
        AttributeInfo image = template == null ? null : getAttributeInfo(template.getId(), "__IMAGE");
        FeatureAttribute photo = image == null ? null : getFeatureAttribute(image.getId(), feature.getFeatureId());
        return photo == null || photo.getValue() == null || photo.getValue().length() == 0 ? null : photo.getValue();
    }

    /** Named by its template, placed at the middle of the feature's box (E6 columns). */
    private org.osmdroid.views.overlay.FlagRecord toRecord(Feature feature, JobTransaction transaction, boolean history) {
        Category template = transaction == null ? null : transaction.getOperator();
        org.osmdroid.views.overlay.FlagRecord record = new org.osmdroid.views.overlay.FlagRecord(
                template == null ? feature.getLabel() : template.getName(), getPhoto(feature, template),
                template == null ? 0 : template.getCode(), feature.getFeatureId(),
                feature.getTypeId() == null ? 0 : feature.getTypeId().intValue());
        if (feature.getFlags() != null && feature.getVersion() != null) {
            record.latitude = (float) ((feature.getFlags() + (double) feature.getVersion()) / 2E6);
            record.longitude = (float) ((feature.getSortOrder() + (double) feature.getStatusCode()) / 2E6);
        }
        record.fromHistory = history;
        return record;
    }

    // Client, farm, field and crop season creation and their server copies (SyncTask, parsers,
    // PicklistFetcher)

    public boolean clientExists(String name, String orgId) {
        return session().getClientDao().queryBuilder().where(ClientDao.Properties.name.eq(name),
                ClientDao.Properties.orgId.eq(orgId)).count() > 0;
    }

    public boolean farmExists(long clientId, String name, String orgId) {
        return session().getFarmDao().queryBuilder().where(FarmDao.Properties.clientId.eq(clientId),
                FarmDao.Properties.name.eq(name), FarmDao.Properties.orgId.eq(orgId)).count() > 0;
    }

    public boolean fieldExists(long farmId, String name, String orgId) {
        return session().getFieldDao().queryBuilder().where(FieldDao.Properties.farmId.eq(farmId),
                FieldDao.Properties.desc.eq(name), FieldDao.Properties.orgId.eq(orgId)).count() > 0;
    }

    /** True when the organization has a season of the same crop and harvest year. */
    public boolean cropSeasonExists(CropSeason cropSeason) {
        return session().getCropSeasonsDao().queryBuilder().where(CropSeasonsDao.Properties.masterCropId.eq(cropSeason.getCropId()),
                CropSeasonsDao.Properties.harvestYear.eq(cropSeason.getSeasonYear()),
                CropSeasonsDao.Properties.orgId.eq(cropSeason.getNotes())).count() > 0;
    }

    public long insertClient(Client client) {
        return session().getClientDao().insert(client);
    }

    public long insertFarm(Farm farm) {
        return session().getFarmDao().insert(farm);
    }

    public long insertCropSeason(CropSeason cropSeason) {
        return session().getCropSeasonsDao().insert(cropSeason);
    }

    public void saveClient(Client client) {
        session().getClientDao().insertOrReplace(client);
    }

    public void saveFarm(Farm farm) {
        session().getFarmDao().insertOrReplace(farm);
    }

    public void saveClients(List<Client> clients, String orgId) {
        session().getClientDao().insertOrReplaceInTx(clients);
    }

    public void saveFarms(List<Farm> farms, String orgId) {
        session().getFarmDao().insertOrReplaceInTx(farms);
    }

    /** Removes the organization's clients known to the server (server id above 0) that are not among clients. */
    public synchronized void removeStaleClients(List<Client> clients, String orgId) {
        List<Long> serverIds = new ArrayList<Long>();
        for (Client client : clients) {
            serverIds.add(client.getParentId());
        }
        ClientDao dao = session().getClientDao();
        dao.deleteInTx(dao.queryBuilder().where(ClientDao.Properties.orgId.eq(orgId),
                ClientDao.Properties.serverId.gt(0), ClientDao.Properties.serverId.notIn(serverIds)).list());
    }

    /** Removes the organization's farms known to the server (server id above 0) that are not among farms. */
    public synchronized void removeStaleFarms(List<Farm> farms, String orgId) {
        List<Long> serverIds = new ArrayList<Long>();
        for (Farm farm : farms) {
            serverIds.add(farm.getOwnerId());
        }
        FarmDao dao = session().getFarmDao();
        dao.deleteInTx(dao.queryBuilder().where(FarmDao.Properties.orgId.eq(orgId),
                FarmDao.Properties.serverId.gt(0), FarmDao.Properties.serverId.notIn(serverIds)).list());
    }

    /** The organization's client with a server id. */
    public Client findClientById(long serverId, String orgId) {
        return session().getClientDao().queryBuilder().where(ClientDao.Properties.serverId.eq(serverId),
                ClientDao.Properties.orgId.eq(orgId)).limit(1).unique();
    }

    /** The organization's farm with a server id. */
    public Farm findFarmById(long serverId, String orgId) {
        return session().getFarmDao().queryBuilder().where(FarmDao.Properties.serverId.eq(serverId),
                FarmDao.Properties.orgId.eq(orgId)).limit(1).unique();
    }

    /**
     * The organization's "Unknown" client, made (local only, server id -2) the first time: the
     * client of farms and fields made without one.
     */
    public synchronized Client createUnknownClient(String orgId) {
        Client client = findClientById(-2, orgId);
        if (client == null) {
            client = new Client(null, "Unknown", false, null, null, 3, -2L, false, orgId);
            insertClient(client);
        }
        return client;
    }

    /** The client's "Unknown" farm, made (local only, server id -2) the first time. */
    public synchronized Farm createUnknownFarm(long clientId, String orgId) {
        Farm farm = session().getFarmDao().queryBuilder().where(FarmDao.Properties.clientId.eq(clientId),
                FarmDao.Properties.serverId.eq(-2), FarmDao.Properties.orgId.eq(orgId)).limit(1).unique();
        if (farm == null) {
            farm = new Farm(null, "Unknown", null, null, false, 3, -2L, false, clientId, orgId);
            insertFarm(farm);
        }
        return farm;
    }

    /** The farm farmId when it belongs to the client, else null. */
    public Farm getFarmForClient(long farmId, long clientId) {
        Farm farm = getFarm(farmId);
        return farm != null && farm.getClientId() != null && farm.getClientId() == clientId ? farm : null;
    }

    /** The field fieldId when it belongs to the farm, else null. */
    public Field2 getFieldForFarm(long farmId, long fieldId) {
        Field2 field = getField(fieldId);
        return field != null && field.getCropId() != null && field.getCropId() == farmId ? field : null;
    }

    public void saveCrops(List<Crop> crops) {
        session().getCropDao().insertOrReplaceInTx(crops);
    }

    /** The organization's crops with these server ids. */
    public List<Crop> getCrops(List<Long> serverIds, String orgId) {
        return session().getCropDao().queryBuilder().where(CropDao.Properties.serverId.in(serverIds),
                CropDao.Properties.orgId.eq(orgId)).list();
    }

    /** The crops the organization grows (its org crops). */
    public List<Crop> getCropsForFarm(String orgId) {
        List<Crop> crops = new ArrayList<Crop>();
        for (Contact orgCrop : getColoredCrops(orgId)) {
            Crop crop = getCrop(orgCrop.getOrganizationId(), orgId);
            if (crop != null) {
                crops.add(crop);
            }
        }
        return crops;
    }

    /** The crops the organization grows as a pick list: server ids and names. */
    public PicklistResult getFieldPicklistResult(String orgId) {
        List<Crop> crops = getCropsForFarm(orgId);
        long[] ids = new long[crops.size()];
        String[] names = new String[crops.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = crops.get(i).getCropTypeId();
            names[i] = crops.get(i).getName();
        }
        return new PicklistResult(ids, names);
    }

    private List<Contact> getColoredCrops(String orgId) {
        return session().getOrgCropDao().queryBuilder().where(OrgCropDao.Properties.notes.eq(orgId)).list();
    }

    /** The organization's org crop of a crop (server id). */
    public Contact getColoredCrop(long cropId, String orgId) {
        return session().getOrgCropDao().queryBuilder().where(OrgCropDao.Properties.cropId.eq(cropId),
                OrgCropDao.Properties.notes.eq(orgId)).limit(1).unique();
    }

    public void saveColoredCrops(List<Contact> orgCrops) {
        session().getOrgCropDao().insertOrReplaceInTx(orgCrops);
    }

    /** Removes the organization's org crops the server sent before (sequence 3) that are not among orgCrops. */
    public synchronized void updateColoredCrops(List<Contact> orgCrops, String orgId) {
        List<Long> cropIds = new ArrayList<Long>();
        for (Contact orgCrop : orgCrops) {
            cropIds.add(orgCrop.getOrganizationId());
        }
        OrgCropDao dao = session().getOrgCropDao();
        dao.deleteInTx(dao.queryBuilder().where(OrgCropDao.Properties.notes.eq(orgId), OrgCropDao.Properties.sequence.eq(3),
                OrgCropDao.Properties.cropId.notIn(cropIds)).list());
    }

    /** Stores new org crops; one the organization has already is stored over. */
    public synchronized void insertContacts(List<Contact> orgCrops) {
        for (Contact orgCrop : orgCrops) {
            Contact stored = getColoredCrop(orgCrop.getOrganizationId(), orgCrop.getLastName());
            orgCrop.setId(stored == null ? null : stored.getId());
        }
        saveColoredCrops(orgCrops);
    }

    public void saveCropSeason(CropSeason cropSeason) {
        session().getCropSeasonsDao().insertOrReplace(cropSeason);
    }

    public void saveCropSeasons(List<CropSeason> cropSeasons) {
        session().getCropSeasonsDao().insertOrReplaceInTx(cropSeasons);
    }

    /** The organization's crop seasons (with retired ones, or only those not retired) as a pick list, newest first. */
    public PicklistResult getPicklistResult(String orgId, boolean withRetired) {
        QueryBuilder<CropSeason> query = session().getCropSeasonsDao().queryBuilder().where(CropSeasonsDao.Properties.orgId.eq(orgId));
        if (!withRetired) {
            query.whereOr(CropSeasonsDao.Properties.isRetired.isNull(), CropSeasonsDao.Properties.isRetired.eq(false));
        }
        List<CropSeason> seasons = query.orderDesc(CropSeasonsDao.Properties.harvestYear).list();
        long[] ids = new long[seasons.size()];
        String[] names = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = seasons.get(i).getId();
            names[i] = getCropSeasonName(seasons.get(i), orgId);
        }
        return new PicklistResult(ids, names);
    }

    /** Stores a field (over the stored one with its id). */
    public void storeField(Field2 field) {
        session().getFieldDao().insertOrReplace(field);
    }

    public void saveFields(List<Field2> fields, String orgId) {
        session().getFieldDao().insertOrReplaceInTx(fields);
    }

    public void saveFeatures(List<Feature> features, String orgId) {
        for (Feature feature : features) {
            // a boundary read before its field was stored names the field by its server id
            if (feature.getFieldId() == null && feature.getLabel() != null) {
                Field2 field = findField(Long.parseLong(feature.getLabel()), orgId);
                feature.setFieldId(field == null ? null : field.getFieldId());
            }
        }
        session().getFeatureDao().insertOrReplaceInTx(features);
    }

    /** The organization's field with a server id. */
    public Field2 findField(long serverId, String orgId) {
        return session().getFieldDao().queryBuilder().where(FieldDao.Properties.serverId.eq(serverId),
                FieldDao.Properties.orgId.eq(orgId)).limit(1).unique();
    }

    // Imagery order items (OrderItemParser, LookupManager): an item names its field and crop
    // season by their server ids

    /** Stores order items over the stored ones with the same order item id. */
    public void saveWorkItems(List<WorkItem> items) {
        session().getOrderItemDao().insertOrReplaceInTx(items);
    }

    /** True when the organization has imagery: an order item on one of its fields. */
    public boolean isValidCode(String orgId) {
        return orgId != null && session().getOrderItemDao().queryBuilder().where(new WhereCondition.StringCondition(
                "T.'FIELD_ID' IN (SELECT SERVER_ID FROM FIELD WHERE ORG_ID=?)", orgId)).count() > 0;
    }

    /** The order items of a field in a crop season (database ids), newest imagery first. */
    public List<WorkItem> getWorkItems(long fieldId, long cropSeasonId, String orgId) {
        Field2 field = getField(fieldId);
        CropSeason cropSeason = getCropSeason(cropSeasonId);
        if (field == null || cropSeason == null) {
            return new ArrayList<WorkItem>();
        }
        return session().getOrderItemDao().queryBuilder().where(OrderItemDao.Properties.fieldId.eq(field.getSeasonId()),
                OrderItemDao.Properties.cropSeasonId.eq(cropSeason.getFieldId()))
                .orderDesc(OrderItemDao.Properties.startDate).list();
    }

    /** The order item orderItemId of a field in a crop season, else the newest one; null if it has none. */
    public WorkItem getWorkItem(long fieldId, long cropSeasonId, String orgId, long orderItemId) {
        List<WorkItem> items = getWorkItems(fieldId, cropSeasonId, orgId);
        for (WorkItem item : items) {
            if (item.getId() == orderItemId) {
                return item;
            }
        }
        return items.isEmpty() ? null : items.get(0);
    }
}
