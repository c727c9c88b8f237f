/*
 * Exposes Wi-Fi helpers to the Cordova web layer: reading the current connection, opening the
 * system network picker, and running an ESPTouch provisioning task that sends the network's SSID,
 * BSSID and password to nearby devices. execute routes each action name to a handler, and every
 * handler reports back through the CallbackContext it is given. Provisioning runs on the Cordova
 * thread pool. The listener streams each device that joins, while a second job reports failure if
 * no device joins. The current task is kept in a field so that stopESPTouch can interrupt it.
 */
package com.plugin.wifimanageplug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiManagePlug extends CordovaPlugin {

    /**
     * Guards the construction and assignment of mEsptouchTask inside startESPTouch.
     */
    private final Object mLock = new Object();
    private static final String TAG = "WifiManagePlug";
    private WifiManager manager;
    /**
     * Holds the most recently started provisioning task, or null before the first start;
     * stopESPTouch interrupts whatever this holds.
     */
    private IEsptouchTask mEsptouchTask;
    private static final int SUCCESS_CODE = 200;
    private static final int ERROR_CODE_OFFSET = 1000;
    private IEsptouchListener myListener;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Context context = cordova.getActivity().getApplicationContext();
        manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }


    /**
     * Returns true when the action is handled and false for any other name, so Cordova can treat
     * an unknown name as an invalid action.
     */
    @Override
    public boolean execute(String action, JSONArray data,
                           CallbackContext callbackContext) throws JSONException {
        if(action.equals("getWiFiInfo")){
            getWiFiInfo(callbackContext);
            return true;
        }else if (action.equals("toWiFiSetting")) {
            toWiFiSetting();
            return true;
        } else if (action.equals("startESPTouch")) {
            startESPTouch(data, callbackContext);
            return true;
        } else if (action.equals("stopESPTouch")) {
            if (mEsptouchTask != null) {
                mEsptouchTask.interrupt();
            }
            callbackContext.success();
            return true;
        }
        return false; //No a valid action
    }

    /**
     * 获取wifi信息
     * @param callbackContext
     * @throws JSONException
     */
    private void getWiFiInfo(CallbackContext callbackContext) throws JSONException {
        JSONObject json = new JSONObject();
        WifiInfo wifiInfo = manager.getConnectionInfo();
        DhcpInfo info = manager.getDhcpInfo();
        // The gateway comes from DHCP rather than the WifiInfo, and long2ip turns it into dotted
        // form.
        String ipAddress = long2ip(info.gateway);
        Log.d(TAG,wifiInfo.getSSID());
        // When the platform gives the literal "<unknown ssid>", the number -1 is sent instead, so
        // the page must expect either a string or a number here.
        if("<unknown ssid>".equals(wifiInfo.getSSID())){
            json.put("ssid",-1);
        }else{
            json.put("ssid",wifiInfo.getSSID());
        }
        json.put("bssid",wifiInfo.getBSSID());
        json.put("frequency",wifiInfo.getFrequency());
        json.put("ipAddress",ipAddress);
        callbackContext.success(json);

    }

    /**
     * 跳转到WiFi设置
     */
    private void toWiFiSetting(){
        Activity activity = cordova.getActivity();
        Intent intent = new Intent();
        // Starts the system Wi-Fi picker by its action string; nothing is reported back through a
        // callback.
        intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
        activity.startActivity(intent);
    }

    /**
     * 开始配网
     * @param data
     * @param callbackContext
     * @throws JSONException
     */
    private void startESPTouch(JSONArray data, final CallbackContext callbackContext) throws JSONException {

        // Skips failed results and forwards each successful device as a {bssid, ip} object.
        myListener = new IEsptouchListener() {
            @Override
            public void onEsptouchResultAdded(final IEsptouchResult result) {
                if (!result.isSuc()) {
                    return;
                }
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject connection = new JSONObject();
                        try {
                            connection.put("bssid", result.getBssid());
                            connection.put("ip", result.getInetAddress().getHostAddress());
                        } catch (JSONException e) {
                            Log.e(TAG, "unexpected JSON exception", e);
                        }
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, connection);
                        // Keeping the callback open lets several devices each arrive as their own
                        // OK result on the same callback.
                        pluginResult.setKeepCallback(true);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                });
            }
        };
        final int taskResultCount;
        final IEsptouchTask task;
        // The new task is built and stored under the lock, then copied into the final local task
        // so that the background job keeps running this task even if another start replaces the
        // field.
        synchronized (mLock) {
            byte[] apSsid = ByteUtil.getBytesByString(data.getString(0));
            byte[] apPassword = ByteUtil.getBytesByString(data.getString(2));
            // Arguments are read by position: 0 SSID, 2 password, 1 BSSID, and 3 the expected
            // device count.
            byte[] apBssid = TouchNetUtil.parseBssid2bytes(data.getString(1));
            String deviceCount = data.getString(3);
            // The single element is 0, so package broadcast is set to false.
            byte[] broadcastData = {0};
            // An empty count becomes -1, which is passed to executeForResults; otherwise the
            // string is parsed, and text that is not a number throws NumberFormatException.
            taskResultCount = deviceCount.isEmpty() ? -1 : Integer.parseInt(deviceCount);
            Activity activity = cordova.getActivity();
            mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, activity);
            mEsptouchTask.setPackageBroadcast(broadcastData[0] == 1);
            mEsptouchTask.setEsptouchListener(myListener);
            task = mEsptouchTask;
        }
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Blocks this pool thread until the task finishes. Only the first result is
                // checked: an error is sent only when it is neither cancelled nor successful.
                IEsptouchResult result = task.executeForResults(taskResultCount).get(0);
                if (result.isCancelled() || result.isSuc()) {
                    return;
                }
                callbackContext.error("No Device Found");
            }
        });
    }

    /**
     * long型IP转字符
     * @param address
     * @return
     */
    private static String long2ip(long address) {
        return new StringBuffer().append(address & 0xff)
                .append('.').append(address >> 8 & 0xff)
                .append('.').append(address >> 16 & 0xff)
                .append('.').append(address >> 24 & 0xff).toString();
    }
}
