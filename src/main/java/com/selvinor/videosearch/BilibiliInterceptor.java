/*
 * Routes video links out of the WebView into IjkVideoPlayerActivity. For each navigation,
 * shouldOverrideUrlLoading classifies the URL: site pages are diverted only when their url=
 * parameter is a video, and other URLs go to the player when they look like video themselves. Page
 * finishes and load errors are forwarded to the hosting MainActivity, so the WebView must be
 * created with that activity as its context.
 */
package com.selvinor.videosearch;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;

public class BilibiliInterceptor extends WebViewClient {

    private static final String TAG = "BiliInterceptor";

    @Override
    public void onPageFinished(WebView view, String url) {
        // The cast needs the WebView's context to be MainActivity; any other context throws
        // ClassCastException here and in onReceivedError.
        super.onPageFinished(view, url);
        ((MainActivity) view.getContext()).injectHook();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Log.e(TAG, "load error " + errorCode + " " + description + " " + failingUrl);
        ((MainActivity) view.getContext()).onLoadError(failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(TAG, "URL: " + url);
        // Returning false lets the WebView load the URL itself.
        if (url == null) return false;

        // Site player page: if its url= param is a video, open it in the IJK
        // player and cancel the in-WebView navigation; otherwise load normally.
        if (isSiteUrl(url)) {
            // e.g. a page with ?url=%2Fhls%2Fa.m3u8&ep=1 yields /hls/a.m3u8, which isVideoUrl
            // accepts.
            String embedded = extractUrlParam(url);
            if (embedded != null && isVideoUrl(embedded)) {
                Log.d(TAG, "player page -> IJK: " + embedded);
                String title = titleFromUrl(url);
                Intent i = new Intent(view.getContext(), IjkVideoPlayerActivity.class);
                i.putExtra("video_url", embedded);
                i.putExtra("ep_title", title);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    view.getContext().startActivity(i);
                    Log.d(TAG, "launched IJK: " + embedded);
                    return true;
                } catch (Exception e) {
                    // If the player cannot start, the failure is logged and the return below lets
                    // the WebView load the page.
                    Log.e(TAG, "launch failed: " + e);
                }
            }
            // Site URLs never reach the direct-video check below, so a site page whose own path
            // ends in .mp4 still loads in the WebView.
            return false;
        }

        // Direct M3U8 / MP4 — launch IJK player
        if (isVideoUrl(url)) {
            String title = titleFromUrl(url);
            Intent i = new Intent(view.getContext(), IjkVideoPlayerActivity.class);
            i.putExtra("video_url", url);
            i.putExtra("ep_title", title);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                view.getContext().startActivity(i);
                Log.d(TAG, "launched IJK: " + url);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "launch failed: " + e);
            }
        }
        return false;
    }

    private String titleFromUrl(String url) {
        try {
            // The title is the last path segment, e.g. /hls/index.m3u8 gives index.m3u8, with a
            // fixed fallback title when there is none or parsing throws.
            String p = Uri.parse(url).getLastPathSegment();
            return (p != null && p.length() > 0) ? p : "播放";
        } catch (Exception e) { return "播放"; }
    }

    /**
     * Extract the `url=` query param from a site player URL.
     * Returns the decoded value (the raw value if decoding fails), or null if absent.
     */
    static String extractUrlParam(String siteUrl) {
        // Takes the first occurrence of url= and cuts the value at the next '&', e.g.
        // ?a=1&url=x%2Fy&b=2 gives x/y.
        int i = siteUrl.indexOf("url=");
        if (i < 0) return null;
        String tail = siteUrl.substring(i + 4);
        int amp = tail.indexOf('&');
        if (amp >= 0) tail = tail.substring(0, amp);
        // URLDecoder also turns '+' into a space; malformed escapes make it throw, and then the
        // raw value is returned.
        try { return URLDecoder.decode(tail, "UTF-8"); }
        catch (Exception e) { return tail; }
    }

    /** True for the site's own host, or any URL whose host is an IP literal. */
    static boolean isSiteUrl(String url) {
        if (url == null) return false;
        String u = url.toLowerCase();
        // Substring match on the lowercased URL: the site host appearing anywhere in it is enough.
        if (u.contains("videosite.example")) return true;
        // Strip scheme://
        int s = u.indexOf("://");
        if (s < 0) return false;
        String rest = u.substring(s + 3);
        // Cut at first '/'
        int slash = rest.indexOf('/');
        if (slash >= 0) rest = rest.substring(0, slash);
        // Drop userinfo@
        int at = rest.lastIndexOf('@');
        if (at >= 0) rest = rest.substring(at + 1);
        // Host without port
        if (rest.startsWith("[")) {
            // IPv6 — host is between [ and ]
            int rb = rest.indexOf(']');
            // Any bracketed host counts as an IPv6 literal once a closing bracket follows.
            return rb > 0;
        }
        int colon = rest.indexOf(':');
        String host = (colon >= 0) ? rest.substring(0, colon) : rest;
        if (host.length() == 0) return false;
        if (isAllDigits(host.replace(".", ""))) return true;   // a dotted IPv4
        if (host.indexOf(':') >= 0) return true;
        if (isAllDigits(host)) return true;        // bare numeric: IP literal
        return false;
    }

    private static boolean isAllDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        // An empty string is rejected, so an empty input is never treated as numeric.
        return s.length() > 0;
    }

    static boolean isVideoUrl(String url) {
        // Lowercased substring match against extensions, playlist paths and host fragments; a hit
        // anywhere in the URL, including the query, counts as video.
        String l = url.toLowerCase();
        for (String p : new String[]{
            ".m3u8", ".mp4", ".m3u",
            "/index.m3u8", "/playlist.m3u8", "/play/",
            "v.lzcdn", "lzcdn",
            "v.ffzy", "v.lzizy", "v.guangsu", "v.gsuus",
            "v.lzdown",
            "vod12", "rstu6", "jisuzyv", "v.lzytt"
        }) {
            if (l.contains(p)) return true;
        }
        return false;
    }
}
