/*
 * Downloads an update APK and hands it to the system package installer. start() first tries
 * DownloadManager: it enqueues a request, registers DoneReceiver for the completion broadcast, and
 * starts PollTask, which refreshes a progress dialog on the main-thread Handler. When onComplete
 * sees success, launchInstaller opens the installer through InstallRunner. If the downloads
 * provider is missing or enqueueing throws, ManualDownloader runs an HTTP transfer on a new thread
 * and posts progress, success or failure back to the UI. The fields downloadId, done, receiver and
 * dlg are shared by both paths, and cleanup() resets them so a later start() is accepted;
 * reportError sends each stage's failure to the backend on a throwaway thread.
 */
package com.selvinor.videosearch;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads a new APK via DownloadManager, fires the package installer when
 * done. Falls back to a manual HTTP download + ACTION_VIEW install if
 * DownloadManager is unavailable on the head unit. Failures are reported
 * best-effort to the backend.
 *
 * A single instance per MainActivity.
 */
public class ApkUpdater {

    private static final String TAG = "ApkUpd";
    /**
     * Every destination (public Downloads, the app's external files dir, the cache dir) and the
     * manual-install hint use this one name, so both download paths write the file that the
     * installer fallback looks for.
     */
    private static final String APK_NAME = "CarPlayer-IJK.apk";

    private final MainActivity act;
    /**
     * Main-looper handler: polling, plus the manual downloader's progress and failure callbacks,
     * go through it so that dialog and toast calls happen on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private BroadcastReceiver receiver;
    private ProgressDialog dlg;
    /**
     * -1 means no DownloadManager job is tracked; start() blocks a new enqueue while this is set
     * and done is false.
     */
    private long downloadId = -1;
    /**
     * Set true by onComplete and by cleanup; pollOnce stops rescheduling once it is true.
     */
    private boolean done = false;

    public ApkUpdater(MainActivity act) { this.act = act; }

    /**
     * Kick off a download for the given URL. Handles relative paths,
     * provider-missing checks, and manual-download fallback.
     */
    public void start(String url) {
        // A null or empty URL is rejected with a toast before any state changes.
        if (url == null || url.length() == 0) { toast("下载地址为空"); return; }
        // A leading slash is taken as site-relative and prefixed with the fixed site origin.
        if (url.startsWith("/")) url = "https://videosite.example" + url;
        // Only one DownloadManager job at a time: a tracked id that has not completed turns a
        // second start into a toast.
        if (downloadId >= 0 && !done) { toast("正在下载，请稍候"); return; }

        // Probes for the system downloads content provider; if the lookup itself throws,
        // hasProvider stays true and the DownloadManager path is tried, and its failures still
        // fall through to the manual download.
        boolean hasProvider = true;
        try {
            ProviderInfo pi = act.getPackageManager().resolveContentProvider(
                    "com.android.providers.downloads", 0);
            hasProvider = pi != null;
        } catch (Throwable ignored) { /* lookup failed; assume the provider exists */ }

        if (!hasProvider) {
            reportError("dm-probe", new IllegalStateException("downloads provider missing"));
            manualDownload(url);
            return;
        }

        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setMimeType("application/vnd.android.package-archive");
            req.setTitle("影机版");
            req.setDescription("正在下载更新…");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setAllowedOverRoaming(true);
            // Destination fallbacks in order: public Downloads, then the app's external files
            // Downloads dir, then the internal cache dir. Each failed step is reported but does
            // not abort the request.
            try {
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, APK_NAME);
            } catch (Throwable e) {
                reportError("setDest-public", e);
                try {
                    req.setDestinationInExternalFilesDir(act, Environment.DIRECTORY_DOWNLOADS, APK_NAME);
                } catch (Throwable e2) {
                    reportError("setDest-files", e2);
                    req.setDestinationUri(Uri.fromFile(new File(act.getCacheDir(), APK_NAME)));
                }
            }
            DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
            // Without a DownloadManager service the method only reports and toasts; it does not
            // switch to the manual download here.
            if (dm == null) { reportError("no-dm", new RuntimeException("DownloadManager is null")); toast("系统没有下载服务"); return; }
            downloadId = dm.enqueue(req);
            // Reset after enqueue so pollOnce and onComplete treat this id as live, since an
            // earlier cleanup leaves done true.
            done = false;
            Log.d(TAG, "enqueue id=" + downloadId + " url=" + url);

