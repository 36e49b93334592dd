package com.norvizo.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;

/**
 * SQLite helper and database functions for the number and message caches.
 *
 */
public class DBUtils {
    
    /**
     * Clean up old info from the cache.
     * 
     * @param context The current context.
     */
    static void cleanCache(Context context) {
        // Each helper call opens its own database from a fresh NorvizoDBHelper.
        SQLiteDatabase writeDB = new NorvizoDBHelper(context).getWritableDatabase();
        long currTime = System.currentTimeMillis();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int.
        long dayInMillis = 1 * 24 * 60 * 60 * 1000;

        // Remove day old numbers from number cache
        String[] whereArgs = {String.valueOf(currTime - dayInMillis)};
        // Removes number rows whose initDate is strictly older than 24 hours.
        int rows = writeDB.delete(NorvizoDBHelper.NUMBER_CACHE_TABLE_NAME,
                NorvizoDBHelper.NUMBER_CACHE_INITDATE_NAME + " < ?", whereArgs);
        Log.i("Norvizo", "Removed " + rows + " numbers from NumberCache");

        // Remove month old messages from message cache
        long monthInMillis = 4 * 7 * 24 * 60 * 60 * 1000L;
        // The cutoff is one day plus four weeks, so message ids are kept for 29 days.
        whereArgs[0] = String.valueOf(currTime - dayInMillis - monthInMillis);
        rows = writeDB.delete(NorvizoDBHelper.MESSAGE_CACHE_TABLE_NAME,
                NorvizoDBHelper.MESSAGE_CACHE_INITDATE_NAME + " < ?", whereArgs);
        Log.i("Norvizo", "Removed " + rows + " messages from MessageCache");
        writeDB.close();
    }
    
    /**
     * Check if a number exists in the NumberCache.
     * 
     * @param context Current context.
     * @param number Normalized number to check.
     * @return True if the number exists in the the NumberCache and is less than a day old.
     */
    static boolean numberExistsInCache(Context context, String number) {
        SQLiteDatabase readDB = new NorvizoDBHelper(context).getReadableDatabase();
        String[] columns = { NorvizoDBHelper.NUMBER_CACHE_NUMBER_NAME };
        long dayInMillis = 1 * 24 * 60 * 60 * 1000;
        String[] whereArgs = { number, String.valueOf(System.currentTimeMillis() - dayInMillis) };
        // Both conditions must hold, so an expired row that cleanCache has not yet deleted still
        // counts as absent.
        Cursor c = readDB.query(NorvizoDBHelper.NUMBER_CACHE_TABLE_NAME, columns,
                NorvizoDBHelper.NUMBER_CACHE_NUMBER_NAME + " = ? AND "
                        + NorvizoDBHelper.NUMBER_CACHE_INITDATE_NAME + " > ?", whereArgs, null, null,
                null, null);
        boolean exists = c.getCount() > 0;
        c.close();
        readDB.close();
        return exists;
    }

    /**
     * Add or update a number in the NumberCache.
     * 
     * @param context Current context.
     * @param number Normalized number to add.
     * @return true if the number was added or updated.  Otherwise false.
     */
    static boolean addOrUpdateNumberInCache(Context context, String number) {
        SQLiteDatabase writeDB = new NorvizoDBHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues(2);
        values.put(NorvizoDBHelper.NUMBER_CACHE_NUMBER_NAME, number);
        values.put(NorvizoDBHelper.NUMBER_CACHE_INITDATE_NAME, System.currentTimeMillis());
        // Because number is the primary key, CONFLICT_REPLACE overwrites an existing row, which
        // refreshes its initDate and restarts its one-day lifetime.
        long row = writeDB.insertWithOnConflict(NorvizoDBHelper.NUMBER_CACHE_TABLE_NAME, null,
                values, SQLiteDatabase.CONFLICT_REPLACE);
        writeDB.close();
        return row != -1;
    }
    
    /**
     * Remove a number from the NumberCache.
     * 
     * @param context The current context.
     * @param number The number to remove from the NumberCache.
     * @return True if the number was removed.
     */
    static boolean removeNumberFromCache(Context context, String number) {
        SQLiteDatabase writeDB = new NorvizoDBHelper(context).getWritableDatabase();
        String[] whereArgs = { number };
        int rows = writeDB.delete(NorvizoDBHelper.NUMBER_CACHE_TABLE_NAME,
                NorvizoDBHelper.NUMBER_CACHE_NUMBER_NAME + " = ?", whereArgs);
        if (rows == 1) {
            Log.i("Norvizo", "Removed " + number + " from NumberCache");
        }
        writeDB.close();
        return rows > 0;
    }

