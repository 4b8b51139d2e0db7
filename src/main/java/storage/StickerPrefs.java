/*
 * Static typed wrappers over one private SharedPreferences file named StickerPrefs, so callers
 * passing any Context of the app share the same store. Getters return fixed defaults for absent
 * keys: null, 0, false and an empty set. Writers use apply, which updates the in-memory values at
 * once and writes to disk in the background.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class StickerPrefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("StickerPrefs", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        // Because 0 is the default, a stored 0 cannot be told apart from a key that was never
        // written.
        return prefs(context).getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    // A copy: the set that SharedPreferences hands out must not be changed
    public static Set<String> getStringSet(Context context, String key) {
        return new HashSet<>(prefs(context).getStringSet(key, new HashSet<>()));
    }

    public static void putStringSet(Context context, String key, Set<String> value) {
        prefs(context).edit().putStringSet(key, value).apply();
    }
}
