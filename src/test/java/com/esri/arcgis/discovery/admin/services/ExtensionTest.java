/*
 * Tests the Extension type built from a parent service type and an extension type: its registered
 * defaults, its JSON round trip and how server-directory paths are written out. It also checks the
 * error codes for unknown types and ExtensionManager's per-machine registration of extension
 * files. The site is reached only through SiteManager.getInstance() under a temporary AGSSERVER
 * home, and all tests share it until it is disconnected at the end.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.util.PathFinder;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtensionTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void setHome() {
		// Set in @BeforeAll so it is in place before the first SiteManager.getInstance() call in
		// any test.
		System.setProperty("AGSSERVER", home.toString());
	}

	@AfterAll
	static void leaveSite() throws Exception {
		SiteManager.getInstance().disconnectFromSite();
	}

	@Test
	void extensionFromItsTypeGoesToJsonAndBack() throws Exception {
		// A FeatureServer on a MapServer takes its defaults from the type registration: these
		// capabilities, maxRecordCount 1000, upload types zip,jpg,png and a computed maximum
		// upload size of 0.
		Extension ext = new Extension("MapServer", "FeatureServer");
		assertEquals("Query,Create,Update,Delete,Uploads,Editing", ext.getCapabilities());
		assertEquals("1000", ext.getExtensionProperty("maxRecordCount"));
		assertEquals("zip,jpg,png", ext.getComputedAllowedUploadFileTypes());
		assertEquals(0L, ext.getComputedMaxUploadFileSize());
		ext.setEnabled(true);

		// The parent service type is passed again on reading, since the JSON carries only the
		// extension's typeName.
		Extension copy = Extension.fromJSONString("MapServer", ext.toJSON(false).toString());
		assertEquals("FeatureServer", copy.getType());
		assertTrue(copy.isEnabled());
		assertEquals(ext.getCapabilities(), copy.getCapabilities());
		assertEquals(ext.getExtensionProperties(), copy.getExtensionProperties());

		// Values given in the JSON win over the computed defaults: 5 and "csv" replace 0 and
		// "zip,jpg,png".
		Extension own = Extension.fromJSONString("MapServer", "{\"typeName\":\"FeatureServer\",\"maxUploadFileSize\":5,\"allowedUploadFileTypes\":\"csv\"}");
		assertEquals(5L, own.getComputedMaxUploadFileSize());
		assertEquals("csv", own.getComputedAllowedUploadFileTypes());
	}

	@Test
	void serverDirectoryPathsAreExternalizedWhenAsked() throws Exception {
		ServerDirectory output = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.OUTPUT)[0];
		Extension ext = new Extension("MapServer", "FeatureServer");
		// The property is set as "OutputDir" but comes out in JSON as "outputDir". With
		// toJSON(true) the output directory's path prefix is replaced by ${<directory name>},
		// while toJSON(false) keeps the real path.
		ext.setExtensionProperty("OutputDir", output.getDirectoryPath() + "/features");
		assertEquals("${" + output.getName() + "}/features", ext.toJSON(true).getJSONObject(Extension.PROPERTIES).getString("outputDir"));
		assertEquals(output.getDirectoryPath() + "/features", ext.toJSON(false).getJSONObject(Extension.PROPERTIES).getString("outputDir"));
	}

	@Test
	void unregisteredTypesAndAMissingTypeNameGiveTheCodesErrors() {
		// An unregistered extension type fails with SERVICE_EXT_CREATE_FAIL. The cause carries
		// SERVICE_EXT_TYPE_NOT_REGISTERED with the extension type first and the service type
		// second.
		Exception e = assertThrows(Exception.class, () -> new Extension("MapServer", "KmlServer"));
		assertEquals(AgsadminLogCode.SERVICE_EXT_CREATE_FAIL.message(), e.getMessage());
		assertEquals(AgsadminLogCode.SERVICE_EXT_TYPE_NOT_REGISTERED.params("KmlServer", "MapServer").message(), e.getCause().getMessage());
		e = assertThrows(Exception.class, () -> new Extension("TileServer", "FeatureServer"));
		assertEquals(AgsadminLogCode.SERVICE_TYPE_NOT_REGISTERED.params("TileServer").message(), e.getCause().getMessage());
		// A missing typeName is reported directly as JSON_OBJ_MISSING_ATTR, not wrapped in a cause
		// as the constructor errors are.
		e = assertThrows(Exception.class, () -> Extension.fromJSONString("MapServer", "{\"enabled\":true}"));
		assertEquals(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(Extension.TYPE_NAME, Extension.EXTENSION).message(), e.getMessage());
	}

	@Test
	void siteExtensionsAreListedAndUnregisteredOnThisMachine() throws Exception {
		SiteManager site = SiteManager.getInstance();
		ConfigStore store = site.getConfigStore();
		ExtensionManager extensions = site.getExtensionManager();
		// Each file is stored in the config store before being registered on this machine.
		for (String name : new String[] {"Hello.soe", "readme.txt"}) {
			store.putExtensionFile(name, new ByteArrayInputStream(name.getBytes("UTF-8")));
			extensions.registerExtensionLocal(name);
		}
		// Other.soe is placed in the etc directory without going through the store or
		// registration.
		Files.createFile(Path.of(PathFinder.getEtcDir(true), "Other.soe"));
		// Only Hello.soe is listed: readme.txt was registered the same way but lacks the .soe
		// suffix, and Other.soe was never registered.
		assertArrayEquals(new String[] {"Hello.soe"}, extensions.getAllExtensionFilenames());

		// Unregistering removes the file from this machine's list, but the config store still
		// holds it.
		extensions.unregisterExtensionLocal("Hello.soe");
		assertEquals(0, extensions.getAllExtensionFilenames().length);
		assertTrue(Arrays.asList(store.getAllExtensionFilenames()).contains("Hello.soe"));

		// Registering a file the store lacks fails with CONFIG_STORE_ACCESS_FAILED, naming its
		// path under the store's extensions directory.
		AdminException e = assertThrows(AdminException.class, () -> extensions.registerExtensionLocal("Missing.soe"));
		File missing = new File(new File(store.getConfigStoreConnection().getConnectionString(), "extensions"), "Missing.soe");
		assertEquals(AgsadminLogCode.CONFIG_STORE_ACCESS_FAILED.params(missing).message(), e.getMessage());
	}
}
