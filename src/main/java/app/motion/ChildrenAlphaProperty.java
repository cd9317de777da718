/*
 * Animatable alpha for a ViewGroup's children, kept in a view tag so that reads return the last
 * value set.
 */
package app.motion;

import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

import bn.tazkir.reader.R;

public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {
  public static final Property<ViewGroup, Float> CHILDREN_ALPHA =
      new ChildrenAlphaProperty("childrenAlpha");

  public ChildrenAlphaProperty(String name) {
    super(Float.class, name);
  }

  @Override
  public Float get(ViewGroup viewGroup) {
    // With no value set yet, the result is fully opaque.
    Float alpha = (Float) viewGroup.getTag(R.id.mtrl_internal_children_alpha_tag);
    if (alpha != null) {
      return alpha;
    }
    return 1f;
  }

  @Override
  public void set(ViewGroup viewGroup, Float alpha) {
    float value = alpha;
    viewGroup.setTag(R.id.mtrl_internal_children_alpha_tag, value);
    int count = viewGroup.getChildCount();
    // Only the children present now are updated; children added later keep their own alpha.
    for (int i = 0; i < count; i++) {
      View child = viewGroup.getChildAt(i);
      child.setAlpha(value);
    }
  }
}
