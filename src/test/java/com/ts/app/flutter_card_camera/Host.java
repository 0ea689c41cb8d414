/*
 * Each exec line either sends a method call to the activity's channel and prints its answer as
 * "method -> text", or runs a device action. After every line, pump runs due main-looper work,
 * starts or stops ScreenRecordService and prints the activities the app opened, and any new toast
 * is printed. Calls from the app to Dart print as "<- method arguments". answer plays the system
 * screens the app opens for a result, consent builds the token a screen-capture grant carries, and
 * close resets shared singletons between tests.
 */
package com.ts.app.flutter_card_camera;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.provider.Settings;
import android.view.View;

import com.ts.app.flutter_card_camera.service.ScreenRecordService;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.FloatWindowManager;
import unnamed.RecordSettings;
import unnamed.ScreenRecorder;

/**
 * The device and the Dart side around the app under Robolectric: it launches MainActivity as
 * Android does, sends channel calls, answers the screens the app opens, runs started services and
 * lets time pass. It holds none of the app's logic. Everything it prints is kept in {@link #said}.
 */
public class Host {

    public final StringBuilder said = new StringBuilder();
    /**
     * setup drives the activity through create, start and resume, so each Host begins with
     * MainActivity in the foreground.
     */
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    public Object reply;
    /**
     * When set, every printed line also goes to standard output.
     */
    private final boolean echo;
    private final DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
    private ServiceController<ScreenRecordService> service;
    /**
     * Toast count already reported, so only new toasts are printed.
     */
    private int toasts;

    public Host(boolean echo) {
        this.echo = echo;
        // Whatever the app sends toward Dart is printed as it arrives.
        dart.setDartSide((channel, call) -> say("<- " + call.method + " " + call.arguments));
    }

    /** One line of input: a channel call "METHOD [json]", or a host command starting with '!'. */
    public void exec(String line) throws JSONException {
        // Splits off only the first word, so JSON arguments may contain spaces.
        String[] words = line.split(" ", 2);
        switch (words[0]) {
            case "!tap" -> tap(words[1]);
            case "!grant" -> answer(true);
            case "!deny" -> answer(false);
            // !home sends the activity to the background, and !back brings it to the front again.
            case "!home" -> controller.pause().stop();
            case "!back" -> controller.restart().resume();
            // Advances the main looper's clock by the given milliseconds, running what falls due,
            // such as countdown steps.
            case "!wait" -> shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
            case "!video" -> {
                // the media decoder: the path gets a duration in ms and a frame
                String path = words[1].substring(0, words[1].lastIndexOf(' '));
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, words[1].substring(path.length() + 1));
                // Every registered video also gets an 8×8 frame at time 1000.
                ShadowMediaMetadataRetriever.addFrame(path, 1000, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            }
            // Anything else is a channel call, with the rest of the line parsed as a JSON object,
            // or no arguments if there is none.
            default -> call(words[0], words.length > 1 ? new JSONObject(words[1]) : null);
        }
        pump();
        // Only the latest toast text is printed, so two toasts in one step print one line.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            say("toast " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void call(String method, Object arguments) {
        // An array, so the anonymous Result can set it; it shows whether an answer came before
        // send returned.
        boolean[] answered = {false};
        dart.send(activity.channelName, new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object value) {
                reply = value;
                // Byte arrays print as their length, such as "4096 bytes", while the raw value
                // stays in reply.
                answer(value instanceof byte[] ? ((byte[]) value).length + " bytes" : String.valueOf(value));
            }

            public void error(String code, String message, Object details) {
                answer("error " + code + ": " + message);
            }

            public void notImplemented() {
                answer("not implemented");
            }

            private void answer(String text) {
                answered[0] = true;
                say(method + " -> " + text);
            }
        });
        // A reply that comes later still prints when it arrives, after this line.
        if (!answered[0]) {
            say(method + " -> no reply yet");
        }
    }

    /** The windows on the screen: the activity's and any overlay. */
    public List<View> windows() {
        // All views added through the application's window manager, read from Robolectric's
        // shadow.
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private void tap(String label) {
        ArrayList<View> found = new ArrayList<>();
        // Searches every window by text and clicks the first match; a missing label prints a line
        // instead of failing.
        windows().forEach(view -> view.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT));
        if (found.isEmpty()) {
            say("no control " + label);
        } else {
            found.get(0).performClick();
        }
    }

    /** Answers the screen the app last opened for a result, as the system would. */
    private void answer(boolean grant) {
        ShadowActivity.IntentForResult opened = null;
        // Drains the queue, so the most recently opened screen is the one answered and earlier
        // ones are dropped.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            opened = next;
        }
        if (opened == null) {
            say("no screen to answer");
            return;
        }
        Intent data = null;
        // Granting the overlay settings screen turns the permission on and returns no data;
        // granting any other screen counts as screen-capture consent and returns a projection
        // token. Denying returns RESULT_CANCELED with no data.
        if (grant && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(opened.intent.getAction())) {
            ShadowSettings.setCanDrawOverlays(true);
        } else if (grant) {
            data = consent();
        }
        shadowOf(activity).callOnActivityResult(opened.requestCode, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** What the system hands over on screen-capture consent: a projection token. */
    static Intent consent() {
        Binder token = new Binder();
        // A proxy stands in for the system projection: asBinder returns the token, and every other
        // method does nothing and returns null, or the type's default for primitives.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("asBinder")) {
                        return token;
                    }
                    // A one-element array of a primitive type starts with that type's default, so
                    // an int method returns 0 and a boolean method false.
                    return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                });
        // queryLocalInterface on the token now returns the proxy, so code that turns the token
        // back into an IMediaProjection gets it directly.
        token.attachInterface(projection, IMediaProjection.class.getName());
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
    }

    /** Runs what is due on the main looper and the services the app started or stopped; tells the activities it opened. */
    public void pump() {
        // Runs pending work first, which may queue service starts.
        shadowOf(getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            // The service is created once, from the first start Intent; later starts reuse it with
            // the new Intent, as a running service would.
            if (service == null) {
                service = Robolectric.buildService(ScreenRecordService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 0);
            // Runs what the start command posted, such as recorder callbacks, before the next
            // Intent.
            shadowOf(getMainLooper()).idle();
        }
        // Listed after services, so screens opened by a service's work are reported in the same
        // step.
        for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
            say("opens " + intent);
        }
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            // Several stop requests destroy the service once; clearing service makes the next
            // start create a new one.
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
        // Runs anything posted by the service's destruction.
        shadowOf(getMainLooper()).idle();
    }

    /** Leaves the app's singletons as a new process would find them. */
    public void close() {
        // Ends any recording and drops the projection, removes the overlay and sets the countdown
        // back to -1, then destroys a service still running.
        ScreenRecorder.Companion.getInstance().releaseProjection();
        FloatWindowManager.Companion.getInstance().hide();
        RecordSettings.INSTANCE.setCountdown(-1);
        if (service != null) {
            service.destroy();
        }
    }

    private void say(String line) {
        // Every output line ends with a newline, which exact comparisons against said rely on.
        said.append(line).append('\n');
        if (echo) {
            System.out.println(line);
        }
    }
}
