package bn.tazkir.reader;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import app.library.DeferredUiAction;

/**
 * Search box whose dropdown opens at once: with no typed threshold, and on gaining focus.
 */
public class InstantCompleteView extends AutoCompleteTextView {
	public InstantCompleteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Until RecordLoader has delivered the list there is nothing to filter.
		if (focused && getAdapter() != null) {
			performFiltering(getText(), 0);
			post(new DeferredUiAction(this));
		}
	}
}
