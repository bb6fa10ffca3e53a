package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.interop.NativeObject;

import java.util.List;
import java.util.Map;

/**
 * Runs the hooks of a service type's native configuration factory, created by its class ID; maps and
 * service configurations are handed over as property sets.
 */
public class ConfigFactoryImpl {

  /** Leftover flag; stays 0. */
  public static int k;

  /**
   * Null until init succeeds, and again after cleanup. A hook called in either state throws
   * NullPointerException.
   */
  private NativeObject factory;

  /**
   * Creates the native factory and constructs it with the given properties.
   * @param folder the service's folder
   * @param service the service's name
   * @param type the service's type
   * @param code the product that runs the factory
   * @param cfCLSID the factory's class ID
   * @param dirs the server directories
   * @param properties the factory's properties
   * @throws Exception if the factory cannot be created
   */
  public void init(String folder, String service, String type, EsriProductCode code, String cfCLSID,
      List<ServerDirectory> dirs, Map<String, String> properties) throws Exception {
    // Assigned to the field only after construct succeeds, so a failed init leaves the previous
    // factory in place.
    NativeObject created = new NativeObject(cfCLSID);
    created.construct(PropertySetConverter.toPropertySet(properties));
    factory = created;
  }

  /** @return the service configuration properties made from the given ones */
  public Map<String, String> onAdd(Map<String, String> properties) throws Exception {
    // Only onAdd and onRename hand the factory's result back, converted to a map; the other hooks
    // return nothing.
    return PropertySetConverter.toMap(factory.invoke("onAdd", PropertySetConverter.toPropertySet(properties)));
  }

  /** @return the service configuration properties after a folder rename */
  public Map<String, String> onRename(Map<String, String> properties) throws Exception {
    return PropertySetConverter.toMap(factory.invoke("onRename", PropertySetConverter.toPropertySet(properties)));
  }

  /** Runs the hook for a service being removed. */
  public void onRemove(ServiceConfigProperties properties) throws Exception {
    run("onRemove", properties);
  }

  /** Runs the hook for a service about to start. */
  public void beforeStart(ServiceConfigProperties properties) throws Exception {
    run("beforeStart", properties);
  }

  /** Runs the hook for a service that started. */
  public void onStart(ServiceConfigProperties properties) throws Exception {
    run("onStart", properties);
  }

  /** Runs the hook for a service about to stop. */
  public void beforeStop(ServiceConfigProperties properties) throws Exception {
    run("beforeStop", properties);
  }

  /** Runs the hook for a service that stopped. */
  public void onStop(ServiceConfigProperties properties) throws Exception {
    run("onStop", properties);
  }

  /** Has the factory check its own configuration. */
  public void test() throws Exception {
    // Invoked with a null argument rather than a property set.
    factory.invoke("test", null);
  }

  /** Releases the native factory. */
  public void cleanup() {
    // Drops the reference only; init must run again before any hook can be called.
    factory = null;
  }

  /**
   * Shared path for the hooks that take a whole service configuration and return nothing.
   */
  private void run(String hook, ServiceConfigProperties properties) throws Exception {
    factory.invoke(hook, PropertySetConverter.toPropertySet(properties));
  }
}
