package pdfrender;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import pdfmodel.RenderedPart;

/**
 * Rendered parts of the open document. Full parts are guarded by lock, thumbnails by their list.
 */
public class PartCache {
	public final Object lock = new Object();
	public Queue<RenderedPart> activeParts = new ArrayDeque<>();
	public List<RenderedPart> thumbnails = new ArrayList<>();

	/**
	 * Must run under lock. Leaves room for one more full part: the oldest beyond 5 are dropped
	 * and their bitmaps recycled.
	 */
	public void makeFreeSpace() {
		while (activeParts.size() >= 6) {
			activeParts.poll().bitmap.recycle();
		}
	}
}
