/*
 * Lists the SMS conversations, showing for each thread the address and body of its latest message.
 * onCreate first sends the user to the setup screen while the setup flag is unset or true.
 * onResume rebuilds the adapter from loadConversations each time the screen returns.
 */
package com.android.mms.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony.Sms;
import android.widget.SimpleAdapter;

import com.talroto.chattr.FirstLaunchLeader;
import com.talroto.mms.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SMS conversations in the message store, one row a thread, newest first. Until setup is
 * done it opens the setup screen instead.
 */
public class ConversationList extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag defaults to true, so setup keeps opening until false is stored under that key.
        // finish and return keep this activity off the back stack and skip its layout.
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(FirstLaunchLeader.PREF_KEY_SHOW_SETUP, true)) {
            startActivity(new Intent(this, FirstLaunchLeader.class));
            finish();
            return;
        }
        setContentView(R.layout.conversation_list_screen);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on each resume picks up messages that arrived while the screen was hidden.
        // The two keys feed the two text views of the stock row.
        setListAdapter(new SimpleAdapter(this, loadConversations(),
                android.R.layout.simple_list_item_2, new String[] { Sms.ADDRESS, Sms.BODY },
                new int[] { android.R.id.text1, android.R.id.text2 }));
    }

    // The latest message of each thread, newest first.
    private List<Map<String, String>> loadConversations() {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        Cursor c = getContentResolver().query(Sms.CONTENT_URI,
                new String[] { Sms.THREAD_ID, Sms.ADDRESS, Sms.BODY }, null, null, "date DESC");
        if (c == null) {
            return rows;
        }
        Set<Long> threads = new HashSet<Long>();
        while (c.moveToNext()) {
            // Rows come newest first, so the first row seen for a thread is its latest one, and
            // add returns false for every later row of that thread. For example, rows from threads
            // 4, 7 and 4 give two list rows.
            if (threads.add(c.getLong(0))) {
                Map<String, String> row = new HashMap<String, String>();
                row.put(Sms.ADDRESS, c.getString(1));
                row.put(Sms.BODY, c.getString(2));
                rows.add(row);
            }
        }
        c.close();
        return rows;
    }
}
