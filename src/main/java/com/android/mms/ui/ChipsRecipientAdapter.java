/*
 * Adapts the chips library's recipient adapter for the MMS recipient field so that it suggests
 * phone numbers and draws each row with this app's own layout.
 */
package com.android.mms.ui;

import android.content.Context;

import com.android.ex.chips.BaseRecipientAdapter;
import com.talroto.mms.R;

/**
 * This class is used to replace BaseRecipientAdapter.
 *
 */
public class ChipsRecipientAdapter extends BaseRecipientAdapter {

    private static final int DEFAULT_PREFERRED_MAX_RESULT_COUNT = 10;

    public ChipsRecipientAdapter(Context context) {
        // Asks for up to 10 results, and QUERY_TYPE_PHONE makes the suggestions phone numbers
        // rather than email addresses.
        super(context, DEFAULT_PREFERRED_MAX_RESULT_COUNT, QUERY_TYPE_PHONE);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.mms_chips_recipient_dropdown_item;
    }
    
}
