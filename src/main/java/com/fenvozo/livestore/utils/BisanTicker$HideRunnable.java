/*
 * Slides a view out over 550 ms by its own height, up or down, and sets it GONE. When given a
 * marquee TextView it deselects it first so the scrolling stops. ShowRunnable and BubbleRunnable
 * both post it with postDelayed as their hide timer.
 */
package com.fenvozo.livestore.utils;

import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

public class BisanTicker$HideRunnable implements Runnable {
    private final View target;
    private final TextView textToStop;
    private final boolean slideUp;

    public BisanTicker$HideRunnable(View target, TextView textToStop, boolean slideUp) {
        this.target = target;
        this.textToStop = textToStop;
        this.slideUp = slideUp;
    }

    @Override
    public void run() {
        try {
            if (textToStop != null) textToStop.setSelected(false);
            TranslateAnimation out = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, slideUp ? -1f : 1f
            );
            out.setDuration(550);
            target.startAnimation(out);
            target.setVisibility(View.GONE);
        } catch (Throwable ignored) {
        }
    }
}
