/*
 * Sends geoprocessing tool requests over HTTP POST to a service on the local server machine. The
 * constructor finds this host's admin URL and rewrites it into a base service URL. submitJob,
 * checkStatus, getResult and execute each add the tool name and their own suffix to that URL.
 * checkStatus and getResult also add a job ID. Each one puts a fresh admin token in the parameters
 * and posts through HttpUtil. Tokens come from the store given to setConfigStore, or from
 * ConfigStoreFactory if none was set. Every failure reaches the caller as an AdminException.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import org.json.JSONObject;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.HashMap;
import java.util.Map;

public class Geoprocessor {
	
	private static final String  rootPath  ;
	 private static final String   [] literals  ;
	  static
	      {
		// The path and the string table are decoded once, when the class loads, and every method
		// reads the shared results.
		rootPath = decode("\003'k\012\021\003&k\013\023E6k\012");
		String [] encoded = {
				"F:l*\021M!{\012", "^0}\014\011X&", "I&|\020/C7]\014\006O0k\035\000H", "X:e\034\013", "\011g>", "x=kY\002I:~\013\012O0}\012\014B2.\023\012Nuj\020\001\014;a\015E_ m\032\000I1 ",
				"\\4|\030\010y'b", "\003?a\033\026\003", "\003?a\033\026\003", "X:e\034\013", "\011g>", "\0030v\034\006Y!k",
				"\011g>", "X:e\034\013", "X:e\034\013", "\003&{\033\010E!D\026\007", "\011g>", "k\005]\034\027Z0|",
				"\013ug\012EB:zY\027I2g\012\021I'k\035E[<z\021EX=kY\026E!kW", "a4m\021\014B0.^", "\0034j\024\014B", "\003&k\013\023E6k\012J", "\003'k\012\021" };
		literals = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			literals[i] = decode(encoded[i]);
		}
	      }

	// reverses the XOR obfuscation of the string table
	private static String decode(String s) {
		// Each char is XORed with a key chosen by its index mod 5, so index 7 uses 14; XOR with
		// the same keys again restores the input.
		char [] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 44;
					break;
				case 1:
					key = 85;
					break;
				case 2:
					key = 14;
					break;
				case 3:
					key = 121;
					break;
				default:
					key = 101;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
	
	private String serviceUrl ;
	
	private String folderName ;
	
	private String serviceName ;
	
	private ConfigStore configStore ;

	
	public Geoprocessor(String folderName, String serviceName) throws AdminException {
		
		this.folderName = folderName;
		this.serviceName = serviceName;
		
		ServerMachine serverMachine = 
				SiteManager . getInstance().getServerMachineManager().getServerMachine(AGSIPUtil.getFQLocalHost());
		
    	// The lookup uses this host's fully qualified name, so a machine not registered under that
    	// name stops construction here.
    	if (serverMachine == null) 
			
			throw new AdminException (literals[19 ] + AGSIPUtil .getFQLocalHost()+literals[ 18] );
		
		serviceUrl = serverMachine. getAdminURL()   ;
		
		// The replace(".", "/") binds only to the name returned by buildClassicFQServiceName, so
		// dots in that name become path separators while dots in the host part of serviceUrl stay.
		serviceUrl = serviceUrl   .   replace(literals[ 20 ] , literals[22]  ) +  
		
		   literals[ 21] + ServiceNameBuilder.buildClassicFQServiceName (folderName, serviceName  , literals[ 17] )  .  
		
		replace(".", "/");
		
	}
	
	public JSONObject submitJob (String toolName, Map<String , String > parameters) throws AdminException 
	{
		try 
		{
			// Spaces are replaced across the whole URL, including any in the tool name.
			String url = 
					( serviceUrl + "/" + toolName 
							+ literals[ 15 ])   .replace(" ", literals[ 16 ]);
			 
			 String token = getAdminToken();
			 
			 // The caller's map is copied, so adding the token does not change it.
			 Map<String, String > params = new HashMap<String, String> (parameters );
			 
			 params. put(literals[ 14] , token );
			 
			 JSONObject jsonResult 
			 	  = HttpUtil . postPropsToURL( url , params , null , null );
			
			return jsonResult ;
		} catch (Exception e)  {
			
			throw new  AdminException   (e)  ;
		
		}
	 	
	}
	
	public JSONObject checkStatus (String toolName, String jobID) throws AdminException 
	{
		
		try {
		
		 // The job ID goes after the status suffix, so spaces in the ID are also replaced.
		 String url =  (  serviceUrl  +  "/" +  toolName 
				   +   literals[8]   
				      + jobID ) .replace(" ",  literals[ 10]);
						
					String token = getAdminToken();
					
					 Map<String, String> params = new HashMap<String, String>();
					 
					  params.put( literals[9],  token   );
					 
					JSONObject jsonResult =  HttpUtil  .postPropsToURL  ( url, params , null , null );
					
					return  jsonResult   ;
			                   
			} catch ( Exception e ) {
		                    
			throw new AdminException (e);
			                
			}
		

	}
	public JSONObject getResult (String outParamName, String toolName, String jobID) throws AdminException 
	{
		 
		try {
				String url =  (  serviceUrl  +   "/" +  toolName 
				 +   literals[ 7]   
				  + jobID ) .replace(" ",  literals[ 4]);
				 
				 String token = getAdminToken();
				 
				 Map<String, String> params = new HashMap<String, String> ( );
				 
				 params. put( literals[3],  token  );
				 
				JSONObject jsonResult =  HttpUtil .postPropsToURL ( url, params ,  null  , null);
				
				// The status is compared without regard to case, and any other value throws before
				// the output is read.
				String status = jsonResult. getString(literals [ 0]  );
				
				 if (status.equalsIgnoreCase( literals[2]) == false)
					 
					throw new Exception(literals[ 5]  );
				
				// The output path is read from the first reply under the named output parameter. A
				// second POST goes to url + "/" + path with the same parameters and token.
				String path   = jsonResult. getJSONObject( literals[1] )
								.getJSONObject(outParamName) .getString (literals[ 6]   )	;
				jsonResult =  HttpUtil .postPropsToURL ( url +  "/" + path   , params  , null, null);
				
				return jsonResult	;

		} catch (Exception e)
		 {				
	
			throw new AdminException (e);
		}
		  
		
	}
	
	/**
	 * Works like submitJob but uses a different suffix and token key, and returns the first reply
	 * as it is.
	 */
	public JSONObject execute (String toolName, Map<String, String > parameters) throws AdminException {
		
		try 
		{
			String url = 
					( serviceUrl  + "/"  + toolName 
					    + literals[ 11  ]).replace(" ", literals[ 12 ]);
					
			 String token = getAdminToken();
			 
			 Map<String, String> params = new HashMap<String, String> (parameters);
			 
			 params.put(literals[ 13 ], token);
			 
			 JSONObject jsonResult = HttpUtil  .postPropsToURL  ( url, params , null , null);
		
			return jsonResult;
			
		} catch (Exception e) 
		{
			
			throw new  AdminException  (e);
		
		}

		
	}
	

	public void setConfigStore (ConfigStore configStore) {
	
		this.configStore = configStore;
	
	}
	
	/**
	 * A new token is generated for each request, and none is cached.
	 */
	private String getAdminToken () throws Exception {
		
		try {
			
			// With no store set through setConfigStore, the store from ConfigStoreFactory is used.
			if ( this.configStore  == null ) 
				
			    return  AdminTokenUtil.generateAdminToken(    ConfigStoreFactory.getConfigStore())   ;
	
			else 
				
				return  AdminTokenUtil.generateAdminToken(configStore) ;
			
			
		}catch  (Exception e ){
			
		    throw e ;
		
		}
		
	
	}
}
