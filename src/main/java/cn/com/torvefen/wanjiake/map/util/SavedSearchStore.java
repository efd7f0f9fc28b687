/*
 * Saves property searches as JSON strings in a SharedPreferences file under caller-chosen keys,
 * and loads them back as SavedSearch objects ordered by save time. put and remove each commit one
 * key. loadSearches clears and refills the store's own list on each call.
 */
package cn.com.torvefen.wanjiake.map.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import cn.com.torvefen.wanjiake.map.model.SavedSearch;

public class SavedSearchStore {
    ArrayList<SavedSearch> searches = new ArrayList<>();
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public SavedSearchStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public ArrayList<SavedSearch> loadSearches() {
        this.searches.clear();
        Map<String, ?> savedSearchMap = prefs.getAll();
        Set<String> keys = savedSearchMap.keySet();
        for (String key : keys) {
            try {
                // Every field read below is required; a missing or mistyped one, such as a
                // non-numeric bedNumbers, throws, and that entry is skipped while the rest still
                // load. The prefs key is kept on the search so it can later be passed to remove.
                JSONObject jsonObject = new JSONObject(savedSearchMap.get(key).toString());
                SavedSearch search = new SavedSearch();
                search.setKey(key);
                search.setType(jsonObject.getString("Type"));
                search.setPriceMax(jsonObject.getString("price_max"));
                search.setPriceMin(jsonObject.getString("price_min"));
                search.setBathrooms(jsonObject.getInt("bathsNumbers"));
                search.setBedrooms(jsonObject.getInt("bedNumbers"));
                search.setSaveTime(jsonObject.getLong("savetime"));
                search.setMaxYear(jsonObject.getInt("maxYear"));
                search.setMaxMonth(jsonObject.getInt("maxMonth"));
                search.setMaxDay(jsonObject.getInt("maxDay"));
                search.setMinYear(jsonObject.getInt("minYear"));
                search.setMinMonth(jsonObject.getInt("minMonth"));
                search.setMinDay(jsonObject.getInt("minDay"));
                int size = searches.size();
                // The new search goes before the first existing one with an older save time, or at
                // the end if there is none. With saved times [300, 100], a new 200 goes to index
                // 1, giving [300, 200, 100]. Equal times keep load order because the test is
                // strict.
                for (int j = 0; j <= size; j++) { // sorted by save time, newest first
                    if (j == searches.size()) {
                        this.searches.add(search);
                        break;
                    } else if (search.getSaveTime() > searches.get(j).getSaveTime()) {
                        this.searches.add(j, search);
                        break;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this.searches;
    }


    public void remove(String key) {
        editor.remove(key);
        editor.commit();
    }

    public void put(String key, String json) {
        ScreenUtils.logLong("key=" + key);
        editor.putString(key, json);
        editor.commit();
    }


}
