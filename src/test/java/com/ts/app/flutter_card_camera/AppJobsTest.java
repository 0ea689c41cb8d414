/*
 * Drives MainActivity's channel methods through the test host and checks what they answer or open.
 * The cases cover fixed identity strings, an unknown method, screen metrics under a set display
 * qualifier, video duration and thumbnail from a faked decoder, and returning to the app or to the
 * home screen.
 */
package com.ts.app.flutter_card_camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.Map;

public class AppJobsTest extends HostTest {

    @Test
    public void identityStringsAndUnknownMethods() throws Exception {
        run("getChannel", "getAccessPem", "getProductFlavor", "noSuchMethod");
        assertSaid("getChannel -> 001", "getAccessPem -> com.csxa.universallu.cert.pem",
                "getProductFlavor -> universallu", "noSuchMethod -> not implemented");
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void screenInfoIsTheDisplaysMetrics() throws Exception {
        // xhdpi is density 2.0, so 360×640 dp becomes 720×1280 pixels.
        run("getScreenInfo");
        assertEquals(Map.of("width", 720, "height", 1280, "density", 2.0), host.reply);
    }

    @Test
    public void videoDurationAndThumbnailComeFromTheDecoder() throws Exception {
        // Only /v.mp4 is known to the decoder: an unknown path gives duration 0 and a null
        // thumbnail, and a call without videoUrl answers with an error.
        run("!video /v.mp4 5000", "getVideoDuration {\"videoUrl\":\"/v.mp4\"}", "getVideoDuration {\"videoUrl\":\"/none.mp4\"}",
                "getVideoThumbnail {\"videoUrl\":\"/none.mp4\"}", "getVideoDuration {}");
        assertSaid("getVideoDuration -> 5000", "getVideoDuration -> 0", "getVideoThumbnail -> null", "getVideoDuration -> error");
        run("getVideoThumbnail {\"videoUrl\":\"/v.mp4\"}");
        // The thumbnail reply is image bytes that start with the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf((byte[]) host.reply, 4));
    }

    @Test
    public void needBackToAppRelaunchesOnlyFromTheBackground() throws Exception {
        // In the foreground the call answers true and opens nothing; after going home, the same
        // call also opens MainActivity.
        run("needBackToApp");
        assertEquals("needBackToApp -> true\n", host.said.toString());
        run("!home", "needBackToApp");
        assertSaid("needBackToApp -> true\nopens Intent { cmp=com.ts.app.flutter_card_camera/.MainActivity }");
    }

    @Test
    public void captureBegunInTheBackgroundReturnsHome() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // A capture tapped on the float window while the app is in the background, then granted,
        // ends with the home screen opened.
        run("showFloatWindow", "!home", "!tap 截图", "!grant");
        assertSaid("opens Intent { act=android.intent.action.MAIN cat=[android.intent.category.HOME]");
    }
}
