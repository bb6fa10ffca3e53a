package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.impl.AGSTokenManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * Issues the tokens that the machines of a site send each other's administrator: bound to the
 * {@link #ADMIN_REFERER} referer, which HttpUtil sends with every request.
 */
public class AdminTokenUtil {

	/** The referer that the machines of a site send each other. */
	public static final String ADMIN_REFERER = "arcgis-admin";

	/** Leftover flag that HttpUtil reads; never set. */
	public static int loopFlag;

	/**
	 * Key looked up in AdminProperties for the username that the token is issued to.
	 */
	private static final String ADMIN_USER = "APP_SERVER_ADMIN_USER";
	private static final String REFERER_CLIENT = "referer";

	/**
	 * Issues an admin token with the site's token manager configuration.
	 * @param configStore the site's configuration store
	 * @return the encrypted token
	 * @throws AdminException if the store cannot be read or the token cannot be issued
	 */
	public static String generateAdminToken(ConfigStore configStore) throws AdminException {
		try {
			TokenManager tokenManager = new AGSTokenManager();
			// A new manager is built on every call from the store's current token settings, so a
			// changed configuration applies to the next token.
			tokenManager.initialize(configStore.getTokenManagerConfig().getProperties(), null, null);
			TokenParams params = new TokenParams();
			params.setUsername(AdminProperties.get(ADMIN_USER));
			params.setClient(REFERER_CLIENT);
			// The client type is referer and its id is ADMIN_REFERER, which ties the token to that
			// referer.
			params.setId(ADMIN_REFERER);
			return tokenManager.generateToken(params).getToken();
		} catch (AGSSecurityException e) {
			throw new AdminException(e);
		}
	}
}
