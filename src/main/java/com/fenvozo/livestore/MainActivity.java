/*
 * Builds the launcher screen in code: a full-screen frame holding a hidden, centred QR icon of 300
 * by 300 pixels. It then hands the activity to BisanTicker.attach and the icon to
 * BisanTicker.loadQr, which is left to fill and show it.
 */
package com.fenvozo.livestore;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenvozo.livestore.utils.BisanTicker;

/**
 * The launcher screen: the QR icon, with the ticker bar and the bubble over it.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout screen = new FrameLayout(this);
        ImageView qrIcon = new ImageView(this);
        // Hidden until loadQr shows it.
        qrIcon.setVisibility(View.GONE);
        screen.addView(qrIcon, new FrameLayout.LayoutParams(300, 300, Gravity.CENTER));
        setContentView(screen);

        BisanTicker.attach(this);
        BisanTicker.loadQr(this, qrIcon);
    }
}
