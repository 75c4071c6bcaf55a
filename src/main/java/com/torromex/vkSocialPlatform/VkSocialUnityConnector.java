/*
 * Connects a Unity game to the VK social screen. init stores the host activity once, and
 * setBaseParameters parses a JSON string into a VkBaseInput that it hands to VkSocialManager. show
 * launches the manager's activity, and onActivityResult sends the manager's answer back to Unity
 * as JSON. getInstance returns null until init has run. setUnityCallback must be called before a
 * result arrives, because the game object and method names it sets are what UnitySendMessage uses.
 */
package com.torromex.vkSocialPlatform;

import android.app.Activity;
import android.content.Intent;

import com.torromex.vksociallibrary.model.VkBaseAnswer;
import com.torromex.vksociallibrary.model.VkBaseInput;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkSocialUnityConnector {

    private static VkSocialUnityConnector m_Instance;
    private Activity m_Activity;

    //for unity call
    private String m_GameObjectName;
    private String m_MethodName;


    /**
     * Request code given to showActivity, so the VK screen's result can be recognised when the
     * host forwards it to onActivityResult.
     */
    private static final int VK_SOCIAL_MANAGER_REQUEST_CODE = 38023;




    public static VkSocialUnityConnector getInstance(){
        return m_Instance;
    }

    public static void init(Activity activity){
        // Later init calls are ignored, so the activity from the first call is kept for every
        // show.
        if(m_Instance==null)
            m_Instance = new VkSocialUnityConnector(activity);
    }


    private VkSocialUnityConnector(Activity activity){
        m_Activity = activity;
    }

    public void setUnityCallback(String goName, String methodName){
        m_GameObjectName = goName;
        m_MethodName    = methodName;
    }

    public void setBaseParameters(String param){

        try {

            VkBaseInput input = new VkBaseInput();

            JSONObject o = new JSONObject(param);

            // Missing keys fall back to the opt defaults: "" for strings, false for booleans, NaN
            // for optDouble and 0 for optLong.
            input.setTypeMoney(o.optString("money_type"));

            input.setCropBackgroundImage(o.optBoolean("crop_bg_image"));

            input.setMoneyForConnect(o.optDouble("money_connect"));

            input.setMoneyForInviteFriend(o.optDouble("money_invite"));

            input.setMoneyForJoinGameGroup(o.optDouble("money_join_game_group"));


            input.setMoneyForShareOnWall(o.optDouble("money_share_on_wall"));

            input.setIdGameGroup(o.optLong("game_group_id"));

            input.setMessageShareOnWall(o.optString("message_share_on_wall"));

            input.setShareLinkPhoto(o.optString("share_link_photo"));



            // "other_groups" is optional; when it is absent, setOtherGroups is not called at all,
            // and any entry that isn't a number becomes 0 through optLong.
            JSONArray otherGroupsJson = o.optJSONArray("other_groups");

            if (otherGroupsJson != null) {
                long[] otherGroups = new long[otherGroupsJson.length()];
                for (int i=0;i<otherGroupsJson.length();i++){
                    otherGroups[i] = otherGroupsJson.optLong(i);
                }
                input.setOtherGroups(otherGroups);
            }

            VkSocialManager.getInstance().setVkBaseInput(input);


        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, so malformed JSON leaves the
            // manager's previous input unchanged.
            e.printStackTrace();
        }

    }

    public void show(){
        VkSocialManager.getInstance().showActivity(m_Activity, VK_SOCIAL_MANAGER_REQUEST_CODE);
    }

    public void onActivityResult (int requestCode, int resultCode, Intent data){

        // A null answer sends nothing to Unity.
        VkBaseAnswer answer = VkSocialManager.getInstance().onActivityResult(requestCode, resultCode, data);

        if(answer!=null){

            try {

                JSONObject ansJson = new JSONObject();

                // Only the coin count goes back, for example {"money_recieved":5}; the key
                // spelling is part of the message format.
                ansJson.put("money_recieved",answer.countCoins);

                UnityPlayer.UnitySendMessage(m_GameObjectName, m_MethodName, ansJson.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }


}
