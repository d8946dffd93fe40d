/*
 * Robolectric tests that start VideoPlayerActivity, read what its VideoView was given to play, and
 * check how it falls back after a stream error. Each test goes through start(Intent), which builds
 * the activity and returns the screen's first child once that child is a VideoView. The error
 * paths call that view's shadowed OnErrorListener directly and then wait for the screen or the
 * latest dialog to change. Expected URLs and bytes are built with SiteStandIn's helpers, so they
 * match what its server serves.
 */
package com.selvinor.videosearch;

import static com.selvinor.videosearch.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import standin.SiteStandIn;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    /**
     * The expected start of every URI the player sets; the tests append the episode URL to it,
     * encoded as UTF-8 form data.
     */
    static final String PROXY = "https://videoproxy.example/video/api/proxy_m3u8?url=";
    /**
     * Only start(Intent) sets this, so a test must call start before it waits on the screen or
     * sends keys.
     */
    VideoPlayerActivity act;

    @Before public void setUp() throws Exception { Host.setUp(); }

    /** Starts the player and waits until its VideoView has a source. */
    VideoView start(String url) throws Exception {
        return start(new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("video_url", url));
    }

    /**
     * setup() takes the activity through create, start and resume. The wait is needed because the
     * VideoView appears later; the cast on the return line relies on it.
     */
    VideoView start(Intent i) throws Exception {
        act = Robolectric.buildActivity(VideoPlayerActivity.class, i).setup().get();
        waitFor(() -> screen(act) instanceof ViewGroup && ((ViewGroup) screen(act)).getChildAt(0) instanceof VideoView);
        return (VideoView) ((ViewGroup) screen(act)).getChildAt(0);
    }

    @Test public void directStreamPlaysThroughVideoProxy() throws Exception {
        String ep = SiteStandIn.episodeUrl("101", "lz", 0);
        // For example, the URL of episode 0 of series 101 is URL-encoded, so ':' becomes %3A and
        // '/' becomes %2F, and it is appended to PROXY. Even a direct .m3u8 link must go through
        // the proxy.
        assertEquals(PROXY + URLEncoder.encode(ep, "UTF-8"), shadowOf(start(ep)).getVideoURIString());
    }

    /** The site's H5 link calls CarBridge.playH5 from JavaScript; the player opens on the intent the bridge sends. */
    @Test public void h5PageFromBridgeResolvesToItsM3u8() throws Exception {
        MainActivity main = (MainActivity) launch();
        // The bridge call goes through fromJs, as a click on the page would. Index 1 here is why
        // the expected URL below uses episode 1.
        fromJs(() -> bridge(main).playH5(SiteStandIn.SITE + "/h5/101/lz/1"));
        // Idling the main looper runs whatever the bridge posted, so the started intent is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), i.getComponent().getClassName());
        String ep = SiteStandIn.episodeUrl("101", "lz", 1);
        // The recorded intent is used to start the player, which tests the intent the bridge built
        // rather than one made in the test.
        assertEquals(PROXY + URLEncoder.encode(ep, "UTF-8"), shadowOf(start(i)).getVideoURIString());
    }

    /** Series 202 goes through a master playlist, which the download follows. */
    @Test public void streamErrorDownloadsSegmentsMergesInOrderAndPlaysFile() throws Exception {
        VideoView v = start(SiteStandIn.episodeUrl("202", "ff", 1));
        // In MediaPlayer, what=1 is MEDIA_ERROR_UNKNOWN and extra=-1004 is MEDIA_ERROR_IO. The
        // player is passed as null, so the listener must not use it.
        shadowOf(v).getOnErrorListener().onError(null, 1, -1004);
        // The old view is replaced, not given a new source, so the test waits until the first
        // child is a different object.
        waitFor(() -> ((ViewGroup) screen(act)).getChildAt(0) != v);
        VideoView local = (VideoView) ((ViewGroup) screen(act)).getChildAt(0);
        File merged = new File(act.getCacheDir(), "video.mp4");
        // The local file is given as a path, not as a URI.
        assertEquals(merged.getAbsolutePath(), shadowOf(local).getVideoPath());
        // Draining the queue first lets any dismiss that was posted after the switch run, so every
        // dialog shown during the test can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse("no dialog stays over the video", d.isShowing());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // The expected file is segments 0 to SEGMENTS-1 of the hd variant, joined in index order:
        // 3 × 2048 = 6144 bytes. A segment that is missing, repeated or out of order fails the
        // compare.
        for (int i = 0; i < SiteStandIn.SEGMENTS; i++) all.write(SiteStandIn.segment("/media/202/ff/1/hd", i));
        assertArrayEquals(all.toByteArray(), Files.readAllBytes(merged.toPath()));
    }

    @Test public void proxyAnswerWithoutPlaylistShowsCannotPlay() throws Exception {
        // Series 101 lists only three episodes, so no media exists at index 8 and fetching its
        // playlist fails.
        VideoView v = start(SiteStandIn.episodeUrl("101", "lz", 8));
        // extra is 0 here, unlike the I/O code in the download test.
        shadowOf(v).getOnErrorListener().onError(null, 1, 0);
        // The progress dialog comes first; the test waits until something else becomes the latest
        // dialog and expects that to be the alert.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Cannot play video", shadowOf(d).getMessage().toString());
    }

    /** Back during the download closes the player; the failed playlist fetch that follows shows nothing. */
    @Test public void backDuringDownloadShowsNoErrorWhenPlaylistFails() throws Exception {
        VideoView v = start(SiteStandIn.episodeUrl("101", "lz", 8));
        shadowOf(v).getOnErrorListener().onError(null, 1, 0);
        // Running only one queued task shows the dialog for the error while the download is still
        // under way, so Back arrives during it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Dialog download = ShadowDialog.getLatestDialog();
        // onKeyDown is called directly, not through key dispatch.
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> !download.isShowing());
        assertTrue(act.isFinishing());
        // The progress dialog is still the latest one, which shows that no alert was opened after
        // the playlist failed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
