// Stand-in for the home controller, the device that iHouseWiFi talks to; not the real device.
// Run as `java stubs/Controller.java`, normally by stubs/controller.sh on a host of its own.
// UDP 5550: answers the plug-in's discovery text with this host's IPv4 address on the sender's network.
// TCP 5555: greets each connection with its client id as <id><TAG><N>, then sends each JSON line a client
// writes to every connection as <id><TAG><SENDER>JSON and <bc><TAG><SENDER>JSON. Messages end with LF CR.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Controller {
    static final String DISCOVERY = "Nimbus makes the difference\u0000";
    static final String TAG = "ctl";
    static final List<OutputStream> clients = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        DatagramSocket udp = new DatagramSocket(5550);
        ServerSocket tcp = new ServerSocket(5555);
        new Thread(() -> discover(udp)).start();
        for (int id = 1; ; id++) {
            Socket socket = tcp.accept();
            int clientId = id;
            new Thread(() -> serve(socket, clientId)).start();
        }
    }

    static void discover(DatagramSocket udp) {
        byte[] buffer = new byte[256];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                udp.receive(p);
                if (!new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1).equals(DISCOVERY)) {
                    continue;
                }
                String own;
                try (DatagramSocket route = new DatagramSocket()) {
                    route.connect(p.getSocketAddress());
                    own = route.getLocalAddress().getHostAddress();
                }
                byte[] reply = own.getBytes(StandardCharsets.US_ASCII);
                udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                System.out.println("controller: discovery from " + p.getAddress().getHostAddress() + ", answered " + own);
            } catch (IOException e) {
                System.out.println("controller: " + e);
            }
        }
    }

    static void serve(Socket socket, int id) {
        OutputStream out = null;
        try (socket) {
            out = socket.getOutputStream();
            write(out, "<id><" + TAG + "><" + id + ">");
            clients.add(out);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            for (String line; (line = in.readLine()) != null; ) {
                System.out.println("controller: client " + id + " sent " + line);
                for (OutputStream client : clients) {
                    write(client, "<id><" + TAG + "><" + id + ">" + line);
                    write(client, "<bc><" + TAG + "><" + id + ">" + line);
                }
            }
        } catch (IOException e) {
            System.out.println("controller: client " + id + ": " + e);
        }
        clients.remove(out);
    }

    static void write(OutputStream out, String message) {
        synchronized (out) {
            try {
                out.write((message + "\n\r").getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                clients.remove(out);
            }
        }
    }
}
