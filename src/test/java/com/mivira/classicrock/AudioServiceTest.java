/*
 * Checks that AudioService, started with a play intent for one track and a cached file path, first
 * plays that file and then moves on to the next track of the playlist handed to
 * AudioService.onPlaylistLoaded beforehand. The shadow media player records each data source it is
 * given, so the order of plays can be compared.
 */
package com.mivira.classicrock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Test
    public void playsTheGivenFileThenTheNextTrackOfTheKeptPlaylist() {
        List<DataSource> played = new ArrayList<>();
        // Each data source the shadow player is given is recorded and reports a 1000 ms duration
        // with no preparation delay, so playback ends on the looper's clock rather than on real
        // audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        Playlist playlist = new Playlist("rock", "Rock");
        AudioItem first = new AudioItem("One", "", "http://127.0.0.1:1/one.wav", "audio/wav");
        playlist.tracks.add(first);
        playlist.tracks.add(new AudioItem("Two", "", "http://127.0.0.1:1/two.wav", "audio/wav"));
        AudioService.onPlaylistLoaded(playlist);

        Robolectric.buildService(AudioService.class,
                AudioService.playIntent(RuntimeEnvironment.getApplication(), first, "/cache/one.wav"))
                .create().startCommand(0, 1);
        // Three seconds of main-looper time cover the first 1000 ms track completing and the next
        // source being set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The cached path is played first, not the first track's URL; the second track is played
        // straight from its URL.
        assertEquals(Arrays.asList(DataSource.toDataSource("/cache/one.wav"),
                DataSource.toDataSource("http://127.0.0.1:1/two.wav")), played);
    }
}
