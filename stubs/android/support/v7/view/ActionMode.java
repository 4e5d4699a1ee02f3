// Stand-in replacement of the support library's android.support.v7.view.ActionMode, written from its callers.
package android.support.v7.view;

/**
 * Wraps the framework action mode that a view or the activity started.
 */
public class ActionMode {
    private final android.view.ActionMode _mode;

    public ActionMode(android.view.ActionMode mode) {
        _mode = mode;
    }

    public void finish() {
        _mode.finish();
    }
}
