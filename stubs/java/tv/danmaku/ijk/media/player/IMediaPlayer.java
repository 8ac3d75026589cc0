package tv.danmaku.ijk.media.player;

/**
 * Stand-in for IjkPlayer's IMediaPlayer (tv.danmaku.ijk.media, a native player library that no
 * package registry serves). The screens only receive it in VideoPlayView.PlayerController
 * callbacks, as the player the report is about, and call nothing on it.
 */
public interface IMediaPlayer {
}
