package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Builds HttpOnly cookies and marks them Secure only when the configured protocol equals the
 * literals entry that each method compares against.
 */
public class CookieFactory{

	private static final String []  literals  ;
    
	static
	{
		String [] encoded = { "g@3cu", "g@3cu", "g@3cu", "g@3cu" };
		literals = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			literals[i] = decode(encoded[i]);
		}
	}

	// reverses the XOR obfuscation of the string table
	private static String decode(String s) {
		// Each character is XORed with a key chosen by its position modulo 5, so applying this
		// twice returns the input. intern() makes equal results share one instance.
		char [] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 47;
					break;
				case 1:
					key = 20;
					break;
				case 2:
					key = 103;
					break;
				case 3:
					key = 51;
					break;
				default:
					key = 38;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}

   /**
    * Looked up at class load. If that lookup fails, the error is only printed, and each method
    * looks it up again and lets the AdminException reach the caller.
    */
   private static SiteSecurityManager  securityManager  = null  ;
	
	static
	{
		try
		{
			securityManager  = SiteManager.getInstance().getSecurityManager();
		}
		catch  (AdminException e)
		{
			e .printStackTrace();
		}
	}

	/**
	 * This method encapsulates new cookie creation. It also contains logic to 
	 * determine whether the cookie is to be secured based on the protocol
	 * @param cookieName
	 * @param cookieValue
	 * @return Cookie 
	 * @throws AdminException
	 */
	public static Cookie createNewCookie(String  cookieName , String  cookieValue ) throws AdminException {
		     Cookie   cookie  = new Cookie(cookieName, cookieValue);cookie .setHttpOnly(true);
		     // Maximum age is 60 * 60 = 3600 seconds, one hour.
		     cookie .setMaxAge(((60)  *(  60)));
    	     if (securityManager == null)
    	     	securityManager = SiteManager.getInstance().getSecurityManager();
    	     if (securityManager .getSecurityConfig().getProtocol().equals(literals[0]) ) {
    		  cookie .setSecure( true );
    	}
    	return  cookie ;
	}

	/**
	 * This method encapsulates new cookie creation. It also contains logic to 
	 * determine whether the cookie is to be secured based on the protocol
	 * @param cookieName
	 * @param cookieValue
	 * @param setMaxAge
	 * @return Cookie 
	 * @throws AdminException
	 */
	public static Cookie createNewCookie(String  cookieName , String  cookieValue , boolean  setMaxAge ) throws AdminException {
		     Cookie   cookie  = new Cookie(cookieName, cookieValue); cookie .setHttpOnly(true);
		// Without this, the cookie keeps the default age of -1 and lasts only for the browser
		// session.
		if (setMaxAge)   
			{
		     cookie .setMaxAge(((60)  *(  60)));
    	} 
		     try
	         {
		    	if (securityManager == null)
		    		securityManager = SiteManager.getInstance().getSecurityManager();
		    	if (securityManager .getSecurityConfig().getProtocol().equals(literals[2]) ) {
    		     cookie .setSecure( true );
     	    }
    	     } catch   (AdminException e)
         {
             throw e  ;
         }
                return  cookie   ;
	}

	/**
	 * This method encapsulates new cookie creation. It also contains logic to 
	 * determine whether the cookie is to be secured based on the protocol
	 * @param cookieName
	 * @param cookieValue
	 * @param expirationTime
	 * @return Cookie 
	 * @throws AdminException
	 */
	public static Cookie createNewCookie(String  cookieName , String  cookieValue , int  expirationTime ) throws AdminException     {
		     Cookie   cookie  = new Cookie(cookieName, cookieValue);cookie .setHttpOnly(true);
		     // The expiration time is in seconds: 0 deletes the cookie, and a negative value keeps
		     // it only for the browser session.
		     cookie .setMaxAge( expirationTime);  
		     if (securityManager == null)
		     	securityManager = SiteManager.getInstance().getSecurityManager();
		     if (securityManager .getSecurityConfig().getProtocol().equals(literals[3]) ) {
    	     	cookie .setSecure( true );
    	}
    	               return  cookie  ; 
	 }                                  

	/**
	 * This method encapsulates new cookie creation and adds the cookie to the response.
	 * It also contains logic to determine whether the cookie is to be secured based on the protocol
	 * @param cookieName
	 * @param cookieValue
	 * @param expirationTime
	 * @param response
	 * @throws AdminException
	 */
	public static void addCookieToResponse(String  cookieName , String  cookieValue , int  expirationTime , HttpServletResponse  response ) throws AdminException
        {
             Cookie   cookie  = new Cookie(cookieName, cookieValue);
             // If the security manager lookup fails, the cookie is never added to the response.
             try    {
         cookie .setMaxAge( expirationTime); 
         cookie .setHttpOnly(true) ;
         if (securityManager == null)
         	securityManager = SiteManager.getInstance().getSecurityManager();
         if (securityManager .getSecurityConfig().getProtocol().equals(literals[1]) ) {
         	cookie .setSecure(   true );
                 	}
                 } catch   (AdminException e)
                                                    {
                     throw e  ;
                  	}
                    response . addCookie(cookie ); 
	}


}
