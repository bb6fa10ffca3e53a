/*
 * Refreshes auto-deployed services through the local admin client as a single attempt wrapped in a
 * Callable, logging through the shared observer's logger. A successful refresh returns true. Any
 * exception returns false, and when the exception text shows the site is in use or a cluster is
 * being configured, the call first sleeps ten seconds, which delays any following attempt.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.util.ExceptionUtil;

import java.util.concurrent.Callable;

class RefreshAutodeployedTask implements Callable<Boolean> {

	final ServerUpgradeObserver observer;

	final AdminClient localAdmin;

	RefreshAutodeployedTask(ServerUpgradeObserver observer,
			AdminClient localAdmin) {
		this.observer = observer;
		this.localAdmin = localAdmin;
	}

	@Override
	public Boolean call() throws Exception {
		try {
			this.localAdmin.refreshAutodeployedServicesLocal();
			this.observer.logger.debug(strings[0]);
			return true;
		} catch (Exception exception) {
			this.observer.logger.debug(strings[3]);
			final String stacktrace = ExceptionUtil
					.getExceptionString(exception);
			// Matches message text inside the rendered exception string, not the exception type,
			// so either busy condition is caught however the exception was thrown.
			if (stacktrace.contains(AgsadminLogCode.SITE_IN_USE.message())
					|| stacktrace.contains(AgsadminLogCode.CLUSTER_BEING_CONFIGURED
							.params(strings[1])
							.message())) {
				// An interrupt during this sleep leaves call as an InterruptedException instead of
				// a false result.
				Thread.sleep(10000);
				this.observer.logger.debug(strings[2]);
			}
		}
		return false;
	}

	private static final String[] strings;

	static {
		// Encoded literals, XOR-decoded with a five-value key
		String[] encoded = { "!dw\000\036\000it\026[\022te\035\037\026q}\035\002\026e1\001\036\001wx\021\036\000", "\027dw\023\016\037u", " he\027[\032r1\020\016\000x=R\011\026uc\013\022\035f", "5`x\036\036\027!e\035[\001dw\000\036\000i1\023\016\007nu\027\013\037nh\027\037Srt\000\015\032bt\001" };
		char[] key = { 115, 1, 17, 114, 123 };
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
