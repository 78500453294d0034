/*
 * Stand-in for the DynamicListAdapter of the modified StickyListHeaders fork the app was built
 * with (stock 2.7.0 has no drag-and-drop list). Written from the app's adapters: it gives
 * DynamicListView the backing list so a dragged row can be moved in the data itself.
 */
package se.emilsjolander.stickylistheaders;

import java.util.ArrayList;

/**
 * A sticky-headers adapter whose rows can be reordered by DynamicListView. Position i of the
 * adapter must be element i of {@link #getItems()}, each element a
 * {@link DynamicListView.ItemWithMovableFlag}.
 */
public interface DynamicListAdapter extends StickyListHeadersAdapter {

    /** @return the adapter's own backing list, in display order; the list reorders it in place. */
    ArrayList getItems();
}
