package pdfscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import app.library.DeferredUiAction;

import bn.tazkir.reader.pdfviewer.PDFView;

/**
 * Shows the current page number at the right edge. Its place over the view's height matches the
 * scroll position; dragging it scrolls the document. It hides one second after the last move.
 */
public class ScrollHandleView extends TextView {
	public PDFView pdfView;
	public DeferredUiAction hide = new DeferredUiAction(this);

	public ScrollHandleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Called by PDFView on every scroll.
	public void update() {
		int page = 0;
		while (page + 1 < pdfView.pageCount && pdfView.pageTops[page + 1] <= pdfView.getScrollY())
			page++;
		setText(String.valueOf(page + 1));
		setTranslationY(pdfView.maxScroll == 0 ? 0
				: (float) pdfView.getScrollY() * (pdfView.getHeight() - getHeight()) / pdfView.maxScroll);
		setVisibility(VISIBLE);
		removeCallbacks(hide);
		postDelayed(hide, 1000);
	}

	// The handle's middle follows the finger.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float y = getTranslationY() + event.getY() - getHeight() / 2f;
		pdfView.scrollTo(0, (int) (y * pdfView.maxScroll / (pdfView.getHeight() - getHeight())));
		return true;
	}
}
