/*
 * A one-method helper for action-mode menus that addresses an item by its position rather than by
 * its id.
 */
package helpers;

import androidx.appcompat.view.ActionMode;

public class ActionMenuUtils {

    /**
     * Shows or hides the action-mode menu item at the given position.
     */
    public static void setItemVisible(ActionMode actionMode, int index, boolean visible) {
        actionMode.getMenu().getItem(index).setVisible(visible);
    }
}
