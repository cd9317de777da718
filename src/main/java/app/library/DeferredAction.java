/*
 * Runs one of two deferred jobs, picked by which constructor built it. Kind 0 sets up a folder
 * RecyclerView: it wires a FolderListAdapter, a linear layout manager and a pinned folder header,
 * and shows the open folder's name when one is expanded. Kind 1 hands a RenderedPart from a
 * RenderHandler to the view's PartCache. An ordinary part joins the active queue after room is
 * made. A thumbnail joins a capped list unless an equal one is already held. The view is then
 * invalidated.
 */
package app.library;

import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bn.tazkir.reader.MainActivity;
import bn.tazkir.reader.R;
import bn.tazkir.reader.pdfviewer.PDFView;

import java.util.Collection;

import pdfmodel.RenderedPart;
import pdfrender.PartCache;
import pdfrender.RenderHandler;

public final class DeferredAction implements Runnable {

  /**
   * 0 means folder-list setup and 1 means part delivery; run() treats any value other than 0 the
   * way it treats 1.
   */
  public final int kind;
  public final Object target;
  public final Object argument;

  public DeferredAction(FoldersFragment target, View argument) {
    kind = 0;
    this.target = target;
    this.argument = argument;
  }

  public DeferredAction(RenderHandler target, RenderedPart argument) {
    kind = 1;
    this.target = target;
    this.argument = argument;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        // The argument must be the RecyclerView itself, and its context must be a MainActivity;
        // otherwise a cast throws.
        View v = (View) argument;
        MainActivity activity = (MainActivity) v.getContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        FolderListAdapter adapter = new FolderListAdapter(activity, layoutManager);
        RecyclerView recyclerView = (RecyclerView) v;
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        LayoutInflater inflater = LayoutInflater.from(activity);
        PinnedHeaderDecoration listHead =
            new PinnedHeaderDecoration(
                recyclerView,
                inflater.inflate(R.layout.drawer_head, recyclerView, false));
        recyclerView.addItemDecoration(listHead);
        // The same decoration is also a touch listener, so taps on the pinned header reach it
        // rather than the rows beneath.
        recyclerView.addOnItemTouchListener(listHead);
        // titleView must be set before any toggleExpanded call, because toggleExpanded writes the
        // opened folder's path into it.
        adapter.titleView = listHead.headerView.findViewById(R.id.text);
        if (adapter.expandedPosition != -1) {
          adapter.folderCursor.moveToPosition(adapter.expandedPosition);
          adapter.titleView.setText(adapter.folderCursor.getString(0));
        }
        break;
      default:
        RenderHandler pdfView = (RenderHandler) target;
        RenderedPart decodeTask = (RenderedPart) argument;
        PDFView pdfView2 = pdfView.pdfView;
        if (pdfView2.l == 2) {
          pdfView2.l = 3;
        }
        // Full parts and thumbnails are guarded by different monitors: the cache's lock object for
        // the active queue, and the thumbnail list itself for thumbnails.
        if (!decodeTask.thumbnail) {
          PartCache pdfFile = pdfView2.c;
          synchronized (pdfFile.lock) {
            pdfFile.makeFreeSpace();
            pdfFile.activeParts.offer(decodeTask);
          }
        } else {
          PartCache pdfFile2 = pdfView2.c;
          synchronized (pdfFile2.thumbnails) {
            // Evicts from the front and recycles each removed bitmap until fewer than 8 remain, so
            // at most 8 are held after the add. With 8 stored, one is dropped, leaving 7, and the
            // new one makes 8.
            while (pdfFile2.thumbnails.size() >= 8) {
              pdfFile2.thumbnails.remove(0).bitmap.recycle();
            }
            Collection<RenderedPart> a = pdfFile2.thumbnails;
            boolean findDuplicate = false;
            for (RenderedPart t : a) {
              // Duplicates are found with equals. The incoming copy is the one thrown away and its
              // bitmap recycled, so the bitmap already cached stays in use.
              if (t.equals(decodeTask)) {
                findDuplicate = true;
                break;
              }
            }
            if (!findDuplicate) {
              pdfFile2.thumbnails.add(decodeTask);
            } else {
              decodeTask.bitmap.recycle();
            }
          }
        }
        // Both branches end here, so the newly stored part gets drawn.
        pdfView2.invalidate();
    }
  }
}
