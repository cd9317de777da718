/*
 * Animatable drawable alpha that reads it from the drawable on API 19 and above, and from a weak
 * map of written values on older versions.
 */
package app.motion;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Property;

import java.util.WeakHashMap;

public class DrawableAlphaProperty extends Property<Drawable, Integer> {
  public static final Property<Drawable, Integer> DRAWABLE_ALPHA_COMPAT = new DrawableAlphaProperty();

  /**
   * Weak keys let drawables be collected; a drawable that is not in the map reads as 255, fully
   * opaque.
   */
  public final WeakHashMap<Drawable, Integer> fallbackAlphas = new WeakHashMap<>();

  public DrawableAlphaProperty() {
    super(Integer.class, "drawableAlphaCompat");
  }

  @Override
  public Integer get(Drawable object) {
    if (Build.VERSION.SDK_INT >= 19) {
      return object.getAlpha();
    }
    return fallbackAlphas.containsKey(object) ? fallbackAlphas.get(object) : Integer.valueOf(255);
  }

  @Override
  public void set(Drawable drawable, Integer alpha) {
    if (Build.VERSION.SDK_INT < 19) {
      fallbackAlphas.put(drawable, alpha);
    }
    // The drawable is always updated; the map only records the value for later reads.
    drawable.setAlpha(alpha);
  }
}
