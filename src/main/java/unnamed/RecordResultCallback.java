/*
 * ScreenRecorder reports how each recording ended: saved file, failed start, or empty cancel.
 */
package unnamed;

import java.io.File;

public interface RecordResultCallback {

    void onSuccess(File file, boolean isMemoryLow, boolean needShowDialog);

    void onFail();

    void onCancel();
}
