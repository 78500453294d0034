/*
 * Drives the app in Robolectric tests by keeping every ActivityController it starts, so that
 * close() can end them newest first, and by tracking the most recent MainActivity as the target of
 * later look-ups. Static helpers imitate user input: clicks, touch sequences, seek-bar slides and
 * dialog answers. Each of them idles the main looper afterwards, so the app's posted work runs
 * before the test checks anything. Look-up helpers walk view trees, or build row views from list
 * adapters, to find texts, rows, widgets, scene buttons and plan markers. When nothing matches
 * they fail with AssertionError or return null or -1. Subclasses decide what a home starts and
 * must end it in close(), usually through endActivities().
 */
package com.zalvinia.sarah.testing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.fragments.RoomsInternalFragment;
import com.zalvinia.sarah.fragments.SarahFragment;
import com.zalvinia.sarah.views.FloorPlanDeviceMarkerView;
import com.zalvinia.sarah.views.FloorPlanView;
import com.zalvinia.sarah.views.SceneListButton;
import com.zalvinia.sarah.views.WidgetView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * Tests only: the app on a home ({@link DemoHome}: the demo's, {@link LiveHome}: the local hub's), the activities a
 * test starts on it, which close() ends, and the taps and look-ups a user makes on its screens.
 */
public abstract class Home implements AutoCloseable {

