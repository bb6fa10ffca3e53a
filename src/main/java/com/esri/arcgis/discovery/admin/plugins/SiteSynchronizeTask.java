/*
 * Synchronizes the local machine with the site through the local admin client as a single attempt
 * wrapped in a Callable, logging through the observer's logger. It returns true on success and
 * false on any exception. When the exception text shows the site is in use or a cluster is being
 * configured, it first waits ten seconds, the same back-off the auto-deploy refresh task uses.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.util.ExceptionUtil;

import java.util.concurrent.Callable;

class SiteSynchronizeTask implements Callable<Boolean> {
	final ServerUpgradeObserver observer;

	final AdminClient localAdmin;

	SiteSynchronizeTask(ServerUpgradeObserver observer, AdminClient localAdmin) {
		this.observer = observer;
		this.localAdmin = localAdmin;
	}

	@Override
	public Boolean call() throws Exception {
		try {
			this.localAdmin.synchronizeWithSiteLocal();
			this.observer.logger.debug(strings[2]);
			return true;
		} catch (Exception exception) {
			this.observer.logger.debug(strings[0]);
			final String stacktrace = ExceptionUtil
					.getExceptionString(exception);
			// Both checks search for message text in the rendered exception, so the exception's
			// type does not affect whether the back-off happens.
			if (stacktrace.contains(AgsadminLogCode.SITE_IN_USE.message())
					|| stacktrace.contains(AgsadminLogCode.CLUSTER_BEING_CONFIGURED
							.params(strings[1])
							.message())) {
				// An interrupt during this sleep leaves call as an InterruptedException rather
				// than a false result.
				Thread.sleep(10000);
				this.observer.logger.debug(strings[3]);
			}
		}
		return false;
	}

	private static final String[] strings;
	static {
		// Encoded literals, XOR-decoded with a five-value key
		String[] encoded = { "Cnb\0245a/\177\027pvve\0338w`e\021*`/|\021$m/x\021$`", "ajm\031%i{", "Vve\0338w`e\021*`k+\0179qg+\0139qj", "Vf\177\035pl|+\032%vv'X\"`{y\0019kh" };
		char[] key = { 5, 15, 11, 120, 80 };
		strings = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			strings[index] = decode(encoded[index], key);
		}
	}

	private static String decode(String value, char[] key) {
		char[] cs = value.toCharArray();
		for (int position = 0; position < cs.length; position++) {
			cs[position] = (char) (cs[position] ^ key[position % key.length]);
		}
		return new String(cs).intern();
	}

}
