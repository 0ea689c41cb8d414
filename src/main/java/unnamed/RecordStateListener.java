/*
 * ScreenRecorder sends the mm:ss elapsed time each second and every status change here.
 */
package unnamed;

public interface RecordStateListener {

    void onTimeUpdate(String time);

    void onStatusChange(RecordStatus recordStatus);
}