    /** The MainActivity started last. */
    public MainActivity main;
    /**
     * Controllers in start order. endActivities walks this list backwards and clears it, and
     * pauseAndResume searches it for main's controller.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();

    /** Starts and shows an activity of the app (a MainActivity becomes {@link #main}); close() ends it. */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully
        // shown before the test touches it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        // Only a MainActivity replaces main. Starting any other activity type leaves the earlier
        // main in place.
        if (controller.get() instanceof MainActivity) {
            main = (MainActivity) controller.get();
        }
        // Idling runs whatever the activity posted while starting, such as fragment transactions,
        // before the caller looks at its views.
        idle();
        return controller.get();
    }

    /** The app goes to the background and comes back: {@link #main} pauses and resumes. */
    public void pauseAndResume() {
        for (ActivityController<?> controller : activities) {
            // This is an identity check against the field, so an earlier MainActivity that is no
            // longer main is not cycled.
            if (controller.get() == main) {
                controller.pause().resume();
            }
        }
        idle();
    }

    /** The shown page of this room on the open Rooms tab. */
    public RoomsInternalFragment room(int roomId) {
        // Searches the child fragments of the current tab's root fragment. A room fragment without
        // a view (not yet created, or already destroyed) is skipped, so a stale page is never
        // returned.
        for (Fragment f : main.getCurrentFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof RoomsInternalFragment && ((RoomsInternalFragment) f).getRoomId() == roomId && f.getView() != null) {
                return (RoomsInternalFragment) f;
            }
        }
        throw new AssertionError("no page for room " + roomId);
    }

    /** Ends what the home started. */
    @Override
    public abstract void close();

    /** Ends the started activities, the last first. */
    protected void endActivities() {
        // Reverse order tears the newest activity down first. Each one goes through pause, stop
        // and destroy, so all its lifecycle callbacks run.
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).pause().stop().destroy();
        }
        // Clearing the list lets the same home start activities again after ending them.
        activities.clear();
        idle();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        // Runs only the tasks already due at the current looper time; it does not move time
        // forward.
        ShadowLooper.idleMainLooper();
    }

    /** Lets this much time pass on the main looper, running what falls due. */
    public static void idle(long millis) {
        // Moves the looper clock forward by millis, so delayed posts up to that point run. For
        // example, with 1000 ms a post delayed 600 ms fires, but one delayed 1500 ms does not.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Idles the main looper (letting other threads, e.g. MQTT traffic, run) until the condition holds, at most 20 s. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Uses wall-clock time rather than looper time, because the awaited work happens on other
        // threads.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round idles and then sleeps. Idling delivers what other threads have posted to
            // the main looper, and the 10 ms sleep gives those threads time to make progress.
            // Looper time is never advanced here.
            idle();
            Thread.sleep(10);
        }
    }

    /** Taps a view and lets the app answer. */
    public static void tap(View view) {
        // A find-by-id that returned null fails here with a clear assertion, not inside
        // performClick.
        assertNotNull(view);
        view.performClick();
        idle();
    }

    /** Taps the view with this id under root. */
    public static void tap(View root, int id) {
        tap(root.findViewById(id));
    }

    /** Taps a view again: its single-click listener ignores a second tap within 600 ms (real time). */
    public static void tapAgain(View view) throws InterruptedException {
        // This is a real sleep because the listener measures real elapsed time. 650 ms leaves a 50
        // ms margin over the 600 ms window.
        Thread.sleep(650);
        tap(view);
    }

    /** A finger down and up at this point of the view, then the app answers. */
    public static void tap(View view, float x, float y) {
        // Both events share down time t, which marks them as one gesture. The up comes 50 ms later
        // in event time.
        long t = SystemClock.uptimeMillis();
        send(view, t, t, MotionEvent.ACTION_DOWN, x, y);
        send(view, t, t + 50, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** A finger held on the view this long, then lifted. */
    public static void press(View view, long millis) {
        // Each event is stamped with the uptime at the moment it is sent. idle(millis) advances
        // the clock between them, so delayed work posted on the down can fire while the finger is
        // held. The point (1, 1) lies just inside the view's top-left corner.
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        idle(millis);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
        idle();
    }

    /** A finger dragged over the view from (x, y) to (toX, toY) in this many moves, then lifted; the app answers. */
    public static void drag(View view, float x, float y, float toX, float toY, int moves) {
        // The moves are 20 ms apart in event time, with positions interpolated in a straight line.
        // For example, x=0, toX=100 and moves=4 give moves at 25, 50, 75 and 100, at t+20 to t+80,
        // then the up at t+100.
        long t = SystemClock.uptimeMillis();
        send(view, t, t, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= moves; i++) {
            send(view, t, t + i * 20, MotionEvent.ACTION_MOVE, x + (toX - x) * i / moves, y + (toY - y) * i / moves);
        }
        // The up comes one further 20 ms step after the last move, exactly at the end point.
        send(view, t, t + (moves + 1) * 20, MotionEvent.ACTION_UP, toX, toY);
        idle();
    }

    /** One touch event on the view, now. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        send(view, now, now, action, x, y);
    }

    private static void send(View view, long down, long time, int action, float x, float y) {
        // A meta state of 0 means no modifier keys. The event comes from the shared pool and is
        // recycled after dispatch, so a handler must not keep it.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        // Dispatch goes straight through the view's own touch handling, and for a group through
        // its children, not through the window.
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A user's slide on a seek bar: touch, move through the positions, lift; then the app answers. */
    public static void slide(SeekBar seekBar, int... positions) {
        // The listener is called directly because setProgress alone only reports onProgressChanged
        // with fromUser false. The start and stop calls add what a real finger would.
        SeekBar.OnSeekBarChangeListener listener = Shadows.shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        for (int position : positions) {
            // Each position differing from the current progress triggers onProgressChanged. A
            // repeated equal position triggers nothing.
            seekBar.setProgress(position);
        }
        listener.onStopTrackingTouch(seekBar);
        idle();
    }

    /** Answers the latest question dialog with its positive (true) or negative button. */
    public static void answer(boolean positive) {
        // Takes the last dialog Robolectric saw. The assertion fails unless it is a
        // support-library AlertDialog that is still showing.
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question instanceof AlertDialog && question.isShowing());
        ((AlertDialog) question).getButton(positive ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** The text of the TextView with this id under root. */
    public static String text(View root, int id) {
        // There is no null check: an absent id fails with NullPointerException, and a view of
        // another kind fails with ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of all TextViews under the view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Depth-first in child order, so texts come out in layout order. Buttons are TextViews and
        // are included.
        collect(view, out, false);
        return out;
    }

    /** The texts of the TextViews under the view that are shown and laid out. */
    public static List<String> shownTexts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out, true);
        return out;
    }

    private static void collect(View view, List<String> out, boolean shownOnly) {
        // A view that is not VISIBLE, or has zero width or height, is skipped together with its
        // whole subtree. Views never laid out, such as rows freshly built by an adapter, have zero
        // size and yield nothing.
        if (shownOnly && (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0)) {
            return;
        }
        if (view instanceof TextView) {
            // A view can be both a TextView and a group, so this does not return early.
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out, shownOnly);
            }
        }
    }

    /** The shown TextView under root whose text is exactly this, or null. */
    public static TextView findText(View root, String text) {
        // Only each view's own visibility is checked, and a hidden group stops the descent. Size
        // is not checked, unlike collect, so rows that were never laid out still match.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Exact, case-sensitive match on the whole text. The first match in depth-first order
        // wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list view inside a sticky-header list. */
    public static ListView inner(View stickyList) {
        // The sticky list must hold its ListView as its first child; anything else there fails
        // with ClassCastException.
        return (ListView) ((ViewGroup) stickyList).getChildAt(0);
    }

    /** The laid-out row of the list whose TextView with this id reads this text (in any case). */
    public static View shownRow(ViewGroup list, int textId, String text) {
        // Only children currently laid out are searched, so a row scrolled off screen is not
        // found. The match ignores case, so "kitchen" finds "Kitchen".
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(textId);
            if (shown != null && text.equalsIgnoreCase(shown.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The laid-out row of a list (the list's child) that holds this view. */
    public static View rowOf(View view) {
        // Climbs until the parent is an AdapterView, which yields the row itself rather than the
        // inner view.
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps a laid-out row (or a view in it) of a list: the list's item click at the row's position. */
    public static void tapItem(View view) {
        View row = rowOf(view);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        // getPositionForView returns the adapter position, which already accounts for scrolling.
        // The item id is then read for that same position.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Taps the row of a list whose view (built by the list's adapter) shows this text. */
    public static void tapRow(ListView list, String text) {
        tapRow(list, list.getAdapter(), text);
    }

    /** Taps the row of a sticky list whose view (built by the list's adapter) shows this text. */
    public static void tapRow(StickyListHeadersListView list, String text) {
        // The sticky list's adapter must also be a ListAdapter. Positions are that adapter's, and
        // the click goes to the inner ListView's item listener.
        tapRow(inner(list), (ListAdapter) list.getAdapter(), text);
    }

    private static void tapRow(ListView list, ListAdapter adapter, String text) {
        int position = rowWith(adapter, list, text);
        assertTrue("no row " + text, position >= 0);
        // The clicked row is built again with no convertView. The listener therefore gets a
        // detached, unmeasured view matching the position, not the row on screen.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        idle();
    }

    /** The position of the first row of a sticky list whose view shows this text, or -1. */
    public static int rowWith(StickyListHeadersListView list, String text) {
        return rowWith((ListAdapter) list.getAdapter(), inner(list), text);
    }

    private static int rowWith(ListAdapter adapter, ListView list, String text) {
        // Every row is built with a null convertView and searched with findText, so rows off
        // screen are found too. The first match wins.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (findText(adapter.getView(i, null, list), text) != null) {
                return i;
            }
        }
        return -1;
    }

    /** The row view (built by the sticky list's own adapter) that shows this text. */
    public static View row(StickyListHeadersListView list, String text) {
        int position = rowWith(list, text);
        assertTrue("no row " + text, position >= 0);
        // The returned row is detached and never laid out. findText and texts work on it, but
        // shownTexts returns nothing.
        return ((ListAdapter) list.getAdapter()).getView(position, null, inner(list));
    }

    /** A row view (built by the sticky list's own adapter) that holds a shown view with this id. */
    public static View rowWithView(StickyListHeadersListView list, int viewId) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        // "Shown" here means only that the found view itself is VISIBLE in a freshly built row.
        // The adapter's per-item visibility therefore decides which row is picked.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, inner(list));
            View view = row.findViewById(viewId);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return row;
            }
        }
        throw new AssertionError("no row with view " + viewId);
    }

    /** Taps the shown view with this id in the row (built by the sticky list's adapter) that holds it. */
    public static void tapRowView(StickyListHeadersListView list, int viewId) {
        // The tap reaches the click listener the adapter attached in a detached row built for this
        // call, not a view on screen.
        tap(rowWithView(list, viewId), viewId);
    }

    /** The texts of all rows of the list, each built by its adapter. */
    public static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            // Flattens all rows: a row with two TextViews adds two entries, so the size is not the
            // row count. Rows off screen are included.
            out.addAll(texts(list.getAdapter().getView(position, null, list)));
        }
        return out;
    }

    /** Opens the Menu tab of this activity and taps the row showing this text. */
    public static void tapMenuRow(MainActivity main, String title) {
        // The navigation button is tapped first so the Menu tab's root fragment has a view before
        // its list is read.
        tap(main.findViewById(R.id.btnNavMenu));
        tapRow((StickyListHeadersListView) main.getRootFragment(MainActivity.TAB_MENU).getView().findViewById(R.id.list), title);
    }

    /** The open Menu tab's row with this label, scrolled to and laid out as on screen. */
    public static View menuRow(MainActivity main, String label) {
        // This reads the Menu tab's view directly and assumes the tab was opened before, for
        // example by tapMenuRow.
        ListView list = inner(main.getRootFragment(MainActivity.TAB_MENU).getView().findViewById(R.id.list));
        for (int position = 0; position < list.getCount(); position++) {
            // Scrolls each position into view, idles, then forces a measure and layout at the
            // list's current size, so the children match what would be drawn.
            list.setSelection(position);
            idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            // After setSelection the position is usually the first visible one, which gives index
            // 0; near the end of a list that cannot scroll further, the index is larger. Each
            // child is a WrapperView, and getItem gives the row without its header.
            View item = ((WrapperView) list.getChildAt(position - list.getFirstVisiblePosition())).getItem();
            TextView name = item.findViewById(R.id.label);
            if (name != null && label.equals(name.getText().toString())) {
                return item;
            }
        }
        throw new AssertionError("no menu row " + label);
    }

    /** The dashboard's widget of this title. */
    public static WidgetView widget(MainActivity main, String title) {
        // Every child of the current fragment's grid is cast to WidgetView, and the widget item's
        // title must match exactly.
        ViewGroup grid = main.getCurrentFragment().getView().findViewById(R.id.widgetGridLayout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            WidgetView widget = (WidgetView) grid.getChildAt(i);
            if (title.equals(widget.getWidgetItem().getTitle())) {
                return widget;
            }
        }
        throw new AssertionError("no widget " + title);
    }

    /** The button of this action in the grid of a scenes or automation screen, or null. */
    public static SceneListButton button(SarahFragment screen, int actionId) {
        // Returns null rather than failing, so a test can assert that a button is absent. Children
        // that are not SceneListButton are skipped.
        ViewGroup grid = screen.getView().findViewById(R.id.fancy_grid_layout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child instanceof SceneListButton && ((SceneListButton) child).getScene().getId() == actionId) {
                return (SceneListButton) child;
            }
        }
        return null;
    }

    /** The marker of this view item on the plan. */
    public static FloorPlanDeviceMarkerView marker(FloorPlanView plan, int viewItemId) {
        // Matches by the view item's id, not by position. Every child of the marker layout must be
        // a FloorPlanDeviceMarkerView.
        ViewGroup markers = plan.getMarkerLayout();
        for (int i = 0; i < markers.getChildCount(); i++) {
            FloorPlanDeviceMarkerView marker = (FloorPlanDeviceMarkerView) markers.getChildAt(i);
            if (marker.getViewItem().getId() == viewItemId) {
                return marker;
            }
        }
        throw new AssertionError("no marker for view item " + viewItemId);
    }
}
