/*
 * FloatWindowManager forwards its overlay taps and its need for overlay permission here.
 */
package unnamed;

public interface FloatWindowListener {

    void onStartClick();

    void onPauseClick();

    void onResumeClick();

    void onStopClick();

    void onCaptureClick();

    void onPermissionRequest();
}
