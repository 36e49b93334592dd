/*
 * Checks recipient suggestions against a test contacts provider. Text typed into the filter finds
 * contacts by name or by number, results stop at ten, and each row is a LinearLayout with the name
 * above the number.
 */
package com.android.mms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import host.ContactsProvider;
import host.HostTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChipsRecipientAdapterTest extends HostTestCase {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void typedTextSuggestsUpToTenPhoneNumbersInTheAppsRows() {
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Twelve phone contacts and one email contact all contain "xand", so a count of 10 shows
        // the cap.
        for (int i = 10; i < 22; i++) {
            contacts.add("Alexander " + i, "+1555000" + i, "phones");
        }
        contacts.add("Alexandra", "alexandra@example.com", "emails");
        contacts.add("Robin", "+15559990001", "phones");

        ChipsRecipientAdapter adapter = new ChipsRecipientAdapter(app);
        adapter.getFilter().filter("xand");
        // Filtering runs asynchronously, so the test waits for results before reading the count.
        await(() -> adapter.getCount() > 0);
        assertEquals(10, adapter.getCount());
        View row = adapter.getView(0, null, new FrameLayout(app));
        assertTrue(row instanceof LinearLayout);
        assertEquals("Alexander 10", text(row, android.R.id.text1));
        assertEquals("+155500010", text(row, android.R.id.text2));

        // This filter matches on the number: only Robin's contains 999.
        adapter.getFilter().filter("999");
        await(() -> adapter.getCount() == 1);
        assertEquals("Robin", text(adapter.getView(0, null, new FrameLayout(app)), android.R.id.text1));
    }
}
