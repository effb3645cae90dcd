/*
 * Wraps the private SharedPreferences file "LITE" with static typed getters and setters, and keeps
 * a list of previously connected servers as one JSON array string under a single key. Each call
 * opens the file again from the given Context, so the class holds no state of its own. Each writer
 * removes the key, puts the new value and commits, so the value can be read back as soon as the
 * call returns.
 */
package app.debug;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreferenceStore {
    /**
     * Adds the server only if no stored entry has the same NAME and IP pair; for example, an entry
     * with the same NAME but a different IP is still added. The whole list is read, extended and
     * written back.
     */
    public static void addPrevConnectedServer(Context context, JSONObject server) {
        JSONArray servers = getPrevConnectedServers(context);

        for (int i = 0; i < servers.length(); i++) {

            try {
                JSONObject obj = servers.getJSONObject(i);

                if (obj.getString("NAME").equals(server.getString("NAME"))
                        && obj.getString("IP").equals(server.getString("IP"))) {
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        servers.put(server);

        putJsonArray(context, "PREV_CONNECTED_SERVER", servers);
    }

    public static void clearPrevConnectedServer(Context context) {
        // Writing a null string under the key removes it, so later reads fall back to an empty
        // array.
        putString(context, "PREV_CONNECTED_SERVER", null);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        SharedPreferences sp = context.getSharedPreferences("LITE", Context.MODE_PRIVATE);

        return sp.getBoolean(key, def);
    }

    public static String getAccessUrl(Context context) {
        return "https://" + getString(context, "ACCESS_URL", "server.example");
    }

    public static int getInt(Context context, String key, int def) {
        SharedPreferences sp = context.getSharedPreferences("LITE", Context.MODE_PRIVATE);

        return sp.getInt(key, def);
    }

    public static JSONArray getJsonArray(Context context, String key) {
        try {
            // The default is the text of an empty array, so a missing key parses to an empty list.
            // A stored string that is not a valid JSON array lands in the catch and also yields an
            // empty array.
            String value = getString(context, key, new JSONArray().toString());
            return new JSONArray(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    public static long getLong(Context context, String key, long def) {
        SharedPreferences sp = context.getSharedPreferences("LITE", Context.MODE_PRIVATE);

        return sp.getLong(key, def);
    }


    /**
     * Entries are JSONObjects compared by their NAME and IP strings. The result is freshly parsed,
     * so changes to it are not saved until putJsonArray is called.
     */
    public static JSONArray getPrevConnectedServers(Context context) {
        return getJsonArray(context, "PREV_CONNECTED_SERVER");
    }

    public static String getString(Context context, String key, String def) {
        SharedPreferences sp = context.getSharedPreferences("LITE", Context.MODE_PRIVATE);

        return sp.getString(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences("LITE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.putBoolean(key, value);
        editor.commit();
        editor.apply();
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences sp = context.getSharedPreferences("LITE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.putInt(key, value);
        editor.commit();
        editor.apply();
    }

    public static void putJsonArray(Context context, String key, JSONArray array) {
        try {
            // Stores the array's JSON text, which getJsonArray parses back into an array.
            putString(context, key, array.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences sp = context.getSharedPreferences("LITE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.putLong(key, value);
        editor.commit();
        editor.apply();
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences("LITE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.putString(key, value);
        editor.commit();
        editor.apply();
    }
}
