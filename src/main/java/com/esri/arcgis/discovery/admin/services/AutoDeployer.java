/*
 * Deploys the folders and services described by XML files in an auto-deploy directory into the
 * site, then stores any metric definitions found in its metrics subdirectory. The deploy method
 * drives the whole run. loadFolders reads folders.xml. loadServices reads services.xml or
 * services_<folder>.xml after replacePathTokens swaps ${...} tokens for registered site directory
 * paths. Each parsed service is then merged with, recreated over or started alongside an existing
 * service of the same identity. Item info comes from a servicedescriptions properties bundle that
 * ResourceControl reads from the same directory, with the service's own fields as a fallback. The
 * directory and bundle are set once in the constructor and read by every later call.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.XMLSerializer;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.XPathQueryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AutoDeployer {

   public static final String FOLDERS_FILE = "folders.xml";
   public static final String SERVICES_FILE_PREFIX = "services";
   public static final String SERVICES_FILE_SUFFIX = ".xml";
   public static final String METRICS_DIR = "metrics";
   public static final String AGSSERVER = "AGSSERVER";
   public static final String OUTPUT_DIR = "OUTPUT_DIR";
   public static final String VIRTUAL_OUTPUT_DIR = "VIRTUAL_OUTPUT_DIR";
   public static final String JOBS_DIR = "JOBS_DIR";
   public static final String VIRTUAL_JOBS_DIR = "VIRTUAL_JOBS_DIR";
   public static final String INDEX_DIR = "INDEX_DIR";
   public static final String CACHE_DIR = "CACHE_DIR";
   public static final String VIRTUAL_CACHE_DIR = "VIRTUAL_CACHE_DIR";
   /**
    * Only the full tokens held in the constants table, such as ${OUTPUT_DIR}, are matched; these
    * prefix and suffix values are not used to build tokens here.
    */
   public static final String SUBS_PROP_PREFIX = "${";
   public static final String SUBS_PROP_SUFFIX = "}";

   /**
    * Root of the auto-deploy tree; each file path below is built by joining it with
    * File.separator, and ResourceControl also resolves bundle files against it.
    */
   private String autoDeployDir = null;   
   private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
   /**
    * Literal strings looked up by index throughout the class. Several values repeat (for example
    * "description" at 0, 4, 6, 16 and 33), so each use depends on its own index, and reordering or
    * inserting an entry silently changes every later lookup.
    */
   private static final String[] constants = new String[] {
		   "description", "service.", "servicedescriptions.properties", "thumbnail", "description", "service.", "description", "tags", "summary", "", "summary", "iteminfo.", "tags",
		   "tags", "", "summary", "description", "thumbnail", "tags", "No jobs directory is registered with the site.", "No index directory is registered with the site.", "folder.", "folders.xml", ".description", "Folders", "Folder",
		   "No cache directory is registered with the site.", "Services", "Service", "No output directory is registered with the site.", "servicedescriptions", "GeometryServer", "thumbnail", "description", "metrics", "GeometryServer", "accessinformation", "true", "summary",
		   "tags", "thumbnails", "autodeploy", "${AGSSERVER}", "${CACHE_DIR}", "${VIRTUAL_JOBS_DIR}", "${VIRTUAL_CACHE_DIR}", "${VIRTUAL_OUTPUT_DIR}", "${INDEX_DIR}", "${JOBS_DIR}", "${OUTPUT_DIR}", ".xml", "services"};
   
   /**
    * Accepts names that end in .json in any letter case, so "cpu.JSON" is listed and
    * "cpu.json.bak" is not.
    */
   private class MetricFileFilter implements FilenameFilter{
	private static final String suffix = ".json";

	@Override
	public boolean accept(File dir, String name) {
		if (name.toLowerCase().endsWith(suffix)){
			return true;
		}else{
			return false;
		}
	}
   }
   
   /**
    * Instance field initializers, including logger and the resourceBundle default of null, run
    * before this body, so the bundle assigned here is kept. autoDeployDir must be set before the
    * bundle loads, because ResourceControl reads files relative to it. The bundle may end up null,
    * and every later lookup checks for that.
    */
   public AutoDeployer(String autoDeployDir){
	   Args.checkForNull(new Object[]{autoDeployDir});
	   this.autoDeployDir = autoDeployDir;
	   resourceBundle = getResourceBundle(autoDeployDir + File.separator + constants[2]);
   }
   /**
    * Processes all folders first, then the root folder, and returns one name for each service
    * handled, whether it was created, edited or only started. Any failure is wrapped in an
    * AdminException, so services deployed before the failure stay deployed.
    */
   public List<FQServiceName> deploy(String clusterName) throws AdminException{
	   InputStream autoDeployInStream = null;
	   try{
		   String geometryServiceFolder = null;
		   String geometryService = null;
		   Service geoService = null;
		   AdminOperationContext context = AdminOperationContextManager.getContext();
		   if (context != null){
				// Marks the current admin operation with the autodeploy option set to "true" when
				// a context exists; without a context the run still proceeds.
				context.setOption(constants[41], constants[37]);
		   }
		   
		   // check whether a geometry service already exists
		   ConfigStore configStore = SiteManager.getInstance().getConfigStore();
		   // Scans every folder in the config store for a GeometryServer service; if more than one
		   // exists, the last one visited is the one kept.
		   Folder[] allfolders = configStore.getAllFolders();
		   for (Folder folder : allfolders) {
			Service[] allservices = configStore.getAllServices(folder.getName());
			for (Service s : allservices) {
				if (s.getType().equals(GISServiceTypes.GeometryServer.toString())) {
					geometryServiceFolder = folder.getName();
					geometryService = s.getName();
					geoService = s;
				}
			}
		   }
		   List<FQServiceName> createdServices = new ArrayList<FQServiceName>();
		   ServiceManager serviceManager = SiteManager.getInstance().getServiceManager();
		   // The root folder from the service manager is appended after the ones from folders.xml,
		   // so root-level services are deployed last.
		   List<Folder> folders = new ArrayList<Folder>(Arrays.asList(loadFolders()));
		   folders.add(serviceManager.getFolder(""));
		   for(Folder folder: folders){
			   String folderName = folder.getName();
			   // Folders are created only when missing, so running deploy again does not duplicate
			   // them.
			   if (serviceManager.getFolder(folderName) == null){
				   serviceManager.createFolder(folder);
			   }
			   Service[] services = loadServices(folder.getName());
			   for(Service service: services){
				   Service existingService = null;
				   String serviceName = service.getName();
				   String serviceType = service.getType();
				   String serviceFolderName = folder.getName();
				   // A GeometryServer from the files is matched site-wide: it is mapped onto the
				   // existing one's folder and name, whatever folder the file put it in. Every
				   // other type is matched by folder, name and type.
				   if (serviceType.equals(GISServiceTypes.GeometryServer.toString())){
					   if (geoService != null) {
						   existingService = geoService;
						   serviceFolderName = geometryServiceFolder;
						   serviceName = geometryService;
					   }
				   }
				   else {
					   existingService = serviceManager.getService(serviceFolderName, serviceName, serviceType);
				   }
				   if (existingService != null){
					   ServiceItemInfo existingServiceItemInfo;
					   // Stored item info is copied onto existingService before merging, so the
					   // merged service carries the current description, summary, tags, access
					   // information and thumbnail rather than the values from the file.
					   existingServiceItemInfo = SiteManager.getInstance().getServiceManager().getServiceItemInfo(serviceFolderName, serviceName ,service.getType());
					   Map<String, String> existingServiceItemInfoMap = ServiceItemInfo.toMap(existingServiceItemInfo);
					   // we preserve the item info
					   existingService.setItemInfoDescription(existingServiceItemInfoMap.get(constants[33]));
					   existingService.setItemInfoSummary(existingServiceItemInfoMap.get(constants[38]));
					   // The stored tags are one comma-separated string; for example
					   // "roads,streets" becomes the list [roads, streets].
					   existingService.setItemInfoTags(Arrays.asList(existingServiceItemInfoMap.get(constants[39]).split(",")));
					   existingService.setItemInfoAccessInformation(existingServiceItemInfoMap.get(constants[36]));
					   existingService.setItemInfoThumbnailFile(existingServiceItemInfoMap.get(constants[32]));
					   // if we are merging the service then we need to reset the cluster name of the new service to the old cluster name
					   service.mergeServiceProperties(existingService);
					   service.setClusterName(existingService.getClusterName());
					   // An existing GeometryServer is edited in place with a resolved cluster.
					   // Any other existing service is deleted here and recreated further down
					   // from the merged definition.
					   if(service.getType().equalsIgnoreCase(constants[35])){
						   String newClusterName = service.getClusterName();
						   newClusterName = resolveClusterName(newClusterName, clusterName);
						   service.setClusterName(newClusterName);
						   serviceManager.editService(serviceFolderName, service);
					   }
					   else{
						   List<FQServiceName> servicesToDelete = new ArrayList<FQServiceName>();
						   servicesToDelete.add(new FQServiceName(serviceFolderName, serviceName, serviceType));
						   serviceManager.deleteServicesEx(servicesToDelete, false);
					   }
				   }
				   // when no cluster information is found then replace it with the cluster name passed in
				   // into the method
				   String serviceClusterName = service.getClusterName();
				   // Resolution runs for every service, so a cluster name from the file or from
				   // the old service that no longer exists is replaced before creation.
				   serviceClusterName = resolveClusterName(serviceClusterName, clusterName);
				   service.setClusterName(serviceClusterName);
				   boolean startService = service.getConfiguredState() == State.STARTED;
				   // For a GeometryServer that already existed, the edit above has applied the
				   // changes, so it is only started, and only when its configured state is
				   // STARTED.
				   if(service.getType().equalsIgnoreCase(constants[31])){
					   // an existing service of this type is kept and only started
					   if(existingService == null){
						   serviceManager.createService(serviceFolderName, service, startService);
					   }
					   else if(startService) {
						   List<FQServiceName> serviceList = new ArrayList<FQServiceName>();
						   serviceList.add(new FQServiceName(serviceFolderName, serviceName, serviceType));
						   serviceManager.startServices(serviceList);
					   }
				   }
				   else{
				      serviceManager.createService(serviceFolderName, service, startService);
				   }
				   // serviceName and serviceFolderName point at the existing geometry service when
				   // one was matched, so the returned name is where the service actually lives.
				   createdServices.add(new FQServiceName(serviceFolderName, serviceName, serviceType));
				   String itemInfoJson = buildItemInfoJson(serviceFolderName, service, existingService);
				   if(itemInfoJson != null){
					   ServiceItemInfo updatedServiceItemInfo = new ServiceItemInfo(itemInfoJson);
					   String thumbnailFilename = service.getItemInfoThumbnailFile();
					   if(thumbnailFilename != null){
						   updatedServiceItemInfo.setThumbnailFilename(thumbnailFilename);
						   // does the resource contain a thumbnail image
						   String thumbnailPath = autoDeployDir + File.separator + constants[40] + File.separator + service.getName() + "." + service.getType() + File.separator + new File(thumbnailFilename).getName();
						   File thumbnailFile = new File(thumbnailPath);
						   if (thumbnailFile.exists()){
							   // The stream lives in the variable shared with the finally block,
							   // so it is also closed there if updateServiceItemInfo throws.
							   autoDeployInStream = new FileInputStream(thumbnailFile);
							   updatedServiceItemInfo.setThumbnailData(autoDeployInStream);
							   updatedServiceItemInfo.setThumbnailFilename(thumbnailFile.getName());
						   }
					   }
					   serviceManager.updateServiceItemInfo(serviceFolderName, service.getName(), service.getType(), updatedServiceItemInfo);
					   if(autoDeployInStream != null){
						   autoDeployInStream.close();
					   }
				   }
			   }
		   
		   }
		   // Metrics are stored only after every service is processed, and only when metrics
		   // exists as a directory.
		   String metricsDirPath = autoDeployDir +  File.separator + constants[34];
		   File fMetricsFile = new File(metricsDirPath);
		   if(fMetricsFile.exists()){
			   if(fMetricsFile.isDirectory()){
				   Metric[] metrics = getAllMetrics(metricsDirPath);
				   for(Metric m: metrics)
					   configStore.putMetric(m);
			   }
		   }
		   return createdServices;
	   }
	   catch(Exception e){
		   e.printStackTrace();
		   logger.debug(e);
		   throw new AdminException(e);
	   }
	   finally{
		   if(autoDeployInStream != null){
			   try {
				autoDeployInStream.close();
			   } catch (IOException e) {
			   }
		   }
	   }
   
   }
   
   /**
    * Reads each .json file in the directory and parses it with Metric.fromJSONString. Empty files
    * and files that fail to parse are skipped silently. When the path cannot be listed, the result
    * is an empty array. The order follows File.list, which does not define one.
    */
   public Metric[] getAllMetrics(String _metricsStoreDirPath) throws AdminException {
		try {
			List<Metric> metrics = new ArrayList<Metric>();

			// Get a list of metric files
			File metricsDir = new File(_metricsStoreDirPath);

			String[] filteredMetricsFiles = metricsDir.list(new MetricFileFilter());
			if (filteredMetricsFiles != null) {
				for (String metricsFilePath : filteredMetricsFiles) {
					String metricsFileContent = FileUtil.readFileAsString(_metricsStoreDirPath + File.separator + metricsFilePath);
					if (metricsFileContent != null && !metricsFileContent.isEmpty()) {
						try {
							Metric metric = Metric.fromJSONString(metricsFileContent);
							metrics.add(metric);
						} catch (Exception e) {
							// failed to parse metricFile so don't add this metric to the list
						}
					}
				}
			}
			return metrics.toArray(new Metric[0]);
		}
		catch(Exception e){
			throw new AdminException(e);
		}
	}

   /**
    * Checks whether input cluster name exists or not.
    * If it does not then inspect the cluster name passed in.
    * If it does not exist
    * then take the first cluster name from the list.
    * 
    * if none of them matches then simply return the passed in cluster name.
    *
    * @param clusterName the service's cluster name
    * @param clusterNameFromConfig the cluster name passed in
    */
   private String resolveClusterName(String clusterName, String clusterNameFromConfig) throws Exception {
	   // Worked case: the service names "A", which is unknown, the caller passes "default", also
	   // unknown, and the site has clusters [B, C], so the result is "B". With no clusters at all,
	   // "default" is returned even though it does not exist.
	   String sTargetClusterName = null;
	   ClusterManager clusterManager = SiteManager.getInstance().getClusterManager();
	   if(clusterName != null && clusterManager.getCluster(clusterName) != null) {
		   sTargetClusterName = clusterName;
	   }
	   else if (clusterManager.getCluster(clusterNameFromConfig) != null) {
		   sTargetClusterName = clusterNameFromConfig;
	   }
	   else {
			Cluster[] clusters = clusterManager.getAllClusters();
			if (clusters != null && clusters.length > 0) {
				sTargetClusterName = clusters[0].getClusterName();
			}
			else
				// no cluster available, use the name passed in
				sTargetClusterName = clusterNameFromConfig;
	   }
	   return sTargetClusterName;
   }

   /**
    * Returns an empty array when folders.xml is missing, cannot be parsed, or the query does not
    * yield a node list. Otherwise it holds one Folder for each Folder element found under a
    * Folders element at any depth.
    */
   private Folder[] loadFolders() throws Exception {
	   Folder[] folders = new Folder[0];
	   // does the folder file exist
	   String foldersFilePath = autoDeployDir + File.separator + constants[22];
	   File foldersFile = new File(foldersFilePath);
	   if(!foldersFile.exists())
		   return folders;
	   Document doc = XMLUtil.openXMLDocument(foldersFilePath);
	   if (doc == null)
		   return folders;
	   XPathQueryBuilder builder = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
	   builder.addElement(constants[24]);
	   builder.addElement(constants[25]);
	   Object o = XMLUtil.runXPathQuery(builder.toXPath(), doc,XPathConstants.NODESET);
	   if (o == null || !(o instanceof NodeList))
		   return folders;
	   NodeList nodes = (NodeList)o;

	   folders = new Folder[nodes.getLength()];
	   for (int i=0;i<nodes.getLength();i++) {
           folders[i] = XMLSerializer.xmlToFolder((Element)nodes.item(i));
           // A folder's description can be overridden by a bundle entry; folder "Hydro" uses the
           // key "folder.Hydro.description".
           if (resourceBundle != null && resourceBundle.containsKey(constants[21] + folders[i].getName() + constants[23])){
	           String description = resourceBundle.getString(constants[21] + folders[i].getName() + constants[23]);
	           if (description != null)
	        	   folders[i].setDescription(description);
           }
	   }
	   return folders;
   }

   /**
    * A missing services file yields no services, so a folder without its own file gets nothing
    * deployed into it.
    */
   private Service[] loadServices(String folder) throws Exception {

	   String servicesFilePath = getServicesFilePath(folder);
	   File f = new File(servicesFilePath);

	   if(!f.exists())
		   return new Service[0];
	   
	   String content = FileUtil.readFileAsString(servicesFilePath);
	   // Tokens are replaced in the raw text before parsing, so they may appear in attribute
	   // values as well as element text. All four directory lookups run whether or not their
	   // tokens appear, so a site without an output, jobs, index or cache directory makes this
	   // throw.
	   content = replacePathTokens(content);
	   InputStream is = StreamUtil.convertToStream(content);
	   Document doc = XMLUtil.openXMLDocument(is);
	   if (doc == null)
		   return new Service[0];

	   XPathQueryBuilder builder = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
	   // Selects each Service element under a Services element, at any depth.
	   builder.addElement(constants[27]);
	   builder.addElement(constants[28]);

	   Object o = XMLUtil.runXPathQuery(builder.toXPath(), doc,XPathConstants.NODESET);
	   if (o == null || !(o instanceof NodeList))
		   return new Service[0];
	   NodeList nodes = (NodeList)o;

	   Service[] services = new Service[nodes.getLength()];
	   for (int i=0;i<nodes.getLength();i++) {
		  // get the service from the document
          services[i] = XMLSerializer.xmlToService((Element)nodes.item(i));
	      // set the description from the resourceFile accordingly
		  if (resourceBundle != null){
		       // An empty or missing bundle description keeps the one from the XML.
		       String description = getServiceDescriptionFromBundle(folder, services[i].getName());
		       if (description != null && description.length() > 0)
		      	   services[i].setDescription(description);
	      }
	   }
	   return services;
   }
   
   /**
    * Builds keys such as "service.Hydro.Rivers.description", or "service.Rivers.description" for
    * the root folder. A missing key makes getString throw; that is logged at debug level and null
    * is returned.
    */
   private String getServiceDescriptionFromBundle(String folder, String serviceName){
	   try{
			   String propertyKey = constants[1] + ((folder != null && !(folder.equals(""))) ? folder + "." : "") + serviceName + ".";
			   String description = resourceBundle.getString(propertyKey + constants[0]);
			   return description;
	   }
	   catch(Exception e){
		   logger.debug(e.getLocalizedMessage());
	   }
	   return null;
   }
 
   /**
    * Each token is replaced everywhere in the text with String.replace, and the directory paths
    * are inserted as they are, with no XML escaping.
    */
   private String replacePathTokens(String content) throws Exception {
	   
	   String pattern = constants[42];
	   if(content.contains(pattern))
		   content = content.replace(pattern, PathFinder.getArcGISHomeDir());

	   // replace output directory tokens
	   ServerDirectory outputDir = getOutputDirectory();
	   // ${OUTPUT_DIR} takes the physical path; the VIRTUAL_ form next takes the virtual path. The
	   // jobs and cache tokens follow the same split.
	   pattern = constants[49];
	   if(content.contains(pattern))
		   content = content.replace(pattern, outputDir.getDirectoryPath());
	   pattern = constants[46];
	   if(content.contains(pattern))
		   content = content.replace(pattern, outputDir.getVirtualPath());
	   
	   // replace jobs directory tokens
	   ServerDirectory jobsDir = getJobsDirectory();
	   pattern = constants[48];
	   if(content.contains(pattern))
		   content = content.replace(pattern, jobsDir.getDirectoryPath());
	   pattern = constants[44];
	   if(content.contains(pattern))
		   content = content.replace(pattern, jobsDir.getVirtualPath());
	   
	   // replace index
	   ServerDirectory indexDir = getIndexDirectory();
	   // The index directory has only a physical-path token.
	   pattern = constants[47];
	   if(content.contains(pattern))
		   content = content.replace(pattern, indexDir.getDirectoryPath());
	   
	   // replace cache
	   ServerDirectory cacheDir = getCacheDirectory();
	   pattern = constants[43];
	   if(content.contains(pattern))
		   content = content.replace(pattern, cacheDir.getDirectoryPath());
	   pattern = constants[45];
	   if(content.contains(pattern))
		   content = content.replace(pattern, cacheDir.getVirtualPath());
	   
	   return content;
   }
   
   /**
    * This lookup and the three below each return the first registered directory of their type and
    * throw with a readable message when none is registered.
    */
   private ServerDirectory getCacheDirectory() throws Exception {
	   ServerDirectory[] cacheDirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.CACHE);
	   if (cacheDirs.length == 0)
		   throw new Exception(constants[26]);
	   return cacheDirs[0];
   }
   
   private ServerDirectory getIndexDirectory() throws Exception {
	   ServerDirectory[] indexDirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.INDEX);
	   if (indexDirs.length == 0)
		   throw new Exception(constants[20]);
	   return indexDirs[0];
   }

   private ServerDirectory getOutputDirectory() throws Exception {
	   ServerDirectory[] outputDirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.OUTPUT);
	   if (outputDirs.length == 0)
		   throw new Exception(constants[29]);
	   return outputDirs[0];
   }   
   private ServerDirectory getJobsDirectory() throws Exception {
	   ServerDirectory[] jobsDirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.JOBS);
	   if (jobsDirs.length == 0)
		   throw new Exception(constants[19]);
	   return jobsDirs[0];
   }   
  
   /**
    * null, "" and "/" map to <autoDeployDir>/services.xml; folder "Hydro" maps to
    * <autoDeployDir>/services_Hydro.xml.
    */
   private String getServicesFilePath(String folder){
	   if (isBlank(folder))
		   folder = "";
	   else
		   folder = "_" + folder + "";
	   return autoDeployDir + File.separator + constants[51] + folder + constants[50];
   }

   private boolean isBlank(String s) {
	   if (s == null || s.length() == 0 || s.equalsIgnoreCase("/"))
		   return true;
	   else return false;
   }
   
   /**
    * Shared by every bundle lookup; null when the bundle could not be loaded.
    */
   private ResourceBundle resourceBundle = null;   

   /**
    * Builds item-info JSON from bundle keys under "service.<folder.>name.iteminfo.". The
    * description, summary and tags keys must all exist: a missing one makes getString throw, and
    * null is returned after a debug log, so buildItemInfoJson falls back to the service's own
    * fields.
    */
   public String getItemInfoFromResourceBundle(String folder, Service s){
	   String itemInfo = null;
	   try{
   		   if (resourceBundle == null)
			   return null;
		   String serviceName = s.getName();
		   String propertyKey = constants[5] + ((folder != null && !(folder.equals(""))) ? folder + "." : "") + serviceName + "." + constants[11];
		   JSONObject jsonObject = new JSONObject();
		   String description = resourceBundle.getString(propertyKey + constants[4]);
		   // Present keys never give null, but an empty value falls back to the service
		   // description; an empty summary falls back to the description as well.
		   if (description == null || description.length() == 0)
			   description = s.getDescription();
		   jsonObject.putOpt(constants[6], description);		   
   
		   String summary = resourceBundle.getString(propertyKey + constants[10]);
		   if(summary == null || summary.length() == 0)
			   summary = s.getDescription();
		   jsonObject.putOpt(constants[8], summary);	
		   boolean tagsUpdated = false;
		   // left to right evaluation instead of short circuit evaluation
		   String tagArray[] = null;
		   String tags = resourceBundle.getString(propertyKey + constants[7]);
		   if (tags != null & tags.length() > 0) {
			   // A value of "water,rivers" gives the JSON tags ["water","rivers"], with no
			   // trimming of spaces around the commas.
			   tagArray = tags.split(",");
			   if (tagArray != null && tagArray.length > 0) {
				   JSONArray tagsList = new JSONArray();
				   for(String tag: tagArray){
					   tagsList.put(tag);
				   }
				   jsonObject.put(constants[13], tagsList);
				}
			   tagsUpdated = true;
		   }
		   // With an empty tags value, the tags come from the service's item info instead, led by
		   // an entry built from the service name; when it has no tags either, none are written.
		   if(!tagsUpdated){
			   // put the tags into the item info json object
			   List<String> itemInfoTags = s.getItemInfoTags();
			   if(itemInfoTags != null && itemInfoTags.size() > 0){
				   // generate the item info json object from the tags 
					JSONArray tagsList = new JSONArray();
					tagsList.put(s.getName() + constants[9]);
					for(String tag: itemInfoTags){
						tagsList.put(tag);
					}
					jsonObject.put(constants[12], tagsList);
			   }
		   }
		   String thumbnailFilename = s.getItemInfoThumbnailFile();
		   // putOpt leaves the key out when the thumbnail is null.
		   jsonObject.putOpt(constants[3], thumbnailFilename);
		   itemInfo = jsonObject.toString();
	   }
	   catch(Exception e){
		   logger.debug(e.getLocalizedMessage());
	   }
	   return itemInfo;
   }

   /**
    * A new service tries the bundle first. Existing services, and new ones without complete bundle
    * entries, get JSON built from the service's item-info fields; for existing services those
    * fields were copied from stored item info before the merge.
    */
   private String buildItemInfoJson(String folder, Service s, Service existingService){
	   // is there a value for item info
	   // can we get it from the resourceFile or service
	   if(existingService == null){
		   // if new then let us get the information from the resource file
		   String itemInfoFromResourceBundle = getItemInfoFromResourceBundle(folder, s);
		   if(itemInfoFromResourceBundle != null)
			   return itemInfoFromResourceBundle;
		   // let us now get it from the Service object
	   }
	   // let us build a JSON object out of it
	   JSONObject jsonObj = new JSONObject();
	   // let us put the description
	   String description = s.getItemInfoDescription();
	   if(description == null || description.length() == 0)
		   description = s.getDescription();
	   jsonObj.putOpt(constants[16], description);
	   // let us put the item info snippet summary
	   String summary = s.getItemInfoSummary();
	   if(summary == null || summary.length() == 0)
		   summary = s.getDescription();
	   jsonObj.putOpt(constants[15], summary);
	   // let us default the tags i.e. [service]
	   boolean tagsUpdated = false;
	   List<String> tags = s.getItemInfoTags();
	   JSONArray tagJsonArray = new JSONArray();
	   if(tags != null && tags.size() > 0){
		   for(String tag: tags){
			   tagJsonArray.put(tag);
		   }
		   tagsUpdated = true;
	   }
	   if(!tagsUpdated){
		   // When no tags are set, the array holds a single entry built from the service name, so
		   // the tags field is always present.
		   tagJsonArray.put(s.getName() + constants[14]);
	   }
	   jsonObj.put(constants[18], tagJsonArray);
	   String thumbnail = s.getItemInfoThumbnailFile();
	   jsonObj.putOpt(constants[17], thumbnail);
	   return jsonObj.toString();
   }
   
   /**
    * Loads base name "servicedescriptions" through ResourceControl. When no file matches,
    * getBundle throws; that is logged at debug level and null is returned, so deployment goes on
    * without bundle text.
    */
   public ResourceBundle getResourceBundle(final String filepath) {
	   try {
		   ResourceControl resControl = new ResourceControl();
		   return ResourceBundle.getBundle(constants[30], resControl);
		   
	   } catch (final Exception e) {
		   logger.debug(e.getLocalizedMessage());
	   }
	   return null;	   
   }
   
   /**
    * Loads properties bundles from autoDeployDir instead of the class path, decoding them as
    * UTF-8. A time-to-live of TTL_DONT_CACHE keeps the bundle from being cached, so each load
    * reads the file again.
    */
   public class ResourceControl extends ResourceBundle.Control {
	   
	   private final String[] controlStrings = new String[] {"UTF-8", "java.properties", "properties"};

	   public  ResourceControl() {
	   }

	      @Override
	      public long getTimeToLive(final String baseName, final Locale locale) {
	    	return TTL_DONT_CACHE;
	      }

	      @Override
	      public ResourceBundle newBundle(final String baseName,
                  final Locale locale,
                  final String format,
                  final ClassLoader loader,
                  final boolean reload)
	      throws IllegalAccessException, InstantiationException, IOException {
	    	// The default control asks for both "java.class" and "java.properties"; returning null
	    	// for the class format makes getBundle go on to the properties format.
	    	if (!format.equals(controlStrings[1])){
	    		return null;
	    	}
	    	// toBundleName adds the locale suffix, for example servicedescriptions_en_US, and any
	    	// package part before the last dot is dropped, so the file is looked up directly in
	    	// autoDeployDir.
	    	String bundleName = toBundleName(baseName, locale);
	    	ResourceBundle bundle = null;
	    	final int i = bundleName.lastIndexOf('.');
	    	if ((i != -1)){
	    		bundleName = bundleName.substring(i + 1);
	    	}
	    	String resourceName = toResourceName(bundleName, controlStrings[2]);
	    	InputStreamReader reader = null;
	    	FileInputStream stream = null;
	    	try {
	    		final File file = new File(autoDeployDir, resourceName);
	    		// A missing file returns null, which makes getBundle try less specific locales and
	    		// finally servicedescriptions.properties itself.
	    		if (file.isFile()) {
	    			stream = new FileInputStream(file);
	    			reader = new InputStreamReader(stream, Charset.forName(controlStrings[0]));
	    			bundle = new PropertyResourceBundle(reader);
	    		}
	    	}
	    	finally {
	    		// Any exception while closing is logged at debug level and not rethrown, so the
	    		// bundle, or null, is still returned.
	    		try {
	    			reader.close();
	    			stream.close();
	    		} catch (final Exception e) {
	           		logger.debug(e.getLocalizedMessage());
	    		}	    		
	    	}
	    	return bundle;
	      }
   }   
}
