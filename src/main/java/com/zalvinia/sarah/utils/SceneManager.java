package com.zalvinia.sarah.utils;

import com.zalvinia.sarah.data.Action;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the scenes in the order they were added, and iterating over it returns them in that order.
 */
public class SceneManager implements Iterable<Action> {
    public interface SceneActivator {

        /**
         * Activates the given scene.
         *
         * @param scene The scene that is supposed to be activated
         */
        void activateScene(Action scene, SceneEventListener listener);

        /**
         * Opens the settings of the given scene.
         *
         * @param scene The scene whose properties shall be edited
         */
        void openSettings(Action scene);

        /**
         * Called after a drag-and-drop reorder with the sort order of the position the scene was
         * dropped on.
         */
        void moveScene(Action scene, int sortOrder);

        void deleteScene(Action scene);
    }

    /**
     * Receives the results of a scene activation. Items are addressed by index, and sceneActivated
     * reports the final active state.
     */
    public interface SceneEventListener {
        void addFinalItem(int index, String label);
        void addItem(int index, List<String> values, String label);
        void updateItem(int index, int position, List<String> values, String label, boolean withAnim);
        void sceneActivated(boolean isActive);
    }

    private List<Action> scenes = new ArrayList<>();
    private SceneActivator sceneActivator;

    @Override
    public Iterator<Action> iterator() {
        return scenes.iterator();
    }

    public SceneActivator getSceneActivator() {
        return sceneActivator;
    }

    /**
     * Scenes are kept in insertion order, and adding the same scene twice is not prevented.
     */
    public void addScene(Action scene) {
        scenes.add(scene);
    }

    public void clear() {
        scenes.clear();
    }

    /**
     * @param sceneActivator Your {@link SceneActivator} implementation. Used as callback to
     *                       actually activate the scenes after touching the buttons.
     */
    public SceneManager(SceneActivator sceneActivator) {
        this.sceneActivator = sceneActivator;
    }
}
