// Stand-in for the media files' own length under Robolectric's MediaPlayer: every data source plays for a set time.
package standin;

import org.robolectric.shadows.ShadowMediaPlayer;

public final class MediaSetting {
    private MediaSetting() {
    }

    /** Call in the start and in each test that plays (Robolectric resets it between tests). */
    public static void install(int durationMs) {
        // Every source plays for durationMs, unlike a real player, which takes the length from the
        // file itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 100));
    }
}
