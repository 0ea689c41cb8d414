/*
 * Shows a row of overlay buttons above other apps and forwards each tap to the registered
 * FloatWindowListener. show checks the overlay permission first and asks the listener for it
 * instead of adding a view; hide removes the row. The pause control reads ScreenRecorder's status
 * to choose between pause and resume, then relabels itself. startCountdown ticks through
 * RecordSettings' countdown on the main looper, showing each number on the start control or as a
 * toast, then fires the same start as a tap.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

/** The float window: an overlay over other apps with the record and capture controls. */
public final class FloatWindowManager {

    public static final class Companion {
        /**
         * One instance shared by every caller, so show and hide act on the same overlay.
         */
        private final FloatWindowManager instance = new FloatWindowManager();

        public final FloatWindowManager getInstance() {
            return instance;
        }
    }

    public static final Companion Companion = new Companion();

    private static final String START = "开始";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FloatWindowListener listener;
    private WindowManager windowManager;
    private LinearLayout window;
    private Button startButton;
    private Button pauseButton;

    public final void setListener(FloatWindowListener listener) {
        this.listener = listener;
    }

    public final void show(Context context) {
        // A second show while the row is on screen adds nothing.
        if (window != null) {
            return;
        }
        // Without overlay permission no view is made; the listener decides how to ask, and show
        // must be called again once permission is granted.
        if (!Settings.canDrawOverlays(context)) {
            listener.onPermissionRequest();
            return;
        }
        // The application context builds the views, so the overlay does not keep the caller's
        // activity.
        Context app = context.getApplicationContext();
        window = new LinearLayout(app);
        window.setBackgroundColor(Color.DKGRAY);
        startButton = addButton(START, () -> listener.onStartClick());
        pauseButton = addButton("暂停", () -> {
            // one control: pause while recording, resume while paused
            if (ScreenRecorder.Companion.getInstance().getRecordStatus() == RecordStatus.PAUSED) {
                listener.onResumeClick();
            } else {
                listener.onPauseClick();
            }
            // Read after the listener ran, so the label reflects the new state only if the
            // listener changed the status synchronously: 继续 once paused, 暂停 otherwise.
            pauseButton.setText(ScreenRecorder.Companion.getInstance().getRecordStatus() == RecordStatus.PAUSED ? "继续" : "暂停");
        });
        addButton("停止", () -> listener.onStopClick());
        addButton("截图", () -> listener.onCaptureClick());
        // Not focusable, so key input still reaches the app underneath; the row sits in the top
        // end corner at its wrapped size.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        windowManager = app.getSystemService(WindowManager.class);
        windowManager.addView(window, params);
    }

    public final void hide() {
        // A hide with nothing shown does nothing; clearing window lets the next show build a new
        // row.
        if (window != null) {
            windowManager.removeView(window);
            window = null;
        }
    }

    /** Counts RecordSettings' countdown down, a second a number, then starts as the start control does. */
    public final void startCountdown(Activity activity) {
        countdown(activity, RecordSettings.INSTANCE.getCountdown());
    }

    /**
     * Each step shows left and schedules left - 1 a second later. With a countdown of 2 it shows
     * 2, after 1 s shows 1, and after 2 s resets the label and calls onStartClick. A countdown of
     * 0 or the default -1 starts at once.
     */
    private void countdown(Activity activity, int left) {
        if (left <= 0) {
            if (window != null) {
                startButton.setText(START);
            }
            listener.onStartClick();
            return;
        }
        // With the row hidden, the number appears as a toast on the given activity instead.
        if (window != null) {
            startButton.setText(String.valueOf(left));
        } else {
            Toast.makeText(activity, String.valueOf(left), Toast.LENGTH_SHORT).show();
        }
        handler.postDelayed(() -> countdown(activity, left - 1), 1000);
    }

    private Button addButton(String label, Runnable onClick) {
        // Uses window's context, so window must already exist; buttons line up in the order they
        // are added.
        Button button = new Button(window.getContext());
        button.setText(label);
        button.setOnClickListener(view -> onClick.run());
        window.addView(button);
        return button;
    }
}
