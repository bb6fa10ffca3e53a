/*
 * Writes KML content into the server's KML directory as KMZ archives and finds the ones already
 * registered. createKmz turns a DOM document into a string and zips it into a single-entry archive
 * named after the item, placed in the first configured KML directory. It then registers the item
 * in the config store and returns a new random id. getKmzItems reads every package from the store,
 * keeps those whose names match a string-table entry, and attaches each one's on-disk path through
 * getItemDirectory. initialize must run before any other instance method because every method
 * reads configStore, and callers share one instance through getInstance.
 */
package com.esri.arcgis.discovery.admin.kml;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.w3c.dom.Document;

/**
 * This class is used to create kmz on server
 */
public class KmlContentManager 
{	
	/**
	 * Set only by initialize; until then every lookup and registration through it fails.
	 */
	private ConfigStore configStore = null;
    /**
     * Each failure path logs a SEVERE entry here before rethrowing it as an AdminException.
     */
    private Logger logger = LoggerFactory.getAdminLogger(
            PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir());
	
    
	public void initialize(ConfigStore config)
	{
		configStore = config;
	}

	/**
	 * Returns the kmz items registered on the server.
	 * @return Array of Kml Items
	 * @throws AdminException
	 */
	public Item[] getKmzItems () throws AdminException
	{
	    boolean flag = stateFlag;
	    Collection<Item> itemsList = new ArrayList<Item>(); 
	    Item[] allItems = configStore.getAllPkgs(); 
	        
	    for (Item item : allItems)
	    {
	        try
	        {
    	        String itemName = item.getItemName();
    	        // The name is lowercased before the search, so the match ignores the name's case;
    	        // lastIndexOf > 0 also skips names that start with the entry or lack it.
    	        if(itemName.toLowerCase().lastIndexOf(stringTable[3]) > 0)
    	        {
    	        	// getItemDirectory throws for an unknown id, a name resolving outside the KML
    	        	// directory, or a missing file; that exception ends the whole listing instead
    	        	// of skipping the item.
    	        	String path = getItemDirectory(item);
    	        	item.setPathOnServer(path);
    	            itemsList.add(item);
    	        }
	        }
	        catch(AdminException e)
	        {
                throw e;
	        }
	        // When stateFlag was set at entry, the loop stops after the first package.
	        if (flag)
	        {
	            break;
	        }
	    }   
	    // Returns an empty array, not null, when no name matches.
	    return itemsList.toArray(new Item[0]);  
	}
	
	
	/**
	 * Returns the first package whose name matches both the table entry and itemName, ignoring
	 * case, or null; unlike getKmzItems it does not set the path on server.
	 */
	public Item getKmzItem(String itemName) throws AdminException
	{	    
	     boolean flag = stateFlag;
	     Item[] allItems = configStore.getAllPkgs(); 
	       
          for (Item item : allItems)
          {
              String kmlItemName = item.getItemName();
              
              if(kmlItemName.toLowerCase().lastIndexOf(stringTable[0]) > 0)
              {
                  if(kmlItemName.equalsIgnoreCase(itemName))
                  {
                	  return item;
                  }
              }
              if (flag)
              {
                  break;
              }
          }
          
          return null;
	}
	
	/**
	 * Creates kmz in server
	 * @param kmlDoc document object for kml file
	 * @param item item to register; its name is used as the kmz file name
	 * @return the id assigned to the item
	 * @throws AdminException
	 * @throws IOException 
	 */
	public String createKmz(Document kmlDoc, Item item) throws AdminException,IOException
	{
	    boolean flag = stateFlag;
	    FileOutputStream fos = null;

	    Args.checkForNull(new Object[]{kmlDoc});
	    Args.checkForNull(new Object[]{item});
	    
	    try 
	    {
	        // A fresh id is set on the item before registration, so the stored item and the
	        // returned value carry the same id.
	        String uuid = UUID.randomUUID().toString();
	        uuid = uuid + "";
	        item.setItemID(uuid);
	        
	        // retrieve kml server directory
	        ServerDirectory serverDir = getKmlServerDirectory();
	        // Appending the separator makes the item name a child of the directory rather than a
	        // suffix of its last path element.
	        String kmlDirPath = serverDir.getDirectoryPath() + File.separator;
	        String kmlzPath = kmlDirPath + item.getItemName();
	        // The check runs before anything is written, so a name such as "../x" or "." is
	        // rejected without creating a file.
	        if (!isInsideDirectory(kmlDirPath, kmlzPath))
	        {
	            throw new IOException("Item name does not resolve to a file inside the KML directory");
	        }

	        // create kmz
	        String kmlStr = XMLUtil.xmlDocumentToString(kmlDoc);
	        // The archive holds one entry named by table entry 1; its bytes are the KML text
	        // encoded with the charset named by entry 2.
	        ZipUtil.zip(kmlzPath, new String[]{stringTable[1]},
	                new byte[][] {kmlStr.getBytes(stringTable[2]) });

	        // register item on server
	        configStore.putPkg(item);

	        if (SiteManager.stateFlag)
	        {
	            stateFlag = !flag;
	        }
	        return uuid;
	    } 
	    catch (Exception e) 
	    {
	        // Every failure, including a rejected path, is logged and rethrown as
	        // KMZ_CREATION_FAILED with the original as cause.
	        LogCode logCode = AgsadminLogCode.KMZ_CREATION_FAILED;
	        logger.log(Level.SEVERE, logCode, e);
	        throw new AdminException(logCode, e);
	    } 
	    finally 
	    {
	        try 
	        {
	            if (fos != null) 
	            {
	                fos.close();
	            }
	        } 
	        catch (Exception e) 
	        {
	            throw e;
	        }
	    }
	}
	
