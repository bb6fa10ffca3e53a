package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.servicelib.AGSException;

import java.io.Serializable;

/**
 * A request sent to a service, one of its extensions, or a utility object.
 */
public class Request implements Serializable {

  /**
   * The serialized form is versioned by hand; change this when the fields change in a way old
   * readers cannot read.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Fixed at construction, unlike the extension, capabilities and operation, which stay settable
   * afterwards.
   */
  private final RequestTarget target;
  /**
   * Names the extension when the target is SERVER_OBJECT_EXTENSION; null until set.
   */
  private String extension;
  private String capabilities;
  private String operation;

  /**
   * @param target the object the request is addressed to
   */
  public Request(RequestTarget target) {
    this.target = target;
  }

  /** @return the object the request is addressed to */
  public RequestTarget getRequestTarget() {
    return target;
  }

  /** @return the name of the extension the request is addressed to */
  public String getExtension() {
    return extension;
  }

  /** @param extension the name of the extension the request is addressed to */
  public void setExtension(String extension) {
    this.extension = extension;
  }

  /** @return the capabilities the target may exercise for this request (comma-separated) */
  public String getCapabilities() {
    return capabilities;
  }

  /**
   * Sets the capabilities the target may exercise for this request.
   * @param capabilities comma-separated capabilities
   * @throws AGSException if the request does not accept them
   */
  public void setCapabilities(String capabilities) throws AGSException {
    this.capabilities = capabilities;
  }

  /** @return the operation asked for */
  public String getOperation() {
    return operation;
  }

  /** @param operation the operation asked for */
  public void setOperation(String operation) {
    this.operation = operation;
  }
}
