package unnamed;

import android.os.Build;

public final class DeviceCompat {

    public static final DeviceCompat INSTANCE = new DeviceCompat();

    private DeviceCompat() {
    }

    /** Since Android 14 a screen-capture consent serves one capture session only. */
    public final boolean shouldStopServiceAfterTask() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}
