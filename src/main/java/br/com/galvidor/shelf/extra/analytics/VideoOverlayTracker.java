/*
 * Extends overlay tracking with video media events, keeping the overlay start and stop calls
 * paired and running a small play-state machine that drops repeated events. The first
 * trackVideoStart builds media settings from the overlay id and the video length, and stores them
 * in the shared media map. Until that has happened, stop, pause and resume only log a warning.
 * Each media event updates the progress entry of the map, sends the whole map through the
 * inherited tracker, and then moves the state, all while holding this object's monitor.
 */
package br.com.galvidor.shelf.extra.analytics;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.articlemodel.Overlay;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;

import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Contains all of the tracking for a video overlay.
 */
public class VideoOverlayTracker extends OverlayTracker {
    /**
     * Shared payload for every media event: videoName and mediaSettings are set once, and progress
     * is overwritten by each event. A concurrent map lets the unlocked containsKey checks read it
     * while writes happen inside the locked blocks.
     */
    protected Map<String, Object> _mediaMetrics = new ConcurrentHashMap<>();
    private VideoPlayState _videoPlayState = VideoPlayState.UNINITIALIZED;
    /**
     * Makes overlay start and stop alternate. The sequence start, start, stop sends one
     * OverlayStart and one OverlayStop, and a stop that comes before any start sends nothing.
     */
    private AtomicBoolean _isOverlayStarted = new AtomicBoolean(false);

    public VideoOverlayTracker(Overlay overlay, Article article, CollectionElement collection) {
        super(overlay, article, collection);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override public void trackStart(boolean isAutoStart) {
        // compareAndSet does the check and the flip as one atomic step, so two threads starting at
        // once still report a single start.
        if (_isOverlayStarted.compareAndSet(false, true)) {
            super.trackStart(isAutoStart);
        }
    }

    @Override public void trackStop() {
        if (_isOverlayStarted.compareAndSet(true, false)) {
            super.trackStop();
        }
    }

    public void trackVideoStart(int totalDurationInMs, int currentPositionInMs) {
        // Locks this tracker, since the state field is reassigned inside the block.
        synchronized (this) {
            if (_videoPlayState == VideoPlayState.UNINITIALIZED) {
                initializeMediaSettings(totalDurationInMs);
            }

            // After a stop, a new start skips settings setup but still sends VideoStart, because
            // the state is STOPPED rather than UNINITIALIZED or PLAYING.
            if (_videoPlayState != VideoPlayState.PLAYING) {
                // Progress is in whole seconds rounded up: 1500 ms gives 2.0, and 0 ms gives 0.0.
                _mediaMetrics.put("progress", Math.ceil(currentPositionInMs / 1000d));
                _tracker.trackMedia("VideoStart", _mediaMetrics);
                _videoPlayState = VideoPlayState.PLAYING;
            }
        }
    }

    public void trackVideoStop(int currentPositionInMs) {
        // Only trackVideoStart can add mediaSettings, so this guard drops any stop that arrives
        // before a start.
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            DpsLog.w(DpsLogCategory.ANALYTICS,
                    "MediaSettings has not yet been initialized. VideoStart was never called");
        } else {
            synchronized (this) {
                if (_videoPlayState != VideoPlayState.STOPPED) {
                    _mediaMetrics.put("progress", Math.ceil(currentPositionInMs / 1000d));
                    _tracker.trackMedia("VideoStop", _mediaMetrics);
                    _videoPlayState = VideoPlayState.STOPPED;
                }
            }
        }
    }

    public void trackVideoPause(int currentPositionInMs) {
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            DpsLog.w(DpsLogCategory.ANALYTICS,
                    "MediaSettings has not yet been initialized. VideoStart was never called");
        } else {
            synchronized (this) {
                // A pause after a stop is dropped, so the state cannot move from STOPPED to
                // PAUSED. A resume still can, because it only rejects PLAYING.
                if (_videoPlayState != VideoPlayState.PAUSED && _videoPlayState != VideoPlayState.STOPPED) {
                    _mediaMetrics.put("progress", Math.ceil(currentPositionInMs / 1000d));
                    _tracker.trackMedia("VideoPause", _mediaMetrics);
                    _videoPlayState = VideoPlayState.PAUSED;
                }
            }
        }
    }

    public void trackVideoResume(int currentPositionInMs) {
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            DpsLog.w(DpsLogCategory.ANALYTICS,
                    "MediaSettings has not yet been initialized. VideoStart was never called");
        } else {
            synchronized (this) {
                if (_videoPlayState != VideoPlayState.PLAYING) {
                    _mediaMetrics.put("progress", Math.ceil(currentPositionInMs / 1000d));
                    _tracker.trackMedia("VideoResume", _mediaMetrics);
                    _videoPlayState = VideoPlayState.PLAYING;
                }
            }
        }
    }

    /**
     * This method is called only when the VideoStart event is first called (or, in other words
     * when the VideoOverlayTracker is in the UNINITIALIZED state. Therefore, when calling this
     * method, there is no need to check whether the MediaSettings object has already been
     * initialized, but we do it anyway to be safe.
     *
     * @param totalDurationInMs The total duration of the video in milliseconds.
     */
    private void initializeMediaSettings(int totalDurationInMs) {
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            String videoName = (String) _overlayMetrics.getData("id");

            // The duration is floored to whole seconds: 90500 ms gives 90.0.
            MediaSettings mediaSettings = Media.settingsWith(videoName, Math.floor(totalDurationInMs / 1000d),
                    "Android Native Player", "Android Native Player Id");
            mediaSettings.milestones = "25,50,75";
            mediaSettings.segmentByMilestones = true;
            mediaSettings.completeCloseOffsetThreshold = 2;
            _mediaMetrics.put("videoName", videoName);
            _mediaMetrics.put("mediaSettings", mediaSettings);
        } else {
            DpsLog.w(DpsLogCategory.ANALYTICS,
                    "MediaSettings has already been initialized. MediaSettings should only be initialized once");
        }
    }

    /**
     * UNINITIALIZED holds only until the first trackVideoStart. After that the state cycles among
     * the other three and never returns to it.
     */
    public enum VideoPlayState {
        UNINITIALIZED, PLAYING, PAUSED, STOPPED
    }
}
