/*
 * Records recently viewed listings in one SharedPreferences file that mixes three kinds of key. A
 * historynumber counter tracks the next slot, each info_id maps to the slot index it was given,
 * and slot keys "0", "1", ... hold listing JSON. addHistory appends to the next slot and drops the
 * one ten behind, and loadHistory reads the last ten slots back newest first. Favourite flags come
 * from a separate FavoriteStore over the LikeHistory file.
 */
package cn.com.torvefen.wanjiake.map.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import cn.com.torvefen.wanjiake.map.model.Listing;

public class ListingHistoryStore {
    private FavoriteStore favorites;

    private SharedPreferences prefs;

    // Store only the latest 10 listing of user's history
    private ArrayList<Listing> listings = new ArrayList<Listing>();

    private SharedPreferences.Editor editor;

    public ListingHistoryStore(Context context, String name) {

        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = prefs.edit();
        favorites = new FavoriteStore(context, "LikeHistory");
    }

    public int getHistoryNumber(){
            return prefs.getInt("historynumber", 0);
    }
    public int getIndexOf(String key){
        return prefs.getInt(key, -1);
    }

    public void setHistoryNumber(int historyNumber){
        editor.putInt("historynumber", historyNumber);
        editor.commit();
    }
    public void putInt(String key, int index){
        editor.putInt(key, index);
        editor.commit();
    }
    /**
     * The new slot is the current counter value. From slot 10 up, the slot ten below is removed
     * before the counter advances, so at most ten slots hold JSON. With the counter at 12, the
     * JSON goes under "12", "2" is removed and the counter becomes 13.
     */
    public void addHistory(String info_id, String json){
        // Acts only when info_id has no stored index yet.
        if(getIndexOf(info_id) == -1){


            int i = getHistoryNumber();
            putInt(info_id,i);

            if(i>=10){

                editor.putString(""+i,json);
                editor.commit();
                // getHistoryNumber still returns i here because the counter is advanced only on
                // the next line, so this removes slot i - 10.
                removeHistoryEntry("" + (getHistoryNumber()-10));
                setHistoryNumber(getHistoryNumber()+1);

            }else{

                editor.putString(""+i,json);
                editor.commit();
                setHistoryNumber(getHistoryNumber()+1);

            }
        }

    }
    public String getHistoryValue(String key){
        return prefs.getString(key,null);
    }
    public ArrayList<Listing> loadHistory() {
        this.listings.clear();

        // Reads slots counter-1 down to counter-10, stopping at slot 0. With the counter at 3 it
        // reads "2", "1" and "0"; with the counter at 0 it returns an empty list. Entries that
        // fail to parse are skipped, so fewer than ten may come back.
        for(int i = 1; (i<=10) && (getHistoryNumber()>0) && (getHistoryNumber()-i >= 0); i++){
            ScreenUtils.logLong(getHistoryNumber()+"////////////" + (getHistoryNumber()- i));
            try {
                JSONObject jsonObject = new JSONObject(getHistoryValue("" + (getHistoryNumber()-i)));

                Listing listing = new Listing();
                listing.setJson(jsonObject.toString());
                listing.setInfoId(jsonObject.getString("info_id"));
                listing.setFavorite(this.favorites.contains(listing.getInfoId()));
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


    public void removeHistoryEntry(String index){
        editor.remove(index);
        editor.commit();
    }

}
