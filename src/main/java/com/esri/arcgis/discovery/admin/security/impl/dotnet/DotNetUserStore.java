/*
 * Adapts a user store interface onto request and response objects that are passed to the base
 * class's request handler, with each operation filling one typed request and reading back one
 * typed response. Any failure in that exchange reaches the caller as an AGSSecurityException.
 * Class loading decodes a small table of string constants once, and the methods look them up by
 * index. Property maps are copied before their key entry is encrypted or decrypted, and a
 * connection test builds a short-lived server context that is always torn down afterwards.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.UserStoreRequest.UserStoreRequestType;
import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the {@link UserStore} interface that delegates calls
 * to a .NET user store provider through {@link DotNetStoreBase}.
 */
public class DotNetUserStore extends DotNetStoreBase implements UserStore
{	
        /**
         * Assigned once in the static block from an encoded literal.
         */
        private static final String storeKey; 

	public static final String ADMIN_USER_PWD = "adminUserPassword"; 
	
	/**
	 * Holds the map last passed to initialize, so getProperties returns null until initialize has
	 * been called.
	 */
	private Map<String,String> properties = null;
	/**
	 * Each store instance has its own Cryptographer, which encrypt and decrypt both use.
	 */
	private Cryptographer cryptographer = new Cryptographer();

	/**
	 * Filled once at class load, and methods read entries by position: 0 and 3 name the map key
	 * for encrypt and decrypt, 1 and 2 feed addUser, 4 is the provider class name and 5 goes to
	 * context creation.
	 */
	private static final String[] stringTable;

	/**
	 * Runs once when the class is loaded, so every instance shares the decoded values.
	 */
	static
	{
		storeKey = decodeString("^TZ1c_HM&");
		stringTable = new String[] {
			decodeString("JCR*^~TZ1`JTL4_YC"),
			decodeString("jU\\\004yx\007l&B]BM"),
			decodeString("|OPcSYB^7UO\007K+YX\007J0UY\030"),
			decodeString("JCR*^~TZ1`JTL4_YC"),
			decodeString("HHRmUXUVmQYDX*C\005NQ7UYHOmTDSQ&D\005jZ.RNUL+Y[wM,FBCZ1"),
			decodeString("oHK\015U_rL&BxSP1U")
		};
	}

	/**
	 * Decodes an encoded string constant by XOR-ing each character with a repeating key.
	 */
	private static String decodeString(String encoded)
	{
		// Works on a copy of the characters, so the input string is left unchanged; an empty input
		// comes back as an empty string.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key cycles with period five by character position, so index 7 gives 7 % 5 = 2
			// and uses 63. Because XOR undoes itself, applying the same cycle again restores the
			// input.
			switch (i % 5)
			{
				case 0:
					key = 43;
					break;
				case 1:
					key = 39;
					break;
				case 2:
					key = 63;
					break;
				case 3:
					key = 67;
					break;
				default:
					key = 48;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// The result is interned, so equal decoded strings share one instance.
		return new String(chars).intern();
	}
		
	/* (non-Javadoc)
	 * @see UserStore#getProviderClassName()
	 */
	@Override
	public String getProviderClassName()
	{
            return stringTable[4];
	}

	/* (non-Javadoc)
	 * @see UserStore#getProperties()
	 */
	@Override
	public Map<String, String> getProperties()
	{
		return properties;
	}

	/* (non-Javadoc)
	 * @see UserStore#encrypt(Map<String, String>)
	 */
	@Override
	public Map<String, String> encrypt(Map<String, String> props) throws AGSSecurityException 
	{
		// A null input gives a null result rather than an empty map.
		Map<String,String> mapAfterProcessing = null;

                if (props != null) {
                    // The caller's map is copied first, so only the returned map carries the
                    // processed entry.
                    mapAfterProcessing = new HashMap<String,String>(props);
                    //Encrypt the password for storage
                    Util.encryptKey(mapAfterProcessing,stringTable[0], cryptographer);
		}	
		return mapAfterProcessing;
	}

	/* (non-Javadoc)
	 * @see UserStore#decrypt(Map<String, String>)
	 */
	@Override
	public Map<String, String> decrypt(Map<String, String> props) throws AGSSecurityException 
	{
		// Mirrors encrypt: null in gives null out, and the caller's map is not modified.
		Map<String,String> mapAfterProcessing = null;

		if (props != null){
			mapAfterProcessing = new HashMap<String,String>(props);
			//Decrypt the password for use by the provider
			Util.decryptKey(mapAfterProcessing,stringTable[3],cryptographer);		
		}

		return mapAfterProcessing;
	}

        /* (non-Javadoc)
	 * @see UserStore#testConnection(Map<String, String>)
	 */
	@Override
	public boolean testConnection(Map<String, String> props)
			throws AGSSecurityException {
		// Returns true only when the provider object is created, and false only when
		// createUtilityObject returns null, because any exception is rethrown rather than returned
		// as false.
		boolean sessionGood = false;
		ServerContext sc = null;
		UtilityObject provider = null;
		
		try
		{
			// Creates a high-isolation server context and builds the provider class from
			// getProviderClassName with the given properties, without needing initialize to have
			// run first.
			sc = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1, 
                                EsriProductCode.SERVER, stringTable[5], null);
			provider = sc.createUtilityObject(getProviderClassName(), props);
			
			if (provider != null)
			{
				//The Object was successfully created.
				sessionGood = true;
			}
		}
		catch (Exception e)
		{
			sessionGood = false;
			throw new AGSSecurityException(e);
		}
        finally
        {
            // The provider is shut down before its context is terminated. Errors in either step
            // are swallowed, so teardown cannot replace the result or the exception from the try
            // block.
            if (provider != null)
            {
                try
                {
                    provider.shutdown();
                }
                catch (Exception sdEx)
                {
                }
            }
            if (sc != null)
            {
                try
                {
                    sc.terminate();
                }
                catch (Exception sdEx)
                {
                }
            }
        }
		
		return sessionGood;
	}

