/*
 * Builds two hidden overlay views on top of an activity's content view: a ticker row with a logo
 * label and a marquee docked at the bottom, and a popup bubble near the top centre. It then starts
 * a FetchRunnable thread that polls the panel and reveals them. loadQr shows a QR image fetched
 * from the same panel for the stored MAC. Both entry points catch every Throwable, so any failure
 * stays silent to the caller.
 */
package com.fenvozo.livestore.utils;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvozo.livestore.helper.PreferenceHelper;

public class BisanTicker {

    /**
     * The panel's base URL, read at each request: the system property panel.url points it
     * elsewhere.
     */
    static String panelUrl() {
        return System.getProperty("panel.url", "https://panel.example/iboproall/IBO/");
    }

    /**
     * Each call adds two more views and starts another polling thread, and nothing here removes
     * them or stops the thread except the activity finishing, so call it once per activity.
     */
    public static void attach(Activity activity) {
        try {
            ViewGroup root = activity.findViewById(android.R.id.content);
            // android.R.id.content is the FrameLayout holding the activity's layout; without it
            // there is nothing to overlay, so no views are built and no thread starts.
            if (root == null) return;

            // Ticker bar (logo + scrolling text)
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Right-to-left direction puts the logo, added first, at the right edge and the
            // marquee to its left.
            row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xE60A0F1E);
            bg.setStroke(3, 0xFFFFD700);
            row.setBackground(bg);
            row.setFocusable(false);
            row.setFocusableInTouchMode(false);
            row.setClickable(false);
            // Starts GONE; only ShowRunnable makes it visible, when a reply enables the ticker.
            row.setVisibility(View.GONE);

            TextView logo = new TextView(activity);
            logo.setText(" \u2605 بيسان TV \u2605 ");
            logo.setTextColor(0xFF0A0F1E);
            logo.setTextSize(22);
            logo.setTypeface(Typeface.DEFAULT_BOLD);
            logo.setBackgroundColor(0xFFFFD700);
            logo.setPadding(28, 18, 28, 18);
            logo.setSingleLine(true);
            logo.setFocusable(false);
            row.addView(logo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView tv = new TextView(activity);
            tv.setTextColor(0xFFFFFFFF);
            tv.setTextSize(26);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setPadding(20, 18, 20, 18);
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // -1 repeats the marquee without limit while it stays selected.
            tv.setMarqueeRepeatLimit(-1);
            tv.setHorizontallyScrolling(true);
            tv.setFocusable(false);
            tv.setFocusableInTouchMode(false);
            // Zero width with weight 1 gives the marquee all the horizontal space left after the
            // logo.
            row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            // FrameLayout params are required here, because ShowRunnable casts the row's params to
            // FrameLayout.LayoutParams to change its gravity.
            root.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

            // Popup bubble
            TextView popup = new TextView(activity);
            popup.setTextColor(0xFFFFFFFF);
            popup.setTextSize(22);
            popup.setTypeface(Typeface.DEFAULT_BOLD);
            popup.setPadding(44, 22, 44, 22);
            popup.setGravity(Gravity.CENTER);
            popup.setFocusable(false);
            popup.setFocusableInTouchMode(false);
            popup.setClickable(false);
            popup.setVisibility(View.GONE);
            // Keeps the bubble centred at the top, with side margins so wrapped text stays clear
            // of the screen edges.
            FrameLayout.LayoutParams pLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            pLp.topMargin = 34;
            pLp.leftMargin = 40;
            pLp.rightMargin = 40;
            root.addView(popup, pLp);

            // MAC address
            PreferenceHelper prefs = new PreferenceHelper(activity);
            String mac = prefs.getSharedPreferenceMacAddress();

            BisanTicker$FetchRunnable checker = new BisanTicker$FetchRunnable(activity, row, logo);
            // row is the container and logo the label for ShowRunnable; the targets are set before
            // start. A missing MAC becomes an empty string so the query does not carry the text
            // "null".
            checker.setTargets(tv, popup, mac != null ? mac : "");
            new Thread(checker).start();
        } catch (Throwable ignored) {
        }
    }

    public static void loadQr(Activity activity, ImageView qrIcon) {
        try {
            // A null icon returns before any preference read or network request.
            if (qrIcon == null) return;
            qrIcon.setVisibility(View.VISIBLE);
            PreferenceHelper prefs = new PreferenceHelper(activity);
            String mac = prefs.getSharedPreferenceMacAddress();
            String url = panelUrl() + "qr.php?mac=" + (mac != null ? mac : "");
            // Glide loads the image asynchronously, so the icon is already visible before the
            // image arrives; a missing MAC is sent as an empty parameter.
            GlideApp.with(activity).load(url).into(qrIcon);
        } catch (Throwable ignored) {
        }
    }
}
