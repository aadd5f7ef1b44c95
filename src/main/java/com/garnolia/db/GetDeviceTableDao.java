/*
 * Maps GetDeviceTable objects to rows of GET_DEVICE_TABLE, with two columns, _id then JSON. That
 * order is shared by createTable, the Properties ordinals, the bind indices and the readEntity
 * offsets, so a new column has to be added at the same position in all four. greenDAO drives these
 * methods: it binds an entity on insert and update, reads rows back through a cursor on load, and
 * stores the generated id in the entity after insert.
 */
package com.garnolia.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "GET_DEVICE_TABLE", written in the form greenDAO's generator gives.
 */
public class GetDeviceTableDao extends AbstractDao<GetDeviceTable, Long> {

    public static final String TABLENAME = "GET_DEVICE_TABLE";

    /**
     * Properties of entity GetDeviceTable.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, field name, primary-key flag and column name; ordinal
         * 0 is the first column greenDAO selects.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Json = new Property(1, String.class, "json", false, "JSON");
    }


    public GetDeviceTableDao(DaoConfig config) {
        super(config);
    }

    public GetDeviceTableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is SQLite's row id with AUTOINCREMENT, so ids of deleted rows are not reused.
        // Nothing limits the table to one row.
        db.execSQL("CREATE TABLE " + constraint + "\"GET_DEVICE_TABLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"JSON\" TEXT);"); // 1: json
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GET_DEVICE_TABLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GetDeviceTable entity) {
        // Clearing first means a field skipped below is bound as NULL and not left over from the
        // last statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Index 1 is the _id placeholder. When id is null the slot stays unbound, and an
            // insert then gets its id from SQLite.
            stmt.bindLong(1, id);
        }

        String json = entity.getJson();
        if (json != null) {
            stmt.bindString(2, json);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GetDeviceTable entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key at offset, which is 0 unless the cursor holds other columns ahead of this
        // entity's.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GetDeviceTable readEntity(Cursor cursor, int offset) {
        // The isNull checks keep a NULL JSON or id as null rather than whatever the cursor returns
        // for a NULL cell.
        GetDeviceTable entity = new GetDeviceTable( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // json
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GetDeviceTable entity, int offset) {
        // Overwrites both fields of an existing object, as used when the entity is refreshed from
        // the database.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJson(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected final Long updateKeyAfterInsert(GetDeviceTable entity, long rowId) {
        // Puts the row id SQLite assigned into the object, so it now counts as having a key for
        // update and delete.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GetDeviceTable entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GetDeviceTable entity) {
        // Throws NullPointerException when entity is null; getKey above returns null instead.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows update() to change an existing row.
        return true;
    }

}
