// Stand-in for the video engine, the caller of EngineSettingModel.getInstance(): it applies the JSON
// update given as the first argument and prints what EngineSettingModel, the network layer and the engine hold.
package com.ss.ttvideoengine;

import com.ss.ttvideoengine.net.TTHTTPNetwork;
import com.ss.ttvideoengine.setting.EngineSettingModel;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.SettingsManager;

public class EngineSettingExample {

    public static void main(String[] args) throws JSONException {
        EngineSettingModel.getInstance();
        SettingsManager.onSettingsReceived(new JSONObject(args[0]));
        System.out.println("mBufferTimeOut=" + EngineSettingModel.mBufferTimeOut
                + " mVodTopHostArray=" + EngineSettingModel.mVodTopHostArray
                + " mVodTopHostArrayV2=" + EngineSettingModel.mVodTopHostArrayV2
                + " mUseHostSelect=" + EngineSettingModel.mUseHostSelect
                + " mHttpRetryWhenFail=" + EngineSettingModel.mHttpRetryWhenFail
                + " mMaxRetryTimeOut=" + EngineSettingModel.mMaxRetryTimeOut
                + " mHttpDnsFirst=" + EngineSettingModel.mHttpDnsFirst
                + " mEnableExpired=" + EngineSettingModel.mEnableExpired
                + " mByteVC1Enable=" + EngineSettingModel.mByteVC1Enable
                + " mHardwareEnable=" + EngineSettingModel.mHardwareEnable);
        System.out.println("TTHTTPNetwork maxRetryTimeOut=" + TTHTTPNetwork.getMaxRetryTimeOut()
                + " retryWhenFail=" + TTHTTPNetwork.getRetryWhenFail()
                + "; TTVideoEngine httpDnsFirst=" + TTVideoEngine.isHTTPDNSFirst());
    }
}
