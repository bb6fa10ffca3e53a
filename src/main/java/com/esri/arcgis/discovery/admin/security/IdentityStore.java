package com.esri.arcgis.discovery.admin.security;

import java.util.List;
import java.util.Map;

public interface IdentityStore {
  static final String START_INDEX = "startIndex"; //$NON-NLS-1$
  static final String PAGE_SIZE = "pageSize"; //$NON-NLS-1$
  static final String FILTER = "filter";  //$NON-NLS-1$
  static final String MAX_COUNT = "maxCount"; //$NON-NLS-1$
  static final String HAS_MORE = "hasMore"; //$NON-NLS-1$
  
  static final int DEFAULT_START_INDEX = 0;
  static final int DEFAULT_PAGE_SIZE = 10;

  /**
   * Validates the connection using the specified configuration.
   * Input to this map will be all the property key-value pairs provided by the 
   * admin for configuring the identity store.
   * @param properties  Map containing identity store config properties and their values.
   * @return whether the connection could be established
   * @throws AGSSecurityException
   */
  boolean testConnection(final Map<String, String> properties) throws AGSSecurityException;

  /**
   * Initializes the identity store. Upon returning successfully, the store will be ready for the Admin
   * to call the other methods to get/add/update/delete users and roles in the underlying store.
   * Input to this map will be all the property key-value pairs provided by the admin for configuring
   * the identity store.
   * @param properties Map of property value pairs to be used to initialize the identity store.
   * @throws AGSSecurityException
   */
  void initialize(final Map<String, String> properties) throws AGSSecurityException;
  
  /**
   * Determines whether the identity store is read-only based on the initial set up of the store.
   * If the store were setup to provide read-only access to users/roles (e.g. providing read-only access
   * to the users/roles registered with enterprise directory/LDAP), hooks must indicate so by returning
   * <code>true</code>. Users can still be created with such identity store but those users cannot be granted privileges
   * to publish content or administer the site. Only, users with Admin/Publisher role privileges can be
   * assigned such privileges.
   * @return true if the identity store is read-only.
   * @throws AGSSecurityException if the underlying store is not accessible.
   */
  boolean isReadOnly() throws AGSSecurityException;
  
  /**
   * Used by hooks to register users in the underlying security provider.
   * @param user-to-be-registered, the password is not returned by the getUser API.
   * @throws AGSSecurityException, hooks must provide exceptions with meaningful descriptions.
   */
  void addUser(final User userToAdd) throws AGSSecurityException;
  
  /**
   * Used by hooks to update the password of a user.
   * Only, the password of the user is passed to these calls (usernames cannot be modified).
   * The password of the user is the only field that Admin users can modify.
   * To rename users (delete the old username and register with a new username) define a new hook API.
   * @param user-to-be-modified
   * @throws AGSSecurityException, hooks must provide exceptions with meaningful descriptions.
   */
  void updateUser(final User userToUpdate) throws AGSSecurityException;
  
  /**
   * Used by hooks to remove users from the underlying security provider.
   * @param username
   * @throws AGSSecurityException, hooks must provide exceptions with meaningful descriptions.
   */
  void deleteUser(final String username) throws AGSSecurityException;
  
  /**
   * Used by hooks to retrieve users from the underlying security provider. 
   * The password is not returned by the getUser API.
   * @param username for the user retrieval request, caller must handle @code{null} value.
   * @throws AGSSecurityException, hooks must provide exceptions with meaningful descriptions.
   */
  User getUser(final String username) throws AGSSecurityException;
  
  /**
   * Returns the total number of users in the identity store.
   * @return total number of users in the identity store.
   * @throws AGSSecurityException, hooks must provide exceptions with meaningful descriptions.
   */
  long getTotalUsers() throws AGSSecurityException;
  
  /**
   * Returns all the users in the identity store matching the filter string (sub-string matches).
   * @param users- List to which the IdentityStore must add the users matching the search criteria.
   * @param filter- simple string-based filter. May use wild card characters * and ?.
   * @param maxCount- maximum number of user records to return per request
   * @return whether or not there are more users available beyond the returned set, true when there 
   * are more users
   * @throws IllegalArgumentException, hooks must throw this exception when the arguments are invalid.
   * @throws AGSSecurityException, hooks must provide exceptions with meaningful descriptions.
   */
  boolean getAllUsers(final List<User> users, final String filter, final int maxCount) 
  throws IllegalArgumentException, AGSSecurityException;
  
  /**
   * Returns the users in the identity store subject to specified start index and page size.
   *
   * @param users-- List to which the IdentityStore must add the users requested
   * @param startIndex-based index of the first result record which should be fetched
   * @param pageSize page size of the users result set
   * @return whether or not there are more users available beyond the returned set
   * @throws IllegalArgumentException - throw this exception when start index and page size are 
   * invalid
   * @throws AGSSecurityException - expose security issues, with proper error message
   */
  boolean getAllUsers(final List<User> users, final int startIndex, final int pageSize) 
  throws IllegalArgumentException, AGSSecurityException;
  
  /**
   * Used by hooks to register roles in the underlying security provider.
   * @param role- role-to-be-registered
   * @throws AGSSecurityException, hooks must provide exceptions with meaningful descriptions.
   */
  void addRole(final Role role) throws AGSSecurityException;
  
  /**
   * Used by hooks to update the description of a role.
   * Only, the description of the role is passed to these calls (role names cannot be modified).
   * The description of the role is the only field that Admin users can modify.
   * To rename roles (delete the old role and register with a new role) define a new hook API.
   * @param role-to-be-modified
   * @throws AGSSecurityException, hooks must provide exceptions with meaningful descriptions.
   */
  void updateRole(final Role role) throws AGSSecurityException;
  
