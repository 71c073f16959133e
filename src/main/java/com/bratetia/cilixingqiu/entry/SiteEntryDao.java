/*
 * greenDAO data access object that maps SiteEntry to the eight-column SITE_ENTRY table. Writes
 * bind fields to parameters 1 to 8 and skip nulls. Reads map cursor columns from a start offset
 * back into an entity. After an insert, the generated row id is written into the entity.
 */
package com.bratetia.cilixingqiu.entry;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class SiteEntryDao extends AbstractDao<SiteEntry, Long> {

    public static final String TABLENAME = "SITE_ENTRY";

    /**
     * Properties of entity SiteEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Site = new Property(1, String.class, "site", false, "SITE");
        public final static Property Url = new Property(2, String.class, "url", false, "URL");
        public final static Property Uid = new Property(3, Long.class, "uid", false, "UID");
        public final static Property Secret = new Property(4, String.class, "secret", false, "SECRET");
        public final static Property Share = new Property(5, String.class, "share", false, "SHARE");
        public final static Property Cover = new Property(6, String.class, "cover", false, "COVER");
        /**
         * saved is a boolean in the entity but an INTEGER column in the table.
         */
        public final static Property Saved = new Property(7, boolean.class, "saved", false, "SAVED");
    }


    public SiteEntryDao(DaoConfig config, EntrySession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only SAVED is NOT NULL. SITE is UNIQUE for non-null values, but SQLite still allows
        // several rows whose SITE is NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"SITE_ENTRY\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SITE\" TEXT UNIQUE ," + // 1: site
                "\"URL\" TEXT," + // 2: url
                "\"UID\" INTEGER," + // 3: uid
                "\"SECRET\" TEXT," + // 4: secret
                "\"SHARE\" TEXT," + // 5: share
                "\"COVER\" TEXT," + // 6: cover
                "\"SAVED\" INTEGER NOT NULL );"); // 7: saved
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SITE_ENTRY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SiteEntry entity) {
        // Clearing first matters because each null field below is left unbound, and it is written
        // as NULL only if no earlier value remains on the statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String site = entity.getSite();
        if (site != null) {
            stmt.bindString(2, site);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }
 
        // uid is a Long, so null stays NULL rather than becoming 0.
        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(4, uid);
        }
 
        String secret = entity.getSecret();
        if (secret != null) {
            stmt.bindString(5, secret);
        }
 
        String share = entity.getShare();
        if (share != null) {
            stmt.bindString(6, share);
        }
 
        String cover = entity.getCover();
        if (cover != null) {
            stmt.bindString(7, cover);
        }
        // true is stored as 1 and false as 0.
        stmt.bindLong(8, entity.isSaved() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SiteEntry entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String site = entity.getSite();
        if (site != null) {
            stmt.bindString(2, site);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }
 
        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(4, uid);
        }
 
        String secret = entity.getSecret();
        if (secret != null) {
            stmt.bindString(5, secret);
        }
 
        String share = entity.getShare();
        if (share != null) {
            stmt.bindString(6, share);
        }
 
        String cover = entity.getCover();
        if (cover != null) {
            stmt.bindString(7, cover);
        }
        stmt.bindLong(8, entity.isSaved() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first of this entity's columns, giving null when that column is
        // NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SiteEntry readEntity(Cursor cursor, int offset) {
        SiteEntry entity = new SiteEntry(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // site
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // url
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // uid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // secret
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // share
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // cover
            cursor.getShort(offset + 7) != 0 // saved
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SiteEntry entity, int offset) {
        // Same mapping as the constructing readEntity, applied to an existing instance.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSite(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUid(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setSecret(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setShare(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCover(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSaved(cursor.getShort(offset + 7) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(SiteEntry entity, long rowId) {
        // Copies the generated row id into the entity so it can be updated or deleted later.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(SiteEntry entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SiteEntry entity) {
        // A null id means the entity has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
