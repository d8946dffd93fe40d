/*
 * Turns a remote HLS playlist into a local one. create fetches the playlist text and, for a master
 * playlist, follows its first variant. It maps each segment URI to a numbered file in a fresh
 * cache directory and writes local.m3u8 listing those file paths. Segment 0 is downloaded on the
 * calling thread before create returns, and a "segfetch" thread then fetches the rest in order,
 * reporting "done" or the failing index to reportBase. close and that thread share the closed
 * flag. Failures from create come back as null, with a short code kept in the static lastError.
 */
package com.selvinor.videosearch;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地切片会话: 拉取播放地址的 m3u8(主列表则取第一个子列表), 把切片按顺序下载到缓存目录,
 * 写出以本地文件路径代替切片地址的 m3u8。第一个切片落盘即返回, 其余由后台线程按序续下。
 */
public class LocalSegSession {

    private static final String TAG = "LocalSeg";
    /** 日志上报地址前缀(.../upd-log?ver=...), 由播放页在会话建立后设置 */
    static volatile String reportBase = "";
    /**
     * Static and shared by every create call: reset at its start and set to codes such as
     * "http_404", "not_m3u8" or "io_UnknownHostException".
     */
    private static volatile String lastError = "";

    private final File dir, playlist;
    /**
     * segUrls and segFiles are parallel: index i holds the absolute segment URL and its seg%05d.ts
     * target.
     */
    private final List<String> segUrls;
    private final List<File> segFiles;
    /**
     * Volatile because close runs on another thread than fetchRest, while fetchRest and the read
     * loop in download check it.
     */
    private volatile boolean closed = false;
    private Thread worker;

    private LocalSegSession(File dir, File playlist, List<String> segUrls, List<File> segFiles) {
        this.dir = dir; this.playlist = playlist; this.segUrls = segUrls; this.segFiles = segFiles;
    }

    /** 建立会话; 建不成时返回 null, 原因见 lastError() */
    static LocalSegSession create(Context ctx, String playUrl) {
        // Reset first, so a success leaves "" and a failure shows only this call's reason.
        lastError = "";
        File dir = null;
        try {
            URL base = new URL(playUrl);
            String text = fetchText(base);
            // fetchText has already stored the http_ or not_m3u8 reason.
            if (text == null) return null;
            String variant = firstVariant(text);
            if (variant != null) {
                // The variant is resolved against the master's URL, and base becomes the variant
                // URL so its segment URIs resolve relative to it.
                base = new URL(base, variant);
                text = fetchText(base);
                if (text == null) return null;
            }
            // The nanoTime name gives each session its own directory, so closing one session
            // deletes no other session's files.
            dir = new File(ctx.getCacheDir(), "seg_" + System.nanoTime());
            if (!dir.mkdirs()) throw new IOException("mkdirs " + dir);
            List<String> urls = new ArrayList<String>();
            List<File> files = new ArrayList<File>();
            StringBuilder m3u8 = new StringBuilder();
            // Each non-blank line not starting with # is a segment. For example, the third such
            // line "a/2.ts" becomes urls[2], resolved against base, and is replaced by the
            // absolute path of seg00002.ts. Tags and blank lines are copied as they are.
            for (String line : text.split("\n")) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    File f = new File(dir, String.format("seg%05d.ts", files.size()));
                    urls.add(new URL(base, line).toString()); files.add(f);
                    line = f.getAbsolutePath();
                }
                // Any #EXT-X-ENDLIST in the source is dropped and exactly one is appended after
                // the loop, so the local list always ends with it and names no further segments.
                if (!line.equals("#EXT-X-ENDLIST")) m3u8.append(line).append('\n');
            }
            // A playlist of tags only yields no segment, and the empty directory is removed.
            if (files.isEmpty()) { lastError = "no_segments"; delete(dir); return null; }
            m3u8.append("#EXT-X-ENDLIST\n");
            File playlist = new File(dir, "local.m3u8");
            FileOutputStream fo = new FileOutputStream(playlist);
            fo.write(m3u8.toString().getBytes("UTF-8")); fo.close();

