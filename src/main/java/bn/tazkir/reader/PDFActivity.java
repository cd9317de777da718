/*
 * Opens the file named by the launching intent's Uri with Pdfium, hands the document to PDFView
 * and its outline to BookmarkAdapter, then records the open time on the file's row in list.db. The
 * view and the scroll handle are linked both ways before loading, because PDFView calls the
 * handle's update on every scroll. onDestroy stops the render thread and closes the document only
 * when load ran and set pdfView.doc.
 */
package bn.tazkir.reader;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.library.BookmarkAdapter;

import bn.tazkir.reader.pdfviewer.PDFView;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;

import pdfscroll.ScrollHandleView;

/**
 * Shows the PDF of the intent's file Uri, with its outline in the start drawer.
 */
public class PDFActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf);
		PDFView pdfView = findViewById(R.id.pdf_view);
		ScrollHandleView scrollHandle = findViewById(R.id.scroll_handle);
		// Each side needs the other: scrolling the view moves the handle, and dragging the handle
		// scrolls the view.
		pdfView.scrollHandle = scrollHandle;
		scrollHandle.pdfView = pdfView;
		RecyclerView list = findViewById(R.id.bookmark_list);
		list.setLayoutManager(new LinearLayoutManager(this));
		File file = new File(getIntent().getData().getPath());
		PdfiumCore pdfium = new PdfiumCore(this);
		PdfDocument doc;
		// A missing file or one that is no PDF leaves the view empty.
		try {
			doc = pdfium.newDocument(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), null);
		} catch (IOException e) {
			Log.e("PDFActivity", "Cannot open " + file, e);
			return;
		}
		pdfView.load(pdfium, doc);
		list.setAdapter(new BookmarkAdapter(this, pdfium.getTableOfContents(doc)));
		// The recent page lists files by this time, newest first.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(getFilesDir().getPath() + "/list.db", null,
				SQLiteDatabase.OPEN_READWRITE);
		// The row is matched on its folder and file name, the two columns list.db keeps apart; a
		// file with no row updates nothing.
		db.execSQL("update data set time=? where path=? and name=?",
				new Object[]{System.currentTimeMillis(), file.getParent(), file.getName()});
		db.close();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PDFView pdfView = findViewById(R.id.pdf_view);
		if (pdfView.doc != null) {
			// Quitting the looper first drops queued page messages, so none of them start on a
			// closed document.
			pdfView.handler.getLooper().quit();
			pdfView.pdfium.closeDocument(pdfView.doc);
		}
	}
}
