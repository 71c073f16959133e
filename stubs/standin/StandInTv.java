// Stand-in for a DLNA TV (a MediaRenderer:1 on the network): answers SSDP M-SEARCH, serves its description, runs AVTransport.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StandInTv {

    public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    private final String name;
    private final String udn = "uuid:" + UUID.randomUUID();
    private final DatagramSocket ssdp;
    private final HttpServer http;
    private volatile boolean verbose;
    private final List<String> actions = new ArrayList<>();
    private String uri;
    private String title;
    private String state = "NO_MEDIA_PRESENT";

    private StandInTv(String name, int ssdpPort) throws IOException {
        this.name = name;
        ssdp = new DatagramSocket(new InetSocketAddress("127.0.0.1", ssdpPort));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
    }

    /** Starts the TV on 127.0.0.1: SSDP on the given UDP port (0 = a free one), HTTP on a free port. */
    public static StandInTv start(String name, int ssdpPort) throws IOException {
        StandInTv tv = new StandInTv(name, ssdpPort);
        tv.http.start();
        Thread thread = new Thread(tv::answerSearches, "StandInTv-ssdp");
        thread.setDaemon(true);
        thread.start();
        return tv;
    }

    /** Name from args[0] (default "Stand-in TV"); SSDP on the port of system property standin.tv (default 1900). */
    public static void main(String[] args) throws IOException {
        String target = System.getProperty("standin.tv", "127.0.0.1:1900");
        StandInTv tv = start(args.length > 0 ? args[0] : "Stand-in TV", Integer.parseInt(target.substring(target.lastIndexOf(':') + 1)));
        tv.verbose = true;
        System.out.println(tv.name + ": SSDP " + tv.ssdpAddress() + ", description " + tv.location());
    }

    /** "127.0.0.1:port" where the TV answers M-SEARCH: the value for system property standin.tv. */
    public String ssdpAddress() {
        return "127.0.0.1:" + ssdp.getLocalPort();
    }

    public synchronized String uri() {
        return uri;
    }

    public synchronized String title() {
        return title;
    }

    /** The AVTransport TransportState: NO_MEDIA_PRESENT, STOPPED, PLAYING or PAUSED_PLAYBACK. */
    public synchronized String state() {
        return state;
    }

    /** Every action it was sent, in order. */
    public synchronized List<String> actions() {
        return new ArrayList<>(actions);
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    private String location() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml";
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ssdp.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                String st = header(message, "ST");
                if (!message.startsWith("M-SEARCH * HTTP/1.1") || !"\"ssdp:discover\"".equals(header(message, "MAN"))
                        || !(st.equals("ssdp:all") || st.equals("upnp:rootdevice") || st.equals(DEVICE_TYPE) || st.equals(udn))) {
                    continue;
                }
                // A real UPnP device answers ssdp:all with one response for each of its root
                // device, UUID, device type and service types, but this stub sends only the single
                // response with the MediaRenderer type. It also never waits a random time up to MX
                // and never sends NOTIFY advertisements.
                if (st.equals("ssdp:all")) {
                    st = DEVICE_TYPE;
                }
                byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location()
                        + "\r\nSERVER: Java UPnP/1.0 StandInTv/1.0\r\nST: " + st
                        + "\r\nUSN: " + (st.equals(udn) ? udn : udn + "::" + st) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return; // closed
            }
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return "";
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String body;
        if (path.equals("/description.xml")) {
            body = resource("tv-description.xml").replace("{name}", name).replace("{udn}", udn);
        } else if (path.equals("/AVTransport/scpd.xml")) {
            body = resource("tv-avtransport.xml");
        } else if (path.equals("/AVTransport/control") && exchange.getRequestMethod().equals("POST")) {
            String[] result = control(read(exchange.getRequestBody()));
            code = Integer.parseInt(result[0]);
            body = result[1];
        } else {
            code = 404;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs one SOAP action; returns {HTTP status, SOAP envelope}. */
    private String[] control(String envelope) {
        String action = null;
        int error;
        try {
            Element call = firstElement(parse(envelope).getElementsByTagNameNS("*", "Body").item(0));
            action = call.getLocalName();
            Map<String, String> args = new HashMap<>();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) args.put(n.getLocalName(), n.getTextContent());
            }
            error = act(action, args);
        } catch (Exception e) {
            error = 401; // not a readable action call
        }
        String body = error == 0
                ? "<u:" + action + "Response xmlns:u=\"" + AV_TRANSPORT + "\"/>"
                : "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + error + "</errorCode>"
                + "<errorDescription>" + (error == 401 ? "Invalid Action" : error == 402 ? "Invalid Args" : "Transition not available")
                + "</errorDescription></UPnPError></detail></s:Fault>";
        return new String[]{error == 0 ? "200" : "500", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>"};
    }

    /** The AVTransport rules; 0 or a UPnP error code. */
    private synchronized int act(String action, Map<String, String> args) {
        actions.add(action);
        // The InstanceID and Speed arguments are never checked, and only these four actions are
        // handled. Other actions that a real AVTransport:1 renderer must offer, such as
        // GetTransportInfo, GetPositionInfo or Seek, get error 401 Invalid Action here instead of
        // an answer.
        switch (action) {
            case "SetAVTransportURI":
                String current = args.get("CurrentURI");
                if (current == null || current.trim().isEmpty()) return 402;
                uri = current.trim();
                title = titleOf(args.get("CurrentURIMetaData"));
                state = "STOPPED";
                break;
            case "Play":
                if (uri == null) return 701;
                state = "PLAYING";
                break;
            case "Pause":
                if (!state.equals("PLAYING")) return 701;
                state = "PAUSED_PLAYBACK";
                break;
            case "Stop":
                if (uri != null) state = "STOPPED";
                break;
            default:
                return 401;
        }
        if (verbose) System.out.println(name + ": " + action + " -> " + state + " " + uri + " (" + title + ")");
        return 0;
    }

    /** dc:title of DIDL-Lite metadata, or null. */
    private static String titleOf(String didl) {
        try {
            NodeList titles = parse(didl).getElementsByTagNameNS("http://purl.org/dc/elements/1.1/", "title");
            return titles.getLength() == 0 ? null : titles.item(0).getTextContent();
        } catch (Exception e) {
            return null;
        }
    }

    private static Element firstElement(Node parent) {
        Node n = parent.getFirstChild();
        while (!(n instanceof Element)) n = n.getNextSibling();
        return (Element) n;
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)));
    }

    private static String resource(String file) throws IOException {
        try (InputStream in = StandInTv.class.getResourceAsStream(file)) {
            return read(in);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
