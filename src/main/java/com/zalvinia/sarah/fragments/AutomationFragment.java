/*
 * Lists the automation actions as buttons in a grid and lets the user switch them on and off,
 * reorder, delete and create them, and open their editor. loadAutomations pulls actions from
 * Utils.data(), keeps those with automation visibility, feeds them to a SceneManager and rebuilds
 * the grid. Grid gestures come back through AutomationActivator, which sends requests via Sarah
 * and stores the returned Message. messageArrived matches replies by correlation, reloads the list
 * and hides the wait indicator, while a timer clears any request still pending after
 * Constants.SET_ACTION_TIMEOUT. Creating an automation takes a name, sends addAction, and opens
 * the editor once a successful status reply carries the new id.
 */
package com.zalvinia.sarah.fragments;

import android.content.DialogInterface;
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
import com.zalvinia.sarah.data.Command;
import com.zalvinia.sarah.data.Condition;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Updates;
import com.zalvinia.sarah.dialogs.EditAutomationDialogFragment;
import com.zalvinia.sarah.dialogs.InputDialogFragment;
import com.zalvinia.sarah.utils.SceneManager;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.FancyGridLayout;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SceneListButton;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AutomationFragment extends SarahFragment {
	private ImageButton btnBack;
	private ImageButton btnAdd;
	private SarahButton btnEdit;
	/**
	 * Pending add or delete request; non-null means a reply is outstanding. It is cleared on
	 * reply, error or timeout, and deleteScene refuses a new request while it is set.
	 */
	private Message modifyActionMessage;
	/**
	 * Pending sort-order request from moveScene, tracked apart from add/delete so the two can
	 * overlap.
	 */
	private Message modifyScenesMessage;
	private FancyGridLayout fgl;
	private SceneManager sceneManager;
	/**
	 * Action being created by addScene; it receives the server id once the add succeeds and is
	 * handed to the editor.
	 */
	private Action action;
	/**
	 * True only for a creation request, so only its reply opens the editor; deleteScene sets it
	 * false.
	 */
	private boolean newAction;
	private boolean editMode = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.automation_fragment, container, false);
		setupDemoModeIndicator(view);
		btnBack = view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				getSarahActivity().popFragment(AutomationFragment.this, true);
			}
			
		});

		btnAdd = view.findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				addScene();
			}
		});

		btnEdit = view.findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				editMode = !editMode;
				updateEditMode();
			}
		});

		fgl = view.findViewById(R.id.fancy_grid_layout);
		
		// The activator's callbacks are how grid buttons trigger toggling, editing, reordering and
		// deleting in this fragment.
		sceneManager = new SceneManager(new AutomationActivator());
		loadAutomations();

		return view;
	}
	
	private void updateEditMode() {
		// getString needs an attached context, and this also runs from loadAutomations after
		// backend replies, which may come after detachment.
		if (isAdded()) {
			btnBack.setVisibility(editMode ? View.GONE : View.VISIBLE);
			btnAdd.setVisibility(editMode ? View.VISIBLE : View.GONE);
			btnEdit.setText(getString(editMode ? R.string.GENERAL_BTN_DONE : R.string.MENU_DEVICES_EDIT));
			fgl.setAllButtonsAvailableForDeletion(editMode);
		}
	}
	
	private void loadAutomations() {
		sceneManager.clear();
		List<Action> scenes = Utils.data().getActions();
		for (Action scene: scenes) {
			// only actions visible as automations
			if (scene.hasVisibility(Action.VISIBILITY_AUTOMATION)) {
				sceneManager.addScene(scene);
			}
		}
		
		// save all buttons
		HashMap<Integer, SceneListButton> oldButtons = new HashMap<Integer, SceneListButton>();
		for (int i=0; i<fgl.getChildCount(); i++) {
			View v = fgl.getChildAt(i);
			if (v instanceof SceneListButton) {
				SceneListButton slb = (SceneListButton)v;
				oldButtons.put(slb.getScene().getId(), slb);
			}
		}
		
		// Clearing is safe because the old buttons are still held in oldButtons for reuse.
		fgl.clear();
		fgl.setSceneActivator(sceneManager.getSceneActivator());
		for (Action scene : sceneManager) {
			if (oldButtons.containsKey(scene.getId())) {
				fgl.reuseButtonForScene(scene, SceneListButton.MODE.AUTOMATION, oldButtons.get(scene.getId()));
			} else {
				fgl.createButtonForScene(scene, SceneListButton.MODE.AUTOMATION);
			}
		}
		
		// Applies the current edit mode to the rebuilt buttons.
		updateEditMode();
		fgl.updateVisibleButtons();
	}
	
	@Override
	public void messageArrived(Message message) {
		// did something change?
		if (message.isCorrelated(modifyScenesMessage)) {
			if (!message.isError()) {
				loadAutomations();
			}
			modifyScenesMessage = null;
			hideWait();
		} else if (message.isCorrelated(modifyActionMessage)) {
			if (!message.isError()) {
				loadAutomations();
				// Only a status response opens the editor; other successful correlated replies
				// reload but keep the wait indicator and pending request.
				if (message.isStatusResponse()) {
					// we got a successful status response for our action modification.
					// that means that now we can host the server result in our action object.
					// we now need to open the action edit screen!
					modifyActionMessage = null;
					hideWait();
					
					// open the edit screen
					if (message.getData() instanceof Updates) {
						Updates updates = (Updates)message.getData();
						// The new id is taken from the first returned action; a delete reply has
						// newAction false and so never opens the editor.
						if (newAction && updates.getActions() != null && updates.getActions().size()>0) {
							Action action = updates.getActions().get(0);
							this.action.setId(action.getId());
							getSarahActivity().setAction(newAction ? this.action : null);
							
							// push new fragment for editing the action
							if (UI.isPortrait(getContext())) {
								EditAutomationFragment efmt = new EditAutomationFragment();
								getSarahActivity().pushFragment(efmt, false);
							} else {
								EditAutomationDialogFragment efmt = new EditAutomationDialogFragment();
								efmt.show(getChildFragmentManager(), EditAutomationDialogFragment.class.getName());
							}
						}
					}
				}
			} else {
				// Failed request: drop the pending state without reloading.
				modifyActionMessage = null;
				hideWait();
			}
		}
		
		// reload when actions were changed or deleted
		if (message.isUpdateResponse() && message.getData() instanceof Updates) {
			Updates update = (Updates)message.getData();
			if ((update.getActions() != null && update.getActions().size()>0) || (update.getActionsDeleted() != null && update.getActionsDeleted().size()>0)) {
				loadAutomations();
			}
		}
	}
	
	private void addScene() {
		// Asks for a name; the listener fires only when text is entered, so cancelling sends
		// nothing.
		InputDialogFragment dialog = InputDialogFragment.newInstance(getContext(), R.string.AUTOMATION_CREATION_TITLE, R.string.AUTOMATION_CREATION_MESSAGE, R.string.GENERAL_BTN_CANCEL, R.string.GENERAL_BTN_OK, R.string.AUDIO_OUTPUT_GROUP_NEW_NAME);
		dialog.setListener(new InputDialogFragment.Listener() {
			@Override
			public void textEntered(String text) {
				action = new Action();
				action.setTitle(text);
				action.setType(Action.ACTION_TYPE_AUTOMATION);
				newAction = true;
				// Keeps the returned message so messageArrived and setupTimeout can match the
				// reply by correlation.
				modifyActionMessage = Sarah.getInstance().addAction(action);
				setupTimeout();
			}
		});
		dialog.show(getFragmentManager(), InputDialogFragment.class.getSimpleName());
	}
	
	@Override
	protected void showWait() {
		showWaitA();
	}
	
	@Override
	protected void hideWait() {
		hideWaitA();
	}
	
	/**
	 * The correlation id is captured so a timer left from an earlier request cannot cancel a newer
	 * one; if the reply already cleared the field, the timer does nothing.
	 */
	private void setupTimeout() {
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
	
	/**
	 * Same timeout scheme as setupTimeout, but for the sort-order request in modifyScenesMessage.
	 */
	private void setupTimeoutScenes() {
		if (modifyScenesMessage != null) {
			showWait();
			final String correlationId = modifyScenesMessage.getCorrelationId();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (modifyScenesMessage != null && modifyScenesMessage.getCorrelationId().equals(correlationId)) {
						hideWait();
						modifyScenesMessage = null;
						showMessage(R.string.GENERAL_ERROR_TITLE, R.string.GENERAL_REQUEST_TIMEOUT);
					}
				}
			}, Constants.SET_ACTION_TIMEOUT);
		}
	}

	@Override
	public void onShow() {
		// make sure list of automations is up to date
		if (sceneManager != null) {
			loadAutomations();
		}
	}
	
	/**
	 * Class that will take care of switching actions on & off
	 *
	 */
	private class AutomationActivator implements SceneManager.SceneActivator {
		@Override
		public void activateScene(final Action scene, SceneManager.SceneEventListener sceneEventListener) {
			// Sends a partial Action holding only the new active flag and flips the local flag at
			// once, without waiting for a reply.
			Action toggle = new Action();
			toggle.setActive(!scene.isActive());
			Sarah.getInstance().setAction(scene.getId(), toggle);
			scene.setActive(toggle.isActive());
			// Any toggle leaves deletion mode on the buttons.
			fgl.setAllButtonsAvailableForDeletion(false);
			
			// Only switching on shows the automation's logic; switching off shows nothing more.
			if (toggle.isActive() && sceneEventListener != null) {
				// an action has been activated. we have to display the definition/logic of the scene on the ui
				sceneEventListener.sceneActivated(true);

				// Posted so the items are added in a later pass of the handler's looper, after
				// sceneActivated returns.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						// Each item is added at index counter and then updated at counter-1, the
						// same index, to set its icon.
						int counter = 1;
						List<Condition> conditions = scene.getConditions();
						
						sceneEventListener.addItem(counter++, Arrays.asList(new String[] {getString(R.string.AUTOMATION_IF)}), null);
						sceneEventListener.updateItem(counter-1, R.drawable.icn_tick_small, Arrays.asList(new String[] {getString(R.string.AUTOMATION_IF)}), null, false);
						
						if (conditions != null) {
							// Conditions with the same block form one AND group; an OR item goes
							// between consecutive differing blocks. Example: blocks 0,0,1 give IF,
							// cond1, cond2, OR, cond3. -1 means no block seen yet, so no OR comes
							// before the first group.
							int currentConditionBlockGroup = -1;
							for (Condition condition : conditions) {
								if (condition.getConditionBlock() != currentConditionBlockGroup) {
									if (currentConditionBlockGroup != -1) {
										sceneEventListener.addItem(counter++, Arrays.asList(new String[] {getString(R.string.AUTOMATION_OR)}), null);
										sceneEventListener.updateItem(counter-1, R.drawable.icn_tick_small, Arrays.asList(new String[] {getString(R.string.AUTOMATION_OR)}), null, false);
									}
									currentConditionBlockGroup = condition.getConditionBlock();
								}
								
								// Title and subtitle are joined by a newline; if both are null the
								// item text is empty.
								StringBuffer title = new StringBuffer();
								if (condition.getTitle() != null) {
									title.append(condition.getTitle());
								}
								if (condition.getSubtitle() != null) {
									if (title.length() > 0) {
										title.append("\n");
									}
									title.append(condition.getSubtitle());
								}
								
								sceneEventListener.addItem(counter++, null, title.toString());
								sceneEventListener.updateItem(counter-1, R.drawable.icn_tick_small, null, title.toString(), false);
							}
						}

						List<Command> commands = scene.getCommands();
						// THEN is always added, even when there are no commands; commands get the
						// arrow icon instead of the tick.
						sceneEventListener.addItem(counter++, Arrays.asList(new String[] {getString(R.string.AUTOMATION_THEN)}), null);
						sceneEventListener.updateItem(counter-1, R.drawable.icn_tick_small, Arrays.asList(new String[] {getString(R.string.AUTOMATION_THEN)}), null, false);
						
						if (commands != null) {
							for (Command command : commands) {
								StringBuffer title = new StringBuffer();
								if (command.getTitle() != null) {
									title.append(command.getTitle());
								}
								if (command.getSubtitle() != null) {
									if (title.length() > 0) {
										title.append("\n");
									}
									title.append(command.getSubtitle());
								}
								
								sceneEventListener.addItem(counter++, null, title.toString());
								sceneEventListener.updateItem(counter-1, R.drawable.icn_automation_rightarrow, null, title.toString(), false);
							}
						}
						
						sceneEventListener.addFinalItem(0, "");	
					}
					
				});
			}
		}

		@Override
		public void openSettings(Action scene) {
			// The activity holds the action for the editor; portrait pushes a full-screen
			// fragment, other orientations show a dialog.
			getSarahActivity().setAction(scene);
			
			if (UI.isPortrait(getContext())) {
				// push new fragment for editing the action
				EditAutomationFragment efmt = new EditAutomationFragment();
				getSarahActivity().pushFragment(efmt, false);
			} else {
				EditAutomationDialogFragment efmt = new EditAutomationDialogFragment();
				efmt.show(getChildFragmentManager(), EditAutomationDialogFragment.class.getName());
			}
		}
		
		@Override
		public void moveScene(Action scene, int newSortOrder) {
			// Sends only the new sort order; the reply, matched via modifyScenesMessage, triggers
			// a reload.
			Action toggle = new Action();
			toggle.setSortOrder(newSortOrder);
			modifyScenesMessage = Sarah.getInstance().setAction(scene.getId(), toggle);
			setupTimeoutScenes();
		}

		@Override
		public void deleteScene(final Action scene) {
			getSarahActivity().showQuestion(getString(R.string.DELETE_AUTOMATION), getString(R.string.ACTION_REMOVE_MESSAGE), R.string.GENERAL_BTN_DELETE, R.string.GENERAL_BTN_CANCEL, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletion needs the positive button and no other add/delete pending; any
					// second request made meanwhile is dropped.
					if (which == DialogInterface.BUTTON_POSITIVE && modifyActionMessage == null) {
						newAction = false;
						modifyActionMessage = Sarah.getInstance().deleteAction(scene.getId());
						setupTimeout();
					}
				}
			});
		}
	}
}
