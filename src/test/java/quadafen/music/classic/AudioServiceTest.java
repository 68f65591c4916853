/*
 * Tests the playback service over a three-track asset playlist of one-second tracks. It covers
 * play and pause states, seeking and stopping, next and previous under each repeat mode and
 * shuffle, what happens at a track's end, playback errors and audio-focus loss. Each test sends an
 * action intent with a track index through onStartCommand, then idles the main looper. It reads
 * back the broadcasts the service sent, by action and extra, alongside the service's and
 * playlist's own state.
 */
package quadafen.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String FOLDER = "Audio66929/playlist_483263_499528_66929";
	private AudioService service;
	private Playlist playlist;

	/** Binds the service as a screen does and hands it a playlist of the album's three bundled tracks. */
	@Before
	public void bind() throws IOException {
		// Keys a file-descriptor source by its start offset alone, so every open of the same
		// asset, here and in the service, maps to one registered media info.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		for (int i = 1; i <= 3; i++) {
			tracks.add(new AudioItem("track" + i + ".mp3", "Track " + i, "", TrackType.ASSET));
			// Each track lasts 1000 ms with no preparation delay.
			ShadowMediaPlayer.addMediaInfo(source(i), new MediaInfo(1000, 0));
		}
		playlist = new Playlist(FOLDER, tracks);
		Intent start = new Intent("quadafen.music.classic.audio.action.START");
		AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
		service = (AudioService) ((ServiceBinder) created.onBind(start)).getService();
		service.setPlaylist(playlist);
		service.saveState();
	}

	private DataSource source(int track) throws IOException {
		AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/track" + track + ".mp3");
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		return source;
	}

	private void send(String action, int index) {
		service.onStartCommand(new Intent(action).putExtra("quadafen.music.classic.extra.TRACK_INDEX", index), 0, 1);
		// Idling runs what the service posted, such as preparation and state broadcasts, before
		// the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> sent(String broadcast, String extra) {
		List<String> values = new ArrayList<String>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (intent.getAction().equals("quadafen.music.classic.broadcast." + broadcast))
				values.add(String.valueOf(intent.getExtras() == null ? null : intent.getExtras().get("quadafen.music.classic.extra." + extra)));
		return values;
	}

	@Test
	public void playsATrackPreparingThenPlaying() {
		assertTrue(service.isIdle());
		// Index 1 is the second track, so the now-playing text is "Track 2".
		send(service.getPlayAction(), 1);
		assertEquals("[Preparing, Playing]", sent("STATE_CHANGED", "STATE").toString());
		assertEquals("[Track 2]", sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
		assertEquals("Track 2", service.getNowPlayingText());
		assertTrue(service.isPlaying() && service.hasTrack() && !service.isIdle());
		assertEquals(1000, service.getDuration());
		assertEquals(PlayerState.Playing, playlist.getPlayerState());
	}

	@Test
	public void pausesResumesSeeksAndStops() {
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), 0);
		assertTrue(service.isPaused());
		send(service.getPlayAction(), 0);
		// seekTo is called directly; it is the only seek, so exactly one POSITION_CHANGED with 400
		// is expected.
		service.seekTo(400);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Preparing, Playing, Paused, Playing]", sent("STATE_CHANGED", "STATE").toString());
		assertEquals("[400]", sent("POSITION_CHANGED", "SEEK_POSITION").toString());
		assertEquals(400, service.getPosition());
		send(service.getStopAction(), 0);
		assertEquals(PlayerState.Stopped, service.getState());
		assertTrue(service.isStopped() && !service.hasTrack() && !service.isIdle());
		// After stop, the position reads -1 and no track is held.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void nextAndPreviousFollowRepeatModeAndOrder() {
		send(service.getPlayAction(), 0);
		// Previous on the first track with repeat off stays at index 0.
		send(service.getPreviousAction(), 0);
		assertEquals(0, playlist.getCurrentIndex());
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		// With repeat-all, previous from the first track wraps to the last, and next from the last
		// wraps back to index 0.
		send(service.getPreviousAction(), 0);
		assertEquals("track3.mp3", service.getCurrentItem().getUri());
		send(service.getNextAction(), 0);
		assertEquals(0, playlist.getCurrentIndex());
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		// Under ONE_TRACK an explicit next still moves on, here from index 0 to track 2.
		send(service.getNextAction(), 0);
		assertEquals("track2.mp3", service.getCurrentItem().getUri());
		assertTrue(service.isPlaying());

		service.setRepeatMode(RepeatMode.OFF);
		send(service.getPlayAction(), 0);
		// With shuffle and playback at the first track, two nexts reach the other two tracks once
		// each, and a third next stops because repeat is off.
		playlist.setPlayOrder(PlayOrder.SHUFFLE);
		playlist.shuffle();
		HashSet<String> played = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			send(service.getNextAction(), 0);
			played.add(service.getCurrentItem().getUri());
		}
		assertEquals(2, played.size());
		assertFalse(played.contains("track1.mp3"));
		send(service.getNextAction(), 0);
		assertTrue(service.isStopped());
	}

	@Test
	public void finishedTrackRepeatsWrapsOrStopsAtTheEnd() {
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		// Idling 1000 ms, one track length, lets the track finish; ONE_TRACK then prepares and
		// plays index 1 again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("[Preparing, Playing, Preparing, Playing]", sent("STATE_CHANGED", "STATE").toString());
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		// Repeat-all wraps from the end of the last track to the first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("track1.mp3", service.getCurrentItem().getUri());
		assertTrue(service.isPlaying());
		service.setRepeatMode(RepeatMode.OFF);
		send(service.getPlayAction(), 2);
		// With repeat off, the end of the last track clears the index to -1 and stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(-1, playlist.getCurrentIndex());
		assertEquals(PlayerState.Stopped, service.getState());
	}

	@Test
	public void failingTrackGivesError() throws IOException {
		MediaInfo broken = new MediaInfo(1000, 0);
		// The error is scheduled 100 ms into the third track, and idling exactly that long reaches
		// it.
		broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(source(3), broken);
		send(service.getPlayAction(), 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("[Cannot play Track 3]", sent("ERROR", "ERROR_MESSAGE").toString());
		// The error ends in Stopped, with a message naming the track title.
		assertEquals("[Preparing, Playing, Stopped]", sent("STATE_CHANGED", "STATE").toString());
	}

	@Test
	public void trackPausedForAnotherAppPlaysOnOnlyWithAutoResume() {
		send(service.getPlayAction(), 0);
		// The listener from the service's latest focus request is called directly to act out
		// another app taking focus and giving it back.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		service.setAutoResume(true);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
		service.setAutoResume(false);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// Without auto-resume, regaining focus leaves the track paused.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}
}
