package org.zeroturnaround.javarebel.reporting.stats;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * Reads the used application servers kept in preferences: a JSON array of
 * {"name":..,"version":..} objects under {@value #PREF_USED_CONTAINERS}, most relevant first.
 */
public class UsedContainerManager {

  static final String PREF_USED_CONTAINERS = "used-containers";

  private final Preferences prefs;

  public UsedContainerManager(Preferences prefs) {
    this.prefs = prefs;
  }

  /** Empty when none are kept or the stored value cannot be read. */
  public UsedContainer[] getUsedContainers() {
    String value = prefs.get(PREF_USED_CONTAINERS);
    if (value == null) {
      return new UsedContainer[0];
    }
    try {
      // Malformed JSON or a value that is not an array gives an empty result.
      JSONArray array = new JSONArray(value);
      UsedContainer[] result = new UsedContainer[array.length()];
      for (int i = 0; i < result.length; i++) {
        // An element that is not an object throws JSONException, so the whole list reads as empty.
        JSONObject container = array.getJSONObject(i);
        // A missing name or version becomes null.
        result[i] = new UsedContainer(container.optString("name", null), container.optString("version", null));
      }
      return result;
    } catch (JSONException e) {
      return new UsedContainer[0];
    }
  }
}
