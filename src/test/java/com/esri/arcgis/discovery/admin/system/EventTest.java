/*
 * Builds one fully populated Event, serializes it inside an array, and checks each field of the
 * first object under the EVENTS key.
 */
package com.esri.arcgis.discovery.admin.system;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class EventTest {

  @Test
  void eventsBecomeJsonArray() {
    Event event = new Event();
    Date date = new Date(0);
    event.setPublishedDate(date);
    event.setTitle(Event.EVENT_CLUSTER_CREATED);
    event.setDescription("cluster default created");
    event.setAuthor("admin");
    event.setLink("http://localhost/clusters/default");
    JSONObject json = Event.toJSON(new Event[] {event}).getJSONArray(Event.EVENTS).getJSONObject(0);
    assertEquals(Event.EVENT_CLUSTER_CREATED, json.getString(Event.TITLE));
    assertEquals("cluster default created", json.getString(Event.DESCRIPTION));
    assertEquals("admin", json.getString(Event.AUTHOR));
    // The date is written in its Date.toString() form, which depends on the default time zone, so
    // the test compares against that form rather than a fixed string.
    assertEquals(date.toString(), json.getString(Event.PUBLISHED_DATE));
    assertEquals("http://localhost/clusters/default", json.getString(Event.LINK));
    // An event with no published date gives an empty string for that field, not a missing key.
    assertEquals("", Event.toJSON(new Event[] {new Event()}).getJSONArray(Event.EVENTS).getJSONObject(0)
        .getString(Event.PUBLISHED_DATE));
  }
}
