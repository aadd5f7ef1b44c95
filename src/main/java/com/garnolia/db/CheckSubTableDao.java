/*
 * Maps CheckSubTable objects to rows of CHECK_SUB_TABLE for greenDAO's AbstractDao, which runs the
 * queries and calls back here. createTable and dropTable manage the schema. bindValues fills
 * insert and update statements in column order, and readKey and the readEntity methods read rows
 * back from a cursor starting at a given column offset. updateKeyAfterInsert copies the new row id
 * into the entity. The column order in Properties, the SQL and every bind and read index must stay
 * the same.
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
 * DAO for table "CHECK_SUB_TABLE", written in the form greenDAO's generator gives.
 */
public class CheckSubTableDao extends AbstractDao<CheckSubTable, Long> {

    public static final String TABLENAME = "CHECK_SUB_TABLE";

    /**
     * Properties of entity CheckSubTable.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the primary key, stored in the column _id, the name Android's cursor
         * adapters expect.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, String.class, "userId", false, "USER_ID");
        public final static Property Json = new Property(2, String.class, "json", false, "JSON");
    }


    public CheckSubTableDao(DaoConfig config) {
        super(config);
    }

    public CheckSubTableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table already exists instead
        // of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT keeps SQLite from reusing the id of a deleted row.
        db.execSQL("CREATE TABLE " + constraint + "\"CHECK_SUB_TABLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USER_ID\" TEXT," + // 1: userId
                "\"JSON\" TEXT);"); // 2: json
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHECK_SUB_TABLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CheckSubTable entity) {
        // The statement is reused, and a null field skips its bind; without clearing, a value
        // bound for the previous entity would stay, while after clearing a skipped index is
        // written as SQL NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind indexes start at 1, one above the Property ordinal; a null id leaves the key
            // for SQLite to assign on insert.
            stmt.bindLong(1, id);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }

        String json = entity.getJson();
        if (json != null) {
            stmt.bindString(3, json);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CheckSubTable entity) {
        // Wraps the platform statement so that both overloads share one set of binds.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns; offset lets those columns start later in
        // the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public CheckSubTable readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, since getLong on a NULL would give 0 and a
        // missing id must stay null.
        CheckSubTable entity = new CheckSubTable( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // json
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CheckSubTable entity, int offset) {
        // Fills an existing object in place, using the same column order as the constructor above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setJson(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(CheckSubTable entity, long rowId) {
        // After an insert that returns rowId 7, the entity's id becomes 7, so later updates and
        // deletes find its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CheckSubTable entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CheckSubTable entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True lets update calls write a loaded entity's changes back to its row.
        return true;
    }

}
