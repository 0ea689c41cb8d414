/*
 * Foreground service that turns a screen-capture consent into a MediaProjection and hands it to
 * the shared ScreenRecorder. ScreenRecorder.startService packs the request code, result code and
 * consent Intent into the start Intent. onStartCommand goes foreground, builds the projection and
 * passes it on with the request code, which decides whether recording starts or a capture becomes
 * ready. The static running flag is true from creation until destruction, and destruction makes
 * the recorder release the projection.
 */
package com.ts.app.flutter_card_camera.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;

import unnamed.ScreenRecorder;

/** Foreground service that holds the screen-capture projection for ScreenRecorder. */
public final class ScreenRecordService extends Service {

    public static final String EXTRA_REQUEST_CODE = "requestCode";
    public static final String EXTRA_RESULT_CODE = "resultCode";
    public static final String EXTRA_DATA = "data";
    private static final String CHANNEL_ID = "screen_record";

    /**
     * Static, so the Companion can report it without a service instance; true between onCreate and
     * onDestroy.
     */
    private static boolean running;

    public static final class Companion {
        public final boolean isRunning() {
            return running;
        }
    }

    public static final Companion Companion = new Companion();

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "录屏", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("录屏服务运行中")
                .build();
        // Going foreground with the media-projection type comes before getMediaProjection, which
        // recent Android releases refuse outside such a service; it also meets
        // startForegroundService's demand that startForeground be called promptly.
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        // Without consent data the projection is null; the recorder still gets the call, and a
        // record request then fails with onFail. A missing request code reads as 0, which matches
        // neither the record nor the capture code.
        Intent data = intent.getParcelableExtra(EXTRA_DATA);
        MediaProjection projection = data == null ? null : getSystemService(MediaProjectionManager.class)
                .getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, 0), data);
        ScreenRecorder.Companion.getInstance().onProjectionReady(this, projection, intent.getIntExtra(EXTRA_REQUEST_CODE, 0));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Ends any running recording and stops the projection, so the grant does not outlive the
        // service.
        ScreenRecorder.Companion.getInstance().releaseProjection();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
