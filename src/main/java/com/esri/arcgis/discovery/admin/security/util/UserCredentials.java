/*
 * Mutable holder for a user name and its password. Both fields are stored exactly as passed in,
 * and the setters can replace either one after construction.
 */
package com.esri.arcgis.discovery.admin.security.util;

/**
 *  This class contains a user's login credentials
 */
public class UserCredentials 
{
  private String  userName;
  private String  password;

  public UserCredentials(String userName, String password)
  {
    this.userName = userName;
    this.password = password;
  }

  public String getUserName()
  {
    return userName;
  }
  
  public void setUserName(String userName)
  {
    this.userName = userName;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }
}
