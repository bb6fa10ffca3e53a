package com.esri.arcgis.discovery.admin.security;

/**
 * What a request that presents a token tells about its origin.
 */
public class RequestParams {

  private final String remoteIPAddr;
  /**
   * This header may list several comma-separated hops, but AGSTokenManager compares only the last
   * one.
   */
  private final String xForwardedFor;
  private final String referer;

  /**
   * @param remoteIPAddr the address the request came from
   * @param xForwardedFor its X-Forwarded-For header, or null
   * @param referer its Referer header, or null
   */
  public RequestParams(String remoteIPAddr, String xForwardedFor, String referer) {
    this.remoteIPAddr = remoteIPAddr;
    this.xForwardedFor = xForwardedFor;
    this.referer = referer;
  }

  public String getRemoteIPAddr() {
    return remoteIPAddr;
  }

  public String getxForwardedFor() {
    return xForwardedFor;
  }

  public String getReferer() {
    return referer;
  }
}
