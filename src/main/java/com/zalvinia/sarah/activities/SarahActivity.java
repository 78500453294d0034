/*
 * Hosts the app's screens in a five-tab bottom bar and provides the shared dialogs, wait
 * indicators and loading bar. Each tab owns a stack of SarahFragment whose root is created the
 * first time switchToTab runs. switchToTab points currentStack at the chosen tab's stack, and push
 * and pop then grow or shrink that stack. Every change of the visible fragment calls onHide on the
 * old currentFragment before onShow on the new one. openService turns a service key into a pushed
 * fragment, a tab switch or a dialog, with some keys blocked in demo mode. Command and condition
 * are kept on this instance, while the action is stored in the Settings singleton.
 */
package com.zalvinia.sarah.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.SarahActivityInterface;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Command;
import com.zalvinia.sarah.data.Condition;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.ErrorMessage;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.dialogs.MessageDialogFragment;
import com.zalvinia.sarah.dialogs.NoConnectivityDialogFragment;
import com.zalvinia.sarah.dialogs.ProgressDialogFragment;
import com.zalvinia.sarah.dialogs.RemoteAccessDialogFragment;
import com.zalvinia.sarah.fragments.ActivitySimulationFragment;
import com.zalvinia.sarah.fragments.AutomationFragment;
import com.zalvinia.sarah.fragments.ClimateFragment;
import com.zalvinia.sarah.fragments.ClimateZoneDetailsFragment;
import com.zalvinia.sarah.fragments.DashboardFragment;
import com.zalvinia.sarah.fragments.EnergyManagementMainFragment;
import com.zalvinia.sarah.fragments.FavoritesFragment;
import com.zalvinia.sarah.fragments.IntercomDetailsFragment;
import com.zalvinia.sarah.fragments.IntercomFragment;
import com.zalvinia.sarah.fragments.IntercomTabletFragment;
import com.zalvinia.sarah.fragments.MenuFragment;
import com.zalvinia.sarah.fragments.MultiRoomAudioFragment;
import com.zalvinia.sarah.fragments.RemoteAccessFragment;
import com.zalvinia.sarah.fragments.RoomsFragment;
import com.zalvinia.sarah.fragments.SarahFragment;
import com.zalvinia.sarah.fragments.ScenesFragment;
import com.zalvinia.sarah.fragments.SecurityFragment;
import com.zalvinia.sarah.fragments.SurveillanceDetailsFragment;
import com.zalvinia.sarah.fragments.SurveillanceFragment;
import com.zalvinia.sarah.fragments.ViewFragment;
import com.zalvinia.sarah.fragments.ViewsFragment;
import com.zalvinia.sarah.fragments.WeatherFragment;
import com.zalvinia.sarah.fragments.WeatherTabletFragment;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Settings;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.WhiteProgressBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * get() returns this activity itself. getMainActivity() downcasts only when the runtime class is
 * MainActivity or a subclass of it.
 */
public class SarahActivity extends AppCompatActivity implements SarahActivityInterface {

    private static final String TAG = "SarahActivity";

    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;
    public static final int RECORD_AUDIO_REQUEST_CODE = 2;



    // tab controller

    public static final int TAB_DASHBOARD = 0;
    /**
     * Each TAB_ value is also an index into buttons and into fragmentStacks, and is the tag the
     * click listener reads, so the order here and in buttons must stay aligned. For example,
     * TAB_ROOMS = 2 selects btnNavRooms and the stack rooted at RoomsFragment.
     */
    public static final int TAB_FAVORITES = 1;
    public static final int TAB_ROOMS = 2;
    public static final int TAB_SCENES = 3;
    public static final int TAB_MENU = 4;

    /**
     * Static, so every instance of this activity and its subclasses shares the one value.
     */
    public static long timeCorrection = 0;

