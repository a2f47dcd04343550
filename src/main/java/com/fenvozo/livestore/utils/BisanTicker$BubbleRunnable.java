/*
 * Shows or hides the popup bubble on the UI thread from one polled reply. When shown it gets a
 * rounded background, HTML-rendered text and a slide-in from above. Unless marked persistent, it
 * posts a HideRunnable on the bubble to slide it back up later. The fetch loop builds a new
 * instance for each reply it parses, so each such poll restyles and re-animates the bubble even
 * when the text is unchanged.
 */
package com.fenvozo.livestore.utils;

import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

public class BisanTicker$BubbleRunnable implements Runnable {
    private final TextView bubble;
    private final boolean show;
    private final String text;
    private final boolean persistent;
    private final int durSec;
    private final boolean isRed;

    public BisanTicker$BubbleRunnable(TextView bubble, boolean show, String text, boolean persistent, int durSec, boolean isRed) {
        this.bubble = bubble;
        this.show = show;
        this.text = text;
        this.persistent = persistent;
        this.durSec = durSec;
        this.isRed = isRed;
    }

    @Override
    public void run() {
        try {
            // When show is false the bubble is made GONE at once with no animation, so a reply
            // with the bubble disabled hides it immediately.
            if (show) {
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(32);
                if (isRed) {
                    bg.setColor(0xE6B91C1C);
                    bg.setStroke(4, 0xFFFFD700);
                } else {
                    bg.setColor(0xE61E3A8A);
                    bg.setStroke(4, 0xFFFFD700);
                }
                bubble.setBackground(bg);
                bubble.setText(Html.fromHtml(text));
                bubble.setVisibility(View.VISIBLE);
                // Moves the bubble to the top of its parent's drawing order so it sits above the
                // content and the ticker row.
                bubble.bringToFront();

                // The Y offset runs from -1 to 0 of the bubble's own height: it starts one
                // bubble-height above its place and slides down into position over 600 ms.
                TranslateAnimation inA = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, -1f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f
                );
                inA.setDuration(600);
                bubble.startAnimation(inA);

                if (!persistent) {
                    // Durations under 5 seconds fall back to 20 seconds
                    bubble.postDelayed(new BisanTicker$HideRunnable(bubble, null, true), (durSec < 5 ? 20 : durSec) * 1000L);
                }
            } else {
                bubble.setVisibility(View.GONE);
            }
        } catch (Throwable ignored) {
        }
    }
}
