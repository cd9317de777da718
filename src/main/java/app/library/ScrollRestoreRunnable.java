package app.library;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Runs later against the owner's layoutManager, using childCursor's row count after position.
 */
public final class ScrollRestoreRunnable implements Runnable {
    public final FolderListAdapter owner;
    public final int position;

    @Override
    public final void run() {
        FolderListAdapter adapter = this.owner;
        int position = this.position;
        // Bound one past the block of position plus its child rows: position 4 with 3 children
        // gives 8.
        int itemCount = (position + adapter.childCursor.getCount()) + 1;
        LinearLayoutManager linearLayoutManager = adapter.layoutManager;
        // Acts only when the last completely visible position is below that bound. With no such
        // child, -1 is used and it always acts.
        if (itemCount - linearLayoutManager.findLastCompletelyVisibleItemPosition() > 0) {
            adapter.layoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    public ScrollRestoreRunnable(FolderListAdapter adapter, int position) {
        this.owner = adapter;
        this.position = position;
    }
}
