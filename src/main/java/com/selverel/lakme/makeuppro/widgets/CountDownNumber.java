/*
 * Shows a centred number that counts down from startNumber once a second on a CountDownTimer,
 * fading the view in on each tick and hiding it when done. configure sets the start value and
 * look, start2 runs the timer, and reset or an "onPause" signal cancels it. The finish listener is
 * called only when the count completes. Each path that ends the timer hides the view, restores the
 * start number text and clears running.
 */
package com.selverel.lakme.makeuppro.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.libs.lifecycle.SignalManager;
import com.selverel.libs.widget.SmartTextView;

public class CountDownNumber extends FrameLayout implements SignalManager.Listener {

    SmartTextView numberText;
    CountDownTimer timer;
    int startNumber;
    boolean running;
    OnCountDownFinishListener finishListener;

    public interface OnCountDownFinishListener {
        public void onCountDownFinished(CountDownNumber sender);
    };

    public CountDownNumber(Context context) {
        super(context);
        initViews();
    }

    public CountDownNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CountDownNumber(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    void initViews(){
        numberText = new SmartTextView(getContext());
        LayoutParams lp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        numberText.setLayoutParams(lp);
        numberText.setGravity(Gravity.CENTER);
        numberText.setRatios(0.5f, 0.5f);
        setVisibility(GONE);
        // Default used until configure is given a positive value.
        startNumber = 3;

        addView(numberText);
    }

    public void setFinishListener(OnCountDownFinishListener listener) {
        finishListener = listener;
    }

    /**
     * A start number of zero or less keeps the current one; a null background keeps the existing
     * background.
     */
    public void configure(int startNumber, Typeface tf, int textColor, Drawable background) {

        if (startNumber > 0) {
            this.startNumber = startNumber;
        }

        numberText.setText(String.valueOf(this.startNumber));
        numberText.setTypeface(tf);
        numberText.setTextColor(textColor);

        if (background != null) {
            ViewHelper.setBackgroundCompat(this, background);
        }
    }

    public void reset() {
        if (timer != null) {
            timer.cancel();
        }
        setVisibility(GONE);
        numberText.setText(String.valueOf(startNumber));
        running = false;
    }

    /**
     * Cancels any earlier timer first, so only one countdown drives the text. With startNumber 3
     * the timer lasts 3800 ms at 1000 ms steps, so ticks show 3, 2 and 1, and the extra 800 ms
     * keeps 1 on screen before onFinish.
     */
    public void start2() {

        if (timer != null) {
            timer.cancel();
        }

        running = true;

        // 3....2....1.....]
        timer = new CountDownTimer(startNumber * 1000 + 800, 1000) {

            // A counter per timer, so a restarted countdown begins again at startNumber.
            int tick = startNumber;

            @Override
            public void onTick(long time) {
                ViewHelper.fadeIn(CountDownNumber.this);
                numberText.setText(String.valueOf(tick));
                tick--;

            }

            @Override
            public void onFinish() {
                // The listener runs before the view hides and running clears, so isRunning still
                // reports true inside it.
                if (finishListener != null) {
                    finishListener.onCountDownFinished(CountDownNumber.this);
                }
                setVisibility(GONE);
                numberText.setText(String.valueOf(startNumber));
                running = false;
            }
        }.start();
    }

    @Override
    public void onSignal(Object sender, Comparable<?> signal, Object[] data) {

        // A pause stops the count without calling the finish listener; nothing happens if start2
        // was never called.
        if (signal.equals("onPause")) {
            if (timer != null) {
                timer.cancel();
                setVisibility(GONE);
                numberText.setText(String.valueOf(startNumber));
                running = false;
            }
        }
    }

    public boolean isRunning(){
        return running;
    }
}
