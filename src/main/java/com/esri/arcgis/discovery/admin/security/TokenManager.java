package com.esri.arcgis.discovery.admin.security;

import java.util.Map;

/**
 * Issues and validates the tokens that clients of the site present.
 */
public interface TokenManager {

  /**
   * Initializes the token manager.
   * @param props the token manager's configuration (see {@link TokenManagerConfig})
   * @param userStore the site's user store, or null
   * @param roleStore the site's role store, or null
   * @throws AGSSecurityException if the configuration is not usable
   */
  void initialize(Map<String, String> props, UserStore userStore, RoleStore roleStore) throws AGSSecurityException;

  /**
   * @param tokenParams the user, the expiration in minutes, and the client the token is bound to
   * @return the new token
   * @throws AGSSecurityException if the token cannot be issued
   */
  Token generateToken(TokenParams tokenParams) throws AGSSecurityException;

  /**
   * @param token the token presented
   * @param requestParams the request it was presented with
   * @return what the token holds
   * @throws InvalidTokenException if the token is not valid for the request
   * @throws AGSSecurityException if validation fails unexpectedly
   */
  TokenParams validateToken(String token, RequestParams requestParams) throws InvalidTokenException, AGSSecurityException;

  /** @return the data encrypted with the token key */
  String encrypt(String data);

  /** @return the data decrypted with the token key */
  String decrypt(String encryptedData);
}
