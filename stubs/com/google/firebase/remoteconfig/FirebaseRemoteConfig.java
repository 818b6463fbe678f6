/*
 * Stand-in for Firebase Remote Config (firebase-config isn't served here), with only the members
 * Dash calls. The config server is the JSON object file named by the system property
 * remoteconfig.file: fetchAndActivate reads it and makes its values the active ones. Getters read
 * the active value, else the default, else false, 0 or "".
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class FirebaseRemoteConfig {
  private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
  private final Map<String, Object> defaults = new HashMap<>();
  private volatile Map<String, Object> active = new HashMap<>();

  public static FirebaseRemoteConfig getInstance() { return INSTANCE; }

  public synchronized Task<Void> setDefaultsAsync(Map<String, Object> d) {
    defaults.clear(); defaults.putAll(d);
    return Tasks.forResult(null);
  }

  /** Every fetch reads the file, so the minimum interval has nothing to hold back here. */
  public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings s) {
    return Tasks.forResult(null);
  }

  public Task<Boolean> fetchAndActivate() {
    String f = System.getProperty("remoteconfig.file");
    if (f == null || !Files.exists(Paths.get(f))) return Tasks.forResult(false);
    try {
      JSONObject o = new JSONObject(new String(Files.readAllBytes(Paths.get(f)), StandardCharsets.UTF_8));
      Map<String, Object> m = new HashMap<>();
      for (Iterator<String> k = o.keys(); k.hasNext(); ) { String key = k.next(); m.put(key, o.get(key)); }
      active = m;
      return Tasks.forResult(true);
    } catch (Exception e) {
      return Tasks.forException(e);
    }
  }

  private synchronized Object value(String key) {
    Object v = active.get(key);
    return v != null ? v : defaults.get(key);
  }

  public boolean getBoolean(String key) {
    Object v = value(key);
    return Boolean.TRUE.equals(v) || "true".equals(v);
  }

  public long getLong(String key) {
    Object v = value(key);
    if (v instanceof Number) return ((Number) v).longValue();
    try { return Long.parseLong(String.valueOf(v).trim()); } catch (NumberFormatException e) { return 0; }
  }

  public String getString(String key) {
    Object v = value(key);
    return v == null ? "" : String.valueOf(v);
  }
}
