package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class corresponds to <config>\IndexingOptions.xml
 * 
 * It holds the indexing option names, their defaults and helpers
 * for creating and validating the indexing start time.
 */
public class IndexingOptions {
	/**
	 * none
	 */
	public static final String INDEXING_OPTIONS_FILE = "IndexingOptions.xml";

	//indexing option property names
	public static final String INDEXING_OPTIONS_STARTTIME            	= "starttime";;
	public static final String INDEXING_OPTIONS_INCREMENTAL_INTERVAL 	= "incrementalinterval";;
	public static final String INDEXING_OPTIONS_FULL_INTERVAL        	= "fullinterval";;

	public static final int DEFAULT_INCREMENTAL_INTERVAL = 60;
	public static final int DEFAULT_FULL_INTERVAL        = 1;

	/**
	 * This is used to create the IndexingOptions.xml file in ConfigStore
	 */
	public static final String INDEXING_OPTIONS_XML =
		"<ns:IndexingOptions "
		+ "xsi:type=\"typens:IndexingOptions\" "
		+ "xmlns:ns=\"http://www.esri.com/schemas/ArcGIS/10.3.1\" "
		+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
		+ "xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" "
		+ "xmlns:typens=\"http://www.esri.com/schemas/ArcGIS/10.3.1\">"
		+ "<StartTime>{0}</StartTime>"
		+ "<IncrementalInterval>{1}</IncrementalInterval>"
		+ "<FullInterval>{2}</FullInterval>"
		+ "</ns:IndexingOptions>";

	// [0]: pattern used to parse a start time, [1]: pattern for the date part of the default start time
	private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss"};

	/**
	 * Returns the current date and time as a start time string.
	 * @return the default start time.
	 */
	public static String getDefaultStartTime(){
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERNS[1]);
		String date = formatter.format(new Date());

		formatter = new SimpleDateFormat("Z");
		String time = formatter.format(new Date());
		// Pattern Z gives a sign and four digits, so +0530 becomes +05:30. Any other length is
		// appended unchanged.
		if(time.length() == 5){ // insert a colon after the third character
			time = time.substring(0, 3) + ":" +   time.substring(3);
		}

		// The result has the form yyyy-MM-ddTHH:mm:ss+hh:mm, built from two separate readings of
		// the clock.
		String startTime = date + time;
		
		return startTime;
	}
	/**
	 * Validates a StartTime string
	 * @param startTime the start time to check
	 * @return true if the start time is valid
	 * @throws AdminException if the start time has an invalid format
	 */
	public static boolean validateStartTime(String startTime) throws AdminException{
		// Rejects a start time with no T or with T at position 0, so the date part is never empty.
		if (startTime.indexOf("T") <= 0){
			throw new AdminException(AgsadminLogCode.INVALID_START_TIME_FORMAT.message());
		}
		String[] dateTime = startTime.split("T");
		// More than one T gives over two parts. A trailing T gives one part, because split drops
		// trailing empty strings.
		if (dateTime.length != 2){
			throw new AdminException(AgsadminLogCode.INVALID_START_TIME_FORMAT.message());
		}

		SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(DATE_PATTERNS[0]);
		try {
			// DateFormat.parse(String) ignores text after the matched pattern, so a zone suffix
			// such as +05:30 after the seconds is accepted.
			dateTimeFormatter.parse(dateTime[0] + " " + dateTime[1]);
		} catch (ParseException e) {
			throw new AdminException(AgsadminLogCode.INVALID_START_TIME_FORMAT.message());
		}

		return true;
	}
}
