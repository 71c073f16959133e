/*
 * greenDAO data access object that maps CacheEntry to the CACHE_ENTRY table. It creates and drops
 * the table and binds entity fields to statement parameters 1 to 6 for writes. For reads it builds
 * or fills entities from cursor columns, and after an insert it writes the generated row id back.
 * The two list fields are turned into and out of TEXT by MsgListConverter and FileListConverter,
 * one instance of each per DAO.
 */
package com.bratetia.cilixingqiu.entry;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.bratetia.cilixingqiu.converter.FileListConverter;
import com.bratetia.cilixingqiu.converter.MsgListConverter;
import com.bratetia.cilixingqiu.entry.bean.FileBean;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class CacheEntryDao extends AbstractDao<CacheEntry, Long> {

    public static final String TABLENAME = "CACHE_ENTRY";

    /**
     * Properties of entity CacheEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 5 equal the cursor column offsets used in readEntity; each bind index is
         * the ordinal plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Type = new Property(1, String.class, "type", false, "TYPE");
        public final static Property Position = new Property(2, int.class, "position", false, "POSITION");
        public final static Property Offset = new Property(3, int.class, "offset", false, "OFFSET");
        /**
         * Typed String because the list is kept in the column as converter-written text.
         */
        public final static Property MsgList = new Property(4, String.class, "msgList", false, "MSG_LIST");
        public final static Property FileList = new Property(5, String.class, "fileList", false, "FILE_LIST");
    }

    private final MsgListConverter msgListConverter = new MsgListConverter();
    private final FileListConverter fileListConverter = new FileListConverter();


    public CacheEntryDao(DaoConfig config, EntrySession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The UNIQUE TYPE column makes a plain insert with an existing type fail. POSITION and
        // OFFSET reject NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"CACHE_ENTRY\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TYPE\" TEXT UNIQUE ," + // 1: type
                "\"POSITION\" INTEGER NOT NULL ," + // 2: position
                "\"OFFSET\" INTEGER NOT NULL ," + // 3: offset
                "\"MSG_LIST\" TEXT," + // 4: msgList
                "\"FILE_LIST\" TEXT);"); // 5: fileList
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CACHE_ENTRY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CacheEntry entity) {
        // Null fields are skipped rather than bound, so clearing first writes them as NULL instead
        // of keeping the previous entity's values on a reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, and SQLite then assigns a new row id for the INTEGER
        // PRIMARY KEY.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(2, type);
        }
        // Primitive ints are always bound, which satisfies the NOT NULL columns.
        stmt.bindLong(3, entity.getPosition());
        stmt.bindLong(4, entity.getOffset());
 
        List<MsgBean> msgList = entity.getMsgList();
        if (msgList != null) {
            stmt.bindString(5, msgListConverter.convertToDatabaseValue(msgList));
        }
 
        List<FileBean> fileList = entity.getFileList();
        if (fileList != null) {
            stmt.bindString(6, fileListConverter.convertToDatabaseValue(fileList));
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CacheEntry entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(2, type);
        }
        stmt.bindLong(3, entity.getPosition());
        stmt.bindLong(4, entity.getOffset());
 
        List<MsgBean> msgList = entity.getMsgList();
        if (msgList != null) {
            stmt.bindString(5, msgListConverter.convertToDatabaseValue(msgList));
        }
 
        List<FileBean> fileList = entity.getFileList();
        if (fileList != null) {
            stmt.bindString(6, fileListConverter.convertToDatabaseValue(fileList));
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so a joined query can read it
        // from the middle of a row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CacheEntry readEntity(Cursor cursor, int offset) {
        // A NULL list column stays null rather than becoming an empty list.
        CacheEntry entity = new CacheEntry(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // type
            cursor.getInt(offset + 2), // position
            cursor.getInt(offset + 3), // offset
            cursor.isNull(offset + 4) ? null : msgListConverter.convertToEntityProperty(cursor.getString(offset + 4)), // msgList
            cursor.isNull(offset + 5) ? null : fileListConverter.convertToEntityProperty(cursor.getString(offset + 5)) // fileList
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CacheEntry entity, int offset) {
        // Fills an existing instance using the same column mapping as the constructing readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPosition(cursor.getInt(offset + 2));
        entity.setOffset(cursor.getInt(offset + 3));
        entity.setMsgList(cursor.isNull(offset + 4) ? null : msgListConverter.convertToEntityProperty(cursor.getString(offset + 4)));
        entity.setFileList(cursor.isNull(offset + 5) ? null : fileListConverter.convertToEntityProperty(cursor.getString(offset + 5)));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(CacheEntry entity, long rowId) {
        // Stores the new row id in the entity so later updates and deletes can find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(CacheEntry entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CacheEntry entity) {
        // An entity without an id is treated as not yet inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
