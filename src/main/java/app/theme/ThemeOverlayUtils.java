package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import bn.tazkir.reader.R;

import androidx.appcompat.view.ContextThemeWrapper;

public class ThemeOverlayUtils {

  /**
   * Returns the context unchanged when no overlay is set, or when it is already a ContextThemeWrapper whose
   * theme id equals that overlay id. This keeps repeated wrapping from stacking the same overlay.
   */
  public static Context wrap(
          Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray overlayArray =
            context.obtainStyledAttributes(attrs, materialThemeOverlayAttrs, defStyleAttr, defStyleRes);
    int themeOverlayResId = overlayArray.getResourceId(0, 0);
    overlayArray.recycle();

    boolean shouldApplyOverlay =
            !(context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == themeOverlayResId);
    if (themeOverlayResId != 0 && shouldApplyOverlay) {
      // Surround the context with the theme overlay using ContextThemeWrapper.
      ContextThemeWrapper themedContext = new ContextThemeWrapper(context, themeOverlayResId);

      // Reapplies the view's own theme on top of the overlay so that it wins. android:theme (index
      // 0) is preferred over the app theme attribute.
      TypedArray a = context.obtainStyledAttributes(attrs, themeAttrs);
      int newThemeResId = a.getResourceId(0, 0);
      int androidThemeResId = a.getResourceId(1, 0);
      a.recycle();

      if (newThemeResId == 0) {
        newThemeResId = androidThemeResId;
      }

      if (newThemeResId != 0) {
        themedContext.getTheme().applyStyle(newThemeResId, true);
      }
      return themedContext;
    }
    return context;
  }

  /**
   * Keep these ids in ascending order, as obtainStyledAttributes requires; android attributes sort
   * before app ones.
   */
  public
  static
  final
  int[] themeAttrs =
          new int[] {
                  android.R.attr.theme,
                  R.attr.theme
          };
  public static final int[] materialThemeOverlayAttrs = new int[] {R.attr.materialThemeOverlay};
}
