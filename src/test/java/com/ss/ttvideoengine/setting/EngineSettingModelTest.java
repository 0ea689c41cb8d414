/*
 * Feeds settings JSON through SettingsManager and checks the resulting static fields of
 * EngineSettingModel, TTHTTPNetwork and TTVideoEngine. Those fields are static and keep their
 * values between tests, so a test that needs a known start applies the full update first. The JSON
 * uses unquoted names and single quotes, which org.json accepts.
 */
package com.ss.ttvideoengine.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.net.TTHTTPNetwork;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import unnamed.SettingsManager;

public class EngineSettingModelTest {

    private static final String FULL = "{buffer_timeout:12, vod_top_host:['a'], vod_top_host_v2:['b'], host_setlect_switch:true,"
            + " http_retry_when_fail:{is_open:1, time_out_sec:9}, http_dns_first:1, enable_expired:0, bytevc1_enable:1, hardware_enable:1}";

    @BeforeClass
    public static void engineStarts() {
        // getInstance runs twice before any test, so theListenerIsRegisteredOnce can tell whether
        // a second call adds a second settings listener.
        EngineSettingModel.getInstance();
        EngineSettingModel.getInstance();
    }

    private static void update(String json) throws Exception {
        SettingsManager.onSettingsReceived(new JSONObject(json));
    }

    @Test
    public void fullUpdateSetsEveryFieldTheNetworkAndTheEngine() throws Exception {
        update(FULL);
        assertEquals(12, EngineSettingModel.mBufferTimeOut);
        assertEquals("a", EngineSettingModel.mVodTopHostArray.get(0));
        assertEquals("b", EngineSettingModel.mVodTopHostArrayV2.get(0));
        assertTrue(EngineSettingModel.mUseHostSelect);
        assertEquals(0, EngineSettingModel.mEnableExpired);
        assertEquals(1, EngineSettingModel.mByteVC1Enable);
        assertEquals(1, EngineSettingModel.mHardwareEnable);
        // is_open 1 and time_out_sec 9 in the retry object reach the network as retry 1 and
        // maximum timeout 9.
        assertEquals(1, TTHTTPNetwork.getRetryWhenFail());
        assertEquals(9, TTHTTPNetwork.getMaxRetryTimeOut());
        assertTrue(TTVideoEngine.isHTTPDNSFirst());
    }

    @Test
    public void emptyUpdatesChangeNothingAndMissingKeysFallBack() throws Exception {
        update(FULL);
        // An empty object leaves every field as the full update set it.
        update("{}");
        assertEquals(12, EngineSettingModel.mBufferTimeOut);
        // A non-empty update without a key resets that field to its fallback: buffer timeout 30,
        // no host array, host select off, enable_expired 1, hardware 0. An http_dns_first of 2
        // does not turn DNS-first on.
        update("{http_dns_first:2}");
        assertEquals(30, EngineSettingModel.mBufferTimeOut);
        assertNull(EngineSettingModel.mVodTopHostArray);
        assertFalse(EngineSettingModel.mUseHostSelect);
        assertEquals(1, EngineSettingModel.mEnableExpired);
        assertEquals(0, EngineSettingModel.mHardwareEnable);
        // the retry object is missing: its fields keep their values
        assertEquals(1, EngineSettingModel.mHttpRetryWhenFail);
        assertEquals(9, TTHTTPNetwork.getMaxRetryTimeOut());
        assertFalse(TTVideoEngine.isHTTPDNSFirst());
    }

    @Test
    public void theListenerIsRegisteredOnce() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Output is captured only around this single update.
        System.setOut(new PrintStream(log));
        try {
            update("{buffer_timeout:5}");
        } finally {
            System.setOut(out);
        }
        // Counts the D/EngineSettingModel tags in the captured output and expects one; a single
        // tag inside a line splits into two pieces.
        assertEquals(1, log.toString().split("D/EngineSettingModel").length - 1);
    }
}
