/*
 * Stand-in for the device's Wi-Fi module: a UDP responder on this machine that keeps what it
 * received and answers with it. It points the setting easylink.port at itself.
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class WifiModuleStandIn implements Closeable {

    private final DatagramSocket socket;
    private volatile String received;

    public WifiModuleStandIn() throws IOException {
        socket = new DatagramSocket(0, InetAddress.getByName("localhost"));
        System.setProperty("easylink.port", String.valueOf(socket.getLocalPort()));
        Thread thread = new Thread(this::serve, "WifiModule");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] buf = new byte[1024];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                received = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(buf, packet.getLength(), packet.getSocketAddress()));
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** The last message: "SSID\npassword". */
    public String received() {
        return received;
    }

    @Override
    public void close() {
        socket.close();
    }
}
