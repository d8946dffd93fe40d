/*
 * Drives IjkVideoPlayerActivity under Robolectric with the server Host.setUp starts. start builds
 * the activity from an intent, hands it the SurfaceView's holder, resumes it and waits until the
 * newest shadow player is prepared. Assertions read the player's data source, overlay children by
 * index, toasts, and the log requests the activity sends. Host.players gains an entry for each
 * shadow player created, so a count of two means a second player was built for a fallback or the
 * next episode. idleFor advances main-looper time for the control timers, while waitFor spins the
 * looper until work from background threads arrives.
 */
package com.selvinor.videosearch;

import static com.selvinor.videosearch.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import standin.SiteStandIn;
import tv.danmaku.ijk.media.player.IMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class IjkVideoPlayerActivityTest {
    /**
     * Prefix of the URL played when no local session is built; the URL-encoded episode URL follows
     * it.
     */
    static final String PROXY = "https://media-proxy.example/video/api/proxy_m3u8?url=";
    /** An episode the CDN doesn't have: no local session can be built for it. */
    static final String MISSING = SiteStandIn.episodeUrl("101", "lz", 9);

    IjkVideoPlayerActivity act;
    ViewGroup root, controls;

    @Before public void setUp() throws Exception { Host.setUp(); }

    /**
     * One Integer argument sets ep_idx in the three-episode series 101/lz; with none, the activity
     * gets only url and title.
     */
    IjkVideoPlayerActivity start(String url, Object... series) throws Exception {
        players.clear();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), IjkVideoPlayerActivity.class)
                .putExtra("video_url", url).putExtra("ep_title", "片名");
        if (series.length > 0) i.putExtra("ep_vid", "101").putExtra("ep_src", "lz").putExtra("ep_idx", (Integer) series[0])
                .putExtra("ep_count", 3).putExtra("ep_names", "第1集\t第2集\t第3集");
        ActivityController<IjkVideoPlayerActivity> c = Robolectric.buildActivity(IjkVideoPlayerActivity.class, i).create();
        act = c.get();
        root = (ViewGroup) screen(act);
        // root children: 0 the SurfaceView, 1 the controls, 2 the loading view. Controls children:
        // 0 title, 2 seek bar, 3 time text, 4 scale label, 5 a button row of previous, play/pause
        // and next.
        controls = (ViewGroup) root.getChildAt(1);
        // The surface callback is invoked directly, before start and resume, so a holder exists
        // when playback is prepared.
        act.surfaceCreated(((SurfaceView) root.getChildAt(0)).getHolder());
        c.start().resume().visible();
        waitFor(() -> !players.isEmpty() && player().isPrepared());
        return act;
    }

    /**
     * Reads the private dataSource field of the shadow's DataSource to get the URL or file path
     * that was set.
     */
    String source() { return ReflectionHelpers.getField(player().getDataSource(), "dataSource"); }
    TextView button(int i) { return (TextView) ((ViewGroup) controls.getChildAt(5)).getChildAt(i); }
    void key(int code) { act.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)); }
    void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test public void withoutLocalSessionPlaysProxyUrlAndControlsHideAfterFourSeconds() throws Exception {
        start(MISSING);
        assertEquals(PROXY + URLEncoder.encode(MISSING, "UTF-8"), source());
        // The session's failure reason is logged under stage v212seg with "direct_" in front.
        waitFor(() -> logged("stage=v212seg&msg=direct_http_404"));
        assertTrue(player().isReallyPlaying());
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals("片名", ((TextView) controls.getChildAt(0)).getText().toString());
        // Visible at 3.9 s and gone at 4.1 s, so the auto-hide fires in between.
        idleFor(3900);
        assertEquals(View.VISIBLE, controls.getVisibility());
        idleFor(200);
        assertEquals(View.GONE, controls.getVisibility());
    }

    @Test public void controlsToggleSeekAndScale() throws Exception {
        start(MISSING);
        assertEquals("||", button(1).getText().toString());
        button(1).performClick();
        assertFalse(player().isReallyPlaying());
        assertEquals(">", button(1).getText().toString());
        idleFor(5000);
        assertEquals("paused controls stay", View.VISIBLE, controls.getVisibility());
        button(1).performClick();
        assertTrue(player().isReallyPlaying());
        assertEquals("||", button(1).getText().toString());
        // The third click pauses again, so the seek checks run on a paused player.
        button(1).performClick();

        player().setCurrentPosition(10000);
        // Left from 10 s clamps at 0, right from 50 s clamps at the 60 s duration, and left from
        // 30 s lands on 15 s, so one step is 15 s.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        idleFor(10);
        assertEquals(0, player().getCurrentPositionRaw());
        player().setCurrentPosition(50000);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        idleFor(10);
        assertEquals(60000, player().getCurrentPositionRaw());
        player().setCurrentPosition(30000);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        idleFor(10);
        assertEquals(15000, player().getCurrentPositionRaw());

        TextView scale = (TextView) controls.getChildAt(4);
        String[] names = new String[4];
        for (int i = 0; i < 4; i++) { names[i] = scale.getText().toString(); key(KeyEvent.KEYCODE_MENU); }
        // MENU cycles three modes and wraps to the first after the third.
        assertEquals(Arrays.asList("适应", "填充", "铺满", "适应"), Arrays.asList(names));

        SeekBar seek = (SeekBar) controls.getChildAt(2);
        shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
        seek.setProgress(250);
        // Seeking happens only on stop tracking. Progress 250 reaching 15000 of 60000 ms means the
        // bar's max is 1000.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idleFor(10);
        assertEquals(15000, player().getCurrentPositionRaw());
    }

    @Test public void errorOnDirectSourceShowsFailureWithoutRetry() throws Exception {
        start(MISSING);
        player().invokeErrorListener(1, -1004);
        assertEquals("播放失败 1/-1004", ShadowToast.getTextOfLatestToast());
        idleFor(1000);
        // After an error on a direct source, a second later there is still only one player:
        // nothing retries.
        assertEquals(1, players.size());
        // The message "1/-1004_direct" arrives URL-encoded, so "/" shows as %2F.
        waitFor(() -> logged("stage=v212err&msg=1%2F-1004_direct"));
    }

    @Test public void noVideoUrlClosesAtOnce() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), IjkVideoPlayerActivity.class);
        // Without video_url the activity is finishing by the end of onCreate.
        assertTrue(Robolectric.buildActivity(IjkVideoPlayerActivity.class, i).create().get().isFinishing());
    }

    @Test public void localSessionPlaysLocalPlaylistThenFallsBackToProxyOnce() throws Exception {
        String ep = SiteStandIn.episodeUrl("101", "lz", 0);
        start(ep);
        // A local session was built, so the source is local.m3u8 under the cache directory.
        assertTrue(source().startsWith(RuntimeEnvironment.getApplication().getCacheDir().getPath()));
        waitFor(() -> logged("stage=v212seg&msg=local_3"));
        // An error during local playback builds exactly one fallback player, on the proxy URL,
        // logged as local2direct.
        player().invokeErrorListener(1, 0);
        waitFor(() -> players.size() == 2 && player().isPrepared());
        assertEquals(PROXY + URLEncoder.encode(ep, "UTF-8"), source());
        assertTrue("the fallback player gets the surface and plays", player().isReallyPlaying());
        waitFor(() -> logged("stage=v212retry&msg=local2direct"));
    }

    @Test public void nextAsksLiveEpAndSwitchesToThatEpisode() throws Exception {
        start(SiteStandIn.episodeUrl("101", "lz", 0), 0);
        // The new MediaInfo gives later players a 1000 ms preparation delay, which idleFor(1500)
        // lets pass.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 1000));
        button(2).performClick();
        waitFor(() -> players.size() == 2);
        idleFor(1500);
        assertTrue(player().isPrepared());
        player().setCurrentPosition(30000);
        idleFor(500);
        // 30000 of 60000 ms is shown as "0:30 / 1:00", which proves the position ticker restarted
        // on the new player.
        assertEquals("the ticker runs again for the new episode", "0:30 / 1:00", ((TextView) controls.getChildAt(3)).getText().toString());
        waitFor(() -> logged("stage=v213next&msg=ok_1"));
        // "ok_1" says the next index is 1, and the title comes from ep_names[1].
        assertEquals("第2集", ((TextView) controls.getChildAt(0)).getText().toString());
        String seg = null;
        // The first non-tag line of the new local playlist must hold segment 0 of episode 1's
        // media.
        for (String line : Files.readAllLines(Paths.get(source()))) if (!line.startsWith("#")) { seg = line; break; }
        assertArrayEquals(SiteStandIn.segment("/media/101/lz/1", 0), Files.readAllBytes(Paths.get(seg)));
    }

    @Test public void episodeBounds() throws Exception {
        start(SiteStandIn.episodeUrl("101", "lz", 0), 0);
        // Previous at index 0 toasts and keeps the activity open.
        button(0).performClick();
        assertEquals("已是第一集", ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());

        start(SiteStandIn.episodeUrl("101", "lz", 2), 2);
        // Completion of the last episode (index 2 of 3) toasts and finishes.
        player().invokeCompletionListener();
        assertEquals("播放结束", ShadowToast.getTextOfLatestToast());
        assertTrue(act.isFinishing());

        start(SiteStandIn.episodeUrl("101", "lz", 2), 2);
        // Next from the last episode finishes the activity after the server lookup, which is
        // logged as "fail_3".
        button(2).performClick();
        waitFor(() -> act.isFinishing());
        waitFor(() -> logged("stage=v213next&msg=fail_3"));
    }

    @Test public void bufferingReachesPlayLog() throws Exception {
        start(MISSING);
        View loading = root.getChildAt(2);
        player().invokeInfoListener(IMediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(View.VISIBLE, loading.getVisibility());
        player().invokeInfoListener(IMediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(View.GONE, loading.getVisibility());
        idleFor(2500);
        // One buffering start and end, then 2.5 s of looper time, produce a play-log request
        // carrying s=1, e=1 and sum=0.
        waitFor(() -> logged("/video/api/play-log?ver=v2.13&s=1&e=1&sum=0&sp="));
    }
}
