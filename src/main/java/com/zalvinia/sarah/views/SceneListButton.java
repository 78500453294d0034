/*
 * Shows a card for one scene or automation that flips between a front face and a back face listing
 * a run's lines. The factory methods build a button or rebind an existing one through bind, which
 * stores the scene, favorite and activator that the click handlers read later. A tap on the front
 * clears the old lines and hands the scene and this button to the activator. The activator's
 * SceneEventListener calls then fill backItems with tagged lines and may flip the card through
 * sceneActivated. backVisible changes only in showBack, and edit mode (availableForDeletion)
 * blocks the flip and closes an open back.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Favorite;
import com.zalvinia.sarah.utils.SceneManager;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;

import java.util.List;

/**
 * Button of a scene or automation. A tap hands the scene to the SceneActivator, which reports the
 * run back through the SceneEventListener methods: the button then turns to its back side, a
 * scrollable list of the commands with their results. A tap on the back turns it round again.
 * In edit mode the front shows a delete icon, a settings icon and the drag handle (top right).
 */
public class SceneListButton extends FrameLayout implements SceneManager.SceneEventListener {

    /**
     * The small modes get a fixed tile size, and the two automation modes get the active colour.
     * The reuse factories reuse only buttons of the same mode.
     */
    public enum MODE {
        SCENE,
        AUTOMATION,
        SMALL_SCENE,
        SMALL_AUTOMATION
    }

    public interface DeletionListener {
        void onDelete(SceneListButton button);

        /**
         * The back side was closed.
         */
        void onCollapse(SceneListButton button);
    }

    private Action scene;
    private Favorite favorite;
    private MODE mode;
    private SceneManager.SceneActivator sceneActivator;
    private DeletionListener deletionListener;
    private boolean availableForDeletion;
    private boolean backVisible;

    private final View front;
    private final View back;
    private final LinearLayout backItems;
    private final ImageView iconView;
    private final TextView titleView;
    private final View deleteIcon;
    private final View settingsIcon;
    private final View dragIcon;