    /**
     * Starts at 0 (TAB_DASHBOARD). Until switchToTab has run, a click on the dashboard button does
     * nothing, because the tab matches and fragmentStacks is still null.
     */
    protected int currentTab;
    /**
     * Starts as a standalone empty stack that is not in fragmentStacks. After switchToTab it is
     * the same object as one tab's stack, so pushes and pops change that tab's history directly.
     */
    protected Stack<SarahFragment> currentStack = new Stack<>();
    /**
     * Plain holders written and read through the interface. Unlike the action, they live only on
     * this activity instance.
     */
    protected Command command;
    protected Condition condition;
    /**
     * The last wait dialog created. hideWait falls back to it when no fragment tagged "wait" is
     * found.
     */
    ProgressDialogFragment progressDialogFragment;
    protected WhiteProgressBox whiteProgressBox;
    /**
     * The top of currentStack that last received onShow. Every switch, push and pop calls onHide
     * on it before replacing it.
     */
    protected SarahFragment currentFragment;
    /**
     * Set by showWait and showWaitWithText. Cleared by hideWait, by hideWaitForError and by the
     * tick delay. isWaiting reports false regardless once the activity is finishing.
     */
    private boolean waiting;

    /**
     * Bottom-bar view ids in tab order. Position i here is the tab index i.
     */
    private int[] buttons = new int[] {
            R.id.btnNavDashboard,
            R.id.btnNavFavorites,
            R.id.btnNavRooms,
            R.id.btnNavScenes,
            R.id.btnNavMenu
    };

    /**
     * Null until the first switchToTab, then holds one stack per button, each seeded with its root
     * fragment at index 0.
     */
    private List<Stack<SarahFragment>> fragmentStacks = null;


