/*
 * Shows scenes, the actions with mood visibility, as a grid of buttons, and lets the user add,
 * edit or delete them. In edit mode the add button shows and grid buttons can be deleted; adding
 * asks for a name, sends a new mood action to the backend and waits under a timeout. When the
 * correlated status response returns the new action's id, the local Action gets that id, becomes
 * the activity's current action, and the scene editor opens as a page in portrait or as a dialog
 * in landscape. Any update response that changes or deletes actions rebuilds the grid through
 * loadScenes.
 */
package com.zalvinia.sarah.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.dialogs.EditSceneDialogFragment;
import com.zalvinia.sarah.dialogs.InputDialogFragment;
import com.zalvinia.sarah.utils.SceneManager;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.FancyGridLayout;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SceneListButton;

import java.util.HashMap;
import java.util.List;

public class ScenesFragment extends ActionsContainingFragment {

    /**
     * Toggled by the edit button; read by isEditMode and applied to the views in updateEditMode.
     */
    private boolean editMode = false;

    private ImageButton btnAdd;
    private SarahButton btnEdit;

    private FancyGridLayout fgl;

    private SceneManager sceneManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.scenes_fragment, container, false);

        setupDemoModeIndicator(v);

        btnAdd = v.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                addScene();
            }
        });

        btnEdit = v.findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                editMode = !editMode;
                updateEditMode();
            }
        });

        fgl = v.findViewById(R.id.fancy_grid_layout);

        // Must exist before loadScenes runs, since loadScenes does nothing while sceneManager is
        // null.
        sceneManager = new SceneManager(sceneActivator);

        loadScenes();

        return v;
    }

    @Override
    public boolean isEditMode() {
        return editMode;
    }

    private void updateEditMode() {
        // Skipped when the fragment is not attached, since getString needs a context.
        if (isAdded()) {
            btnAdd.setVisibility(editMode ? View.VISIBLE : View.GONE);
            btnEdit.setText(getString(editMode ? R.string.GENERAL_BTN_DONE : R.string.MENU_DEVICES_EDIT));
            fgl.setAllButtonsAvailableForDeletion(editMode);
        }
    }

    @Override
    protected void loadScenes() {
        // Also called from messageArrived, so it rebuilds the grid from current data each time.
        if (sceneManager != null) {
            sceneManager.clear();
            List<Action> scenes = Utils.data().getActions();
            for (Action scene : scenes) {
                if (scene.hasVisibility(Action.VISIBILITY_MOODS)) {
                    sceneManager.addScene(scene);
                }
            }

            // Existing buttons are indexed by scene id so scenes that still exist keep their
            // button views after the grid is cleared.
            HashMap<Integer, SceneListButton> oldButtons = new HashMap<>();

            for (int i = 0; i < fgl.getChildCount(); i++) {
                View child = fgl.getChildAt(i);
                if (child instanceof SceneListButton) {
                    SceneListButton oldButton = (SceneListButton) child;
                    oldButtons.put(oldButton.getScene().getId(), oldButton);
                }
            }

            fgl.clear();

            fgl.setSceneActivator(sceneManager.getSceneActivator());

            for (Action scene : sceneManager) {
                if (oldButtons.containsKey(scene.getId())) {
                    fgl.reuseButtonForScene(scene, SceneListButton.MODE.SCENE, oldButtons.get(scene.getId()));
                } else {
                    fgl.createButtonForScene(scene, SceneListButton.MODE.SCENE);
                }
            }
            // Run after the rebuild so new and reused buttons pick up the current deletion state.
            updateEditMode();
            fgl.updateVisibleButtons();
        }
    }

    private void addScene() {
        // The entered name becomes the new scene's title.
        InputDialogFragment dialogFragment = InputDialogFragment.newInstance(getContext(), R.string.SCENE_CREATION_TITLE, R.string.SCENE_CREATION_MESSAGE, R.string.GENERAL_BTN_CANCEL, R.string.GENERAL_BTN_OK, R.string.AUDIO_OUTPUT_GROUP_NEW_NAME);
        dialogFragment.setListener(new InputDialogFragment.Listener() {
            @Override
            public void textEntered(String text) {
                // The action is kept in a field because the id arrives later in messageArrived and
                // is set on this same object.
                action = new Action();
                action.setTitle(text);
                action.setType(Action.ACTION_TYPE_MOOD);
                modifyActionMessage = Sarah.getInstance().addAction(action);
                setupTimeout();
            }
        });
        dialogFragment.show(getFragmentManager(), InputDialogFragment.class.getSimpleName());
    }

    /**
     * Scene being created; only its title and type are set until the response supplies its id.
     */
    private Action action;

    /**
     * Pending addAction request; cleared on a correlated response or on timeout, and the timeout
     * only fires while the same correlation id is still pending.
     */
    private Message modifyActionMessage;

    @Override
    protected void showWait() {
        showWaitA();
    }

    @Override
    protected void hideWait() {
        hideWaitA();
    }

    private void setupTimeout() {
        // No wait state or timer starts when the backend returned no message.
        if (modifyActionMessage != null) {
            showWait();
            final String correlationId = modifyActionMessage.getCorrelationId();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (modifyActionMessage != null && modifyActionMessage.getCorrelationId().equals(correlationId)) {
                        hideWait();
                        modifyActionMessage = null;
                        showMessage(R.string.GENERAL_ERROR_TITLE, R.string.GENERAL_REQUEST_TIMEOUT);
                    }
                }
            }, Constants.SET_ACTION_TIMEOUT);
        }
    }

    @Override
    public void messageArrived(Message message) {
        super.messageArrived(message);

        // Only replies to the pending addAction are handled here; an error reply just clears the
        // request and hides the wait.
        if (message.isCorrelated(modifyActionMessage)) {
            if (!message.isError()) {
                // Correlated replies that are not status responses leave the request pending, so
                // the timeout can still fire.
                if (message.isStatusResponse()) {
                    modifyActionMessage = null;
                    hideWait();
                    if (message.getData() instanceof Updates) {
                        Updates updates = (Updates) message.getData();
                        if (updates.getActions() != null && updates.getActions().size() > 0) {
                            // The id is taken from the first returned action; an Updates without
                            // actions clears the wait but opens no editor.
                            Action updated = updates.getActions().get(0);
                            action.setId(updated.getId());
                            getSarahActivity().setAction(action);
                            if (UI.isPortrait(getContext())) {
                                EditSceneFragment fragment = new EditSceneFragment();
                                getSarahActivity().pushFragment(fragment, false);
                            } else {
                                EditSceneDialogFragment dialogFragment = new EditSceneDialogFragment();
                                dialogFragment.show(getChildFragmentManager(), EditSceneDialogFragment.class.getName());
                            }
                        }
                    }
                }
            } else {
                modifyActionMessage = null;
                hideWait();
            }
        }

        // Runs for every message, correlated or not, so changes made elsewhere also refresh the
        // grid.
        if (message.isUpdateResponse() && message.getData() instanceof Updates) {
            Updates updates = (Updates) message.getData();
            if ((updates.getActions() != null && updates.getActions().size() > 0) ||
                    (updates.getActionsDeleted() != null && updates.getActionsDeleted().size() > 0)) {
                loadScenes();
            }
        }
    }

}