    /**
     * Check if a message exists in the MessageCache.  
     * 
     * @param context The current context.
     * @param messageId Message id to check.
     * @return True if the message exists in the MessageCache.
     */
    static boolean messageExistsInCache(Context context, String messageId) {
        SQLiteDatabase readDB = new NorvizoDBHelper(context).getReadableDatabase();
        String[] columns = { NorvizoDBHelper.MESSAGE_CACHE_INITDATE_NAME };
        String[] whereArgs = { messageId };
        Cursor c = readDB.query(NorvizoDBHelper.MESSAGE_CACHE_TABLE_NAME, columns,
                NorvizoDBHelper.MESSAGE_CACHE_MESSAGEID_NAME + " = ?", whereArgs, null, null, null,
                null);
        boolean exists = c.getCount() > 0;
        c.close();
        readDB.close();
        return exists;
    }

    /**
     * Add a message id to the MessageCache.
     * 
     * @param context The current context.
     * @param messageId Message id to add.
     * @return True if the message id was added to the MessageCache.
     */
    static boolean addMessageToCache(Context context, String messageId) {
        SQLiteDatabase writeDB = new NorvizoDBHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues(2);
        values.put(NorvizoDBHelper.MESSAGE_CACHE_MESSAGEID_NAME, messageId);
        values.put(NorvizoDBHelper.MESSAGE_CACHE_INITDATE_NAME, new Date().getTime());
        // This is a plain insert on a primary key, so a duplicate messageId is rejected, insert
        // returns -1, and the method returns false.
        long row = writeDB.insert(NorvizoDBHelper.MESSAGE_CACHE_TABLE_NAME, null, values);
        writeDB.close();
        return row != -1;
    }
    
    /**
     * Remove a message id from the MessageCache.
     * 
     * @param context The current context.
     * @param messageId Message id to remove.
     * @return True if the row was removed.
     */
    static boolean removeMessageFromCache(Context context, String messageId) {
        SQLiteDatabase writeDB = new NorvizoDBHelper(context).getWritableDatabase();
        String[] whereArgs = { messageId };
        long rows = writeDB.delete(NorvizoDBHelper.MESSAGE_CACHE_TABLE_NAME,
                NorvizoDBHelper.MESSAGE_CACHE_MESSAGEID_NAME + " = ?", whereArgs);
        if (rows == 1) {
            Log.i("Norvizo", "Removed message " + messageId + " from MessageCache");
        }
        writeDB.close();
        return rows > 0;
    }
    
    /**
     * Maintains the SQLite database.
     * 
     */
    static class NorvizoDBHelper extends SQLiteOpenHelper {

        // Database information
        private static final String DATABASE_NAME = "norvizo.db";
        /**
         * Raising this value makes the framework call onUpgrade, which currently leaves the schema
         * unchanged.
         */
        private static final int DATABASE_VERSION = 1;

        // Message Cache information
        private static final String MESSAGE_CACHE_TABLE_NAME = "MessageCache";
        private static final String MESSAGE_CACHE_MESSAGEID_NAME = "messageId";
        private static final String MESSAGE_CACHE_INITDATE_NAME = "initDate";
        private static final String MESSAGE_CACHE_TABLE_CREATE = "CREATE TABLE "
                + MESSAGE_CACHE_TABLE_NAME + " (" + MESSAGE_CACHE_MESSAGEID_NAME + " TEXT PRIMARY KEY, "
                + MESSAGE_CACHE_INITDATE_NAME + " INT" + ");";

        // Number Cache information
        private static final String NUMBER_CACHE_TABLE_NAME = "NumberCache";
        private static final String NUMBER_CACHE_NUMBER_NAME = "number";
        private static final String NUMBER_CACHE_INITDATE_NAME = "initDate";
        private static final String NUMBER_CACHE_TABLE_CREATE = "CREATE TABLE "
                + NUMBER_CACHE_TABLE_NAME + " (" + NUMBER_CACHE_NUMBER_NAME + " TEXT PRIMARY KEY, "
                + NUMBER_CACHE_INITDATE_NAME + " INT" + ");";

        NorvizoDBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created. Tables added here later will not
            // appear on devices that already have version 1.
            db.execSQL(MESSAGE_CACHE_TABLE_CREATE);
            db.execSQL(NUMBER_CACHE_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // If database needs be updated on release, do it here.
        }
    }    
}
