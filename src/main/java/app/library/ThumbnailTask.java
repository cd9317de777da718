package app.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Renders the first page of a PDF into a JPEG cache file off the main thread.
 */
public class ThumbnailTask extends AsyncTask<Object, Void, Object> {
	/**
	 * Shared by every task and by FileListAdapter's thumbnail sizing; it must be set before a task
	 * runs.
	 */
	public static int thumbWidth;
	public PdfiumCore pdfium;
	public int pageIndex;
	public ThumbnailCallback callback;

	public ThumbnailTask(Context context, ThumbnailCallback callback, int pageIndex) {
		this.pdfium = new PdfiumCore(context);
		this.pageIndex = pageIndex;
		this.callback = callback;
	}

	// files[0] is the PDF, files[1] the cached thumbnail
	@Override
	public Object doInBackground(Object[] args) {
		// An existing cache file is returned without rendering again.
		File[] files = (File[]) args;
		if (files[1].exists())
			return files[1];
		PdfDocument doc = null;
		try {
			doc = pdfium.newDocument(
					ParcelFileDescriptor.open(files[0], ParcelFileDescriptor.MODE_READ_ONLY), null);
			pdfium.openPage(doc, 0);
			int pageHeight = pdfium.getPageHeightPoint(doc, 0);
			// Keeps the page's aspect ratio. For thumbWidth 300, pageHeight 842 and a divisor of
			// 595, height is 424, with integer division truncating.
			int height = thumbWidth * pageHeight / pdfium.getPageWidthPoint(doc, 0);
			Bitmap bitmap = Bitmap.createBitmap(thumbWidth, height, Bitmap.Config.ARGB_8888);
			pdfium.renderPageBitmap(doc, bitmap, 0, 0, 0, thumbWidth, height);
			pdfium.closeDocument(doc);
			doc = null;
			// The cache mirrors the PDF's full path, so its folders are made first.
			files[1].getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(files[1])) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			return files[1];
		} catch (Throwable e) {
			// Any failure closes a still open document and removes a partly written cache file so
			// a later bind retries. Null means no callback.
			if (doc != null)
				pdfium.closeDocument(doc);
			files[1].delete();
		}
		return null;
	}

	@Override
	public void onPostExecute(Object args) {
		File file = (File) args;
		if (file != null)
			callback.onThumbnailReady(pageIndex, file.getPath());
	}

	public interface ThumbnailCallback {
		void onThumbnailReady(int index, String path);
	}
}
