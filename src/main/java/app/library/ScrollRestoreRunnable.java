package app.library;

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
        // Acts only when the last completely visible position is below that bound. With no such
        // child, -1 is used and it always acts.
        if (itemCount - linearLayoutManager.findLastCompletelyVisibleItemPosition() > 0) {
            fileListAdapter2.layoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    public ScrollRestoreRunnable(FileListAdapter2 fileListAdapter2, int position) {
        this.owner = fileListAdapter2;
        this.position = position;
    }
}
