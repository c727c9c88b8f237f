/*
 * Boots MainActivity under Robolectric, takes the bridge secret from the gap_init prompt and calls
 * the WifiManagePlug plugin through the exposed bridge, as the page's script would. Each test
 * stages shadowed Wi-Fi state or a UDP responder on loopback port 7001. It then checks the encoded
 * Cordova messages that exec returns or that awaitMessages polls. startApp must run first, since
 * both of those need the secret and the bridge object it stores.
 */
package com.ixnoto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.JsPromptResult;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Objects;

/** Starts the app as its host does and plays the page's part through the web view's bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Callback id of startESPTouch, plus the space that comes before the payload in each encoded
     * message.
     */
    private static final String START = "WifiManagePlugstartESPTouch ";
    private MainActivity activity;
    private ExposedJsApi api;
    private int secret;
    private volatile String deviceRequest;

    @Before
    public void startApp() {
        // setup() runs create, start and resume, so onCreate has already loaded the launch page.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SystemWebView webView = activity.findViewById(100);
        // The gap_init prompt is sent from a file URL, and the bridge answers it with the secret
        // that every exec and retrieveJsMessages call must pass.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient()
                .onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    private String exec(String action, String args) throws Exception {
        return api.exec(secret, "WifiManagePlug", action, "WifiManagePlug" + action, args);
    }

    private String startESPTouch(String deviceCount) throws Exception {
        return exec("startESPTouch", "[\"home\",\"aa:bb:cc:dd:ee:ff\",\"secret\",\"" + deviceCount + "\"]");
    }

    /** Collects what JavaScript would get until it holds the text, or the wait ran out. */
    private String awaitMessages(String expected, long millis) throws Exception {
        StringBuilder messages = new StringBuilder();
        long deadline = System.currentTimeMillis() + millis;
        while (!messages.toString().contains(expected) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            // A null poll becomes an empty string, and polls accumulate, so a message seen early
            // still counts.
            messages.append(Objects.toString(api.retrieveJsMessages(secret, false), ""));
        }
        return messages.toString();
    }

    @Test
    public void getWiFiInfo() throws Exception {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(info).setFrequency(2412);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0201A8C0;
        shadowOf(wifi).setDhcpInfo(dhcp);
        String message = exec("getWiFiInfo", "[]");
        // In Cordova's encoding, S01 is a success with status OK whose callback is not kept; the
        // ssid keeps its surrounding double quotes.
        assertTrue(message, message.endsWith("S01 WifiManagePluggetWiFiInfo {\"ssid\":\"\\\"home\\\"\","
                + "\"bssid\":\"aa:bb:cc:dd:ee:ff\",\"frequency\":2412,\"ipAddress\":\"192.168.1.2\"}"));

        // A fresh WifiInfo has no SSID set, and the test then expects ssid as the number -1.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        message = exec("getWiFiInfo", "[]");
        assertTrue(message, message.contains("{\"ssid\":-1,"));
    }

    @Test
    public void toWiFiSetting() throws Exception {
        exec("toWiFiSetting", "[]");
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void startESPTouchAnswersForEachDevice() throws Exception {
        // Two devices on 127.0.0.1:7001: they take one request and answer to its sender.
        DatagramSocket devices = new DatagramSocket(7001, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (devices) {
                // The stub's request is 1+4+6+1+6 = 18 bytes for ssid home, a 6-byte BSSID and the
                // password secret, well within 256.
                DatagramPacket request = new DatagramPacket(new byte[256], 256);
                devices.receive(request);
                deviceRequest = new String(request.getData(), 0, request.getLength(), "UTF-8");
                for (byte[] answer : new byte[][] {{10, 11, 12, 13, 14, 15, 127, 0, 0, 11},
                        {10, 11, 12, 13, 14, 16, 127, 0, 0, 12}}) {
                    devices.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).start();
        // A count of 2 ends the run after two distinct BSSIDs, so the test does not wait out the
        // timeout.
        startESPTouch("2");
        String messages = awaitMessages("0a0b0c0d0e10", 10000);
        // S11 is a success that keeps the callback open, so each further device can still be
        // reported.
        assertTrue(messages, messages.contains("S11 " + START + "{\"bssid\":\"0a0b0c0d0e0f\",\"ip\":\"127.0.0.11\"}"));
        assertTrue(messages, messages.contains("S11 " + START + "{\"bssid\":\"0a0b0c0d0e10\",\"ip\":\"127.0.0.12\"}"));
        // deviceRequest is set before either answer is sent, so it is visible once the answers
        // have arrived.
        assertTrue(deviceRequest, deviceRequest.contains("home") && deviceRequest.contains("secret"));
    }

    @Test
    public void startESPTouchFails() throws Exception {
        String message = startESPTouch("two");
        // The bad count fails at once, so exec itself returns the error: F09 is a failure with
        // status ERROR, and s marks a string payload.
        assertTrue(message, message.endsWith("F09 " + START + "sFor input string: \"two\""));

        // Nothing listens on port 7001 now, so the stub task runs out its four-second timeout
        // before the failure arrives.
        startESPTouch("1");
        String messages = awaitMessages("No Device Found", 10000);
        assertTrue(messages, messages.endsWith("F09 " + START + "sNo Device Found"));
    }

    @Test
    public void stopESPTouchEndsTheRunningStart() throws Exception {
        // With no start yet, there is nothing to interrupt and the stop still answers OK.
        String message = exec("stopESPTouch", "[]");
        assertTrue(message, message.endsWith("S01 WifiManagePlugstopESPTouch sOK"));
        startESPTouch("1");
        // Lets the start begin its run, so the stop has a running task to interrupt.
        Thread.sleep(300);
        message = exec("stopESPTouch", "[]");
        assertTrue(message, message.endsWith("S01 WifiManagePlugstopESPTouch sOK"));
        // Past the task's timeout of four seconds, a start that went on would have failed.
        assertFalse(awaitMessages("No Device Found", 6000).contains("No Device Found"));
    }
}
