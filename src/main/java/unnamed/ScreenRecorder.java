/*
 * Records the screen into an MP4 through MediaRecorder and saves single PNG screenshots, both by
 * mirroring the screen onto a virtual display made from the projection. The caller asks for
 * consent with requestRecordPermission or requestCapturePermission and passes the activity result
 * to startService. ScreenRecordService then calls onProjectionReady, which starts recording for
 * the record request code or calls onCaptureReady for the capture code. Status moves from IDLE to
 * RECORDING, to PAUSED and back to IDLE, with each change reaching the state listener, while a
 * one-second ticker reports elapsed time. The listener and callbacks must be set before any of
 * this runs.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.ts.app.flutter_card_camera.service.ScreenRecordService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Records the screen into a video file and takes screenshots, both through the MediaProjection
 * that ScreenRecordService holds.
 */
public final class ScreenRecorder {

    public static final class Companion {
        /**
         * One shared instance, so the service, the float window and the app reach the same
         * recorder; onProjectionReady uses the request codes to tell a recording grant (1002) from
         * a capture grant (1003).
         */
        private final ScreenRecorder instance = new ScreenRecorder();

        public final ScreenRecorder getInstance() {
            return instance;
        }

        public final int getPermissionRequestCode() {
            return 1001;
        }

        public final int getRecordRequestCode() {
            return 1002;
        }

        public final int getCaptureRequestCode() {
            return 1003;
        }

        public final int getOverlayRequestCode() {
            return 1004;
        }
    }

    public static final Companion Companion = new Companion();

    /**
     * 500 MiB, that is 524,288,000 bytes.
     */
    private static final long LOW_MEMORY_BYTES = 500L * 1024 * 1024;

