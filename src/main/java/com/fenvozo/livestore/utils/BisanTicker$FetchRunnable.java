/*
 * Runs on the background thread that BisanTicker.attach starts. Each cycle it polls the panel's
 * ticker.php with the device MAC and turns the JSON reply into UI work posted through
 * runOnUiThread. Every parsed reply posts a BubbleRunnable for the popup, while a ShowRunnable for
 * the ticker bar is posted only when the ticker is enabled and has text. The reply's interval_min
 * sets the sleep before the next poll. setTargets must run before the thread starts, because tv,
 * bubble and mac are otherwise left null inside the loop.
 */
package com.fenvozo.livestore.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class BisanTicker$FetchRunnable implements Runnable {
    private final Activity activity;
    private final View container;
    private final TextView logoTv;
    private TextView tv;
    private TextView bubble;
    private String mac;

    public BisanTicker$FetchRunnable(Activity activity, View container, TextView logoTv) {
        this.activity = activity;
        this.container = container;
        this.logoTv = logoTv;
    }

    /**
     * Supplies the marquee view, the bubble and the MAC apart from the constructor; call it before
     * starting the thread, since Thread.start makes these writes visible to the loop.
     */
    public void setTargets(TextView tv, TextView bubble, String mac) {
        this.tv = tv;
        this.bubble = bubble;
        this.mac = mac;
    }

    // Polls the ticker endpoint until the activity finishes or the thread is interrupted
    @Override
    public void run() {
        try {
            while (!activity.isFinishing()) {
                // Reset each cycle so a failed request or parse waits five minutes instead of
                // reusing the previous reply's interval.
                int interval = 5;
                try {
                    String api = BisanTicker.panelUrl() + "ticker.php?mac=" + mac;
                    HttpURLConnection conn = (HttpURLConnection) new URL(api).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    StringBuilder sb = new StringBuilder();
                    // Lines are joined without separators, which a JSON parse does not need; the
                    // finally block disconnects even when reading throws.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                        String line;
                        while ((line = reader.readLine()) != null) sb.append(line);
                    } finally {
                        conn.disconnect();
                    }
                    JSONObject json = new JSONObject(sb.toString());

                    boolean bEnabled = json.optBoolean("bubble_enabled", false);
                    String bText = json.optString("bubble_text", "");
                    boolean bPersistent = json.optBoolean("bubble_persistent", false);
                    int bDur = json.optInt("bubble_duration_sec", 20);
                    String bStyle = json.optString("bubble_style", "gold");
                    boolean bRed = "red".equals(bStyle);
                    // Posted for every parsed reply, enabled or not, so bubble_enabled false hides
                    // a bubble already showing. Only the style "red" selects the red fill; any
                    // other value, including the default "gold", gets the other fill.
                    activity.runOnUiThread(new BisanTicker$BubbleRunnable(bubble, bEnabled, bText, bPersistent, bDur, bRed));

                    boolean enabled = json.optBoolean("enabled", false);
                    String text = json.optString("text", "");
                    String logoLabel = json.optString("logo_label", "");
                    int duration = json.optInt("duration_sec", 30);
                    interval = json.optInt("interval_min", 5);
                    String position = json.optString("position", "bottom");

                    // Example: "top" maps to TOP, "center" to CENTER_VERTICAL, and "bottom" or any
                    // unknown value stays BOTTOM.
                    int gravity = Gravity.BOTTOM;
                    if ("top".equals(position)) gravity = Gravity.TOP;
                    else if ("center".equals(position)) gravity = Gravity.CENTER_VERTICAL;

                    // Unlike the bubble, a disabled or empty ticker posts nothing, so a bar
                    // already on screen stays until its own hide timer fires.
                    if (enabled && text.length() > 0) {
                        activity.runOnUiThread(new BisanTicker$ShowRunnable(container, logoTv, tv, logoLabel, text, duration, gravity));
                    }
                } catch (Throwable ignored) {
                }

                // Example: interval_min 0 or below is clamped to 1, giving 60000 ms, and 5 gives
                // 300000 ms. An interrupt during the sleep throws and is caught outside the loop,
                // which ends polling. isFinishing is checked only between cycles.
                Thread.sleep(Math.max(1, interval) * 60000L);
            }
        } catch (Throwable ignored) {
        }
    }
}