    /**
     * A tap on another tab switches to it. A tap on the current tab pops back to that tab's root,
     * without animation, when something has been pushed above the root.
     */
    private View.OnClickListener tabClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {

            // Unboxes the Integer tag that setupBottomNavigationBar stored on the button.
            int tab = (int) v.getTag();
            if (currentTab != tab) {
                switchToTab(tab);
            } else if (fragmentStacks!=null){
                // Index 0 is the root, so it differs from currentFragment only when fragments sit
                // above it. For example, with [RoomsFragment, detail] a second tap on Rooms pops
                // the detail.
                if ( fragmentStacks.get(currentTab).get(0) != currentFragment )
                    popToRoot(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any layout work, so the screen is fixed to one orientation from the start.
        updateOrientation();
    }

    @Override
    public SarahActivity get() {
        return this;
    }

    @Override
    public MainActivity getMainActivity() {
        return this instanceof MainActivity ? (MainActivity) this : null;
    }

    @Override
    public void updateOrientation() {
        // Locks the requested orientation to whichever one UI.isPortrait picks, so later
        // UI.isPortrait branches (for example in openService) run under a fixed orientation.
        if (UI.isPortrait(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    // action (from settings)

    @Override
    public Action getAction() {
        // Stored in the Settings singleton, so unlike command and condition it is not tied to this
        // activity instance.
        return Settings.getInstance().getAction();
    }

    @Override
    public void setAction(Action action) {
        Settings.getInstance().setAction(action);
    }

    // command

    @Override
    public Command getCommand() {
        return command;
    }

    @Override
    public void setCommand(Command command) {
        this.command = command;
    }

    // condition

    @Override
    public Condition getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    // messages

    @Override
    public void showMessage(int titleId, int textId) {
        // Passes a null dismiss listener, so closing the dialog triggers nothing extra.
        showMessage(titleId, textId, null);
    }

    @Override
    public void showMessage(int titleId, int textId, DialogInterface.OnDismissListener onDismissListener) {
        // Resolves both string resource ids before delegating to the String overload.
        showMessage(getString(titleId), getString(textId), onDismissListener);
    }

    @Override
    public void showMessage(String title, String text) {
        showMessage(title, text, null);
    }

    @Override
    public void showMessage(String title, String text, DialogInterface.OnDismissListener onDismissListener) {
        // Skipped while the activity is finishing, since there is no usable window left to attach
        // a dialog to.
        if(!isFinishing()) {
            // Removes any progress dialog first so it does not stay on screen together with the
            // message.
            hideWait();

            AlertDialog dialog;
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

            // A null or empty title or text leaves that part out of the dialog entirely.
            if (title != null && title.length() > 0) {
                builder.setTitle(title);
            }

            if (text != null && text.length() > 0) {
                builder.setMessage(text);
            }

            // The OK button has no listener, so it only dismisses. Being non-cancelable, the
            // dialog can be closed only with OK, which is when onDismissListener fires.
            builder.setPositiveButton(R.string.GENERAL_BTN_OK, null);
            builder.setCancelable(false);
            builder.setOnDismissListener(onDismissListener);

            dialog = builder.create();

            dialog.show();


        }
    }

    @Override
    public void showMessage(String text) {
        // Passes a null title, so the dialog shows only the text.
        showMessage(null, text);
    }

    /**
     * Returns true whenever the message type is "error", even with no payload, so callers can stop
     * their normal handling. The error goes down one of three paths: a single no-connectivity
     * dialog, a two-button question with a session switch and retry, or a plain message. Any
     * missing title or text falls back to generic string resources.
     */
    public boolean showMessageIfError(Message message) {

        boolean wrong = false;
        if (   message != null
                && message.getType() != null
                && message.getType().equals("error"))
        {
            wrong = true;

            // The payload of an error message is read as an ErrorMessage. A null payload leads to
            // the generic title and text below.
            ErrorMessage errMsg = (ErrorMessage) message.getData();

            if (errMsg != null && errMsg.isNoConnection()) {

                String tag = NoConnectivityDialogFragment.class.getSimpleName();

                // Looks up an existing dialog by its class-name tag, so a second no-connection
                // error does not stack another dialog on a visible one.
                Fragment question = getSupportFragmentManager().findFragmentByTag(tag);
                if (question == null || !question.isVisible()) {
                    NoConnectivityDialogFragment dialog = NoConnectivityDialogFragment.newInstance();
                    if (dialog != null && !dialog.isAdded()) {
                        dialog.show(getSupportFragmentManager(), tag);
                    }
                }

            } else {

                String title;
                if (errMsg != null && errMsg.getTitle() != null) {
                    title = errMsg.getTitle();
                } else {
                    title = getString(R.string.GENERAL_ERROR_TITLE);
                }

                String text;
                if (errMsg != null && errMsg.getMessage() != null ) {
                    text = errMsg.getMessage();
                } else {
                    text = getString(R.string.GENERAL_ERROR_01);
                }

                if (errMsg != null && errMsg.isAllowSwitchRetry()) {

                    // The positive button switches session, which is only possible from a
                    // MainActivity. Any other button is taken as "try again": it shows the loading
                    // bar and requests updates asynchronously.
                    showQuestion(title, text, R.string.NO_CONNECTION_CHANGE_SESSION, R.string.GENERAL_BTN_TRYAGAIN, R.drawable.icn_login_nosarah, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (i == DialogInterface.BUTTON_POSITIVE) {
                                if (get() instanceof MainActivity) {
                                    ((MainActivity) SarahActivity.this).startSwitchSarahActivityForResult();
                                }

                            } else {
                                // try again
                                showLoadingBar();
                                Sarah.getInstance().getUpdatesAsync();
                            }
                        }
                    });
                } else {
                    showMessage(title, text);
                }
            }
        }
        return wrong;
    }

    @Override
    public void showQuestion(String title, String text, int positiveButton, int negativeButton, final DialogInterface.OnClickListener listener) {
        // One listener serves both buttons. It tells them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        if(!isFinishing()) {

            hideWait();

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

            if (title != null && title.length() > 0) {
                builder.setTitle(title);
            }

            if (text != null && text.length() > 0) {
                builder.setMessage(text);
            }

            builder.setPositiveButton(positiveButton, listener);
            builder.setNegativeButton(negativeButton, listener);
            builder.setCancelable(false);
            // Reports a cancel as a negative press so the listener always hears an answer. With
            // setCancelable(false), this only happens when cancel() is called from code.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
            final AlertDialog dialog = builder.create();

            dialog.show();

        }
    }

    @Override
    public void showQuestion(String title, String text, int positiveButton, int negativeButton, int imageResourceId, final DialogInterface.OnClickListener listener) {

        hideWait();

        FragmentManager fm = getSupportFragmentManager();

        // Uses a MessageDialogFragment under the tag "qd" so the question can show an image. The
        // listener is handed to the fragment rather than to an AlertDialog.
        MessageDialogFragment question = MessageDialogFragment.newInstanceQuestion(title, text, positiveButton, negativeButton, imageResourceId, listener);
        question.show(fm, "qd");
    }


    // wait

    @Override
    public void showWait(long timeout) {

        // Only one wait dialog should exist, so any previous one is dismissed before a new
        // non-cancelable one is shown. A timeout of 0 or less (showWait() passes 0) leaves the
        // dialog without a timeout.
        if(!isFinishing()) {

            SarahLog.d(TAG, "showWait");

            hideWait();
            FragmentManager fm = getSupportFragmentManager();

            progressDialogFragment = new ProgressDialogFragment();
            progressDialogFragment.setCancelable(false);
            if (timeout > 0) {
                progressDialogFragment.setTimeout(timeout);
            }
            progressDialogFragment.show(fm, "wait");

            waiting = true;
        }
    }

    @Override
    public void showWait() {
        showWait(0);
    }

    @Override
    public void hideWait() {
        if(!isFinishing())
        {
            SarahLog.d(TAG, "hideWait");

            // The tag lookup finds the dialog even when progressDialogFragment no longer refers to
            // the live instance. dismissAllowingStateLoss avoids the exception a plain dismiss
            // throws after state has been saved.
            Fragment prev = getSupportFragmentManager().findFragmentByTag("wait");
            if (prev != null) {
                DialogFragment df = (DialogFragment) prev;
                df.dismissAllowingStateLoss();
            } else {
                if (progressDialogFragment != null)
                    progressDialogFragment.dismissAllowingStateLoss();
            }

            waiting = false;
        }
    }

    public boolean isWaiting() {
        // A finishing activity never reports a pending wait.
        if (isFinishing()) return false;
        else               return waiting;
    }

    @Override
    public void showWaitWithText(final int text){

        // Posted to the UI thread, so it can be called from background threads. It uses the
        // in-layout progress box rather than a dialog, so the layout must contain
        // R.id.progress_box.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                whiteProgressBox = findViewById(R.id.progress_box);
                whiteProgressBox.show(getString(text));
                waiting = true;
            }
        });

    }

    @Override
    public void hideWaitShowTickForASecond(final int text){

        // Shows the uppercased text with a tick, then hides the box 1000 ms later. waiting stays
        // true until that delayed hide runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                whiteProgressBox = findViewById(R.id.progress_box);
                whiteProgressBox.changeToTick(getString(text).toUpperCase());
                whiteProgressBox.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        whiteProgressBox.hide();
                        waiting = false;
                    }
                },1000);
            }
        });
    }

    @Override
    public void hideWaitForError(){

        // Hides the box at once without the tick, and also runs on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                whiteProgressBox = findViewById(R.id.progress_box);
                whiteProgressBox.hide();
                waiting = false;
            }
        });
    }

    // loading

    private Animation loadingBarAnimation;

    /**
     * Cancels any running animation first so repeated calls do not stack animations. If the layout
     * has no loadingBar, nothing is shown.
     */
    public void showLoadingBar() {
        SarahLog.d(TAG, "showLoadingBar");

        if (loadingBarAnimation != null) {
            loadingBarAnimation.cancel();
            loadingBarAnimation = null;
        }
        View loadingBar = findViewById(R.id.loadingBar);
        if (loadingBar != null) {
            View loadingBarIndicator = findViewById(R.id.loadingBarIndicator);
            // Moves horizontally from 0 to 100% of the parent's width, with no vertical movement.
            // For example, with a 400 px parent the indicator slides 0→400 px in 1000 ms, then
            // back, repeating forever after a 500 ms start delay.
            loadingBarAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
            loadingBarAnimation.setDuration(1000);
            loadingBarAnimation.setStartOffset(500);
            loadingBarAnimation.setRepeatCount(Animation.INFINITE);
            loadingBarAnimation.setRepeatMode(Animation.REVERSE);
            loadingBarAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            loadingBarIndicator.setAnimation(loadingBarAnimation);
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Safe to call when no bar is showing, since both the animation and the view are null-checked.
     */
    public void hideLoadingBar() {
        SarahLog.d(TAG, "hideLoadingBar");
        if (loadingBarAnimation != null) {
            loadingBarAnimation.cancel();
            loadingBarAnimation = null;
        }
        View loadingBar = findViewById(R.id.loadingBar);
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }
    }

    // tab bar

    protected void setupBottomNavigationBar() {

        // Must run after the content view is set, since each button is found by id. Tag i is the
        // index the click listener passes to switchToTab.
        for (int i = 0; i < buttons.length; i++) {

            ImageButton button = findViewById(buttons[i]);
            button.setTag(i);
            button.setOnClickListener(tabClickListener);
        }
    }

    /**
     * Marks only the chosen button as selected. On the first call it builds the per-tab stacks,
     * then shows the top of the target stack, so a tab reopens where the user left it.
     */
    public void switchToTab(int tab) {
        SarahLog.d(TAG,"swithToTab b " );
        for (int i = 0; i < buttons.length; i++) {
            ImageButton button = findViewById(buttons[i]);
            button.setSelected(i == tab);
        }

        if (fragmentStacks == null) {
        }


        if(fragmentStacks == null) {

            fragmentStacks = new ArrayList<>();

            for (int f = 0; f < buttons.length; f++) {
                Stack<SarahFragment> stack = new Stack<>();
                SarahFragment fragment = null;

                // f walks the TAB_ constants in order, creating one root fragment per tab.
                switch (f) {
                    case TAB_DASHBOARD:
                        fragment = new DashboardFragment();
                        break;
                    case TAB_FAVORITES:
                        fragment = new FavoritesFragment();
                        break;
                    case TAB_ROOMS:
                        fragment = new RoomsFragment();
                        break;
                    case TAB_SCENES:
                        fragment = new ScenesFragment();
                        break;
                    case TAB_MENU:
                        fragment = new MenuFragment();
                        break;
                }

                stack.push(fragment);

                fragmentStacks.add(stack);
            }
        }

        Stack<SarahFragment> nextStack = fragmentStacks.get(tab);
        SarahFragment nextFragment = nextStack.peek();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Shows the target fragment if the manager already holds it and hides every other
        // fragment, including the visible tops of other tabs.
        List<Fragment> fragments = fragmentManager.getFragments();

        boolean alreadyAdded = false;
        if (fragments != null) {
            for (Fragment frag : fragments) {
                if (frag != null) {
                    if(frag.equals(nextFragment)) {
                        fragmentTransaction.show(frag);
                        alreadyAdded = true;
                    } else {
                        fragmentTransaction.hide(frag);
                    }
                }
            }
        }
        // A tab's top fragment is added to the container only on the first visit. Later visits
        // just show it.
        if (!alreadyAdded) {
            fragmentTransaction.add(R.id.fragmentContainer, nextFragment);
        }
        // Allows the commit even after state has been saved, so switching tabs then does not
        // throw.
        fragmentTransaction.commitAllowingStateLoss();

        // From here on, push and pop act on this tab's own stack.
        currentStack = nextStack;

        if (currentFragment != null) {
            currentFragment.onHide();
        }

        currentFragment = nextFragment;

        if (currentFragment != null) {
            currentFragment.onShow();
        }

        currentTab = tab;
    }

    /**
     * Returns null when the stacks have not been built yet or the tab index is too large.
     */
    public SarahFragment getRootFragment(int tab) {
        if (fragmentStacks != null) {
            if (fragmentStacks.size() > tab) {
                Stack<SarahFragment> stack = fragmentStacks.get(tab);
                if (stack != null) {
                    return stack.get(0);
                }
            }
        }
        return null;
    }


    // reusing views

    @Override
    public View getReusableView(View convertView, int layout, ViewGroup parent) {
        return getReusableView(convertView, layout, layout, parent);
    }

    @Override
    public View getReusableView(View convertView, int layout, int tag, ViewGroup parent) {
        // Reuses convertView only when its tag equals the requested Integer. The two-argument form
        // uses the layout id as tag. For example, rows inflated from two different layouts carry
        // different tags, so a recycled row of one kind is never reused for the other.
        if (convertView == null ||
                ! Integer.valueOf(tag).equals(convertView.getTag())) {
            convertView = getLayoutInflater().inflate(layout, parent, false);
            convertView.setTag(tag);
        }
        return convertView;
    }

    // finish activity

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() to turn off the exit transition animation.
        overridePendingTransition(0, 0);
    }

    // fragment stack

    @Override
    public void pushFragment(SarahFragment fragment, boolean animated) {
        // Pushing the instance that is already on top (for example from a double tap) is ignored.
        if (!currentStack.isEmpty() && currentStack.peek() == fragment) {
            SarahLog.d(TAG, "Fragment " + fragment + " already added, ignoring.");
        } else {

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            if (animated) {
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            }
            // The previous top is hidden, not removed, so its view and state survive until it is
            // shown again by a pop.
            if (!currentStack.empty()) {
                fragmentTransaction.hide(currentStack.peek());
            }
            fragmentTransaction.add(R.id.fragmentContainer, fragment);
            fragmentTransaction.commitAllowingStateLoss();

            // Before any switchToTab, this lands on the standalone initial stack rather than on a
            // tab's stack.
            currentStack.push(fragment);

            if (currentFragment != null) {
                currentFragment.onHide();
            }
            currentFragment = fragment;
            if (currentFragment != null) {
                currentFragment.onShow();
            }
        }
    }

    @Override
    public void popFragment(SarahFragment fragment, boolean animated) {
        // Acts only when the given fragment is the top of the current stack; otherwise nothing
        // happens.
        if (currentStack.peek() == fragment) {
            popCurrentFragment(animated);
        }
    }

    public void popToRoot(boolean animated) {
        // Each iteration commits its own transaction and fires onHide and onShow for every
        // intermediate fragment. For example, [Rooms, A, B] pops B (showing A), then A (showing
        // Rooms).
        while (currentStack.size() > 1) {
            popCurrentFragment(animated);
        }
    }

    @Override
    public void popCurrentFragment(boolean animated) {
        // The root is never popped, so a stack of one is left unchanged.
        if (currentStack.size() > 1) {

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            if (animated) {
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
            }
            // The top is removed outright, so it is discarded, and the fragment beneath, hidden
            // when the top was pushed, is shown again. The animations mirror the ones used by
            // push.
            fragmentTransaction.remove(currentStack.peek());
            currentStack.pop();

            fragmentTransaction.show(currentStack.peek());
            fragmentTransaction.commitAllowingStateLoss();

            if (currentFragment != null) {
                currentFragment.onHide();
            }
            currentFragment = currentStack.peek();
            if (currentFragment != null) {
                currentFragment.onShow();
            }
        }
    }

    public SarahFragment getCurrentFragment() {
        return currentFragment;
    }


    // open service

    @Override
    public void openService(Service service) {

        // Branches on the service key; a null service or an unknown key does nothing. "mood"
        // switches to the scenes tab, and every other known key pushes a fragment or shows a
        // dialog. Energy, multiroom audio, security, activity simulation and remote access show
        // the demo-mode alert instead while in demo mode.
        if (service != null) {
            switch (service.getKey()) {
                case "automation":
                    pushFragment(new AutomationFragment(), true);
                    break;
                case "mood":
                    switchToTab(TAB_SCENES);
                    break;
                case "climate":
                    if (UI.isPortrait(this)) {
                        pushFragment(new ClimateFragment(), true);
                    } else {
                        pushFragment(new ClimateZoneDetailsFragment(), true);
                    }
                    break;
                case "energy":
                    if (!Utils.data().isDemoMode()) {
                        pushFragment(new EnergyManagementMainFragment(), true);
                    } else {
                        showDemoModeAlert();
                    }
                    break;
                case "multiroom_audio":
                    if (!Utils.data().isDemoMode()) {
                        pushFragment(new MultiRoomAudioFragment(), true);
                    } else {
                        showDemoModeAlert();
                    }
                    break;
                case "weather":
                    if (UI.isPortrait(this)) {
                        pushFragment(new WeatherFragment(), true);
                    } else {
                        pushFragment(new WeatherTabletFragment(), true);
                    }
                    break;
                case "views":
                    if (UI.isPortrait(this)) {
                        // A selected view id of -1 means none is selected. Portrait then shows the
                        // full list, and landscape falls back to view 0.
                        if (service.getSelectedViewId() != -1) {
                            pushFragment(ViewsFragment.getInstance(service.getSelectedViewId()), true);
                        } else {
                            pushFragment(new ViewsFragment(), true);
                        }
                    } else {
                        pushFragment(ViewFragment.getInstance(service.getSelectedViewId() != -1 ? service.getSelectedViewId() : 0), true);
                    }
                    break;
                case "security":
                    if (!Utils.data().isDemoMode()) {
                        pushFragment(SecurityFragment.newInstance(false), true);
                    } else {
                        showDemoModeAlert();
                    }
                    break;

                case "surveillance":
                    // Goes straight to one device's details only when the status lists exactly one
                    // id and Utils.data() resolves it. For example, [7] with device 7 known opens
                    // details for 7, while [3, 7] opens the list in portrait or details for id 0
                    // in landscape.
                    Device device = null;

                    ServiceStatus status = service.getStatus();

                    if (status != null) {

                        List<Integer> deviceIds = status.getDevices();

                        if (deviceIds != null) {
                            if (deviceIds.size() == 1) {
                                int id = deviceIds.get(0);
                                device = Utils.data().getDevice(id);
                            }
                        }
                    }

                    if (device != null) {
                        pushFragment(SurveillanceDetailsFragment.getInstance(device.getId()), true);
                    } else {
                        pushFragment(UI.isPortrait(this) ? new SurveillanceFragment() : SurveillanceDetailsFragment.getInstance(0), true);
                    }
                    break;

                case "intercom":
                    // Reuses the device and status variables declared in the surveillance case,
                    // since both cases share one switch scope.
                    device = null;

                    status = service.getStatus();
                    if (status != null) {
                        List<Integer> deviceIds = status.getDevices();
                        if (deviceIds != null) {
                            if (deviceIds.size() == 1) {
                                int id = deviceIds.get(0);
                                device = Utils.data().getDevice(id);
                            }
                        }
                    }

                    // Portrait opens a single device's details or the intercom list. Landscape
                    // always uses the tablet fragment, with the resolved device id or 0.
                    if (UI.isPortrait(this)) {
                        if (device != null) {
                            pushFragment(IntercomDetailsFragment.getInstance(device.getId()), true);
                        } else {
                            pushFragment(new IntercomFragment(), true);
                        }
                    } else {
                        pushFragment(IntercomTabletFragment.getInstance(device != null ? device.getId() : 0), true);
                    }

                    break;
                case "activity_simulation":
                    if (!Utils.data().isDemoMode()) {
                        pushFragment(new ActivitySimulationFragment(), true);
                    } else {
                        showDemoModeAlert();
                    }
                    break;

                case "remote_access":
                    if (!Utils.data().isDemoMode()) {
                        if (UI.isPortrait(this)) {
                            pushFragment(new RemoteAccessFragment(), true);

                        } else {
                            // In landscape, remote access opens as a dialog tagged with its class
                            // name and is not pushed onto any tab stack.
                            RemoteAccessDialogFragment remoteAccessFragment =
                                    new RemoteAccessDialogFragment();
                            remoteAccessFragment.show(getSupportFragmentManager(), remoteAccessFragment.getClass().getName());
                        }
                    } else {
                        showDemoModeAlert();
                    }
                    break;
            }
        }
    }

    // alerts

    public void showDemoModeAlert() {
        // Uses the int-resource showMessage overload, so it also hides any wait dialog first.
        showMessage(R.string.DEMO_MODE_ALERT_TITLE, R.string.DEMO_MODE_ALERT_TEXT);
    }

    // back to login

    public void returnToLogin() {
        SarahLog.d(TAG, "Returning to login screen...");

        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP with SINGLE_TOP closes any activities above an existing LoginActivity in the
        // task and delivers this intent to that instance instead of creating a new one. This
        // activity then finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();

    }
}
