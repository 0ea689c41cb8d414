/*
 * Flutter host activity that connects a Dart method channel to screen recording, screenshots, a
 * floating window and video metadata helpers. configureFlutterEngine creates the channel and sends
 * each incoming call to handleMethodCall. onCreate attaches listeners to ScreenRecorder and
 * FloatWindowManager, and these push status, elapsed time and saved file paths back to Dart over
 * the same channel. Permission requests started here are completed in onActivityResult, which sets
 * the grant flags, starts the recording service and answers Result objects stored earlier. When
 * DeviceCompat.shouldStopServiceAfterTask is true, callbacks stop the service after each outcome
 * and every screenshot asks for capture permission again.
 */
package com.ts.app.flutter_card_camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.ts.app.flutter_card_camera.service.ScreenRecordService;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.CaptureCallback;
import unnamed.CaptureError;
import unnamed.DeviceCompat;
import unnamed.FloatWindowListener;
import unnamed.FloatWindowManager;
import unnamed.NullChecks;
import unnamed.RecordResultCallback;
import unnamed.RecordSettings;
import unnamed.RecordStateListener;
import unnamed.RecordStatus;
import unnamed.ScreenRecorder;
import unnamed.ScreenUtils;

public final class MainActivity extends FlutterFragmentActivity {

    /**
     * Set from isInBackground just before a capture permission request in the stop-after-task
     * mode. When it is true, the capture result sends the user back to the home screen.
     */
    public boolean pendingCapture;
    /**
     * Written by onActivityResult under both the record and the permission request codes.
     * startRecordingFlow reads it, and it is reported to Dart as is.
     */
    public boolean recordPermissionGranted;
    /**
     * Holds the latest capture permission outcome and decides whether a screenshot may reuse a
     * running service.
     */
    public boolean captureGranted;

    /**
     * Must match the channel name used on the Dart side, or calls from Dart never reach this
     * activity.
     */
    @NotNull
    public final String channelName = "ts_flutter_plugin";

    /**
     * Null until configureFlutterEngine runs. Every push to Dart checks for null, so events fired
     * before then are dropped.
     */
    @Nullable
    public MethodChannel methodChannel;
    /**
     * Held while the overlay settings screen is open and answered under the overlay request code
     * in onActivityResult.
     */
    @Nullable
    public MethodChannel.Result floatPermissionResult;
    /**
     * Held while the system record dialog is open and answered under getPermissionRequestCode in
     * onActivityResult.
     */
    @Nullable
    public MethodChannel.Result recordPermissionResult;

