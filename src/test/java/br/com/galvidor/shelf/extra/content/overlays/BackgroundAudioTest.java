/*
 * Tests the gallery article's audio overlay playing in the background. Each test opens the gallery
 * and registers the tone's source with ShadowMediaPlayer, either as a playable minute or as an
 * IOException. It taps the overlay, then runs the started service commands on one
 * BackgroundAudioService instance. Media keys and the noisy-audio broadcast go through the
 * manifest's receiver, built fresh for each delivery. Checks read the captured shadow players, the
 * service's foreground notification and self-stop flag, and the playable held by
 * MediaPlaybackManager. That playable's static is cleared before each test so none leaks into the
 * next.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.articlemodel.AudioOverlay;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.content.MediaPlaybackManager;
import br.com.galvidor.shelf.extra.content.delegates.IPlayable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: the gallery article's audio overlay keeps playing in the background, with a notification
 * and the media keys. The system's part (starting the service the app asks for, handing a media key
 * to the manifest's receiver) is played here; ShadowMediaPlayer plays the tone.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundAudioTest extends AppTestBase {

    private final Application _app = RuntimeEnvironment.getApplication();
    /**
     * Shadow players in the order they are created; get(0) is the first player the app made.
     */
    private final List<ShadowMediaPlayer> _players = new ArrayList<>();
    private CollectionActivity _activity;
    private AudioOverlayView _overlay;
    /**
     * Built on the first command and reused, as a running service gets later commands on the same
     * instance.
     */
    private BackgroundAudioService _service;
    /**
     * Start ids grow with each command, so the first command gets 1.
     */
    private int _startId = 0;

    /** The manager keeps the background audio in a static, which outlives a test's application. */
    @Before
    public void forgetBackgroundAudio() throws Exception {
        // Resets the static field by name before every test, not only the first.
        setStatic(MediaPlaybackManager.class, "_backgroundAudioPlayable", null);
    }

    /** From the start: opens the gallery article; the tone's file opens as a minute of audio. */
    private void openTheGallery(boolean toneOpens) {
        // The listener is set before launch, so players made while the article opens are captured
        // too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> _players.add(shadow));
        _activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        _overlay = showArticle(_activity.getWindow().getDecorView(), "Gallery", AudioOverlayView.class);
        // The source is built from the overlay's own uri, so the shadow's registration matches
        // what the player is given.
        DataSource tone = DataSource.toDataSource(_app, ((AudioOverlay) _overlay.getData()).uri);
        if (toneOpens) {
            // Duration 60000 ms with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(tone, new ShadowMediaPlayer.MediaInfo(60000, 0));
        } else {
            // The shadow throws this exception when the player is given this source.
            ShadowMediaPlayer.addException(tone, new IOException("unreadable"));
        }
    }

    /** Runs the service commands the app started, as the system does, until there are none left. */
    private void runStartedServices() {
        // Settling first lets pending work queue its service starts before the queue is read.
        settle();
        Intent intent;
        // getNextStartedService removes each intent it returns, and commands that start more
        // services are picked up by the same loop.
        while ((intent = shadowOf(_app).getNextStartedService()) != null) {
            // Started intents for other components are taken off the queue and ignored.
            if (intent.getComponent() != null && BackgroundAudioService.class.getName().equals(intent.getComponent().getClassName())) {
                if (_service == null) {
                    // create() runs onCreate once, before the first onStartCommand.
                    _service = Robolectric.buildService(BackgroundAudioService.class, intent).create().get();
                }
                _service.onStartCommand(intent, 0, ++_startId);
                settle();
            }
        }
    }

    /**
     * Null once the manager no longer holds a background playable.
     */
    private static AudioPlayable playable() {
        return MainApplication.getApplication().getApplicationGraph().get(MediaPlaybackManager.class).getBackgroundAudioPlayable();
    }

    /** The system hands a broadcast to the receiver the manifest declares for it, a new one each time. */
    private void deliver(Intent intent) throws Exception {
        // Limiting the intent to this app's package keeps other apps' receivers out of the lookup.
        Intent sent = new Intent(intent).setPackage(_app.getPackageName());
        List<ResolveInfo> receivers = _app.getPackageManager().queryBroadcastReceivers(sent, 0);
        // Exactly one receiver in the manifest must handle each broadcast sent here.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(_app, sent);
    }

    private void pressMediaKey(int keyCode) throws Exception {
        // A key press is delivered as two broadcasts, down then up.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            deliver(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
    }

    @Test
    public void tappedAudioPlaysOnWithANotificationAndTheMediaKeyPausesIt() throws Exception {
        openTheGallery(true);
        tap(_activity, _overlay);
        runStartedServices();
        assertTrue(_players.get(0).isReallyPlaying());
        Notification notification = shadowOf(_service).getLastForegroundNotification();
        assertEquals("Gallery", String.valueOf(notification.tickerText));
        // The foreground notification must be ongoing so it cannot be swiped away while audio
        // plays.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        runStartedServices();
        assertFalse(_players.get(0).isReallyPlaying());
        assertEquals(IPlayable.PlayState.PAUSED, playable().getPlayDelegate().getPlayState());
        // A pause leaves the service running; only close or failure stop it.
        assertFalse(shadowOf(_service).isStoppedBySelf());
    }

    @Test
    public void unpluggedHeadphonesPauseTheAudio() throws Exception {
        openTheGallery(true);
        tap(_activity, _overlay);
        runStartedServices();

        // The same delivery path as the media keys, with the action the platform sends when audio
        // output is about to switch.
        deliver(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        runStartedServices();
        assertFalse(_players.get(0).isReallyPlaying());
        assertEquals(IPlayable.PlayState.PAUSED, playable().getPlayDelegate().getPlayState());
    }

    @Test
    public void theNotificationsCloseButtonStopsTheAudioAndTheService() {
        openTheGallery(true);
        tap(_activity, _overlay);
        runStartedServices();

        Notification notification = shadowOf(_service).getLastForegroundNotification();
        // Applying the RemoteViews builds real views from the notification's layout, so its close
        // button can be clicked.
        View shown = notification.contentView.apply(_app, new FrameLayout(_app));
        shown.findViewById(R.id.audio_notification_close).performClick();
        // The click's resulting command is run by the service like any other start.
        runStartedServices();

        // END means the player was released, not only paused.
        assertEquals(ShadowMediaPlayer.State.END, _players.get(0).getState());
        assertNull(playable());
        assertTrue(shadowOf(_service).isStoppedBySelf());
    }

    @Test
    public void anotherAppsSoundDucksTheAudioAndAPermanentLossStopsIt() {
        openTheGallery(true);
        tap(_activity, _overlay);
        runStartedServices();
        // The listener from the last focus request is called directly to play another app taking
        // focus.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(_app.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 0.2 rather than pausing.
        assertEquals(0.2f, playable().getPlayDelegate().getVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, playable().getPlayDelegate().getVolume(), 0.001f);
        assertTrue(_players.get(0).isReallyPlaying());

        // A permanent loss releases the player, while the playable still reports PAUSED rather
        // than RESET.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(ShadowMediaPlayer.State.END, _players.get(0).getState());
        assertEquals(IPlayable.PlayState.PAUSED, playable().getPlayDelegate().getPlayState());
    }

    @Test
    public void audioThatCannotBeOpenedStopsAndSoDoesItsNotification() {
        openTheGallery(false);
        tap(_activity, _overlay);
        runStartedServices();
        // A source that cannot be opened leaves the playable in RESET, and the service stops
        // itself.
        assertEquals(IPlayable.PlayState.RESET, playable().getPlayDelegate().getPlayState());
        assertTrue(shadowOf(_service).isStoppedBySelf());
    }
}
