/*
 * Holds one event's published date, title, description, link and author, and turns a single event
 * or an array of events into JSON objects. The JSON key names are not literals: a static
 * initializer builds them once at class load into keyNames, and both toJSON methods index into
 * that table. The array form reuses the single-event form for each element and wraps the results
 * in a JSONArray under one more key.
 */
package com.esri.arcgis.discovery.admin.system;

import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.Date;

public class Event {

  /**
   * Filled once by the static block below; index 0 to 4 are used as per-field keys in
   * toJSON(Event) and index 5 as the wrapper key in toJSON(Event[]).
   */
  private static final String[] keyNames;

  // Decodes the XOR-masked JSON key names.
  static {
    String[] encoded = new String[] {"4(L[\\", "$$KTK)1L^V.", "!4L_V2", "04Z[P3)]S}!5]", ",(V\\", "%7]YM3"};
    String[] decoded = new String[encoded.length];
    // Each character is XORed with a key chosen by its position modulo 5, so the five keys repeat
    // every five characters; for example, positions 0 and 5 both use 64.
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      int position = 0;
      do {
        int key;
        switch (position % 5) {
          case 0:
            key = 64;
            break;
          case 1:
            key = 65;
            break;
          case 2:
            key = 56;
            break;
          case 3:
            key = 55;
            break;
          default:
            key = 57;
            break;
        }
        chars[position] = (char) (chars[position] ^ key);
        position++;
      } while (position < chars.length);
      // Interning makes each name the shared canonical String instance for its value.
      decoded[index] = new String(chars).intern();
    }
    keyNames = decoded;
  }

  public static final String EVENT = "event";
  public static final String PUBLISHED_DATE = "publishedDate";
  public static final String TITLE = "title";
  public static final String DESCRIPTION = "description";
  public static final String LINK = "link";
  public static final String AUTHOR = "author";

  public static final String EVENT_MACHINE_CONFIG = "Machine Configured";
  public static final String EVENT_MACHINE_REG = "Machine Registered";
  public static final String EVENT_MACHINE_UNREG = "Machine Unregistered";
  public static final String EVENT_MACHINE_EDITED = "Machine Configuration Edited";
  public static final String EVENT_CLUSTER_CREATED = "Cluster Created";
  public static final String EVENT_CLUSTER_UPDATED = "Cluster Updated";
  public static final String EVENT_CLUSTER_STARTED = "Cluster Started";
  public static final String EVENT_CLUSTER_STOPPED = "Cluster Stopped";
  public static final String EVENT_CLUSTER_DELETED = "Cluster Deleted";
  public static final String EVENT_FOLDER_CREATED = "Folder Created";
  public static final String EVENT_FOLDER_DELETED = "Folder Deleted";
  public static final String EVENT_SERVICE_CREATED = "Service Created";
  public static final String EVENT_SERVICE_DELETED = "Service Deleted";
  public static final String EVENT_SERVICE_STARTED = "Service Started";
  public static final String EVENT_SERVICE_STOPPED = "Service Stopped";
  public static final String EVENT_SERVICE_EDITED = "Service Edited";
  public static final String EVENT_DIRECTORY_REG = "Directory Registered";
  public static final String EVENT_DIRECTORY_UNREG = "Directory Unregistered";
  public static final String EVENT_DATA_UPLOADED = "Data Item Uploaded";
  public static final String EVENT_DATA_DELETED = "Data Item Deleted";

  public static final String EVENTS = "events";

  private Date publishedDate;
  private String title;
  private String description;
  private String link;
  private String author;

  /*
   * Constructs event.
   */
  public Event() {
    super();
    // Every text field starts as an empty string and the date as null, so an event serialized
    // without any setter calls yields empty strings rather than nulls.
    publishedDate = null;
    title = "";
    description = "";
    link = "";
    author = "";
  }

  public Date getPublishedDate() {
    return publishedDate;
  }

  public void setPublishedDate(Date publishedDate) {
    this.publishedDate = publishedDate;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getLink() {
    return link;
  }

  public void setLink(String link) {
    this.link = link;
  }

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  /**
  * Converts specified event to JSONObject.
  *
  * @param event Event
  * @return JSONObject
  */
  public static JSONObject toJSON(Event event) {
    // The event is wrapped in a one-element array because Args.checkForNull takes an Object array.
    Args.checkForNull(new Object[] {event});

    JSONObject jsonEvent = new JSONObject();
    // A null date is written as an empty string; otherwise Date.toString supplies the text, so the
    // output carries the JVM's default time zone format and not a numeric timestamp.
    jsonEvent.put(keyNames[3], event.getPublishedDate() != null ? event.getPublishedDate().toString() : "");
    jsonEvent.put(keyNames[2], event.getAuthor());
    jsonEvent.put(keyNames[0], event.getTitle());
    jsonEvent.put(keyNames[1], event.getDescription());
    jsonEvent.put(keyNames[4], event.getLink());
    return jsonEvent;
  }

  /**
   * Converts specified events to JSONObject.
   *
   * @param events Event[]
   * @return JSONObject
   */
  public static JSONObject toJSON(Event[] events) {
    // The cast hands the events array itself over as the Object array argument, instead of
    // wrapping it as a single element.
    Args.checkForNull((Object[]) events);

    JSONObject jsonEvents = new JSONObject();
    JSONArray array = new JSONArray();
    // Elements are converted in array order, so the JSONArray keeps the caller's ordering; an
    // empty input array gives an empty JSONArray.
    for (Event event : events) {
      array.put(Event.toJSON(event));
    }
    jsonEvents.put(keyNames[5], array);
    return jsonEvents;
  }

}
