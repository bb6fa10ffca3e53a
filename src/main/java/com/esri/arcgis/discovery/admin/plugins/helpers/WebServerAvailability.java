package com.esri.arcgis.discovery.admin.plugins.helpers;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

public class WebServerAvailability {
  //states 
  boolean httpServerDown = false;
  boolean httpsServerDown = false;
  Logger logger = null;
  public static boolean instanceToggle = false;
  
  /** Constructor
   * @param httpServerDown - indicates whether http server is currently down
   * @param httpsServerDown - indicates whether https server is currently down
   * @param logger - logger
   */
  public WebServerAvailability(boolean httpServerDown, boolean httpsServerDown, Logger logger) {
    this(httpServerDown, httpsServerDown);
    boolean t = instanceToggle;
    this.logger = logger;
    if (SiteManager.toggleFlag) instanceToggle = !t;
  }
  
  /** Constructor
   * @param httpServerDown - indicates whether http server is currently down
   * @param httpsServerDown - indicates whether https server is currently down
   */
  public WebServerAvailability(boolean httpServerDown, boolean httpsServerDown) {
    boolean t = instanceToggle;
    logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
        PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    this.httpServerDown = httpServerDown;
    this.httpsServerDown = httpsServerDown;
    if (t) 
      SiteManager.toggleFlag = !SiteManager.toggleFlag;
  }
  
  /** Checks whether the http server is up while the https server is down.
   * @return true if the http server is up and the https server is down
   */
  public boolean httpUpHttpsDown() {
    return (!httpServerDown && httpsServerDown);
  }
    
  /**
   * Determines if the web server should be started based on the Web Server & app server start/stop context.
   * @param securityConfig SecurityConfig
   * @return true if the web server should be started based on state of the Web Server & app 
   * server start/stop determined from the deployment context.
   */
  public boolean shouldStartWebServer(final SecurityConfig securityConfig) {
    
    if (securityConfig == null) {
      // Without a security config, start the web server if the http server is down
      return httpServerDown;
    } else {
      // Start web server, if it is down
      if (securityConfig.isSslEnabled() && securityConfig.isHttpEnabled()) {
        // It should be started only if both http and https servers are down
        if (httpsServerDown && httpServerDown) {
          return true;
        } else {
          return false;
        }
      } else if (securityConfig.isSslEnabled()) {
        // It should be started only if the https server is down
        if (httpsServerDown) {
          return true;
        } else {
          return false;
        }
      } else if (securityConfig.isHttpEnabled()) {
        // It should be started only if the http server is down
        if (httpServerDown) {
          return true;
        } else {
          return false;
        }
      } else {
        // Neither protocol enabled: fall back to the http server state
        return httpServerDown;
      }
    }
  }
}
