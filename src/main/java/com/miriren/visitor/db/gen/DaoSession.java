package com.miriren.visitor.db.gen;

import com.miriren.visitor.db.entity.XzqhInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds the DAO of every entity for one database connection.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig xzqhInfoDaoConfig;

    private final XzqhInfoDao xzqhInfoDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        xzqhInfoDaoConfig = daoConfigMap.get(XzqhInfoDao.class).clone();
        xzqhInfoDaoConfig.initIdentityScope(type);

        xzqhInfoDao = new XzqhInfoDao(xzqhInfoDaoConfig, this);

        registerDao(XzqhInfo.class, xzqhInfoDao);
    }

    public XzqhInfoDao getXzqhInfoDao() {
        return xzqhInfoDao;
    }
}
