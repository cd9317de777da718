package pdfrender;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.library.DeferredAction;
import app.library.SearchUpdateTask;

import bn.tazkir.reader.pdfviewer.PDFView;

import pdferror.PageRenderException;
import pdfmodel.RenderedPart;

/**
 * Renders pages on its own thread. A message's what is the page, arg1 and arg2 the width and
 * height of the page in the view. Each page is posted as a quarter-size thumbnail, then in full.
 */
public class RenderHandler extends Handler {
	public PDFView pdfView;

	public RenderHandler(Looper looper, PDFView pdfView) {
		super(looper);
		this.pdfView = pdfView;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			pdfView.post(new DeferredAction(this, render(msg.what, msg.arg1 / 4, msg.arg2 / 4, true)));
			pdfView.post(new DeferredAction(this, render(msg.what, msg.arg1, msg.arg2, false)));
		} catch (Exception e) {
			pdfView.post(new SearchUpdateTask(this, new PageRenderException(msg.what, e)));
		}
	}

	public RenderedPart render(int page, int width, int height, boolean thumbnail) {
		pdfView.pdfium.openPage(pdfView.doc, page);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		pdfView.pdfium.renderPageBitmap(pdfView.doc, bitmap, page, 0, 0, width, height);
		return new RenderedPart(page, thumbnail, bitmap);
	}
}
