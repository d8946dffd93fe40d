/*
 * Shows the site in a full-screen WebView. onCreate stores the load URL's scheme and authority as
 * site_base in ve_pref, installs BilibiliInterceptor, registers Bridge as CarBridge and loads the
 * start page. injectHook and onLoadError are package-visible so other classes can call them for a
 * finished page or a failed load. Bridge methods run on the JavaScript thread, so each builds its
 * Intent there and posts only startActivity or updater.start to the UI thread.
 */
package com.selvinor.videosearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 启动页: 全屏 WebView 打开站点, 每页加载完注入 carhook.js,
 * 由 JS 桥把选集播放交给 IJK 播放器, 把 APK 链接交给 ApkUpdater。
 */
public class MainActivity extends Activity {

    private static final String TAG = "Main";
    private static final String BRIDGE = "CarBridge";

    private WebView web;
    private ApkUpdater updater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String loadUrl = getString(R.string.load_url);
        Uri u = Uri.parse(loadUrl);
        getSharedPreferences("ve_pref", Context.MODE_PRIVATE).edit()
                .putString("site_base", u.getScheme() + "://" + u.getEncodedAuthority()).apply();
        updater = new ApkUpdater(this);

        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        web.setWebViewClient(new BilibiliInterceptor());
        // BRIDGE is the global name page scripts use to reach Bridge's @JavascriptInterface
        // methods.
        web.addJavascriptInterface(new Bridge(this), BRIDGE);
        setContentView(web);
        web.loadUrl(loadUrl);
    }

    /** 在当前页面执行 res/raw/carhook.js */
    void injectHook() {
        try {
            // The script is re-read on each call and run as one evaluateJavascript; any failure is
            // only logged.
            InputStream in = getResources().openRawResource(R.raw.carhook);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            web.evaluateJavascript(bo.toString("UTF-8"), null);
        } catch (Exception e) { Log.e(TAG, "injectHook: " + e); }
    }

    /** 页面加载失败: 提示并可重新加载该地址 */
    void onLoadError(final String failingUrl) {
        new AlertDialog.Builder(this)
                .setTitle("页面加载失败")
                .setMessage(failingUrl)
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    // Retry reloads the exact failing URL, not the start page.
                    public void onClick(DialogInterface d, int w) { web.loadUrl(failingUrl); }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** carhook.js 调用的 JS 桥; 调用来自 JS 线程, 界面操作转回 UI 线程 */
    static class Bridge {
        private final MainActivity act;
        Bridge(MainActivity a) { act = a; }

        /** 播放一集, names 为全部集名以 tab 连接 */
        @JavascriptInterface
        public void play(String url, String name, String vid, String src, int idx, int count, String names) {
            // video_url alone plays one link. The ep_* extras add the series context (id, source,
            // index, count and tab-joined names) that the player uses for previous and next.
            final Intent i = new Intent(act, IjkVideoPlayerActivity.class);
            i.putExtra("video_url", url);
            i.putExtra("ep_title", name);
            i.putExtra("ep_vid", vid);
            i.putExtra("ep_src", src);
            i.putExtra("ep_idx", idx);
            i.putExtra("ep_count", count);
            i.putExtra("ep_names", names);
            // The Intent is final so the Runnable can capture it; only startActivity needs the UI
            // thread.
            act.runOnUiThread(new Runnable() { public void run() { act.startActivity(i); } });
        }

        /** H5 页交给 VideoView 播放器解析播放 */
        @JavascriptInterface
        public void playH5(String url) {
            final Intent i = new Intent(act, VideoPlayerActivity.class);
            i.putExtra("video_url", url);
            act.runOnUiThread(new Runnable() { public void run() { act.startActivity(i); } });
        }

        /** 下载并安装 APK, 站内相对路径亦可 */
        @JavascriptInterface
        public void update(final String url) {
            // url may be site-relative, e.g. "/download/CarPlayer-IJK.apk".
            act.runOnUiThread(new Runnable() { public void run() { act.updater.start(url); } });
        }
    }
}
