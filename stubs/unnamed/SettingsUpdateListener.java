// Stand-in for the settings SDK's update listener.
package unnamed;

import org.json.JSONObject;

public interface SettingsUpdateListener {

    void onUpdated(JSONObject settings);
}
