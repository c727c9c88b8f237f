// Stand-in for Espressif's ESP-Touch library, written from WifiManagePlug's calls. The devices'
// stand-ins live on this machine, so the task talks to the loopback address only.
// Request: ssid length, ssid, 6-byte bssid, password length, password.
// Answer: the device's 6-byte BSSID, then its 4-byte IPv4 address.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EsptouchTask implements IEsptouchTask {

    private static final int DEVICE_PORT = 7001;
    private static final int RESEND_MILLIS = 500;
    private static final int TIMEOUT_MILLIS = 4000;

    private final byte[] mRequest;
    private boolean mBroadcast;
    private IEsptouchListener mListener;
    private volatile boolean mInterrupted;
    private volatile DatagramSocket mSocket;

    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(apSsid.length);
        request.writeBytes(apSsid);
        request.writeBytes(apBssid);
        request.write(apPassword.length);
        request.writeBytes(apPassword);
        mRequest = request.toByteArray();
    }

    @Override
    public void setPackageBroadcast(boolean broadcast) {
        mBroadcast = broadcast;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        mListener = listener;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        Map<String, IEsptouchResult> found = new LinkedHashMap<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            mSocket = socket;
            // Here the broadcast flag only sets the socket option on sends to loopback; in
            // Espressif's library it chooses broadcast rather than multicast for the packets sent
            // over Wi-Fi.
            socket.setBroadcast(mBroadcast);
            DatagramPacket request = new DatagramPacket(mRequest, mRequest.length,
                    InetAddress.getLoopbackAddress(), DEVICE_PORT);
            DatagramPacket answer = new DatagramPacket(new byte[64], 64);
            long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
            long nextSend = 0;
            long now;
            while (!mInterrupted && (expectTaskResultCount <= 0 || found.size() < expectTaskResultCount)
                    && (now = System.currentTimeMillis()) < deadline) {
                if (now >= nextSend) {
                    socket.send(request);
                    nextSend = now + RESEND_MILLIS;
                }
                socket.setSoTimeout((int) Math.max(1, Math.min(nextSend, deadline) - now));
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (answer.getLength() < 10) {
                    continue;
                }
                byte[] data = answer.getData();
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    hex.append(String.format("%02x", data[i]));
                }
                String bssid = hex.toString();
                if (!found.containsKey(bssid)) {
                    Result result = new Result(bssid,
                            InetAddress.getByAddress(Arrays.copyOfRange(data, 6, 10)), false);
                    found.put(bssid, result);
                    if (mListener != null) {
                        mListener.onEsptouchResultAdded(result);
                    }
                }
            }
        } catch (IOException e) {
            // interrupt() closes the socket under a blocked receive: the run ends with what it found.
        }
        List<IEsptouchResult> results = new ArrayList<>(found.values());
        if (results.isEmpty()) {
            results.add(new Result(null, null, mInterrupted));
        }
        return results;
    }

    @Override
    public void interrupt() {
        mInterrupted = true;
        DatagramSocket socket = mSocket;
        if (socket != null) {
            socket.close();
        }
    }

    /** A device that answered, or with no BSSID the failure of a run. */
    private static class Result implements IEsptouchResult {

        private final String mBssid;
        private final InetAddress mAddress;
        private final boolean mCancelled;

        Result(String bssid, InetAddress address, boolean cancelled) {
            mBssid = bssid;
            mAddress = address;
            mCancelled = cancelled;
        }

        @Override
        public boolean isSuc() {
            return mBssid != null;
        }

        @Override
        public String getBssid() {
            return mBssid;
        }

        @Override
        public InetAddress getInetAddress() {
            return mAddress;
        }

        @Override
        public boolean isCancelled() {
            return mCancelled;
        }
    }
}
