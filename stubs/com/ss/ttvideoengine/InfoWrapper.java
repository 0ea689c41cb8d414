// Stand-in for the video engine SDK's InfoWrapper: tells whether the settings SDK is on the class path.
package com.ss.ttvideoengine;

public class InfoWrapper {

    public static boolean isCommonSDKExist() {
        try {
            Class.forName("unnamed.SettingsManager");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
