/*
 * Builds one database session for the greenDAO library: for every DAO class it takes the template
 * DaoConfig from the map it is handed, makes a private copy with its own identity scope, creates
 * the DAO over that copy and this session, and registers the DAO under an entity class. Callers
 * then reach a DAO either through its typed getter or through the inherited generic session
 * methods, which find the DAO by the entity's class. All state is fixed in the constructor, and
 * clearIdentityScopes is the only later change, which empties the entity caches.
 */
package com.welvavex.agmantra.dao;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import android.database.sqlite.SQLiteDatabase;

import com.welvavex.agmantra.entity.AgJob;
import com.welvavex.agmantra.entity.AttributeInfo;
import com.welvavex.agmantra.entity.AttributeRecord;
import com.welvavex.agmantra.entity.Category;
import com.welvavex.agmantra.entity.Client;
import com.welvavex.agmantra.entity.Contact;
import com.welvavex.agmantra.entity.Crop;
import com.welvavex.agmantra.entity.CropSeason;
import com.welvavex.agmantra.entity.Equipment;
import com.welvavex.agmantra.entity.Farm;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.entity.FeatureAttribute;
import com.welvavex.agmantra.entity.FeatureType;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.entity.FlagCounter;
import com.welvavex.agmantra.entity.Geolocation;
import com.welvavex.agmantra.entity.Job;
import com.welvavex.agmantra.entity.JobTiming;
import com.welvavex.agmantra.entity.JobTransaction;
import com.welvavex.agmantra.entity.Link;
import com.welvavex.agmantra.entity.Memo;
import com.welvavex.agmantra.entity.MeasureUnit;
import com.welvavex.agmantra.entity.Organization;
import com.welvavex.agmantra.entity.PickList;
import com.welvavex.agmantra.entity.Sample;
import com.welvavex.agmantra.entity.Schedule;
import com.welvavex.agmantra.entity.Setting;
import com.welvavex.agmantra.entity.Supply;
import com.welvavex.agmantra.entity.Tag;
import com.welvavex.agmantra.entity.TankMix;
import com.welvavex.agmantra.entity.User;
import com.welvavex.agmantra.entity.UserOrganization;
import com.welvavex.agmantra.entity.WorkItem;

import java.util.Map;

