package com.esri.arcgis.discovery.admin.machine;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configuration of one server machine: its name, platform, the ports its app server uses, and its
 * web server's SSL and heap settings. Written to the machine's etc directory as XML.
 */
public class ServerMachineConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * This order is the order allocatePorts fills missing ports, so JMXPort takes the lowest free
     * port, then NamingPort, then EJBPort.
     */
    private static final String[] PORT_NAMES = {"JMXPort", "NamingPort", "EJBPort"};

    private String machineName;
    private String platform;
    /**
     * LinkedHashMap keeps insertion order, so XML and JSON list ports in the order they were
     * added.
     */
    private Map<String, Integer> ports = new LinkedHashMap<String, Integer>();
    private boolean sslEnabled = false;
    private String webServerCertificateAlias;
    private int webServerMaxHeapSize = 0;
    private long serverStartupTime = 0;

    /** @return the names of the ports every machine's app server needs */
    public static String[] getAllPortNames() {
        // Returns a clone, so callers cannot reorder or change the shared array.
        return PORT_NAMES.clone();
    }

    /** @return the machine's name */
    public String getMachineName() {
        return machineName;
    }

    /** Sets the machine's name. */
    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    /** Sets the machine's platform. */
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /** @return port name to port (the map itself) */
    public Map<String, Integer> getAllPorts() {
        // Returns the live map, not a copy; allocatePorts adds ports to it directly.
        return ports;
    }

    /** Sets port name to port. */
    public void setAllPorts(Map<String, Integer> ports) {
        this.ports = ports;
    }

    /** @return the first port tried when ports are allocated */
    public int getPortRangeLowerBound() {
        // Both bounds are inclusive: 4000 to 4999 gives 1000 candidate ports.
        return 4000;
    }

    /** @return the last port tried when ports are allocated */
    public int getPortRangeUpperBound() {
        return 4999;
    }

    /** @return the alias of the web server's SSL certificate */
    public String getWebServerCertificateAlias() {
        return webServerCertificateAlias;
    }

    /** @return whether the web server has SSL enabled */
    public boolean isSSLEnabled() {
        return sslEnabled;
    }

    /** Sets whether the web server has SSL enabled. */
    public void setSSLEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    /** @return the web server's maximum heap size in MB, -1 for the default, 0 if not set */
    public int getWebServerMaxHeapSize() {
        return webServerMaxHeapSize;
    }

    /** Sets when the server on this machine started (ms since the epoch). */
    public void setServerStartupTime(long time) {
        this.serverStartupTime = time;
    }

    /** @return the configuration as an element of <code>doc</code> */
    public static Node toXML(ServerMachineConfig config, Document doc) {
        // Fields whose value is null get no element at all. The text() helper then reads them back
        // as null, so null survives the round trip. Booleans and numbers are always written.
        Element root = doc.createElement("ServerMachineConfig");
        String[][] values = {{"MachineName", config.machineName}, {"Platform", config.platform},
            {"SSLEnabled", String.valueOf(config.sslEnabled)}, {"WebServerCertificateAlias", config.webServerCertificateAlias},
            {"WebServerMaxHeapSize", String.valueOf(config.webServerMaxHeapSize)},
            {"ServerStartupTime", String.valueOf(config.serverStartupTime)}};
        for (String[] value : values) {
            if (value[1] != null) root.appendChild(doc.createElement(value[0])).setTextContent(value[1]);
        }
        Node ports = root.appendChild(doc.createElement("Ports"));
        for (Map.Entry<String, Integer> port : config.ports.entrySet()) {
            Element e = doc.createElement("Port");
            e.setAttribute("name", port.getKey());
            e.setTextContent(String.valueOf(port.getValue()));
            ports.appendChild(e);
        }
        return root;
    }

    /** @return the configuration written by {@link #toXML(ServerMachineConfig, Document)} */
    public static ServerMachineConfig xmlToServerMachineConfig(Element root) {
        // A missing SSLEnabled element parses as false, since Boolean.parseBoolean(null) is false.
        // A missing heap or startup time becomes 0. Non-numeric text makes parseInt or parseLong
        // throw NumberFormatException.
        ServerMachineConfig config = new ServerMachineConfig();
        config.machineName = text(root, "MachineName");
        config.platform = text(root, "Platform");
        config.sslEnabled = Boolean.parseBoolean(text(root, "SSLEnabled"));
        config.webServerCertificateAlias = text(root, "WebServerCertificateAlias");
        String heap = text(root, "WebServerMaxHeapSize");
        config.webServerMaxHeapSize = heap == null ? 0 : Integer.parseInt(heap);
        String startup = text(root, "ServerStartupTime");
        config.serverStartupTime = startup == null ? 0 : Long.parseLong(startup);
        // getElementsByTagName searches all descendants, so Port elements anywhere under the root
        // are read.
        NodeList ports = root.getElementsByTagName("Port");
        for (int i = 0; i < ports.getLength(); i++) {
            Element port = (Element) ports.item(i);
            // When two Port elements share a name, the later one wins, because put replaces the
            // earlier value.
            config.ports.put(port.getAttribute("name"), Integer.valueOf(port.getTextContent().trim()));
        }
        return config;
    }

    /** @return the configuration as JSON */
    public static JSONObject toJSON(ServerMachineConfig config) {
        // JSONObject.put with a null value drops the key. A null name, platform or alias is
        // therefore absent here and reads back as null through optString.
        JSONObject json = new JSONObject();
        json.put("machineName", config.machineName);
        json.put("platform", config.platform);
        json.put("ports", config.ports);
        json.put("sslEnabled", config.sslEnabled);
        json.put("webServerCertificateAlias", config.webServerCertificateAlias);
        json.put("webServerMaxHeapSize", config.webServerMaxHeapSize);
        json.put("serverStartupTime", config.serverStartupTime);
        return json;
    }

    /** @return the configuration written by {@link #toJSON(ServerMachineConfig)} */
    public static ServerMachineConfig fromJSONString(String jsonConfig) {
        // Unlike the XML reader, this throws JSONException when ports, sslEnabled,
        // webServerMaxHeapSize or serverStartupTime is missing.
        JSONObject json = new JSONObject(jsonConfig);
        ServerMachineConfig config = new ServerMachineConfig();
        config.machineName = json.optString("machineName", null);
        config.platform = json.optString("platform", null);
        JSONObject ports = json.getJSONObject("ports");
        for (String name : ports.keySet()) {
            config.ports.put(name, ports.getInt(name));
        }
        config.sslEnabled = json.getBoolean("sslEnabled");
        config.webServerCertificateAlias = json.optString("webServerCertificateAlias", null);
        config.webServerMaxHeapSize = json.getInt("webServerMaxHeapSize");
        config.serverStartupTime = json.getLong("serverStartupTime");
        return config;
    }

    /**
     * Takes the first matching descendant, trimmed, and returns null when there is none.
     */
    private static String text(Element root, String name) {
        NodeList list = root.getElementsByTagName(name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }
}
