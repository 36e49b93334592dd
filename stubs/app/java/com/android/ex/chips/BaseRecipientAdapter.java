/*
 * Stand-in for AOSP's chips library (com.android.ex.chips), which no registry serves in a form
 * that can be used here: a Filterable adapter that suggests recipients from the device's contacts.
 */
package com.android.ex.chips;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BaseRecipientAdapter extends BaseAdapter implements Filterable {

    public static final int QUERY_TYPE_EMAIL = 0;
    public static final int QUERY_TYPE_PHONE = 1;

    // Phone.NUMBER and Email.ADDRESS are the same column, data1, so one projection serves both modes.
    private static final String[] PROJECTION = { Contacts.DISPLAY_NAME, Phone.NUMBER };
    private static final String SELECTION = Contacts.DISPLAY_NAME + " LIKE ? OR " + Phone.NUMBER + " LIKE ?";

    private final Context context;
    private final int preferredMaxResultCount;
    private final int queryMode;
    /** Each entry is {name, address}. */
    private List<String[]> entries = new ArrayList<String[]>();

    public BaseRecipientAdapter(Context context, int preferredMaxResultCount, int queryMode) {
        this.context = context;
        this.preferredMaxResultCount = preferredMaxResultCount;
        this.queryMode = queryMode;
    }

    /** The dropdown row: the name goes into android.R.id.text1, the address into android.R.id.text2. */
    protected int getItemLayout() {
        return android.R.layout.simple_list_item_2;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public String[] getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(getItemLayout(), parent, false);
        String[] entry = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(entry[0]);
        ((TextView) view.findViewById(android.R.id.text2)).setText(entry[1]);
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<String[]> found = new ArrayList<String[]>();
                if (constraint != null && constraint.length() > 0) {
                    Uri uri = queryMode == QUERY_TYPE_PHONE ? Phone.CONTENT_URI : Email.CONTENT_URI;
                    String pattern = "%" + constraint + "%";
                    // This matches the typed text anywhere in a name or address with LIKE over the
                    // whole phone or email table. The chips library instead queries the contacts
                    // filter URIs, across directories.
                    Cursor c = context.getContentResolver().query(uri, PROJECTION, SELECTION,
                            new String[] { pattern, pattern }, Contacts.DISPLAY_NAME);
                    if (c != null) {
                        while (found.size() < preferredMaxResultCount && c.moveToNext()) {
                            found.add(new String[] { c.getString(0), c.getString(1) });
                        }
                        c.close();
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                entries = (List<String[]>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((String[]) resultValue)[1];
            }
        };
    }
}
