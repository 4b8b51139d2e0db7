package online.galmerel;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/** Saves a map of strings as JSON under a key; the context is touched only in get and put. */
public class PreferenceStore {
    private final Context context;
    private final String name;

    public PreferenceStore(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public HashMap get(String key) {
        HashMap<String, String> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(prefs().getString(key, "{}"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String pack = keys.next();
                map.put(pack, json.getString(pack));
            }
        } catch (JSONException e) {
            // nothing readable saved: an empty map
        }
        return map;
    }

    public void put(String key, HashMap map) {
        prefs().edit().putString(key, new JSONObject(map).toString()).apply();
    }
}
