/*
 * Maps SubscriptionTable objects to rows of SUBSCRIPTION_TABLE, with columns _id then
 * SUBSCRIPTION_DATA. createTable, the Properties ordinals, the 1-based bind indices and the
 * readEntity offsets all share that order, and changing one needs the same change in the others.
 * On insert greenDAO binds the entity, lets SQLite choose the id when none is set, and hands the
 * new row id to updateKeyAfterInsert. Loads go through readEntity, and update and delete find the
 * row through getKey.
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
 * DAO for table "SUBSCRIPTION_TABLE", written in the form greenDAO's generator gives.
 */
public class SubscriptionTableDao extends AbstractDao<SubscriptionTable, Long> {

    public static final String TABLENAME = "SUBSCRIPTION_TABLE";

    /**
     * Properties of entity SubscriptionTable.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, field name, primary-key flag and column name;
         * QueryBuilder conditions use these to name columns.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SubscriptionData = new Property(1, String.class, "subscriptionData", false, "SUBSCRIPTION_DATA");
    }


    public SubscriptionTableDao(DaoConfig config) {
        super(config);
    }

    public SubscriptionTableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id AUTOINCREMENT never reuses the id of a deleted row; SUBSCRIPTION_DATA is plain TEXT
        // with no NOT NULL, so a row may hold no data.
        db.execSQL("CREATE TABLE " + constraint + "\"SUBSCRIPTION_TABLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SUBSCRIPTION_DATA\" TEXT);"); // 1: subscriptionData
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SUBSCRIPTION_TABLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SubscriptionTable entity) {
        // Without this, a null subscriptionData would keep the value bound for the previous
        // entity, because the statement is reused.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Index 1 is _id. A null id is left unbound, so on insert SQLite assigns the key.
            stmt.bindLong(1, id);
        }

        String subscriptionData = entity.getSubscriptionData();
        if (subscriptionData != null) {
            // Index 2 is SUBSCRIPTION_DATA, one above its Property ordinal 1.
            stmt.bindString(2, subscriptionData);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SubscriptionTable entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at offset, the first of this entity's columns in the cursor; offset is 0
        // for a plain load.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public SubscriptionTable readEntity(Cursor cursor, int offset) {
        // isNull is checked before each getter, so a NULL column becomes null and not a getter's
        // default value.
        SubscriptionTable entity = new SubscriptionTable( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // subscriptionData
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SubscriptionTable entity, int offset) {
        // Refills an object already held, so a refresh keeps the same instance.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSubscriptionData(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected final Long updateKeyAfterInsert(SubscriptionTable entity, long rowId) {
        // After insert the object carries its row id, which later update and delete calls need to
        // find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(SubscriptionTable entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SubscriptionTable entity) {
        // A null entity throws NullPointerException here, while getKey returns null for it.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true makes update() write the entity's fields to its row.
        return true;
    }

}
