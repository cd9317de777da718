package bn.tazkir.reader.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.util.Collection;
import java.util.HashSet;

import pdfmodel.RenderedPart;
import pdfrender.PartCache;
import pdfrender.RenderHandler;
import pdfscroll.ScrollHandleView;

/**
 * Shows the pages one under another at the view's width. getScrollY() is the offset into the
 * document; it runs from 0 to maxScroll, the top of the last page.
 */
public class PDFView extends View {
	/** 0 before load, 2 loaded, 3 once the first part is shown. */
	public int l;
	public PartCache c = new PartCache();
	public PdfiumCore pdfium;
	public PdfDocument doc;
	public int pageCount;
	/** Height / width of each page. */
	public float[] ratios;
	/** Top of each page in pixels, set from the view's width. */
	public int[] pageTops = new int[0];
	public int maxScroll;
	public RenderHandler handler;
	/** Pages sent to the handler while they are on screen. */
	public HashSet<Integer> requested = new HashSet<>();
	public ScrollHandleView scrollHandle;
	public OverScroller scroller;
	public GestureDetector gestures;

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new OverScroller(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				scrollBy(0, (int) dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				scroller.fling(0, getScrollY(), 0, (int) -vy, 0, 0, 0, maxScroll);
				postInvalidateOnAnimation();
				return true;
			}
		});
	}

	/**
	 * Takes the opened document and starts the render thread; pages are laid out once the view
	 * has its size.
	 */
	public void load(PdfiumCore pdfium, PdfDocument doc) {
		this.pdfium = pdfium;
		this.doc = doc;
		pageCount = pdfium.getPageCount(doc);
		ratios = new float[pageCount];
		for (int i = 0; i < pageCount; i++) {
			ratios[i] = (float) pdfium.getPageHeightPoint(doc, i) / pdfium.getPageWidthPoint(doc, i);
		}
		pageTops = new int[pageCount];
		HandlerThread thread = new HandlerThread("PDF renderer");
		thread.start();
		handler = new RenderHandler(thread.getLooper(), this);
		l = 2;
	}

	public int pageHeight(int page) {
		return (int) (getWidth() * ratios[page]);
	}

	public boolean onScreen(int page) {
		return pageTops[page] < getScrollY() + getHeight() && pageTops[page] + pageHeight(page) > getScrollY();
	}

	public void jumpTo(int page, boolean withAnimation) {
		if (withAnimation) {
			scroller.startScroll(0, getScrollY(), 0, pageTops[page] - getScrollY());
			postInvalidateOnAnimation();
		} else {
			scrollTo(0, pageTops[page]);
		}
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(0, Math.max(0, Math.min(y, maxScroll)));
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(0, scroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		int top = 0;
		for (int i = 0; i < pageCount; i++) {
			pageTops[i] = maxScroll = top;
			top += pageHeight(i);
		}
		loadPages();
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		loadPages();
		scrollHandle.update();
	}

	/**
	 * Asks the handler for each page that comes on screen with no full part cached, and drops
	 * the requests of pages that went off screen.
	 */
	public void loadPages() {
		for (int i = 0; i < pageCount; i++) {
			if (!onScreen(i)) {
				requested.remove(i);
				handler.removeMessages(i);
			} else if (find(i, false) == null && requested.add(i)) {
				handler.sendMessage(handler.obtainMessage(i, getWidth(), pageHeight(i)));
			}
		}
	}

	public RenderedPart find(int page, boolean thumbnail) {
		RenderedPart key = new RenderedPart(page, thumbnail, null);
		Collection<RenderedPart> parts = thumbnail ? c.thumbnails : c.activeParts;
		synchronized (thumbnail ? c.thumbnails : c.lock) {
			for (RenderedPart part : parts) {
				if (part.equals(key))
					return part;
			}
		}
		return null;
	}

	// Draws each page on screen from its full part, else its thumbnail, else leaves it empty.
	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 0; i < pageCount; i++) {
			if (!onScreen(i))
				continue;
			RenderedPart part = find(i, false);
			if (part == null)
				part = find(i, true);
			if (part != null)
				canvas.drawBitmap(part.bitmap, null, new Rect(0, pageTops[i], getWidth(), pageTops[i] + pageHeight(i)), null);
		}
	}
}
