/*
 * Fills and reveals the ticker bar on the UI thread. It sets the optional logo label, builds the
 * marquee text, moves the container to the requested vertical gravity, slides it in from the
 * nearer edge and starts the marquee. It then posts a HideRunnable that slides the bar back out
 * the same way once the duration ends.
 */
package com.fenvozo.livestore.utils;

import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BisanTicker$ShowRunnable implements Runnable {
    private final View container;
    private final TextView logoTv;
    private final TextView tv;
    private final String logoText;
    private final String text;
    private final int durSec;
    private final int gravity;

    public BisanTicker$ShowRunnable(View container, TextView logoTv, TextView tv, String logoText, String text, int durSec, int gravity) {
        this.container = container;
        this.logoTv = logoTv;
        this.tv = tv;
        this.logoText = logoText;
        this.text = text;
        this.durSec = durSec;
        this.gravity = gravity;
    }

    @Override
    public void run() {
        try {
            // A null or empty label keeps whatever the logo already shows, either the default set
            // in attach or an earlier label.
            if (logoText != null && logoText.length() > 0) {
                logoTv.setText(" \u2605 " + logoText + " \u2605 ");
            }

            // The text appears three times between runs of non-breaking spaces and star entities,
            // which pads the marquee with leading blank space and a long loop; because it is
            // parsed as HTML, any markup in the text is rendered.
            tv.setText(Html.fromHtml(
                    "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
                            text +
                            "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#9733;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
                            text +
                            "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#9733;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
                            text +
                            "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
            ));

            // The cast relies on the container having FrameLayout params, as attach gives it; the
            // new gravity takes effect through setLayoutParams.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();
            lp.gravity = gravity;
            container.setLayoutParams(lp);
            container.setVisibility(View.VISIBLE);
            container.bringToFront();

            // Only TOP counts as from the top; BOTTOM and CENTER_VERTICAL slide in from one height
            // below and later slide out downward.
            boolean fromTop = (gravity == Gravity.TOP);
            TranslateAnimation in = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, fromTop ? -1f : 1f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f
            );
            in.setDuration(500);
            container.startAnimation(in);
            // A single-line marquee scrolls only while the view is selected or focused; these
            // views cannot take focus, so selection starts it.
            tv.setSelected(true);

            // Durations under 5 seconds fall back to 30 seconds
            container.postDelayed(new BisanTicker$HideRunnable(container, tv, fromTop), (durSec < 5 ? 30 : durSec) * 1000L);
        } catch (Throwable ignored) {
        }
    }
}
