/*
 * STAND-IN for a DIAL TV on the network, for Discovery: no such device exists here. It answers SSDP
 * M-SEARCH requests on a UDP port of 127.0.0.1 with the LOCATION of its description and a SERVER
 * header, and serves over HTTP that description (with an Application-URL header) and, for each app
 * it has, the app's <state> under that URL; an app it lacks is a 404.
 * Alone: java stubs/servers/DialTv.java <ssdp port> [app=state ...]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DialTv implements AutoCloseable {
    private static final String ST = "urn:dial-multiscreen-org:service:dial:1";
    private static final String UDN = "uuid:0f1e2d3c-stand-in-dial-tv";

    private final Map<String, String> apps;
    private final DatagramSocket ssdp;
    private final HttpServer http;
    private final String base;

    /** ssdpPort 0 takes any free port; apps maps each app's name to its state. */
    public DialTv(int ssdpPort, Map<String, String> apps) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        this.apps = apps;
        ssdp = new DatagramSocket(new InetSocketAddress(loopback, ssdpPort));
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        base = "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort();
        http.createContext("/dd.xml", this::description);
        http.createContext("/apps/", this::app);
        http.start();
        Thread t = new Thread(this::answerSearches, "dial-tv-ssdp");
        t.setDaemon(true);
        t.start();
    }

    public int ssdpPort() {
        return ssdp.getLocalPort();
    }

    private void answerSearches() {
        byte[] buf = new byte[4096];
        while (!ssdp.isClosed()) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                ssdp.receive(in);
                String request = new String(buf, 0, in.getLength(), StandardCharsets.ISO_8859_1);
                // Any M-SEARCH is answered, whatever its ST header names. A UPnP device answers
                // only searches for its own type, for root devices or for ssdp:all.
                if (!request.startsWith("M-SEARCH")) continue;
                byte[] answer = ("HTTP/1.1 200 OK\r\n" +
                    "CACHE-CONTROL: max-age=1800\r\n" +
                    "EXT:\r\n" +
                    "LOCATION: " + base + "/dd.xml\r\n" +
                    "SERVER: Linux/6.1 UPnP/1.0 StandInTV/1.0\r\n" +
                    "ST: " + ST + "\r\n" +
                    "USN: " + UDN + "::" + ST + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
                ssdp.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
            } catch (IOException e) {
                if (!ssdp.isClosed()) System.err.println("dial tv: " + e);
            }
        }
    }

    private void description(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Application-URL", base + "/apps/");
        reply(ex, 200, "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>" +
            "<deviceType>urn:dial-multiscreen-org:device:dial:1</deviceType>" +
            "<friendlyName>Stand-in TV</friendlyName><manufacturer>Stand-in</manufacturer>" +
            "<modelName>DIAL TV</modelName><UDN>" + UDN + "</UDN></device></root>");
    }

    private void app(HttpExchange ex) throws IOException {
        // The HTTP method is not checked, so a POST or DELETE also just gets the state back. A
        // DIAL server launches the app on POST and stops it on DELETE.
        String name = ex.getRequestURI().getPath().substring("/apps/".length());
        String state = apps.get(name);
        if (state == null) reply(ex, 404, "");
        else reply(ex, 200, "<?xml version=\"1.0\"?>\n<service xmlns=\"urn:dial-multiscreen-org:schemas:dial\">" +
            "<name>" + name + "</name><options allowStop=\"true\"/><state>" + state + "</state></service>");
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    @Override
    public void close() {
        ssdp.close();
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> apps = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            apps.put(kv[0], kv.length > 1 ? kv[1] : "stopped");
        }
        DialTv tv = new DialTv(args.length > 0 ? Integer.parseInt(args[0]) : 0, apps);
        System.out.println("DIAL TV: SSDP on 127.0.0.1:" + tv.ssdpPort() + ", description at " + tv.base + "/dd.xml, apps " + apps);
        Thread.currentThread().join();
    }
}
