/*
 * Persists agents as JSON strings in a SharedPreferences file and rebuilds Agent objects from
 * them. put and remove each write one key and commit at once. loadAgents reads every entry back,
 * parsing required and optional fields, and returns the store's own list, which it clears and
 * refills on each call.
 */
package cn.com.torvefen.wanjiake.map.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.com.torvefen.wanjiake.map.model.Agent;

/**
 * Agents stored as JSON strings in a private SharedPreferences file of the given name, one entry per
 * key.
 */
public class AgentStore {
    private ArrayList<Agent> agents=new ArrayList<>();
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    public AgentStore(Context context, String name){
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        editor=prefs.edit();
    }
    public String getValue(String key){
        return prefs.getString(key,null);
    }
    public ArrayList<Agent> loadAgents(){
        this.agents.clear();
        Map<String, ?> agentsMap = prefs.getAll();
        Set<String> keys =agentsMap.keySet();
        for (String key : keys) {
            try {
                // An entry is skipped whole, with no agent added, if its value is not valid JSON
                // or it lacks IndividualID, Name, Logo, or an Organization object with Name and
                // OrganizationID. Other entries still load.
                JSONObject jsonObject = new JSONObject(agentsMap.get(key).toString());
                Agent agent =new Agent();
                agent.setJson(jsonObject.toString());
                agent.setIndividualId(jsonObject.getString("IndividualID"));
                agent.setName(jsonObject.getString("Name"));
                agent.setOrganizationName(jsonObject.getJSONObject("Organization").getString("Name"));
                agent.setOrganizationId(jsonObject.getJSONObject("Organization").getString("OrganizationID"));
                // Logo is stored as a file name and joined onto a fixed URL prefix.
                agent.setLogo("http://cdn.example/"+jsonObject.getString("Logo"));
                try{
                    // Position is optional; when it is absent the agent keeps its empty-string
                    // default.
                    agent.setPosition(jsonObject.getString("Position"));

                }catch(JSONException e){
                    e.printStackTrace();
                }
                try{
                    // Takes the first phone whose PhoneTypeId is 1; if none matches or Phones is
                    // missing, phone number and area code stay null. A parse failure inside the
                    // array ends the search, but the agent is still added.
                    JSONArray phones=jsonObject.getJSONArray("Phones");
                    for(int i=0;i<phones.length();i++){
                        if(phones.getJSONObject(i).getInt("PhoneTypeId")==1){
                            agent.setPhoneNumber(phones.getJSONObject(i).getString("PhoneNumber"));
                            agent.setAreaCode(phones.getJSONObject(i).getString("AreaCode"));
                            break;
                        }
                    }

                }catch(JSONException e){
                    e.printStackTrace();
                }
                this.agents.add(agent);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this.agents;
    }
    public void put(String key, String json){
        editor.putString(key,json);
        editor.commit();
    }
    public void remove(String key){
        editor.remove(key);
        editor.commit();
    }
}
