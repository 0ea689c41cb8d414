/*
 * Reasons captureScreen fails: recording active, no projection, or the capture itself failing.
 */
package unnamed;

public enum CaptureError {
    ERROR_IS_RECORDING,
    ERROR_NO_PROJECTION,
    ERROR_CAPTURE_FAILED
}
