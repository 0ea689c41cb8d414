// Stand-in for the video engine SDK's HTTP network layer: it keeps the retry settings it is given.
package com.ss.ttvideoengine.net;

public class TTHTTPNetwork {

    private static int maxRetryTimeOut;
    private static int retryWhenFail;

    public static void setMaxRetryTimeOut(int seconds) {
        maxRetryTimeOut = seconds;
    }

    public static void isRetryWhenFail(int open) {
        retryWhenFail = open;
    }

    public static int getMaxRetryTimeOut() {
        return maxRetryTimeOut;
    }

    public static int getRetryWhenFail() {
        return retryWhenFail;
    }
}
