// Stand-in for the video engine SDK's TTVideoEngine: it keeps the HTTP DNS setting it is given.
package com.ss.ttvideoengine;

public class TTVideoEngine {

    private static boolean httpDnsFirst;

    public static void setHTTPDNSFirst(boolean first) {
        httpDnsFirst = first;
    }

    public static boolean isHTTPDNSFirst() {
        return httpDnsFirst;
    }
}
