package app.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import bn.tazkir.reader.R;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.google.android.play.core.review.ReviewInfo;

import java.util.concurrent.Executor;

/**
 * Navigation drawer. Row 0 is the logo and rows 1 to 5 are actions labelled from
 * R.array.home_items. It also receives the in-app review request result in b().
 */
public class DrawerAdapter extends RecyclerView.Adapter implements o2.a_2<ReviewInfo> {

  public final Activity activity;
  public final String[] items;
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
    // Icons are fixed by position, and any position past 4 gets the exit icon.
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
    Drawable drawable = v.a_2.b(activity, iconId);
    if (drawable != null) {
      // Icon is a square of iconPadding pixels.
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
    return items.length;
  }

  public class DrawerItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public DrawerItemViewHolder(View view) {
      super(view);
      view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).c(GravityCompat.START);
      // Cases follow the same positions as the icon switch in onBindViewHolder.
      switch (f()) {
        case 1:
          Intent intent =
              new Intent(Intent.ACTION_SEND)
                  .setType("text/plain")
                  .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.play_link));
          activity.startActivity(intent);
          break;
        case 2:
          // Falls back to the activity itself when there is no application context.
          Context context = activity.getApplicationContext();
          if (context == null) {
            context = activity;
          }
          l2.f_2 manager = new l2.f_2(context);
          new Handler(Looper.getMainLooper());
          d2.i_2 logger = l2.f_2.c;
          logger.h("requestInAppReview (%s)", manager.b);
          o2.n_2 task;
          if (manager.a == null) {
            logger.f("Play Store app is either not installed or not the official version");
            task = o2.f_2.b(new e2.a_2(-1, 2));
          } else {
            o2.j_2 taskSource = new o2.j_2<>();
            manager.a.b(new e2.g_2(manager, taskSource, taskSource), taskSource);
            task = taskSource.a;
          }
          Executor executor = o2.e_2.a;
          task.b.a(new o2.g_2<>(executor, DrawerAdapter.this));
          task.f();
          break;
        case 3:
          // Tries the Messenger app, then the Facebook app, then the browser. startActivity throws
          // when no installed app handles a URI, which moves on to the next choice.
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
          // items[0] is never shown as text, because row 0 is the logo, so it doubles as this
          // link.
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
    // 30dp in pixels; for example, density 2.0 gives 60.
    iconPadding = (int) (30.0 * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Result of the review request. If it did not succeed, the Play Store page from play_link opens
   * instead.
   */
  @Override
  public void b(o2.n_2 request) {
    boolean isSuccessful = request.c();
    if (isSuccessful) {
      Context context = activity.getApplicationContext();
      if (context == null) {
        context = activity;
      }
      new l2.f_2(context);
      Handler handler = new Handler(Looper.getMainLooper());
      ReviewInfo reviewInfo = (ReviewInfo) request.b();
      if (reviewInfo.g()) {
        new o2.n_2<>().e(null);
      } else {
        // The review dialog runs in Play Core's wrapper activity. It receives the confirmation
        // intent, the current system UI flags and a result receiver.
        Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
        intent.putExtra("confirmation_intent", reviewInfo.f());
        intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());
        o2.j_2 taskSource = new o2.j_2<>();
        intent.putExtra("result_receiver", new l2.c_2(handler, taskSource));
        activity.startActivity(intent);
      }
    } else {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.play_link))));
    }
  }
}