	/* (non-Javadoc)
	 * @see UserStore#initialize(Map<String, String>)
	 */
	@Override
	public void initialize(Map<String, String> props)
			throws AGSSecurityException {
		
		try
		{
			// Saved before the request is sent, so getProperties returns these props even when the
			// provider rejects them.
			properties = props;
			
			UserStoreRequest request = 
				new UserStoreRequest(UserStoreRequestType.INITIALIZE);
			request.props = props;
			@SuppressWarnings("unused")
			UserStoreResponse response = this.sendRequest(request);
		}
		catch (Exception e)
		{
			throw new AGSSecurityException(e);
		}
	}

	/* (non-Javadoc)
	 * @see UserStore#isReadOnly()
	 */
	@Override
	public boolean isReadOnly() throws AGSSecurityException {
		try
		{
			UserStoreRequest request = 
				new UserStoreRequest(UserStoreRequestType.IS_READ_ONLY);
			UserStoreResponse response = this.sendRequest(request);
			return response.isReadOnly;
		}
		catch (Exception e)
		{
			throw new AGSSecurityException(e);
		}
	}

	/* (non-Javadoc)
	 * @see UserStore#addUser(User)
	 */
	@Override
	public void addUser(User user) throws AGSSecurityException {
		try
		{
                        // Set the default secret answer and question before adding the user.
                        user.setSecretAnswer(stringTable[1]);
                        user.setSecretQuestion(stringTable[2]);
                        
			UserStoreRequest request = 
				new UserStoreRequest(UserStoreRequestType.ADD_USER);
			request.user = user;
			@SuppressWarnings("unused")
			UserStoreResponse response = this.sendRequest(request);
		}
		catch (Exception e)
		{
			throw new AGSSecurityException(e);
		}
	}

	/* (non-Javadoc)
	 * @see UserStore#updateUser(User)
	 */
	@Override
	public void updateUser(User user) throws AGSSecurityException {
		try
		{
			UserStoreRequest request = 
				new UserStoreRequest(UserStoreRequestType.UPDATE_USER);
			request.user = user;
			@SuppressWarnings("unused")
			UserStoreResponse response = this.sendRequest(request);
		}
		catch (Exception e)
		{
			throw new AGSSecurityException(e);
		}
	}

	/* (non-Javadoc)
	 * @see UserStore#deleteUser(String)
	 */
	@Override
	public void deleteUser(String username) throws AGSSecurityException {
		try
		{
			UserStoreRequest request = 
				new UserStoreRequest(UserStoreRequestType.DELETE_USER);
			request.userName = username;
			@SuppressWarnings("unused")
			UserStoreResponse response = this.sendRequest(request);
		}
		catch (Exception e)
		{
			throw new AGSSecurityException(e);
		}
	}

	/* (non-Javadoc)
	 * @see UserStore#getUser(String)
	 */
	@Override
	public User getUser(String username) throws AGSSecurityException {
		try
		{
			UserStoreRequest request = 
				new UserStoreRequest(UserStoreRequestType.GET_USER);
			request.userName = username;
			UserStoreResponse response = this.sendRequest(request);
			return response.user;
		}
		catch (Exception e)
		{
			throw new AGSSecurityException(e);
		}
	}