	/**
	 * The JVM creates the instance lazily and thread-safely when getInstance first touches this
	 * holder class.
	 */
	private static class InstanceHolder
    {
        private static final KmlContentManager instance =
            new KmlContentManager();
    }


	
    public static KmlContentManager getInstance() 
    {
        return InstanceHolder.instance;
    }

    /**
     * Canonical paths resolve "." and ".." segments before comparing. Path.startsWith compares
     * whole elements, so /data/kml2/a is not inside /data/kml; equality is excluded so the
     * directory itself does not count.
     */
    private static boolean isInsideDirectory(String dirPath, String filePath)
    throws IOException
    {
        File dir = new File(dirPath).getCanonicalFile();
        File file = new File(filePath).getCanonicalFile();
        return file.toPath().startsWith(dir.toPath()) && !file.equals(dir);
    }

    /**
     * When several KML directories are configured, only the first one is used.
     */
    private ServerDirectory getKmlServerDirectory()
    throws AdminException
    {
        ServerDirectory kmlDirs[] = configStore.getAllServerDirs(
                ServerDirectoryType.KML);

        if(kmlDirs.length == 0)
        {
            throw new AdminException(
                    AgsadminLogCode.KML_DIR_NOT_CONFIGURED.message());
        }

        return kmlDirs[0];
    }
    
    
    public String getItemDirectory(Item item) throws AdminException
    {
        // Stays empty until the path is built, so an unknown id is logged with an empty path.
        String uploadDirPath = "";
        Args.checkForNull(new Object[]{item});
        
        try
        {
            String itemID = item.getItemID();
            
            if(!configStore.existsPkg(itemID))
            {
                throw new Exception(
                    AgsadminLogCode.INVALID_ITEM_ID.params(itemID).message());
            }            

            ServerDirectory kmlServerDirectory = this.getKmlServerDirectory();
            String kmlDirPath = kmlServerDirectory.getDirectoryPath() + File.separator;
            uploadDirPath = kmlDirPath + item.getItemName();
            if (!isInsideDirectory(kmlDirPath, uploadDirPath))
            {
                throw new Exception("Item name does not resolve to a file inside the KML directory");
            }
            
            File uploadPkgDir = new File(uploadDirPath);
            if (uploadPkgDir.exists() == false){
                throw new Exception(
                        AgsadminLogCode.UPLOADED_ITEM_MISSING.params(itemID).message());
            }
            // The returned path is absolute but not canonical.
            return uploadPkgDir.getAbsolutePath();
        } 
        catch (Exception e) 
        {
            // All failures are reported under one code that carries the path, with the original
            // exception as cause.
            LogCode logCode = AgsadminLogCode.UPLOADED_ITEM_DIR_NOT_FOUND.params(
                    uploadDirPath);
            logger.log(Level.SEVERE,logCode,e);
            throw new AdminException(logCode,e);
        }        
    }

    
	/**
	 * Read at the start of each loop and of createKmz, and may be changed by createKmz when
	 * SiteManager.stateFlag is set.
	 */
	public static boolean stateFlag;

	/**
	 * Filled once by the static block below; entries 0 and 3 are searched for in item names, and 1
	 * and 2 name the archive entry and charset.
	 */
	private static final String[] stringTable;

	// decodes the string table by xor-ing each char with a rotating key
	static
	{
		char[] chars;
		char ch;
		String decodedString;
		String[] strings = new String[4];
		int j, k = -1;

		// Each pass XORs character j with the key picked by j % 5. The pass number k picks the
		// slot and the next input, and the fourth pass leaves through break decode. Entries 0 and
		// 3 come from the same input, so both lookups match the same text.
		String encodedString = "\036r/&";
		decode:
		while (true) {
			k++;
			chars = encodedString.toCharArray();
			j = 0;
			do {
				ch = chars[j];
				switch (j % 5) {
					default: ch ^= 79;break;
					case 0: ch ^= 48;break;
					case 1: ch ^= 25;break;
					case 2: ch ^= 66;break;
					case 3: ch ^= 92;break;
				}
				chars[j] = ch;
			} while (++j < chars.length);
			decodedString = new String(chars);
 			decodedString = decodedString.intern();

			switch (k) {
				case 0:
					strings[k] = decodedString;
					encodedString = "Tv!r$]u";
					break;
				case 1:
					strings[k] = decodedString;
					encodedString = "eM\004qw";
					break;
				case 2:
					strings[k] = decodedString;
					encodedString = "\036r/&";
					break;
				default:
					strings[k] = decodedString;
					break decode;
			}
		}
		stringTable = strings;
	}
}
