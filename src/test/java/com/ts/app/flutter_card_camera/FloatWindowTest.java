/*
 * Checks the float window through the test host: asking for overlay permission, showing and hiding
 * the overlay, the countdown before recording, and the overlay controls driving the recorder.
 * Statuses reach the Dart side as RecordStatus ordinals: 0 idle, 1 recording, 2 paused.
 */
package com.ts.app.flutter_card_camera;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import unnamed.RecordSettings;

public class FloatWindowTest extends HostTest {

    /**
     * Keeps only overlay windows, so the activity's own window is not counted.
     */
    private List<View> overlays() {
        return host.windows().stream().filter(view -> ((WindowManager.LayoutParams) view.getLayoutParams()).type
                == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).toList();
    }

    @Test
    public void showAsksForThePermissionOrAddsAnOverlay() throws Exception {
        run("showFloatWindow");
        assertSaid("<- showPermissionDialog true");
        assertEquals(0, overlays().size());
        ShadowSettings.setCanDrawOverlays(true);
        run("showFloatWindow");
        assertEquals(1, overlays().size());
        run("hiddenFloatWindow");
        assertEquals(0, overlays().size());
        assertSaid("showFloatWindow -> true", "hiddenFloatWindow -> true");
    }

    @Test
    public void overlayPermissionIsAnsweredAfterTheSettingsScreen() throws Exception {
        // A denied settings screen leaves the permission off; a granted one turns it on, and the
        // float window appears.
        run("floatWindowPermissionGranted", "requestFloatWindowPermission", "!deny");
        assertSaid("floatWindowPermissionGranted -> false", "requestFloatWindowPermission -> false");
        run("requestFloatWindowPermission", "!grant", "floatWindowPermissionGranted");
        assertSaid("requestFloatWindowPermission -> true", "floatWindowPermissionGranted -> true");
        assertEquals(1, overlays().size());
        // Output is cleared, so the last check sees only the reply to a request made with
        // permission already held, which answers true at once.
        host.said.setLength(0);
        run("requestFloatWindowPermission");
        assertSaid("requestFloatWindowPermission -> true");
    }

    @Test
    public void countdownStartsRecordingOnlyWhenItEnds() throws Exception {
        RecordSettings.INSTANCE.setCountdown(2);
        ShadowSettings.setCanDrawOverlays(true);
        run("showFloatWindow", "doStartRecordScreen");
        ArrayList<View> number = new ArrayList<>();
        // With a countdown of 2, the start control first shows 2.
        overlays().get(0).findViewsWithText(number, "2", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, number.size());
        // After one second no consent screen is open yet, so there is nothing to grant; after the
        // second second the start has run, and the grant starts recording.
        run("!wait 1000", "!grant");
        assertSaid("no screen to answer");
        run("!wait 1000", "!grant");
        assertSaid("<- updateRecordStatus 1");
    }

    @Test
    public void controlsDriveTheRecorder() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // The pause control's label becomes 继续 once paused, which is why that tap finds it;
        // stopping sends the saved file path.
        run("showFloatWindow", "!tap 开始", "!grant", "!tap 暂停", "!tap 继续", "!tap 停止");
        assertSaid("<- updateRecordStatus 1\n<- updateRecordStatus 2\n<- updateRecordStatus 1\n<- updateRecordStatus 0", "<- recordFileSavePath");
    }
}