	/* (non-Javadoc)
	 * @see UserStore#getTotalUsers()
	 */
	@Override
	public long getTotalUsers() throws AGSSecurityException {
		try
		{
			UserStoreRequest request = 
				new UserStoreRequest(UserStoreRequestType.GET_TOTAL_USERS);
			UserStoreResponse response = this.sendRequest(request);
			return response.totalUsers;
		}
		catch (Exception e)
		{
			throw new AGSSecurityException(e);
		}
	}

	/* (non-Javadoc)
	 * @see UserStore#getAllUsers(List<User>, String, int)
	 */
	@Override
	public boolean getAllUsers(List<User> users, String filter, int maxCount)
			throws IllegalArgumentException, AGSSecurityException {
		
		try
		{
			UserStoreRequest request = null;
			
			//Favor the usage of the parameter "filter", if one is provided.
			//Else, use the index.
			if (filter != null && !filter.equals(""))
			{
				request = new UserStoreRequest(UserStoreRequestType.GET_ALL_USERS_WITH_FILTER);
				request.filter = filter;
				// A maxCount of zero or less falls back to 1000, so 0 or -5 gives 1000 while 50
				// stays 50.
				request.maxCount = (maxCount > 0)? maxCount : 1000;
			}
			else
			{
				// An empty or null filter turns into a paged request for the first page, starting
				// at index 0.
				request = new UserStoreRequest(UserStoreRequestType.GET_ALL_USERS_PAGED);
				request.startIndex = 0;
				request.pageSize = (maxCount > 0)? maxCount : 1000;
			}
			
			UserStoreResponse response = this.sendRequest(request);
			// Appends to the caller's list without clearing it, so repeated calls accumulate
			// users. A null list fails here and is rethrown wrapped.
			users.addAll(response.listOfUsers);
			return response.hasMore;
		}
		catch (Exception e)
		{
			throw new AGSSecurityException(e);
		}
	}

	/* (non-Javadoc)
	 * @see UserStore#getAllUsers(List<User>, int, int)
	 */
	@Override
	public boolean getAllUsers(List<User> users, int startIndex, int pageSize)
			throws IllegalArgumentException, AGSSecurityException {
		try
		{
			UserStoreRequest request = 
				new UserStoreRequest(UserStoreRequestType.GET_ALL_USERS_PAGED);
			// The start index is passed on unchanged; only a page size of zero or less is replaced
			// by 1000.
			request.startIndex = startIndex;
			request.pageSize = (pageSize > 0)? pageSize : 1000;
			
			UserStoreResponse response = this.sendRequest(request);
			users.addAll(response.listOfUsers);
			return response.hasMore;
		}
		catch (Exception e)
		{
			throw new AGSSecurityException(e);
		}
	}

	/* (non-Javadoc)
	 * @see UserStore#validateUser(String, String)
	 */
	@Override
	public boolean validateUser(String username, String password)
			throws AGSSecurityException {
		try
		{
			UserStoreRequest request = 
				new UserStoreRequest(UserStoreRequestType.VALIDATE_USER);
			request.userName = username;
			request.password = password;
			UserStoreResponse response = this.sendRequest(request);
			// A false result means the provider rejected the credentials, whereas a failed
			// exchange throws instead.
			return response.isUserValid;
		}
		catch (Exception e)
		{
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public String resetPassword(String username, String secretAnswer)
			throws AGSSecurityException {
	// not supported
		return null;
	}

	@Override
	public void changePassword(String username, String oldPassword,
			String newPassword) throws AGSSecurityException {
	// not supported
		
	}

	@Override
	public void changeSecretQuestion(String username, String password,
			String secretQuestion, String secretAnswer)
			throws AGSSecurityException {
	// not supported
		
	}
	
	/* (non-Javadoc)
	 * @see DotNetStoreBase#cleanup()
	 */
	@Override
    public void cleanup()
    {
        try
        {
            // Exceptions from the base cleanup are discarded, so this method never throws.
            super.cleanup();
        }
        catch (Exception e)
        {
        }
    }

	private UserStoreResponse sendRequest(UserStoreRequest request) throws Exception
    {
        // The cast assumes the handler answers with a UserStoreResponse. Any other type throws
        // ClassCastException, which the calling methods wrap in AGSSecurityException.
        return (UserStoreResponse)super.handleRequest(request);
    }      
}
