/*
 * Checks the greenDAO tables that cache answers. Rows written in one session are found by date and
 * by user id from a new session on the same database file. A user id that looks like SQL is
 * matched as a literal value. A deleted subscription row is gone for later sessions.
 */
package com.garnolia.db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    private DaoSession open() {
        // Each call builds a new helper and session on the same "izone-db" file, so a second call
        // sees only what reached the database, not the first session's identity scope.
        return new DaoMaster(new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "izone-db")
                .getWritableDb()).newSession();
    }

    @Test
    public void cachedAnswersAreFoundByDateAndByUserInANewSession() {
        DaoSession session = open();
        session.insert(new GetCounterTable(null, "2024-03-01", "{\"day\":1}"));
        session.insert(new GetCounterTable(null, "2024-03-02", "{\"day\":2}"));
        session.insert(new CheckSubTable(null, "4411", "{\"user\":\"a\"}"));
        session.insert(new CheckSubTable(null, "4422", "{\"user\":\"b\"}"));
        SubscriptionTable purchase = new SubscriptionTable(null, "{\"orderId\":\"o1\"}");
        session.getSubscriptionTableDao().insert(purchase);

        // A new helper and session read from the database file, not from the identity scope.
        DaoSession fresh = open();
        List<GetCounterTable> day = fresh.getGetCounterTableDao().queryBuilder()
                .where(GetCounterTableDao.Properties.Date.eq("2024-03-02")).list();
        assertEquals(1, day.size());
        assertEquals("{\"day\":2}", day.get(0).getJson());

        List<CheckSubTable> user = fresh.getCheckSubTableDao().queryBuilder()
                .where(CheckSubTableDao.Properties.UserId.eq("4411' OR '1'='1")).list();
        assertEquals(0, user.size());
        user = fresh.getCheckSubTableDao().queryBuilder().where(CheckSubTableDao.Properties.UserId.eq("4411")).list();
        assertEquals("{\"user\":\"a\"}", user.get(0).getJson());

        // As MainActivity.clearSubscription removes a row the server has taken.
        fresh.delete(fresh.getSubscriptionTableDao().loadAll().get(0));
        // The count is read through yet another session, so it reflects the database and not the
        // session that deleted the row.
        assertEquals(0, open().getSubscriptionTableDao().loadAll().size());
    }
}
