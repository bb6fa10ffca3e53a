/*
 * Checks the start-time format used for search indexing, and IndexingStatus's conversion of a
 * property map to JSON.
 */
package com.esri.arcgis.discovery.admin.services.search;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class IndexingOptionsTest {

	@Test
	void defaultStartTimeIsValidIsoTime() throws Exception {
		String start = IndexingOptions.getDefaultStartTime();
		// The default is local time to the second with a numeric offset, such as
		// 2024-05-01T10:00:00+02:00, and it passes validateStartTime.
		assertTrue(start.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d"), start);
		assertTrue(IndexingOptions.validateStartTime(start));
	}

	@Test
	void malformedStartTimesAreRejected() {
		for (String bad : new String[] {"2024-05-01 10:00:00", "2024-05-01Tnoon"}) {
			// A bad value throws AdminException with INVALID_START_TIME_FORMAT rather than making
			// validateStartTime return false.
			AdminException e = assertThrows(AdminException.class, () -> IndexingOptions.validateStartTime(bad), bad);
			assertEquals(AgsadminLogCode.INVALID_START_TIME_FORMAT.message(), e.getMessage());
		}
	}

	@Test
	void statusPropertiesBecomeJson() throws Exception {
		Map<String, String> props = new LinkedHashMap<>();
		props.put(IndexingStatus.INDEXING_STATUS_STARTTIME, "2024-05-01T10:00:00+00:00");
		assertEquals("{\"StartTime\":\"2024-05-01T10:00:00+00:00\"}", IndexingStatus.toJSON(new IndexingStatus(props)).toString());
		// A null property map yields an empty JSON object, not an exception.
		assertEquals("{}", IndexingStatus.toJSON(new IndexingStatus(null)).toString());
	}
}