            LocalSegSession s = new LocalSegSession(dir, playlist, urls, files);
            // The first listed file exists on disk before the caller gets the playlist. An
            // IOException here reaches the catch, which deletes the directory and returns null.
            s.download(0);
            s.worker = new Thread(new Runnable() { public void run() { s.fetchRest(); } }, "segfetch");
            s.worker.start();
            return s;
        } catch (IOException e) {
            Log.e(TAG, "create: " + e);
            lastError = "io_" + e.getClass().getSimpleName();
            if (dir != null) delete(dir);
            return null;
        }
    }

    static String lastError() { return lastError; }

    String playlistPath() { return playlist.getAbsolutePath(); }

    int segCount() { return segFiles.size(); }

    /** 停止后台下载并删除本会话的文件 */
    void close() {
        // The flag is what the worker's loops check. join waits at most 5 s, and delete then runs
        // whether or not the worker has stopped.
        closed = true;
        if (worker != null) {
            worker.interrupt();
            try { worker.join(5000); } catch (InterruptedException ignored) {}
        }
        delete(dir);
    }

    private void fetchRest() {
        // Starts at 1 because create already fetched segment 0.
        int i = 1;
        try {
            // Stops at the first IOException, so segment i exists only if segments 0 to i-1 were
            // all downloaded.
            for (; i < segFiles.size() && !closed; i++) download(i);
            if (!closed) report("v212dl", "done_" + segFiles.size());
        } catch (IOException e) {
            Log.e(TAG, "segment " + i + ": " + e);
            // i is the failing index, e.g. "fail_4_http_404". No report is made after close, so
            // the "closed" abort is never reported.
            if (!closed) report("v212dl", "fail_" + i + "_" + e.getMessage());
        }
    }

    /** 下载第 i 个切片: 先写 .part, 完整后才改为正式文件名 */
    private void download(int i) throws IOException {
        HttpURLConnection c = open(new URL(segUrls.get(i)));
        try {
            int code = c.getResponseCode();
            if (code != 200) throw new IOException("http_" + code);
            // Data goes to a .part file and is renamed only when complete, so a seg file that
            // exists is always whole. A leftover .part is removed by delete(dir).
            File part = new File(segFiles.get(i).getPath() + ".part");
            InputStream in = c.getInputStream();
            FileOutputStream fo = new FileOutputStream(part);
            try {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) {
                    // Checked once per 64 KB buffer, so close aborts a segment mid-download.
                    if (closed) throw new IOException("closed");
                    fo.write(buf, 0, n);
                }
            } finally { fo.close(); in.close(); }
            if (!part.renameTo(segFiles.get(i))) throw new IOException("rename " + part);
        } finally { c.disconnect(); }
    }

    /** 主列表(#EXT-X-STREAM-INF)的第一个子列表地址, 普通列表为 null */
    private static String firstVariant(String text) {
        // Once a #EXT-X-STREAM-INF is seen, the first following non-tag line is returned. A media
        // playlist has no such tag and yields null.
        boolean inf = false;
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) inf = true;
            else if (inf && line.length() > 0 && !line.startsWith("#")) return line;
        }
        return null;
    }

    /** 取播放列表文本; 失败时记下原因并返回 null */
    private static String fetchText(URL url) throws IOException {
        HttpURLConnection c = open(url);
        try {
            int code = c.getResponseCode();
            if (code != 200) { lastError = "http_" + code; return null; }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            String text = bo.toString("UTF-8");
            // Leading whitespace is ignored before the #EXTM3U check. Connection IOExceptions
            // propagate to create, which records "io_" plus the exception class name.
            if (!text.trim().startsWith("#EXTM3U")) { lastError = "not_m3u8"; return null; }
            return text;
        } finally { c.disconnect(); }
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // These timeouts apply to both playlist and segment requests.
        c.setConnectTimeout(10000); c.setReadTimeout(30000);
        c.setRequestProperty("User-Agent", IjkVideoPlayerActivity.UA);
        return c;
    }

    /**
     * Depth-first, because File.delete fails on a non-empty directory. listFiles returns null for
     * a plain file.
     */
    private static void delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        f.delete();
    }

    /** 会话日志, 发往 reportBase, 发出即不管 */
    private static void report(String stage, String msg) {
        String base = reportBase;
        // A null or empty base turns reporting off. Only msg is URL-encoded.
        if (base == null || base.length() == 0) return;
        try {
            new Thread(new IjkVideoPlayerActivity.StallReporter(base + "&stage=" + stage + "&msg=" + URLEncoder.encode(msg, "UTF-8"))).start();
        } catch (Exception ignored) {}
    }
}
