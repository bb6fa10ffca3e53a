/*
 * Holds the results of a user store request; listOfUsers starts empty, not null, so getAllUsers
 * can append it directly.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.security.User;

import java.util.ArrayList;
import java.util.List;

public class UserStoreResponse extends Response
{
	public User user = null;
	public List<String> listOfUserNames = new ArrayList<String>();
	public List<User> listOfUsers = new ArrayList<User>();
	public boolean hasMore = false;
	public boolean isUserValid = false;
	public long totalUsers = -1;
        public boolean isConnected = false;
        public boolean isReadOnly = false;
	
	public UserStoreResponse() {}

}