    /**
     * Main-looper handler: the ticker, the projection stop callback, the virtual displays and the
     * screenshot listener all run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    /**
     * Held from onProjectionReady until releaseProjection; recording and screenshots both draw
     * from it.
     */
    private MediaProjection projection;
    private MediaRecorder mediaRecorder;
    /**
     * The one virtual display in use. A screenshot needs IDLE, so recording and screenshots never
     * overlap and can share this field.
     */
    private VirtualDisplay display;
    private File file;
    private RecordStatus status = RecordStatus.IDLE;
    /**
     * recordedMs is the time recorded before the last resume, and resumedAt is the elapsedRealtime
     * of the last start or resume; elapsedMs combines them.
     */
    private long recordedMs;
    private long resumedAt;
    private RecordStateListener stateListener;
    private RecordResultCallback resultCallback;
    private CaptureCallback captureCallback;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Formats minutes and seconds: 75 s gives 01:15; minutes are not wrapped, so 3600 s
            // gives 60:00.
            long seconds = elapsedMs() / 1000;
            stateListener.onTimeUpdate(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            // Reschedules itself until pause or finish removes it.
            handler.postDelayed(this, 1000);
        }
    };

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // The projection stopped without a user stop, so a running recording ends with
            // needShowDialog true.
            finish(true);
        }
    };

    public final void requestRecordPermission(Activity activity, int requestCode) {
        MediaProjectionManager manager = activity.getSystemService(MediaProjectionManager.class);
        // The system consent screen answers the activity under requestCode; startService takes
        // that code together with the result code and Intent.
        activity.startActivityForResult(manager.createScreenCaptureIntent(), requestCode);
    }

    public final void requestCapturePermission(Activity activity, int requestCode) {
        // The same consent screen; only requestCode differs, and onProjectionReady uses it to
        // decide what the grant is for.
        requestRecordPermission(activity, requestCode);
    }

    public final void startService(Context context, int requestCode, int resultCode, Intent data) {
        Intent intent = new Intent(context, ScreenRecordService.class)
                .putExtra(ScreenRecordService.EXTRA_REQUEST_CODE, requestCode)
                .putExtra(ScreenRecordService.EXTRA_RESULT_CODE, resultCode)
                .putExtra(ScreenRecordService.EXTRA_DATA, data);
        // Started as a foreground service; ScreenRecordService goes foreground in onStartCommand,
        // as that requires.
        context.startForegroundService(intent);
    }

    public final void stopService(Context context) {
        context.stopService(new Intent(context, ScreenRecordService.class));
    }

    /** ScreenRecordService hands over the projection made from the grant that answered requestCode. */
    public final void onProjectionReady(Context context, MediaProjection mediaProjection, int requestCode) {
        // A new grant first ends any running recording, reported as ended by the recorder, and
        // stops the old projection.
        releaseProjection();
        // The application context is kept, so the recorder does not hold the service.
        this.context = context.getApplicationContext();
        projection = mediaProjection;
        // A null projection is stored as is: a record request then reports onFail, and a later
        // captureScreen reports ERROR_NO_PROJECTION.
        if (projection != null) {
            projection.registerCallback(projectionCallback, handler);
        }
        // Any other request code only stores the projection.
        if (requestCode == Companion.getRecordRequestCode()) {
            startRecording();
        } else if (requestCode == Companion.getCaptureRequestCode()) {
            captureCallback.onCaptureReady();
        }
    }

    /** Ends a running recording and lets the projection go; ScreenRecordService calls it on destroy. */
    public final void releaseProjection() {
        finish(true);
        if (projection != null) {
            // Unregistered before stop, so stopping the projection here does not call back into
            // finish.
            projection.unregisterCallback(projectionCallback);
            projection.stop();
            projection = null;
        }
    }

    public final RecordStatus getRecordStatus() {
        return status;
    }

    public final void startRecording() {
        // Works only from IDLE; a start while recording or paused does nothing and reports
        // nothing.
        if (status != RecordStatus.IDLE) {
            return;
        }
        try {
            if (projection == null) {
                throw new IllegalStateException("no screen-capture grant");
            }
            // The file goes to the app's external Movies folder as record_<ms>.mp4, sized to the
            // screen's pixels, for example 720×1280 at 30 fps and 6,000,000 bit/s.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            file = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "record_" + System.currentTimeMillis() + ".mp4");
            mediaRecorder = new MediaRecorder(context);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoSize(metrics.widthPixels, metrics.heightPixels);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoEncodingBitRate(6_000_000);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            // The recorder's input surface exists only after prepare, so the display is made
            // between prepare and start.
            mediaRecorder.prepare();
            display = createDisplay("record", metrics, mediaRecorder.getSurface());
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            // Any setup failure, including a missing projection, releases what was built and
            // reports onFail; status stays IDLE.
            closeRecorder();
            resultCallback.onFail();
            return;
        }
        // The clock is reset only after a successful start; the first tick comes one second later.
        recordedMs = 0;
        resumedAt = SystemClock.elapsedRealtime();
        setStatus(RecordStatus.RECORDING);
        handler.postDelayed(ticker, 1000);
    }

    public final void pauseRecording() {
        if (status == RecordStatus.RECORDING) {
            mediaRecorder.pause();
            // Computed while status is still RECORDING, so the current run is included; setting
            // PAUSED first would drop it. Pausing 5 s after start gives recordedMs 5000.
            recordedMs = elapsedMs();
            handler.removeCallbacks(ticker);
            setStatus(RecordStatus.PAUSED);
        }
    }

    public final void resumeRecording() {
        if (status == RecordStatus.PAUSED) {
            mediaRecorder.resume();
            // recordedMs carries over: 3 s after resuming from 5000, the ticker shows 00:08.
            resumedAt = SystemClock.elapsedRealtime();
            setStatus(RecordStatus.RECORDING);
            handler.postDelayed(ticker, 1000);
        }
    }

    public final void stopRecording() {
        // A user stop, so needShowDialog is false; with nothing recording, nothing is reported.
        finish(false);
    }

    /**
     * isMemoryLow: less than LOW_MEMORY_BYTES stay free where the file was written. needShowDialog:
     * the recorder ended the recording itself (its projection stopped), not the user.
     */
    private void finish(boolean ownStop) {
        // No recording, so no callback.
        if (status == RecordStatus.IDLE) {
            return;
        }
        handler.removeCallbacks(ticker);
        boolean kept = true;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // MediaRecorder throws here when it received no data: the file holds nothing to keep
            kept = false;
        }
        // Releases recorder and display whether or not stop succeeded.
        closeRecorder();
        // Status is IDLE before the result callbacks run, so they see the recorder ready again.
        setStatus(RecordStatus.IDLE);
        if (kept) {
            // Measured on the folder holding the file: with 400 MiB free, isMemoryLow is true.
            boolean isMemoryLow = new StatFs(file.getParent()).getAvailableBytes() < LOW_MEMORY_BYTES;
            resultCallback.onSuccess(file, isMemoryLow, ownStop);
        } else {
            // An empty recording is removed and reported as cancelled.
            file.delete();
            resultCallback.onCancel();
        }
    }

    public final void captureScreen(String fileName) {
        // A screenshot needs IDLE, so it fails during recording or pause.
        if (status != RecordStatus.IDLE) {
            captureCallback.onError(CaptureError.ERROR_IS_RECORDING);
            return;
        }
        if (projection == null) {
            captureCallback.onError(CaptureError.ERROR_NO_PROJECTION);
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Saved in the app's external Pictures folder under fileName, or as capture_<ms>.png when
        // fileName is null.
        File out = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                fileName != null ? fileName : "capture_" + System.currentTimeMillis() + ".png");
        // RGBA_8888 at screen size; the listener reads only the first frame.
        ImageReader reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(imageReader -> {
            try (Image image = imageReader.acquireNextImage()) {
                Image.Plane plane = image.getPlanes()[0];
                // Rows may be padded, so the bitmap is rowStride / pixelStride wide: a 720-pixel
                // row stored in 2944 bytes at 4 bytes a pixel gives 736, cropped to 720 when
                // saved.
                Bitmap bitmap = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), metrics.heightPixels, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(plane.getBuffer());
                try (FileOutputStream stream = new FileOutputStream(out)) {
                    Bitmap.createBitmap(bitmap, 0, 0, metrics.widthPixels, metrics.heightPixels).compress(Bitmap.CompressFormat.PNG, 100, stream);
                }
            } catch (IOException | RuntimeException e) {
                captureCallback.onError(CaptureError.ERROR_CAPTURE_FAILED);
                return;
            } finally {
                // On success or failure the capture display is released and the reader closed, so
                // each call saves at most one frame.
                closeRecorder();
                imageReader.close();
            }
            // Reached only when saving succeeded; any failure has already reported
            // ERROR_CAPTURE_FAILED and returned.
            captureCallback.onSuccess(out.getAbsolutePath());
        }, handler);
        try {
            // The mirror starts here; its first frame triggers the listener above on the handler.
            display = createDisplay("capture", metrics, reader.getSurface());
        } catch (RuntimeException e) {
            // If the display cannot be made, the reader is closed and the failure reported.
            reader.close();
            captureCallback.onError(CaptureError.ERROR_CAPTURE_FAILED);
        }
    }

    public final void setRecordStateListener(RecordStateListener listener) {
        stateListener = listener;
    }

    public final void setCallbacks(RecordResultCallback recordResultCallback, CaptureCallback captureCallback) {
        resultCallback = recordResultCallback;
        this.captureCallback = captureCallback;
    }

    private VirtualDisplay createDisplay(String name, DisplayMetrics metrics, Surface surface) {
        // AUTO_MIRROR copies the default display's content at the screen's size and density;
        // callers make sure projection is set.
        return projection.createVirtualDisplay(name, metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, handler);
    }

    private void closeRecorder() {
        // Each part is released once and nulled, so a second call does nothing.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (display != null) {
            display.release();
            display = null;
        }
    }

    private void setStatus(RecordStatus recordStatus) {
        status = recordStatus;
        // Called only on real transitions, so the listener sees each change once.
        stateListener.onStatusChange(recordStatus);
    }

    private long elapsedMs() {
        // While recording, adds the current run to recordedMs; while paused or idle, returns
        // recordedMs unchanged.
        return status == RecordStatus.RECORDING ? recordedMs + SystemClock.elapsedRealtime() - resumedAt : recordedMs;
    }
}
