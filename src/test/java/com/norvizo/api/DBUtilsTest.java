/*
 * Checks the two caches in the app database. A number counts as cached for a day after it was last
 * added, a message id can be added only once, and cleanCache drops numbers over a day old and
 * messages over 29 days old. age backdates a row's initDate to stand in for time passing.
 */
package com.norvizo.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import host.HostTestCase;

import org.junit.Test;

public class DBUtilsTest extends HostTestCase {

    /**
     * 86,400,000 milliseconds.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private void age(String table, String key, String value, long millis) {
        ContentValues values = new ContentValues();
        values.put("initDate", System.currentTimeMillis() - millis);
        new DBUtils.NorvizoDBHelper(app).getWritableDatabase().update(table, values, key + " = ?",
                new String[] { value });
    }

    @Test
    public void numberCountsForADayFromItsLastRefresh() {
        assertTrue(DBUtils.addOrUpdateNumberInCache(app, "15551230002"));
        assertTrue(DBUtils.numberExistsInCache(app, "15551230002"));
        // One second past a day is enough for the lookup to report the number absent; adding it
        // again refreshes its date.
        age("NumberCache", "number", "15551230002", DAY + 1000);
        assertFalse(DBUtils.numberExistsInCache(app, "15551230002"));
        assertTrue(DBUtils.addOrUpdateNumberInCache(app, "15551230002"));
        assertTrue(DBUtils.numberExistsInCache(app, "15551230002"));
        assertTrue(DBUtils.removeNumberFromCache(app, "15551230002"));
        assertFalse(DBUtils.numberExistsInCache(app, "15551230002"));
    }

    @Test
    public void messageIdIsAcceptedOnce() {
        assertFalse(DBUtils.messageExistsInCache(app, "m1"));
        assertTrue(DBUtils.addMessageToCache(app, "m1"));
        // A second add of the same id returns false.
        assertFalse(DBUtils.addMessageToCache(app, "m1"));
        assertTrue(DBUtils.messageExistsInCache(app, "m1"));
        assertTrue(DBUtils.removeMessageFromCache(app, "m1"));
        assertFalse(DBUtils.messageExistsInCache(app, "m1"));
    }

    @Test
    public void cleanCacheRemovesDayOldNumbersAndMessagesOlderThan29Days() {
        DBUtils.addOrUpdateNumberInCache(app, "old");
        DBUtils.addOrUpdateNumberInCache(app, "new");
        DBUtils.addMessageToCache(app, "old");
        DBUtils.addMessageToCache(app, "new");
        age("NumberCache", "number", "old", DAY + 1000);
        // Each pair sits either one second past its limit or one minute short of it.
        age("NumberCache", "number", "new", DAY - 60000);
        age("MessageCache", "messageId", "old", 29 * DAY + 1000);
        age("MessageCache", "messageId", "new", 29 * DAY - 60000);
        DBUtils.cleanCache(app);
        // Resetting the surviving row's date after cleaning makes the next check show that the row
        // outlived cleanCache, not merely that it was still fresh. The update changes nothing if
        // the row is gone.
        age("NumberCache", "number", "new", 0);
        assertFalse(DBUtils.numberExistsInCache(app, "old"));
        assertTrue(DBUtils.numberExistsInCache(app, "new"));
        assertFalse(DBUtils.messageExistsInCache(app, "old"));
        assertTrue(DBUtils.messageExistsInCache(app, "new"));
    }
}
