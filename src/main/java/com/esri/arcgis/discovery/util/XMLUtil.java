package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.servicelib.impl.ServiceLibLogCode;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM helpers: reading, writing, querying and building XML documents.
 */
public class XMLUtil {

  /** @return the document in the file, or null when it is missing or not well-formed XML */
  public static Document openXMLDocument(String path) {
    // Passed as a URI so relative references inside the document resolve against the file's
    // location. A missing file also gives null.
    return parse(new InputSource(new File(path).toURI().toString()));
  }

  /** @return the document read from the stream, or null when it is not well-formed XML */
  public static Document openXMLDocument(InputStream in) {
    return parse(new InputSource(in));
  }

  private static Document parse(InputSource source) {
    try {
      // A new factory with default settings is created on each call, so parsing is not
      // namespace-aware and node names keep their prefixes.
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
    } catch (Exception e) {
      return null;
    }
  }

  /** Writes the document, indented, into the file (replacing it). */
  public static void writeXMLDocument(Document doc, String path) throws TransformerException {
    transform(doc, new StreamResult(new File(path)));
  }

  /** @return the document as indented text */
  public static String xmlDocumentToString(Document doc) throws TransformerException {
    StringWriter w = new StringWriter();
    transform(doc, new StreamResult(w));
    return w.toString();
  }

  private static void transform(Document doc, Result result) throws TransformerException {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    // Only line breaks are requested; the indent width is left to the transformer.
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.transform(new DOMSource(doc), result);
  }

  /**
   * Evaluates an XPath expression.
   *
   * @param xpath the expression
   * @param context the document or node it is evaluated on
   * @param type the result type, one of <code>XPathConstants</code>
   * @return the result, of the type's Java class
   */
  public static Object runXPathQuery(String xpath, Object context, QName type) throws XPathExpressionException {
    // A new XPath is created on each call.
    return XPathFactory.newInstance().newXPath().evaluate(xpath, context, type);
  }

  /** @return element name to trimmed text of each element in the list (other nodes skipped), in order */
  public static Map<String, String> extractProperties(NodeList nodes) {
    Map<String, String> props = new LinkedHashMap<String, String>();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node n = nodes.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        // For repeated names, the last text wins but the key keeps its first position.
        props.put(n.getNodeName(), n.getTextContent().trim());
      }
    }
    return props;
  }

  /**
   * Appends a new element to the parent.
   *
   * @param text the element's text, or null for none
   * @return the new element
   */
  public static Element createChildElement(Element parent, String name, String text) {
    // The parent must belong to a document, because that document creates the child.
    Element child = parent.getOwnerDocument().createElement(name);
    if (text != null) {
      child.setTextContent(text);
    }
    parent.appendChild(child);
    return child;
  }

  /** @return the child elements of that name, in order */
  public static List<Element> getChildElements(Node parent, String name) {
    List<Element> list = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Direct children only. Names are compared exactly, including any prefix.
      if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
        list.add((Element) n);
      }
    }
    return list;
  }

  /**
   * @param required whether a missing child is an error
   * @return the first child element of that name, null when there is none and it is not required
   * @throws IllegalArgumentException when a required child is missing
   */
  public static Element getChildElement(Node parent, String name, boolean required) {
    List<Element> list = getChildElements(parent, name);
    if (list.isEmpty() && required) {
      // Only a missing required child throws; when there are several, the first is returned.
      throw new IllegalArgumentException(ServiceLibLogCode.ELEMENT_MISSING.params(name, parent.getNodeName()).message());
    }
    return list.isEmpty() ? null : list.get(0);
  }

  /** Like {@link #getTextContentOfChildElement(Node, String, boolean, boolean)}, trimming the text. */
  public static String getTextContentOfChildElement(Node parent, String name, boolean required) {
    return getTextContentOfChildElement(parent, name, required, true);
  }

  /**
   * @param required whether a missing child is an error (IllegalArgumentException)
   * @param trim whether the text is trimmed
   * @return the text of the first child element of that name, null when there is none
   */
  public static String getTextContentOfChildElement(Node parent, String name, boolean required, boolean trim) {
    Element child = getChildElement(parent, name, required);
    if (child == null) {
      return null;
    }
    // Text of all descendants, concatenated.
    return trim ? child.getTextContent().trim() : child.getTextContent();
  }

  /** @return the trimmed texts of the child elements of that name, in order */
  public static List<String> getTextContentOfChildElements(Node parent, String name) {
    List<String> texts = new ArrayList<String>();
    for (Element e : getChildElements(parent, name)) {
      texts.add(e.getTextContent().trim());
    }
    return texts;
  }
}
