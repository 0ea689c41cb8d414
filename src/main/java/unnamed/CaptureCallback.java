/*
 * ScreenRecorder reports a screenshot's saved path, its error, or capture readiness here.
 */
package unnamed;

public interface CaptureCallback {

    void onSuccess(String path);

    void onError(CaptureError error);

    void onCaptureReady();
}
