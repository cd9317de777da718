/*
 * Shows a PDF's outline as an expandable list in a RecyclerView by keeping the bookmark tree
 * flattened in `nodes`, with top-level bookmarks at level 0. Tapping a parent either splices its
 * direct children in right after it, one level deeper, or removes the deeper-nested run that
 * follows it, and then notifies that range. Tapping a leaf jumps the PDF view to the bookmark's
 * page and closes the start drawer. Binding reads each node's level and expanded flag to set the
 * indent and the arrow rotation.
 */
package app.library;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import bn.tazkir.reader.PDFActivity;
import bn.tazkir.reader.R;
import bn.tazkir.reader.pdfviewer.PDFView;

import com.shockwave.pdfium.PdfDocument;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends RecyclerView.Adapter {
	public PDFActivity activity;
	/**
	 * Rows in display order: each expanded node is followed directly by its descendants, all with
	 * a greater level, and the collapse code relies on that ordering.
	 */
	public ArrayList<BookmarkNode> nodes;

	public BookmarkAdapter(PDFActivity activity, List<PdfDocument.Bookmark> nodes) {
		this.activity = activity;
		this.nodes = new ArrayList<>();
		for (PdfDocument.Bookmark bm : nodes) {
			// Only top-level bookmarks are listed at first, all collapsed at level 0.
			this.nodes.add(new BookmarkNode(bm, (byte) 0));
		}
	}

	@Override
	public int getItemCount() {
		return nodes.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		BookmarkViewHolder bvh = (BookmarkViewHolder) holder;
		// The indent unit is the title's bottom padding, e.g. level 2 with 8 px bottom padding
		// gets 2 * 8 * 1.5 = 24 px on the left, and level 0 gets none.
		BookmarkNode node = nodes.get(position);
		// Indent nested bookmarks by their depth
		bvh.itemView.setPadding((int) (node.level * bvh.title.getPaddingBottom() * 1.5), 0, 0, 0);
		bvh.title.setText(node.bookmark.title);
		// Parents show the arrow, and rotation is set both ways because a recycled holder keeps
		// the value from its previous row.
		if (!node.bookmark.children.isEmpty()) {
			bvh.icon.setImageResource(R.drawable.ic_right);
			if (node.expanded)
				bvh.icon.setRotation(90);
			else
				bvh.icon.setRotation(0);
		} else {
			bvh.icon.setImageResource(R.drawable.ic_dot);
		}
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new BookmarkViewHolder(
				LayoutInflater.from(activity).inflate(R.layout.content_item, parent, false));
	}

	public class BookmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public ImageView icon;
		
		public BookmarkViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.text);
			icon = itemView.findViewById(R.id.icon);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			int position = getAdapterPosition();
			// The position is read at click time, so it counts rows inserted or removed since
			// binding.
			BookmarkNode node = nodes.get(position);
			if (node.bookmark.children.isEmpty()) {
				((PDFView) activity.findViewById(R.id.pdf_view)).jumpTo((int) node.bookmark.pageIdx, false);
				((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
				return;
			}
			if (node.expanded) {
				icon.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_back90));
				position++;
				// Remove all following nodes that are nested deeper than this one
				int count = 0;
				// Counts the contiguous run after this node that is nested deeper, stopping at the
				// first node of equal or lower level; e.g. with levels [0,1,2,1,0], collapsing
				// index 0 counts 3 and removes indices 1 to 3, so re-expanding later builds fresh,
				// collapsed child nodes.
				for (int i = position; i < nodes.size() && nodes.get(i).level > node.level; i++) {
					count++;
				}
				// Clearing the subList view removes the range from the backing list, and the
				// notify call uses the same start and count.
				nodes.subList(position, position + count).clear();
				BookmarkAdapter.this.notifyItemRangeRemoved(position, count);
				node.expanded = false;
			} else {
				icon.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate90));
				List<PdfDocument.Bookmark> children = node.bookmark.children;
				ArrayList<BookmarkNode> nodes = new ArrayList<>();
				for (PdfDocument.Bookmark bm : children) {
					nodes.add(new BookmarkNode(bm, ((byte) (node.level + 1))));
				}
				// Only direct children are inserted, right after the parent and in outline order,
				// so each starts collapsed.
				BookmarkAdapter.this.nodes.addAll(position + 1, nodes);
				// This count matches the insert because one node was built per child.
				BookmarkAdapter.this.notifyItemRangeInserted(position + 1, children.size());
				node.expanded = true;
			}
		}
	}
}
