/*
 * Checks three small helpers under Robolectric: integer and float interpolation, a children-alpha
 * property that keeps its value in a view tag and sets it on the children, and theme-overlay
 * wrapping. Wrapping returns the given context itself when the attributes name no overlay, and
 * returns an already wrapped context unchanged.
 */
package app.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import app.theme.ThemeOverlayUtils;

import bn.tazkir.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MotionRulesTest {
	/**
	 * Robolectric's application, used as a plain context for the views and for the wrap calls.
	 */
	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void lerpRoundsTheScaledDifferenceAndExtrapolates() {
		// 0 + (10 - 0) * 0.25 = 2.5 becomes 3. With the end at -10, -2.5 becomes -2, so halves
		// round up toward positive infinity rather than away from zero.
		assertEquals(3, MotionUtils.lerp(0, 10, 0.25f));
		assertEquals(-2, MotionUtils.lerp(0, -10, 0.25f));
		// The fraction is not clamped: 1.5 goes past the end, giving 15.
		assertEquals(15f, MotionUtils.lerp(0f, 10f, 1.5f), 0f);
	}

	@Test
	public void childrenAlphaIsKeptInTheTagAndSetOnChildren() {
		FrameLayout group = new FrameLayout(context);
		View child = new View(context);
		group.addView(child);
		// Before any set there is no tag, and the getter reports full opacity.
		assertEquals(1f, ChildrenAlphaProperty.CHILDREN_ALPHA.get(group), 0f);
		ChildrenAlphaProperty.CHILDREN_ALPHA.set(group, 0.5f);
		assertEquals(0.5f, child.getAlpha(), 0f);
		// The value is kept as a Float under the group's tag id, and the getter then returns the
		// same 0.5.
		assertEquals(0.5f, (Float) group.getTag(R.id.mtrl_internal_children_alpha_tag), 0f);
		assertEquals(0.5f, ChildrenAlphaProperty.CHILDREN_ALPHA.get(group), 0f);
	}

	@Test
	public void overlayWrapsOnceAndNeverStacks() {
		AttributeSet plain = Robolectric.buildAttributeSet().build();
		// With no overlay attribute and zero default attr and style, the very same context object
		// comes back.
		assertSame(context, ThemeOverlayUtils.wrap(context, plain, 0, 0));
		AttributeSet overlay = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.materialThemeOverlay, "@style/DarkTheme").build();
		Context wrapped = ThemeOverlayUtils.wrap(context, overlay, 0, 0);
		assertEquals(R.style.DarkTheme, ((ContextThemeWrapper) wrapped).getThemeResId());
		// Wrapping the wrapped context again with the same overlay returns it as is, so overlays
		// do not pile up.
		assertSame(wrapped, ThemeOverlayUtils.wrap(wrapped, overlay, 0, 0));
	}
}
