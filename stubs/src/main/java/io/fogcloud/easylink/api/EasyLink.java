/*
 * Replacement for EasyLink (io.fogcloud.easylink is served by no registry here), with the members
 * WifiSettingActivity calls. startEasyLink sends "SSID\npassword" over UDP to the device's Wi-Fi
 * module every sleeptime ms, at the host and port named by the settings easylink.host and
 * easylink.port (system properties; this machine unless set otherwise). onSuccess comes when the
 * module answers with the credentials it received, onFailure when runSecond ms pass without that.
 */
package io.fogcloud.easylink.api;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import io.fogcloud.easylink.helper.EasyLinkCallBack;
import io.fogcloud.easylink.helper.EasyLinkParams;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class EasyLink {

    private final Context context;
    private volatile DatagramSocket socket;

    public EasyLink(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The SSID of the network the phone is on, without Android's quotes. */
    public String getSSID() {
        WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        String ssid = info == null || info.getSSID() == null ? "" : info.getSSID();
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public void startEasyLink(final EasyLinkParams params, final EasyLinkCallBack callback) {
        final DatagramSocket s;
        try {
            s = new DatagramSocket();
        } catch (IOException e) {
            callback.onFailure(1, e.toString());
            return;
        }
        socket = s;
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(s, params, callback);
            }
        }, "EasyLink").start();
    }

    private void send(DatagramSocket s, EasyLinkParams params, EasyLinkCallBack callback) {
        byte[] sent = (params.ssid + "\n" + params.password).getBytes(StandardCharsets.UTF_8);
        byte[] buf = new byte[1024];
        long end = System.currentTimeMillis() + params.runSecond;
        try {
            InetAddress host = InetAddress.getByName(System.getProperty("easylink.host", "localhost"));
            int port = Integer.getInteger("easylink.port", 8000);
            s.setSoTimeout(Math.max(1, params.sleeptime));
            while (System.currentTimeMillis() < end) {
                s.send(new DatagramPacket(sent, sent.length, host, port));
                DatagramPacket answer = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (Arrays.equals(sent, Arrays.copyOf(buf, answer.getLength()))) {
                    callback.onSuccess(0, new String(sent, StandardCharsets.UTF_8));
                    return;
                }
            }
            callback.onFailure(2, "The Wi-Fi module did not answer");
        } catch (IOException e) {
            // A socket closed by stopEasyLink ends the run without a callback.
            if (!s.isClosed()) {
                callback.onFailure(1, e.toString());
            }
        } finally {
            s.close();
        }
    }

    public void stopEasyLink(EasyLinkCallBack callback) {
        DatagramSocket s = socket;
        socket = null;
        if (s != null) {
            s.close();
        }
        callback.onSuccess(0, "Stop EasyLink success");
    }
}
