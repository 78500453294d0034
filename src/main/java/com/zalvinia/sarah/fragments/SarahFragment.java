/*
 * Base fragment for the app's screens, giving subclasses one route to the hosting activity
 * (getSarahActivity) for messages, waits, navigation and view reuse, plus helpers that open the
 * right control dialog for a device. Outgoing service-status requests are tracked in
 * setServiceStatusMessage and guarded by a delayed timeout that shows an error unless the pending
 * message was cleared or replaced first. Subclasses override showWait/hideWait, refreshView,
 * onShow/onHide and messageArrived to react to backend traffic. Two inner adapters list views and
 * devices from the shared data store and shade selected rows through a checker callback.
 */
package com.zalvinia.sarah.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.SarahActivityInterface;
import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Command;
import com.zalvinia.sarah.data.Condition;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.ErrorMessage;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.data.ServiceStatus;
import com.zalvinia.sarah.dialogs.ClimateDialogFragment;
import com.zalvinia.sarah.dialogs.DetailsDialogFragment;
import com.zalvinia.sarah.dialogs.ErrorDialogFragment;
import com.zalvinia.sarah.dialogs.FanDialogFragment;
import com.zalvinia.sarah.dialogs.LightDialogFragment;
import com.zalvinia.sarah.dialogs.LongPressDialogFragment;
import com.zalvinia.sarah.dialogs.MultimediaDialogFragment;
import com.zalvinia.sarah.dialogs.RouterDialogFragment;
import com.zalvinia.sarah.dialogs.SarahDialogFragment;
import com.zalvinia.sarah.dialogs.ShadeDialogFragment;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SarahFragment extends Fragment implements Sarah.SarahListener {

    private static final String TAG = "SarahFragment";

    /**
     * Resolved once by reflection on the support Fragment class; it stays null when the field does
     * not exist, and onDetach then skips the reset.
     */
    private static final Field sChildFragmentManagerField;

    /**
     * Dialog that hosts this fragment when it is shown inside one rather than pushed; set from
     * outside through setParentDialog.
     */
    protected SarahDialogFragment parentDialog;

    /**
     * Pending status request from setServiceStatusWithTimeout; the timeout runnable only fires its
     * error while this still holds a message with the same correlation id, so setting it to null
     * or to a newer request disarms the older timer.
     */
    protected Message setServiceStatusMessage;

    static {
        // A missing field is logged rather than thrown, so class loading still succeeds.
        Field f = null;
        try {
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            SarahLog.e(TAG, "Error getting mChildFragmentManager field", e);
        }
        sChildFragmentManagerField = f;
    }

    public void setParentDialog(SarahDialogFragment parentDialog) {
        this.parentDialog = parentDialog;
    }

    /**
     * Empty hook for subclasses to redraw from current data.
     */
    public void refreshView() {

    }

    /**
     * Resource ids are resolved through the activity interface, so while detached the fallback
     * object returns null strings and its showMessage does nothing.
     */
    public void showMessage(int titleId) {
        SarahActivityInterface sa = getSarahActivity();
        sa.showMessage(sa.getString(titleId));
    }

    public void showMessage(int titleId, int textId) {
        SarahActivityInterface sa = getSarahActivity();
        sa.showMessage(sa.getString(titleId), sa.getString(textId));
    }

    public void showMessage(String title, String text) {
        getSarahActivity().showMessage(title, text);
    }

    public void showMessage(String text) {
        getSarahActivity().showMessage(text);
    }

    public void showQuestion(String title, String text, int positiveButton, int negativeButton, DialogInterface.OnClickListener listener) {
        getSarahActivity().showQuestion(title, text, positiveButton, negativeButton, listener);
    }

    /**
     * Returns true when the message was an error and a dialog was requested, letting callers stop
     * processing that reply.
     */
    public boolean showMessageIfError(Message message) {

        boolean isErrorMessage = false;

        // Only type "error" counts; its data is cast to ErrorMessage, and a missing title or text
        // falls back to the general error strings, e.g. an error with a title but no text shows
        // that title with GENERAL_ERROR_01.
        if (message != null && message.getType() != null && message.getType().equals("error")) {
            isErrorMessage = true;
            ErrorMessage errorMessage = (ErrorMessage) message.getData();
            String title = errorMessage != null && errorMessage.getTitle() != null ? errorMessage.getTitle() : getString(R.string.GENERAL_ERROR_TITLE);
            String errorText = errorMessage != null && errorMessage.getMessage() != null ? errorMessage.getMessage() : getString(R.string.GENERAL_ERROR_01);
            showMessage(title, errorText);
        }

        return isErrorMessage;

    }

    @Override
    public void messageArrived(Message message) {

    }

    /**
     * Never returns null: when the fragment has no activity, a no-op implementation is returned
     * instead, so callers can call through it without checks.
     */
    protected SarahActivityInterface getSarahActivity() {
        SarahActivityInterface sa = (SarahActivity) getActivity();
        if (sa == null) {
            // Every method here does nothing or returns null, including get() and getString, so
            // code that needs the real activity must test get() for null, as
            // setupDemoModeIndicator does.
            sa = new SarahActivityInterface() {

                @Override
                public SarahActivity get() {
                    return null;
                }

                @Override
                public MainActivity getMainActivity() {
                    return null;
                }

                @Override
                public void pushFragment(SarahFragment sarahFragment, boolean animated) {
                }

                @Override
                public void popFragment(SarahFragment sarahFragment, boolean animated) {

                }

                @Override
                public void popCurrentFragment(boolean animated) {
                }

                @Override
                public void openService(Service service) {
                }

                @Override
                public void setAction(Action action) {
                }

                @Override
                public void setCondition(Condition condition) {
                }

                @Override
                public void setCommand(Command command) {
                }

                @Override
                public Action getAction() {
                    return null;
                }

                @Override
                public Condition getCondition() {
                    return null;
                }

                @Override
                public Command getCommand() {
                    return null;
                }

                @Override
                public String getString(int resId) {
                    return null;
                }

                @Override
                public void showWait(long timeout) {
                }

                @Override
                public void showWait() {

                }

                @Override
                public void showWaitWithText(int textResource) {

                }

                @Override
                public void hideWait() {
                }

                @Override
                public void hideWaitShowTickForASecond(int textResource) {

                }

                @Override
                public void hideWaitForError() {

                }

                @Override
                public void showMessage(String title) {

                }

                @Override
                public void showMessage(int title, int text) {
                }

                @Override
                public void showMessage(int title, int text, DialogInterface.OnDismissListener onDismissListener) {

                }

                @Override
                public void showMessage(String title, String text) {

                }

                @Override
                public void showMessage(String title, String text, DialogInterface.OnDismissListener onDismissListener) {

                }

                @Override
                public void showQuestion(String title, String text, int positive, int negative, DialogInterface.OnClickListener listener) {
                }

                @Override
                public void showQuestion(String title, String text, int resIdPositive, int resIdNegative, final int imageResourceId, final DialogInterface.OnClickListener listener) {
                }

                @Override
                public View getReusableView(View view, int resource, ViewGroup viewGroup) {
                    if (view == null) {
                        view = new View(null);
                    }
                    return view;
                }

                @Override
                public View getReusableView(View view, int resource, int id, ViewGroup viewGroup) {
                    if (view == null) {
                        view = new View(null);
                    }
                    return view;
                }

                @Override
                public void startActivity(Intent intent) {
                }

                @Override
                public void finish() {
                }

                @Override
                public void updateOrientation() {

                }

                @Override
                public void overridePendingTransition(int resResIn, int resResOut) {

                }

            };

        }
        return sa;
    }

    /**
     * override this function to get notified when fragment appears in container
     */
    public void onShow() {
    }

    /**
     * override this function to get notified when fragment hides in container
     */
    public void onHide() {
    }


    /**
     * No-op by default; setServiceStatusWithTimeout calls these, so a subclass that wants a
     * spinner overrides them, for example by routing to showWaitA/hideWaitA.
     */
    protected void showWait() {
    }

    protected void hideWait() {
    }

    /**
     * Variants that go straight to the activity's wait indicator, for subclasses that map
     * showWait/hideWait onto it.
     */
    protected void showWaitA() {
        getSarahActivity().showWait();
    }

    protected void hideWaitA() {
        getSarahActivity().hideWait();
    }

    /**
     * Sends the status change and, only if the backend returned a message, shows the wait state
     * and arms a timeout keyed to that message's correlation id.
     */
    protected void setServiceStatusWithTimeout(int serviceId, ServiceStatus status) {
        setServiceStatusMessage = Sarah.getInstance().setServiceStatus(serviceId, status);
        if (setServiceStatusMessage != null) {
            showWait();
            final String correlationId = setServiceStatusMessage.getCorrelationId();
            // The Handler is created on the calling thread, so the runnable runs on that thread's
            // looper after Constants.SET_STATUS_TIMEOUT milliseconds.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If a reply handler already cleared the field, or a second call replaced it
                    // with a new correlation id, this older timer does nothing.
                    if (setServiceStatusMessage != null && setServiceStatusMessage.getCorrelationId().equals(correlationId)) {
                        hideWait();
                        setServiceStatusMessage = null;
                        showMessage(R.string.GENERAL_ERROR_TITLE, R.string.GENERAL_REQUEST_TIMEOUT);
                    }
                }
            }, Constants.SET_STATUS_TIMEOUT);
        }
    }

    /**
     * Picks the control UI by device type string, e.g. "light_hsv" opens LightDialogFragment and
     * "fan_5" opens FanDialogFragment; unknown types fall to a details screen, and the shown
     * dialog (or null) is returned so the caller can pass it back next time.
     */
    public static SarahDialogFragment showDeviceDialog(FragmentManager fragmentManager, SarahActivity sa, final Device device, SarahDialogFragment alreadyShownDialog) {

        // A dialog from an earlier call that is still visible is closed first, so only one device
        // dialog is open at a time.
        if (alreadyShownDialog != null && alreadyShownDialog.isVisible()) {
            alreadyShownDialog.dismissAllowingStateLoss();
        }

        SarahDialogFragment dialogFragment = null;
        Fragment fragment = null;

        // A null device or type shows nothing and returns null, though the earlier dialog has
        // already been dismissed.
        if (device != null && device.getType() != null) {
            switch (device.getType()) {
                case "light":
                case "light_dimmable":
                case "light_hsv":
                    dialogFragment = new LightDialogFragment();
                    break;
                case "shade_blind":
                case "shade_curtain":
                case "shade_curtain_simple":
                case "shade_awning":
                case "shade_jalousie":
                    dialogFragment = new ShadeDialogFragment();
                    break;
                case "sonos":
                    dialogFragment = new MultimediaDialogFragment();
                    break;
                case "thermostat":
                case "thermostat_nest":
                    dialogFragment = new ClimateDialogFragment();
                    break;
                case "wlan_router":
                    dialogFragment = new RouterDialogFragment();
                    break;
                case "fan_3":
                case "fan_5":
                    dialogFragment = new FanDialogFragment();
                    break;
                case "light_dimmable_longpress":
                case "shade_longpress":
                    dialogFragment = new LongPressDialogFragment();
                    break;
                // Unknown types open DetailsFragment for the device id: in portrait it is pushed
                // as a page and dialogFragment stays null, so this method returns null; in
                // landscape it is wrapped in DetailsDialogFragment.
                default:
                    fragment = new DetailsFragment();
                    Bundle args = new Bundle();
                    args.putInt("device_id", device.getId());
                    fragment.setArguments(args);
                    if (UI.isPortrait(sa)) {
                        sa.pushFragment((SarahFragment) fragment, true);
                    } else {
                        DetailsDialogFragment detailsDialogFragment = new DetailsDialogFragment();
                        detailsDialogFragment.setFragment((SarahFragment) fragment);
                        dialogFragment = detailsDialogFragment;
                    }
                    break;
            }
            if (dialogFragment != null) {
                // Any chosen dialog, including the details wrapper, is swapped for
                // ErrorDialogFragment when the device is inactive; the error dialog still receives
                // the device id.
                if (!device.isActive()) {
                    dialogFragment = new ErrorDialogFragment();
                }
                Bundle args = new Bundle();
                args.putInt("device_id", device.getId());
                dialogFragment.setArguments(args);
                // The tag is the device id as text, e.g. device 42 is shown under tag "42".
                dialogFragment.show(fragmentManager, String.valueOf(device.getId()));
            }
        }
        return dialogFragment;
    }

    /**
     * True for exactly the types that get a dedicated dialog in showDeviceDialog rather than the
     * details fallback, so the two type lists must change together.
     */
    public static boolean hasRemoteControl(Device device) {
        boolean has = false;
        if (device != null && device.getType() != null) {
            switch (device.getType()) {
                case "light":
                case "light_dimmable":
                case "light_hsv":
                case "shade_blind":
                case "shade_curtain":
                case "shade_curtain_simple":
                case "shade_awning":
                case "shade_jalousie":
                case "sonos":
                case "thermostat":
                case "thermostat_nest":
                case "wlan_router":
                case "fan_3":
                case "fan_5":
                case "light_dimmable_longpress":
                case "shade_longpress":
                    has = true;
                    break;
            }
        }
        return has;
    }

    /**
     * Uses the child fragment manager, so the dialog belongs to this fragment rather than to the
     * activity.
     */
    protected SarahDialogFragment showDeviceDialog(final Device device, SarahDialogFragment alreadyShownDialog) {
        return showDeviceDialog(getChildFragmentManager(), (SarahActivity) getActivity(), device, alreadyShownDialog);
    }

    /**
     * The device's id is passed as the zone id, and the from_favorites flag is set for the pushed
     * fragment.
     */
    protected void showClimateZoneDetailsFragment(Device device) {
        ClimateZoneDetailsFragment climateZoneDetailsFragment = new ClimateZoneDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("zone_id", device.getId());
        args.putBoolean("from_favorites", true);
        climateZoneDetailsFragment.setArguments(args);
        getSarahActivity().pushFragment(climateZoneDetailsFragment, true);
    }

    /**
     * The layout passed in must contain demoModeIndicator, and btnDeactivateDemoMode when demo
     * mode is on.
     */
    protected void setupDemoModeIndicator(View v) {
        View demoModeBar = v.findViewById(R.id.demoModeIndicator);
        if (Utils.data().isDemoMode()) {
            demoModeBar.setVisibility(View.VISIBLE);
            SarahButton btnDeactivateDemo = v.findViewById(R.id.btnDeactivateDemoMode);
            btnDeactivateDemo.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Nothing happens while detached because the fallback interface returns null
                    // from get(); otherwise demo mode is switched off before returning to login.
                    SarahActivity sa = getSarahActivity().get();
                    if (sa != null) {
                        Utils.data().setDemoMode(false);
                        sa.returnToLogin();
                    }
                }
            });
        } else {
            demoModeBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true here; subclasses can override it to refuse being popped.
     */
    public boolean canPop() {
        return true;
    }

    /**
     * Lists the stored views by title and marks the ones the checker reports as selected.
     */
    protected class ViewListAdapter extends BaseAdapter {

        /**
         * Read once when the adapter is built, so later data changes show only after a new adapter
         * is created.
         */
        private List<com.zalvinia.sarah.data.View> items = Utils.data().getViews();

        private ViewListSelectionChecker selectionChecker;

        public ViewListAdapter(ViewListSelectionChecker selectionChecker) {
            this.selectionChecker = selectionChecker;
        }

        public List<com.zalvinia.sarah.data.View> getItems() {
            return items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public com.zalvinia.sarah.data.View getItem(int i) {
            return this.items.get(i);
        }

        /**
         * Every row reports id 0, so rows are told apart by position only.
         */
        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public android.view.View getView(int i, android.view.View view, ViewGroup viewGroup) {

            View v = getSarahActivity().getReusableView(view, R.layout.view_list_item, viewGroup);
            com.zalvinia.sarah.data.View flow = getItem(i);

            TextView label = v.findViewById(R.id.label);
            label.setText(flow.getTitle());
            // Selected rows get a flat colour background, the others the state drawable; a null
            // checker leaves every row unselected.
            v.setBackgroundResource(selectionChecker != null && selectionChecker.isSelected(flow) ?
                    R.color.greyishBrownSeven :
                    R.drawable.view_list_item_states);

            return v;
        }

    }

    /**
     * Lists the devices attached to one service type, in the order of that service status's device
     * id list.
     */
    protected class DeviceListAdapter extends BaseAdapter {

        private List<Device> items = new ArrayList<>();

        private DeviceListSelectionChecker selectionChecker;

        /**
         * When the service, its status or its id list is missing, items stays the empty list and
         * the adapter shows no rows.
         */
        public DeviceListAdapter(String serviceType, DeviceListSelectionChecker selectionChecker) {
            Service service = Utils.data().getService(serviceType);
            if (service != null) {
                ServiceStatus serviceStatus = service.getStatus();
                if (serviceStatus != null) {
                    List<Integer> deviceIds = serviceStatus.getDevices();
                    if (deviceIds != null) {
                        List<Device> devices = new ArrayList<>();
                        // Ids with no matching device in the store are skipped, so the row count
                        // can be smaller than the id count.
                        for (Integer deviceId : deviceIds) {
                            Device device = Utils.data().getDevice(deviceId);
                            if (device != null) {
                                devices.add(device);
                            }
                        }
                        items = devices;
                    }
                }
            }
            this.selectionChecker = selectionChecker;
        }

        public List<Device> getItems() {
            return items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Device getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public android.view.View getView(int i, android.view.View view, ViewGroup viewGroup) {

            View v = getSarahActivity().getReusableView(view, R.layout.view_list_item, viewGroup);
            Device device = getItem(i);

            TextView label = v.findViewById(R.id.label);
            label.setText(device.getTitle());
            v.setBackgroundResource(selectionChecker != null && selectionChecker.isSelected(device) ?
                    R.color.greyishBrownSeven :
                    R.drawable.view_list_item_states);

            return v;
        }

    }

    /**
     * Callbacks that decide which rows the adapters draw as selected.
     */
    public interface DeviceListSelectionChecker {
        boolean isSelected(Device device);
    }

    public interface ViewListSelectionChecker {
        boolean isSelected(com.zalvinia.sarah.data.View view);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // clear the support library's cached child fragment manager so a re-attach gets a fresh one
        if (sChildFragmentManagerField != null) {
            // Any reflection failure is logged and the detach still completes.
            try {
                sChildFragmentManagerField.set(this, null);
            } catch (Exception e) {
                SarahLog.e(TAG, "Error setting mChildFragmentManager field", e);
            }
        }
    }
}
