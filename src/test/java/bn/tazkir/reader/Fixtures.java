package bn.tazkir.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Shared by the tests: PDFs written into Robolectric's external storage, and the app started as a
 * user with all-files access starts it.
 */
public class Fixtures {
	/** Writes a PDF of A4 pages with a filled block and its page number; with outline, "Part 1" holds "Page 2" and "Page 3". */
	public static File writePdf(String path, int pages, boolean outline) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < pages; i++) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
					content.addRect(50, 300, 500, 400);
					content.fill();
					content.beginText();
					content.setFont(PDType1Font.HELVETICA, 40);
					content.newLineAtOffset(60, 200);
					content.showText("Page " + (i + 1));
					content.endText();
				}
			}
			if (outline) {
				PDDocumentOutline root = new PDDocumentOutline();
				PDOutlineItem part = item("Part 1", doc.getPage(0));
				part.addLast(item("Page 2", doc.getPage(1)));
				part.addLast(item("Page 3", doc.getPage(2)));
				root.addLast(part);
				doc.getDocumentCatalog().setDocumentOutline(root);
			}
			doc.save(file);
		}
		return file;
	}

	static PDOutlineItem item(String title, PDPage page) {
		PDOutlineItem item = new PDOutlineItem();
		item.setTitle(title);
		PDPageFitDestination destination = new PDPageFitDestination();
		destination.setPage(page);
		item.setDestination(destination);
		return item;
	}

	/** Grants all-files access as the settings page does, on a device with a storage volume. */
	public static void grantAccess() {
		ShadowEnvironment.addExternalDir("volume");
		AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
				RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ALLOWED);
	}

	/** Starts MainActivity with access granted and lets its storage scan finish. */
	public static MainActivity start() throws Exception {
		grantAccess();
		// FileProvider caches its roots across tests, while each test has a new storage folder.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForScan();
		return activity;
	}

	public static void waitForScan() {
		idleUntil(() -> StorageScanner.dataDir == null);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work that background threads post. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
