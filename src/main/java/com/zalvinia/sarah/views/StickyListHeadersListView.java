/*
 * Subclass of the sticky-headers library list that adds nothing, so layouts can name it in the
 * app's package. Each constructor only forwards to the matching library constructor.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's own name for the sticky-header list used in the remote access and selection dialogs;
 * it behaves exactly like the library list.
 */
public class StickyListHeadersListView extends se.emilsjolander.stickylistheaders.StickyListHeadersListView {

    public StickyListHeadersListView(Context context) {
        super(context);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
