package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.util.XMLUtil;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads folders and services from the XML of the autodeploy files: a <code>Folder</code> element with
 * <code>Name</code> and <code>Description</code>; a <code>Service</code> element with <code>Name</code>,
 * <code>Type</code> and optional <code>Description</code>, <code>ClusterName</code>,
 * <code>ConfiguredState</code>, <code>MinInstancesPerNode</code>, <code>MaxStartupTime</code>,
 * <code>NonArcObjectsService</code>, <code>Thumbnail</code> (the item info's thumbnail file) and
 * <code>Properties</code> (one child element a property).
 */
public class XMLSerializer {

    /** @return the folder an element describes */
    public static Folder xmlToFolder(Element e) {
        // Without a Name element the folder name is "".
        Folder folder = new Folder(text(e, "Name", ""));
        folder.setDescription(text(e, "Description", null));
        return folder;
    }

    /** @return the service an element describes */
    public static Service xmlToService(Element e) {
        Service s = new Service(text(e, "Name", null), text(e, "Type", null));
        s.setDescription(text(e, "Description", null));
        s.setClusterName(text(e, "ClusterName", null));
        // Upper-cased so any case matches; an unknown state throws IllegalArgumentException.
        s.setConfiguredState(State.valueOf(text(e, "ConfiguredState", "STOPPED").toUpperCase()));
        // A non-integer value throws NumberFormatException.
        s.setMinInstancesPerNode(Integer.parseInt(text(e, "MinInstancesPerNode", "1")));
        s.setMaxStartupTime(Integer.parseInt(text(e, "MaxStartupTime", "300")));
        // Any text but "true", in any case, reads as false.
        s.setNonArcObjectsService(Boolean.parseBoolean(text(e, "NonArcObjectsService", "false")));
        s.setItemInfoThumbnailFile(text(e, "Thumbnail", null));
        // Searches all descendants, so the first Properties anywhere below the element is used.
        NodeList properties = e.getElementsByTagName("Properties");
        if (properties.getLength() > 0)
            s.getProperties().putAll(XMLUtil.extractProperties(properties.item(0).getChildNodes()));
        return s;
    }

    private static String text(Element e, String name, String dflt) {
        // getElementsByTagName matches descendants at any depth in document order, so a nested
        // element of the same name can be picked. An empty element gives "", not the default.
        NodeList list = e.getElementsByTagName(name);
        return list.getLength() == 0 ? dflt : list.item(0).getTextContent().trim();
    }
}
