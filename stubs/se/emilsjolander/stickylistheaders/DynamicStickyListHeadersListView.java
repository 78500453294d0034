/*
 * Stand-in for the DynamicStickyListHeadersListView of the modified StickyListHeaders fork the app
 * was built with (stock 2.7.0 has no drag-and-drop list). Written from the app's subclass
 * com.zalvinia.sarah.views.DynamicStickyListHeadersListView, which reaches the wrapped list
 * through the field mList.
 */
package se.emilsjolander.stickylistheaders;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A sticky-headers list whose rows can be long-pressed and dragged into a new order. Its adapter
 * must be a {@link DynamicListAdapter}; see {@link DynamicListView}.
 */
public class DynamicStickyListHeadersListView extends StickyListHeadersListView {

    /** The wrapped list, which does the dragging. */
    protected DynamicListView mList;

    public DynamicStickyListHeadersListView(Context context) {
        this(context, null);
    }

    public DynamicStickyListHeadersListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DynamicStickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, new DynamicListView(context));
    }

    private DynamicStickyListHeadersListView(Context context, AttributeSet attrs, int defStyle, DynamicListView list) {
        super(context, attrs, defStyle, list);
        mList = list;
    }
}
