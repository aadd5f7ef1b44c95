/*
 * Gives callers one DAO per table over a shared Database. The constructor clones each DaoConfig
 * from the master's map, so every session keeps its own identity scope of the given type. It then
 * builds each DAO from its config and this session, and registers each DAO under its entity class.
 * That lets the base session's generic insert, load and query calls find the right DAO. clear()
 * empties the four caches but leaves the database alone.
 */
package com.garnolia.db;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds the DAO of each entity of this schema, written in the form greenDAO's generator gives.
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master's configs, so two sessions never share cached entities.
     */
    private final DaoConfig subscriptionTableDaoConfig;
    private final DaoConfig getDeviceTableDaoConfig;
    private final DaoConfig getCounterTableDaoConfig;
    private final DaoConfig checkSubTableDaoConfig;

    private final SubscriptionTableDao subscriptionTableDao;
    private final GetDeviceTableDao getDeviceTableDao;
    private final GetCounterTableDao getCounterTableDao;
    private final CheckSubTableDao checkSubTableDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // get returns null for a DAO class DaoMaster did not register, and clone() on that null
        // throws NullPointerException.
        subscriptionTableDaoConfig = daoConfigMap.get(SubscriptionTableDao.class).clone();
        // Must run before the DAO is built, because AbstractDao reads its identity scope from the
        // config in its constructor.
        subscriptionTableDaoConfig.initIdentityScope(type);

        getDeviceTableDaoConfig = daoConfigMap.get(GetDeviceTableDao.class).clone();
        getDeviceTableDaoConfig.initIdentityScope(type);

        getCounterTableDaoConfig = daoConfigMap.get(GetCounterTableDao.class).clone();
        getCounterTableDaoConfig.initIdentityScope(type);

        checkSubTableDaoConfig = daoConfigMap.get(CheckSubTableDao.class).clone();
        checkSubTableDaoConfig.initIdentityScope(type);

        subscriptionTableDao = new SubscriptionTableDao(subscriptionTableDaoConfig, this);
        getDeviceTableDao = new GetDeviceTableDao(getDeviceTableDaoConfig, this);
        getCounterTableDao = new GetCounterTableDao(getCounterTableDaoConfig, this);
        checkSubTableDao = new CheckSubTableDao(checkSubTableDaoConfig, this);

        // Keyed by entity class, so AbstractDaoSession.insert(entity) and similar calls pick the
        // DAO from the object's class.
        registerDao(SubscriptionTable.class, subscriptionTableDao);
        registerDao(GetDeviceTable.class, getDeviceTableDao);
        registerDao(GetCounterTable.class, getCounterTableDao);
        registerDao(CheckSubTable.class, checkSubTableDao);
    }

    public void clear() {
        // Only cached objects are dropped; rows stay in the database, and later loads read them
        // afresh.
        subscriptionTableDaoConfig.clearIdentityScope();
        getDeviceTableDaoConfig.clearIdentityScope();
        getCounterTableDaoConfig.clearIdentityScope();
        checkSubTableDaoConfig.clearIdentityScope();
    }

    public SubscriptionTableDao getSubscriptionTableDao() {
        return subscriptionTableDao;
    }

    public GetDeviceTableDao getGetDeviceTableDao() {
        return getDeviceTableDao;
    }

    public GetCounterTableDao getGetCounterTableDao() {
        return getCounterTableDao;
    }

    public CheckSubTableDao getCheckSubTableDao() {
        return checkSubTableDao;
    }

}
