package com.esri.arcgis.discovery.admin.services;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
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

class ExtensionManagerTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void setHome() {
		System.setProperty("AGSSERVER", home.toString());
	}

	@AfterAll
	static void leaveSite() throws Exception {
		SiteManager.getInstance().disconnectFromSite();
	}

	@Test
	void siteExtensionsAreListedAndUnregisteredOnThisMachine() throws Exception {
		SiteManager site = SiteManager.getInstance();
		ConfigStore store = site.getConfigStore();
		ExtensionManager extensions = site.getExtensionManager();
		for (String name : new String[] {"Hello.soe", "readme.txt"}) {
			store.putExtensionFile(name, new ByteArrayInputStream(name.getBytes("UTF-8")));
			extensions.registerExtensionLocal(name);
		}
		Files.createFile(Path.of(PathFinder.getEtcDir(true), "Other.soe"));
		assertArrayEquals(new String[] {"Hello.soe"}, extensions.getAllExtensionFilenames());

		extensions.unregisterExtensionLocal("Hello.soe");
		assertEquals(0, extensions.getAllExtensionFilenames().length);
		assertTrue(Arrays.asList(store.getAllExtensionFilenames()).contains("Hello.soe"));

		AdminException e = assertThrows(AdminException.class, () -> extensions.registerExtensionLocal("Missing.soe"));
		File missing = new File(new File(store.getConfigStoreConnection().getConnectionString(), "extensions"), "Missing.soe");
		assertEquals(AgsadminLogCode.CONFIG_STORE_ACCESS_FAILED.params(missing).message(), e.getMessage());
	}
}