    /**
     * Private, so every button is created through a factory and is bound before use.
     */
    private SceneListButton(Context context, MODE mode) {
        super(context);
        this.mode = mode;
        LayoutInflater.from(context).inflate(R.layout.scene_list_button, this, true);
        front = findViewById(R.id.sceneFront);
        back = findViewById(R.id.sceneBack);
        backItems = findViewById(R.id.sceneBackItems);
        iconView = findViewById(R.id.sceneIcon);
        titleView = findViewById(R.id.sceneTitle);
        deleteIcon = findViewById(R.id.deleteIcon);
        settingsIcon = findViewById(R.id.settings);
        dragIcon = findViewById(R.id.drag);

        // Grid buttons fill their (square) cell; small buttons have a fixed square size.
        if (mode == MODE.SMALL_SCENE || mode == MODE.SMALL_AUTOMATION) {
            int size = getResources().getDimensionPixelSize(R.dimen.tablet_favorite_tile_width);
            setLayoutParams(new ViewGroup.LayoutParams(size, size));
        } else {
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        front.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                activate();
            }
        });
        // The item list fills the back (fillViewport), so a tap anywhere on it turns the button.
        backItems.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showBack(false);
            }
        });
        deleteIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (deletionListener != null) {
                    deletionListener.onDelete(SceneListButton.this);
                }
            }
        });
        settingsIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (sceneActivator != null && scene != null) {
                    sceneActivator.openSettings(scene);
                }
            }
        });
    }

    public static SceneListButton createForScene(Action scene, MODE mode, SceneManager.SceneActivator sceneActivator, Context context) {
        SceneListButton button = new SceneListButton(context, mode);
        button.bind(scene, null, sceneActivator);
        return button;
    }

    public static SceneListButton createForFavorite(Favorite favorite, MODE mode, SceneManager.SceneActivator sceneActivator, Context context) {
        SceneListButton button = new SceneListButton(context, mode);
        // Looks up the favorite's scene by its action id; bind also accepts a null scene.
        button.bind(Utils.data().getAction(favorite.getActionId()), favorite, sceneActivator);
        return button;
    }

    /**
     * Binds an existing button to the scene, so a run shown on its back stays visible; a button of
     * another mode (or none) is replaced by a new one.
     */
    public static SceneListButton reuseForScene(SceneListButton button, Action scene, MODE mode, SceneManager.SceneActivator sceneActivator, Context context) {
        if (button == null || button.mode != mode) {
            return createForScene(scene, mode, sceneActivator, context);
        }
        // bind never touches back or backItems, so an open back face and its lines survive the
        // rebind.
        button.bind(scene, null, sceneActivator);
        return button;
    }

    public static SceneListButton reuseForFavorite(SceneListButton button, Favorite favorite, MODE mode, SceneManager.SceneActivator sceneActivator, Context context) {
        if (button == null || button.mode != mode) {
            return createForFavorite(favorite, mode, sceneActivator, context);
        }
        button.bind(Utils.data().getAction(favorite.getActionId()), favorite, sceneActivator);
        return button;
    }

    private void bind(Action scene, Favorite favorite, SceneManager.SceneActivator sceneActivator) {
        this.scene = scene;
        this.favorite = favorite;
        this.sceneActivator = sceneActivator;

        // Title precedence: the favorite's own title, then the scene's title, then an empty
        // string.
        String title = favorite != null && favorite.getTitle() != null ? favorite.getTitle()
                : scene != null ? scene.getTitle() : "";
        titleView.setText(title);

        // An icon id of 0, or no scene, shows the placeholder. Any other icon is loaded into a
        // square of action_icon_size, keeping its aspect.
        int icon = scene != null ? scene.getIcon() : 0;
        if (icon != 0) {
            int size = getResources().getDimensionPixelSize(R.dimen.action_icon_size);
            UI.loadImageKeepAspect(icon, size, size, iconView);
        } else {
            iconView.setImageResource(R.drawable.icn_scenes_noicon);
        }
        // Re-evaluated on every bind, so a reused button shows the new scene's active state.
        updateActiveLook();
    }

    private boolean isAutomation() {
        return mode == MODE.AUTOMATION || mode == MODE.SMALL_AUTOMATION;
    }

    /**
     * Automations show whether they are switched on: blue when active.
     */
    private void updateActiveLook() {
        if (isAutomation() && scene != null && scene.isActive()) {
            front.setBackgroundColor(UI.getColor(getContext(), R.color.brightBlue));
        } else {
            front.setBackgroundResource(R.drawable.view_list_item_states);
        }
    }

    private void activate() {
        // An unbound button ignores taps.
        if (scene == null || sceneActivator == null) {
            return;
        }
        // The activator may add the lines before it reports sceneActivated, so the old run is
        // cleared first.
        backItems.removeAllViews();
        // Passing this button means the run's addItem, updateItem and sceneActivated calls arrive
        // here.
        sceneActivator.activateScene(scene, this);
        // Automation activators switch the automation on or off right away.
        updateActiveLook();
    }

    private void showBack(boolean show) {
        boolean wasVisible = backVisible;
        backVisible = show;
        back.setVisibility(show ? VISIBLE : GONE);
        // The front becomes INVISIBLE rather than GONE, so FrameLayout still measures it and the
        // card keeps the front's size while the back is shown.
        front.setVisibility(show ? INVISIBLE : VISIBLE);
        if (show) {
            ((android.widget.ScrollView) back).scrollTo(0, 0);
        } else if (wasVisible && deletionListener != null) {
            deletionListener.onCollapse(this);
        }
    }

    public Action getScene() {
        return scene;
    }

    public Favorite getFavorite() {
        return favorite;
    }

    public boolean isBackVisible() {
        return backVisible;
    }

    /**
     * The draggers move buttons by translation only, so a button never leaves its slot while
     * it is dragged.
     */
    public boolean isFloating() {
        return false;
    }

    /**
     * Hidden scenes are left out outside edit mode.
     */
    public boolean isHidden() {
        return scene != null && scene.isHidden();
    }

    public void setDeletionListener(DeletionListener deletionListener) {
        this.deletionListener = deletionListener;
    }

    /**
     * Edit mode: shows the delete, settings and drag handles and turns a shown back round.
     */
    public void setAvailableForDeletion(boolean available) {
        availableForDeletion = available;
        int visibility = available ? VISIBLE : GONE;
        deleteIcon.setVisibility(visibility);
        settingsIcon.setVisibility(visibility);
        dragIcon.setVisibility(visibility);
        if (available && backVisible) {
            showBack(false);
        }
    }

    // SceneEventListener: the activator's report of a run ------------------------------------

    @Override
    public void sceneActivated(boolean isActive) {
        // In edit mode a run does not flip the card, and false never hides a back that is already
        // open.
        if (isActive && !availableForDeletion) {
            showBack(true);
        }
    }

    @Override
    public void addItem(int index, List<String> values, String label) {
        View item = LayoutInflater.from(getContext()).inflate(R.layout.scene_list_button_item, backItems, false);
        // The tag is the boxed index, and updateItem looks lines up by an equal tag. Indexes
        // should therefore be unique within a run; with duplicates, only the first matching line
        // is updated.
        item.setTag(index);
        setItemTexts(item, values, label);
        backItems.addView(item);
    }

    /**
     * @param iconResId result icon (drawable id) that replaces the spinner; 0 keeps the spinner
     * @param withAnim  fades the line in, to point at it (used for failed commands)
     */
    @Override
    public void updateItem(int index, int iconResId, List<String> values, String label, boolean withAnim) {
        View item = backItems.findViewWithTag(index);
        // Indexes with no line, for example lines cleared by a newer run, are ignored.
        if (item == null) {
            return;
        }
        setItemTexts(item, values, label);
        if (iconResId != 0) {
            // The result icon takes the spinner's place. With an icon id of 0, neither view is
            // changed.
            item.findViewById(R.id.sceneItemProgress).setVisibility(GONE);
            ImageView icon = item.findViewById(R.id.sceneItemIcon);
            icon.setImageResource(iconResId);
            icon.setVisibility(VISIBLE);
        }
        if (withAnim) {
            // The line starts fully transparent and fades in over 400 ms.
            item.setAlpha(0f);
            item.animate().alpha(1f).setDuration(400).start();
        }
    }

    /**
     * Adds the summary line of a finished run: an icon (drawable id, 0 for none) and a text.
     */
    @Override
    public void addFinalItem(int iconResId, String label) {
        // When there is neither an icon nor a text, no summary line is added.
        if (iconResId == 0 && TextUtils.isEmpty(label)) {
            return;
        }
        View item = LayoutInflater.from(getContext()).inflate(R.layout.scene_list_button_item, backItems, false);
        // The summary line has no tag, so updateItem never reaches it. The null values hide its
        // location text.
        setItemTexts(item, null, label);
        // The run is finished, so the spinner is hidden even when there is no icon.
        item.findViewById(R.id.sceneItemProgress).setVisibility(GONE);
        ImageView icon = item.findViewById(R.id.sceneItemIcon);
        if (iconResId != 0) {
            icon.setImageResource(iconResId);
            icon.setVisibility(VISIBLE);
        }
        backItems.addView(item);
    }

    private static void setItemTexts(View item, List<String> values, String label) {
        TextView location = item.findViewById(R.id.sceneItemLocation);
        if (values != null && !values.isEmpty()) {
            // For example, values "Ground floor" and "Kitchen" show as "Ground floor / Kitchen".
            location.setText(TextUtils.join(" / ", values));
            location.setVisibility(VISIBLE);
        } else {
            location.setVisibility(GONE);
        }
        TextView text = item.findViewById(R.id.sceneItemLabel);
        // A null or empty label hides the label view instead of leaving a blank row.
        if (!TextUtils.isEmpty(label)) {
            text.setText(label);
            text.setVisibility(VISIBLE);
        } else {
            text.setVisibility(GONE);
        }
    }
}
