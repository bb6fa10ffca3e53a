/*
 * Stand-in for the native ArcObjects COM objects that the Java bridge creates by CLSID: server objects,
 * their extensions, and configuration factories. It keeps the property set it is constructed with and
 * answers from it: a request for an operation gives the property of that name, if the capabilities
 * allow the operation; a data file named by the "FilePath" property must exist for the object to be
 * healthy and for a configuration to pass the factory's checks.
 */
package com.esri.arcgis.interop;

import com.esri.arcgis.discovery.servicelib.impl.ServiceLibLogCode;
import com.esri.arcgis.system.IPropertySet;
import com.esri.arcgis.system.PropertySet;

import java.io.File;
import java.io.IOException;

public class NativeObject {

  private static final String DATA_FILE = "FilePath";

  private IPropertySet properties = new PropertySet();

  /**
   * Creates the object of a class.
   * @param clsid the class ID
   * @throws AutomationException if no class ID is given
   */
  public NativeObject(String clsid) throws AutomationException {
    if (clsid == null || clsid.isEmpty()) {
      throw new AutomationException(ServiceLibLogCode.CLASS_NOT_REGISTERED.params(clsid).message());
    }
  }

  /** @param properties the object's properties (IObjectConstruct.construct) */
  public void construct(IPropertySet properties) {
    if (properties != null) {
      this.properties = properties;
    }
  }

  /**
   * Handles a request (IRequestHandler.handleStringRequest).
   * @param capabilities the operations allowed, comma-separated; empty or null allows all
   * @param operation the operation
   * @return the value of the property named by the operation, or null
   * @throws IOException if the capabilities do not allow the operation
   */
  public String handleStringRequest(String capabilities, String operation) throws IOException {
    if (capabilities != null && !capabilities.isEmpty()
        && !("," + capabilities.replace(" ", "") + ",").toLowerCase().contains("," + operation.toLowerCase() + ",")) {
      throw new AutomationException(ServiceLibLogCode.OPERATION_NOT_ALLOWED.params(operation, capabilities).message());
    }
    Object value = properties.getProperty(operation);
    return value == null ? null : value.toString();
  }

  /**
   * Checks that the object can still serve.
   * @throws IOException if its data file is gone
   */
  public void ping() throws IOException {
    check(properties);
  }

  /**
   * Runs a configuration factory hook.
   * @param hook onAdd and onRename give the factory's properties overlaid by the given ones; beforeStart
   *        and test check the data files named in the given (or the factory's own) properties
   * @param given the properties the hook is run on, or null
   * @return the resulting properties
   * @throws IOException if a check fails
   */
  public IPropertySet invoke(String hook, IPropertySet given) throws IOException {
    IPropertySet in = given == null ? properties : given;
    switch (hook) {
      case "onAdd":
      case "onRename":
        PropertySet out = new PropertySet();
        copy(properties, out);
        copy(in, out);
        return out;
      case "beforeStart":
      case "test":
        check(in);
        return in;
      default:
        return in;
    }
  }

  private static void copy(IPropertySet from, IPropertySet to) throws IOException {
    Object[] names = {null}, values = {null};
    from.getAllProperties(names, values);
    for (int i = 0; i < ((Object[])names[0]).length; i++) {
      to.setProperty((String)((Object[])names[0])[i], ((Object[])values[0])[i]);
    }
  }

  private static void check(IPropertySet set) throws IOException {
    Object[] names = {null}, values = {null};
    set.getAllProperties(names, values);
    for (int i = 0; i < ((Object[])names[0]).length; i++) {
      Object value = ((Object[])values[0])[i];
      if (value instanceof IPropertySet) {
        check((IPropertySet)value);
      } else if (DATA_FILE.equals(((Object[])names[0])[i]) && !new File(value.toString()).exists()) {
        throw new AutomationException(ServiceLibLogCode.DATA_FILE_NOT_FOUND.params(value).message());
      }
    }
  }
}
