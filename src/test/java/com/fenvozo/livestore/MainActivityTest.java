/*
 * Runs MainActivity under Robolectric against a local PanelServer whose URL goes into the
 * panel.url system property. Each test writes the JSON the panel should return into a temporary
 * folder, may store a MAC in the app's preferences, and starts the activity. It then waits in real
 * time for the background poll while idling the main looper, and checks the views over the
 * content. Hiding after a set time is checked by advancing the looper's clock instead of waiting.
 * Teardown finishes the activity, stops the server, clears the property and resets Glide so the
 * next test starts fresh.
 */
package com.fenvozo.livestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvozo.livestore.utils.BisanTicker;

import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import panel.PanelServer;

/** What the app does, as it runs: MainActivity started by Robolectric, polling the panel stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Stored by start as the device MAC and used as the panel's file name, so requests carrying it
     * get MAC + ".json".
     */
    private static final String MAC = "AA:BB:CC:DD:EE:FF";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private PanelServer panel;
    private MainActivity activity;

    @Before
    public void startPanel() throws Exception {
        // Port 0 lets the system pick a free port, which url() reports; the data folder is the
        // temporary root that start writes into.
        panel = new PanelServer(0, data.getRoot().toPath());
        // Set before any activity is built, so the first poll already reaches this server.
        System.setProperty("panel.url", panel.url());
    }

    @After
    public void stop() {
        // Ends the polling loop after its sleep.
        if (activity != null) activity.finish();
        panel.stop();
        System.clearProperty("panel.url");
        // Glide keeps a process-wide singleton; tearing it down stops state from leaking into the
        // next test.
        Glide.tearDown();
    }

    /** Starts the app with the panel answering json for mac (null: none stored, default.json). */
    private void start(String mac, String json) throws Exception {
        // With no MAC the request carries "mac=", the server looks for ".json", does not find it
        // and falls back to default.json, so that is the file written.
        Files.writeString(data.getRoot().toPath().resolve((mac == null ? "default" : mac) + ".json"), json);
        if (mac != null) {
            Context context = RuntimeEnvironment.getApplication();
            // commit writes synchronously, so the MAC is stored before the activity reads it on
            // creation.
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                    .edit().putString("mac_address", mac).commit();
        }
        // Only one activity at a time keeps polling the panel.
        if (activity != null) activity.finish();
        // setup takes the activity through creation to a resumed, visible state.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Checks the condition before each 50 ms sleep and idles the main looper after it, so UI
     * updates posted from the background land; on timeout it returns quietly and the caller's
     * assertion fails.
     */
    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets a poll that has no visible result land. */
    private static void settle() throws InterruptedException {
        // The condition is never true, so this always waits the full second, idling about twenty
        // times.
        await(() -> false, 1000);
    }

    private static void idleFor(int seconds) {
        // Advances the paused looper's simulated clock and runs every task that falls due within
        // it, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The view still shows a second before the given time and is hidden a second after it. */
    private static void assertHidesAfter(View view, int seconds) {
        // For example, with 30 the view is checked at 29 simulated seconds and again at 31.
        idleFor(seconds - 1);
        assertEquals(View.VISIBLE, view.getVisibility());
        idleFor(2);
        assertEquals(View.GONE, view.getVisibility());
    }

    private <T extends View> T overlay(Class<T> type) {
        // Returns the first direct child of the content that is an instance of the type, so a
        // subclass also matches.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) return type.cast(content.getChildAt(i));
        }
        throw new AssertionError("no " + type.getSimpleName() + " over the content");
    }

    private LinearLayout bar() {
        return overlay(LinearLayout.class);
    }

    private TextView bubble() {
        return overlay(TextView.class);
    }

    private ImageView qrIcon() {
        // The first FrameLayout is the screen MainActivity set as its content, and its child 0 is
        // the QR icon.
        return (ImageView) ((ViewGroup) overlay(FrameLayout.class)).getChildAt(0);
    }

    private static int color(View view) {
        // Assumes a GradientDrawable background; the default color of its ColorStateList is an
        // ARGB int.
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void startsAsTheManifestDeclaresAndPollsWithoutStoredMac() throws Exception {
        start(null, "{}");
        Context context = RuntimeEnvironment.getApplication();
        // These checks read the manifest as Robolectric merged it.
        assertEquals("com.fenvozo.livestore", context.getPackageName());
        assertEquals(34, context.getApplicationInfo().targetSdkVersion);
        assertEquals(PackageManager.PERMISSION_GRANTED, context.getPackageManager()
                .checkPermission(Manifest.permission.INTERNET, context.getPackageName()));
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

        assertEquals(View.GONE, bar().getVisibility());
        assertEquals(View.GONE, bubble().getVisibility());
        assertEquals(View.VISIBLE, qrIcon().getVisibility());
        // With no stored MAC the query carries an empty mac value.
        await(() -> panel.requests.contains("/ticker.php?mac="), 5000);
        assertTrue(panel.requests.contains("/ticker.php?mac="));
    }

    @Test
    public void tickerBarShowsAtThePositionWithLogoAndTextThenHides() throws Exception {
        start(MAC, "{\"enabled\":true,\"text\":\"Hello\",\"logo_label\":\"News\",\"position\":\"top\",\"duration_sec\":3}");
        await(() -> bar().getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, bar().getVisibility());
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) bar().getLayoutParams()).gravity);
        assertEquals(" \u2605 News \u2605 ", ((TextView) bar().getChildAt(0)).getText().toString());
        // Counts occurrences: a limit of -1 keeps trailing empty pieces, so "HelloxHelloxHello"
        // splits into 4 pieces, giving 3.
        assertEquals(3, ((TextView) bar().getChildAt(1)).getText().toString().split("Hello", -1).length - 1);

        // With duration_sec 3, the bar is still shown at 29 simulated seconds and gone by 31.
        assertHidesAfter(bar(), 30);
    }

    @Test
    public void bubbleShowsHtmlInRedThenHides() throws Exception {
        start(MAC, "{\"bubble_enabled\":true,\"bubble_text\":\"<b>Sale</b> today\",\"bubble_style\":\"red\",\"bubble_duration_sec\":2}");
        await(() -> bubble().getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, bubble().getVisibility());
        // The HTML tags are rendered rather than shown, leaving only their text.
        assertEquals("Sale today", bubble().getText().toString());
        assertEquals(0xE6B91C1C, color(bubble()));

        // With bubble_duration_sec 2, the bubble is still shown at 19 simulated seconds and gone
        // by 21.
        assertHidesAfter(bubble(), 20);
    }

    @Test
    public void qrIconLoadsThePanelsQrForTheStoredMac() throws Exception {
        start(MAC, "{}");
        // Longer limit because the image comes over the network and through Glide's decoding.
        await(() -> qrIcon().getDrawable() != null, 10000);
        assertEquals(View.VISIBLE, qrIcon().getVisibility());
        assertTrue(qrIcon().getDrawable() instanceof BitmapDrawable);
        assertTrue(panel.requests.contains("/qr.php?mac=" + MAC));
    }

    @Test
    public void barPositionDurationAndLogoRules() throws Exception {
        // An empty logo_label, a center position and a 45-second duration are each checked below.
        start(MAC, "{\"enabled\":true,\"text\":\"Hi\",\"logo_label\":\"\",\"position\":\"center\",\"duration_sec\":45}");
        await(() -> bar().getVisibility() == View.VISIBLE, 5000);
        assertEquals(Gravity.CENTER_VERTICAL, ((FrameLayout.LayoutParams) bar().getLayoutParams()).gravity);
        // An empty logo_label gives a fixed default label inside the same star frame.
        assertEquals(" \u2605 بيسان TV \u2605 ", ((TextView) bar().getChildAt(0)).getText().toString());
        assertHidesAfter(bar(), 45);
    }

    @Test
    public void disabledOrEmptyTickerLeavesTheBarHiddenWhileTheBubbleFollowsItsFlag() throws Exception {
        // bubble_persistent must keep the bubble shown even after 600 simulated seconds.
        start(MAC, "{\"enabled\":false,\"text\":\"Hello\",\"bubble_enabled\":true,\"bubble_text\":\"Hi\",\"bubble_persistent\":true}");
        await(() -> bubble().getVisibility() == View.VISIBLE, 5000);
        // The ticker result may land after the bubble, so waiting a further second makes the
        // hidden bar meaningful.
        settle();
        assertEquals(View.GONE, bar().getVisibility());
        idleFor(600);
        assertEquals(View.VISIBLE, bubble().getVisibility());

        // Empty text keeps the bar hidden as well, and a bubble with no style gets this blue
        // rather than the red of "red".
        start(MAC, "{\"enabled\":true,\"text\":\"\",\"bubble_enabled\":true,\"bubble_text\":\"Hi\"}");
        await(() -> bubble().getVisibility() == View.VISIBLE, 5000);
        settle();
        assertEquals(View.GONE, bar().getVisibility());
        assertEquals(0xE61E3A8A, color(bubble()));
    }

    @Test
    public void nextPollAfterAMinuteWithBubbleDisabledHidesTheBubble() throws Exception {
        // With interval_min 0, the test expects a second poll within about a minute of real time,
        // hence the 70-second limit below.
        start(MAC, "{\"bubble_enabled\":true,\"bubble_text\":\"Hi\",\"bubble_persistent\":true,\"interval_min\":0}");
        await(() -> bubble().getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, bubble().getVisibility());
        // Rewriting the file changes only what the next poll receives.
        Files.writeString(data.getRoot().toPath().resolve(MAC + ".json"), "{\"bubble_enabled\":false}");

        await(() -> bubble().getVisibility() == View.GONE, 70000);
        assertEquals(View.GONE, bubble().getVisibility());
        // Exactly two polls: the first, and the one that carried the disabled bubble.
        assertEquals(2, panel.requests.stream().filter(r -> r.startsWith("/ticker.php")).count());
    }

    @Test
    public void unreachablePanelOrBadJsonShowsNothing() throws Exception {
        // Waiting for the request first proves the bad JSON was served, not merely that nothing
        // had arrived yet.
        start(MAC, "not json");
        await(() -> panel.requests.contains("/ticker.php?mac=" + MAC), 5000);
        settle();
        assertEquals(View.GONE, bar().getVisibility());
        assertEquals(View.GONE, bubble().getVisibility());

        // With the server stopped, the poll's connection fails, and the activity must neither show
        // anything nor finish.
        panel.stop();
        start(MAC, "{\"enabled\":true,\"text\":\"Hello\",\"bubble_enabled\":true}");
        settle();
        assertEquals(View.GONE, bar().getVisibility());
        assertEquals(View.GONE, bubble().getVisibility());
        assertFalse(activity.isFinishing());

        // Passes only if loadQr returns without throwing when given no view.
        BisanTicker.loadQr(activity, null);
    }
}
