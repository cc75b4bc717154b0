package com.pelvatra.android.view;

import android.content.Context;
import android.widget.ListView;

/**
 * The list view that dialogs hold.
 */
public class GListView extends ListView {
    /**
     * Only the code-side constructor exists, so this view cannot be inflated from layout XML.
     */
    public GListView(Context context) {
        super(context);
    }
}
