/*
 * Keeps favourite listings as JSON strings in a SharedPreferences file, one per key. addFavorite
 * and removeFavorite each write and commit a single key, and contains tests whether a key is
 * present. loadListings parses every stored entry back into Listing objects and returns the
 * store's own list, which it clears and refills on each call.
 */
package cn.com.torvefen.wanjiake.map.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import cn.com.torvefen.wanjiake.map.model.Listing;

public class FavoriteStore {


    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private ArrayList<Listing> listings = new ArrayList<Listing>();


    public FavoriteStore(Context context, String name) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.editor = prefs.edit();

    }

    public ArrayList<Listing> loadListings() {
        this.listings.clear();
        Map<String, ?> favoritesMap = prefs.getAll();
        Set<String> keys = favoritesMap.keySet();
        for (String key : keys) {
            try {
                // An entry is skipped whole if its value is not valid JSON or it lacks info_id,
                // Latitude, Longitude, Address, Photo, MlsNumber or Price. Bathrooms, bedrooms and
                // interior size are optional and stay null when absent.
                JSONObject jsonObject = new JSONObject(favoritesMap.get(key).toString());

                Listing listing = new Listing();
                listing.setJson(jsonObject.toString());
                listing.setInfoId(jsonObject.getString("info_id"));
                // The flag is true when this same file holds a key equal to the listing's info_id,
                // so it holds for entries saved under their info_id.
                listing.setFavorite(contains(listing.getInfoId()));


                listing.setLatitude((float) jsonObject.getDouble("Latitude"));
                listing.setLongitude((float) jsonObject.getDouble("Longitude"));
                listing.setAddress(jsonObject.getString("Address"));
                listing.setPhoto("http://cdn.example/" + jsonObject.getString("Photo"));
                listing.setMlsNumber(jsonObject.getString("MlsNumber"));
                listing.setPrice(jsonObject.getString("Price"));
                try {
                    listing.setBathrooms(jsonObject.getString("BathroomTotal"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    listing.setBedrooms(jsonObject.getString("Bedrooms"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    listing.setInteriorSize(jsonObject.getString("SizeInterior"));
                } catch (JSONException e) {

                }
                this.listings.add(listing);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this.listings;
    }

    public void removeFavorite(String key) {
        editor.remove(key);
        editor.commit();
    }

    public void addFavorite(String key, String json) {
        editor.putString(key, json);
        editor.commit();
    }

    /**
     * True only if the key holds a string value, since getString with a null default returns null
     * for a missing key.
     */
    public boolean contains(String key) {
        return prefs.getString(key, null) != null;
    }
}
