/*
 * Checks the screen-recording and capture flow by running Host lines, then asserting on the Host
 * transcript, the ScreenRecordService and ScreenRecorder singletons, and Robolectric shadows.
 * Plain lines name app methods. Lines starting with '!' answer consent prompts, wait or tap. The
 * expected texts fix the replies ("name -> value") and the calls the app reports ("<- ...").
 */
package com.ts.app.flutter_card_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.display.DisplayManager;
import android.os.Environment;

import com.ts.app.flutter_card_camera.service.ScreenRecordService;

import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import unnamed.RecordStatus;
import unnamed.ScreenRecorder;

public class RecordTest extends HostTest {

    @Test
    public void recordPermissionFollowsTheUsersChoice() throws Exception {
        // A refused consent leaves both answers false and starts no service.
        run("requestRecordPermission", "!deny", "recordPermissionGranted");
        assertSaid("requestRecordPermission -> false", "recordPermissionGranted -> false");
        assertFalse(ScreenRecordService.Companion.isRunning());
        // Granting starts ScreenRecordService.
        run("requestRecordPermission", "!grant", "recordPermissionGranted");
        assertSaid("requestRecordPermission -> true", "recordPermissionGranted -> true");
        assertTrue(ScreenRecordService.Companion.isRunning());
    }

    @Test
    public void recordingReportsStatusTimeWithoutPausesAndTheSavedFile() throws Exception {
        File movies = host.activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // Gives the Movies folder 200,000 free and available blocks so the report has
        // isMemoryLow=false; the next test registers nothing and expects true.
        ShadowStatFs.registerStats(movies, 200_000, 200_000, 200_000);
        // The recorder runs 1 s, pauses 3 s and runs 1 s more, so the expected time is 00:02
        // rather than 00:05. The status goes 1 on start, 2 on pause and 0 on stop.
        run("doStartRecordScreen", "!grant", "!wait 1000", "doPauseRecordScreen", "!wait 3000", "doResumeRecordScreen", "!wait 1000", "doStopRecordScreen");
        assertSaid("<- updateRecordStatus 1\n<- updateRecordTime 00:01", "<- updateRecordStatus 2",
                "<- updateRecordTime 00:02\n<- updateRecordStatus 0",
                "needFlutterShowDialog=false, recordFileSavePath=" + movies, "isMemoryLow=false");
        // the consent served this one task, so the service is stopped
        assertFalse(ScreenRecordService.Companion.isRunning());
    }

    @Test
    public void stoppingTheServiceEndsARecordingOnItsOwn() throws Exception {
        // Permission is requested before recording here, so the service already runs when
        // recording starts; doStopContinueRecordScreen must still end the recording and leave the
        // service stopped.
        run("requestRecordPermission", "!grant", "doStartRecordScreen", "doStopContinueRecordScreen");
        assertSaid("<- updateRecordStatus 1", "needFlutterShowDialog=true", "isMemoryLow=true");
        assertFalse(ScreenRecordService.Companion.isRunning());
    }

    @Test
    public void captureIsRefusedWhileRecording() throws Exception {
        // Overlay permission lets showFloatWindow show the window whose button the tap targets.
        ShadowSettings.setCanDrawOverlays(true);
        run("showFloatWindow", "doStartRecordScreen", "!grant", "!tap 截图");
        assertSaid("toast 录屏中，不允许截图");
        // No activity was started for a result, so no capture consent was requested during
        // recording.
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }

    @Test
    public void captureGrantLeadsToAScreenshotDisplay() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        run("showFloatWindow", "!tap 截图", "!grant", "!wait 100");
        DisplayManager displays = host.activity.getSystemService(DisplayManager.class);
        // After the grant and a 100 ms wait, a display named "capture" must exist.
        assertTrue(Arrays.stream(displays.getDisplays()).anyMatch(display -> display.getName().equals("capture")));
    }

    @Test
    public void recorderWithoutAGrantFailsAndStopsTheService() {
        // This calls the recorder directly with no consent ever given, so it must stay IDLE and
        // stop a service.
        ScreenRecorder.Companion.getInstance().startRecording();
        assertEquals(RecordStatus.IDLE, ScreenRecorder.Companion.getInstance().getRecordStatus());
        assertNotNull(shadowOf(host.activity).getNextStoppedService());
    }
}
