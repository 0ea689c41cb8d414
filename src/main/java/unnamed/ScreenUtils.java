/*
 * Reports the display's full size in pixels and its density scale as a map for the Flutter side;
 * getRealMetrics includes the system bars. On a 360×640 dp screen at density 2.0 it gives width
 * 720, height 1280 and density 2.0.
 */
package unnamed;

import android.app.Activity;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

public final class ScreenUtils {

    public static final ScreenUtils INSTANCE = new ScreenUtils();

    private ScreenUtils() {
    }

    public final Map<String, Object> getScreenInfo(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        Map<String, Object> info = new HashMap<>();
        info.put("width", metrics.widthPixels);
        info.put("height", metrics.heightPixels);
        // Widened, so the map holds a Double that equals 2.0 rather than a Float.
        info.put("density", (double) metrics.density);
        return info;
    }
}
