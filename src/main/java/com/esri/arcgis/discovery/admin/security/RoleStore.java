package com.esri.arcgis.discovery.admin.security;

/**
 * A store of the site's roles, handed to the {@link TokenManager} beside the {@link UserStore}.
 */
public interface RoleStore {
}
