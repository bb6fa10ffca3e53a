/*
 * Checks how ServiceItemInfo flattens its JSON into a string map and merges a map back in, and
 * that the Metadata XPath constants read the description and tags from a metadata document.
 */
package com.esri.arcgis.discovery.admin.services.iteminfo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Map;
import javax.xml.xpath.XPathFactory;
import org.junit.jupiter.api.Test;

class ServiceItemInfoTest {

	@Test
	void mapFlattensArraysAndExtentAndMergeIgnoresKeyCase() {
		ServiceItemInfo info = new ServiceItemInfo("{\"Tags\":[\"roads\",\"rail\"],\"extent\":[[1,2],[3,4]],\"title\":\"Transport\"}");
		info.setThumbnailFilename("thumb.png");
		// Arrays are joined with commas, and the extent's two corner pairs become "XMin: 1.0,YMin:
		// 2.0,XMax: 3.0,YMax: 4.0" with the numbers as doubles. Keys keep their case ("Tags"), and
		// the thumbnail file name is added under THUMBNAIL_FILE.
		Map<String, String> map = ServiceItemInfo.toMap(info);
		assertEquals("roads,rail", map.get("Tags"));
		assertEquals("XMin: 1.0,YMin: 2.0,XMax: 3.0,YMax: 4.0", map.get("extent"));
		assertEquals("thumb.png", map.get(ServiceItemInfo.THUMBNAIL_FILE));

		// "TITLE" updates the title key, so merge matches keys without regard to case.
		info.merge(Map.of("TITLE", "Roads", "summary", "All roads"));
		assertEquals("Roads", info.toJSON().getString(ServiceItemInfo.TITLE));
		assertEquals("All roads", info.toJSON().getString(ServiceItemInfo.SUMMARY));
		// Empty input still yields an item info whose description is the empty string.
		assertEquals("", new ServiceItemInfo("").toJSON().getString(ServiceItemInfo.DESCRIPTION));
	}

	@Test
	void metadataDocumentAnswersItsXPaths() throws Exception {
		String xml = "<metadata><dataIdInfo><idAbs>Road network</idAbs><searchKeys><keyword>roads</keyword></searchKeys></dataIdInfo></metadata>";
		Metadata metadata = new Metadata(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		var xpath = XPathFactory.newInstance().newXPath();
		// ITEMINFO_DESC resolves to the idAbs text and ITEMINFO_TAGS to the keyword text when
		// evaluated from the document element.
		assertEquals("Road network", xpath.evaluate(Metadata.ITEMINFO_DESC, metadata.getDocument().getDocumentElement()));
		assertEquals("roads", xpath.evaluate(Metadata.ITEMINFO_TAGS, metadata.getDocument().getDocumentElement()));
	}
}
