// Stand-in for the video engine, the caller of EngineSettingModel.getInstance(): it applies the JSON
// update given as the first argument and prints what EngineSettingModel, the network layer and the engine hold.
package com.ss.ttvideoengine;

import com.ss.ttvideoengine.net.TTHTTPNetwork;
import com.ss.ttvideoengine.setting.EngineSettingModel;

import org.json.JSONObject;

import java.lang.reflect.Field;

import unnamed.SettingsManager;

public class EngineSettingExample {

    public static void main(String[] args) throws Exception {
        EngineSettingModel.getInstance();
        SettingsManager.onSettingsReceived(new JSONObject(args[0]));
        for (Field field : EngineSettingModel.class.getFields()) {
            System.out.println(field.getName() + "=" + field.get(null));
        }
        System.out.println("TTHTTPNetwork maxRetryTimeOut=" + TTHTTPNetwork.getMaxRetryTimeOut()
                + " retryWhenFail=" + TTHTTPNetwork.getRetryWhenFail()
                + "; TTVideoEngine httpDnsFirst=" + TTVideoEngine.isHTTPDNSFirst());
    }
}
