/*
 * Maps GetCounterTable objects to rows of GET_COUNTER_TABLE, with columns _id, DATE and JSON in
 * that order. The order in createTable, the ordinals in Properties, the bind indices in bindValues
 * and the cursor offsets in readEntity all follow it, so a new column must take the same place in
 * each. greenDAO calls bindValues for insert and update, and readEntity and readKey when loading.
 * It then calls updateKeyAfterInsert to write the new row id back into the object.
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
 * DAO for table "GET_COUNTER_TABLE", written in the form greenDAO's generator gives.
 */
public class GetCounterTableDao extends AbstractDao<GetCounterTable, Long> {

    public static final String TABLENAME = "GET_COUNTER_TABLE";

    /**
     * Properties of entity GetCounterTable.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, field name, primary-key flag and column name; the
         * ordinal is the column's position in the SELECT greenDAO builds.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Date = new Property(1, String.class, "date", false, "DATE");
        public final static Property Json = new Property(2, String.class, "json", false, "JSON");
    }


    public GetCounterTableDao(DaoConfig config) {
        super(config);
    }

    public GetCounterTableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT makes SQLite give each new row an id above any id ever used in the table,
        // even deleted ones. DATE has no UNIQUE constraint, so two rows can hold the same date.
        db.execSQL("CREATE TABLE " + constraint + "\"GET_COUNTER_TABLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DATE\" TEXT," + // 1: date
                "\"JSON\" TEXT);"); // 2: json
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GET_COUNTER_TABLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GetCounterTable entity) {
        // Parameters left unbound after clearBindings count as NULL, so a null field is stored as
        // NULL and not as the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind indices are 1-based, one above the Property ordinal. A null id on insert leaves
            // _id unbound, and SQLite picks the key.
            stmt.bindLong(1, id);
        }

        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(2, date);
        }

        String json = entity.getJson();
        if (json != null) {
            stmt.bindString(3, json);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GetCounterTable entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor: 0 for a plain load, higher
        // when other columns come first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GetCounterTable readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first, because Cursor leaves a getter's result on a
        // NULL column to the implementation; here NULL stays null in the entity.
        GetCounterTable entity = new GetCounterTable( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // date
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // json
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GetCounterTable entity, int offset) {
        // Fills an existing object in place, for refreshing an entity that is already held.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDate(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setJson(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(GetCounterTable entity, long rowId) {
        // Gives the object its new row id, so later update and delete calls find that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GetCounterTable entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GetCounterTable entity) {
        // Unlike getKey, this dereferences the entity and throws NullPointerException on null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true lets update() rewrite an existing row from a changed entity.
        return true;
    }

}
