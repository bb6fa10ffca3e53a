package com.esri.arcgis.discovery.admin.security;

import java.util.List;
import java.util.Map;

/**
 * A store of the site's users, configured by properties (see {@link IdentityStoreConfig}). The user
 * methods have the meaning that {@link IdentityStore} gives them.
 */
public interface UserStore {

  /** @return a copy of the properties with their secret encrypted for storage */
  Map<String, String> encrypt(Map<String, String> props) throws AGSSecurityException;

  /** @return a copy of the properties with their secret decrypted for use */
  Map<String, String> decrypt(Map<String, String> props) throws AGSSecurityException;

  boolean testConnection(Map<String, String> props) throws AGSSecurityException;

  void initialize(Map<String, String> props) throws AGSSecurityException;

  boolean isReadOnly() throws AGSSecurityException;

  void addUser(User user) throws AGSSecurityException;

  void updateUser(User user) throws AGSSecurityException;

  void deleteUser(String username) throws AGSSecurityException;

  User getUser(String username) throws AGSSecurityException;

  long getTotalUsers() throws AGSSecurityException;

  /**
   * This fills the caller's list instead of returning one, adding at most maxCount users that
   * match the filter.
   */
  boolean getAllUsers(List<User> users, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException;

  /**
   * This paged form adds up to pageSize users, starting at startIndex, to the caller's list.
   */
  boolean getAllUsers(List<User> users, int startIndex, int pageSize) throws IllegalArgumentException, AGSSecurityException;

  boolean validateUser(String username, String password) throws AGSSecurityException;

  /** @return the new password, or null when the store cannot reset passwords */
  String resetPassword(String username, String secretAnswer) throws AGSSecurityException;

  void changePassword(String username, String oldPassword, String newPassword) throws AGSSecurityException;

  void changeSecretQuestion(String username, String password, String secretQuestion, String secretAnswer)
      throws AGSSecurityException;
}
