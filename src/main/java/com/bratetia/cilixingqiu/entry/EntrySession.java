/*
 * Gives each session its own copies of the DAO configurations and one DAO per entity, so caches
 * are not shared between sessions.
 */
package com.bratetia.cilixingqiu.entry;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The greenDAO session holding the SiteEntry and CacheEntry DAOs.
 */
public class EntrySession extends AbstractDaoSession {
    private final SiteEntryDao siteEntryDao;
    private final CacheEntryDao cacheEntryDao;

    public EntrySession(Database db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloned so the identity scope set next belongs to this session alone; the lookup throws
        // if the master never registered the DAO class.
        DaoConfig siteConfig = daoConfigMap.get(SiteEntryDao.class).clone();
        siteConfig.initIdentityScope(type);
        DaoConfig cacheConfig = daoConfigMap.get(CacheEntryDao.class).clone();
        cacheConfig.initIdentityScope(type);
        siteEntryDao = new SiteEntryDao(siteConfig, this);
        cacheEntryDao = new CacheEntryDao(cacheConfig, this);
        // Maps each entity class to its DAO, which the session's generic methods look up, such as
        // queryBuilder(CacheEntry.class) and insertOrReplace in FavoriteManager.
        registerDao(SiteEntry.class, siteEntryDao);
        registerDao(CacheEntry.class, cacheEntryDao);
    }

    public SiteEntryDao getSiteEntryDao() {
        return siteEntryDao;
    }

    public CacheEntryDao getCacheEntryDao() {
        return cacheEntryDao;
    }
}
