/*
 * Holds video engine settings in static fields that start with built-in defaults and are refreshed
 * from a JSON settings payload. The singleton's constructor registers a SettingsManager listener
 * only when InfoWrapper.isCommonSDKExist() is true. Each update goes through onSettingUpdated,
 * which overwrites the fields and then pushes the retry and DNS values into TTHTTPNetwork and
 * TTVideoEngine. Until getInstance has run once and an update has arrived, readers of these fields
 * see the initializer values.
 */
package com.ss.ttvideoengine.setting;

import com.ss.ttvideoengine.InfoWrapper;
import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.net.TTHTTPNetwork;
import com.ss.ttvideoengine.utils.TTVideoEngineLog;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.SettingsManager;
import unnamed.SettingsUpdateListener;

public class EngineSettingModel {

    /**
     * Both retry values start at -1 and change only when an update carries the retry object; they
     * are then passed unchanged to TTHTTPNetwork.
     */
    public static int mHttpRetryWhenFail = -1;
    public static int mMaxRetryTimeOut = -1;
    public static int mHttpDnsFirst = -1;
    public static int mByteVC1Enable = 0;
    public static int mHardwareEnable = 0;
    public static int mEnableExpired = 1;

    /**
     * Created lazily by getInstance; creating it is what registers the update listener.
     */
    private static EngineSettingModel mInstance;

    public static int mBufferTimeOut = 30;

    public static boolean mUseHostSelect;

    public static JSONArray mVodTopHostArray;
    public static JSONArray mVodTopHostArrayV2;

    private EngineSettingModel() {
        if (InfoWrapper.isCommonSDKExist()) {
            SettingsManager.addUpdateListener(new SettingsUpdateListener() {
                @Override
                public void onUpdated(JSONObject jsonObject) {
                    TTVideoEngineLog.d("EngineSettingModel", jsonObject.toString());
                    onSettingUpdated(jsonObject);
                }
            });
        }
    }

    /**
     * The outer check skips the lock once the instance exists. The inner check, under the lock,
     * stops two racing first callers from both constructing an instance and registering two
     * listeners.
     */
    public static EngineSettingModel getInstance() {
        if (mInstance == null) {
            synchronized (EngineSettingModel.class) {
                if (mInstance == null) {
                    mInstance = new EngineSettingModel();
                }
            }
        }
        return mInstance;
    }

    /**
     * A null or empty payload leaves every field as it was. A non-empty payload resets each key it
     * lacks to the default given here: a payload without the buffer timeout key sets
     * mBufferTimeOut back to 30, and missing host arrays become null.
     */
    private void onSettingUpdated(JSONObject jsonObject) {
        if (jsonObject != null && jsonObject.length() > 0) {
            mBufferTimeOut = jsonObject.optInt(TTVideoEngineSettingModel.KEY_BUFFER_TIMEOUT, 30);
            mVodTopHostArray = jsonObject.optJSONArray(TTVideoEngineSettingModel.KEY_VOD_TOP_HOST);
            mVodTopHostArrayV2 = jsonObject.optJSONArray(TTVideoEngineSettingModel.KEY_VOD_TOP_HOST_V2);
            mUseHostSelect = jsonObject.optBoolean(TTVideoEngineSettingModel.KEY_HOST_SETLECT_SWITCH);

            JSONObject jsonObjectRetry = jsonObject.optJSONObject(TTVideoEngineSettingModel.KEY_HTTP_RETRY_WHEN_FAIL);
            // Unlike the other fields, the retry values keep their previous contents when the
            // retry object is absent.
            if (jsonObjectRetry != null) {
                mHttpRetryWhenFail = jsonObjectRetry.optInt("is_open", -1);
                mMaxRetryTimeOut = jsonObjectRetry.optInt("time_out_sec", -1);
            }
            mHttpDnsFirst = jsonObject.optInt(TTVideoEngineSettingModel.KEY_HTTP_DNS_FIRST, -1);
            mEnableExpired = jsonObject.optInt(TTVideoEngineSettingModel.KEY_ENABLE_EXPIRED, 1);
            mByteVC1Enable = jsonObject.optInt(TTVideoEngineSettingModel.KEY_BYTEVC1_ENABLE, 0);
            mHardwareEnable = jsonObject.optInt(TTVideoEngineSettingModel.KEY_HARDWARE_ENABLE,0);
            // Pushed after every non-empty update. Only an mHttpDnsFirst of exactly 1 turns
            // DNS-first on; 0, -1 or any other value turns it off.
            TTHTTPNetwork.setMaxRetryTimeOut(mMaxRetryTimeOut);
            TTHTTPNetwork.isRetryWhenFail(mHttpRetryWhenFail);
            TTVideoEngine.setHTTPDNSFirst(mHttpDnsFirst == 1);
        }
    }
}
