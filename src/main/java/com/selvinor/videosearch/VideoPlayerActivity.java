/*
 * Plays a video passed in the "video_url" intent extra, sending every network stream through a
 * fixed proxy endpoint. Direct media URLs are proxied and streamed at once, while other URLs are
 * fetched on a worker thread and scanned for a media link first. If streaming fails, the proxied
 * playlist is downloaded, its segments are joined into one cache file, and that file is played.
 * Background threads reach the UI only through the main-looper handler, and the shared isFinishing
 * flag tells every pending step to stop once the screen is leaving.
 */
package com.selvinor.videosearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 视频播放Activity
 * 支持通过代理服务下载切片缓存播放
 */
public class VideoPlayerActivity extends Activity {
    private static final String PROXY_HOST = "videoproxy.example";
    private static final String TAG = "VideoPlayer";

    /**
     * progressDialog is the reusable loading dialog, while downloadDialog belongs only to the
     * download path and is closed separately in onDestroy.
     */
    private ProgressDialog progressDialog, downloadDialog;
    private VideoView videoView;
    /**
     * Bound to the main looper, so worker threads use it to run all view and dialog work on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so that the download fallback starts again from the original input rather than from the
     * proxied stream URL.
     */
    private String rawVideoUrl;
    /**
     * Set by back, destroy and the error dialog's OK button, and read by posted runnables and the
     * download loop so work queued earlier does nothing once the screen is closing.
     */
    private boolean isFinishing = false;
    /**
     * Used as both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 15000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(
        	    WindowManager.LayoutParams.FLAG_FULLSCREEN,
        	    WindowManager.LayoutParams.FLAG_FULLSCREEN
        	);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        rawVideoUrl = getIntent().getStringExtra("video_url");
        Log.d(TAG, "raw_url=" + rawVideoUrl);

        // With no URL there is nothing to play, so the activity closes before building any UI.
        if (rawVideoUrl == null || rawVideoUrl.isEmpty()) {
            finish();
            return;
        }

        String lower = rawVideoUrl.toLowerCase();
        // A URL counts as direct when its path ends in a media extension, with or without a query
        // string, such as "a/b.m3u8?t=1"; anything else is treated as a web page.
        boolean isDirect = lower.endsWith(".m3u8") || lower.endsWith(".mp4")
                || lower.contains(".m3u8?") || lower.contains(".mp4?");

        if (isDirect) {
            String proxyUrl = makeProxyUrl(rawVideoUrl);
            Log.d(TAG, "direct m3u8 via proxy: " + proxyUrl);
            // showLoading only posts its work, so this dialog appears before playStream's posted
            // runnable runs and then dismisses it.
            showLoading("Loading...");
            playStream(proxyUrl);
        } else {
            showLoading("Analyzing source...");
            resolveAndPlay(rawVideoUrl);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The flag is set before finish so queued callbacks and the download loop see it and
            // stop.
            isFinishing = true;
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) videoView.pause();
    }

    @Override
    protected void onDestroy() {
        // Stopping playback releases the player, and clearing videoView keeps onPause from
        // touching it after destroy. The dialogs are closed now, while their window still exists.
        isFinishing = true;
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        if (downloadDialog != null) downloadDialog.dismiss();
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
        super.onDestroy();
    }

    // ==================== H5 资源解析 ====================

    private void resolveAndPlay(final String pageUrl) {
        // The network fetch runs off the main thread, and every result is posted back through
        // handler.
        new Thread() {
            @Override
            public void run() {
                try {
                    String html = fetchUrl(pageUrl);
                    // An unreadable page is reported as an error and, unlike a thrown exception,
                    // gets no playback attempt.
                    if (html == null) {
                        onError("Cannot fetch page: " + pageUrl);
                        return;
                    }

                    String videoUrl = extractM3u8(html, pageUrl);
                    if (videoUrl != null) {
                        String proxyUrl = makeProxyUrl(videoUrl);
                        Log.d(TAG, "resolved m3u8: " + videoUrl);
                        handler.post(new Runnable() {
                            public void run() {
                                showLoading("Loading...");
                                playStream(proxyUrl);
                            }
                        });
                    } else {
                        // When no known media link is found, the page URL itself is handed to the
                        // proxy in the hope that it can resolve it.
                        String proxyUrl = makeProxyUrl(pageUrl);
                        handler.post(new Runnable() {
                            public void run() {
                                showLoading("Loading...");
                                playStream(proxyUrl);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "resolve error: " + e);
                    // On an exception the page URL is still tried through the proxy, but without a
                    // new loading message.
                    handler.post(new Runnable() {
                        public void run() {
                            String proxyUrl = makeProxyUrl(pageUrl);
                            playStream(proxyUrl);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Returns the first absolute URL in the HTML that ends in a media extension and contains one
     * of the listed host fragments, or null when none does.
     */
    private String extractM3u8(String html, String pageUrl) {
        String[] cdns = {
            "v.gsuus.com", "v.lzcdn", "v.ffzy", "v.lzizy",
            "v.lfthirtytwo", "v.lfthirtyone.com", "v.lzdown",
            "gs.gszyi.com", "hn.bfvvs.com", "vv.jisuzyv.com",
            "cdnjs.cloudfront"
        };

        // Group 1 is the extension and group 2 is any trailing query text up to whitespace, a
        // quote or an angle bracket; matching ignores case.
        Pattern p = Pattern.compile(
            "https?://[^\\s\"'<>]+\\.(m3u8|mp4|ts|flv)([^\\s\"'<>]*)",
            Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(html);
        while (m.find()) {
            String url = m.group(0);
            // Links already pointing at the proxy are skipped so a proxied URL is never wrapped a
            // second time.
            if (url.contains(PROXY_HOST) || url.contains("proxy_m3u8")) {
                continue;
            }
            for (int i = 0; i < cdns.length; i++) {
                if (url.contains(cdns[i])) {
                    return url;
                }
            }
        }
        return null;
    }

    // ==================== HTTP ====================

    private String fetchUrl(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Every request carries a mobile browser User-Agent and a Referer and Origin set to
            // the proxy host.
            conn.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 4.4; zh-cn) AppleWebKit/537.36 Chrome/49.0.2623.112");
            conn.setRequestProperty("Referer", "https://" + PROXY_HOST + "/");
            conn.setRequestProperty("Origin", "https://" + PROXY_HOST);
            int code = conn.getResponseCode();
            Log.d(TAG, "fetch code=" + code + " " + url);
            // Only HTTP 200 counts as success; redirects and errors all give null, just as any
            // exception does.
            if (code != 200) {
                conn.disconnect();
                return null;
            }
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // The body is read fully into memory, and the finally block closes the stream and the
            // connection even when a read fails.
            try {
                while ((n = bis.read(buf)) > 0) bos.write(buf, 0, n);
            } finally {
                bis.close();
                conn.disconnect();
            }
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return bos.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "fetch error: " + e);
            return null;
        }
    }

    /**
     * Same as fetchUrl but returns raw bytes, uses a 32 KiB buffer for segment downloads, and
     * sends no Origin header.
     */
    private byte[] fetchBytes(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Referer", "https://" + PROXY_HOST + "/");
            if (conn.getResponseCode() != 200) {
                conn.disconnect();
                return null;
            }
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[32768];
            int n;
            try {
                while ((n = bis.read(buf)) > 0) bos.write(buf, 0, n);
            } finally {
                bis.close();
                conn.disconnect();
            }
            return bos.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "fetchBytes error: " + e);
            return null;
        }
    }

    // ==================== 工具方法 ====================

    private String makeProxyUrl(String originalUrl) {
        return "https://" + PROXY_HOST + "/video/api/proxy_m3u8?url="
                + URLEncoder.encode(originalUrl);
    }

    /**
     * Safe to call from a worker thread because the dialog work is posted, and the message is
     * dropped once the screen is closing.
     */
    private void onError(final String msg) {
        handler.post(new Runnable() {
            public void run() {
                if (!isFinishing) {
                    dismissLoading();
                    showError(msg);
                }
            }
        });
    }

    // ==================== 播放 ====================

    private void playStream(final String streamUrl) {
        // The flag is checked here and again inside the runnable, since the screen may start
        // closing between posting and running.
        if (isFinishing) return;

        handler.post(new Runnable() {
            public void run() {
                if (isFinishing) return;
                dismissLoading();

                // Each call builds a fresh black layout and VideoView, replacing whatever content
                // view was there before.
                FrameLayout layout = new FrameLayout(VideoPlayerActivity.this);
                layout.setBackgroundColor(Color.BLACK);
                setContentView(layout);

                videoView = new VideoView(VideoPlayerActivity.this);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
                layout.addView(videoView, lp);

                MediaController mc = new MediaController(VideoPlayerActivity.this);
                videoView.setMediaController(mc);
                mc.setMediaPlayer(videoView);

                // Any streaming error switches to the download path, which starts from
                // rawVideoUrl; returning true marks the error as handled, so the completion
                // listener is not called for it.
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.e(TAG, "stream error: " + what + "/" + extra);
                        if (isFinishing) return true;
                        handler.post(new Runnable() {
                            public void run() {
                                showLoading("Downloading for offline play...");
                                downloadAndPlay(rawVideoUrl);
                            }
                        });
                        return true;
                    }
                });

                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        // Playback reaching the end closes the player.
                        if (!isFinishing) finish();
                    }
                });

                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        Log.d(TAG, "prepared, start");
                        // The loading dialog is dismissed once more here, in case it was shown
                        // again after the view was built.
                        dismissLoading();
                        videoView.start();
                    }
                });

                try {
                    videoView.setVideoURI(Uri.parse(streamUrl));
                    videoView.requestFocus();
                } catch (Exception e) {
                    Log.e(TAG, "setVideoURI: " + e);
                    showError("Cannot play: " + e.getMessage());
                }
            }
        });
    }

    // ==================== 下载缓存播放 ====================

    private void downloadAndPlay(final String originalUrl) {
        if (isFinishing) return;

        // The field keeps the dialog so onDestroy can dismiss it, while pd is the final copy the
        // worker thread's runnables use.
        final ProgressDialog pd = downloadDialog = new ProgressDialog(this);
        pd.setMessage("Preparing download...");
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();

        new Thread() {
            public void run() {
                try {
                    String proxyUrl = makeProxyUrl(originalUrl);
                    String content = fetchUrl(proxyUrl);

                    // The proxied response is accepted as a playlist only if it contains "#EXTM3U"
                    // or ".m3u8"; anything else ends in an error dialog.
                    if (content == null || (!content.contains("#EXTM3U") && !content.contains(".m3u8"))) {
                        handler.post(new Runnable() {
                            public void run() {
                                pd.dismiss();
                                if (!isFinishing) showError("Cannot play video");
                            }
                        });
                        return;
                    }

                    // The encoded target holds no raw slashes, so the cut falls just before
                    // "proxy_m3u8", and a relative line "seg1.ts" becomes
                    // "<proxy>/video/api/seg1.ts".
                    int idx = proxyUrl.lastIndexOf("/") + 1;
                    String baseUrl = proxyUrl.substring(0, idx);
                    List<String> segments = parseSegments(content, baseUrl);

                    if (segments.isEmpty()) {
                        handler.post(new Runnable() {
                            public void run() {
                                pd.dismiss();
                                if (!isFinishing) showError("No segments found");
                            }
                        });
                        return;
                    }

                    // From here the dialog changes from a spinner to a 0–100 bar.
                    final int total = segments.size();
                    handler.post(new Runnable() {
                        public void run() {
                            pd.setMessage("Merging 0/" + total + " segments...");
                            pd.setIndeterminate(false);
                            pd.setMax(100);
                            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        }
                    });

                    File cacheDir = getCacheDir();
                    // The same cache file name is used every time, so each download overwrites the
                    // last one.
                    File outFile = new File(cacheDir, "video.mp4");
                    FileOutputStream fos = new FileOutputStream(outFile);

                    try {
                        // The loop also stops when isFinishing is set; the posted playLocalFile
                        // call then returns at once.
                        for (int i = 0; i < segments.size() && !isFinishing; i++) {
                            byte[] data = fetchBytes(segments.get(i));
                            // A segment that fails to download is skipped, and the file keeps
                            // going without it.
                            if (data != null) fos.write(data);

                            // Integer division, so with 3 segments the bar reads 33, 66 and then
                            // 100.
                            final int pct = (i + 1) * 100 / total;
                            final String msg = "Merging " + (i + 1) + "/" + total;
                            handler.post(new Runnable() {
                                public void run() {
                                    pd.setMessage(msg);
                                    pd.setProgress(pct);
                                }
                            });
                        }
                    } finally {
                        // The stream is closed even if a write throws; the exception then goes to
                        // the outer catch.
                        fos.close();
                    }

                    final String localPath = outFile.getAbsolutePath();
                    handler.post(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            playLocalFile(localPath);
                        }
                    });

                } catch (final Exception e) {
                    Log.e(TAG, "download error: " + e);
                    handler.post(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            if (!isFinishing) showError("Download failed: " + e.getMessage());
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Walks the playlist in order and returns absolute segment URLs, following nested playlists
     * recursively; this performs network fetches and must run off the main thread.
     */
    private List<String> parseSegments(String content, String baseUrl) {
        List<String> urls = new ArrayList<String>();
        // Splitting on "\n" and trimming each line also strips a trailing "\r" from CRLF
        // playlists.
        String[] lines = content.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // Tag and comment lines starting with "#" and blank lines are skipped.
            if (line.startsWith("#") || line.isEmpty()) continue;

            String url = line;
            // Any line not starting with "http" is treated as relative to baseUrl.
            if (!url.startsWith("http")) url = baseUrl + url;

            if (url.contains(".m3u8")) {
                // A nested playlist that cannot be fetched is dropped silently, and its segments
                // are missing from the result.
                String nested = fetchUrl(url);
                if (nested != null) {
                    int lastSlash = url.lastIndexOf("/");
                    // Relative lines inside a nested playlist resolve against that playlist's own
                    // directory, not the outer base.
                    urls.addAll(parseSegments(nested, url.substring(0, lastSlash + 1)));
                }
            } else if (url.contains(".ts") || url.contains(".mp4")) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * Runs on the main thread through a posted runnable and rebuilds the player view like
     * playStream, but plays the merged local file.
     */
    private void playLocalFile(String filePath) {
        if (isFinishing) return;

        Log.d(TAG, "playLocal: " + filePath);
        dismissLoading();

        FrameLayout layout = new FrameLayout(VideoPlayerActivity.this);
        layout.setBackgroundColor(Color.BLACK);
        setContentView(layout);

        videoView = new VideoView(VideoPlayerActivity.this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        layout.addView(videoView, lp);

        MediaController mc = new MediaController(VideoPlayerActivity.this);
        videoView.setMediaController(mc);
        mc.setMediaPlayer(videoView);

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Unlike the streaming player there is no further fallback, so an error here ends
                // in the error dialog.
                if (!isFinishing) showError("Play error: " + what + "/" + extra);
                return true;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                if (!isFinishing) finish();
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) { videoView.start(); }
        });

        videoView.setVideoPath(filePath);
        videoView.requestFocus();
    }

    // ==================== UI ====================

    private void showError(String msg) {
        // The dialog cannot be cancelled, so the only way out is OK, which marks the screen as
        // finishing and closes it.
        AlertDialog.Builder b = new AlertDialog.Builder(VideoPlayerActivity.this);
        b.setTitle("Error");
        b.setMessage(msg);
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
                isFinishing = true;
                finish();
            }
        });
        b.setCancelable(false);
        b.show();
    }

    private void showLoading(final String msg) {
        // Posted so it can be called from any thread; calls take effect in posting order.
        handler.post(new Runnable() {
            public void run() {
                // While a loading dialog is showing, only its message changes, so repeated calls
                // never stack dialogs.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMessage(msg);
                    return;
                }
                progressDialog = new ProgressDialog(VideoPlayerActivity.this);
                progressDialog.setMessage(msg);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }

    private void dismissLoading() {
        handler.post(new Runnable() {
            public void run() {
                // Clearing the field makes the next showLoading create a new dialog instead of
                // updating a dismissed one.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }
}
