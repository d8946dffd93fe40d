/*
 * Checks MainActivity as started from the manifest's launcher entry: WebView setup, hook injection
 * on page finish, the retry dialog, and routing of bridge and interceptor calls to
 * IjkVideoPlayerActivity and ApkUpdater. Bridge calls go through Host.fromJs so they run off the
 * main thread, as from JavaScript. waitFor then idles the main looper until the posted
 * startActivity shows up in ShadowApplication's started-activity queue. The update tests cover a
 * hand download with no downloads provider, the refusal of an APK under one megabyte, and the
 * DownloadManager path once a provider is registered.
 */
package com.selvinor.videosearch;

import static com.selvinor.videosearch.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.app.DownloadManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.SiteStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity act;
    WebView web;
    /**
     * ShadowApplication queues started activities: getNextStartedActivity removes the head and
     * peekNextStartedActivity only looks.
     */
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /** Started as the launcher starts the manifest's MAIN/LAUNCHER entry. */
    @Before public void launch() throws Exception {
        Host.setUp();
        Activity started = Host.launch();
        // The launcher entry must resolve to MainActivity.
        assertEquals(MainActivity.class, started.getClass());
        act = (MainActivity) started;
        web = (WebView) screen(act);
    }

    WebViewClient client() { return shadowOf(web).getWebViewClient(); }

    @Test public void loadsStartPageWithInterceptorAndBridgeAndStoresSiteBase() {
        // The start page is load_url as loaded, and site_base keeps only scheme and authority,
        // without the trailing slash.
        assertEquals("https://videosite.example/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(client() instanceof BilibiliInterceptor);
        assertNotNull(bridge(act));
        assertEquals("https://videosite.example",
                act.getSharedPreferences("ve_pref", Context.MODE_PRIVATE).getString("site_base", null));
    }

    @Test public void finishedPageRunsCarhook() throws Exception {
        client().onPageFinished(web, SiteStandIn.SITE + "/");
        // The evaluated script must equal the raw resource byte for byte; the path is relative to
        // the working directory.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/res/raw/carhook.js")), StandardCharsets.UTF_8),
                shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test public void loadErrorOffersRetryOfFailingUrl() {
        String failing = SiteStandIn.SITE + "/vod/101/lz";
        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        client().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", failing);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's click reaches its listener through the main looper, so the looper is idled
        // before checking the reload.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(failing, shadowOf(web).getLastLoadedUrl());
    }

    @Test public void bridgePlayStartsIjkPlayerWithSeriesContext() throws Exception {
        String url = SiteStandIn.episodeUrl("101", "lz", 1);
        fromJs(() -> bridge(act).play(url, "第2集", "101", "lz", 1, 3, "第1集\t第2集\t第3集"));
        waitFor(() -> app.peekNextStartedActivity() != null);
        Intent i = app.getNextStartedActivity();
        assertEquals(IjkVideoPlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(url, i.getStringExtra("video_url"));
        assertEquals("第2集", i.getStringExtra("ep_title"));
        assertEquals("101", i.getStringExtra("ep_vid"));
        assertEquals("lz", i.getStringExtra("ep_src"));
        assertEquals(1, i.getIntExtra("ep_idx", -1));
        assertEquals(3, i.getIntExtra("ep_count", 0));
        assertEquals("第1集\t第2集\t第3集", i.getStringExtra("ep_names"));
    }

    /** Without a downloads provider (none under Robolectric) the updater downloads by hand. */
    @Test public void bridgeUpdateDownloadsSiteRelativeApkAndOpensInstaller() throws Exception {
        // The relative path is resolved against site_base. The installer intent must carry the APK
        // MIME type and a file of exactly APK_BYTES, and a dm-probe log must be sent.
        fromJs(() -> bridge(act).update("/download/CarPlayer-IJK.apk"));
        waitFor(() -> app.peekNextStartedActivity() != null);
        Intent i = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals(SiteStandIn.APK_BYTES, new File(i.getData().getPath()).length());
        waitFor(() -> logged("stage=dm-probe"));
    }

    @Test public void interceptorSendsVideoLinksToIjkPlayerAndKeepsPagesInWebView() throws Exception {
        String cdn = SiteStandIn.episodeUrl("101", "lz", 0);
        // true means the interceptor took the navigation and started the player itself. The title
        // is the link's last path segment.
        assertTrue(client().shouldOverrideUrlLoading(web, cdn));
        Intent i = app.getNextStartedActivity();
        assertEquals(IjkVideoPlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(cdn, i.getStringExtra("video_url"));
        assertEquals("index.m3u8", i.getStringExtra("ep_title"));

        String embedded = "?url=" + URLEncoder.encode(cdn, "UTF-8");
        for (String site : new String[] {SiteStandIn.SITE + "/play", "https://127.0.0.1/play"}) {
            assertTrue(client().shouldOverrideUrlLoading(web, site + embedded));
            assertEquals("a site player page plays its url=", cdn, app.getNextStartedActivity().getStringExtra("video_url"));
        }
        assertTrue(client().shouldOverrideUrlLoading(web, "https://other.example/play" + embedded));
        assertEquals("elsewhere the link itself", "https://other.example/play" + embedded,
                app.getNextStartedActivity().getStringExtra("video_url"));

        // Ordinary pages return false and start nothing.
        assertFalse(client().shouldOverrideUrlLoading(web, SiteStandIn.SITE + "/vod/101/lz"));
        assertFalse(client().shouldOverrideUrlLoading(web, "https://other.example/news/1"));
        assertNull(app.getNextStartedActivity());
    }

    @Test public void updateRefusesApkUnderOneMegabyteAndReportsIt() throws Exception {
        fromJs(() -> bridge(act).update(SiteStandIn.SITE + "/download/small.apk"));
        // The 4096-byte APK is refused. The message "IOException: too small: 4096" arrives
        // form-encoded, with %3A for colons and + for spaces.
        waitFor(() -> logged("stage=manual-dl&msg=IOException%3A+too+small%3A+4096"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("下载失败，请用手机下载后传车机安装", ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedActivity());
    }

    @Test public void updateThroughDownloadManagerOpensInstallerOnCompletion() throws Exception {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = provider.packageName = "com.android.providers.downloads";
        provider.name = "DownloadProvider";
        // Registering a provider under the downloads authority makes the updater go through
        // DownloadManager instead of a hand download.
        shadowOf(act.getPackageManager()).addOrUpdateProvider(provider);
        fromJs(() -> bridge(act).update("/download/CarPlayer-IJK.apk"));
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = dm.query(new DownloadManager.Query());
        assertTrue(c.moveToFirst());
        long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request req = shadowOf(dm).getRequest(id);
        assertEquals(SiteStandIn.SITE + "/download/CarPlayer-IJK.apk", shadowOf(req).getUri().toString());
        shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A successful status alone starts nothing. The installer opens only on the completion
        // broadcast carrying this id, with the URI from getUriForDownloadedFile.
        assertNull(app.getNextStartedActivity());
        act.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals(dm.getUriForDownloadedFile(id), i.getData());
    }
}
