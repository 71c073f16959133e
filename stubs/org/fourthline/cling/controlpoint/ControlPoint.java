// Stand-in for Cling's org.fourthline.cling.controlpoint.ControlPoint: SSDP search (unicast) and SOAP action calls.
package org.fourthline.cling.controlpoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.fourthline.cling.binding.xml.UDA10ServiceDescriptorBinderSAXImpl;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.registry.Registry;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class with its own constructor here; in Cling ControlPoint is an interface, got from the
 * UpnpService, whose search and execute return at once and finish in the background.
 */
public class ControlPoint {

    /** Where M-SEARCH goes: system property standin.tv, "host:port" (several separated by commas). */
    public static final String TARGET = "standin.tv";
    private static final int WAIT_MS = 1000;

    private final Registry registry;
    private final UDA10ServiceDescriptorBinderSAXImpl binder;
    private final DatagramSocket socket;

    public ControlPoint(Registry registry, UDA10ServiceDescriptorBinderSAXImpl binder) throws IOException {
        this.registry = registry;
        this.binder = binder;
        this.socket = new DatagramSocket();
    }

    /** One M-SEARCH for MediaRenderers: adds the devices that answer, removes known ones that no longer do. */
    public void search() {
        Set<String> found = new HashSet<>();
        try {
            // The request goes by unicast to each address in the property, not to the SSDP
            // multicast group that Cling searches.
            for (String address : System.getProperty(TARGET, "127.0.0.1:1900").split(",")) {
                String[] target = address.trim().split(":");
                // Only MediaRenderer:1 is asked for, whereas Cling's search() with no argument
                // asks for all devices with ssdp:all.
                String st = "urn:schemas-upnp-org:device:MediaRenderer:1";
                byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + target[0] + ":" + target[1]
                        + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + st + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(request, request.length,
                        new InetSocketAddress(target[0], Integer.parseInt(target[1]))));
            }
            // The caller's thread waits here for up to WAIT_MS, whereas Cling's search returns at
            // once and reports devices later through registry listeners.
            long end = System.currentTimeMillis() + WAIT_MS;
            byte[] buffer = new byte[2048];
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                socket.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String location = header(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII), "LOCATION");
                if (location != null) {
                    found.add(location);
                }
            }
        } catch (IOException | RuntimeException e) {
            return; // no answer this round: keep what is known
        }
        Set<String> udns = new HashSet<>();
        for (String location : found) {
            try {
                udns.add(discover(new URL(location)));
            } catch (Exception e) {
                // a device whose description cannot be read is not listed
            }
        }
        // Known devices that did not answer this round are removed at once, whereas Cling drops a
        // remote device only on a byebye notice or when its max-age runs out.
        for (RemoteDevice device : registry.getRemoteDevices()) {
            if (!udns.contains(device.getUdn())) {
                registry.removeDevice(device);
            }
        }
    }

    /** Reads the description at the location; a new device is described and added. Returns its UDN. */
    private String discover(URL location) throws Exception {
        Element root = parse(get(location), false).getDocumentElement();
        Element device = child(root, "device");
        String udn = text(device, "UDN");
        if (registry.hasDevice(udn)) {
            return udn;
        }
        String base = text(root, "URLBase");
        URL baseURL = base != null ? new URL(base) : location;
        RemoteDevice remote = new RemoteDevice(udn, DeviceType.valueOf(text(device, "deviceType")),
                new DeviceDetails(text(device, "friendlyName")));
        // Only the top-level device's services are read and embedded devices are ignored, whereas
        // Cling builds the whole device tree.
        Element list = child(device, "serviceList");
        NodeList services = list == null ? null : list.getElementsByTagName("service");
        for (int i = 0; services != null && i < services.getLength(); i++) {
            Element s = (Element) services.item(i);
            URL scpd = new URL(baseURL, text(s, "SCPDURL"));
            Service undescribed = new Service(remote, text(s, "serviceType"), text(s, "serviceId"), scpd,
                    new URL(baseURL, text(s, "controlURL")), Collections.<String, List<String>>emptyMap());
            remote.addService(binder.describe(undescribed, get(scpd)));
        }
        registry.addDevice(remote);
        return udn;
    }

    /** Calls the action with its input arguments over SOAP; returns the output arguments. */
    public Map<String, String> execute(Service service, String action, Map<String, String> input) throws IOException {
        // Runs on the caller's thread and returns the outputs, whereas Cling's execute takes an
        // ActionCallback and returns a Future.
        List<String> names = service.getActionInputs(action);
        if (names == null) {
            throw new IOException(service.getServiceId() + " has no action " + action);
        }
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + service.getServiceType() + "\">");
        for (String name : names) {
            // Values go out and come back as plain strings, without the datatype conversion Cling
            // applies through each argument's state variable.
            String value = input.get(name);
            body.append('<').append(name).append('>').append(escape(value == null ? "" : value))
                    .append("</").append(name).append('>');
        }
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");

        HttpURLConnection connection = (HttpURLConnection) service.getControlURL().openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        connection.setRequestProperty("SOAPACTION", "\"" + service.getServiceType() + "#" + action + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            Document response = parse(read(in), true);
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(action + " failed: UPnP error " + textNS(response, "errorCode")
                        + " " + textNS(response, "errorDescription"));
            }
            Map<String, String> output = new LinkedHashMap<>();
            NodeList results = response.getElementsByTagNameNS(service.getServiceType(), action + "Response");
            for (Node n = results.getLength() == 0 ? null : results.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    output.put(n.getLocalName() != null ? n.getLocalName() : n.getNodeName(), n.getTextContent());
                }
            }
            return output;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(action + ": unreadable response", e);
        }
    }

    public void close() {
        socket.close();
    }

    private static String header(String message, String name) {
        if (!message.startsWith("HTTP/1.1 200")) {
            return null;
        }
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static String get(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(url + ": HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return read(in);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Document parse(String xml, boolean namespaces) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(namespaces);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException("Unreadable XML", e);
        }
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    private static String textNS(Document document, String name) {
        NodeList list = document.getElementsByTagNameNS("*", name);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
