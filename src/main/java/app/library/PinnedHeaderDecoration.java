package app.library;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Pins headerView, the open folder's row, over the top of the folder list once that row has
 * scrolled above the top. A tap on the pinned header closes the folder as a tap on its row does.
 */
public class PinnedHeaderDecoration extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {
	public final RecyclerView recyclerView;
	public final View headerView;

	public PinnedHeaderDecoration(RecyclerView recyclerView, View headerView) {
		this.recyclerView = recyclerView;
		this.headerView = headerView;
	}

	public boolean isPinned() {
		int expanded = ((FolderListAdapter) recyclerView.getAdapter()).expandedPosition;
		if (expanded == -1)
			return false;
		RecyclerView.ViewHolder row = recyclerView.findViewHolderForAdapterPosition(expanded);
		if (row == null)
			return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() > expanded;
		return row.itemView.getTop() < 0;
	}

	@Override
	public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		if (!isPinned())
			return;
		headerView.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		headerView.layout(0, 0, parent.getWidth(), headerView.getMeasuredHeight());
		headerView.draw(canvas);
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView parent, MotionEvent event) {
		// The whole gesture that starts on the drawn header is taken from the rows below.
		return event.getAction() == MotionEvent.ACTION_DOWN && isPinned() && event.getY() < headerView.getHeight();
	}

	@Override
	public void onTouchEvent(RecyclerView parent, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			FolderListAdapter adapter = (FolderListAdapter) parent.getAdapter();
			adapter.toggleExpanded(adapter.expandedPosition);
		}
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}
}
