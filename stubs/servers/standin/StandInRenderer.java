// Stands in for a DLNA/UPnP media renderer (e.g. a smart TV) on the local network,
// answering SSDP searches and AVTransport commands on 127.0.0.1 only.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class StandInRenderer {

    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";

    private final String friendlyName;
    private final String uuid = UUID.randomUUID().toString();
    private final DatagramSocket ssdpSocket;
    private final HttpServer httpServer;
    private volatile String currentUri;
    private volatile boolean playing;

    public StandInRenderer(String friendlyName) throws IOException {
        this.friendlyName = friendlyName;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        httpServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        httpServer.createContext("/description.xml", this::handleDescription);
        httpServer.createContext("/AVTransport/control", this::handleControl);
        httpServer.start();
        // SSDP listens by unicast on a random loopback port, not in the SSDP multicast group on
        // port 1900 that a real renderer joins, so searches must go to ssdpPort().
        ssdpSocket = new DatagramSocket(new InetSocketAddress(loopback, 0));
        Thread ssdpThread = new Thread(this::receiveSearches, "StandInRenderer-SSDP");
        ssdpThread.setDaemon(true);
        ssdpThread.start();
    }

    public int ssdpPort() {
        return ssdpSocket.getLocalPort();
    }

    public String currentUri() {
        return currentUri;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void close() {
        ssdpSocket.close();
        httpServer.stop(0);
    }

    private void receiveSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdpSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ssdpSocket.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String searchTarget = headerValue(message, "ST");
                if (message.startsWith("M-SEARCH") && isAnswered(searchTarget)) {
                    byte[] reply = searchReply(searchTarget).getBytes(StandardCharsets.UTF_8);
                    // The reply goes out at once, without the random wait of up to MX seconds that
                    // a real device uses, and no NOTIFY announcements are ever sent.
                    ssdpSocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // socket closed or a bad packet: the loop condition decides whether to go on
            }
        }
    }

    private static boolean isAnswered(String searchTarget) {
        return AV_TRANSPORT.equals(searchTarget) || MEDIA_RENDERER.equals(searchTarget)
                || "upnp:rootdevice".equals(searchTarget) || "ssdp:all".equals(searchTarget);
    }

    private static String headerValue(String message, String name) {
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private String searchReply(String searchTarget) {
        return "HTTP/1.1 200 OK\r\n"
                + "CACHE-CONTROL: max-age=1800\r\n"
                + "ST: " + searchTarget + "\r\n"
                + "USN: uuid:" + uuid + "::" + searchTarget + "\r\n"
                + "LOCATION: http://127.0.0.1:" + httpServer.getAddress().getPort() + "/description.xml\r\n"
                + "SERVER: StandIn/1.0 UPnP/1.0\r\n"
                + "EXT:\r\n"
                + "\r\n";
    }

    /**
     * The SCPD and event URLs listed here have no handler and answer 404, unlike a real renderer,
     * which serves both.
     */
    private void handleDescription(HttpExchange exchange) throws IOException {
        String description = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "  <specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "  <device>\n"
                + "    <deviceType>" + MEDIA_RENDERER + "</deviceType>\n"
                + "    <friendlyName>" + escape(friendlyName) + "</friendlyName>\n"
                + "    <UDN>uuid:" + uuid + "</UDN>\n"
                + "    <serviceList>\n"
                + "      <service>\n"
                + "        <serviceType>" + AV_TRANSPORT + "</serviceType>\n"
                + "        <serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>\n"
                + "        <controlURL>/AVTransport/control</controlURL>\n"
                + "        <eventSubURL>/AVTransport/event</eventSubURL>\n"
                + "        <SCPDURL>/AVTransport/scpd.xml</SCPDURL>\n"
                + "      </service>\n"
                + "    </serviceList>\n"
                + "  </device>\n"
                + "</root>\n";
        send(exchange, 200, description);
    }

    private void handleControl(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String soapAction = exchange.getRequestHeaders().getFirst("SOAPACTION");
        String action = soapAction == null ? "" : soapAction.replace("\"", "");
        action = action.substring(action.indexOf('#') + 1);
        if (action.equals("SetAVTransportURI")) {
            int start = body.indexOf('>', body.indexOf("<CurrentURI")) + 1;
            int end = body.indexOf("</CurrentURI>", start);
            currentUri = unescape(body.substring(start, end));
            playing = false;
        } else if (action.equals("Play")) {
            playing = true;
        } else {
            // Only SetAVTransportURI and Play are handled; Stop, Pause, GetTransportInfo and all
            // others get a bare 500 with no body, where a renderer sends a SOAP fault with a
            // UPnPError.
            send(exchange, 500, "");
            return;
        }
        send(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + "Response xmlns:u=\"" + AV_TRANSPORT + "\"/></s:Body>"
                + "</s:Envelope>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
