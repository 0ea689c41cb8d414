/*
 * Process-wide recording options held in one shared instance and read by callers at the moment
 * they act. FloatWindowManager reads the countdown when a countdown starts, so a change applies to
 * the next one.
 */
package unnamed;

public final class RecordSettings {

    public static final RecordSettings INSTANCE = new RecordSettings();

    /**
     * Defaults: float window shown, not hidden.
     */
    private boolean showFloatWindow = true;
    private boolean hideFloatWindow;
    private int countdown = -1;

    private RecordSettings() {
    }

    public final boolean isShowFloatWindow() {
        return showFloatWindow;
    }

    public final void setShowFloatWindow(boolean show) {
        showFloatWindow = show;
    }

    public final boolean isHideFloatWindow() {
        return hideFloatWindow;
    }

    public final void setHideFloatWindow(boolean hide) {
        hideFloatWindow = hide;
    }

    /** Seconds counted down before a recording starts; -1 means none. */
    public final int getCountdown() {
        return countdown;
    }

    public final void setCountdown(int seconds) {
        countdown = seconds;
    }
}
