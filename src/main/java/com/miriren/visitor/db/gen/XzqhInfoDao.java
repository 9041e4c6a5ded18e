/*
 * Maps XzqhInfo objects to and from rows of the XZQH_INFO SQLite table through greenDAO's
 * AbstractDao, with a long key stored in the _id column. Properties, createTable, both bindValues
 * overloads and both readEntity methods rely on the same twelve-column order, so adding or moving
 * a column means changing all of them together. Writes go through bindValues, which puts entity
 * fields into 1-based statement parameters. Reads go through readEntity, which takes fields from a
 * Cursor starting at an offset the caller gives. After an insert, updateKeyAfterInsert writes the
 * row id back onto the entity.
 */
package com.miriren.visitor.db.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.miriren.visitor.db.entity.XzqhInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class XzqhInfoDao extends AbstractDao<XzqhInfo, Long> {

    /**
     * Matches the table name quoted in the CREATE and DROP statements below.
     */
    public static final String TABLENAME = "XZQH_INFO";

    /**
     * Each Property holds its ordinal, Java type, field name, primary-key flag and column name.
     * The ordinal is the column's position relative to the cursor offset, and the bind parameter
     * index is the ordinal plus one. For example, XzqhDm has ordinal 2, is read at offset + 2 and
     * is bound as parameter 3.
     */
    public static class Properties {
        /**
         * The only property marked as primary key; its column is _id.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property XzqhId = new Property(1, int.class, "xzqhId", false, "XZQH_ID");
        public final static Property XzqhDm = new Property(2, String.class, "xzqhDm", false, "XZQH_DM");
        public final static Property XzqhMc = new Property(3, String.class, "xzqhMc", false, "XZQH_MC");
        public final static Property SjXzqhDm = new Property(4, String.class, "sjXzqhDm", false, "SJ_XZQH_DM");
        public final static Property Status = new Property(5, int.class, "status", false, "STATUS");
        public final static Property XzqhType = new Property(6, int.class, "xzqhType", false, "XZQH_TYPE");
        public final static Property CharName = new Property(7, String.class, "charName", false, "CHAR_NAME");
        public final static Property Pinyin = new Property(8, String.class, "pinyin", false, "PINYIN");
        public final static Property PinyinJc = new Property(9, String.class, "pinyinJc", false, "PINYIN_JC");
        public final static Property XzqhMcJc = new Property(10, String.class, "xzqhMcJc", false, "XZQH_MC_JC");
        public final static Property XzqhRank = new Property(11, int.class, "xzqhRank", false, "XZQH_RANK");
    };


    /**
     * Builds a DAO from the table configuration alone, without a session.
     */
    public XzqhInfoDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session variant links this DAO to the DaoSession that created it.
     */
    public XzqhInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // When ifNotExists is true, the prefix makes a repeated call a no-op on an existing table
        // instead of an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns backed by primitive int or long fields are declared NOT NULL, and the String
        // columns allow NULL. This matches the binding and reading code, which checks for null
        // only on the TEXT columns.
        db.execSQL("CREATE TABLE " + constraint + "\"XZQH_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"XZQH_ID\" INTEGER NOT NULL ," + // 1: xzqhId
                "\"XZQH_DM\" TEXT," + // 2: xzqhDm
                "\"XZQH_MC\" TEXT," + // 3: xzqhMc
                "\"SJ_XZQH_DM\" TEXT," + // 4: sjXzqhDm
                "\"STATUS\" INTEGER NOT NULL ," + // 5: status
                "\"XZQH_TYPE\" INTEGER NOT NULL ," + // 6: xzqhType
                "\"CHAR_NAME\" TEXT," + // 7: charName
                "\"PINYIN\" TEXT," + // 8: pinyin
                "\"PINYIN_JC\" TEXT," + // 9: pinyinJc
                "\"XZQH_MC_JC\" TEXT," + // 10: xzqhMcJc
                "\"XZQH_RANK\" INTEGER NOT NULL );"); // 11: xzqhRank
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is absent raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"XZQH_INFO\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, XzqhInfo entity) {
        // Clearing first matters when a statement is reused. A null string leaves its parameter
        // unbound, so it is written as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        // The id is a primitive long and is always bound. An insert therefore stores the entity's
        // own id as the INTEGER PRIMARY KEY value.
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getXzqhId());
 
        String xzqhDm = entity.getXzqhDm();
        if (xzqhDm != null) {
            stmt.bindString(3, xzqhDm);
        }
 
        String xzqhMc = entity.getXzqhMc();
        if (xzqhMc != null) {
            stmt.bindString(4, xzqhMc);
        }
 
        String sjXzqhDm = entity.getSjXzqhDm();
        if (sjXzqhDm != null) {
            stmt.bindString(5, sjXzqhDm);
        }
        stmt.bindLong(6, entity.getStatus());
        stmt.bindLong(7, entity.getXzqhType());
 
        String charName = entity.getCharName();
        if (charName != null) {
            stmt.bindString(8, charName);
        }
 
        String pinyin = entity.getPinyin();
        if (pinyin != null) {
            stmt.bindString(9, pinyin);
        }
 
        String pinyinJc = entity.getPinyinJc();
        if (pinyinJc != null) {
            stmt.bindString(10, pinyinJc);
        }
 
        String xzqhMcJc = entity.getXzqhMcJc();
        if (xzqhMcJc != null) {
            stmt.bindString(11, xzqhMcJc);
        }
        stmt.bindLong(12, entity.getXzqhRank());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, XzqhInfo entity) {
        // The same mapping as the DatabaseStatement overload, for a raw SQLiteStatement. The two
        // overloads must stay identical in parameter order and null handling.
        stmt.clearBindings();
 
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getXzqhId());
 
        String xzqhDm = entity.getXzqhDm();
        if (xzqhDm != null) {
            stmt.bindString(3, xzqhDm);
        }
 
        String xzqhMc = entity.getXzqhMc();
        if (xzqhMc != null) {
            stmt.bindString(4, xzqhMc);
        }
 
        String sjXzqhDm = entity.getSjXzqhDm();
        if (sjXzqhDm != null) {
            stmt.bindString(5, sjXzqhDm);
        }
        stmt.bindLong(6, entity.getStatus());
        stmt.bindLong(7, entity.getXzqhType());
 
        String charName = entity.getCharName();
        if (charName != null) {
            stmt.bindString(8, charName);
        }
 
        String pinyin = entity.getPinyin();
        if (pinyin != null) {
            stmt.bindString(9, pinyin);
        }
 
        String pinyinJc = entity.getPinyinJc();
        if (pinyinJc != null) {
            stmt.bindString(10, pinyinJc);
        }
 
        String xzqhMcJc = entity.getXzqhMcJc();
        if (xzqhMcJc != null) {
            stmt.bindString(11, xzqhMcJc);
        }
        stmt.bindLong(12, entity.getXzqhRank());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this table's columns, read at offset + 0.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public XzqhInfo readEntity(Cursor cursor, int offset) {
        // The offset lets this table's columns start after other columns in the same row. With
        // offset 5, the id is read at column 5 and xzqhRank at column 16. The TEXT columns are
        // checked with isNull so that SQL NULL becomes Java null. The NOT NULL integer columns are
        // read directly.
        XzqhInfo entity = new XzqhInfo( //
            cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // xzqhId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // xzqhDm
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // xzqhMc
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // sjXzqhDm
            cursor.getInt(offset + 5), // status
            cursor.getInt(offset + 6), // xzqhType
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // charName
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // pinyin
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // pinyinJc
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // xzqhMcJc
            cursor.getInt(offset + 11) // xzqhRank
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, XzqhInfo entity, int offset) {
        // Refills an existing entity in place, using the same column mapping and null handling as
        // the constructor-based readEntity above.
        entity.setId(cursor.getLong(offset + 0));
        entity.setXzqhId(cursor.getInt(offset + 1));
        entity.setXzqhDm(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setXzqhMc(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSjXzqhDm(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setStatus(cursor.getInt(offset + 5));
        entity.setXzqhType(cursor.getInt(offset + 6));
        entity.setCharName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPinyin(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPinyinJc(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setXzqhMcJc(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setXzqhRank(cursor.getInt(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(XzqhInfo entity, long rowId) {
        // Writes the insert's row id back to the entity. Because the id was bound explicitly, this
        // is the same id the entity was inserted with.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(XzqhInfo entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(XzqhInfo entity) {
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO run updates against existing rows of this table.
        return true;
    }
    
}
