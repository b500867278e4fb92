/*
 * Shows the DIY category tiles and turns a tap on one into a category string sent to the hosting
 * activity. onViewCreated registers this fragment as touch listener on the six tile layouts, casts
 * the activity to DiySectionListener and styles the titles. onTouch then maps the touched view's
 * ID to a category constant. It dims most tiles while pressed, and on release it logs an analytics
 * event for eyes, lips, face and skin before calling onSectionSelected. onCreate records screen
 * info and logs the screen view once per fragment creation, so touches only work after
 * onViewCreated has set both the layouts and the listener.
 */
package com.ralnedex.lakmemup1.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnedex.lakmemup1.R;
import com.ralnedex.lakmemup1.analytics.AnalyticsTracker;
import com.ralnedex.lakmemup1.d.AppConstants;
import com.ralnedex.lakmemup1.d.AppHelper;
import com.ralnedex.lakmemup1.d.FontManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DiyFragment extends android.support.v4.app.Fragment implements View.OnTouchListener {
    /**
     * Tappable tiles, each matched by its view ID in onTouch, so adding a tile needs both a
     * listener registration in onViewCreated and a matching ID branch in onTouch.
     */
    RelativeLayout skinLayout, lipsLayout, eyesLayout, faceLayout, looksLayout, tipsLayout;

    /**
     * Hosting activity, assigned in onViewCreated; every tile release calls it, so it must be set
     * before any touch arrives.
     */
    DiySectionListener listener;

    int eyesOffset;
    int lipsOffset;
    int faceOffset;
    int skinOffset;
    int tipsOffset;
    int looksOffset;

    int eyesCount;
    int lipsCount;
    int faceCount;
    int skinCount;
    int tipsCount;
    int looksCount;

    TextView eyesTitle ;
    TextView lipsTitle;
    TextView faceTitle;
    TextView skinTitle;
    TextView prostylistTitle;
    TextView tipsTitle;


    /**
     * Callback the hosting activity implements to receive the chosen category constant from
     * AppConstants.
     */
    public interface DiySectionListener
    {
        void onSectionSelected(String category);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.getInstance().saveScreenInfo(getActivity());
        AnalyticsTracker.getInstance().trackScreen(getActivity(), "diy_screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager adds the returned view to
            // container itself; inflating into container here as well would give the view two
            // parents.
            return  inflater.inflate(R.layout.dvm_fragment_diy,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        eyesLayout=(RelativeLayout)view.findViewById(R.id.layout_eyes);
        lipsLayout=(RelativeLayout)view.findViewById(R.id.layout_lips);
        faceLayout=(RelativeLayout)view.findViewById(R.id.layout_face);
        skinLayout=(RelativeLayout)view.findViewById(R.id.layout_skin);
        tipsLayout=(RelativeLayout)view.findViewById(R.id.layout_tips);
        looksLayout = (RelativeLayout)view.findViewById(R.id.layout_looks);
        eyesLayout.setOnTouchListener(this);
        lipsLayout.setOnTouchListener(this);
        faceLayout.setOnTouchListener(this);
        skinLayout.setOnTouchListener(this);
        tipsLayout.setOnTouchListener(this);
        looksLayout.setOnTouchListener(this);

        // Throws ClassCastException if the hosting activity does not implement DiySectionListener.
        listener= (DiySectionListener)getActivity();

        eyesTitle = (TextView)view.findViewById(R.id.txt_eyes_title);
        lipsTitle =(TextView)view.findViewById(R.id.txt_lips_title);
        faceTitle =(TextView)view.findViewById(R.id.txt_face_title);
        skinTitle =(TextView)view.findViewById(R.id.txt_skin_title);
        prostylistTitle =(TextView)view.findViewById(R.id.txt_prostylist_title);
        tipsTitle =(TextView)view.findViewById(R.id.txt_tips_title);

        // setLetterSpacing exists only from API 21, so the guard keeps older devices from calling
        // a missing method; the value is in ems, e.g. 0.1 adds a tenth of the text size between
        // letters.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            eyesTitle.setLetterSpacing((float) 0.1);
            lipsTitle.setLetterSpacing((float) 0.1);
            faceTitle.setLetterSpacing((float) 0.1);
            skinTitle.setLetterSpacing((float) 0.1);
            prostylistTitle.setLetterSpacing((float) 0.2);
            tipsTitle.setLetterSpacing((float) 0.2);
        }


        // Every title gets the same regular typeface, with FontManager looked up on each call
        // using the activity as context.
        eyesTitle.setTypeface(FontManager.getInstance(getActivity()).getRegularFont());
        lipsTitle.setTypeface(FontManager.getInstance(getActivity()).getRegularFont());
        faceTitle.setTypeface(FontManager.getInstance(getActivity()).getRegularFont());
        skinTitle.setTypeface(FontManager.getInstance(getActivity()).getRegularFont());
        prostylistTitle.setTypeface(FontManager.getInstance(getActivity()).getRegularFont());
        tipsTitle.setTypeface(FontManager.getInstance(getActivity()).getRegularFont());

        // Only the tips title text is hidden; tipsLayout keeps its touch listener and still
        // forwards tipsTricksCategory on release.
        tipsTitle.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The eyes tile reacts only to ACTION_UP, logging and forwarding its category without
        // changing the tile's alpha.
        if(view.getId()==R.id.layout_eyes){
            if(motionEvent.getAction()==MotionEvent.ACTION_UP) {
                // The label and diy_section fields both carry the same category constant.
                JSONObject values = new JSONObject();
                try {
                    values.put("ga_label", AppConstants.eyesCategory);
                    values.put("diy_section", AppConstants.eyesCategory);

                } catch (JSONException e) {
                }

                // A failed put is swallowed, so the event is still sent with whatever fields were
                // set before the failure.
                AnalyticsTracker.getInstance().trackEvents(getActivity(), "diy_screen", "diy", "clicked", values);
                listener.onSectionSelected(AppConstants.eyesCategory);
            }
        }
        else if(view.getId()==R.id.layout_lips){
            // Pressing dims the tile to 80% opacity and release restores full opacity, which gives
            // visible pressed feedback between DOWN and UP.
            if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                view.setAlpha(0.8f);
            }
            if(motionEvent.getAction()==MotionEvent.ACTION_UP) {
                view.setAlpha(1.0f);
                JSONObject values = new JSONObject();
                try {
                    values.put("ga_label", AppConstants.lipsCategory);
                    values.put("diy_section", AppConstants.lipsCategory);

                } catch (JSONException e) {
                }

                AnalyticsTracker.getInstance().trackEvents(getActivity(), "diy_screen", "diy", "clicked", values);
                listener.onSectionSelected(AppConstants.lipsCategory);
            }
        }
        else if(view.getId()==R.id.layout_face){
            if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                view.setAlpha(0.8f);
            }
            if(motionEvent.getAction()==MotionEvent.ACTION_UP){
                view.setAlpha(1.0f);
                JSONObject values = new JSONObject();
                try {
                    values.put("ga_label", AppConstants.faceCategory);
                    values.put("diy_section", AppConstants.faceCategory);

                } catch (JSONException e) {
                }

                AnalyticsTracker.getInstance().trackEvents(getActivity(), "diy_screen", "diy", "clicked", values);
                listener.onSectionSelected(AppConstants.faceCategory);
            }
        }
        else if(view.getId()==R.id.layout_skin){
            if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                view.setAlpha(0.8f);
            }
            if(motionEvent.getAction()==MotionEvent.ACTION_UP) {
                view.setAlpha(1.0f);
                JSONObject values = new JSONObject();
                try {
                    values.put("ga_label", AppConstants.skinCategory);
                    values.put("diy_section", AppConstants.skinCategory);

                } catch (JSONException e) {
                }

                AnalyticsTracker.getInstance().trackEvents(getActivity(), "diy_screen", "diy", "clicked", values);
                listener.onSectionSelected(AppConstants.skinCategory);
            }
        }
        else if(view.getId()==R.id.layout_tips){
            if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                view.setAlpha(0.8f);
            }
            if(motionEvent.getAction()==MotionEvent.ACTION_UP) {
                view.setAlpha(1.0f);
                // The tips and looks tiles forward their category on release without sending an
                // analytics event.
                listener.onSectionSelected(AppConstants.tipsTricksCategory);
            }
        }
        else if(view.getId()==R.id.layout_looks){
            if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                view.setAlpha(0.8f);
            }
            if(motionEvent.getAction()==MotionEvent.ACTION_UP) {
                view.setAlpha(1.0f);
                // The looks tile sends proStylistCategory, the section whose title is styled as
                // prostylistTitle above.
                listener.onSectionSelected(AppConstants.proStylistCategory);
            }
        }
        // Returning true for every event, DOWN included, keeps this view receiving the rest of the
        // gesture; returning false on DOWN would stop ACTION_UP from ever reaching this method.
        return true;
    }
}
