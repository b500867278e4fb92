// Stand-in for the Facebook SDK 3 ProfilePictureView: shows the "picture" URL of the person the local account file gives for an id.
package com.facebook.widget;

import android.content.Context;
import android.widget.ImageView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.squareup.picasso.Picasso;

public class ProfilePictureView extends ImageView {
    public ProfilePictureView(Context context) {
        super(context);
    }

    /** The stand-in keeps the size its layout gives. */
    public void setPresetSize(int sizeType) {
    }

    public void setProfileId(String profileId) {
        setImageDrawable(null);
        if (profileId == null) return;
        Response response = new Request(Session.getActiveSession(), profileId).executeAndWait();
        String url = response.getGraphObject() == null ? null : response.getGraphObject().getInnerJSONObject().optString("picture", null);
        if (url != null) Picasso.with(getContext()).load(url).into(this);
    }
}
