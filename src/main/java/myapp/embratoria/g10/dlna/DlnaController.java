/*
 * Finds UPnP renderers that offer the AVTransport service and drives them over SOAP. search()
 * multicasts an SSDP M-SEARCH, reads the description at each LOCATION it hears of and returns
 * those renderers; the caller then hands them to addRenderers, which appends them to the shared
 * list and runs the listener. prepare() captures the player's current stream and title and empties
 * the list before a new search, and play() later sends that captured stream to the chosen
 * renderer. One shared instance links the searching service with the selection screen.
 */
package myapp.embratoria.g10.dlna;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import myapp.embratoria.g10.player.TVPlayerActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

// Finds DLNA media renderers and sends them the stream that is playing
public class DlnaController {

    /**
     * The service type is used three ways: as the search target, to pick the right service out of
     * a description, and as the SOAP namespace and SOAPACTION prefix.
     */
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    // Where the SSDP search goes; the setting dlna.ssdp.address (host:port) points it elsewhere
    private static final String SSDP_ADDRESS = "239.255.255.250:1900";
    private static final DlnaController instance = new DlnaController();

    /**
     * getRenderers returns this list itself, so an adapter built on it sees every later addition
     * after notifyDataSetChanged; only prepare empties it.
     */
    private final List<Renderer> renderers = new ArrayList<>();
    private Runnable renderersListener;
    /**
     * Stays empty until prepare copies the player's values.
     */
    private String streamUrl = "";
    private String title = "";

    public static class Renderer {
        public final String name;
        /**
         * Always absolute, because describe resolves it against the description's location.
         */
        final String controlUrl;

        Renderer(String name, String controlUrl) {
            this.name = name;
            this.controlUrl = controlUrl;
        }

        /**
         * ArrayAdapter displays toString, so a list of renderers shows their friendly names.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    public static DlnaController getInstance() {
        return instance;
    }

    // Readies the controller for the stream now playing
    public void prepare() {
        // A copy taken at call time; if the player changes channel afterwards, play still sends
        // the old stream until prepare runs again.
        streamUrl = TVPlayerActivity.streamUrl;
        title = TVPlayerActivity.channelTitle;
        renderers.clear();
    }

    public String getTitle() {
        return title;
    }

    public List<Renderer> getRenderers() {
        return renderers;
    }

    public void setRenderersListener(Runnable listener) {
        renderersListener = listener;
    }

    /**
     * Entries are appended with no duplicate check, so two searches without a prepare in between
     * can list a renderer twice. The listener runs on the calling thread.
     */
    public void addRenderers(List<Renderer> found) {
        renderers.addAll(found);
        if (renderersListener != null) {
            renderersListener.run();
        }
    }

    // Searches for renderers with the AVTransport service and reads each one's description; blocks for a few seconds
    public List<Renderer> search() {
        List<Renderer> found = new ArrayList<>();
        // The setting must have host:port form, because the part after the colon is parsed as the
        // port.
        String[] address = System.getProperty("dlna.ssdp.address", SSDP_ADDRESS).split(":");
        // MX 2 lets each renderer wait up to two seconds before answering.
        byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + SSDP_ADDRESS + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: "
                + AV_TRANSPORT + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        Set<String> locations = new HashSet<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            // Every receive waits at most 2.5 s, so the loop ends once no answer has arrived for
            // that long; each description fetch inside the loop adds to the total time.
            socket.setSoTimeout(2500);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(address[0]), Integer.parseInt(address[1])));
            byte[] buffer = new byte[2048];
            while (true) {
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                socket.receive(reply);
                // The buffer is reused, so only the received length of it is turned into text.
                for (String line : new String(buffer, 0, reply.getLength(), StandardCharsets.UTF_8).split("\r\n")) {
                    // Takes the text after the first colon, so "Location: x" gives "x". The header
                    // name is matched case-insensitively, and the set lets each location be
                    // described only once per search, even when a device answers several times.
                    String location = line.substring(line.indexOf(':') + 1).trim();
                    if (line.toUpperCase().startsWith("LOCATION:") && locations.add(location)) {
                        Renderer renderer = describe(location);
                        if (renderer != null) {
                            found.add(renderer);
                        }
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            // No more answers
        } catch (IOException e) {
            // Any other failure also ends the search, and the renderers found until then are still
            // returned.
            Log.e("DlnaController", "search failed", e);
        }
        return found;
    }

    private Renderer describe(String location) {
        try {
            // The description is fetched and parsed as XML; a fetch that fails is logged and gives
            // null.
            Document description = Jsoup.connect(location).parser(Parser.xmlParser()).get();
            for (Element service : description.select("service")) {
                if (AV_TRANSPORT.equals(service.selectFirst("serviceType").text())) {
                    // A relative control URL such as "/ctl" is resolved against the description's
                    // location, keeping its scheme, host and port.
                    String controlUrl = new URL(new URL(location), service.selectFirst("controlURL").text()).toString();
                    return new Renderer(description.selectFirst("friendlyName").text(), controlUrl);
                }
            }
        } catch (IOException e) {
            Log.e("DlnaController", "no description at " + location, e);
        }
        // Reached when no service of the AVTransport type is listed or the fetch failed.
        return null;
    }

    // Tells the renderer to take the prepared stream, then to play it
    public void play(Renderer renderer) throws IOException {
        // The stream is set before Play is sent. htmlEncode escapes &, < and >, so a URL with a
        // query string keeps the SOAP body well formed.
        sendAction(renderer, "SetAVTransportURI", "<CurrentURI>" + TextUtils.htmlEncode(streamUrl)
                + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
        sendAction(renderer, "Play", "<Speed>1</Speed>");
    }

    private void sendAction(Renderer renderer, String action, String arguments) throws IOException {
        // Every action addresses instance 0, and its arguments follow InstanceID inside the action
        // element.
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\""
                + AV_TRANSPORT + "\"><InstanceID>0</InstanceID>" + arguments + "</u:" + action + "></s:Body></s:Envelope>";
        HttpURLConnection connection = (HttpURLConnection) new URL(renderer.controlUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // The SOAPACTION value is the quoted service type and the action name, joined by "#".
        connection.setRequestProperty("SOAPACTION", "\"" + AV_TRANSPORT + "#" + action + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The response body is never read. Only the status code decides success, and any code
        // other than 200 becomes an IOException naming the action.
        int status = connection.getResponseCode();
        connection.disconnect();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException(action + " refused: HTTP " + status);
        }
    }
}
