package com.esri.arcgis.discovery.admin.security;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A permission on a resource of the site: whether a principal (a role) may perform an operation on it.
 */
public class Permission implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String principal;
  private final Rule rule;
  private final Resource resource;
  private final String operation;

  /**
   * All four fields are final, so a permission never changes once it is built.
   */
  public Permission(String principal, Rule rule, Resource resource, String operation) {
    this.principal = principal;
    this.rule = rule;
    this.resource = resource;
    this.operation = operation;
  }

  public String getPrincipal() {
    return principal;
  }

  public Rule getRule() {
    return rule;
  }

  public Resource getResource() {
    return resource;
  }

  public String getOperation() {
    return operation;
  }

  /**
   * Whether the principal is allowed.
   */
  public static class Rule implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean allowed;

    public Rule(boolean allowed) {
      this.allowed = allowed;
    }

    public JSONObject toJSON() {
      JSONObject json = new JSONObject();
      // Only the allowed flag goes into the JSON, under the key isAllowed.
      json.put("isAllowed", allowed);
      return json;
    }
  }

  /**
   * A resource, by its URL below the site's root (empty for the root).
   */
  public static class Resource implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String childURL;

    public Resource(String childURL) {
      this.childURL = childURL;
    }

    /** @return the URL below the root, null for the root itself */
    public String getChildURLAsNullIfRoot() {
      // Null and an empty URL both mean the root, and callers only ever see null for it.
      return childURL == null || childURL.isEmpty() ? null : childURL;
    }
  }
}
