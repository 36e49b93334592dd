/*
 * Stand-in for the device's SMS/MMS store: Android's telephony provider behind content://sms,
 * content://mms and content://mms-sms, which Robolectric lacks. It keeps messages, MMS parts and
 * addresses, and conversation threads in SQLite, serving the URIs that the app and the
 * framework's Telephony.Threads and PduPersister use. The host registers it with
 * Robolectric.setupContentProvider(MessageStoreProvider.class, AUTHORITIES); it is never part of
 * the app's manifest.
 */
package stubs.telephony;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public class MessageStoreProvider extends ContentProvider {

    public static final String AUTHORITIES = "sms;mms;mms-sms";

    // A box's index is its type (sms) or msg_box (mms) value.
    private static final List<String> SMS_BOXES =
            Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
    private static final List<String> MMS_BOXES = Arrays.asList("", "inbox", "sent", "drafts", "outbox");

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "mmssms.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Here a thread keeps only its sorted recipient key. Android's threads table also
                // carries date, snippet, message count and read state, kept current by triggers,
                // and nothing here updates any of these.
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipients TEXT UNIQUE)");
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
                        + " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER,"
                        + " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                        + " type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                        + " service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                        + " error_code INTEGER DEFAULT 0, creator TEXT)");
                db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER,"
                        + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0,"
                        + " seen INTEGER DEFAULT 0, text_only INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
                        + " sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER,"
                        + " v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER,"
                        + " resp_st INTEGER, st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT,"
                        + " retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, resp_txt TEXT,"
                        + " d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0,"
                        + " sub_id INTEGER DEFAULT -1, creator TEXT)");
                db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0,"
                        + " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT,"
                        + " ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)");
                db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER,"
                        + " contact_id INTEGER, address TEXT, type INTEGER, charset INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table and the rows of it that a uri names. */
    private static class Target {
        String table;
        final List<String> where = new ArrayList<String>();
        final List<String> args = new ArrayList<String>();

        Target(String table) {
            this.table = table;
        }

        Target and(String column, Object value) {
            where.add(column + " = ?");
            args.add(String.valueOf(value));
            return this;
        }

        String selection(String selection) {
            List<String> all = new ArrayList<String>(where);
            if (!TextUtils.isEmpty(selection)) {
                all.add("(" + selection + ")");
            }
            return all.isEmpty() ? null : TextUtils.join(" AND ", all);
        }

        String[] args(String[] selectionArgs) {
            List<String> all = new ArrayList<String>(args);
            if (selectionArgs != null) {
                all.addAll(Arrays.asList(selectionArgs));
            }
            return all.toArray(new String[0]);
        }
    }

    private static Target target(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if ("sms".equals(uri.getAuthority())) {
            Target t = new Target("sms");
            for (String s : seg) {
                int box = SMS_BOXES.indexOf(s);
                if (box > 0) {
                    t.and("type", box);
                } else {
                    t.and("_id", Long.parseLong(s));
                }
            }
            return t;
        }
        if ("mms".equals(uri.getAuthority())) {
            if (seg.size() == 2 && "part".equals(seg.get(1))) {
                return new Target("part").and("mid", Long.parseLong(seg.get(0)));
            }
            if (seg.size() == 2 && "addr".equals(seg.get(1))) {
                return new Target("addr").and("msg_id", Long.parseLong(seg.get(0)));
            }
            if (!seg.isEmpty() && "part".equals(seg.get(0))) {
                Target t = new Target("part");
                return seg.size() == 2 ? t.and("_id", Long.parseLong(seg.get(1))) : t;
            }
            Target t = new Target("pdu");
            for (String s : seg) {
                int box = MMS_BOXES.indexOf(s);
                if (box > 0) {
                    t.and("msg_box", box);
                } else {
                    t.and("_id", Long.parseLong(s));
                }
            }
            return t;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // The thread whose recipients are these addresses, made when new.
    private static long threadId(SQLiteDatabase db, Collection<String> recipients) {
        // Recipients match as exact strings, so "+15551234567" and "5551234567" get two threads.
        // Android's provider matches phone numbers loosely through its canonical addresses.
        String key = TextUtils.join(" ", new TreeSet<String>(recipients));
        Cursor c = db.query("threads", new String[] { "_id" }, "recipients = ?", new String[] { key },
                null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("recipients", key);
        return db.insertOrThrow("threads", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if ("mms-sms".equals(uri.getAuthority())) {
            if (!"threadID".equals(uri.getLastPathSegment())) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
            cursor.addRow(new Object[] { threadId(db, uri.getQueryParameters("recipient")) });
            return cursor;
        }
        Target t = target(uri);
        return db.query(t.table, projection, t.selection(selection), t.args(selectionArgs), null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Target t = target(uri);
        ContentValues row = new ContentValues(values);
        // The uri's filter gives the new row's box or owner.
        for (int i = 0; i < t.where.size(); i++) {
            String column = t.where.get(i).replace(" = ?", "");
            if (!"_id".equals(column)) {
                row.put(column, Long.parseLong(t.args.get(i)));
            }
        }
        if ("sms".equals(t.table) && !row.containsKey("thread_id") && row.getAsString("address") != null) {
            row.put("thread_id", threadId(db, Collections.singleton(row.getAsString("address"))));
        }
        // No date is filled in when the values lack one, unlike Android's SMS provider, which
        // stamps the current time.
        long id = db.insertOrThrow(t.table, null, row);
        if ("part".equals(t.table)) {
            return Uri.parse("content://mms/part/" + id);
        }
        if ("addr".equals(t.table)) {
            return Uri.parse(uri + "/" + id);
        }
        return Uri.parse("content://" + uri.getAuthority() + "/" + id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        return helper.getWritableDatabase().update(t.table, values, t.selection(selection),
                t.args(selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if ("mms-sms".equals(uri.getAuthority())) {
            if (!"obsolete".equals(uri.getLastPathSegment())) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            // content://mms-sms/conversations/obsolete: the threads that hold no message.
            return db.delete("threads", "_id NOT IN (SELECT thread_id FROM sms WHERE thread_id IS NOT NULL)"
                    + " AND _id NOT IN (SELECT thread_id FROM pdu WHERE thread_id IS NOT NULL)", null);
        }
        Target t = target(uri);
        if ("pdu".equals(t.table)) {
            // A message's parts and addresses go with it.
            Cursor c = db.query("pdu", new String[] { "_id" }, t.selection(selection),
                    t.args(selectionArgs), null, null, null);
            while (c.moveToNext()) {
                db.delete("part", "mid = ?", new String[] { c.getString(0) });
                db.delete("addr", "msg_id = ?", new String[] { c.getString(0) });
            }
            c.close();
        }
        return db.delete(t.table, t.selection(selection), t.args(selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any uri, whereas Android's SMS and MMS providers return
        // directory and item types.
        return null;
    }
}
