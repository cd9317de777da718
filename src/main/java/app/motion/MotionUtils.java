/*
 * Shared interpolator instances, each created once and reused, plus linear interpolation helpers
 * for animated int and float values.
 */
package app.motion;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public class MotionUtils {

    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
    public static final TimeInterpolator fastOutSlowInInterpolator = new FastOutSlowInInterpolator();
    public static final TimeInterpolator linearOutSlowInInterpolator = new LinearOutSlowInInterpolator();
    public static final TimeInterpolator fastOutLinearInInterpolator = new FastOutLinearInInterpolator();
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * Only the scaled difference is rounded, so the start value stays exact: lerp(0, 10, 0.25f)
     * gives round(2.5) = 3, then 3 + 0 = 3. A fraction outside 0 to 1 extrapolates past either
     * end.
     */
    public static int lerp(int startValue, int endValue, float fraction) {
        return Math.round(fraction * (endValue - startValue)) + startValue;
    }

    /**
     * No rounding is done: lerp(2f, 6f, 0.5f) gives 4 * 0.5 + 2 = 4f.
     */
    public static float lerp(float startValue, float endValue, float fraction) {
        return (endValue - startValue) * fraction + startValue;
    }
}
