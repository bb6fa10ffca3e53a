package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.servicelib.ConfigFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;

import java.util.ArrayList;

/**
 * Runs the configuration factory of a service's type before and after the service starts, in a server
 * context of the service library made for the call. A type without a configuration factory has no hooks.
 */
public class ConfigFactoryProcessor {
   /**
    * One shared processor. It holds no fields, so concurrent callers can share it.
    */
   private static final ConfigFactoryProcessor instance = new ConfigFactoryProcessor();

   /** @return the processor */
   public static ConfigFactoryProcessor getInstance() {
      return instance;
   }

   /**
    * Runs the factory's hook for a service about to start: it checks the service's configuration.
    * @throws Exception if the factory cannot be made or refuses the configuration
    */
   public void beforeStart(String folderName, Service service) throws Exception {
      run(folderName, service, false);
   }

   /**
    * Runs the factory's hook for a service that started.
    * @throws Exception if the factory cannot be made or fails
    */
   public void onStart(String folderName, Service service) throws Exception {
      run(folderName, service, true);
   }

   /**
    * Both hooks do nothing for a service whose type is not registered or names no configuration
    * factory class id.
    */
   private void run(String folderName, Service service, boolean started) throws Exception {
      ServiceTypeInfo type = TypeManager.getTypeManager().getServiceTypeInfo(service.getType());
      if (type == null || type.getConfigFactoryCLSID() == null)
         return;
      // A new context is made for every call. The finally block terminates it even when the
      // factory cannot be made or its hook throws, so no context outlives the call.
      ServerContext context = ServerContextFactory.createContext(ServerContextType.LOW_ISOLATION, 1, EsriProductCode.SERVER, null, null);
      try {
         ConfigFactory factory = context.createConfigFactory(folderName, service.getName(), service.getType(),
               type.getConfigFactoryCLSID(), new ArrayList<ServerDirectory>(), type.getAllTypeProperties());
         // The hook sees the service's own properties and its max startup time, on top of the type
         // properties passed to the factory.
         ServiceConfigProperties properties = new ServiceConfigProperties(folderName, service.getName(), service.getType(), type.getTypeCLSID());
         properties.setServiceProperties(service.getProperties());
         properties.setMaxStartupTime(service.getMaxStartupTime());
         if (started)
            factory.onStart(properties);
         else
            factory.beforeStart(properties);
      } finally {
         context.terminate();
      }
   }
}