            // Registered on the activity and removed only in cleanup, which every final branch of
            // onComplete for this id reaches, directly or through launchInstaller.
            receiver = new DoneReceiver(this);
            act.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            // Starts indeterminate because total is -1; the first poll with a positive size
            // switches it to a bar.
            showDialog("正在下载更新…", 0, -1);
            ui.post(new PollTask(this));
        } catch (Throwable e) {
            Log.e(TAG, "start failed", e);
            reportError("enqueue", e);
            cleanup();
            manualDownload(url);
        }
    }

    /**
     * Creates the dialog once and reuses it; indeterminate mode is set at creation from total, and
     * any later positive total switches to determinate, e.g. (262144, 5000000) shows 262144 of
     * 5000000. A total of 0 or -1 only updates the message.
     */
    private void showDialog(String msg, int sofar, int total) {
        if (dlg == null) {
            dlg = new ProgressDialog(act);
            dlg.setCancelable(false);
            dlg.setIndeterminate(total <= 0);
            try { dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); } catch (Throwable ignored) {}
        }
        dlg.setMessage(msg);
        if (total > 0) {
            dlg.setIndeterminate(false);
            dlg.setMax(total);
            dlg.setProgress(sofar);
        }
        if (!dlg.isShowing()) dlg.show();
    }

    private void dismissDialog() {
        if (dlg != null && dlg.isShowing()) dlg.dismiss();
    }

    private void toast(String s) { Toast.makeText(act, s, Toast.LENGTH_LONG).show(); }

    /** Receiver invoked by DownloadManager when a download completes. */
    private static class DoneReceiver extends BroadcastReceiver {
        private final ApkUpdater up;
        DoneReceiver(ApkUpdater up) { this.up = up; }
        @Override public void onReceive(Context ctx, Intent intent) {
            // DownloadManager broadcasts completion for every download, so the id (-1 if the extra
            // is absent) is forwarded and onComplete filters it.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.d(TAG, "download complete id=" + id);
            up.onComplete(id);
        }
    }

    private static class PollTask implements Runnable {
        private final ApkUpdater up;
        PollTask(ApkUpdater up) { this.up = up; }
        @Override public void run() { up.pollOnce(); }
    }

    /**
     * Reads size, progress and status for the tracked id, updates the dialog and re-posts itself
     * 500 ms later. On SUCCESSFUL or FAILED it returns without re-posting, ending the loop and
     * leaving the next step to the broadcast. Query errors are logged and polling continues.
     */
    void pollOnce() {
        if (done || downloadId < 0) return;
        try {
            DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor c = dm.query(new DownloadManager.Query().setFilterById(downloadId));
            if (c != null && c.moveToFirst()) {
                // The total size column is -1 until the size is known, which showDialog treats as
                // indeterminate.
                int total = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                int sofar = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) { c.close(); return; }
                if (status == DownloadManager.STATUS_FAILED) { c.close(); return; }
                showDialog("正在下载更新…", sofar, total);
            }
            if (c != null) c.close();
        } catch (Exception e) { Log.d(TAG, "poll: " + e); }
        ui.postDelayed(new PollTask(this), 500);
    }

    /**
     * Ignores other apps' ids, sets done so polling stops, then re-reads the status; a missing row
     * leaves status at FAILED. Only SUCCESSFUL goes on to the installer on the UI thread, and
     * every other result cleans up and toasts.
     */
    void onComplete(long id) {
        if (id != downloadId) return;
        done = true;
        int status = DownloadManager.STATUS_FAILED;
        try {
            DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
            if (c != null && c.moveToFirst()) {
                status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
            if (c != null) c.close();
        } catch (Exception e) {
            Log.e(TAG, "query fail", e);
            cleanup(); toast("下载状态查询失败"); return;
        }
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            Log.e(TAG, "download failed status=" + status);
            cleanup(); toast("下载失败（状态 " + status + "）"); return;
        }
        act.runOnUiThread(new InstallRunner(this));
    }

    /**
     * Prefers the content URI that DownloadManager gives for the finished id, and falls back to a
     * file URI in public Downloads when that is null. The finally block resets state and
     * unregisters the receiver whether or not the installer started.
     */
    void launchInstaller() {
        try {
            DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri apkUri = dm.getUriForDownloadedFile(downloadId);
            if (apkUri == null) apkUri = Uri.fromFile(publicFile());
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(apkUri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.d(TAG, "launch installer uri=" + apkUri);
            act.startActivity(i);
            dismissDialog();
            toast("在系统安装界面点「安装」即可");
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no installer", e);
            dismissDialog();
            // The hint names the public Downloads path, the first destination the request tries.
            toast("这台车机没有系统安装器，请到设置→应用里手动安装\n文件在：/sdcard/Download/" + APK_NAME);
        } catch (Exception e) {
            Log.e(TAG, "launch fail", e);
            dismissDialog();
            toast("拉起安装器失败: " + e.getMessage());
        } finally {
            cleanup();
        }
    }

    /**
     * Runs on the downloader thread, so the install is moved to the UI thread.
     */
    void onManualDone(File f) {
        Log.d(TAG, "manual download done: " + f.getAbsolutePath());
        act.runOnUiThread(new ManualInstallLauncher(this, f));
    }

    /**
     * Only reports and toasts, because the manual path registers no receiver and enqueues no id
     * that would need clearing.
     */
    void onManualFail(Throwable e) {
        Log.e(TAG, "manual download failed", e);
        reportError("manual-dl", e);
        ui.post(new FailPoster(this));
    }

    /**
     * Posted rather than called directly, because it runs on the downloader thread.
     */
    void onManualProgress(int sofar, int total) {
        ui.post(new ProgressPoster(this, sofar, total));
    }

    private static class ProgressPoster implements Runnable {
        private final ApkUpdater upd; private final int sofar, total;
        ProgressPoster(ApkUpdater upd, int sofar, int total) { this.upd = upd; this.sofar = sofar; this.total = total; }
        @Override public void run() { upd.showDialog("正在下载更新…", sofar, total); }
    }

    private static class ManualInstallLauncher implements Runnable {
        private final ApkUpdater upd; private final File f;
        ManualInstallLauncher(ApkUpdater u, File f) { upd = u; this.f = f; }
        @Override public void run() { upd.launchInstallerFile(f); }
    }

    private static class FailPoster implements Runnable {
        private final ApkUpdater upd;
        FailPoster(ApkUpdater upd) { this.upd = upd; }
        @Override public void run() {
            upd.dismissDialog();
            upd.toast("下载失败，请用手机下载后传车机安装");
        }
    }

    /**
     * Same as launchInstaller but with a known file; the hint shows its real path, since the file
     * may sit in the files or cache dir.
     */
    void launchInstallerFile(File f) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.d(TAG, "launch installer file=" + f.getAbsolutePath());
            act.startActivity(i);
            dismissDialog();
            toast("在系统安装界面点「安装」即可");
        } catch (ActivityNotFoundException e) {
            dismissDialog();
            toast("这台车机没有系统安装器，请到设置→应用里手动安装\n文件在：" + f.getAbsolutePath());
        } catch (Exception e) {
            dismissDialog();
            toast("拉起安装器失败: " + e.getMessage());
        } finally {
            cleanup();
        }
    }

    private static class InstallRunner implements Runnable {
        private final ApkUpdater up;
        InstallRunner(ApkUpdater up) { this.up = up; }
        @Override public void run() { up.launchInstaller(); }
    }

    private void manualDownload(final String url) {
        showDialog("正在下载更新…", 0, -1);
        new Thread(new ManualDownloader(this, url)).start();
    }

    private static class ManualDownloader implements Runnable {
        private final ApkUpdater upd;
        private final String url;
        ManualDownloader(ApkUpdater upd, String url) { this.upd = upd; this.url = url; }
        @Override public void run() {
            try {
                // Uses public Downloads if it exists or can be created and is writable; otherwise
                // the app's external files Downloads dir, and the cache dir if that is null.
                File dst = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (dst == null || (!dst.exists() && !dst.mkdirs()) || !dst.canWrite()) {
                    dst = upd.act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                }
                if (dst == null) dst = upd.act.getCacheDir();
                File out = new File(dst, APK_NAME);

                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(30000);
                c.setRequestProperty("User-Agent", "CarPlayer-Updater/2.10");
                // -1 when the server sends no length, which keeps the dialog indeterminate.
                int total = c.getContentLength();
                InputStream in = c.getInputStream();
                FileOutputStream fo = new FileOutputStream(out);
                byte[] buf = new byte[65536];
                int n, sofar = 0, lastReport = 0;
                try {
                    while ((n = in.read(buf)) >= 0) {
                        fo.write(buf, 0, n);
                        sofar += n;
                        // Progress is posted at most once per 256 KiB read; with full 64 KiB reads
                        // that is every fourth read.
                        if (sofar - lastReport >= 262144) {
                            upd.onManualProgress(sofar, total);
                            lastReport = sofar;
                        }
                    }
                } finally {
                    // Runs on read errors too, so the file and the connection are closed before
                    // the exception reaches onManualFail.
                    fo.close(); in.close(); c.disconnect();
                }
                // A body under 1,000,000 bytes counts as a failure, so a short response such as an
                // error page goes to onManualFail instead of the installer.
                if (sofar < 1000000) throw new IOException("too small: " + sofar);
                upd.onManualDone(out);
            } catch (final Throwable e) {
                upd.onManualFail(e);
            }
        }
    }

    private File publicFile() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), APK_NAME);
    }

    /**
     * Sends a GET to the upd-log path under the saved site_base, or under the fixed origin when
     * that is empty. It carries the SDK level, the stage, and the exception class plus message cut
     * to 200 characters, both URL-encoded. Any error while building it is swallowed, so reporting
     * cannot interrupt the update flow.
     */
    private void reportError(String stage, Throwable e) {
        try {
            String base = "";
            try { base = act.getSharedPreferences("ve_pref", Context.MODE_PRIVATE).getString("site_base", ""); } catch (Throwable ignored) {}
            if (base.length() == 0) base = "https://videosite.example";
            String err = "?";
            if (e != null) err = e.getClass().getSimpleName() + ": " + (e.getMessage() != null ? e.getMessage() : "");
            if (err.length() > 200) err = err.substring(0, 200);
            final String url = base + "/video/api/upd-log?ver=" + Build.VERSION.SDK_INT
                    + "&stage=" + URLEncoder.encode(stage) + "&msg=" + URLEncoder.encode(err);
            new Thread(new UpdReporter(url)).start();
        } catch (Throwable ignored) {}
    }

    private static class UpdReporter implements Runnable {
        private final String url;
        UpdReporter(String url) { this.url = url; }
        @Override public void run() {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(4000); c.setReadTimeout(4000);
                // Reading the response code makes the request go out; the body and any errors are
                // ignored.
                c.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.disconnect();
            }
        }
    }

    /**
     * Safe to call repeatedly: it unregisters the receiver if one is held (ignoring an
     * already-unregistered error), dismisses the dialog, clears downloadId and sets done, which
     * stops polling and lets start() accept a new request.
     */
    void cleanup() {
        if (receiver != null) {
            try { act.unregisterReceiver(receiver); } catch (Throwable ignored) {}
            receiver = null;
        }
        dismissDialog();
        downloadId = -1;
        done = true;
    }
}
