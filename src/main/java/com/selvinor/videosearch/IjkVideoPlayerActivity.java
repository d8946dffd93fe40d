/*
 * Plays one video address, or one episode of a series, full-screen in landscape with ijkplayer,
 * and sends stage and stall reports to the site it came from. onCreate reads the intent, rewrites
 * the address through normalizeUrl, builds the views and loads the native libraries; onResume
 * calls prepare, which builds a LocalSegSession on a background thread. onSessionReady then
 * creates the player in realPrepare, using the session's local playlist or the direct address.
 * onPrepared and surfaceCreated both lead to maybeStart, which attaches the surface and starts
 * playback only once both have happened. Episode switches go through replay, which bumps
 * sessionGen so that a session result still in flight is discarded.
 */
package com.selvinor.videosearch;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class IjkVideoPlayerActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = "IjkPlayer";
    /**
     * Auto-hide delay for the control overlay; setControlsVisible schedules it only while the
     * player is playing.
     */
    private static final long HIDE_DELAY_MS = 4000;
    /**
     * normalizeUrl uses this host to recognise addresses already routed through it and to build
     * new ones.
     */
    private static final String PROXY_HOST = "media-proxy.example";
    /**
     * Labels indexed by scaleMode; cycleScale wraps using this array's length, so the three SCALE_
     * constants must match these positions.
     */
    private static final String[] SCALE_NAMES = {"适应", "填充", "铺满"};
    private static final int SCALE_FIT = 0, SCALE_FILL = 1, SCALE_MAX = 2;

    /**
     * Sent both as ffmpeg's user_agent option and as the User-Agent header on remote data sources.
     */
    static final String UA = "Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/KRT16M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30 Mobile Safari/537.36";
    private IjkMediaPlayer player;
    private String rawUrl;
    /**
     * rawUrl is the address as received and is compared in onNewIntent to ignore repeats; playUrl
     * is its normalizeUrl form, which all playback and siteBase use.
     */
    private String playUrl;
    /**
     * Episode context filled by readEpContext; epIdx of -1 marks a standalone video, which blocks
     * prev/next and auto-advance.
     */
    private String epVid = "", epSrc = ""; private int epIdx = -1, epCount = 0; private String[] epNames = new String[0];
    private SurfaceView surface;
    private SurfaceHolder holder;
    private FrameLayout root, controls;
    private View loading;
    private TextView title, posText, scaleBtn, prevEpBtn, nextEpBtn;
    private TextView playPauseBtn;
    private ProgressBar bar;
    private SeekBar seek;
    /**
     * prepared is set by onPrepared and surfaceReady by the surface callbacks; released is set
     * only in onDestroy and is checked by every delayed or background callback before it acts.
     */
    private boolean prepared = false, surfaceReady = false, released = false, userSeeking = false, controlsVisible = false;
    /**
     * Ensures the surface is attached and start is called once per player; it is cleared when the
     * surface is destroyed or the player is rebuilt.
     */
    private boolean surfaceSet = false;
    private long durationMs = 0;
    /**
     * Main-looper handler for the ticker and the auto-hide timer, so both run on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Ticker ticker; private Runnable hideControls;

    // 本地切片会话状态
    private volatile boolean preparing = false;
    private volatile int sessionGen = 0;       // 换源/重建时自增,丢弃过期会话
    private volatile boolean retriedOnce = false; // 本地切片失败后只降级直连一次
    private LocalSegSession localSession;

    /**
     * appliedW and appliedH remember the last setFixedSize size so applyScale skips repeats;
     * setting them to 0 forces the next call to apply again.
     */
    private int scaleMode = SCALE_FIT, videoW = 0, videoH = 0, screenW = 0, screenH = 0, appliedW = 0, appliedH = 0;

    // ── 卡顿观测缓冲 ──
    private final StringBuilder stallBuf = new StringBuilder();
    /**
     * stallS counts buffering starts and stallE counts ends; stallSumMs adds each end's time since
     * the last start; stallStartPos is the position at the last start, or -1 when unknown.
     */
    private int stallS = 0, stallE = 0; private long stallStartAt = 0; private long stallStartPos = -1, stallSumMs = 0;
    /**
     * lastFlushAt throttles flushStallLog; siteBase is the scheme and host of playUrl, and when it
     * is empty every report is skipped.
     */
    private long lastFlushAt = 0; private String siteBase = "";

    /**
     * Negative input is clamped to 0. For example, 3725000 ms gives s=3725, h=1, m=2, sec=5, which
     * is "1:02:05"; 65000 ms has h=0 and gives "1:05".
     */
    private static String fmt(long ms) {
        if (ms<0) ms=0; long s=ms/1000; long h=s/3600; long m=(s%3600)/60; long sec=s%60;
        return h>0 ? h+":"+two(m)+":"+two(sec) : m+":"+two(sec);
    }
    private static String two(long v){ return v<10?("0"+v):(""+v); }

    /**
     * The episode context is read before the address check. Playback is not started here: onResume
     * calls prepare.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        rawUrl = getIntent().getStringExtra("video_url");
        String epTitle = getIntent().getStringExtra("ep_title");
        readEpContext(getIntent());
        // Without an address the activity finishes before any view or library setup.
        if (rawUrl == null || rawUrl.length() == 0) { Toast.makeText(this, "没有播放地址", Toast.LENGTH_SHORT).show(); finish(); return; }
        playUrl = normalizeUrl(rawUrl);
        initSiteBase(playUrl);
        Log.d(TAG, "raw=" + rawUrl); Log.d(TAG, "proxy=" + playUrl);
        buildUi(epTitle); loadLibs();
    }

    /**
     * Add order sets the z-order: the surface at the bottom, then the overlay (hidden at start),
     * then the centred spinner, which stays above the controls.
     */
    private void buildUi(String titleStr) {
        root = new FrameLayout(this); root.setBackgroundColor(0xFF000000);
        // 允许子视图越界显示，不裁剪
        root.setClipChildren(false);
        root.setClipToPadding(false);
        surface = new SurfaceView(this); root.addView(surface, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        holder = surface.getHolder(); holder.addCallback(this);
        surface.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ toggleControls(); }});
        controls = new FrameLayout(this); controls.setVisibility(View.GONE); root.addView(controls,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // Hiding is skipped while the user is dragging the seek bar, so the bar does not vanish
        // under a finger.
        hideControls = new Runnable(){ public void run(){ if(released||userSeeking||controls==null)return; setControlsVisible(false);} };

        loading = new ProgressBar(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); lp.gravity=Gravity.CENTER; root.addView(loading,lp);

        // 顶部标题栏
        title=new TextView(this); title.setText(titleStr==null?"":titleStr); title.setTextColor(0xFFFFFFFF); title.setTextSize(15); title.setPadding(28,20,28,20);
        title.setBackgroundColor(0x99000000);
        FrameLayout.LayoutParams tp=new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); tp.gravity=Gravity.TOP; controls.addView(title,tp);
        // 底部细进度条
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is in thousandths of the duration, set by Ticker; for example, 30 s of a 120 s
        // video gives 250.
        bar.setMax(1000);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(MATCH_PARENT, 4);
        bp.gravity = Gravity.BOTTOM;
        controls.addView(bar, bp);

        // 可拖动进度条
        seek = new SeekBar(this);
        seek.setMax(1000);
        try{
            Drawable seekBg=getResources().getDrawable(android.R.drawable.progress_horizontal).mutate();
            if(seekBg instanceof LayerDrawable){
                // 背景层着色
                ((LayerDrawable)seekBg).getDrawable(0).setColorFilter(0xFF3B82F6, PorterDuff.Mode.SRC_IN);
            }
            seek.setProgressDrawable(seekBg);
        }catch(Exception e){Log.d(TAG,"进度条着色跳过（用默认样式）: "+e);}
        seek.setPadding(0, 0, 0, 0);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(MATCH_PARENT, 44);
        sp.gravity = Gravity.BOTTOM;
        controls.addView(seek, sp);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar s,int p,boolean fromUser){
                // During a drag only the time label changes; the seek itself waits for
                // onStopTrackingTouch. For example, durationMs 600000 at p=500 gives a target of
                // 300000 and the label "5:00 / 10:00".
                if(fromUser && prepared && durationMs>0){
                    long target = durationMs*p/1000;
                    posText.setText(fmt(target)+" / "+fmt(durationMs));
                }
            }
            // While this is true, Ticker stops moving the thumb and hideControls does nothing.
            public void onStartTrackingTouch(SeekBar s){ userSeeking=true; }
            public void onStopTrackingTouch(SeekBar s){
                userSeeking=false;
                if(!prepared||player==null||durationMs<=0)return;
                try{
                    long target = durationMs*s.getProgress()/1000;
                    player.seekTo(target);
                    Log.d(TAG,"seekTo "+target);
                }catch(Exception e){Log.e(TAG,"seekTo: "+e);}
            }
        });
        // 右下角时间
        posText = new TextView(this); posText.setTextColor(0xFFFFFFFF); posText.setTextSize(12);
        posText.setPadding(28,6,28,10);
        posText.setBackgroundColor(0x99000000);
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); pp.gravity=Gravity.BOTTOM|Gravity.END;
        // The bottom margin equals the seek bar's 44 px height, so the time label sits just above
        // it.
        pp.bottomMargin=44; controls.addView(posText,pp);
        // 右上角画面缩放切换按钮
        scaleBtn=new TextView(this); scaleBtn.setText(SCALE_NAMES[scaleMode]); scaleBtn.setTextColor(0xFFFFFFFF); scaleBtn.setTextSize(14); scaleBtn.setGravity(Gravity.CENTER); scaleBtn.setPadding(20,0,20,0); scaleBtn.setBackgroundColor(0x99000000);
        FrameLayout.LayoutParams scp=new FrameLayout.LayoutParams(WRAP_CONTENT,56); scp.gravity=Gravity.TOP|Gravity.END; controls.addView(scaleBtn,scp);
        scaleBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ cycleScale(); }});
        addPlayPauseBtn();
        setContentView(root);
    }

    // 左下角按钮组: 上一集 | 播放/暂停 | 下一集，进度条右移让出位置
    private void addPlayPauseBtn(){
        // Density is cut to an int, so 1.5 becomes 1 and 2.75 becomes 2; every size here scales by
        // that whole number.
        int d=(int)getResources().getDisplayMetrics().density;
        int sz=d*44, seekLeft=d*80, gap=d*4;
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams rp=new FrameLayout.LayoutParams(WRAP_CONTENT,sz); rp.gravity=Gravity.BOTTOM|Gravity.START; rp.leftMargin=d*8; rp.bottomMargin=0;
        controls.addView(row,rp);
        prevEpBtn=makeCircleBtn(sz,"M6 6h2v12H6M20 6l-10 6 10 6z");
        LinearLayout.LayoutParams plp=new LinearLayout.LayoutParams(sz,sz); plp.rightMargin=gap; row.addView(prevEpBtn,plp);
        prevEpBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ playPrevEp(); }});
        playPauseBtn=makeCircleBtn(sz,"M6 5h4v14H6M14 5h4v14h-4z"); row.addView(playPauseBtn,new LinearLayout.LayoutParams(sz,sz));
        playPauseBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ toggle(); }});
        nextEpBtn=makeCircleBtn(sz,"M16 6h2v12h-2M4 6l10 6L4 18z");
        LinearLayout.LayoutParams nlp=new LinearLayout.LayoutParams(sz,sz); nlp.leftMargin=gap; row.addView(nextEpBtn,nlp);
        nextEpBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ playNextEp(); }});
        if(seek!=null){
            FrameLayout.LayoutParams slp=(FrameLayout.LayoutParams)seek.getLayoutParams();
            // The left margin pushes the seek bar past the three buttons; with d=2, sz=88,
            // seekLeft=160 and gap=8, it is 160+264+16=440 px.
            slp.width=MATCH_PARENT; slp.leftMargin=seekLeft+sz*3+gap*2; slp.rightMargin=d*100; slp.bottomMargin=0;
            seek.setLayoutParams(slp);
        }
    }

    // 圆形按钮(半透明白底+细描边); size 与 iconPath 未使用
    private TextView makeCircleBtn(int size, String iconPath){
        TextView v=new TextView(this); v.setText("");
        GradientDrawable bg=new GradientDrawable(); bg.setShape(GradientDrawable.OVAL); bg.setColor(0xB3FFFFFF);
        double density=getResources().getDisplayMetrics().density;
        // The outline is 1.5 dp wide; at density 2 that is 3 px.
        bg.setStroke((int)(density*1.5),0x99000000);
        v.setBackground(bg); v.setTextColor(0xFF000000); v.setTextSize(16); v.setGravity(Gravity.CENTER);
        return v;
    }

    private String normalizeUrl(String url) {
        String u = url == null ? "" : url.trim();
        if (u.length() == 0 || u.startsWith("https://" + PROXY_HOST + "/")) return u;
        if (u.startsWith("/")) return "https://" + PROXY_HOST + u;
        if (!u.contains(PROXY_HOST + "/video/api/proxy_m3u8")) {
            // If encoding fails, the address is appended unencoded.
            String enc = u; try { enc = URLEncoder.encode(u, "UTF-8"); } catch (Exception ignored) {}
            return "https://" + PROXY_HOST + "/video/api/proxy_m3u8?url=" + enc;
        }
        return u;
    }

    /**
     * Runs in onCreate, so the libraries are loaded before realPrepare constructs any
     * IjkMediaPlayer; if loading fails, the activity closes.
     */
    private void loadLibs() {
        try {
            System.loadLibrary("ijkffmpeg");
            System.loadLibrary("ijksdl");
            System.loadLibrary("ijkplayer");
            Log.d(TAG, "ijk libs loaded");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "loadLibrary failed: " + e.getMessage());
            Toast.makeText(this, "播放器库加载失败（ABI 不匹配）", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Static runner holding an explicit activity reference. It turns any Throwable into a null
     * session with a reason, and always delivers the result on the UI thread tagged with the
     * generation captured when it was started.
     */
    private static class SessionMaker implements Runnable {
        private final IjkVideoPlayerActivity act; private final int gen;
        SessionMaker(IjkVideoPlayerActivity a,int g){act=a;gen=g;}
        @Override public void run(){
            LocalSegSession s=null; String why="";
            // The reason comes from lastError only when create returns null without throwing.
            try{ s=LocalSegSession.create(act.getApplicationContext(), act.playUrl); if(s==null)why=LocalSegSession.lastError(); }
            catch(Throwable e){ Log.e(TAG,"session maker: "+e); why=String.valueOf(e); }
            final LocalSegSession fs=s; final String fwhy=why;
            act.runOnUiThread(new Runnable(){ @Override public void run(){ act.onSessionReady(fs, fwhy, gen); } });
        }
    }

    /**
     * Does nothing while a player exists, a build is in flight or the activity is destroyed, so
     * repeated onResume calls start no second build.
     */
    private void prepare() {
        if (player != null || preparing || released) return;
        preparing = true;
        // The current sessionGen goes with the thread so that onSessionReady can tell whether
        // replay has started a newer build.
        new Thread(new SessionMaker(this, sessionGen),"segsession").start();
    }

    private void onSessionReady(LocalSegSession s, String why, int gen) {
        // Only the current generation's result clears preparing; a stale one must not let
        // prepare() start a second build while the current one is still running.
        if (gen == sessionGen) preparing = false;
        // A stale or post-destroy session has no other owner, so it is closed here.
        if (gen != sessionGen || released) { if (s != null) try { s.close(); } catch (Exception ignored) {} return; }
        // From here the activity owns the session; replay, onDestroy and the ErrorListener
        // fallback each close it.
        localSession = s;
        reportSegMode(s, why);
        // 本地切片会话的日志上报到站点接口
        if (s != null && siteBase.length() > 0) LocalSegSession.reportBase = siteBase + "/video/api/upd-log?ver=" + selfVer();
        // realPrepare tells a local playlist from a remote address by its leading "/", so
        // playlistPath is taken to be an absolute path.
        String target = s != null ? s.playlistPath() : playUrl;
        Log.d(TAG, "datasource=" + (s != null ? "local-cache" : "direct") + " url=" + target);
        realPrepare(target);
    }

    /**
     * Message is "local_" plus the segment count, for example "local_12", or "direct_" plus the
     * reason, with "unknown" when no reason was given.
     */
    private void reportSegMode(LocalSegSession s, String why){
        StringBuilder b=new StringBuilder();
        if(s!=null){ b.append("local_").append(s.segCount()); }
        else { b.append("direct_").append(why==null||why.length()==0?"unknown":why); }
        reportUpd("v212seg", b.toString()); }

    private void realPrepare(String playTarget) {
        if (player != null) return;
        // The stage tag is "local" or "direct", with "_retry" after the ErrorListener fallback.
        // Returning when a player exists means callers must release and null the old player first.
        String seg=playTarget.startsWith("/")?"local":"direct"; reportUpd("v212prep",seg+(retriedOnce?"_retry":"")); try {
            player = new IjkMediaPlayer();
            // With start-on-prepared, playback may begin before a surface is attached; maybeStart
            // tolerates a failing start() for this reason.
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", "1");
            // 开启 MediaCodec 硬解
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", "1");
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames-decode", "2");
            // 丢帧追赶 + 跳过环路滤波(省CPU)
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", "2");
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", "48");
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", "1");
            // Together with infbuf and packet-buffering, these set a 15 s minimum buffer and a 32M
            // cap on buffered data.
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-buffer-ms", "15000");
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", "32M");
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", "1");
            // The reconnect options cover end of file, streamed input and network errors, with at
            // most 5 s between attempts.
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", "1");
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect_at_eof", "1");
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect_streamed", "1");
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect_on_network_error", "1");
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect_delay_max", "5");
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", "1");
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "user_agent", UA);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "find-stream-info", "1");
            Map<String, String> hdrs = new HashMap<String, String>();
            hdrs.put("User-Agent", UA);
            // A local path is opened directly without headers; a remote address is opened as a Uri
            // with the User-Agent header.
            if (playTarget.startsWith("/")){
                player.setDataSource(playTarget);
            } else {
                player.setDataSource(getApplicationContext(), Uri.parse(playTarget), hdrs);
            }
            // The listeners are static classes holding the activity and all write its fields
            // directly.
            player.setOnPreparedListener(new PreparedListener(this));
            player.setOnErrorListener(new ErrorListener(this));
            player.setOnInfoListener(new InfoListener(this));
            player.setOnCompletionListener(new CompletionListener(this));
            Log.d(TAG, "prepareAsync...");
            player.prepareAsync();
        } catch (Throwable e) {
            Log.e(TAG, "prepare failed", e);
            Toast.makeText(this, "初始化失败: "+e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Called from surfaceCreated, onPrepared, onResume and replay; it acts only when a surface
     * exists, the player is prepared and the surface is not yet attached.
     */
    private void maybeStart() {
        if (!surfaceReady || player == null || released) return;
        if (prepared && !surfaceSet) {
            try {
                player.setSurface(holder.getSurface());
                surfaceSet = true;
                Log.d(TAG, "surface set");
                try { player.start(); } catch (Exception e) { /* start-on-prepared=1 可能已自动开始,忽略异常 */ }
                refreshPlayPauseBtn();
            } catch (Exception e) { Log.e(TAG, "setSurface: " + e); }
        }
    }

    /**
     * At most one ticker runs; Ticker clears this field when it stops, which lets a later
     * onPrepared start it again.
     */
    private void startTicker(){ if(ticker!=null)return; ticker=new Ticker(this); ui.post(ticker); }
    // 快进/快退,结果限制在 [0, 时长]
    private void seekBy(long deltaMs){
        try{
            // For example, position 10000 with delta -15000 gives -5000, clamped to 0; when the
            // duration is 0 or unknown, there is no upper clamp.
            long dur=player.getDuration(); long pos=player.getCurrentPosition()+deltaMs;
            if(pos<0)pos=0; if(dur>0&&pos>dur)pos=dur;
            // Showing the controls restarts the auto-hide timer.
            player.seekTo(pos); setControlsVisible(true);
            Log.d(TAG,"seekTo "+pos);
        }catch(Exception e){Log.e(TAG,"seek: "+e);}
    }
    private void toggleControls(){
        setControlsVisible(!controlsVisible);
    }
    // 取到目标集地址后切换播放
    private void applyNextEp(String url, int idx){
        // A null or empty address is reported as a failure and closes the activity; otherwise the
        // index, title and address are switched and replay rebuilds the player.
        if(released)return;
        if(url==null||url.length()==0){ reportUpd("v213next","fail_"+idx); Toast.makeText(this,"下一集加载失败",Toast.LENGTH_LONG).show(); finish(); return; }
        epIdx=idx;
        // The title changes only when epNames has a non-empty name at that index, since names are
        // aligned with episode indices.
        if(title!=null&&epIdx<epNames.length&&epNames[epIdx].length()>0){ title.setText(epNames[epIdx]); }
        rawUrl=url; playUrl=normalizeUrl(url); initSiteBase(playUrl);
        reportUpd("v213next","ok_"+epIdx); replay();
    }
    // 跳集 — 下一集:后台取链后切换
    private void playNextEp(){
        if(released)return;
        // The index is not compared with epCount here; a failed lookup reaches applyNextEp as
        // null, which closes the activity.
        if(epIdx<0||epVid==null||epVid.length()==0){ Toast.makeText(this,"已是最后一集 (单片无连播)", Toast.LENGTH_SHORT).show(); return; }
        Toast.makeText(this,"正在加载下一集…",Toast.LENGTH_SHORT).show();
        try{ if(loading!=null)loading.setVisibility(View.VISIBLE); }catch(Exception ignore){}
        new Thread(new NextEpResolver(this, epVid, epSrc, epIdx+1),"nextep").start();
    }
    // 跳集 — 上一集:同上,idx-1
    private void playPrevEp(){
        if(released)return;
        if(epIdx<0||epVid==null||epVid.length()==0){ Toast.makeText(this,"已是第一集 (单片无连播)", Toast.LENGTH_SHORT).show(); return; }
        // The previous episode is bounded at index 0, so the resolver is never asked for a
        // negative index.
        if(epIdx<=0){ Toast.makeText(this,"已是第一集",Toast.LENGTH_SHORT).show(); return; }
        Toast.makeText(this,"正在加载上一集…",Toast.LENGTH_SHORT).show();
        try{ if(loading!=null)loading.setVisibility(View.VISIBLE); }catch(Exception ignore){}
        new Thread(new NextEpResolver(this, epVid, epSrc, epIdx-1),"prevep").start();
    }
    // 剧集地址解析线程:请求 live_ep 接口,从返回中取 "url" 字段
    private static class NextEpResolver implements Runnable {
        /**
         * Fetches the address of episode idx from the live_ep endpoint of siteBase on its own
         * thread, then hands the result to the UI thread.
         */
        private final IjkVideoPlayerActivity act; private final String vid, src; private final int idx;
        NextEpResolver(IjkVideoPlayerActivity a, String v, String s, int i){act=a; vid=v; src=s; idx=i;}
        @Override public void run(){
            String url=null; HttpURLConnection c=null;
            try{
                // With an empty siteBase the URL is malformed, the exception is swallowed and url
                // stays null.
                String api=act.siteBase+"/video/api/live_ep?vod_id="+URLEncoder.encode(vid,"UTF-8")+"&src="+URLEncoder.encode(src,"UTF-8")+"&idx="+idx;
                c=(HttpURLConnection)new URL(api).openConnection();
                // Connection timeout is 10 s and read timeout is 60 s, so a slow lookup can keep
                // the spinner up for about a minute.
                c.setConnectTimeout(10000); c.setReadTimeout(60000);
                // Identity encoding means the body bytes can be decoded directly as UTF-8 text.
                c.setRequestProperty("Accept-Encoding","identity");
                InputStream in=c.getInputStream();
                ByteArrayOutputStream bo=new ByteArrayOutputStream(); byte[] tmp=new byte[4096]; int n;
                while((n=in.read(tmp))>0) bo.write(tmp,0,n);
                in.close();
                String txt=new String(bo.toByteArray(),"UTF-8");
                int i=txt.indexOf("\"url\""); if(i>=0){ i=txt.indexOf('"',i+5); int e=txt.indexOf('"',i+1); if(i>=0&&e>i){ url=txt.substring(i+1,e).replace("\\/","/").replace("\\u0026","&"); } }
            }catch(Exception ex){}
            finally{ if(c!=null)try{c.disconnect();}catch(Exception ig){} }
            // Always posts the result, even on failure, so the UI side decides what happens with
            // null.
            act.runOnUiThread(new ApplyNextEp(act,url,idx));
        }
    }
    /**
     * Carries the resolver's result onto the UI thread.
     */
    private static class ApplyNextEp implements Runnable {
        private final IjkVideoPlayerActivity act; private final String url; private final int idx;
        ApplyNextEp(IjkVideoPlayerActivity a,String u,int i){act=a;url=u;idx=i;}
        @Override public void run(){ act.applyNextEp(url, idx); }
    }
    // replay — 跳集共用:停旧释放会话→重建→重新prepare
    private void replay(){
        // The old player is reset and released before the fields are cleared, and stall counters
        // start over for the new episode.
        try{ if(player!=null)player.reset(); }catch(Exception ignore){}
        try{ if(player!=null)player.release(); }catch(Exception ignore){}
        player=null; prepared=false; surfaceSet=false; durationMs=0; videoW=0; videoH=0; appliedW=0;appliedH=0;
        stallS=0; stallE=0; stallSumMs=0; stallStartAt=0; stallStartPos=-1; stallBuf.setLength(0);
        if(localSession!=null){try{localSession.close();}catch(Exception ig){} localSession=null;}
        // Raising sessionGen makes onSessionReady close any session still being built for the old
        // address; clearing preparing lets prepare below start a new build at once.
        preparing=false; sessionGen++; retriedOnce=false;
        if(loading!=null)loading.setVisibility(View.VISIBLE);
        if(controls!=null){ controls.setVisibility(View.GONE); controlsVisible=false; }
        prepare(); maybeStart();
    }
    // 按播放状态刷新播放/暂停按钮文字
    private void refreshPlayPauseBtn(){
        if(playPauseBtn==null||player==null)return;
        // Shows "||" while playing and ">" while paused or stopped.
        try{ playPauseBtn.setText(player.isPlaying()? "||" : ">"); }catch(Exception ignore){}
    }
    private void toggle(){
        if(!prepared||player==null)return;
        try{
            // Pausing cancels the pending hide, so the controls stay up; setControlsVisible
            // schedules a hide only while playing.
            if(player.isPlaying()){ player.pause(); if(hideControls!=null)ui.removeCallbacks(hideControls); }
            else { player.start(); }
            setControlsVisible(true);
            refreshPlayPauseBtn();
        }catch(Exception e){Log.e(TAG,"toggle: "+e);}
    }

    /**
     * Each call cancels any pending hide first, so showing the controls restarts the 4 s
     * countdown.
     */
    private void setControlsVisible(boolean visible){
        if(controls==null)return;
        if(hideControls!=null)ui.removeCallbacks(hideControls);
        controlsVisible=visible;
        controls.setVisibility(visible?View.VISIBLE:View.GONE);
        if(visible && player!=null && prepared){ try{ if(player.isPlaying())ui.postDelayed(hideControls,HIDE_DELAY_MS); }catch(Exception ignore){} }
    }

    /**
     * Cycles fit, fill, max, fit and reapplies the layout.
     */
    private void cycleScale(){ scaleMode=(scaleMode+1)%SCALE_NAMES.length; if(scaleBtn!=null)scaleBtn.setText(SCALE_NAMES[scaleMode]); applyScale(); }
    /**
     * Returns early when the size is unchanged to avoid a needless relayout.
     */
    private void setSurfaceLayout(int w,int h){ FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)surface.getLayoutParams(); if(lp!=null&&lp.width==w&&lp.height==h)return; if(lp==null)lp=new FrameLayout.LayoutParams(w,h); lp.width=w;lp.height=h;lp.gravity=Gravity.CENTER; surface.setLayoutParams(lp); }
    /**
     * Needs both the video and the screen sizes, so it does nothing until onPrepared and
     * surfaceChanged have supplied them.
     */
    private void applyScale() {
        if (holder == null || surface == null || root == null) return;
        if (videoW<=0||videoH<=0||screenW<=0||screenH<=0) return;
        try {
            // Fill stretches the surface over the whole root, ignoring aspect ratio, and lets its
            // buffer follow the layout.
            if (scaleMode == SCALE_FILL) { holder.setSizeFromLayout(); setSurfaceLayout(MATCH_PARENT,MATCH_PARENT); appliedW=0;appliedH=0; }
            else {
                float sc;
                // 适应:等比缩小不放大; 铺满:等比放大铺满不缩小
                if (scaleMode == SCALE_FIT) { sc = Math.min((float)screenW/videoW, (float)screenH/videoH); if (sc>1) sc=1; }
                else { sc = Math.max((float)screenW/videoW, (float)screenH/videoH); if (sc<1) sc=1; }
                // On a 1920x1080 screen, 1280x720 video in fit mode scales by min(1.5, 1.5),
                // capped to 1, giving 1280x720 centred; in max mode the scale is 1.5, giving
                // 1920x1080. 3840x2160 in fit mode scales by 0.5 to 1920x1080.
                int tw=Math.round(videoW*sc), th=Math.round(videoH*sc);
                setSurfaceLayout(tw,th);
                // The buffer size changes only when the target differs from the last applied size.
                if(tw!=appliedW||th!=appliedH){ holder.setFixedSize(tw,th); appliedW=tw;appliedH=th; }
            }
            Log.d(TAG,"scale="+SCALE_NAMES[scaleMode]+" video="+videoW+"x"+videoH+" screen="+screenW+"x"+screenH+" surface="+surface.getWidth()+"x"+surface.getHeight());
        } catch(Exception e){ Log.e(TAG,"applyScale: "+e); }
    }

    // ── 卡顿观测与日志上报 ──
    private void initSiteBase(String u){
        try{
            int s=u.indexOf("://"); if(s<0){siteBase="";return;} int e=u.indexOf('/',s+3);
            siteBase=(e>=0)?u.substring(0,e):u;
        }catch(Exception ex){siteBase="";}
    }
    /**
     * Appends "S" or "E" plus the current position, for example "S12000,E15000,"; an end with no
     * earlier start adds no duration, because stallStartAt is still 0.
     */
    void noteStall(String t){
        long p=-1; try{ if(player!=null)p=player.getCurrentPosition(); }catch(Exception ig){}
        long now=SystemClock.elapsedRealtime();
        if("S".equals(t)){ stallS++; stallStartAt=now; stallStartPos=p; }
        else { stallE++; if(stallStartAt>0)stallSumMs+=(now-stallStartAt); }
        // The event buffer is cleared once it passes 1200 chars, which keeps the report URL
        // bounded.
        if(stallBuf.length()>1200)stallBuf.setLength(0);
        stallBuf.append(t).append(p).append(',');
    }
    /**
     * Called on every Ticker pass; sends at most once per 2 s. The counters are cumulative, and
     * only the event text is cleared after sending.
     */
    void flushStallLog(){
        if(siteBase.length()==0||stallBuf.length()==0)return;
        long now=SystemClock.elapsedRealtime();
        // A throttled call keeps the events, which go out on a later tick.
        if(now-lastFlushAt<2000)return; lastFlushAt=now;
        String ev=stallBuf.toString(); stallBuf.setLength(0);
        String url=siteBase+"/video/api/play-log?ver="+selfVer()+"&s="+stallS+"&e="+stallE+"&sum="+stallSumMs+"&sp="+stallStartPos+"&ev="+URLEncoder.encode(ev);
        new Thread(new StallReporter(url)).start();
    }
    /** 准备完成时上报一次播放心跳(含视频尺寸) */
    void pingAlive(){
        // Sends zero counters with the event "P" plus the video size, for example P1920x1080, once
        // per prepared player.
        if(siteBase.length()==0)return;
        try{
            String url=siteBase+"/video/api/play-log?ver="+selfVer()+"&s=0&e=0&sum=0&sp=0&ev=P"+videoW+"x"+videoH;
            new Thread(new StallReporter(url)).start();
        }catch(Throwable ig){}
    }
    /**
     * Fire-and-forget GET with 4 s timeouts; asking for the response code sends the request, and
     * the result and any error are ignored.
     */
    static class StallReporter implements Runnable{
        private final String url; StallReporter(String u){url=u;}
        @Override public void run(){
            HttpURLConnection c=null;
            try{ c=(HttpURLConnection)new URL(url).openConnection();
                c.setConnectTimeout(4000); c.setReadTimeout(4000);
                c.setRequestProperty("User-Agent","Android 4.4; Nexus 5 Build/KRT16M");
                c.getResponseCode();
            }catch(Exception ig){}
            finally{ if(c!=null)try{c.disconnect();}catch(Exception ig){} }
        }
    }
    // 本应用版本号,形如 "v1.2.3",取不到时为 "v?"
    private String selfVer(){
        try{
            String vn=getPackageManager().getPackageInfo(getPackageName(),0).versionName;
            return (vn!=null&&vn.length()!=0)?"v"+vn:"v?";
        }catch(Throwable th){ return "v?"; }
    }

    /**
     * MENU cycles the scale at any time; the other keys act only once prepared, and unhandled keys
     * such as BACK go to the default handling.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_MENU){ cycleScale(); return true; }
        if(player!=null&&prepared){
            // The left and right D-pad keys step 15 s back or forward.
            if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT){ seekBy(-15000); return true; }
            if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT){ seekBy(15000); return true; }
            if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER||keyCode==KeyEvent.KEYCODE_ENTER){ toggle(); return true; }
            if(keyCode==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){ toggle(); return true; }
            if(keyCode==KeyEvent.KEYCODE_MEDIA_NEXT){ playNextEp(); return true; }
            if(keyCode==KeyEvent.KEYCODE_MEDIA_PREVIOUS){ playPrevEp(); return true; }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * An empty address or the one already playing is ignored; otherwise the episode context, title
     * and address are replaced and replay rebuilds playback.
     */
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i); setIntent(i);
        String u = i.getStringExtra("video_url");
        if (u == null || u.length() == 0 || u.equals(rawUrl)) return;
        String et = i.getStringExtra("ep_title");
        readEpContext(i);
        if (title != null) title.setText(et == null ? "" : et);
        rawUrl = u; playUrl = normalizeUrl(u); initSiteBase(playUrl);
        Log.d(TAG, "switch video via onNewIntent: " + playUrl);
        replay();
    }

    /**
     * Either this or onPrepared can come last, so both call maybeStart.
     */
    @Override public void surfaceCreated(SurfaceHolder h) { surfaceReady = true; maybeStart(); }
    /**
     * The screen size is taken from the root rather than from the callback's width and height,
     * since the surface itself may be resized by applyScale.
     */
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) { if(root!=null&&root.getWidth()>0&&root.getHeight()>0){screenW=root.getWidth();screenH=root.getHeight();} appliedW=0;appliedH=0; applyScale(); }
    /**
     * Clearing surfaceSet makes maybeStart attach a recreated surface.
     */
    @Override public void surfaceDestroyed(SurfaceHolder h) { surfaceReady=false; surfaceSet=false; }

    /**
     * On the first resume this starts the session build; later resumes leave an existing player
     * alone.
     */
    @Override protected void onResume() { super.onResume(); prepare(); maybeStart(); }
    @Override protected void onPause() { super.onPause(); if (player != null && prepared) { try { player.pause(); } catch (Exception ignored) {} } }
    /**
     * released is set first so that pending UI callbacks, the ticker and late background results
     * stop; the session is closed, then the player is stopped and released.
     */
    @Override protected void onDestroy() {
        released = true;
        if (ticker!=null) ui.removeCallbacks(ticker);
        if (hideControls!=null) ui.removeCallbacks(hideControls);
        if (localSession != null) { try { localSession.close(); } catch (Exception ignored) {} localSession = null; }
        if (player != null) { try { player.stop(); } catch (Exception ignored) {} try { player.release(); } catch (Exception ignored) {} player = null; }
        super.onDestroy();
    }

    private static class PreparedListener implements IMediaPlayer.OnPreparedListener { private final IjkVideoPlayerActivity act; PreparedListener(IjkVideoPlayerActivity a){act=a;}
        @Override public void onPrepared(IMediaPlayer mp){
            // A negative duration is treated as 0, which disables seeking from the bar.
            act.prepared=true; act.durationMs=mp.getDuration(); if(act.durationMs<0)act.durationMs=0;
            act.loading.setVisibility(View.GONE);
            try{act.videoW=mp.getVideoWidth();act.videoH=mp.getVideoHeight();}catch(Exception ig){}
            Log.d(TAG,"onPrepared duration="+act.durationMs+" video="+act.videoW+"x"+act.videoH);
            // Order matters: maybeStart attaches the surface, the ticker begins, then the screen
            // size is re-read and applied scale is zeroed so applyScale calls setFixedSize again.
            act.pingAlive();
            act.maybeStart(); act.startTicker();
            if(act.root!=null&&act.root.getWidth()>0){act.screenW=act.root.getWidth();act.screenH=act.root.getHeight();}
            act.appliedW=act.appliedH=0; act.applyScale();
            // Shows the controls, which schedules auto-hide if playback has already started.
            act.setControlsVisible(true);
        }
    }
    private static class ErrorListener implements IMediaPlayer.OnErrorListener { private final IjkVideoPlayerActivity act; ErrorListener(IjkVideoPlayerActivity a){act=a;}
        @Override public boolean onError(IMediaPlayer mp,int what,int extra){
            Log.e(TAG,"onError what="+what+" extra="+extra); act.loading.setVisibility(View.GONE);
            Toast.makeText(act,"播放失败 "+what+"/"+extra,Toast.LENGTH_LONG).show();
            // The report tag says whether the local session or the direct address failed.
            act.reportUpd("v212err", what+"/"+extra+(act.localSession!=null?"_local":"_direct"));
            // 本地切片播放出错时降级为直连,仅一次
            if (act.localSession != null && !act.retriedOnce && !act.released) {
                act.retriedOnce = true;
                act.reportUpd("v212retry","local2direct");
                // The old player is released and the flags cleared before realPrepare, which does
                // nothing while a player exists; sessionGen is left as it is.
                try{act.player.release();}catch(Exception ig){} act.player=null; act.prepared=false; act.surfaceSet=false;
                try{act.localSession.close();}catch(Exception ignore){} act.localSession=null;
                // The retry goes straight to playUrl, and retriedOnce keeps a second local failure
                // from looping.
                act.loading.setVisibility(View.VISIBLE); act.realPrepare(act.playUrl); return true;
            }
            return true;
        }
    }
    private static class InfoListener implements IMediaPlayer.OnInfoListener { private final IjkVideoPlayerActivity act; InfoListener(IjkVideoPlayerActivity a){act=a;}
        @Override public boolean onInfo(IMediaPlayer mp,int what,int extra){
            // Buffering start and end toggle the spinner and are recorded as "S" and "E" stall
            // events.
            if(what==IMediaPlayer.MEDIA_INFO_BUFFERING_START){act.loading.setVisibility(View.VISIBLE);act.noteStall("S");}
            else if(what==IMediaPlayer.MEDIA_INFO_BUFFERING_END){act.loading.setVisibility(View.GONE);act.noteStall("E");}
            return true;
        }
    }
    private static class CompletionListener implements IMediaPlayer.OnCompletionListener { private final IjkVideoPlayerActivity act; CompletionListener(IjkVideoPlayerActivity a){act=a;}
        /**
         * Hides the spinner, then either resolves the next episode or closes the activity.
         */
        @Override public void onCompletion(IMediaPlayer mp){ act.loading.setVisibility(View.GONE);
            act.onPlaybackEnded();
        }
    }

    // 播放结束:有下一集则自动加载,否则结束页面
    private void onPlaybackEnded(){
        // There is a next episode only when epIdx+1 < epCount; for example, epIdx 4 with epCount 5
        // has none, so the activity finishes.
        boolean hasNext = !released && epIdx>=0 && (epIdx+1)<epCount && epVid.length()>0;
        if(hasNext){
            Toast.makeText(this,"正在加载下一集…",Toast.LENGTH_SHORT).show();
            loading.setVisibility(View.VISIBLE);
            reportUpd("v213next", "ask_"+(epIdx+1));
            new Thread(new NextEpResolver(this, epVid, epSrc, epIdx+1),"nextep").start();
        } else {
            Toast.makeText(this,"播放结束",Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    // 上报阶段日志到站点接口
    private void reportUpd(String stage, String msg){
        // Skipped when siteBase is empty; the message is URL-encoded and sent on its own thread.
        if(siteBase.length()==0)return;
        try{
            String url=siteBase+"/video/api/upd-log?ver="+selfVer()+"&stage="+stage+"&msg="+URLEncoder.encode(msg,"UTF-8");
            new Thread(new StallReporter(url)).start();
        }catch(Throwable th){}
    }
    /**
     * 读取剧集连播上下文(ep_vid/ep_src/ep_idx/ep_count/ep_names)。
     * 单片无这些字段时 ep_idx=-1,即单片无连播。
     */
    private void readEpContext(Intent it){
        // Any exception marks the video as standalone; names are split on tab characters, one per
        // episode index.
        try{
            epVid = it.getStringExtra("ep_vid"); if(epVid==null)epVid="";
            epSrc = it.getStringExtra("ep_src"); if(epSrc==null)epSrc="";
            epIdx = it.getIntExtra("ep_idx", -1);
            epCount = it.getIntExtra("ep_count", 0);
            String nm = it.getStringExtra("ep_names");
            epNames = (nm==null||nm.length()==0) ? new String[0] : nm.split("\t");
        }catch(Exception e){ epIdx=-1; }
    }

    private static class Ticker implements Runnable { private final IjkVideoPlayerActivity act; Ticker(IjkVideoPlayerActivity a){act=a;}
        @Override public void run(){
            // Any of these conditions ends the 500 ms loop; clearing the field lets startTicker
            // begin it again once a new player is prepared.
            if(act.released||!act.prepared||act.player==null){act.ticker=null;return;}
            try{
                long pos=act.player.getCurrentPosition(); long dur=act.player.getDuration();
                // Progress is in thousandths, for example 45000 of 180000 gives 250; the seek
                // thumb is left alone while the user drags it.
                if(dur>0){act.durationMs=dur; act.bar.setProgress((int)(pos*1000/dur)); if(!act.userSeeking&&act.seek!=null)act.seek.setProgress((int)(pos*1000/dur));}
                act.posText.setText(fmt(pos)+" / "+fmt(act.durationMs));
            }catch(Exception ig){}
            // 借 500ms 定时顺带上报卡顿日志
            act.flushStallLog();
            // Reschedules itself every 500 ms on the UI handler until one of the stop conditions
            // above holds.
            act.ui.postDelayed(this,500);
        }
    }
}
