// Stand-in for ijkplayer's IjkMediaPlayer, whose native FFmpeg decoder has no build here. It is
// not a decoder: it hands the work to android.media.MediaPlayer, the platform's own player, and
// passes its callbacks back with itself as the player. The native options are accepted and
// have no effect.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final MediaPlayer mp = new MediaPlayer();

    public void setOption(int category, String name, String value) { }

    public void setDataSource(String path) throws IOException { mp.setDataSource(path); }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        mp.setDataSource(context, uri, headers);
    }

    public void setOnPreparedListener(final OnPreparedListener l) {
        mp.setOnPreparedListener(m -> l.onPrepared(this));
    }

    public void setOnErrorListener(final OnErrorListener l) {
        mp.setOnErrorListener((m, what, extra) -> l.onError(this, what, extra));
    }

    public void setOnInfoListener(final OnInfoListener l) {
        mp.setOnInfoListener((m, what, extra) -> l.onInfo(this, what, extra));
    }

    public void setOnCompletionListener(final OnCompletionListener l) {
        mp.setOnCompletionListener(m -> l.onCompletion(this));
    }

    public void prepareAsync() { mp.prepareAsync(); }
    public void setSurface(Surface surface) { mp.setSurface(surface); }
    @Override public void start() { mp.start(); }
    @Override public void pause() { mp.pause(); }
    public void stop() { mp.stop(); }
    public void reset() { mp.reset(); }
    public void release() { mp.release(); }
    @Override public void seekTo(long msec) { mp.seekTo((int) msec); }
    @Override public long getDuration() { return mp.getDuration(); }
    @Override public long getCurrentPosition() { return mp.getCurrentPosition(); }
    @Override public int getVideoWidth() { return mp.getVideoWidth(); }
    @Override public int getVideoHeight() { return mp.getVideoHeight(); }
    @Override public boolean isPlaying() { return mp.isPlaying(); }
}
