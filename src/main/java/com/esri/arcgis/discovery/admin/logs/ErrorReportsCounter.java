package com.esri.arcgis.discovery.admin.logs;

import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.List;

public class ErrorReportsCounter 
{	
    //Public Constants
    public static final String TAG_MACHINES = "machines";
    public static final String TAG_MACHINE_NAME = "machineName";
    public static final String TAG_REPORT_COUNT = "reportCount";
    public static final String TAG_MESSAGES = "messages";
    
    
    private String messages = null;

    private String machineName = null;

    private long count = -1L;
	
    private static final String[] stringTable;
    
    public ErrorReportsCounter(String machineName, long count)
    {
    	this.machineName = machineName;
    	this.count = count;
    }
    
    public ErrorReportsCounter(String machineName, String errorMessages)
    {
    	this.machineName = machineName;
    	this.messages = errorMessages;
    }
    
    public ErrorReportsCounter(JSONObject json) 
    throws Exception 
    {
        Args.checkForNull(new Object[]{json});
        
        this.machineName = json.getString(stringTable[3]);
        this.count = json.getLong(stringTable[2]);
        this.messages = json.optString(stringTable[4], null);
    }
    
    public JSONObject toJSON() 
    throws Exception
    {
        JSONObject jsonObj = new JSONObject();
        
        try
        {
            jsonObj.put(stringTable[5], machineName);
            jsonObj.put(stringTable[7], count);
            
            if(count < 0)
            {
                jsonObj.put(stringTable[6], messages);
            }
        }
        catch(Exception e)
        {
            throw e;
        }
        
        return jsonObj;
    }
    
    public String getMessages()
    {
    	return messages;
    }
    
    public String getMachineName()
    {
    	return machineName;
    }
    
    public long getCount()
    {
    	return count;
    }
    
    public static long getTotalCounter(List<ErrorReportsCounter> arrCounters)
    throws Exception
    {
    	int flag = LogManager.stateFlag;
    	long totalCount = -1L;
    	
    	for(ErrorReportsCounter counter : arrCounters)
    	{
    		long count = counter.getCount();
    		try
    		{
    		    if(count > -1L)
    		    {
    		        if(totalCount == -1L)
    		        {
    		            totalCount = 0L;
    		        }
    		        totalCount += count;
    		    }
    		}
    		catch(Exception e)
    		{
    		    throw e;
    		}
    		if(flag != 0)
    		{
    		    break;
    		}
    	}
    	
    	return totalCount;
    }
    
    public static JSONObject combinedResult(List<ErrorReportsCounter> arrCounters)
    throws Exception
    {
        int flag = LogManager.stateFlag;
        JSONObject jsonObj = null;
        
        if(arrCounters.size() == 0)
        {
            return jsonObj;
        }
        
        if(arrCounters.size() == 1)
        {
            return arrCounters.get(0).toJSON();
        }
        
        JSONArray jsonArr = new JSONArray();
        
        for(ErrorReportsCounter counter : arrCounters)
        {
            jsonArr.put(counter.toJSON());
            if(flag != 0)
            {
                break;
            }
        }
        
        jsonObj = new JSONObject();
        jsonObj.put(stringTable[0], getTotalCounter(arrCounters));
        jsonObj.put(stringTable[1], jsonArr);

        return jsonObj;
    }
    
  	// decodes the string table by xor-ing each char with a rotating key
  	static
  	{
  		char[] chars;
  		char ch;
  		String decodedString;
  		String[] strings = new String[8];
  		int j, k = -1;

  		String encodedString = "So2k-UI-q1U";
  		decode:
  		while (true) {
  			k++;
  			chars = encodedString.toCharArray();
  			j = 0;
  			do {
  				ch = chars[j];
  				switch (j % 5) {
  					default: ch ^= '_';break;
  					case 0: ch ^= '!';break;
  					case 1: ch ^= '\n';break;
  					case 2: ch ^= 'B';break;
  					case 3: ch ^= '\u0004';break;
  				}
  				chars[j] = ch;
  			} while (++j < chars.length);
  			decodedString = new String(chars);
   			decodedString = decodedString.intern();

  			switch (k) {
  				case 0:
  					strings[k] = decodedString;
  					encodedString = "Lk!l6Oo1";
  					break;
  				case 1:
  					strings[k] = decodedString;
  					encodedString = "So2k-UI-q1U";
  					break;
  				case 2:
  					strings[k] = decodedString;
  					encodedString = "Lk!l6Oo\014e2D";
  					break;
  				case 3:
  					strings[k] = decodedString;
  					encodedString = "Lo1w>Fo1";
  					break;
  				case 4:
  					strings[k] = decodedString;
  					encodedString = "Lk!l6Oo\014e2D";
  					break;
  				case 5:
  					strings[k] = decodedString;
  					encodedString = "Lo1w>Fo1";
  					break;
  				case 6:
  					strings[k] = decodedString;
  					encodedString = "So2k-UI-q1U";
  					break;
  				default:
  					strings[k] = decodedString;
  					break decode;
  			}
  		}
  		stringTable = strings;
  	}
  	
}
