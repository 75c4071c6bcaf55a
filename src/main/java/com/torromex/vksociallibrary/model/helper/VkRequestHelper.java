/*
 * Wraps a handful of VK API methods behind a lazily created singleton so callers get typed results
 * through CallbackVkResponse. Each public method builds a VKRequest and passes it to execute
 * together with an anonymous Parser that knows how to read that method's JSON. On success, execute
 * hands the raw JSON to Parser.complete, which either delivers the parsed value to onComplete or
 * reports VK_JSON_FAILED. On an SDK error, the parser is bypassed and the same VKError goes
 * straight to the callback. getFriends chains two requests, so its callback fires only after both
 * have finished or one has failed.
 */
package com.torromex.vksociallibrary.model.helper;

import android.util.Log;

import com.torromex.vksociallibrary.model.callback.CallbackVkResponse;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Запросы к VK API. Ответ приходит в CallbackVkResponse в главном потоке.
 */

public class VkRequestHelper {

    private static final String LOG_TAG = VkRequestHelper.class.getSimpleName();

    /**
     * Created on the first getInstance call; TestHost.reset nulls it between tests, so the next
     * call builds a fresh helper.
     */
    private static VkRequestHelper instance;

    public static VkRequestHelper getInstance() {
        if (instance == null)
            instance = new VkRequestHelper();
        return instance;
    }

    private VkRequestHelper() {
    }

    //--------groups
    /**
     * Вступить в группу.
     */
    public void joinInGroup(long groupId, CallbackVkResponse<Integer> callback) {
        execute(new VKRequest("groups.join", VKParameters.from("group_id", groupId)), new Parser<Integer>(callback) {
            @Override
            Integer parse(JSONObject json) throws JSONException {
                // groups.join answers with a bare integer under "response".
                return json.getInt("response");
            }
        });
    }

    /**
     * Группы по id, в том же порядке: объекты с id, name и is_member.
     */
    public void getGroupsById(long[] groupIds, CallbackVkResponse<JSONArray> callback) {
        // Joins the ids with commas: {5, 7, 9} becomes "5,7,9"; the comma is skipped while the
        // builder is still empty, and an empty array sends an empty string.
        StringBuilder ids = new StringBuilder();
        for (long id : groupIds)
            ids.append(ids.length() == 0 ? "" : ",").append(id);

        execute(new VKRequest("groups.getById", VKParameters.from("group_ids", ids.toString())), new Parser<JSONArray>(callback) {
            @Override
            JSONArray parse(JSONObject json) throws JSONException {
                return json.getJSONArray("response");
            }
        });
    }

    //--------friends
    /**
     * Id друзей, которые играют в игру.
     */
    public void getFriendsInApp(CallbackVkResponse<Long[]> callback) {
        execute(new VKRequest("friends.getAppUsers"), new Parser<Long[]>(callback) {
            @Override
            Long[] parse(JSONObject json) throws JSONException {
                JSONArray response = json.getJSONArray("response");
                // Sized from the response; an entry that isn't a number makes getLong throw
                // JSONException, which Parser.complete turns into VK_JSON_FAILED.
                Long[] ids = new Long[response.length()];
                for (int i = 0; i < ids.length; i++)
                    ids[i] = response.getLong(i);
                return ids;
            }
        });
    }

    /**
     * Друзья с именами (id, first_name, last_name).
     * @param inApp true: только играющие в игру; false: только не играющие.
     */
    public void getFriends(final boolean inApp, final CallbackVkResponse<List<JSONObject>> callback) {
        // The app-user ids are fetched first because the friend list is split against them; if
        // this first request fails, its error is forwarded and friends.get is never sent.
        getFriendsInApp(new CallbackVkResponse<Long[]>() {
            @Override
            public void onComplete(Long[] callbackObject) {
                final List<Long> idsInApp = Arrays.asList(callbackObject);

                execute(new VKRequest("friends.get", VKParameters.from("fields", "domain")), new Parser<List<JSONObject>>(callback) {
                    @Override
                    List<JSONObject> parse(JSONObject json) throws JSONException {
                        JSONArray items = json.getJSONObject("response").getJSONArray("items");
                        List<JSONObject> friends = new ArrayList<>();
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject friend = items.getJSONObject(i);
                            // Keeps a friend only when membership matches the flag: with app users
                            // [3] and friends 3 and 4, inApp true keeps 3 and inApp false keeps 4;
                            // contains compares boxed Long values with equals.
                            if (idsInApp.contains(friend.getLong("id")) == inApp)
                                friends.add(friend);
                        }
                        return friends;
                    }
                });
            }

            @Override
            public void onError(VKError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Пригласить друга в игру.
     */
    public void inviteFriend(long userId, String text, CallbackVkResponse<Integer> callback) {
        // The "invite" type makes apps.sendRequest send an app invitation to that user.
        execute(new VKRequest("apps.sendRequest", VKParameters.from("user_id", userId, "text", text, "type", "invite")), new Parser<Integer>(callback) {
            @Override
            Integer parse(JSONObject json) throws JSONException {
                return json.getInt("response");
            }
        });
    }

    //--------wall
    /**
     * Пост на стене пользователя.
     * @param attachments Ссылка, прикреплённая к посту.
     */
    public void postOnWall(String message, String attachments, CallbackVkResponse<Integer> callback) {
        execute(new VKRequest("wall.post", VKParameters.from("message", message, "attachments", attachments)), new Parser<Integer>(callback) {
            @Override
            Integer parse(JSONObject json) throws JSONException {
                // wall.post answers with an object, and only its post_id is passed on.
                return json.getJSONObject("response").getInt("post_id");
            }
        });
    }

    //--------execute
    private void execute(final VKRequest request, final Parser<?> parser) {
        // Every request ends in its Parser: success passes the raw JSON on, and failure logs the
        // method name and gives the VKError to the parser's callback unchanged.
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                parser.complete(response.json);
            }

            @Override
            public void onError(VKError error) {
                Log.e(LOG_TAG, request.methodName + " failed: " + error);
                parser.callback.onError(error);
            }
        });
    }

    /**
     * Разбирает ответ VK в результат для callback.
     */
    private abstract static class Parser<T> {

        /**
         * The one callback reached by both the SDK-error path in execute and the parse-error path
         * in complete.
         */
        final CallbackVkResponse<T> callback;

        Parser(CallbackVkResponse<T> callback) {
            this.callback = callback;
        }

        abstract T parse(JSONObject json) throws JSONException;

        void complete(JSONObject json) {
            T result;
            try {
                // Parsing happens inside the try, but onComplete is called after it, so a
                // JSONException thrown by the caller's own code is not mistaken for a bad answer.
                result = parse(json);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "bad answer: " + json, e);
                // Parse failures are reported as a VKError so callers handle a single error type.
                callback.onError(new VKError(VKError.VK_JSON_FAILED));
                return;
            }
            callback.onComplete(result);
        }
    }
}
