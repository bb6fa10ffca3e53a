/*
 * Wraps the JSON object that describes a service item and keeps thumbnail data and an image format
 * beside it. The JSON comes from a string, from an existing JSONObject, or from an encoded default
 * when the string is empty. toMap flattens it into ordered string values, and merge writes caller
 * values back in while keeping the spelling of existing keys. Some string keys live in STRINGS,
 * which decode restores once when the class is initialized. A shared counter records merge calls
 * while SiteManager tracking is on, and UploadContent bundles a stream with its length and file
 * name.
 */
package com.esri.arcgis.discovery.admin.services.iteminfo;

import com.esri.arcgis.discovery.admin.SiteManager;
import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.JSONUtil;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceItemInfo {

	public static final String SERVICE_ITEM_INFO = "serviceItemInfo";
	public static final String UPLOAD_THUMBNAIL = "Upload Thumbnail";
	
	// portal specific
	public static final String ESRI_ITEMINFO_DIR = "esriinfo";
	public static final String ESRI_ITEMINFO_FILE = "iteminfo.json";
	public static final String ESRI_UPLOADS_LIST = "iteminfouploadslist.dat";
	
	//generic 
	public static final String FOLDER = "folder";
	public static final String FILE = "file";
	public static final String TYPEKEYWORDS = "typekeywords";
	public static final String TAGS = "tags";
	public static final String TYPEKEYWORD = "typekeyword";
	public static final String THUMBNAIL = "thumbnail";
	public static final String THUMBNAIL_FILE = "thumbnail";
	
	//service json
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";		
	public static final String SUMMARY = "summary";		
	public static final String ACCESSINFORMATION = "accessinformation";
	public static final String LICENSEINFO = "licenseinfo";
	
	//agds json
	public static final String NAME = "Name";
	public static final String TYPE = "Type";
	public static final String TYPEINFO = "TypeInfo";
	public static final String SNIPPET = "Snippet";
	public static final String CATALOG_PATH = "CatalogPath";
	public static final String GUID = "GUID";
	public static final String URL = "Url";
	public static final String DATELASTMODIFIEDTIME = "DataLastModifiedTime";
	public static final String EXTENT = "Extent";
	public static final String SPATIALREFERENCE = "SpatialReference";
	public static final String THUMBNAILINFO = "ThumbnailInfo";
	public static final String DOCUMENTATIONINFO = "DocumentationInfo";
	public static final String MINSCALE = "MinScale";
	public static final String MAXSCALE = "MaxScale";
	
	public static final String DEFAULT_JSON = "{\"description\": \"\", \"summary\":\"\", \"tags\": [\"\"],\"accessinformation\": \"\"}";


	private JSONObject jsonObject;
	private transient Object thumbnailData;
	private String thumbNailImageFormat;

	// counts merges while the site manager enables it
	public static int mergeCounter;

	/**
	 * Built once at class initialization; toMap, formatExtent, the String constructor and the
	 * thumbnail file name accessors read entries 0 to 9.
	 */
	private static final String[] STRINGS = decode(new String[] {"9|S\025", "9dD\003\013(dC\011\022)n", "(e@\003\0169", "6?P\003\023.o]\026\024$rZDZm?\026J@onA\013\015,oMDZo?\030FB9|S\025Bw=oDB\0201\026\007\003.xG\025\011#{[\024\015,i]\011\016o'\024DB0", "\024PU\036Zm", "\024P]\010Zm", "\025P]\010Zm", "\025PU\036Zm", "9uA\013\002#|]\012", "9uA\013\002#|]\012"});

	/**
	 * Decode the XOR-encoded string table
	 * @param encoded
	 * @return decoded strings
	 */
	private static String[] decode(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				// The mask repeats every five characters, so a character at position 7 uses 7 % 5
				// = 2 and is XORed with 52; applying the same XOR twice restores the input.
				switch (j % 5) {
					case 0:
						mask = 77;
						break;
					case 1:
						mask = 29;
						break;
					case 2:
						mask = 52;
						break;
					case 3:
						mask = 102;
						break;
					default:
						mask = 96;
						break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
			decoded[i] = new String(chars).intern();
		}
		return decoded;
	}

	//constructors
	public ServiceItemInfo() {		
	}
	
	public ServiceItemInfo(String data) {
		Args.checkForNull(data);
		// An empty string falls back to the JSON in table entry 3 instead of reaching the
		// JSONObject parser.
		if ((data!=null)&&(data.length()>0)){
			this.jsonObject= new JSONObject(data);
		} else {
			jsonObject = new JSONObject(STRINGS[3]);			
		}
	}
	
	public ServiceItemInfo(JSONObject jsonObject){
		Args.checkForNull(jsonObject);
		this.jsonObject= jsonObject;
	}

	public JSONObject toJSON(){
		return this.jsonObject;
	}
	
	public Object getThumbNailData() {
		// Stored bytes are wrapped in a new stream on every call, so each caller reads from the
		// start; any other stored value is returned unchanged.
		if (this.thumbnailData instanceof byte[])	return new ByteArrayInputStream((byte[])thumbnailData);
		return this.thumbnailData;
	}
	/**
	 * Set the thumbnail on the serviceitem info data
	 * @param data
	 */
	public void setThumbnailData(Object data){
		// A stream is read to the end and kept as bytes so the data can be handed out more than
		// once; a read error is rethrown unchecked.
		if((data!=null)&&(data instanceof InputStream)){
			try {
				this.thumbnailData = StreamUtil.readBytesFromStream(((InputStream)data));
			} catch (Exception e) {				
				throw new RuntimeException(e);
			}
		} else {
			this.thumbnailData= data;
		}
	}
	
	/**
	 * Get the thumbnail filename
	 * @return file name
	 */
	public String getThumbnailFilename(){
		String fname =null;
    	if(this.jsonObject!=null){
    		// After the no-argument constructor jsonObject is null and this returns null;
    		// otherwise a missing key yields optString's empty default.
    		fname = this.jsonObject.optString(STRINGS[8]);
    	}
		return fname;
	}

	/**
	 * Set the thumnail filename
	 * @param fname
	 */
	public void setThumbnailFilename(String fname){
    	if(this.jsonObject!=null){
    		// Entries 8 and 9 hold the same encoded text, so this writes the key that
    		// getThumbnailFilename reads; nothing happens while jsonObject is null.
    		this.jsonObject.put(STRINGS[9], fname);
    	}
	}
	
	public String getThumbNailImageFormat() {
		return thumbNailImageFormat;
	}





	public void setThumbNailImageFormat(String thumbNailImageFormat) {
		this.thumbNailImageFormat = thumbNailImageFormat;
	}





	/**
	 * Convert the JSON to a map
	 * @param srvcItemInfo
	 * @return map
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	public static Map<String,String> toMap(ServiceItemInfo srvcItemInfo){
		Args.checkForNull(srvcItemInfo);
		JSONObject jsonObj =  srvcItemInfo.toJSON();
		Iterator keys = jsonObj.keys();
		Map<String, String> map= new LinkedHashMap();
		while(keys.hasNext()){
			String keyStr = keys.next().toString();
			String value = "";
			try{
				// Keys match without regard to case. For entries 0 and 1 an array value is joined
				// with commas, so ["a","b"] becomes a,b, and any other value is read as a string.
				if (keyStr.equalsIgnoreCase(STRINGS[0])||keyStr.equalsIgnoreCase(STRINGS[1])){
					if(jsonObj.optJSONArray(keyStr)!=null) {						
						value  = JSONUtil.formatArray(jsonObj.optJSONArray(keyStr),",");
					} else {
						value  = jsonObj.getString(keyStr);
					}
				}else if(keyStr.equalsIgnoreCase(STRINGS[2])){
					// A non-array value makes optJSONArray return null and formatExtent return an
					// empty string; only a malformed array throws here and falls back to the raw
					// string.
					try{
						value  = formatExtent(jsonObj.optJSONArray(keyStr));
					} catch(Exception e){
						value  = jsonObj.getString(keyStr);
					}
				} else{
					value  = jsonObj.getString(keyStr);
				}
			}catch(Exception e){
				throw e;
			}			
			map.put(keyStr, value );
		}
		return map;
	}
	
	
	/**
	 * Format the extent
	 * @param ext
	 * @return extent string
	 */
	private static String formatExtent(JSONArray ext){
		JSONArray jArray;
		String extBuff = "";

		if(ext!=null){
			// Expects two pairs. For [[-120.5,30.0],[-100.0,45.0]] the result is entry 6 + -120.5,
			// entry 5 + 30.0, entry 7 + -100.0 and entry 4 + 45.0, joined by commas with none
			// after the last value.
			jArray = ext.getJSONArray(0);			
			extBuff +=  STRINGS[6]+jArray.getDouble(0)+",";
			extBuff +=  STRINGS[5]+jArray.getDouble(1)+",";
			jArray = ext.getJSONArray(1);	
			extBuff +=  STRINGS[7]+jArray.getDouble(0)+",";
			extBuff +=  STRINGS[4]+jArray.getDouble(1);
		}
		return extBuff;
	}

	/**
	 * Merge a map into the JSON
	 * @param map
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	public void merge(Map<String, Object> map){
		JSONObject orig = this.jsonObject;
		Iterator keys = orig.keys();
		// Maps each existing key in lower case to its stored spelling, so an incoming Title
		// overwrites an existing title instead of adding a second key.
		Map<String, String> keyMap= new LinkedHashMap();
		while(keys.hasNext()){
			String keyStr = keys.next().toString();
			keyMap.put(keyStr.toLowerCase(), keyStr);
		}
		for (String key : map.keySet()) {
			Object val = map.get(key);
			try{
				if (keyMap.containsKey(key.toLowerCase())) {
					orig.put(keyMap.get(key.toLowerCase()), val);
				} else {
					// keyMap is not updated here, so two new incoming keys that differ only in
					// case are both added.
					orig.put(key, val);
				} 			
			}catch(RuntimeException e){
				throw e;
			}
		}
		// The counter is static and shared by all instances; each merge call adds one, but only
		// while the flag is set.
		if(SiteManager.trackingEnabled){
			mergeCounter++;
		}
			
	}
	
    

	/**
	 * A non-static inner class, so each instance is created through an enclosing ServiceItemInfo,
	 * though it reads none of the outer object's fields.
	 */
	public class UploadContent {

    	long contentLength;
    	InputStream contentStream;
    	String contentFilename;
    	
    	
    	public UploadContent(long length, InputStream instream, String fname){
    		this.contentLength= length;
    		this.contentStream = instream;
    		this.contentFilename = fname;
    		
    	}
    	
		public long length(){
			return contentLength;
		}
	
		public InputStream getContent() {
			return this.contentStream;		
		}
		
		public String getFilename(){
			return this.contentFilename;
		}
		
		/**
		 * An IOException on close is printed and not rethrown, so callers cannot tell that closing
		 * failed.
		 */
		public void close(){
			try {
				this.contentStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
	}
}
