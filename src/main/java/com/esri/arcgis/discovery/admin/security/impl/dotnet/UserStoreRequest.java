package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.admin.security.User;

import java.util.Map;

/**
 * A request to a .NET user store provider: its type and the fields that the type reads.
 */
public class UserStoreRequest extends Request
{
	private static final long serialVersionUID = 1L;

	/**
	 * What the provider is asked to do.
	 */
	public enum UserStoreRequestType
	{
		INITIALIZE, IS_READ_ONLY, ADD_USER, UPDATE_USER, DELETE_USER, GET_USER, GET_TOTAL_USERS,
		GET_ALL_USERS_WITH_FILTER, GET_ALL_USERS_PAGED, VALIDATE_USER
	}

	/**
	 * A request sets only the fields its type reads. The rest keep their null or zero defaults.
	 */
	public final UserStoreRequestType type;
	public Map<String, String> props = null;
	public User user = null;
	public String userName = null;
	public String password = null;
	public String filter = null;
	public int maxCount = 0;
	public int startIndex = 0;
	public int pageSize = 0;

	public UserStoreRequest(UserStoreRequestType type)
	{
		// Routes the request to the utility object, which DotNetStoreBase.handleRequest hands to
		// the provider.
		super(RequestTarget.UTILITY_OBJECT);
		this.type = type;
	}
}
