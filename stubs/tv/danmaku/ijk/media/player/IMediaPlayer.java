// Stand-in for ijkplayer's IMediaPlayer (no registry here serves that library): only the
// members IjkVideoPlayerActivity calls. IjkMediaPlayer implements it on the platform player.
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
    int MEDIA_INFO_BUFFERING_START = 701;
    int MEDIA_INFO_BUFFERING_END = 702;

    long getDuration();
    long getCurrentPosition();
    int getVideoWidth();
    int getVideoHeight();
    boolean isPlaying();
    void start();
    void pause();
    void seekTo(long msec);

    interface OnPreparedListener { void onPrepared(IMediaPlayer mp); }
    interface OnErrorListener { boolean onError(IMediaPlayer mp, int what, int extra); }
    interface OnInfoListener { boolean onInfo(IMediaPlayer mp, int what, int extra); }
    interface OnCompletionListener { void onCompletion(IMediaPlayer mp); }
}