/** Session holding the configuration and instance of every DAO of the database. */
public class AppDaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the template configs. Each holds the table metadata and the identity
     * scope that the matching DAO below uses as its entity cache. They are kept as fields rather
     * than only passed on, so clearIdentityScopes can reach every scope.
     */
    private final DaoConfig organizationDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig userOrganizationDaoConfig;
    private final DaoConfig clientDaoConfig;
    private final DaoConfig farmDaoConfig;
    private final DaoConfig featureTypeDaoConfig;
    private final DaoConfig unitsDaoConfig;
    private final DaoConfig fieldDaoConfig;
    private final DaoConfig featureDaoConfig;
    private final DaoConfig commodityDaoConfig;
    private final DaoConfig cropDaoConfig;
    private final DaoConfig orgCropDaoConfig;
    private final DaoConfig cropSeasonsDaoConfig;
    private final DaoConfig templateTypeDaoConfig;
    private final DaoConfig attributeInfoDaoConfig;
    private final DaoConfig pickListDaoConfig;
    private final DaoConfig attributeDaoConfig;
    private final DaoConfig jobDaoConfig;
    private final DaoConfig jobTimingDaoConfig;
    private final DaoConfig jobTransactionDaoConfig;
    private final DaoConfig jobTypeDaoConfig;
    private final DaoConfig agJobDaoConfig;
    private final DaoConfig equipmentsDaoConfig;
    private final DaoConfig supplyDaoConfig;
    private final DaoConfig tankMixDaoConfig;
    private final DaoConfig peopleDaoConfig;
    private final DaoConfig whetherDaoConfig;
    private final DaoConfig fieldConditionDaoConfig;
    private final DaoConfig flagCounterDaoConfig;
    private final DaoConfig mappingDaoConfig;
    private final DaoConfig languageDaoConfig;
    private final DaoConfig lastModifiedDaoConfig;
    private final DaoConfig orderItemDaoConfig;

    /**
     * One DAO for each config above, created once in the constructor and shared by every caller of
     * this session. They are all final, so a different database or identity scope type needs a new
     * session object.
     */
    private final OrganizationDao organizationDao;
    private final UserDao userDao;
    private final User_OrganizationDao userOrganizationDao;
    private final ClientDao clientDao;
    private final FarmDao farmDao;
    private final FeatureTypeDao featureTypeDao;
    private final UnitsDao unitsDao;
    private final FieldDao fieldDao;
    private final FeatureDao featureDao;
    private final CommodityDao commodityDao;
    private final CropDao cropDao;
    private final OrgCropDao orgCropDao;
    private final CropSeasonsDao cropSeasonsDao;
    private final TemplateTypeDao templateTypeDao;
    private final AttributeInfoEntityDao attributeInfoDao;
    private final PickListDao pickListDao;
    private final AttributeEntityDao attributeDao;
    private final JobDao jobDao;
    private final JobtimingDao jobTimingDao;
    private final JobTransactionDao jobTransactionDao;
    private final JobTypeDao jobTypeDao;
    private final AgJobDao agJobDao;
    private final EquipmentsDao equipmentsDao;
    private final SupplyDao supplyDao;
    private final TankMixDao tankMixDao;
    private final PeopleDao peopleDao;
    private final WhetherDao whetherDao;
    private final FieldConditionDao fieldConditionDao;
    private final FlagCounterDao flagCounterDao;
    private final MappingDao mappingDao;
    private final LanguageDao languageDao;
    private final LastModifiedDao lastModifiedDao;
    private final OrderItemDao orderItemDao;

    /**
     * type decides what kind of identity scope each copied config gets. daoConfigMap must hold an
     * entry for each of the 33 DAO classes used below. A missing key makes get return null, the
     * following clone call then throws NullPointerException, and no session is built.
     */
    public AppDaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // Must come first, as Java requires for a superclass constructor. The base class keeps db
        // for the generic session operations.
        super(db);

        // Cloning before initIdentityScope gives this session its own config object. The scope set
        // up here is attached to that copy, and the template in the map stays unchanged for any
        // other session built from the same map. Each of the following pairs repeats this two-step
        // pattern for one DAO class, and a new DAO needs both a pair here and entries in the later
        // blocks.
        organizationDaoConfig = daoConfigMap.get(OrganizationDao.class).clone();
        organizationDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        userOrganizationDaoConfig = daoConfigMap.get(User_OrganizationDao.class).clone();
        userOrganizationDaoConfig.initIdentityScope(type);

        clientDaoConfig = daoConfigMap.get(ClientDao.class).clone();
        clientDaoConfig.initIdentityScope(type);

        farmDaoConfig = daoConfigMap.get(FarmDao.class).clone();
        farmDaoConfig.initIdentityScope(type);

        featureTypeDaoConfig = daoConfigMap.get(FeatureTypeDao.class).clone();
        featureTypeDaoConfig.initIdentityScope(type);

        unitsDaoConfig = daoConfigMap.get(UnitsDao.class).clone();
        unitsDaoConfig.initIdentityScope(type);

        fieldDaoConfig = daoConfigMap.get(FieldDao.class).clone();
        fieldDaoConfig.initIdentityScope(type);

        featureDaoConfig = daoConfigMap.get(FeatureDao.class).clone();
        featureDaoConfig.initIdentityScope(type);

        commodityDaoConfig = daoConfigMap.get(CommodityDao.class).clone();
        commodityDaoConfig.initIdentityScope(type);

        cropDaoConfig = daoConfigMap.get(CropDao.class).clone();
        cropDaoConfig.initIdentityScope(type);

        orgCropDaoConfig = daoConfigMap.get(OrgCropDao.class).clone();
        orgCropDaoConfig.initIdentityScope(type);

        cropSeasonsDaoConfig = daoConfigMap.get(CropSeasonsDao.class).clone();
        cropSeasonsDaoConfig.initIdentityScope(type);

        templateTypeDaoConfig = daoConfigMap.get(TemplateTypeDao.class).clone();
        templateTypeDaoConfig.initIdentityScope(type);

        attributeInfoDaoConfig = daoConfigMap.get(AttributeInfoEntityDao.class).clone();
        attributeInfoDaoConfig.initIdentityScope(type);

        pickListDaoConfig = daoConfigMap.get(PickListDao.class).clone();
        pickListDaoConfig.initIdentityScope(type);

        attributeDaoConfig = daoConfigMap.get(AttributeEntityDao.class).clone();
        attributeDaoConfig.initIdentityScope(type);

        jobDaoConfig = daoConfigMap.get(JobDao.class).clone();
        jobDaoConfig.initIdentityScope(type);

        jobTimingDaoConfig = daoConfigMap.get(JobtimingDao.class).clone();
        jobTimingDaoConfig.initIdentityScope(type);

        jobTransactionDaoConfig = daoConfigMap.get(JobTransactionDao.class).clone();
        jobTransactionDaoConfig.initIdentityScope(type);

        jobTypeDaoConfig = daoConfigMap.get(JobTypeDao.class).clone();
        jobTypeDaoConfig.initIdentityScope(type);

        agJobDaoConfig = daoConfigMap.get(AgJobDao.class).clone();
        agJobDaoConfig.initIdentityScope(type);

        equipmentsDaoConfig = daoConfigMap.get(EquipmentsDao.class).clone();
        equipmentsDaoConfig.initIdentityScope(type);

        supplyDaoConfig = daoConfigMap.get(SupplyDao.class).clone();
        supplyDaoConfig.initIdentityScope(type);

        tankMixDaoConfig = daoConfigMap.get(TankMixDao.class).clone();
        tankMixDaoConfig.initIdentityScope(type);

        peopleDaoConfig = daoConfigMap.get(PeopleDao.class).clone();
        peopleDaoConfig.initIdentityScope(type);

        whetherDaoConfig = daoConfigMap.get(WhetherDao.class).clone();
        whetherDaoConfig.initIdentityScope(type);

        fieldConditionDaoConfig = daoConfigMap.get(FieldConditionDao.class).clone();
        fieldConditionDaoConfig.initIdentityScope(type);

        flagCounterDaoConfig = daoConfigMap.get(FlagCounterDao.class).clone();
        flagCounterDaoConfig.initIdentityScope(type);

        mappingDaoConfig = daoConfigMap.get(MappingDao.class).clone();
        mappingDaoConfig.initIdentityScope(type);

        languageDaoConfig = daoConfigMap.get(LanguageDao.class).clone();
        languageDaoConfig.initIdentityScope(type);

        lastModifiedDaoConfig = daoConfigMap.get(LastModifiedDao.class).clone();
        lastModifiedDaoConfig.initIdentityScope(type);

        orderItemDaoConfig = daoConfigMap.get(OrderItemDao.class).clone();
        orderItemDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config has its identity scope, because each DAO
        // takes its config at construction. Passing this gives each DAO a reference back to this
        // session.
        organizationDao = new OrganizationDao(organizationDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        userOrganizationDao = new User_OrganizationDao(userOrganizationDaoConfig, this);
        clientDao = new ClientDao(clientDaoConfig, this);
        farmDao = new FarmDao(farmDaoConfig, this);
        featureTypeDao = new FeatureTypeDao(featureTypeDaoConfig, this);
        unitsDao = new UnitsDao(unitsDaoConfig, this);
        fieldDao = new FieldDao(fieldDaoConfig, this);
        featureDao = new FeatureDao(featureDaoConfig, this);
        commodityDao = new CommodityDao(commodityDaoConfig, this);
        cropDao = new CropDao(cropDaoConfig, this);
        orgCropDao = new OrgCropDao(orgCropDaoConfig, this);
        cropSeasonsDao = new CropSeasonsDao(cropSeasonsDaoConfig, this);
        templateTypeDao = new TemplateTypeDao(templateTypeDaoConfig, this);
        attributeInfoDao = new AttributeInfoEntityDao(attributeInfoDaoConfig, this);
        pickListDao = new PickListDao(pickListDaoConfig, this);
        attributeDao = new AttributeEntityDao(attributeDaoConfig, this);
        jobDao = new JobDao(jobDaoConfig, this);
        jobTimingDao = new JobtimingDao(jobTimingDaoConfig, this);
        jobTransactionDao = new JobTransactionDao(jobTransactionDaoConfig, this);
        jobTypeDao = new JobTypeDao(jobTypeDaoConfig, this);
        agJobDao = new AgJobDao(agJobDaoConfig, this);
        equipmentsDao = new EquipmentsDao(equipmentsDaoConfig, this);
        supplyDao = new SupplyDao(supplyDaoConfig, this);
        tankMixDao = new TankMixDao(tankMixDaoConfig, this);
        peopleDao = new PeopleDao(peopleDaoConfig, this);
        whetherDao = new WhetherDao(whetherDaoConfig, this);
        fieldConditionDao = new FieldConditionDao(fieldConditionDaoConfig, this);
        flagCounterDao = new FlagCounterDao(flagCounterDaoConfig, this);
        mappingDao = new MappingDao(mappingDaoConfig, this);
        languageDao = new LanguageDao(languageDaoConfig, this);
        lastModifiedDao = new LastModifiedDao(lastModifiedDaoConfig, this);
        orderItemDao = new OrderItemDao(orderItemDaoConfig, this);

        // registerDao stores each DAO in the base class's map, keyed by the entity class given
        // here. The inherited generic methods use that map to pick a DAO from an object's class,
        // so an object passed to them must have one of these exact classes as its class. The map
        // keeps one DAO per key, so registering a class twice would leave only the later DAO.
        registerDao(Organization.class, organizationDao);
        registerDao(User.class, userDao);
        registerDao(UserOrganization.class, userOrganizationDao);
        registerDao(Client.class, clientDao);
        registerDao(Farm.class, farmDao);
        registerDao(FeatureType.class, featureTypeDao);
        // The entity-to-DAO pairing comes from this list alone. Equipment is served by unitsDao
        // here and MeasureUnit by equipmentsDao further down, so read the DAO that handles an
        // entity from these lines rather than from the names.
        registerDao(Equipment.class, unitsDao);
        registerDao(Field2.class, fieldDao);
        registerDao(Feature.class, featureDao);
        registerDao(Geolocation.class, commodityDao);
        registerDao(Crop.class, cropDao);
        registerDao(Contact.class, orgCropDao);
        registerDao(CropSeason.class, cropSeasonsDao);
        registerDao(Category.class, templateTypeDao);
        registerDao(AttributeInfo.class, attributeInfoDao);
        registerDao(PickList.class, pickListDao);
        registerDao(FeatureAttribute.class, attributeDao);
        registerDao(Job.class, jobDao);
        registerDao(JobTiming.class, jobTimingDao);
        registerDao(JobTransaction.class, jobTransactionDao);
        registerDao(Memo.class, jobTypeDao);
        registerDao(AgJob.class, agJobDao);
        registerDao(MeasureUnit.class, equipmentsDao);
        registerDao(Supply.class, supplyDao);
        registerDao(TankMix.class, tankMixDao);
        registerDao(Setting.class, peopleDao);
        registerDao(AttributeRecord.class, whetherDao);
        registerDao(Tag.class, fieldConditionDao);
        registerDao(FlagCounter.class, flagCounterDao);
        registerDao(Sample.class, mappingDao);
        registerDao(Link.class, languageDao);
        registerDao(Schedule.class, lastModifiedDao);
        registerDao(WorkItem.class, orderItemDao);
    }
    
    /**
     * Empties the entity cache of every DAO. Later loads then build fresh objects from the
     * database instead of returning instances already held, while objects handed out earlier stay
     * as they are but are no longer tracked. Use it when rows may have changed without going
     * through these DAOs, since cached instances would otherwise hide those changes. It walks the
     * same 33 configs as the constructor and relies on the identity scope each config was given
     * there.
     */
    public void clearIdentityScopes() {
        organizationDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
        userOrganizationDaoConfig.getIdentityScope().clear();
        clientDaoConfig.getIdentityScope().clear();
        farmDaoConfig.getIdentityScope().clear();
        featureTypeDaoConfig.getIdentityScope().clear();
        unitsDaoConfig.getIdentityScope().clear();
        fieldDaoConfig.getIdentityScope().clear();
        featureDaoConfig.getIdentityScope().clear();
        commodityDaoConfig.getIdentityScope().clear();
        cropDaoConfig.getIdentityScope().clear();
        orgCropDaoConfig.getIdentityScope().clear();
        cropSeasonsDaoConfig.getIdentityScope().clear();
        templateTypeDaoConfig.getIdentityScope().clear();
        attributeInfoDaoConfig.getIdentityScope().clear();
        pickListDaoConfig.getIdentityScope().clear();
        attributeDaoConfig.getIdentityScope().clear();
        jobDaoConfig.getIdentityScope().clear();
        jobTimingDaoConfig.getIdentityScope().clear();
        jobTransactionDaoConfig.getIdentityScope().clear();
        jobTypeDaoConfig.getIdentityScope().clear();
        agJobDaoConfig.getIdentityScope().clear();
        equipmentsDaoConfig.getIdentityScope().clear();
        supplyDaoConfig.getIdentityScope().clear();
        tankMixDaoConfig.getIdentityScope().clear();
        peopleDaoConfig.getIdentityScope().clear();
        whetherDaoConfig.getIdentityScope().clear();
        fieldConditionDaoConfig.getIdentityScope().clear();
        flagCounterDaoConfig.getIdentityScope().clear();
        mappingDaoConfig.getIdentityScope().clear();
        languageDaoConfig.getIdentityScope().clear();
        lastModifiedDaoConfig.getIdentityScope().clear();
        orderItemDaoConfig.getIdentityScope().clear();
    }

    /**
     * Each getter returns the single instance made in the constructor, so repeated calls see the
     * same DAO and the same identity scope. None of them creates or checks anything.
     */
    public OrganizationDao getOrganizationDao() {
        return organizationDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    /**
     * The field and getter drop the underscore of the User_OrganizationDao type, and this same
     * instance is registered for UserOrganization.
     */
    public User_OrganizationDao getUserOrganizationDao() {
        return userOrganizationDao;
    }

    public ClientDao getClientDao() {
        return clientDao;
    }

    public FarmDao getFarmDao() {
        return farmDao;
    }

    public FeatureTypeDao getFeatureTypeDao() {
        return featureTypeDao;
    }

    public UnitsDao getUnitsDao() {
        return unitsDao;
    }

    public FieldDao getFieldDao() {
        return fieldDao;
    }

    public FeatureDao getFeatureDao() {
        return featureDao;
    }

    public CommodityDao getCommodityDao() {
        return commodityDao;
    }

    public CropDao getCropDao() {
        return cropDao;
    }

    public OrgCropDao getOrgCropDao() {
        return orgCropDao;
    }

    public CropSeasonsDao getCropSeasonsDao() {
        return cropSeasonsDao;
    }

    public TemplateTypeDao getTemplateTypeDao() {
        return templateTypeDao;
    }

    /**
     * The getter and field use the name attributeInfo while the type is AttributeInfoEntityDao.
     * Likewise, getAttributeDao below returns an AttributeEntityDao.
     */
    public AttributeInfoEntityDao getAttributeInfoDao() {
        return attributeInfoDao;
    }

    public PickListDao getPickListDao() {
        return pickListDao;
    }

    public AttributeEntityDao getAttributeDao() {
        return attributeDao;
    }

    public JobDao getJobDao() {
        return jobDao;
    }

    /**
     * Returns a JobtimingDao, spelled with a lower-case t, although the getter and field use
     * JobTiming.
     */
    public JobtimingDao getJobTimingDao() {
        return jobTimingDao;
    }

    public JobTransactionDao getJobTransactionDao() {
        return jobTransactionDao;
    }

    public JobTypeDao getJobTypeDao() {
        return jobTypeDao;
    }

    public AgJobDao getAgJobDao() {
        return agJobDao;
    }

    public EquipmentsDao getEquipmentsDao() {
        return equipmentsDao;
    }

    public SupplyDao getSupplyDao() {
        return supplyDao;
    }

    public TankMixDao getTankMixDao() {
        return tankMixDao;
    }

    public PeopleDao getPeopleDao() {
        return peopleDao;
    }

    public WhetherDao getWhetherDao() {
        return whetherDao;
    }

    public FieldConditionDao getFieldConditionDao() {
        return fieldConditionDao;
    }

    public FlagCounterDao getFlagCounterDao() {
        return flagCounterDao;
    }

    public MappingDao getMappingDao() {
        return mappingDao;
    }

    public LanguageDao getLanguageDao() {
        return languageDao;
    }

    public LastModifiedDao getLastModifiedDao() {
        return lastModifiedDao;
    }

    /**
     * Last of the 33 getters. A DAO added to the session needs a config field, a DAO field, a
     * clone-and-init pair, construction, registration, a clearIdentityScopes line and a getter
     * like this one.
     */
    public OrderItemDao getOrderItemDao() {
        return orderItemDao;
    }

}
