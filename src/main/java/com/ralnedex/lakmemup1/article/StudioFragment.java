/*
 * Shows two entry tiles, DIY and trends, and forwards a release on either one to the hosting
 * activity through StudioListener after logging an analytics event. onCreate saves screen info,
 * requests a cache limit from RemoteApi only when a network is available, and logs the screen
 * view. onViewCreated binds the tiles, casts the activity to StudioListener and styles the labels.
 * onTouch dims a tile while it is pressed and restores it on release or cancel. The class also
 * fulfils MessageView by showing each message as a short toast.
 */
package com.ralnedex.lakmemup1.article;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.lakmemup1.R;
import com.ralnedex.lakmemup1.analytics.AnalyticsTracker;
import com.ralnedex.lakmemup1.d.AppHelper;
import com.ralnedex.lakmemup1.d.FontManager;
import com.ralnedex.lakmemup1.model.RemoteApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
    A simple {@link Fragment} subclass.
 */

/*
    Implementation of the DIY and Inspiration (trends) sections of the application
 */
public class StudioFragment extends Fragment implements View.OnTouchListener,MessageView{

    public String tag = StudioFragment.class.getSimpleName();
    TextView trendsText;
    TextView diyText;

    int indexHint,countHint,widthHint,heightHint;

    RelativeLayout diyLayout,trendsLayout;

    /**
     * Assigned from the hosting activity in onViewCreated and called on every tile release, so it
     * must be set before any touch arrives.
     */
    StudioListener listener;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppHelper.getInstance().saveScreenInfo(getActivity());

        Context context = getActivity();
        // When the device is offline the cache-limit request is skipped, and nothing in this class
        // retries it later.
        if (AppHelper.getInstance().isNetworkAvailable(context)) {

            RemoteApi.getInstance().fetchCacheLimit(getActivity());
        }
        AnalyticsTracker.getInstance().trackScreen(getActivity(), " lakme_studio_screen");



    }

    //Interface to perform operations on the parent activity
    public interface StudioListener
    {
        /**
         * Each method belongs to one tile: openDiy to layout_diy and openTrends to layout_trends.
         */
        void openDiy();

        void openTrends();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to container, since the fragment manager attaches the returned view itself.
        return inflater.inflate(
                R.layout.dvm_fragment_lakme_studio, container, false);
    }

    /**
     * TargetApi only silences lint about the API 21 call; the SDK_INT checks below are what keep
     * setLetterSpacing off older devices.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        diyLayout = (RelativeLayout)view.findViewById(R.id.layout_diy);
        diyLayout.setOnTouchListener(this);

        trendsLayout = (RelativeLayout)view.findViewById(R.id.layout_trends);
        trendsLayout.setOnTouchListener(this);

        // Throws ClassCastException if the hosting activity does not implement StudioListener.
        listener = (StudioListener)getActivity();


        trendsText = (TextView)view.findViewById(R.id.txt_trends);
        diyText = (TextView)view.findViewById(R.id.txt_diy);

        // Both labels get 0.2 em letter spacing, i.e. a fifth of the text size between letters.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            trendsText.setLetterSpacing((float) 0.2);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            diyText.setLetterSpacing((float) 0.2);

        trendsText.setTypeface(FontManager.getInstance(getActivity()).getLightFont());
        diyText.setTypeface((FontManager.getInstance(getActivity()).getLightFont()));


        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Checked before the ID branches so either tile returns to full opacity when a gesture is
        // cancelled, for example when a parent takes over after DOWN has left the tile at 0.8.
        if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            view.setAlpha(1.0f);
        }
        if(view.getId()==R.id.layout_diy){
            if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                view.setAlpha(0.8f);
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                view.setAlpha(1.0f);
                JSONObject values = new JSONObject();
                try {
                    // The label and section_type carry the same literal, DIY here and
                    // Trends_Inspiration below, under the shared section_clicked action.
                    values.put("ga_label", "DIY");
                    values.put("section_type", "DIY");

                } catch (JSONException e) {
                }

                AnalyticsTracker.getInstance().trackEvents(getActivity(), "lakme_studio_screen", "lakme studio", "section_clicked", values);

                listener.openDiy();
            }
        }
        else if (view.getId() == R.id.layout_trends) {
            if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                view.setAlpha(0.8f);
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                view.setAlpha(1.0f);
                JSONObject values = new JSONObject();
                try {
                    values.put("ga_label", "Trends_Inspiration");
                    values.put("section_type", "Trends_Inspiration");

                } catch (JSONException e) {
                }

                AnalyticsTracker.getInstance().trackEvents(getActivity(), "lakme_studio_screen", "lakme studio", "section_clicked", values);
                listener.openTrends();
            }
        }
        // Returning true on DOWN is what lets this view receive the later UP or CANCEL for the
        // same gesture.
        return true;
    }

    @Override
    public void showMessage(String message) {
        // Uses getActivity() as context, so this relies on the fragment being attached when a
        // message is shown.
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

    }
}
