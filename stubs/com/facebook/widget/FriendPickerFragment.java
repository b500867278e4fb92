// Stand-in for the Facebook SDK 3 FriendPickerFragment: lists the friends the local account file gives (path "<user>/friends").
package com.facebook.widget;

import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches "<userId>/friends", or "me/friends", with a blocking request on the calling thread,
 * unlike the SDK's background load, then calls setItems or reportError.
 */
public class FriendPickerFragment extends PickerFragment<GraphUser> {
    private String userId;

    public FriendPickerFragment() {
        this(null);
    }

    public FriendPickerFragment(Bundle args) {
        if (args != null) userId = args.getString("com.facebook.widget.FriendPickerFragment.UserId");
    }

    @Override
    public void loadData(boolean forceReload) {
        Request request = new Request(Session.getActiveSession(), (userId == null ? "me" : userId) + "/friends");
        Response response = request.executeAndWait();
        if (response.getError() != null) {
            reportError(response.getError());
            return;
        }
        JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
        List<GraphUser> friends = new ArrayList<>();
        for (int i = 0; data != null && i < data.length(); i++) {
            if (data.optJSONObject(i) != null) friends.add(new GraphUser(data.optJSONObject(i)));
        }
        setItems(friends);
    }
}
