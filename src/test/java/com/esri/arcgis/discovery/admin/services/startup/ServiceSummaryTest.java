/*
 * Fills a ServiceSummary and checks the JSON it produces: identity, status, instance stats,
 * properties, item info, portal properties, only the enabled extensions, and permissions in a
 * simplified form. Keys with no value set are left out.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.security.Permission;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.PortalProperties;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ServiceSummaryTest {

	@Test
	void summaryJsonHoldsTheServiceWithItsEnabledExtensionsOnly() throws Exception {
		ServiceSummary summary = new ServiceSummary("Utilities", "Geometry", "MapServer");
		Status status = new Status();
		status.setConfiguredState(State.STARTED);
		status.setRealTimeState(State.STOPPED);
		summary.setStatus(status);
		// The third argument is the free count that appears under INSTANCES as 2.
		summary.setStats(new ServiceStatInfo("m1", 1, 2));
		Extension on = new Extension("MapServer", "FeatureServer");
		on.setEnabled(true);
		// Of the two extensions only the enabled one ends up in the JSON.
		summary.setExtensions(Map.of("on", on, "off", new Extension("MapServer", "FeatureServer")));
		summary.setItemInfo(new ServiceItemInfo("{\"summary\":\"Geometry\"}"));
		summary.setPortalProperties(new PortalProperties("{\"isHosted\":false}"));
		summary.setProperties(Map.of("maxRecordCount", "10"));
		summary.setDefault(true);

		// Parsing the output again checks the string form, not just the JSONObject returned.
		JSONObject json = new JSONObject(summary.toJSON().toString());
		assertEquals("Utilities", json.getString("folderName"));
		assertEquals("Geometry", json.getString("serviceName"));
		assertEquals("MapServer", json.getString("type"));
		assertTrue(json.getBoolean(ServiceSummary.IS_DEFAULT));
		// IS_PRIVATE is written as false even though it was never set.
		assertFalse(json.getBoolean(ServiceSummary.IS_PRIVATE));
		assertEquals("STOPPED", json.getJSONObject(ServiceSummary.STATUS).getString("realTimeState"));
		assertEquals(2, json.getJSONObject(ServiceSummary.INSTANCES).getInt("free"));
		assertEquals("10", json.getJSONObject(ServiceSummary.PROPERTIES).getString("maxRecordCount"));
		assertEquals("Geometry", json.getJSONObject(ServiceSummary.ITEM_INFO).getString("summary"));
		assertFalse(json.getJSONObject("portalProperties").getBoolean("isHosted"));
		JSONArray extensions = json.getJSONArray(ServiceSummary.EXTENSIONS);
		assertEquals(1, extensions.length());
		// An extension in the summary is cut down to its typeName and enabled flag; capabilities
		// and properties are dropped.
		assertEquals("{\"typeName\":\"FeatureServer\",\"enabled\":true}", extensions.getJSONObject(0).toString());
		// Permissions and description were not set, so their keys are left out.
		assertFalse(json.has(ServiceSummary.PERMISSIONS) || json.has(ServiceSummary.DESCRIPTION));
	}

	@Test
	void permissionsAreListedInTheirSimplifiedForm() throws Exception {
		ServiceSummary summary = new ServiceSummary("", "Geometry", "GeometryServer");
		summary.setPermissions(new Permission[] {
				new Permission("admins", new Permission.Rule(true), new Permission.Resource("services/Geometry"), "*"),
				new Permission("users", new Permission.Rule(false), new Permission.Resource(""), "read")});
		// Each permission becomes principal, permission.isAllowed, childURL and operation. An
		// empty resource leaves out childURL, as the second entry shows.
		JSONArray permissions = new JSONObject(summary.toJSON().toString()).getJSONArray(ServiceSummary.PERMISSIONS);
		assertTrue(new JSONObject("{\"principal\":\"admins\",\"permission\":{\"isAllowed\":true},"
				+ "\"childURL\":\"services/Geometry\",\"operation\":\"*\"}").similar(permissions.getJSONObject(0)));
		assertFalse(permissions.getJSONObject(1).has("childURL"));
		assertFalse(permissions.getJSONObject(1).getJSONObject("permission").getBoolean("isAllowed"));
	}
}
