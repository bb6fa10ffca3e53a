package com.esri.arcgis.discovery.util;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversions between JSON arrays and strings, and between values and the JSON form in which the machines of a
 * site send them to each other.
 */
public class JSONUtil {

  /** @return the array's values as text, joined by the separator */
  public static String formatArray(JSONArray array, String separator) {
    List<String> values = new ArrayList<String>();
    for (int i = 0; i < array.length(); i++) {
      // Non-string values are written as their text. An empty array gives "".
      values.add(array.optString(i));
    }
    return String.join(separator, values);
  }

  /** @return a JSON array of the strings, in order */
  public static JSONArray toStringJsonArray(Collection<String> strings) {
    return new JSONArray(strings);
  }

  /** @return the array's values as strings, in order */
  public static List<String> fromStringJsonArray(JSONArray array) {
    List<String> strings = new ArrayList<String>();
    for (int i = 0; i < array.length(); i++) {
      strings.add(array.getString(i));
    }
    return strings;
  }

  /**
   * @return the JSON form of a value: null, text, numbers and booleans as they are, an enum by its name, a
   *         collection as a JSON array, any other object by its class's static <code>toJSON(value)</code>
   *         or its own <code>toJson()</code> or <code>toJSON()</code>
   */
  public static Object toJSONValue(Object value) throws Exception {
    if (value == null) {
      return JSONObject.NULL;
    }
    if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof JSONObject) {
      return value;
    }
    if (value instanceof Enum) {
      // Uses name(), not toString(), so that fromJSONValue's Enum.valueOf can read it back.
      return ((Enum<?>) value).name();
    }
    if (value instanceof Collection) {
      JSONArray array = new JSONArray();
      for (Object element : (Collection<?>) value) {
        // Null elements become JSONObject.NULL through the recursion.
        array.put(toJSONValue(element));
      }
      return array;
    }
    try {
      // The parameter type must be exactly the runtime class, and the method must be public and
      // static.
      return value.getClass().getMethod("toJSON", value.getClass()).invoke(null, value);
    } catch (NoSuchMethodException e) {
      for (Method method : value.getClass().getMethods()) {
        // Any capitalisation matches. When several methods match, the first in getMethods order
        // wins.
        if (method.getName().equalsIgnoreCase("toJson") && method.getParameterTypes().length == 0) {
          return method.invoke(value);
        }
      }
      // Rethrows the failed static lookup when no instance method matches either.
      throw e;
    }
  }

  /**
   * @return the value of the given type (a class, or a list of one) read from the JSON form of
   *         {@link #toJSONValue(Object)}: an object by its class's static <code>fromJSONString(String)</code> or
   *         <code>fromJson(JSONObject)</code>
   */
  public static Object fromJSONValue(Object json, Type type) throws Exception {
    // The type must be a Class or a ParameterizedType; anything else throws ClassCastException.
    Class<?> c = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
    if (json == null || json == JSONObject.NULL) {
      return null;
    }
    if (c.isEnum()) {
      // json must be the constant's name; an unknown name throws IllegalArgumentException.
      return Enum.valueOf(c.asSubclass(Enum.class), (String) json);
    }
    if (c.isPrimitive() || c == Boolean.class || c == String.class || c == JSONObject.class) {
      // Returned as parsed, with no numeric conversion to the declared type.
      return json;
    }
    if (Collection.class.isAssignableFrom(c)) {
      JSONArray array = (JSONArray) json;
      // A raw collection type fails here, because the element type is needed. The result is always
      // an ArrayList.
      Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
      List<Object> values = new ArrayList<Object>();
      for (int i = 0; i < array.length(); i++) {
        values.add(fromJSONValue(array.get(i), element));
      }
      return values;
    }
    try {
      // fromJSONString, given the JSON text, is tried before fromJson.
      return c.getMethod("fromJSONString", String.class).invoke(null, json.toString());
    } catch (NoSuchMethodException e) {
      return c.getMethod("fromJson", JSONObject.class).invoke(null, json);
    }
  }
}
