package bn.tazkir.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would: the PDFs of the folder -Dpdfs=... go into external storage,
 * all-files access is granted, MainActivity starts; prints the first page's rows and saves
 * target/screenshot.png. Not part of the test run (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class Launcher {
	@Test
	public void start() throws Exception {
		File[] pdfs = new File(System.getProperty("pdfs", ".")).listFiles((dir, name) -> name.endsWith(".pdf"));
		for (File pdf : pdfs)
			Files.copy(pdf.toPath(), new File(Environment.getExternalStorageDirectory(), pdf.getName()).toPath());
		MainActivity activity = Fixtures.start();
		RecyclerView list = activity.findViewById(R.id.main_list);
		Fixtures.idleUntil(() -> list.getChildCount() == pdfs.length);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println(((TextView) row.findViewById(R.id.text)).getText() + "\t"
					+ ((TextView) row.findViewById(R.id.size)).getText());
		}
		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
