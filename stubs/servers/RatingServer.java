/*
 * STAND-IN for the rendezvous ("rating") server that NetProbe talks to, which cannot be had here.
 * Over UDP on 127.0.0.1 it answers:
 *   K1 HELLO <room> <local ip or -> <local port>  ->  K1 SEEN <ip> <port>, as it saw the sender;
 *   and, while another sender is in that room, K1 PEER <other's local ip> <other's local port>
 *   <other's seen ip> <other's seen port>;
 *   a binary PING (first byte 1)  ->  the same bytes as a PONG (first byte 2).
 * A sender that has not said HELLO for ten seconds leaves its room.
 * Alone: java stubs/servers/RatingServer.java <port>
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RatingServer implements AutoCloseable {
    private static final long STAY_MS = 10_000;

    /** What a sender said of itself, and when it last said HELLO. */
    private record Member(InetSocketAddress seen, String localIp, String localPort, long at) {}

    private final DatagramSocket socket;
    private final Map<String, Map<SocketAddress, Member>> rooms = new HashMap<>();

    /** port 0 takes any free port. */
    public RatingServer(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::serve, "rating-server");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buf = new byte[1500];
        while (!socket.isClosed()) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(in);
                InetSocketAddress from = (InetSocketAddress) in.getSocketAddress();
                if (in.getLength() > 0 && buf[0] == 1) {
                    buf[0] = 2;
                    socket.send(new DatagramPacket(buf, in.getLength(), from));
                    continue;
                }
                String[] parts = new String(buf, 0, in.getLength(), StandardCharsets.US_ASCII).trim().split(" ");
                if (parts.length == 5 && parts[0].equals("K1") && parts[1].equals("HELLO")) hello(from, parts);
            } catch (IOException e) {
                if (!socket.isClosed()) System.err.println("rating server: " + e);
            }
        }
    }

    private void hello(InetSocketAddress from, String[] parts) throws IOException {
        long now = System.currentTimeMillis();
        Map<SocketAddress, Member> room = rooms.computeIfAbsent(parts[2], k -> new LinkedHashMap<>());
        room.values().removeIf(m -> now - m.at() > STAY_MS);
        room.put(from, new Member(from, parts[3], parts[4], now));
        send("K1 SEEN " + from.getAddress().getHostAddress() + " " + from.getPort(), from);
        for (Member other : room.values()) {
            if (other.seen().equals(from)) continue;
            send("K1 PEER " + other.localIp() + " " + other.localPort() + " "
                + other.seen().getAddress().getHostAddress() + " " + other.seen().getPort(), from);
            break;
        }
    }

    private void send(String text, SocketAddress to) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        socket.send(new DatagramPacket(bytes, bytes.length, to));
    }

    @Override
    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        RatingServer server = new RatingServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("rating server: UDP on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }
}
