package app.library;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Runs later against the owner's layoutManager, using childCursor's row count after position.
 */
public final class ScrollRestoreRunnable implements Runnable {
    public final FileListAdapter2 owner;
    public final int position;

    @Override
    public final void run() {
        FileListAdapter2 fileListAdapter2 = this.owner;
        int position = this.position;
        // Bound one past the block of position plus its child rows: position 4 with 3 children
        // gives 8.
        int itemCount = (position + fileListAdapter2.childCursor.getCount()) + 1;
        LinearLayoutManager linearLayoutManager = fileListAdapter2.layoutManager;
        // Last completely visible child, searched from the end
        View view = linearLayoutManager.findOneVisibleChild(linearLayoutManager.x() - 1, -1, true, false);
        // Acts only when Q of the last fully visible child, searched from the end, is below that
        // bound. With no such child, -1 is used and it always acts.
        if (itemCount - (view == null ? -1 : linearLayoutManager.Q(view)) > 0) {
            LinearLayoutManager linearLayoutManager2 = fileListAdapter2.layoutManager;
            linearLayoutManager2.x = position;
            linearLayoutManager2.y = 0;
            LinearLayoutManager.SavedState savedState = linearLayoutManager2.z;
            // Also updates a pending saved state, if any.
            if (savedState != null) {
                savedState.b = -1;
            }
            linearLayoutManager2.u0();
        }
    }

    public ScrollRestoreRunnable(FileListAdapter2 fileListAdapter2, int position) {
        this.owner = fileListAdapter2;
        this.position = position;
    }
}
