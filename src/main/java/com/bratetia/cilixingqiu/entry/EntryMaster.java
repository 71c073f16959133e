/*
 * Sets up the greenDAO schema at version 1. OpenHelper creates both tables when the database file
 * is new, the constructor registers both DAO classes, and newSession builds an EntrySession from
 * those registrations.
 */
package com.bratetia.cilixingqiu.entry;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * The greenDAO master: creates the SITE_ENTRY and CACHE_ENTRY tables and opens sessions.
 */
public class EntryMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists true the call leaves an existing database untouched; OpenHelper passes
        // false because onCreate only runs on a fresh database.
        SiteEntryDao.createTable(db, ifNotExists);
        CacheEntryDao.createTable(db, ifNotExists);
    }

    public EntryMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(SiteEntryDao.class);
        registerDaoClass(CacheEntryDao.class);
    }

    @Override
    public EntrySession newSession() {
        // With no argument, sessions use the Session identity scope, so loading the same row twice
        // in one session gives back the same object.
        return new EntrySession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public EntrySession newSession(IdentityScopeType type) {
        return new EntrySession(db, type, daoConfigMap);
    }

    public static class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            // Uses the same SCHEMA_VERSION as the master, so both agree on which version the file
            // holds.
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }
    }
}
