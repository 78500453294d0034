/*
 * A floating popup that offers three climate modes plus rename and delete, and is placed beside an
 * anchor view with one of three arrows. init inflates the layout, wires every option to the
 * Listener and starts the popup hidden. show stores the listener, works out where the anchor sits
 * in content coordinates, and picks the side with enough room. It then sets the popup's margins in
 * its parent and marks the current mode without calling back. Choosing a mode highlights it and
 * reports it through Listener.setMode.
 */
package com.zalvinia.sarah.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.UI;

public class ClimatePopupView extends RelativeLayout {

    private static final String TAG = "ClimatePopupView";
    private View viewToFollow;
    CheckBox ecoComfortCheckbox;
    CheckBox kuhlCheckBox;
    CheckBox nachCheckBox;

    TextView ecoComfortTextView;
    TextView kuhlTextView;
    TextView nachtTextView;

    private View topArrow;
    private View bottomArrow;

    private View rightArrow;
    private Listener listener;

    /**
     * Callbacks the host receives for a chosen mode profile and for the rename and delete options.
     */
    public interface Listener {
        void setMode(int mode);

        void rename();

        void delete();
    }

    public ClimatePopupView(Context context) {
        super(context);
        init(context);
    }

    public ClimatePopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ClimatePopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Called by every constructor. It ends hidden with INVISIBLE rather than GONE, so the popup
     * still takes part in layout and getHeight and getWidth hold real sizes when show runs.
     */
    public void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.climate_popup, this, true);

        topArrow = findViewById(R.id.upArrow);
        rightArrow = findViewById(R.id.rightArrow);
        bottomArrow = findViewById(R.id.downArrow);


        // Rename and delete are forwarded only when a listener has been set, which normally
        // happens in show.
        findViewById(R.id.renameOption).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (listener != null) {
                    listener.rename();
                }
            }
        });

        findViewById(R.id.deleteOption).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (listener != null) {
                    listener.delete();
                }
            }
        });

        ecoComfortCheckbox = findViewById(R.id.modeEcoComfortCheckbox);
        kuhlCheckBox = findViewById(R.id.modeKuhlCheckbox);
        nachCheckBox = findViewById(R.id.modeNachtCheckbox);

        ecoComfortTextView = findViewById(R.id.modeEcoComfortLabel);
        kuhlTextView = findViewById(R.id.modeKuhltLabel);
        nachtTextView = findViewById(R.id.modeNachtLabel);


        // The eco/comfort option always reports CLIMATE_PROFILE_COMFORT, even though ECO also
        // lights it up in selectedMode.
        ecoComfortTextView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                selectedMode(Constants.CLIMATE_PROFILE_COMFORT, true);
            }
        });
        kuhlTextView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                selectedMode(Constants.CLIMATE_PROFILE_COOL, true);
            }
        });
        nachtTextView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                selectedMode(Constants.CLIMATE_PROFILE_NIGHT, true);
            }
        });
        hide();

    }

    /**
     * ECO and COMFORT share one option, so either of them highlights it. For example, with mode
     * NIGHT only the night label turns bright blue and only its checkbox is checked.
     * informlistener is false when show restores the current mode, so opening the popup does not
     * fire setMode.
     */
    private void selectedMode(int mode, boolean informlistener) {
        ecoComfortTextView.setTextColor(UI.getColor(getContext(), (mode == Constants.CLIMATE_PROFILE_COMFORT || mode == Constants.CLIMATE_PROFILE_ECO) ? R.color.brightBlue : R.color.black));
        kuhlTextView.setTextColor(UI.getColor(getContext(), mode == Constants.CLIMATE_PROFILE_COOL ? R.color.brightBlue : R.color.black));
        nachtTextView.setTextColor(UI.getColor(getContext(), mode == Constants.CLIMATE_PROFILE_NIGHT ? R.color.brightBlue : R.color.black));

        ecoComfortCheckbox.setChecked((mode == Constants.CLIMATE_PROFILE_COMFORT || mode == Constants.CLIMATE_PROFILE_ECO));
        kuhlCheckBox.setChecked((mode == Constants.CLIMATE_PROFILE_COOL));
        nachCheckBox.setChecked((mode == Constants.CLIMATE_PROFILE_NIGHT));

        if (informlistener && listener != null) {
            listener.setMode(mode);
        }

    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Looks up the platform's status_bar_height dimen by name and returns 0 when the identifier is
     * not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * getLocationOnScreen gives a position that includes the status bar. Subtracting its height
     * moves the anchor's y into the same frame as the content view whose height is used below.
     */
    public void show(View v, Listener listener, int mode, Activity a) {
        setListener(listener);
        viewToFollow = v;
        View content = a.getWindow().findViewById(android.R.id.content);

        int[] pos = new int[2];
        v.getLocationOnScreen(pos);
        int top = getStatusBarHeight();

        pos[1] = pos[1] - top;


        SarahLog.d(TAG, "LOCATION OF REF VIEW " + pos[0] + "   " + pos[1] + "  getTop " + getStatusBarHeight());
        // The cast requires the parent to be a RelativeLayout, because the popup is placed purely
        // through its margins.
        final LayoutParams lp = (LayoutParams) getLayoutParams();
        topArrow.setVisibility(INVISIBLE);
        rightArrow.setVisibility(INVISIBLE);
        bottomArrow.setVisibility(INVISIBLE);
        int dialogHeight = getHeight();
        // Free space below the anchor is the content height minus 44dp minus the anchor's top.
        // This is compared against the popup's current height.
        int freeSpaceAtTheBottom = content.getHeight() - (int) convertDpToPixel(44) - pos[1];
        int freeSpaceAtTheTop = pos[1];

        SarahLog.d(TAG, "dialogHeight " + dialogHeight + "  freeSpaceAtTheBottom " + freeSpaceAtTheBottom + "   ");

        //prefer bottom
        if (freeSpaceAtTheBottom > dialogHeight) {
            topArrow.setVisibility(View.VISIBLE);
            // The popup sits under the anchor, overlapping it by 15dp so that the top arrow meets
            // the anchor. Its left edge is 150dp left of the anchor's horizontal center. At
            // densityDpi 320, 150dp is 300px, so an anchor at x=100 that is 80px wide gives a
            // leftMargin of -160.
            lp.topMargin = pos[1] + v.getHeight() - (int) convertDpToPixel(15);
            lp.leftMargin = pos[0] + (v.getWidth() / 2) - (int) convertDpToPixel(150);

            SarahLog.d(TAG, "bottom " + lp.topMargin + "  " + lp.leftMargin);
        } else if (freeSpaceAtTheTop > dialogHeight) { //orientate on top
            bottomArrow.setVisibility(View.VISIBLE);
            // The popup's bottom edge is placed at the anchor's top, so the bottom arrow points
            // down at it.
            lp.topMargin = pos[1] - getHeight();
            lp.leftMargin = pos[0] + (v.getWidth() / 2) - (int) convertDpToPixel(150);
            SarahLog.d(TAG, "top " + lp.topMargin + "  " + lp.leftMargin);
        } else {//on right
            rightArrow.setVisibility(View.VISIBLE);
            // When neither vertical side fits, the popup is placed fully to the left of the
            // anchor, with its right edge at the anchor's x. It is centered vertically on the
            // anchor's height minus 30dp.
            lp.topMargin = pos[1] + ((v.getHeight() - (int) convertDpToPixel(30)) / 2) - getHeight() / 2;
            lp.leftMargin = pos[0] - getWidth();

            SarahLog.d(TAG, "right " + lp.topMargin + "  " + lp.leftMargin);

        }
        setLayoutParams(lp);
        // Restores the highlight for the current mode before the popup becomes visible, without
        // calling back.
        selectedMode(mode, false);
        setVisibility(VISIBLE);

    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Scales by densityDpi divided by 160. For example, at 320 dpi the factor is 2.0, so 44dp
     * becomes 88px.
     */
    public float convertDpToPixel(float dp) {
        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }


    /**
     * A host-side contract for showing and hiding this popup and related controls.
     */
    public interface Provider {
        void showPopup(View ref, ClimatePopupView.Listener listener, int selected, Activity activity);

        void showMoreButtonPopup();

        void hidePopup();

        void selectDayOfWeek(int i);
    }
}
