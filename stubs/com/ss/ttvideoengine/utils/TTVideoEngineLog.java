// Stand-in for the video engine SDK's log: debug lines go to standard output.
package com.ss.ttvideoengine.utils;

public class TTVideoEngineLog {

    public static void d(String tag, String message) {
        System.out.println("D/" + tag + ": " + message);
    }
}
