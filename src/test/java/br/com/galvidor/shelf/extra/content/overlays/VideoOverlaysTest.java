/*
 * Plays the gallery's video overlay through Robolectric's ShadowVideoView: tests tap the overlay,
 * then call the prepared, completion or error listener that the shadow captured to act for the
 * decoder. The helpers build on each other: openTheGallery fills the three fields,
 * tapTheGalleryVideo taps the video, goFullScreen prepares it and presses the full-screen button,
 * and leaveFullScreen replays the lifecycle of returning to the page. Full screen is entered by
 * reading the started intent and building FullscreenVideoActivity from it by hand, after pausing
 * and stopping the collection activity. The fields must be filled by openTheGallery before any
 * other helper runs.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: the video overlay of the gallery article plays inline, goes full screen and comes back.
 * The platform's part (the decoder opening, ending or failing on the clip) is played through
 * ShadowVideoView's listeners.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoOverlaysTest extends AppTestBase {

    /**
     * The collection activity is driven through its controller so tests can pause, stop, restart
     * and resume it in a chosen order.
     */
    private ActivityController<CollectionActivity> _collection;
    private VideoOverlayView _overlay;
    private CustomVideoView _inline;

    /** From the start: opens the gallery article. */
    private void openTheGallery() {
        // setup() carries the activity through create, start and resume before the article is
        // opened.
        _collection = Robolectric.buildActivity(CollectionActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        settle();
        _overlay = showArticle(_collection.get().getWindow().getDecorView(), "Gallery", VideoOverlayView.class);
        // The first CustomVideoView under the overlay is taken as the inline player.
        _inline = views(_overlay, CustomVideoView.class).get(0);
    }

    /** From the start: opens the gallery article and taps its video. */
    private void tapTheGalleryVideo() {
        openTheGallery();
        tap(_collection.get(), _overlay);
    }

    /** Plays the video inline, then shows its controls and taps their full-screen button. */
    private ActivityController<FullscreenVideoActivity> goFullScreen() {
        tapTheGalleryVideo();
        // Calling the listener the view registered, with a null player, reports the clip as
        // prepared, which starts playback.
        shadowOf(_inline).getOnPreparedListener().onPrepared(null);
        return goFullScreenFromPlaying();
    }

    /** A tap shows the controls of the playing video (showControlsByDefault); their button goes full screen. */
    private ActivityController<FullscreenVideoActivity> goFullScreenFromPlaying() {
        // The first tap started the video; this second tap on the playing video brings up its
        // controls.
        tap(_collection.get(), _overlay);
        CustomVideoControls controls = views(_overlay, CustomVideoControls.class).get(0);
        assertTrue(controls.isShown());
        controls.findViewById(R.id.buttonFullscreen).performClick();

        // The started activity is not launched on its own, so its intent is read and used to build
        // the full-screen activity.
        Intent started = shadowOf(_collection.get()).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), started.getComponent().getClassName());
        // The page's activity is paused and stopped first, as it would be when a new activity
        // covers it.
        _collection.pause().stop();
        ActivityController<FullscreenVideoActivity> fullscreen = Robolectric.buildActivity(FullscreenVideoActivity.class, started).setup();
        settle();
        return fullscreen;
    }

    private static CustomVideoView player(ActivityController<FullscreenVideoActivity> fullscreen) {
        return views(fullscreen.get().getWindow().getDecorView(), CustomVideoView.class).get(0);
    }

    /** The full-screen activity closes; the page's activity comes back before it is destroyed. */
    private void leaveFullScreen(ActivityController<FullscreenVideoActivity> fullscreen) {
        // The full-screen activity must already have finished itself; returning then pauses it,
        // restarts and resumes the page, and only then stops and destroys it, in the order the
        // platform uses.
        assertTrue(fullscreen.get().isFinishing());
        fullscreen.pause();
        _collection.restart().resume();
        fullscreen.stop().destroy();
        settle();
    }

    @Test
    public void aTappedVideoPlaysInlineAndGoesOnPlayingFullScreen() {
        tapTheGalleryVideo();
        String clip = shadowOf(_inline).getVideoURIString();
        assertTrue(clip, clip.startsWith("file:") && clip.endsWith("/media/clip.mp4"));
        // The file: URI points at a local copy of the clip, which must be the 5-byte file of the
        // sample content.
        assertEquals(5, new File(Uri.parse(clip).getPath()).length());
        shadowOf(_inline).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowOf(_inline).getCurrentVideoState());
        assertTrue(((View) _inline.getParent()).isShown());

        ActivityController<FullscreenVideoActivity> fullscreen = goFullScreenFromPlaying();
        // Inline playback stops once full screen starts, and the full-screen player gets the same
        // clip URI.
        assertFalse(_inline.isPlaying());
        CustomVideoView player = player(fullscreen);
        assertEquals(clip, shadowOf(player).getVideoURIString());
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
    }

    @Test
    public void collapsingFullScreenResumesTheVideoInlineWhereItWas() {
        ActivityController<FullscreenVideoActivity> fullscreen = goFullScreen();
        CustomVideoView player = player(fullscreen);
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        // The full-screen position of 1500 ms must be carried back, so the inline player reports
        // 1500 after it is prepared again.
        player.seekTo(1500);
        views(fullscreen.get().getWindow().getDecorView(), FullscreenCustomVideoControls.class).get(0)
                .findViewById(R.id.buttonFullscreen).performClick();
        leaveFullScreen(fullscreen);

        // Back inline, the video is prepared again rather than playing at once.
        assertEquals(CustomVideoView.State.PREPARING, _inline.getState());
        shadowOf(_inline).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowOf(_inline).getCurrentVideoState());
        assertEquals(1500, _inline.getCurrentPosition());
    }

    /** The video back inline from full screen pauses when its page's screen stops, as before full screen. */
    @Test
    public void theVideoBackFromFullScreenPausesWhenItsScreenStops() {
        ActivityController<FullscreenVideoActivity> fullscreen = goFullScreen();
        shadowOf(player(fullscreen)).getOnPreparedListener().onPrepared(null);
        views(fullscreen.get().getWindow().getDecorView(), FullscreenCustomVideoControls.class).get(0)
                .findViewById(R.id.buttonFullscreen).performClick();
        leaveFullScreen(fullscreen);
        shadowOf(_inline).getOnPreparedListener().onPrepared(null);
        assertTrue(_inline.isPlaying());

        // Stopping the page's activity must pause the video that came back from full screen.
        _collection.pause().stop();
        settle();
        assertFalse(_inline.isPlaying());
    }

    @Test
    public void aVideoEndingFullScreenClosesItAndHidesTheInlineVideo() {
        ActivityController<FullscreenVideoActivity> fullscreen = goFullScreen();
        CustomVideoView player = player(fullscreen);
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        // Completion, reported after a seek to 4000 ms, must close full screen and leave the
        // inline player's parent hidden.
        player.seekTo(4000);
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        leaveFullScreen(fullscreen);

        assertFalse(_inline.isPlaying());
        assertFalse(((View) _inline.getParent()).isShown());
    }

    @Test
    public void aVideoThatFailsInlineStopsAndThePlayButtonTriesAgain() {
        tapTheGalleryVideo();
        // An unknown decoder error must leave the player unprepared, and the controls' play button
        // must start preparing again.
        shadowOf(_inline).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        settle();
        assertEquals(CustomVideoView.State.UNPREPARED, _inline.getState());
        assertFalse(_inline.isPlaying());

        tap(_collection.get(), _overlay);
        CustomVideoControls controls = views(_overlay, CustomVideoControls.class).get(0);
        assertTrue(controls.isShown());
        controls.findViewById(R.id.buttonTogglePlay).performClick();
        assertEquals(CustomVideoView.State.PREPARING, _inline.getState());
    }

    /**
     * A button added to a served copy of the gallery starts the video, then, once it has ended, moves
     * "states" on.
     */
    @Test
    public void aSequenceThatStartsTheVideoGoesOnOnceItEnds() throws Exception {
        // Replaces the closing tag of overlays.xml in a served copy with a new button followed by
        // that tag, so the button becomes the last overlay; its sequence starts "clip" and then
        // moves "states".
        replaceAndRehash(serveContentCopy().resolve("edge/publication/shelf/article/gallery"), "overlays.xml", "</overlays>",
                "<overlay type=\"button\" id=\"playThenFlip\" x=\"0\" y=\"0\" width=\"300\" height=\"100\">"
                + "<onEvent type=\"click\"><sequence><start target=\"clip\"/><nextState target=\"states\"/></sequence></onEvent></overlay></overlays>");

        // The finally block restarts the server even when opening the article fails.
        try {
            openTheGallery();
        } finally {
            // the other cases get the sample content as it is
            stopServer();
            startServer();
        }
        View root = _collection.get().getWindow().getDecorView();
        // Finds the added button by id among the button overlays; get() fails the test if the
        // button is missing.
        tap(_collection.get(), views(root, ButtonOverlayView.class).stream().filter(b -> "playThenFlip".equals(b.getData().id)).findFirst().get());
        // Polls until the sequence's start step has set the inline player preparing.
        assertTrue(waitFor(() -> _inline.getState() == CustomVideoView.State.PREPARING));
        shadowOf(_inline).getOnPreparedListener().onPrepared(null);
        settle();
        assertEquals(ShadowVideoView.START, shadowOf(_inline).getCurrentVideoState());
        // While the video plays, the sequence is still waiting, so "states" stays on a1 until
        // completion is reported.
        assertEquals("a1", shownState(root));

        shadowOf(_inline).getOnCompletionListener().onCompletion(null);
        settle();
        assertEquals("b1", shownState(root));
    }

    /** The id of the overlay the container "states" shows now. */
    private static String shownState(View root) {
        // Unlike the other test's check, this one takes the first StateView's first overlay
        // without checking that it is visible on screen.
        MultiStateOverlayView states = views(root, MultiStateOverlayView.class).stream().filter(m -> "states".equals(m.getData().id)).findFirst().get();
        return ((StateView) states.getChildAt(0)).getOverlayViews().get(0).getData().id;
    }
}
