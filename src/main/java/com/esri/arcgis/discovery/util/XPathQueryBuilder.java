package com.esri.arcgis.discovery.util;

/**
 * Builds simple XPath queries: elements joined by "/", with filters such as
 * <code>[Enabled='true']</code>.
 */
public class XPathQueryBuilder {

  /** Where the query starts. */
  public enum XPathQuerySearchType {
    /** relative to the context node */
    CURRENT_CONTEXT(""),
    /** at any depth of the document ("//") */
    ANY_DEPTH("//");

    private final String prefix;

    XPathQuerySearchType(String prefix) {
      this.prefix = prefix;
    }
  }

  private final StringBuilder query = new StringBuilder();
  private boolean atStart = true;

  /** @param type where the query starts */
  public XPathQueryBuilder(XPathQuerySearchType type) {
    // Example: ANY_DEPTH, then addElement("Service"), openFilter(), addFilter("Enabled", "=",
    // "true") and closeFilter() give //Service[Enabled='true'].
    query.append(type.prefix);
  }

  /** Adds the next element of the path. */
  public void addElement(String name) {
    // The first element gets no "/", so the prefix alone decides where the query starts.
    query.append(atStart ? "" : "/").append(name);
    atStart = false;
  }

  /** Opens a filter on the last element. */
  public void openFilter() {
    query.append('[');
  }

  /** Adds a condition <code>name op 'value'</code> to the open filter. */
  public void addFilter(String name, String op, String value) {
    // The value is placed between single quotes as is, so it must not contain one itself.
    query.append(name).append(op).append('\'').append(value).append('\'');
  }

  /** Closes the filter. */
  public void closeFilter() {
    query.append(']');
  }

  /** @return the query */
  public String toXPath() {
    return query.toString();
  }
}