  /**
   * Used by hooks to remove roles from the underlying security provider.
   * @param roleName role-name of the Role that has to be deleted
   * @throws AGSSecurityException, hooks must provide exceptions with meaningful descriptions.
   */
  void deleteRole(final String roleName) throws AGSSecurityException;
  
  /**
   * Used by hooks to retrieve roles from the underlying security provider.
   * @param roleName for the role retrieval request
   * @throws AGSSecurityException, hooks must provide exceptions with meaningful descriptions.
   */
  Role getRole(final String roleName) throws AGSSecurityException;
  
  /**
   * Used by hooks to return the total number of roles in the underlying security provider.
   * @return total number of roles in the identity store 
   * @throws AGSSecurityException, hooks must provide exceptions with meaningful descriptions.
   */
  long getTotalRoles() throws AGSSecurityException;
  
  /**
   * Used by hooks to get all the roles in the underlying security provider.
   * @param roles- list to which the IdentityStore must add the roles matching the search criteria
   * @param filter- simple string-based filter. May use wild card characters * and ?
   * @param maxCount- maximum number of role records to return per request
   * @return whether or not there are more roles available beyond the returned set, true when there are 
   * more roles
   * @throws IllegalArgumentException, hooks must throw this exception when the arguments are invalid.
   * @throws AGSSecurityException, hooks must provide exceptions with meaningful descriptions.
   */
  boolean getAllRoles(final List<Role> roles, final String filter, 
      final int maxCount) throws IllegalArgumentException, AGSSecurityException;
  
  /**
   * Used by hooks to get all the roles in the underlying security provider.
   * @param roles-- List to which the IdentityStore must add the roles requested
   * @param startIndex-based index of the first result record which should be fetched
   * @param pageSize page size of the roles result set
   * @return whether or not there are more roles available beyond the returned set, true when there are 
   * more roles
   * @throws IllegalArgumentException, hooks must throw this exception when start index and 
   * page size are invalid.
   * @throws AGSSecurityException, hooks must provide exceptions with meaningful descriptions.
   */
  boolean getAllRoles(final List<Role> roles, final int startIndex, final int pageSize) 
    throws IllegalArgumentException,AGSSecurityException;

  /**
   * Adds a set of roles to the specified user.
   * @param username for which roles have to be associated
   * @param roleNames- List of role names
   * @throws AGSSecurityException, hooks must provide exceptions with meaningful descriptions.
   */
  void assignRoles(final String username, final List<String> roleNames) throws AGSSecurityException;
    
  /**
   * Removes the specified set of roles from a user.
   * @param username
   * @param roleNames- List of role names
   * @throws AGSSecurityException
   */
  void removeRoles(final String username, final List<String> roleNames) throws AGSSecurityException;
  
  /**
   * Retrieves all the roles of a user matching the filter string.
   * @param username,for which roles should be retrieved
   * @param roles List to which the IdentityStore must add the roles matching the search criteria
   * @param filter simple string-based filter. May use wild card characters * and ?
   * @param maxCount maximum number of role records to return per request
   * @return whether or not there are more roles available beyond the returned set, true when there 
   * are more roles
   * @throws IllegalArgumentException throw this exception when the arguments are invalid
   * @throws AGSSecurityException, hooks must provide exceptions with meaningful descriptions.
   */
  boolean getRolesForUser(final String username, final List<String> roles, final String filter, 
      final int maxCount) throws IllegalArgumentException, AGSSecurityException;

  /**
   * Retrieves all the users of a role matching the filter string.
   * @param roleName name of the role whose users should be retrieved
   * @param usernames list to which the IdentityStore must add the users matching the search criteria
   * @param filter simple string-based filter. May use wild card characters * and ?
   * @param maxCount maximum number of user records to return per request
   * @return whether or not there are more users available beyond the returned set, true when there 
   * are more users
   * @throws IllegalArgumentException throw this exception when the arguments are invalid
   * @throws AGSSecurityException, hooks must provide exceptions with meaningful descriptions.
   */
  boolean getUsersWithinRole(final String roleName, final List<String> usernames, final String filter, 
      final int maxCount) throws IllegalArgumentException, AGSSecurityException;
 
  /**
   * API to add a list of users to a ROLE.
   * <p>This call should throw an exception when any of the user addition fails.</p>
   * <p>In such failure scenarios, care should be taken by hooks to rollback any users already added.</p> 
   * @param roleName - Name of the role to which the users have to be added
   * @param usernames - List of user names
   * @throws AGSSecurityException, hooks should provide exceptions with meaningful descriptions.
   */
  void addUsersToRole(final String roleName, final List<String> usernames) throws AGSSecurityException;
  
  /**
   * API to remove a list of users from a ROLE.
   * <p>This call should throw an exception when any of the user removals fails.</p>
   * <p>In such failure scenarios, care should be taken by hooks to rollback any users already removed.</p> 
   * @param roleName - name of role from which the users have to be removed
   * @param usernames - List of user names
   * @throws AGSSecurityException - hooks should provide exceptions with meaningful descriptions.
   */
  void removeUsersFromRole(final String roleName, final List<String> usernames) throws AGSSecurityException;

  /**
   * Validates the logged in user with the given input.
   * @param username- value for username
   * @param password- value for password
   * @return true in case of success, otherwise false
   * @throws AGSSecurityException
   */
  boolean validateUser(final String username, final String password) throws AGSSecurityException;
}
