package com.selvinor.videosearch;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.SiteStandIn;

/** The tests' host: the site stand-in, media for the platform player's shadow, the main looper. */
final class Host {
    static final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    static void setUp() throws Exception {
        SiteStandIn.start();
        SiteStandIn.LOG.clear();
        players.clear();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
    }

    /** Runs the main looper until the condition holds (15 s at most); worker threads post to it. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (i == 750) fail("timed out; logged: " + SiteStandIn.LOG);
        }
    }

    static boolean logged(String part) {
        synchronized (SiteStandIn.LOG) {
            for (String line : SiteStandIn.LOG) if (line.contains(part)) return true;
        }
        return false;
    }

    static ShadowMediaPlayer player() { return players.get(players.size() - 1); }

    /** Starts the manifest's MAIN/LAUNCHER entry as the launcher does. */
    static Activity launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        ResolveInfo entry = ctx.getPackageManager().queryIntentActivities(i, 0).get(0);
        i.setClassName(ctx, entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), i).setup().get();
    }

    /** The JavaScript bridge MainActivity hands its WebView. */
    static MainActivity.Bridge bridge(MainActivity act) {
        return (MainActivity.Bridge) shadowOf((WebView) screen(act)).getJavascriptInterface("CarBridge");
    }

    /** Runs r as JavaScript calls the bridge: off the UI thread. */
    static void fromJs(Runnable r) throws Exception { Thread t = new Thread(r); t.start(); t.join(); }

    /** The view the activity set as its content. */
    static View screen(Activity act) {
        return ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    }
}
