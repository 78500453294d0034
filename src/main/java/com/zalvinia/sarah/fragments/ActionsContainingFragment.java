/*
 * Provides scene handling for fragments that list actions (scenes). The sceneActivator object
 * runs, edits, reorders and deletes scenes through the Sarah backend, and messageArrived routes
 * the backend's replies back to the right place. Running a scene first adds one row per command to
 * the scene's event listener. It then records the outgoing request in runningMessages, so that
 * correlated command and run results can update those rows. Reorder and delete share one pending
 * request in modifyScenesMessage, which is guarded by a wait indicator and a timeout. A database
 * response, or the correlated status reply, clears that request and reloads the list through the
 * subclass's loadScenes.
 */
package com.zalvinia.sarah.fragments;

import android.content.DialogInterface;
import android.os.Handler;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.Command;
import com.zalvinia.sarah.data.CommandRunResult;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.RunResult;
import com.zalvinia.sarah.dialogs.EditSceneDialogFragment;
import com.zalvinia.sarah.utils.SceneManager;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class ActionsContainingFragment extends SarahFragment {

	/**
	 * Pairs a sent run request with the scene it ran and the listener that shows its progress, so
	 * that later replies can be matched to them by correlation.
	 */
	protected class RunningMessage {
		public  Message					message;
		public  Action					scene;
		public  SceneManager.SceneEventListener listener;
	}

	protected List<RunningMessage>	runningMessages	= new ArrayList<RunningMessage>();

	protected SceneManager.SceneActivator sceneActivator = new SceneManager.SceneActivator() {
		@Override
		public void activateScene(final Action scene, final SceneManager.SceneEventListener sceneEventListener) {
			// A scene that needs confirmation runs only after the positive button is pressed. In
			// either case the listener, when present, is told whether the scene was activated.
			if (scene.requiresConfirmation())
				getSarahActivity().showQuestion(null, getString(R.string.ACTION_CONFIRM_MESSAGE), R.string.GENERAL_BTN_YES, R.string.GENERAL_BTN_NO,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											runAction(scene, sceneEventListener);
											if (sceneEventListener != null)
												sceneEventListener.sceneActivated(true);
										} else
											if (sceneEventListener != null)
												sceneEventListener.sceneActivated(false);

									}
								});
			else {
				runAction(scene, sceneEventListener);
				if (sceneEventListener != null)
					sceneEventListener.sceneActivated(true);
			}
		}

		// Adds one listener row per command, keyed by the command id, before the run request is
		// sent, so each command has a row before any result for it can arrive.
		private void runAction(final Action scene, final SceneManager.SceneEventListener sceneEventListener) {
			if (scene != null && scene.getCommands() != null) {
				for (Command c : scene.getCommands()) {

					List<String> location = new ArrayList<String>();
					String txt = c.getTitle();

					// Location is the parent area title followed by the area title, taken from the
					// device's first area only. For example, a device in Kitchen under Ground
					// Floor gives [Ground Floor, Kitchen], and a device with no areas gives an
					// empty list.
					Device d = Utils.data().getDevice(c.getDevice());
					if (d != null) {
						List<Integer> areas = d.getAreas();
						if (areas != null && areas.size() > 0) {
							Area a = Utils.data().getArea(areas.get(0));
							if (a != null) {
								Area parent = Utils.data().getArea(a.getParent());
								if (parent != null)
									location.add(parent.getTitle());
								location.add(a.getTitle());
							}
						}
					}
					sceneEventListener.addItem(c.getId(), location, txt);
				}
			}
			Message msg = Sarah.getInstance().runAction(scene.getId());
			// Only a non-null request message is tracked; without an entry here, no results for
			// this run reach the listener.
			if (msg != null) {
                RunningMessage runningMessage = new RunningMessage();
				runningMessage.listener = sceneEventListener;
				runningMessage.message = msg;
				runningMessage.scene = scene;
				runningMessages.add(runningMessage);
			}
		}

		@Override
		public void openSettings(Action scene) {
			// Both editors are created without arguments, so the scene to edit is handed to the
			// activity first. Portrait mode pushes a full fragment, and landscape mode shows a
			// dialog.
			getSarahActivity().setAction(scene);

			if (UI.isPortrait(getContext())) {
				EditSceneFragment fragment = new EditSceneFragment();
				getSarahActivity().pushFragment(fragment, false);
			} else {
				final EditSceneDialogFragment fragment = new EditSceneDialogFragment();
				fragment.show(getChildFragmentManager(), EditSceneDialogFragment.class.getName());
			}
		}

        @Override
        public void moveScene(final Action scene, final int sortOrder) {
            // The request carries a new Action that holds only the sort order, not the full scene.
            Action action = new Action();
            action.setSortOrder(sortOrder);
            modifyScenesMessage = Sarah.getInstance().setAction(scene.getId(), action);
            setupTimeout();
        }

        @Override
        public void deleteScene(final Action scene) {
            getSarahActivity().showQuestion(getString(R.string.SCENE_CREATE_DELETE), getString(R.string.ACTION_REMOVE_MESSAGE),
                    R.string.GENERAL_BTN_DELETE, R.string.GENERAL_BTN_CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Delete is sent only on the positive button; cancelling sends
                                // nothing and shows no wait.
                                modifyScenesMessage = Sarah.getInstance().deleteAction(scene.getId());
                                setupTimeout();
                            }
                        }
                    });

        }
	};

	protected Message modifyScenesMessage;

	@Override
	public void messageArrived(Message message) {

		for (RunningMessage rm : runningMessages) {

			// Every tracked run is checked, so each reply updates the listener of whichever run
			// its request correlates with.
			if (message.isCorrelated(rm.message)) {
				SceneManager.SceneEventListener listener = rm.listener;
				if (message.getData() instanceof CommandRunResult) {
					CommandRunResult result = (CommandRunResult) message.getData();

					List<String> location = new ArrayList<String>();
					String txt = "";
					Action scene = rm.scene;

					// Finds the command the result refers to by id, then rebuilds its title and
					// location the same way runAction did. If no command matches, both the text
					// and the location stay empty.
					for (Command c : scene.getCommands()) {
						if (c.getId() == result.getActionCommand()) {
							txt = c.getTitle();

							Device d = Utils.data().getDevice(c.getDevice());
							if (d != null) {
								List<Integer> areas = d.getAreas();
								if (areas != null && areas.size() > 0) {
									Area a = Utils.data().getArea(areas.get(0));
									if (a != null) {
										Area parent = Utils.data().getArea(a.getParent());
										if (parent != null)
											location.add(parent.getTitle());
										location.add(a.getTitle());
									}
								}
							}
							break;
						}

					}

					// A failed command shows the server's error text instead of its title, unless
					// no error was given.
					if (!result.getResult() && result.getError() != null)
						txt = result.getError();
					listener.updateItem(result.getActionCommand(), result.getResult() ? R.drawable.icn_scenelist_ok : R.drawable.icn_scenelist_attention,
									location,
									txt, !result.getResult());
				} else if (message.getData() instanceof RunResult) {
					RunResult result = (RunResult) message.getData();
					// The final row shows OK on success, and otherwise the run's error text.
					listener.addFinalItem(result.getResult() ? R.drawable.icn_scene_ok : R.drawable.icn_scenelist_attention, result.getResult() ? "OK" : result.getError());
				}
			}
		}

        // Any database response reloads the list, as does the status reply to the pending reorder
        // or delete. Clearing modifyScenesMessage also stops the pending timeout from showing its
        // error.
        if(message.isDatabaseResponse()||(message.isStatusResponse()&&message.isCorrelated(modifyScenesMessage))){
            modifyScenesMessage = null;
            hideWait();
            loadScenes();
        }
    }
    @Override
	public void onShow() {
		super.onShow();
		loadScenes();
	}
	protected abstract void loadScenes();

    /**
     * Shows the wait indicator and starts a timer for the pending reorder or delete. It does
     * nothing if no request message was produced.
     */
    private void setupTimeout(){
        if(modifyScenesMessage!=null) {

            showWait();
            // The correlation id is captured so that a timer only cancels the request it was
            // started for. If a newer request has replaced that one by the time the timer fires,
            // the old timer leaves it alone.
            final String correlationId = modifyScenesMessage.getCorrelationId();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(modifyScenesMessage!=null&&modifyScenesMessage.getCorrelationId().equals(correlationId)){
                        hideWait();
                        modifyScenesMessage = null;
                        showMessage(R.string.GENERAL_ERROR_TITLE,R.string.GENERAL_REQUEST_TIMEOUT);
                    }
                }
            }, Constants.SET_ACTION_TIMEOUT);
        }
    }

    protected abstract boolean isEditMode();




    @Override
    protected void showWait() {
        showWaitA();
    }

    @Override
    protected void hideWait() {
        hideWaitA();
    }
}
