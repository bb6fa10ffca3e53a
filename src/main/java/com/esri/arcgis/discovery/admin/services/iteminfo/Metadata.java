/*
 * Holds a parsed metadata XML Document together with relative element paths that locate item
 * fields in it: title, type, thumbnail, tags, summary, description, scale range, credit and use
 * limits. Several fields have alternative paths for differently shaped documents, for example the
 * title at dataIdInfo/idCitation/resTitle or at idinfo/citation/citeinfo/title. The Document is
 * either handed in or built from a stream through XMLUtil. getDocument returns whichever was set
 * last, and the class runs no queries itself.
 */
package com.esri.arcgis.discovery.admin.services.iteminfo;

import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.InputStream;

import org.w3c.dom.Document;

public class Metadata {

	public static final String METADATA_FOLDER = "metadata";
	public static final String METADATA_FILE = "metadata.xml";
	
	public static final String DATATIDINFO = "dataIdInfo";
	public static final String ID_CITATION = "idCitation";
	public static final String RES_TITLE = "resTitle";
	/**
	 * Joined from the three names above, giving dataIdInfo/idCitation/resTitle; the single-name
	 * constants let callers build or walk each level separately.
	 */
	public static final String ITEMINFO_TITLE = DATATIDINFO + "/" + ID_CITATION + "/" + RES_TITLE;
	public static final String ITEMINFO_TITLE_FGDC = "idinfo/citation/citeinfo/title";;
	public static final String ITEMINFO_TYPE = "distInfo/distFormat/formatName";
	public static final String ITEMINFO_TYPE_ISO = "distInfo/distributor/distorFormat/formatName"; 
	public static final String ITEMINFO_TYPE_FGDC = "idinfo/natvform";
	
	public static final String BINARY = "Binary";
	public static final String THUMBNAIL = "Thumbnail";
	public static final String DATA = "Data";
	/**
	 * Resolves to Binary/Thumbnail/Data.
	 */
	public static final String ITEMINFO_THUMB = BINARY + "/" + THUMBNAIL + "/" + DATA;
	public static final String ESRIPICTURE_TYPE = "EsriPropertyType";
	public static final String ESRIPICTURE = "Picture";
	public static final String ESRIPICTUREX = "PictureX";
	/**
	 * Matches only browse elements whose BrowseGraphicType attribute equals Thumbnail; the next
	 * path drops that filter and matches the browseem child of any browse element.
	 */
	public static final String ITEMINFO_THUMB_OLD = "idinfo/browse[@BrowseGraphicType = 'Thumbnail']/browseem";
	public static final String ITEMINFO_THUMB_OLDER = "idinfo/browse/browseem";
	
	public static final String SEARCHKEYS = "searchKeys"; 
	public static final String KEYWORD = "keyword"; 
	/**
	 * Tags come from keyword elements under searchKeys here and under descKeys in the next path;
	 * both share the dataIdInfo prefix and the keyword leaf.
	 */
	public static final String ITEMINFO_TAGS = DATATIDINFO + "/" + SEARCHKEYS + "/" + KEYWORD; 
	public static final String ITEMINFO_TAGS_ISO = DATATIDINFO + "/descKeys" + "/" + KEYWORD;
	public static final String ITEMINFO_TAGS_FGDC_T = "idinfo/keywords/theme/themekey";
	public static final String ITEMINFO_TAGS_FGDC_P = "idinfo/keywords/place/placekey";
	
	public static final String ID_PURP = "idPurp"; 
	public static final String ITEMINFO_SNIP = DATATIDINFO + "/" + ID_PURP;
	public static final String ITEMINFO_SNIP_FGDC = "idinfo/descript/purpose";;
	/**
	 * Holds the same path as ITEMINFO_O_DESC_TOOL, so a summary and a description taken from tool
	 * paragraphs read the same elements.
	 */
	public static final String ITEMINFO_SNIP_TOOL = "tool/summary/para";
	
	public static final String IDABS = "idAbs"; 
	public static final String ITEMINFO_DESC = DATATIDINFO + "/" + IDABS;
	public static final String ITEMINFO_DESC_FGDC = "idinfo/descript/abstract";;
	public static final String ITEMINFO_O_DESC_TOOL = "tool/summary/para";
	
	public static final String ITEMINFO_MAX_SCALE = "Esri/scaleRange/maxScale";;
	public static final String ITEMINFO_MIN_SCALE = "Esri/scaleRange/minScale";;
	public static final String ITEMINFO_SCALE = DATATIDINFO + "/dataScale/equScale/rfDenom";
	public static final String ITEMINFO_SRC_SCALE_ISO = "dqInfo/dataLineage/dataSource/srcScale/rfDenom";
	public static final String ITEMINFO_SRC_SCALE_FGDC = "dataqual/lineage/srcinfo/srcscale";
	public static final String CREDIT = "idCredit"; 
	public static final String ID_CREDIT = DATATIDINFO + "/" + CREDIT; 
	
	public static final String ITEMINFO_CONSTRAIN_RESCONST = "resConst";
	public static final String ITEMINFO_CONSTRAIN_CONSTS = "Consts";
	public static final String ITEMINFO_CONSTRAIN_USELIMIT = "useLimit";
	public static final String ITEMINFO_CONSTRAIN = ITEMINFO_CONSTRAIN_RESCONST + "/" + ITEMINFO_CONSTRAIN_CONSTS + "/" + ITEMINFO_CONSTRAIN_USELIMIT;
	/**
	 * Resolves to dataIdInfo/resConst/Consts/useLimit, the form of ITEMINFO_CONSTRAIN nested under
	 * dataIdInfo.
	 */
	public static final String ITEMINFO_DATAIDINFO_CONSTRAIN = DATATIDINFO + "/" + ITEMINFO_CONSTRAIN ;

	/**
	 * Stays null only if null is passed to the Document constructor; each call to load replaces
	 * it.
	 */
	private Document document;
	
	//constructors
	public Metadata(Document doc) {
		this.document =doc;
	}
	
	/**
	 * Any exception from load escapes the constructor, so no half-built object is returned.
	 */
	public Metadata(InputStream in) throws Exception {
		this.load(in);		
	}
    
	/**
	 * Load the metadata document from a stream.
	 * @param is
	 * @throws Exception
	 */
	public void load(InputStream is) throws Exception { 
		this.document = XMLUtil.openXMLDocument(is);
	}

	/**
	 * Get the metadata document.
	 * @return document
	 */
    public Document getDocument() {
    	return this.document;
    }
	
}
