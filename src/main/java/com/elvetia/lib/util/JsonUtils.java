/*
 * Helpers around String-to-Object maps. parseJson wraps a JSON string into a result map, and
 * errorResult builds a map holding only an Error. The typed getters read map entries and fall back
 * to a default on a null map, a missing key or a wrong type. toJson writes an Image's eye centre,
 * mouth top and face rectangle as a JSON object.
 */
package com.elvetia.lib.util;

import com.elvetia.lib.Error;
import com.elvetia.lib.face.Image;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

  @SuppressWarnings("unchecked")
  public static <T> T cast(Object object) {
    // The cast is unchecked here; a wrong target type fails with ClassCastException at the
    // caller's assignment instead.
    return (T) object;
  }

  /**
   * @param jsonStr to be parsed
   * @return the map always holds the raw string under rawJSONString; on success it holds the parsed
   *         object under jsonObject, on failure an Error under error.
   */
  public static Map<String, Object> parseJson(String jsonStr) {
    Map<String, Object> resultMap = new HashMap<>();
    try {
      resultMap.put("rawJSONString", jsonStr);
      resultMap.put("jsonObject", new JSONObject(jsonStr));
    } catch (JSONException e) {
      e.printStackTrace();
      Logger.error(e.getMessage());
      // On failure the map has no jsonObject key, so callers test for error before reading it.
      resultMap.put("error", new Error(Error.FOS_ERROR_BAD_JSON));
    }
    return resultMap;
  }

  public static Map<String, Object> errorResult(Error error) {
    Map<String, Object> resultMap = new HashMap<>();
    resultMap.put("error", error);
    return resultMap;
  }

  public static String getString(Map<String, Object> map, String key, String defaultValue) {
    if (map == null) {
      return defaultValue;
    }
    Object o = map.get(key);
    // An empty string counts as missing, so "" gives defaultValue just like null or a non-String.
    return (o instanceof String && ((String) o).length() != 0) ? (String) o : defaultValue;
  }

  public static int getInt(Map<String, Object> map, String key, int defaultValue) {
    if (map == null) {
      return defaultValue;
    }
    Object o = map.get(key);
    // Only an Integer matches: a Long, a Double or a numeric String under the key gives
    // defaultValue.
    return (o instanceof Integer) ? (Integer) o : defaultValue;
  }

  public static boolean getBoolean(Map<String, Object> map, String key, boolean defaultValue) {
    if (map == null) {
      return defaultValue;
    }
    Object o = map.get(key);
    // Only a Boolean matches; the String "true" gives defaultValue.
    return (o instanceof Boolean) ? (Boolean) o : defaultValue;
  }

  public static String toJson(Image image) {
    // Locale.US keeps the dot as decimal separator, and %f prints six decimals, so 1.5 becomes
    // 1.500000. eye_center and mouth_top need at least 2 entries and face_rect at least 4.
    return String.format(Locale.US,
        "{\"eye_center\":{\"x\":%f,\"y\":%f},\"mouth_top\":{\"x\":%f,\"y\":%f},\"face_rect\":{\"x\":%f,\"y\":%f,\"w\":%f,\"h\":%f}}",
        image.eye_center[0], image.eye_center[1],
        image.mouth_top[0], image.mouth_top[1],
        image.face_rect[0], image.face_rect[1], image.face_rect[2], image.face_rect[3]);
  }
}
