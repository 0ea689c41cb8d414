// Stand-in for the settings SDK's service: each update it receives reaches every listener.
package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class SettingsManager {

    private static final List<SettingsUpdateListener> listeners = new CopyOnWriteArrayList<>();

    public static void addUpdateListener(SettingsUpdateListener listener) {
        listeners.add(listener);
    }

    public static void onSettingsReceived(JSONObject settings) {
        for (SettingsUpdateListener listener : listeners) {
            listener.onUpdated(settings);
        }
    }
}
