package com.esri.arcgis.discovery.admin;

import org.json.JSONObject;

/**
 * The status of a resource: the state it is configured to be in and the state it is really in.
 */
public class Status {

  private State configuredState;
  private State realTimeState;

  public void setConfiguredState(State configuredState) {
    this.configuredState = configuredState;
  }

  public void setRealTimeState(State realTimeState) {
    this.realTimeState = realTimeState;
  }

  public State getRealTimeState() {
    return realTimeState;
  }

  /**
   * @param status the status, may be null
   * @return the JSON form of the status, null for a null status
   */
  public static JSONObject toJSON(Status status) {
    // A null status gives null rather than an empty object.
    if (status == null) {
      return null;
    }
    JSONObject json = new JSONObject();
    // putOpt skips null values, so an unset state leaves its key out.
    json.putOpt("configuredState", status.configuredState);
    json.putOpt("realTimeState", status.realTimeState);
    return json;
  }
}
