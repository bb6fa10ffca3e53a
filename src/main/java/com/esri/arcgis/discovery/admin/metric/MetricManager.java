/*
 * Keeps a single shared registry of named metric definitions in the configuration store and builds
 * reports from collected statistics. Create, update and delete go through the store under a
 * per-name metric lock, and the lock is released in a finally block. Statistics settings are saved
 * to the config store, applied to the local log service and pushed in parallel to other server
 * machines through their admin clients. getMetricReport turns a metric's time window and queries
 * into time buckets, then merges data from the usage, instance and lifecycle statistics readers.
 * initialize must run before any store-backed call, since the store field stays null until then.
 */
package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.statistics.Filter;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.statistics.StatType;
import com.esri.arcgis.discovery.statistics.StatisticsReader;
import com.esri.arcgis.discovery.statistics.StatisticsStore;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class MetricManager implements ResourceManager {
	/**
	 * Table of decoded constants filled once at class load; entries are looked up by index and
	 * serve as property keys, message fragments and the since and metric-type names compared in
	 * getMetricReport.
	 */
	private static final String[] STRINGS;

	static {
		// string constants are stored masked and unmasked once when the class is loaded
		String[] encoded = new String[] {
				"i\0171-\023KN,.V]\0139%V[\006=a\005[\017,(\005[\007;2VL\0016'\037H\033* \002F\0016{V", "\010@", "\\\013*7\037L\013+n", "]\013(.\004[(1-\002J\034", "l;\013\0259b", "}\013)4\023\\\032\033.\003A\032\014.\002N\002", "{\006=a%J\034.(\025J+.$\030[\035x,\023[\0341\"VL\0176/\031[N:$VL\0015#\037A\013<a\001F\0320a\031[\006=3VB\013,3\037L\035v", "|\013*7\037L\013\0124\030A\0076&?A\035, \030L\013+\014\027W", "|\013*7\037L\013\0135\027]\032=%", "f\000. \032F\012xf\005F\000;$Q\017\0309-\003JN1/VZ\0359&\023\017\034=1\031]\032xf",
				"i\0171-\023KN,.VH\017,)\023]N-2\027H\013x2\002N\03212\002F\015+{V", "c/\013\025)k/\001", "c/\013\025)x+\035\012", "c/\013\025)g!\015\023", "|\013*7\037L\013\0124\030A\0076&?A\035, \030L\013+\000\000H", "|\013*7\037L\013\0357\023A\032+", "c/\013\025)v+\031\023", "\\\013*7\037L\013+n", "|\013*7\037L\013\0135\031_\036=%", "B\013,3\037L",
				"c/\013\025)b!\026\025>", "c!\033\012)x/\021\025){'\025\0049z:", "n>\010\036%j<\016\004$p/\034\014?a1\015\0223}", "}\013)4\023\\\032", "\\\013*7\037L\013+", "z\0009#\032JN,.VL\034= \002JN,)\023\017\035, \002F\035,(\025\\N+5\031]\013", "\\\032955@\000>(\021" };
		// The output array matches the input length, so each index keeps its meaning after
		// decoding.
		STRINGS = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			STRINGS[index] = decode(encoded[index]);
		}
	}

	/**
	 * XORs each character with one of five fixed keys picked by its position modulo 5; running it
	 * twice on a string returns the input.
	 */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int key;
			switch (pos % 5) {
			case 0:
				key = 47;
				break;
			case 1:
				key = 110;
				break;
			case 2:
				key = 88;
				break;
			case 3:
				key = 65;
				break;
			default:
				key = 118;
				break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
		}
		// Interned so the decoded constants share their canonical instances.
		return new String(chars).intern();
	}

	/**
	 * Set only by initialize; every store-backed method depends on it being non-null.
	 */
	private ConfigStore store = null;
	private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	@SuppressWarnings("unused")
	private String sitePassword;
	/**
	 * The property gives minutes and is turned into milliseconds, for example 5 becomes 5 * 60 *
	 * 1000 = 300000 ms, which is passed as the lock wait to acquireMetricLock.
	 */
	private long lockTimeout = Long.parseLong(AdminProperties.get(STRINGS[21])) * 60L * 1000L;
	private String adminPropertyValue = AdminProperties.get(STRINGS[22]);

	/**
	 * Holder idiom: the instance is built on the first getInstance call, and JVM class
	 * initialization makes sure only one is ever created.
	 */
	private static class InstanceHolder {
		private static final MetricManager instance = new MetricManager();
	}

	public static MetricManager getInstance() {
		return InstanceHolder.instance;
	}

	@Override
	public void initialize(ConfigStore store, SiteManager siteMgr)	throws AdminException {
		// Rejects a null store before it is kept, so later calls can rely on the field.
		Args.checkForNull(new Object[]{store});
		this.store = store;
		this.sitePassword = store.getSitePassword();
	}

	@Override
	public void refresh(ConfigStore store) throws AdminException {}

	@Override
	public void cleanup() throws AdminException {
		// Deletes stored metrics one at a time; the first failure stops the loop and is rethrown,
		// leaving the rest in place.
		try {
			for (Metric metric : store.getAllMetrics())
				deleteMetric(metric.getMetricName());
		} catch (AdminException e) {
			logger.debug(e.getLocalizedMessage());
			throw e;
		} catch (Exception e) {
			logger.debug(e.getLocalizedMessage());
			throw new AdminException(e);
		}
	}

	/**
	 * Deletes one metric under its lock and logs the outcome; an AdminException is rethrown
	 * unchanged, while other exceptions are wrapped with the delete-failed code.
	 */
	public void deleteMetric(String metricName) throws AdminException {
		Args.checkForNull(new Object[]{metricName});
		try {
			this.store.acquireMetricLock(metricName, this.lockTimeout);
			this.store.removeMetric(metricName);
			this.logger.log(Level.INFO, AgsadminLogCode.METRIC_DELETE_SUCCEEDED.params(new String[] { metricName }), new String[0]);
		} catch (AdminException e1) {
			this.logger.log(Level.SEVERE, AgsadminLogCode.METRIC_DELETE_FAILED.params(new String[] { metricName }), e1);
			throw e1;
		} catch (Exception e) {
			this.logger.log(Level.SEVERE, AgsadminLogCode.METRIC_DELETE_FAILED.params(new String[] { metricName }), e);
			throw new AdminException(AgsadminLogCode.METRIC_DELETE_FAILED.params(new String[] { metricName }), e);
		} finally {
			// Runs on success and on failure, so a failed removal does not leave the name locked.
			if ((this.store != null) && (metricName != null))
				this.store.releaseMetricLock(metricName);
		}
	}

	@Override
	public ConfigStore getConfigStore() {
		return this.store;
	}

	/**
	 * Returns whatever array the store gives; failures are logged and surfaced as AdminException.
	 */
	public Metric[] getAllMetrics() throws AdminException {
		try {
			return this.store.getAllMetrics();
		} catch (AdminException e1) {
			this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e1);
			throw e1;
		} catch (Exception e) {
			this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
			throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
		}
	}

	/**
	 * Logs the start and the end of creation; any failure, including a duplicate name, is logged
	 * and rethrown as an AdminException with the creation-failed code.
	 */
	public void addMetric(Metric metric) throws AdminException {
		try {
			this.logger.log(Level.INFO, AgsadminLogCode.CREATING_METRIC.params(new String[] { metric.getMetricName() }), new String[0]);
			storeMetric(metric, true);
			this.logger.log(Level.INFO, AgsadminLogCode.METRIC_CREATED.params(new String[] { metric.getMetricName() }), new String[0]);
		} catch (Exception e) {
			LogCode logcode = AgsadminLogCode.METRIC_CREATION_FAILED.params(new String[] { metric.getMetricName() });
			this.logger.log(Level.SEVERE, logcode, e);
			throw new AdminException(logcode, e);
		}
	}

	private void storeMetric(Metric metric, boolean addMode) throws Exception {
		Args.checkForNull(new Object[] { metric });
		try {
			// The duplicate check is made only in add mode; with addMode false the put overwrites
			// an existing metric of the same name.
			if ((addMode) && (this.store.existsMetric(metric.getMetricName()))) {
				String message = AgsadminLogCode.METRIC_ALREADY_EXISTS.params(new String[] { metric.getMetricName() }).message();
				this.logger.log(Level.SEVERE, AgsadminLogCode.METRIC_ALREADY_EXISTS.params(new String[] { metric.getMetricName() }), new String[0]);
				// This plain Exception is caught by the generic handler below and wrapped into an
				// AdminException.
				throw new Exception(message);
			}

			this.store.acquireMetricLock(metric.getMetricName(), this.lockTimeout);
			this.store.putMetric(metric);
		} catch (AdminException e1) {
			throw e1;
		} catch (Exception e) {
			throw new AdminException(e);
		} finally {
			if ((this.store != null) && (metric.getMetricName() != null))
				this.store.releaseMetricLock(metric.getMetricName());
		}
	}

	/**
	 * Returns the store's result directly, so a missing name is passed back as whatever the store
	 * returns rather than raised.
	 */
	public Metric getMetric(String metricName) throws AdminException {
		Args.checkForNull(new Object[] { metricName });
		try {
			return this.store.getMetric(metricName);
		} catch (AdminException e1) {
			this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(new String[] { metricName }), e1);
			throw e1;
		} catch (Exception e) {
			this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(new String[] { metricName }), e);
			throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(new String[] { metricName }), e);
		}
	}

	/**
	 * Unlike getMetric, turns a null result into an AdminException that carries the does-not-exist
	 * message.
	 */
	private Metric getExistingMetric(String metricName) throws AdminException {
		Metric metric = this.store.getMetric(metricName);
		try {
			if (metric == null) {
				String message = AgsadminLogCode.METRIC_DOES_NOT_EXIST.params(new String[] { metricName }).message();
				throw new AdminException(message);
			}
			return metric;
		} catch (AdminException e) {
			throw e;
		}
	}

	/**
	 * Copies every editable field of updatedMetric onto the stored-form object metric and saves
	 * it, so the caller's metric instance is changed in place.
	 */
	public void updateMetric(Metric metric, Metric updatedMetric) throws AdminException {
		String newMetricName = updatedMetric.getMetricName();
		String oldMetricName = metric.getMetricName();
		try {
			getExistingMetric(metric.getMetricName());
			// Names are compared ignoring case, so renaming "cpu" to "CPU" counts as the same
			// name: it skips both this clash check and the later removal of the old entry.
			if (!newMetricName.equalsIgnoreCase(oldMetricName) && this.store.existsMetric(newMetricName))
				throw new AdminException(AgsadminLogCode.METRIC_ALREADY_EXISTS.params(new String[] { newMetricName }).message());
			
			metric.setName(newMetricName);
			metric.setSince(updatedMetric.getSince());
			metric.setDateRange(updatedMetric.getDateFrom(), updatedMetric.getDateTo());
			metric.setAggregationInterval(updatedMetric.getAggregationInterval());
			metric.setMetadata(updatedMetric.getMetadata());
			metric.setMetricQueries(updatedMetric.getMetricQueries());
			metric.setJson(updatedMetric.getJson());
			
			// The new entry is written before the old one is removed, so a failed put leaves the
			// original entry in the store.
			this.store.acquireMetricLock(newMetricName, this.lockTimeout);
			this.store.putMetric(metric);
			if (!newMetricName.equalsIgnoreCase(oldMetricName))
				this.store.removeMetric(oldMetricName);
		
			this.logger.log(Level.INFO, AgsadminLogCode.METRIC_EDIT_SUCCEEDED.params(new String[] { newMetricName }), new String[0]);
		} catch (AdminException e1) {
			this.logger.log(Level.SEVERE, AgsadminLogCode.METRIC_EDIT_FAILED.params(new String[] { newMetricName }), e1);
			throw e1;
		} catch (Exception e) {
			this.logger.log(Level.SEVERE, AgsadminLogCode.METRIC_EDIT_FAILED.params(new String[] { newMetricName }), e);
			throw new AdminException(AgsadminLogCode.METRIC_EDIT_FAILED.params(new String[] { newMetricName }), e);
		} finally {
			if ((this.store != null) && (newMetricName != null))
				this.store.releaseMetricLock(newMetricName);
		}
	}
	
	/**
	 * Looks for a statistics config in the logger's config first, then in the store's log config,
	 * and falls back to the default stats directory config.
	 */
	public StatConfig getStatConfig() {
		StatConfig sc = this.logger.getConfig().getStatConfig();
		try {
			if (sc == null) {
				LogConfig lc = ConfigStoreFactory.getConfigStore().getLogConfig();
				sc = lc.getStatConfig();
				if (sc == null)
					sc = StatConfig.defaultStatConfig(PathFinder.getDefaultStatsDir());
			}
		} catch (Exception e) {
			this.logger.debug(STRINGS[0] + e.getLocalizedMessage());
			// On failure returns whatever config was found before the exception, or the default
			// one.
			return sc != null ? sc : StatConfig.defaultStatConfig(PathFinder.getDefaultStatsDir());
		}
		return sc;
	}
	
	/**
	 * Saves the config to the config store first, then applies it on each server machine; only
	 * failures of the remote jobs are logged rather than thrown.
	 */
	public void updateStatConfig(StatConfig sc) throws Exception {
		Args.checkForNull(STRINGS[26], sc);
		LogConfig lc = this.logger.getConfig();
		lc.setStatConfig(sc);
		ConfigStoreFactory.getConfigStore().putLogConfig(lc);
		List<Callable<Boolean>> jobs = new ArrayList<Callable<Boolean>>();
		for (final ServerMachine sm : SiteManager.getInstance().getServerMachineManager().getAllServerMachines()) {
			final String machineName = sm.getMachineName();
			// The local machine is matched by case-insensitive comparison with the fully qualified
			// local host name and is updated synchronously on this thread.
			if (machineName.equalsIgnoreCase(AGSIPUtil.getFQLocalHost()))
				updateStatConfigLocal(sc);
			else
				jobs.add(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						// Remote machines are updated through their admin client; getAdminClient
						// returns null when the site is not configured, and any resulting failure
						// surfaces through the Future.
						MetricManager.this.getAdminClient(machineName).updateStatsLocal(sc);
						return true;
					}
				});
		}
		if (jobs.size() > 0) {
			// All remote jobs run together with a 120-second limit.
			List<Future<Boolean>> results = CallableUtil.execute(jobs, 120L, TimeUnit.SECONDS);
			for (Future<Boolean> result : results)
				try {
					// Each job's exception is logged as a warning and not rethrown, so one
					// unreachable machine does not fail the update.
					result.get();
				} catch (Exception ex) {
					this.logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_UPDATE_STATISTICS_CONFIG, ex);
				}
		}
	}
	
	/**
	 * Applies the config to this process's log service; if the service bean cannot be found, the
	 * failure is only logged.
	 */
	public void updateStatConfigLocal(StatConfig sc) throws AdminException {
		LogConfig lc = this.logger.getConfig();
		lc.setStatConfig(sc);
		LogServiceMXBean logServiceMXBean = LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));
		try {
			if (logServiceMXBean != null)
				logServiceMXBean.configure(lc);
			else
				this.logger.log(Level.SEVERE, AgsadminLogCode.LOG_SERVICE_INACCESSIBLE, new String[0]);
		} catch (RuntimeException e) {
			throw e;
		}
	}
	
	/**
	 * Builds a client authenticated with a freshly generated admin token for the named machine.
	 */
	private AdminClient getAdminClient(String machineName) throws Exception {
		AdminClient adminClient = null;
		SiteManager siteManager = SiteManager.getInstance();
		if (siteManager.isSiteConfigured()) {
			ServerMachine m = siteManager.getServerMachineManager().getServerMachine(machineName);
			adminClient = new AdminClient(m.getAdminURL(), AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore()));
		}
		return adminClient;
	}
	
	/**
	 * Opens the statistics store in a fixed subfolder under the statistics directory; the
	 * configured directory replaces the default one when available.
	 */
	private StatisticsStore createStatisticsStore() {
		StatConfig sc = StatConfig.defaultStatConfig(PathFinder.getDefaultStatsDir());
		String statsDir = sc.getStatisticsDir();
		sc = this.getStatConfig();
		if (sc != null)
			statsDir = sc.getStatisticsDir();
		StatisticsStore store = null;
		try {
			String baseDirectory = statsDir + File.separator + STRINGS[24];
			store = new StatisticsStore(baseDirectory);
			store.setLogger(this.logger);
		} catch (Exception e) {
			// A constructor failure is logged at debug level with a fixed message and thrown as an
			// unchecked exception, which getMetricReport's handler wraps in an AdminException.
			String error = STRINGS[25];
			this.logger.debug(error);
			throw new RuntimeException(error);
		}
		return store;
	}
	
	/**
	 * Builds a report by choosing a time window and bucket size from the metric, collecting the
	 * machines and metric types named in its queries, then merging data from each matching
	 * statistics reader.
	 */
	public MetricReport getMetricReport(Metric metric, Filter reportFilter) throws Exception {
		try {
			Args.checkForNull(STRINGS[19], metric);
			Args.checkForNull(STRINGS[3], reportFilter);
			TimeSpan[] timespans = null;
			TimeSpan timespan = null;
			int interval = getStatConfig().getSamplingInterval();
			// The sampling interval in minutes becomes milliseconds, and the current time is
			// rounded down to a multiple of it; with a 1-minute interval, 125000 ms becomes 120000
			// ms.
			long offset = 1000 * 60 * interval;
			long timenow = (long) Math.floor(System.currentTimeMillis() / offset) * offset;
			// Bucket size in minutes; the fixed windows of one hour, one day, seven days, 30 days
			// and 365 days get 5, 30, 240, 1440 and 10080 minutes.
			int defaultInterval = 60;
			String since = metric.getSince();
			if (since.equals(STRINGS[13])) {
				timespan = new TimeSpan(timenow - 3600000L, timenow);
				defaultInterval = 5;
			} else if (since.equals(STRINGS[11])) {
				timespan = new TimeSpan(timenow - 86400000L, timenow);
				defaultInterval = 30;
			} else if (since.equals(STRINGS[12])) {
				timespan = new TimeSpan(timenow - 604800000L, timenow);
				defaultInterval = 240;
			} else if (since.equals(STRINGS[20])) {
				timespan = new TimeSpan(timenow - 2592000000L, timenow);
				defaultInterval = 1440;
			} else if (since.equals(STRINGS[16])) {
				timespan = new TimeSpan(timenow - 31536000000L, timenow);
				defaultInterval = 10080;
			} else if (since.equals(STRINGS[4])) {
				// A custom range takes its bucket size from its length; for example a 2-day range
				// of 172800000 ms is at least one day and under seven, so it gets 240 minutes.
				timespan = new TimeSpan(metric.getDateFrom(), metric.getDateTo());
				if (timespan.size() < 3600000L) {
					defaultInterval = 5;
				} else if (timespan.size() < 86400000L) {
					defaultInterval = 30;
				} else if (timespan.size() < 604800000L) {
					defaultInterval = 240;
				} else if (timespan.size() < 2592000000L) {
					defaultInterval = 1440;
				} else {
					defaultInterval = 10080;
				}
			} else {
				// Any unrecognised since value stops the report.
				throw new AdminException(STRINGS[9] + metric.getMetricName() + STRINGS[1]);
			}

			int aggInterval = metric.getAggregationInterval();
			// -1 means no explicit aggregation interval, so the default chosen above is kept.
			if (aggInterval != -1) {
				defaultInterval = aggInterval;
			}
			// Buckets are never finer than sampling; an aggregation of 1 minute with 5-minute
			// sampling becomes 5.
			if (defaultInterval < interval)
				defaultInterval = interval;
			timespans = timespan.splitByMinutes(defaultInterval);
			Set<String> machines = new HashSet<String>();
			Set<String> metrics = new HashSet<String>();
			// Resources and metric types from every query are merged into sets, so duplicates
			// across queries are read once.
			for (MetricQuery query : metric.getMetricQueries()) {
				machines.addAll(Arrays.asList(query.resources));
				metrics.addAll(Arrays.asList(query.metrictypes));
			}
			// This metric type is reported over the whole window as a single span instead of
			// buckets.
			if (metrics.contains(STRINGS[5])) {
				timespans = new TimeSpan[] { timespan };
			}
			MetricReport outreport = new MetricReport(machines, timespans, metric);
			StatisticsStore store = createStatisticsStore();
			
			if (hasUsageMetrics(metrics)) {
				// Readers are skipped when their time span does not overlap the window or when the
				// filter names machines and theirs is not among them; an empty filter accepts
				// every machine.
				for (StatisticsReader reader : store.getReaders(StatType.USAGE_STAT)) {
					if (reader.getTimeSpan().overlaps(timespan)) {
						if (reportFilter.getMachineNames().isEmpty() || reportFilter.getMachineNames().contains(reader.getMachineName())) {
							HashMap data = reader.getData(machines, timespans);
							if (data != null)
								outreport.addMachineData(data);
						}
					}
				}
			}
								 
			// Instance statistics use the same overlap and machine-filter rules as usage
			// statistics.
			if ((metrics.contains(STRINGS[7])) || (metrics.contains(STRINGS[14]))) {
				for (StatisticsReader reader : store.getReaders(StatType.INSTANCE_STAT)) {
					if (reader.getTimeSpan().overlaps(timespan)) {
						if (reportFilter.getMachineNames().isEmpty() || reportFilter.getMachineNames().contains(reader.getMachineName())) {
							HashMap data = reader.getData(machines, timespans);
							if (data != null)
								outreport.addMachineData(data);
						}
					}
				}
			}
								   
			if ((metrics.contains(STRINGS[8])) || (metrics.contains(STRINGS[18]))) {
				Set<String> eventmachines = new HashSet<String>();
				for (String s : machines) {
					// Lifecycle data is read only for resources that start with the given prefix;
					// if none match, no lifecycle reader is opened, but the report is still
					// sorted.
					if (s.startsWith(STRINGS[2])) {
						eventmachines.add(s);
					}
				}
				if (eventmachines.size() != 0) {
					for (StatisticsReader reader : store.getReaders(StatType.LIFECYCLE_STAT)) {
						HashMap data = reader.getLifecycleData(eventmachines);
						if (data != null) {
							outreport.addMachineLifecycleData(data);
						}
					}
				}
				outreport.sort();
			}
								   
			// This metric type must be the only one requested; combining it with any other type
			// throws.
			if (metrics.contains(STRINGS[15])) {
				if (metrics.size() > 1)
					throw new AdminException(STRINGS[6]);
				Set<String> eventmachines = new HashSet<String>();
				for (String s : machines) {
					if (s.startsWith(STRINGS[17])) {
						// Only resources that have the prefix and also end with "Server" are kept.
						if (s.endsWith("Server"))
							eventmachines.add(s);
					}
				}
				if (eventmachines.size() != 0) {
					for (StatisticsReader reader : store.getReaders(StatType.LIFECYCLE_STAT)) {
						HashMap data = reader.getLifecycleData(eventmachines);
						if (data != null) {
							outreport.addMachineLifecycleData(data);
						}
					}
				}
				outreport.sort();
			}
			
			return outreport;
		} catch (Exception e) {
			// Every failure, including the AdminExceptions thrown above, is logged and rethrown as
			// a new AdminException whose message carries the full stack trace text.
			StringWriter out = new StringWriter();
			PrintWriter pWriter = new PrintWriter(out);
			e.printStackTrace(pWriter);
			this.logger.log(Level.WARNING, AgsadminLogCode.METRIC_GATHERING_FAILED.params(new String[] { e.getMessage() }), e);
			throw new AdminException(STRINGS[10] + out.toString(), e);
		}
	}
	
	/**
	 * Returns true as soon as any requested type starts with the usage prefix; an empty set gives
	 * false.
	 */
	private boolean hasUsageMetrics(Set<String> metrics) {
		for (String metric : metrics) {
			if (metric.startsWith(STRINGS[23])) {
				return true;
			}
		}
		return false;
	}
}
