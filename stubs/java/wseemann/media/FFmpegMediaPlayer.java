package wseemann.media;

import android.media.MediaPlayer;

/**
 * Stand-in for wseemann's FFmpegMediaPlayer, which no registry serves: playback is handed on to
 * Android's own MediaPlayer.
 */
public class FFmpegMediaPlayer extends MediaPlayer {
}
