/*
 * Shows the game group followed by the other groups from the shared VkBaseInput, one row each,
 * using the JSON array that VkRequestHelper returns for their ids. When the user is logged in, a
 * row's join button joins the group directly, credits the reward and reloads so that the row turns
 * to joined. When not logged in, it hands the join to VkSocialActivity through a fragment event.
 * Tapping a row sends an OPEN_LINK event, and a failed load is passed to FragmentGroups.
 */
package com.torromex.vksociallibrary.controller.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.model.VkBaseInput;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.model.callback.CallbackVkResponse;
import com.torromex.vksociallibrary.model.helper.VkRequestHelper;
import com.torromex.vksociallibrary.view.fragment.FragmentGroups;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Список групп: сначала группа игры, потом остальные; имена берутся из VK.
 */

public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.GroupViewHolder> {

    private static final String LOG_TAG = GroupsAdapter.class.getSimpleName();

    private final FragmentGroups fragmentGroups;
    /**
     * Empty until the first answer, so the list starts with no rows.
     */
    private JSONArray groups = new JSONArray();

    public GroupsAdapter(FragmentGroups fragmentGroups) {
        this.fragmentGroups = fragmentGroups;
        reload();
    }

    //--------load
    /**
     * Загрузить группы заново.
     */
    public void reload() {
        VkBaseInput input = VkSocialManager.getInstance().getVkBaseInput();

        // Game group first: game group 111 with others [222, 333] gives [111, 222, 333].
        long[] groupIds = new long[input.getOtherGroups().length + 1];
        groupIds[0] = input.getIdGameGroup();
        System.arraycopy(input.getOtherGroups(), 0, groupIds, 1, input.getOtherGroups().length);

        VkRequestHelper.getInstance().getGroupsById(groupIds, new CallbackVkResponse<JSONArray>() {
            @Override
            public void onComplete(JSONArray callbackObject) {
                // The whole array is replaced, then every row is bound again.
                groups = callbackObject;
                notifyDataSetChanged();
            }

            @Override
            public void onError(VKError error) {
                Log.e(LOG_TAG, "fail load groups");
                // The screen may be gone by the time the answer comes.
                if (fragmentGroups.isAdded())
                    fragmentGroups.processProblemInternet();
            }
        });
    }

    //--------join
    private void joinInGroup(final long groupId) {
        // Checked before any request. The event stores the group id on the shared enum constant,
        // with opened false so that it counts as not yet handled.
        if (!VKSdk.isLoggedIn()) {
            // VkSocialActivity logs in first, then joins.
            VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.JOIN_GROUP_WITHOUT_LOG_IN.setObjects(groupId, false));
            return;
        }

        VkRequestHelper.getInstance().joinInGroup(groupId, new CallbackVkResponse<Integer>() {
            @Override
            public void onComplete(Integer callbackObject) {
                // VkStatisticManager pays only for the game group and only once, so joining
                // another group or joining again adds no coins.
                VkSocialManager.getInstance().getVkStatisticManager().setBonusJoinInGroup(groupId);
                // Reloading fetches is_member again, so the row switches to joined.
                reload();
            }

            @Override
            public void onError(VKError error) {
                // The failure is only logged, and the row stays enabled for another try.
                Log.e(LOG_TAG, "fail join group " + groupId);
            }
        });
    }

    //--------adapter
    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group, parent, false));
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        JSONObject group = groups.optJSONObject(position);
        // optLong and optInt give 0 for a missing field, so a group without is_member shows as not
        // joined.
        final long groupId = group.optLong("id");
        boolean member = group.optInt("is_member") == 1;

        holder.groupName.setText(group.optString("name"));

        holder.buttonJoin.setText(member ? R.string.joined : R.string.join);
        holder.buttonJoin.setEnabled(!member);
        // Listeners are set on every bind because holders are reused for other positions; each
        // listener captures its own groupId.
        holder.buttonJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinInGroup(groupId);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is the VK club page built from the group id.
                VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.OPEN_LINK.setObjects("https://vk.com/club" + groupId, false));
            }
        });
    }

    @Override
    public int getItemCount() {
        return groups.length();
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {

        //--------views
        final TextView groupName;
        final TextView buttonJoin;

        GroupViewHolder(View itemView) {
            super(itemView);
            groupName = itemView.findViewById(R.id.group_name);
            buttonJoin = itemView.findViewById(R.id.button_join);
        }
    }
}
