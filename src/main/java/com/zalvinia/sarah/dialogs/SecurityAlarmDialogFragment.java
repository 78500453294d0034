/*
 * Shows the security-alarm screen as a dialog that outside touches do not dismiss, with its
 * content built as a stack of child fragments. createView installs the main SecurityAlarmFragment
 * given to setFragment. pushFragment lays a code-entry fragment over it, and popFragment removes
 * that one and shows the main fragment again. While a code-entry fragment is pushed, messages from
 * the Sarah backend are forwarded to it. Child screens can use the three progress-box methods to
 * show a wait text, show a brief tick, or hide the box, and each method defers its change onto the
 * view's message queue.
 */
package com.zalvinia.sarah.dialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.fragments.SarahFragment;
import com.zalvinia.sarah.fragments.SecurityAlarmFragment;
import com.zalvinia.sarah.fragments.SecurityCodeEnterFragment;
import com.zalvinia.sarah.views.WhiteProgressBox;

public class SecurityAlarmDialogFragment extends SarahDialogFragment implements Sarah.SarahListener {

    private static final String TAG = "SecurityAlarmDialogFragment";

    /**
     * The main content is installed by createView only if it was set before the view is created.
     * popFragment and refreshView act on it later.
     */
    private SecurityAlarmFragment fragment;
    /**
     * The box is looked up again from the layout each time a progress method runs, and the delayed
     * hide in the tick method reads this field.
     */
    private WhiteProgressBox whiteProgressBox;
    /**
     * This is non-null only between pushFragment and popFragment, and messageArrived uses it to
     * decide whether to forward a message.
     */
    private SecurityCodeEnterFragment codeEnterFragment;

    @Override
    protected boolean shouldCancelOnTouchOutside() {
        return false;
    }

    public SecurityAlarmDialogFragment() {
    }

    public void setFragment(SecurityAlarmFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is registered on every start and removed on stop, so incoming messages
        // reach messageArrived only while this dialog is started.
        Sarah.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        Sarah.getInstance().removeListener(this);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    /**
     * When no inflater is passed, the existing view is reused instead of inflating the layout
     * again.
     */
    private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (inflater != null) {
            view = inflater.inflate(R.layout.security_alarm_dialog_fragment, container, false);
        } else {
            view = getView();
        }

        // replace clears whatever is already in the container, so creating the view again installs
        // the main fragment once rather than stacking copies. commitAllowingStateLoss lets the
        // transaction run even after state has been saved, but then the transaction may not
        // survive a restore.
        if (fragment != null) {
            FragmentManager childFragMan = getChildFragmentManager();
            FragmentTransaction childFragTrans = childFragMan.beginTransaction();
            childFragTrans.replace(R.id.securityAlarmFragmentContainer, fragment);
            childFragTrans.commitAllowingStateLoss();

            fragment.setParentDialog(this);
        }

        return view;
    }

    /**
     * add is used instead of replace so that the main fragment stays in the container underneath,
     * and popFragment can bring it back without creating it again.
     */
    public void pushFragment(SecurityCodeEnterFragment fragment, boolean animated) {
        this.codeEnterFragment = fragment;

        FragmentManager childFragMan = getChildFragmentManager();
        FragmentTransaction childFragTrans = childFragMan.beginTransaction();

        if (animated) {
            // The new screen slides in from the right while the old one leaves to the left; the
            // last two animations are the pop pair.
            childFragTrans.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                    R.anim.enter_from_left, R.anim.exit_to_right);
        }

        childFragTrans.add(R.id.securityAlarmFragmentContainer, fragment);
        childFragTrans.commitAllowingStateLoss();

        fragment.setParentDialog(this);
        // onShow is called directly, straight after commit, even though the transaction itself may
        // still be pending.
        fragment.onShow();
    }

    /**
     * This undoes pushFragment: the given fragment is removed and the main fragment shown, with
     * the animation directions mirrored.
     */
    public void popFragment(SarahFragment fragment, boolean animated) {
        FragmentManager childFragMan = getChildFragmentManager();
        FragmentTransaction childFragTrans = childFragMan.beginTransaction();

        if (animated) {
            childFragTrans.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                    R.anim.enter_from_right, R.anim.exit_to_left);
        }

        childFragTrans.remove(fragment);
        childFragTrans.show(this.fragment);
        childFragTrans.commitAllowingStateLoss();

        // The visibility hooks are called by hand in this order: first the leaving fragment, then
        // the main one. Clearing codeEnterFragment stops messages from being forwarded.
        fragment.onHide();
        this.fragment.onShow();
        this.codeEnterFragment = null;
    }

    @Override
    public void refreshView() {
        if (fragment != null) {
            fragment.refreshView();
        }
    }

    /**
     * The view is captured now and the update is posted to it, so the update runs later on the UI
     * thread. isAdded is checked again inside the runnable because the fragment may have been
     * detached by the time it runs.
     */
    public void showWaitWithText(int textId) {
        final View view = getView();
        if (isAdded() && view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        whiteProgressBox = view.findViewById(R.id.progress_box);
                        whiteProgressBox.show(getString(textId));
                    }
                }
            });
        }
    }

    public void hideWaitShowTickForASecond(int textId) {
        final View view = getView();
        if (isAdded() && view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        whiteProgressBox = view.findViewById(R.id.progress_box);
                        // The label is upper-cased, and the tick stays on screen for 1000 ms
                        // before the box hides.
                        whiteProgressBox.changeToTick(getString(textId).toUpperCase());

                        whiteProgressBox.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                whiteProgressBox.hide();
                            }
                        }, 1000l);
                    }
                }
            });
        }
    }

    /**
     * This hides the box straight away, with no tick shown.
     */
    public void hideWaitForError() {
        final View view = getView();
        if (isAdded() && view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        whiteProgressBox = view.findViewById(R.id.progress_box);
                        whiteProgressBox.hide();
                    }
                }
            });
        }
    }

    @Override
    public void messageArrived(Message message) {
        // A message is dropped unless a code-entry fragment is currently pushed.
        if (codeEnterFragment != null) {
            codeEnterFragment.messageArrived(message);
        }
    }
}
