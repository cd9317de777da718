/*
 * Fills the drawer list and dispatches its taps. Every tap first closes the drawer, then acts by
 * adapter position: share the store link, request an in-app review, open a social page, open
 * items[0] as a URI, or run the activity's back handling. The review request finishes on the main
 * thread in onComplete. There the review flow is launched, or the store page is opened instead.
 */
package app.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import bn.tazkir.reader.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Navigation drawer. Row 0 is the logo and rows 1 to 5 are actions labelled from
 * R.array.home_items. It also receives the in-app review request result in onComplete().
 */
public class DrawerAdapter extends RecyclerView.Adapter implements OnCompleteListener<ReviewInfo> {

  public final Activity activity;
  public final String[] items;
  /**
   * Icon edge in pixels, used for both width and height: 30 dp times screen density, so 90 at
   * density 3.0.
   */
  public final int iconPadding;

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new DrawerItemViewHolder(
        activity
            .getLayoutInflater()
            .inflate(viewType == 0 ? R.layout.logo : R.layout.drawer_link, parent, false));
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    DrawerItemViewHolder vh = (DrawerItemViewHolder) holder;
    if (position == 0) {
      // logo item
      return;
    }
    int iconId;
    // Any position past 4 gets the exit icon; the label still comes from items at that index.
    switch (position) {
      case 1:
        iconId = R.drawable.share;
        break;
      case 2:
        iconId = R.drawable.star;
        break;
      case 3:
        iconId = R.drawable.ic_facebook;
        break;
      case 4:
        iconId = R.drawable.warning;
        break;
      default:
        iconId = R.drawable.ic_exit;
        break;
    }
    TextView view = (TextView) vh.itemView;
    view.setText(items[position]);
    Drawable drawable = ContextCompat.getDrawable(activity, iconId);
    // setCompoundDrawables does not size the drawable, so bounds must be set first or the icon
    // draws at zero size.
    if (drawable != null) {
      drawable.setBounds(0, 0, iconPadding, iconPadding);
      view.setCompoundDrawables(drawable, null, null, null);
    }
  }

  @Override
  public int getItemViewType(int position) {
    return position == 0 ? 0 : 1;
  }

  @Override
  public int getItemCount() {
    // The count includes index 0, which shows as the logo row, so the array's first entry never
    // appears as a label.
    return items.length;
  }

  public class DrawerItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public DrawerItemViewHolder(View view) {
      super(view);
      view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
      // Position 0, positions above 5 and NO_POSITION (-1, during layout changes) match no case,
      // so such a tap only closes the drawer.
      switch (getAdapterPosition()) {
        case 1:
          Intent intent =
              new Intent(Intent.ACTION_SEND)
                  .setType("text/plain")
                  .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.play_link));
          activity.startActivity(intent);
          break;
        case 2:
          // The review manager is built on the application context, falling back to the activity
          // when that is null.
          Context context = activity.getApplicationContext();
          if (context == null) {
            context = activity;
          }
          ReviewManagerFactory.create(context).requestReviewFlow()
              .addOnCompleteListener(TaskExecutors.MAIN_THREAD, DrawerAdapter.this);
          break;
        case 3:
          // If startActivity throws, for example ActivityNotFoundException when no app handles the
          // URI, the next and more general URI is tried. The last attempt is not caught.
          try {
            activity.startActivity(
                new Intent(
                    Intent.ACTION_VIEW, Uri.parse("fb-messenger://user/123456789012345")));
          } catch (Exception ex) {
            try {
              activity.startActivity(
                  new Intent(
                      Intent.ACTION_VIEW,
                      Uri.parse("fb://facewebmodal/f?href=https://facebook.com/sample.page")));
            } catch (Exception ex2) {
              activity.startActivity(
                  new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/sample.page")));
            }
          }
          break;
        case 4:
          activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(items[0])));
          break;
        case 5:
          activity.onBackPressed();
          break;
      }
    }
  }

  public DrawerAdapter(Activity activity) {
    this.activity = activity;
    items = activity.getResources().getStringArray(R.array.home_items);
    iconPadding = (int) (30.0 * activity.getResources().getDisplayMetrics().density);
  }

  @Override
  public void onComplete(Task<ReviewInfo> request) {
    // If ReviewInfo could not be obtained, the store link opens in a viewer instead of the review
    // sheet.
    boolean isSuccessful = request.isSuccessful();
    if (isSuccessful) {
      Context context = activity.getApplicationContext();
      if (context == null) {
        context = activity;
      }
      ReviewManagerFactory.create(context).launchReviewFlow(activity, request.getResult());
    } else {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.play_link))));
    }
  }
}
