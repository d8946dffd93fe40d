package com.selvinor.videosearch;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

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

    /** The view the activity set as its content. */
    static View screen(android.app.Activity act) {
        return ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    }
}
