package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.admin.AdminException;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * This class corresponds to <config>\IndexingStatus.xml
 * 
 * It holds the properties that reflect the indexing status of a site.
 */
public class IndexingStatus {

	public static final String xpathDataSourceSearchStr = "//DataSourceConfiguration/Path/text()";
	public static final String INDEXING_STATUS = "IndexingStatus";
	public static final String INDEXING_STATUS_FILE = INDEXING_STATUS +".xml";
	public static final String INDEXING_STATUS_STARTTIME = "StartTime";
	private Map<String,String> properties;

	/**
	 * Keeps the given map itself, not a copy, so later changes to it show in getProperties and
	 * toJSON.
	 */
	public IndexingStatus(Map<String,String> props){
		this.properties = props;
	}

	/**
	 * Converts an IndexingStatus object into a JSON object.
	 * @param status the IndexingStatus object to be converted.
	 * @return a JSONObject holding the properties of the status.
	 * @throws AdminException if a property cannot be put into the JSON object
	 */
	public static JSONObject toJSON(IndexingStatus status) throws AdminException{
		JSONObject json = new JSONObject();
		try{
			// No properties gives an empty JSON object, not an error. A null status fails with
			// NullPointerException.
			if(status.properties == null || status.properties.size() == 0){
				return json;
			}
			Iterator<String> it = status.properties.keySet().iterator();
			while(it.hasNext()){
				String key = it.next();
				// JSONObject.put with a null value stores nothing, so keys mapped to null do not
				// appear.
				json.put(key,status.properties.get(key));
			}
		}
		catch(JSONException e){
			throw new AdminException(e.getMessage());
		}
		return json;
	}

	/**
	 * Getter for all properties of this object.
	 * @return a Map with property name and value.
	 */
	public Map<String, String> getProperties() {
		return properties;
	}


}