    /**
     * Dispatches Dart calls by method name. Each case answers result at once, except that
     * requestRecordPermission always stores result and requestFloatWindowPermission stores it when
     * permission is missing; both are answered later. A null or unknown method name falls through
     * to notImplemented.
     */
    public static final void handleMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) throws IOException {
        NullChecks.checkParameterNotNull(activity, "activity");
        NullChecks.checkParameterNotNull(call, "call");
        NullChecks.checkParameterNotNull(result, "result");
        String method = call.method;
        if (method != null) {

            switch (method) {
                case "getChannel":
                    result.success(activity.getChannelCode(activity));
                    return;

                case "getScreenInfo":
                    result.success(ScreenUtils.INSTANCE.getScreenInfo(activity));
                    return;

                case "getVideoDuration":
                    String videoUrl = call.argument("videoUrl");
                    NullChecks.checkNotNull(videoUrl);
                    // Gets 0 when the source cannot be read or has no duration tag, so Dart
                    // receives 0 instead of an error.
                    long duration = activity.getVideoDuration(videoUrl);
                    result.success(duration);
                    return;

                case "getVideoThumbnail":
                    String thumbnailUrl = call.argument("videoUrl");
                    NullChecks.checkNotNull(thumbnailUrl);
                    Bitmap bitmap = activity.getVideoFrame(thumbnailUrl);
                    // A missing frame reaches Dart as null; otherwise as PNG bytes, which the
                    // standard codec delivers as a Uint8List.
                    result.success(bitmap != null ? activity.bitmapToPngBytes(bitmap) : null);
                    return;

                case "getAccessPem":
                    result.success("com.csxa.universallu.cert.pem");
                    return;

                case "getProductFlavor":
                    result.success("universallu");
                    return;

                case "needBackToApp":
                    // Brings MainActivity forward only when no activity is started; the answer is
                    // true either way.
                    if (MyApplication.Companion.getInstance().isInBackground()) {
                        MyApplication.Companion.getInstance().launchMainActivity(activity);
                    }
                    result.success(Boolean.TRUE);
                    return;

                case "showFloatWindow":
                    FloatWindowManager.Companion.getInstance().show(activity);
                    result.success(Boolean.TRUE);
                    return;

                case "hiddenFloatWindow":
                    FloatWindowManager.Companion.getInstance().hide();
                    result.success(Boolean.TRUE);
                    return;

                case "floatWindowPermissionGranted":
                    // Reports the live overlay permission state instead of a cached flag.
                    result.success(Settings.canDrawOverlays(activity));
                    return;

                case "requestRecordPermission":
                    ScreenRecorder.Companion recorder = ScreenRecorder.Companion;
                    // The result is answered in onActivityResult under getPermissionRequestCode:
                    // true on RESULT_OK and false otherwise.
                    recorder.getInstance().requestRecordPermission(activity, recorder.getPermissionRequestCode());
                    activity.recordPermissionResult = result;
                    return;

                case "recordPermissionGranted":
                    // Reflects only the most recent permission result and stays false until one
                    // arrives.
                    result.success(activity.recordPermissionGranted);
                    return;

                case "doStartRecordScreen":
                    // Answers true straight away; the real recording state reaches Dart later
                    // through updateRecordStatus.
                    activity.startRecording();
                    result.success(Boolean.TRUE);
                    return;

                case "doStopRecordScreen":
                    activity.stopRecording();
                    result.success(Boolean.TRUE);
                    return;

                case "doPauseRecordScreen":
                    activity.pauseRecording();
                    result.success(Boolean.TRUE);
                    return;

                case "doResumeRecordScreen":
                    activity.resumeRecording();
                    result.success(Boolean.TRUE);
                    return;

                case "doStopContinueRecordScreen":
                    // Stops the service only if it is running, and answers true in both cases.
                    activity.stopScreenService();
                    result.success(Boolean.TRUE);
                    return;

                case "requestFloatWindowPermission":
                    // The settings screen opens only when the overlay permission is missing, and the
                    // stored result is answered in onActivityResult under getOverlayRequestCode.
                    // With the permission already held, the answer is true at once.
                    if (!Settings.canDrawOverlays(activity)) {

                        // The package URI opens the overlay setting page for this app directly.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivityForResult(intent, ScreenRecorder.Companion.getOverlayRequestCode());
                    } else {
                        result.success(true);
                        return;
                    }
                    activity.floatPermissionResult = result;

                    return;

            }
        }

        // Reached for a null method name and for any name not matched above.
        result.notImplemented();
    }

    /**
     * Called from onCreate. The listeners look up methodChannel each time they fire, so they keep
     * working once configureFlutterEngine sets the channel later.
     */
    public final void registerCallbacks() {

        final MainActivity activity = this;
        final ScreenRecorder.Companion recorder = ScreenRecorder.Companion;
        recorder.getInstance().setRecordStateListener(new RecordStateListener() {
            @Override
            public void onTimeUpdate(@NotNull String time) {
                NullChecks.checkParameterNotNull(time, "time");
                MethodChannel methodChannel = activity.getMethodChannel();
                if (methodChannel != null) {
                    methodChannel.invokeMethod("updateRecordTime", time);
                }
            }

            @Override
            public void onStatusChange(@NotNull RecordStatus recordStatus) {
                NullChecks.checkParameterNotNull(recordStatus, "recordStatus");
                MethodChannel methodChannel = activity.getMethodChannel();
                if (methodChannel != null) {
                    // Sent as the enum ordinal, so reordering the RecordStatus constants changes
                    // the numbers Dart receives.
                    methodChannel.invokeMethod("updateRecordStatus", recordStatus.ordinal());
                }
            }
        });
        FloatWindowManager.Companion.getInstance().setListener(new FloatWindowListener() {

            @Override
            public void onCaptureClick() {
                // Screenshots are refused with a toast while a recording is in progress.
                if (recorder.getInstance().getRecordStatus() == RecordStatus.RECORDING) {
                    Toast.makeText(activity, "录屏中，不允许截图", Toast.LENGTH_SHORT).show();
                    return;
                }
                // In this mode the service is stopped after every task, so each screenshot asks
                // for capture permission again. pendingCapture records whether the app was in the
                // background so the result can return to the home screen.
                if (DeviceCompat.INSTANCE.shouldStopServiceAfterTask()) {

                    activity.setPendingCapture(MyApplication.Companion.getInstance().isInBackground());
                    recorder.getInstance().requestCapturePermission(activity, recorder.getCaptureRequestCode());
                } else if (activity.isCaptureGranted()) {
                    if (ScreenRecordService.Companion.isRunning()) {

                        recorder.getInstance().captureScreen(null);
                    } else {

                        recorder.getInstance().requestCapturePermission(activity, recorder.getCaptureRequestCode());
                    }
                } else {

                    recorder.getInstance().requestCapturePermission(activity, recorder.getCaptureRequestCode());
                }
            }

            @Override
            public void onStopClick() {
                activity.stopRecording();
            }

            @Override
            public void onResumeClick() {
                activity.resumeRecording();
            }

            @Override
            public void onPauseClick() {
                activity.pauseRecording();
            }

            @Override
            public void onStartClick() {
                activity.startRecordingFlow();
            }

            @Override
            public void onPermissionRequest() {
                MethodChannel methodChannel = activity.getMethodChannel();
                if (methodChannel != null) {
                    // Asks Dart to show its permission dialog.
                    methodChannel.invokeMethod("showPermissionDialog", Boolean.TRUE);
                }
            }
        });
        // Result callbacks for recording and capture. In the stop-after-task mode, every terminal
        // outcome stops the service: cancel, record success, record failure, capture error and
        // capture success.
        recorder.getInstance().setCallbacks(new RecordResultCallback() {

            @Override
            public void onCancel() {
                if (DeviceCompat.INSTANCE.shouldStopServiceAfterTask()) {
                    ScreenRecorder.Companion.getInstance().stopService(activity);
                }
            }

            @Override
            public void onSuccess(@NotNull File file, boolean isMemoryLow, boolean needShowDialog) {
                NullChecks.checkParameterNotNull(file, "file");
                System.out.println("xs, record success ");

                // These keys form the contract with Dart's handler for recordFileSavePath.
                Map<String, Object> hashMap = new HashMap<>();
                String absolutePath = file.getAbsolutePath();
                NullChecks.checkExpressionNotNull(absolutePath, "file.absolutePath");
                hashMap.put("recordFileSavePath", absolutePath);
                hashMap.put("isMemoryLow", isMemoryLow);
                hashMap.put("needFlutterShowDialog", needShowDialog);
                MethodChannel methodChannel = activity.getMethodChannel();
                if (methodChannel != null) {
                    methodChannel.invokeMethod("recordFileSavePath", hashMap);
                }

                // Brings the activity forward when a recording finishes while the app is in the
                // background.
                if (MyApplication.Companion.getInstance().isInBackground()) {

                    Intent intent = new Intent(activity, MainActivity.class);
                    activity.startActivity(intent);
                }

                if (DeviceCompat.INSTANCE.shouldStopServiceAfterTask()) {
                    ScreenRecorder.Companion.getInstance().stopService(activity);
                }
            }

            @Override
            public void onFail() {
                if (DeviceCompat.INSTANCE.shouldStopServiceAfterTask()) {
                    ScreenRecorder.Companion.getInstance().stopService(activity);
                }
            }
        }, new CaptureCallback() {
            @Override
            public void onError(@NotNull CaptureError error) {
                NullChecks.checkParameterNotNull(error, "error");
                // Only the is-recording error shows a toast; other capture errors are silent apart
                // from the service stop.
                if (error == CaptureError.ERROR_IS_RECORDING) {
                    Toast.makeText(activity, "录屏中，不允许截图", Toast.LENGTH_SHORT).show();
                }
                if (DeviceCompat.INSTANCE.shouldStopServiceAfterTask()) {
                    ScreenRecorder.Companion.getInstance().stopService(activity);
                }
            }

            @Override
            public void onSuccess(@NotNull String path) {
                NullChecks.checkParameterNotNull(path, "path");

                MethodChannel methodChannel = activity.getMethodChannel();
                if (methodChannel != null) {
                    methodChannel.invokeMethod("captureScreenSavePath", path);
                }

                Toast.makeText(activity, "截图成功，已保存至图片列表", Toast.LENGTH_SHORT).show();
                if (DeviceCompat.INSTANCE.shouldStopServiceAfterTask()) {
                    ScreenRecorder.Companion.getInstance().stopService(activity);
                }
            }

            @Override
            public void onCaptureReady() {
                // capture shortly after, on the main thread
                new Handler(Looper.getMainLooper()).postDelayed(activity::startCapture, 100);
            }
        });
    }

    public final void pauseRecording() {
        ScreenRecorder.Companion.getInstance().pauseRecording();
    }

    public final void resumeRecording() {
        ScreenRecorder.Companion.getInstance().resumeRecording();
    }

    /**
     * Hides the floating window when the setting asks for it. A countdown setting of -1 starts
     * recording at once; any other value hands off to the floating window's countdown.
     */
    public final void startRecording() {
        RecordSettings settings = RecordSettings.INSTANCE;
        if (settings.isHideFloatWindow()) {
            FloatWindowManager.Companion.getInstance().hide();
        }

        if (settings.getCountdown() != -1) {
            FloatWindowManager.Companion.getInstance().startCountdown(this);
        } else {
            startRecordingFlow();
        }
    }

    public final void stopRecording() {
        ScreenRecorder.Companion.getInstance().stopRecording();
    }

    public final void startCapture() {
        ScreenRecorder.Companion.getInstance().captureScreen(null);
    }

    /**
     * Starts recording directly only when the service is already running, and outside the
     * stop-after-task mode only when record permission was granted. Every other path requests
     * record permission, and onActivityResult starts the service under getRecordRequestCode.
     */
    public final void startRecordingFlow() {

        if (DeviceCompat.INSTANCE.shouldStopServiceAfterTask()) {
            if (ScreenRecordService.Companion.isRunning()) {
                ScreenRecorder.Companion.getInstance().startRecording();
            } else {

                ScreenRecorder.Companion recorder = ScreenRecorder.Companion;
                recorder.getInstance().requestRecordPermission(this, recorder.getRecordRequestCode());
            }
        } else {
            if (recordPermissionGranted) {
                if (ScreenRecordService.Companion.isRunning()) {
                    ScreenRecorder.Companion.getInstance().startRecording();
                } else {
                    ScreenRecorder.Companion recorder = ScreenRecorder.Companion;
                    recorder.getInstance().requestRecordPermission(this, recorder.getRecordRequestCode());
                }
            } else {
                ScreenRecorder.Companion recorder = ScreenRecorder.Companion;
                recorder.getInstance().requestRecordPermission(this, recorder.getRecordRequestCode());
            }
        }
    }

    @Override
    public void configureFlutterEngine(@NotNull FlutterEngine flutterEngine) {
        NullChecks.checkParameterNotNull(flutterEngine, "flutterEngine");

        GeneratedPluginRegistrant.registerWith(flutterEngine);

        // The channel is created before the handler is set on it.
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor(), channelName);
        methodChannel.setMethodCallHandler((call, result) ->
        {
            try {
                handleMethodCall(this, call, result);
            } catch (IOException e) {
                // The handler interface cannot declare IOException, so it is rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Ignores the context and always returns the same code.
     */
    public final String getChannelCode(Context context) {
        return "001";
    }

    @NotNull
    public final byte[] bitmapToPngBytes(@NotNull Bitmap bitmap) {
        NullChecks.checkParameterNotNull(bitmap, "bitmap");

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // The quality value has no effect for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

        byte[] bytes = outputStream.toByteArray();
        NullChecks.checkExpressionNotNull(bytes, "outputStream.toByteArray()");
        return bytes;
    }

    /**
     * Returns the duration in milliseconds, as METADATA_KEY_DURATION reports it. Any exception,
     * including a bad source or a non-numeric value, is printed and gives 0. The retriever is
     * released in every case.
     */
    public final long getVideoDuration(String videoUrl) throws IOException {
        long duration = 0;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(videoUrl);
            String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            if (durationString != null) {
                duration = Long.parseLong(durationString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            retriever.release();
        }

        return duration;
    }

    @Nullable
    public final Bitmap getVideoFrame(@Nullable String videoUrl) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        Bitmap frame = null;

        try {

            retriever.setDataSource(videoUrl);

            // getFrameAtTime takes microseconds, so 1 * 1000 means 1 ms into the video;
            // OPTION_CLOSEST_SYNC picks the sync frame nearest to that time.
            frame = retriever.getFrameAtTime(1 * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is absorbed here, which yields null; any other
            // exception propagates after the retriever is released.
            e.printStackTrace();
        } finally {

            retriever.release();
        }

        return frame;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ScreenRecorder.Companion recorder = ScreenRecorder.Companion;
        // After the system record dialog, the outcome is stored and the service is started only on
        // RESULT_OK.
        if (requestCode == recorder.getRecordRequestCode()) {
            this.recordPermissionGranted = resultCode == RESULT_OK;
            if (resultCode == RESULT_OK) {
                ScreenRecorder.Companion.getInstance().startService(this, requestCode, resultCode, data);
            }
        } else if (requestCode == recorder.getCaptureRequestCode()) {
            // The capture flag follows the result. pendingCapture returns the user home whether or
            // not permission was granted.
            this.captureGranted = resultCode == RESULT_OK;
            if (resultCode == RESULT_OK) {
                ScreenRecorder.Companion.getInstance().startService(this, requestCode, resultCode, data);
            }
            if (pendingCapture) {
                MyApplication.Companion.getInstance().returnToHome();
            }
        } else if (requestCode == recorder.getOverlayRequestCode()) {
            // The outcome is decided by canDrawOverlays rather than resultCode, and the floating
            // window is shown as soon as the permission is held.
            if (Settings.canDrawOverlays(this)) {
                FloatWindowManager.Companion.getInstance().show(this);
                if (floatPermissionResult != null) {
                    floatPermissionResult.success(true);
                }
            } else {
                if (floatPermissionResult != null) {
                    floatPermissionResult.success(false);
                }
            }
        } else if (requestCode == recorder.getPermissionRequestCode()) {
            // Same as the record path, plus the Dart request waiting in recordPermissionResult
            // gets its answer.
            this.recordPermissionGranted = resultCode == RESULT_OK;
            if (resultCode == RESULT_OK) {

                ScreenRecorder.Companion.getInstance().startService(this, requestCode, resultCode, data);
                if (recordPermissionResult != null) {
                    recordPermissionResult.success(true);
                }
            } else {
                if (recordPermissionResult != null) {
                    recordPermissionResult.success(false);
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The floating window appears at creation only when the setting is on and overlay
        // permission is already held.
        if (RecordSettings.INSTANCE.isShowFloatWindow()) {
            if (Settings.canDrawOverlays(this)) {
                FloatWindowManager.Companion.getInstance().show(this);
            }
        }
        // Runs on every creation, so a recreated activity re-attaches the listeners to itself.
        registerCallbacks();
    }

    public final void stopScreenService() {
        if (ScreenRecordService.Companion.isRunning()) {
            ScreenRecorder.Companion.getInstance().stopService(this);
        }
    }

    public final boolean isPendingCapture() {
        return pendingCapture;
    }

    public final void setPendingCapture(boolean pendingCapture) {
        this.pendingCapture = pendingCapture;
    }

    public final boolean isCaptureGranted() {
        return captureGranted;
    }

    public final void setCaptureGranted(boolean captureGranted) {
        this.captureGranted = captureGranted;
    }

    public final boolean isRecordPermissionGranted() {
        return recordPermissionGranted;
    }

    public final void setRecordPermissionGranted(boolean recordPermissionGranted) {
        this.recordPermissionGranted = recordPermissionGranted;
    }

    @Nullable
    public final MethodChannel getMethodChannel() {
        return methodChannel;
    }

    public final void setMethodChannel(@Nullable MethodChannel methodChannel) {
        this.methodChannel = methodChannel;
    }

    @Nullable
    public final MethodChannel.Result getFloatPermissionResult() {
        return floatPermissionResult;
    }

    public final void setFloatPermissionResult(@Nullable MethodChannel.Result result) {
        this.floatPermissionResult = result;
    }

    @Nullable
    public final MethodChannel.Result getRecordPermissionResult() {
        return recordPermissionResult;
    }

    public final void setRecordPermissionResult(@Nullable MethodChannel.Result result) {
        this.recordPermissionResult = result;
    }
}
