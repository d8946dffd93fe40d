/*
 * Checks LocalSegSession.create against the server Host.setUp starts, passing each episode URL
 * inside the player's proxy prefix. One test reads the rewritten playlist, waits for the
 * background download to finish, compares each file with the served segment bytes, and checks that
 * close removes the directory. The other test checks the null result and the lastError code for
 * three kinds of failure.
 */
package com.selvinor.videosearch;

import static com.selvinor.videosearch.Host.waitFor;
import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.SiteStandIn;

@RunWith(RobolectricTestRunner.class)
public class LocalSegSessionTest {
    Context ctx = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception { Host.setUp(); }

    static String proxied(String url) throws Exception {
        return IjkVideoPlayerActivityTest.PROXY + URLEncoder.encode(url, "UTF-8");
    }

    /** Series 101 serves media playlists, series 202 master playlists with an hd/ variant. */
    @Test public void localPlaylistListsDownloadedSegmentsInOrderAndCloseRemovesThem() throws Exception {
        // Each row gives series, source and the media path whose segment bytes are expected;
        // series 202 resolves through its variant.
        for (String[] ep : new String[][] {{"101", "lz", "/media/101/lz/1"}, {"202", "ff", "/media/202/ff/1/hd"}}) {
            LocalSegSession s = LocalSegSession.create(ctx, proxied(SiteStandIn.episodeUrl(ep[0], ep[1], 1)));
            assertEquals(SiteStandIn.SEGMENTS, s.segCount());
            List<String> lines = Files.readAllLines(Paths.get(s.playlistPath()));
            assertEquals("#EXTM3U", lines.get(0));
            assertEquals("#EXT-X-ENDLIST", lines.get(lines.size() - 1));
            List<File> segs = new ArrayList<File>();
            for (String line : lines) if (!line.startsWith("#")) segs.add(new File(line));
            assertEquals(SiteStandIn.SEGMENTS, segs.size());
            // Only the last file is awaited: segments are fetched in order and each appears by
            // rename only when complete, so its presence means all are there.
            waitFor(() -> segs.get(segs.size() - 1).exists());
            for (int i = 0; i < segs.size(); i++)
                assertArrayEquals(SiteStandIn.segment(ep[2], i), Files.readAllBytes(segs.get(i).toPath()));
            File dir = segs.get(0).getParentFile();
            // The session directory sits directly under the cache directory, and close must remove
            // it whole.
            assertEquals(ctx.getCacheDir(), dir.getParentFile());
            s.close();
            assertFalse(dir.exists());
        }
    }

    @Test public void noSessionWithReason() throws Exception {
        // Index 7 gives a 404. The APK body fails the #EXTM3U check. An unknown host throws, and
        // the code is "io_" plus the exception class name.
        assertNull(LocalSegSession.create(ctx, proxied(SiteStandIn.episodeUrl("101", "lz", 7))));
        assertEquals("http_404", LocalSegSession.lastError());
        assertNull(LocalSegSession.create(ctx, proxied(SiteStandIn.SITE + "/download/small.apk")));
        assertEquals("not_m3u8", LocalSegSession.lastError());
        assertNull(LocalSegSession.create(ctx, "https://unknown.example/x.m3u8"));
        assertEquals("io_UnknownHostException", LocalSegSession.lastError());
    }
}
