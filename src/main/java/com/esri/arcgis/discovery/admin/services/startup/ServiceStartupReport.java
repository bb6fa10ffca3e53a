/*
 * Holds the outcome of starting one service on one machine: a state, a message and a numeric code.
 * Until set, these are UNKNOWN, null and 0. It converts to and from a JSON object with the keys
 * "state", "message" and "code", and toString gives a single readable line.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import org.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

public class ServiceStartupReport
{
  protected FQServiceName fqsn = null;
  protected String machineName = null;
  public static final String STATE = "state";
  public static final String MESSAGE = "message";
  public static final String CODE = "code";
  private String message = null;
  private int code = 0;
  private ServiceStartupState state = ServiceStartupState.UNKNOWN;
  /**
   * Indexed lookup of literals: indexes 4, 7, 8 and 12 are "state", 5 and 11 are "message", 6 and
   * 10 are "code", and 9 is the object name used in errors.
   */
  private static final String[] strings = {", machine: ", ", state: ", ", message: ", "Service: ", "state", "message", "code", "state", "state", "ServiceStartupReport", "code", "message", "state"};

  public ServiceStartupReport(FQServiceName fqsn, String machineName)
  {
    this.fqsn = fqsn;
    this.machineName = machineName;
  }

  public void putState(ServiceStartupState serviceState) {
    this.state = serviceState;
  }

  public ServiceStartupState getState() {
    return this.state;
  }

  public FQServiceName getFQServiceName() {
    return this.fqsn;
  }

  public String getMachineName() {
    return this.machineName;
  }

  public String getMessage() {
    return this.message;
  }

  public void putMessage(String msg) {
    this.message = msg;
  }

  public int getCode() {
    return this.code;
  }

  public void putCode(int code) {
    this.code = code;
  }

  public void fromJSON(JSONObject jsonObj) throws AdminException {
    Args.checkForNull(new Object[] { jsonObj });
    // isNull is true for both an absent key and a JSON null; the error names the "state" attribute
    // and "ServiceStartupReport".
    if (jsonObj.isNull(strings[4]))
    {
      throw new AdminException(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(strings[8], strings[9]).message());
    }

    // valueOf needs an exact, case-sensitive enum constant name and throws
    // IllegalArgumentException otherwise.
    this.state = ServiceStartupState.valueOf(jsonObj.getString(strings[7]));
    // Missing values fall back to "" for message and 0 for code.
    this.message = jsonObj.optString(strings[5]);
    this.code = jsonObj.optInt(strings[6]);
  }

  public JSONObject toJSON()
  {
    return toJSONEx(true);
  }

  /**
   * Code is written as a string, for example 500 becomes "500"; with org.json, putting a null
   * message leaves the "message" key out.
   */
  public JSONObject toJSONEx(boolean showCode) {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put(strings[12], String.valueOf(this.state));
    jsonObject.put(strings[11], this.message);
    if (showCode) {
      jsonObject.put(strings[10], String.valueOf(this.code));
    }
    return jsonObject;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    // Produces, for example, "Service: <fqsn>, machine: m1, state: STARTED, message: null" when no
    // message was set.
    sb.append(strings[3]).append(this.fqsn.toString()).append(strings[0]).append(this.machineName).append(strings[1]).append(String.valueOf(this.state)).append(strings[2]).append(this.message);
    return sb.toString();
  }
}
