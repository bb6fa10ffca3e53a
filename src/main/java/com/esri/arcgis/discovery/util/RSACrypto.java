package com.esri.arcgis.discovery.util;

/**
 * The site's RSA key pair, as the configuration store keeps it.
 */
public class RSACrypto {
}
