package br.com.galvidor.shelf.extra.utils.performance;

import android.os.Looper;
import android.os.SystemClock;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

/**
 * Class responsible to track the begin and end instants so it can log the resulting duration.
 * <p/>
 * Example:
 * <pre>{@code
 * DpsTimeTracker timeTracker = new DpsTimeTracker("<my description here>", true, 17);
 * timeTracker.start();
 * myCode();
 * timeTracker.end(); // Only logs if the PERFORMANCE category is enabled and the threshold is reached
 * }</pre>
 */
public class DpsTimeTracker
{
  //---------------------------------------------------------------------------------------------
  // PRIVATES
  //---------------------------------------------------------------------------------------------

  private long _startTime;
  private final String _description;
  private final boolean _uiThreadOnly;
  private final int _durThreshold;

  //---------------------------------------------------------------------------------------------
  // PUBLICS
  //---------------------------------------------------------------------------------------------

  /**
   * Constructor.
   * <p/>
   * <b>NOTE:</b> Remember to call #start() right before your code and #end() right after it.
   *
   * @param description  a <b>String</b> used to uniquely identify the time tracker.
   * @param uiThreadOnly <b>true</b> to only track on UI thread, <b>false</b> to track on any thread.
   * @param durThreshold a <b>int</b> duration threshold in milliseconds.
   */
  public DpsTimeTracker(String description, boolean uiThreadOnly, int durThreshold)
  {
    // Stays 0 until start() runs with the PERFORMANCE category enabled.
    _startTime = 0L;
    _description = description;
    _uiThreadOnly = uiThreadOnly;
    _durThreshold = durThreshold;
  }

  /**
   * Record the start instant.
   */
  public void start()
  {
    if (DpsLogCategory.PERFORMANCE.isEnabled())
    {
      // uptimeMillis does not count deep sleep, so it measures time the device was awake.
      _startTime = SystemClock.uptimeMillis();
    }
  }

  /**
   * Log descriptor followed by the time duration since the call to #start().
   * <p/>
   * <b>NOTE:</b> Need to call #start() prior to this method.
   */
  public void end()
  {
    if (DpsLogCategory.PERFORMANCE.isEnabled())
    {
      boolean logIt = true;
      // Off the main looper the duration is dropped, yet start() still recorded it.
      if (_uiThreadOnly && (Looper.getMainLooper() != Looper.myLooper()))
      {
        logIt = false;
      }

      if (logIt)
      {
        // If the category was turned on between start() and end(), _startTime may be 0 or stale
        // and dur becomes the full uptime.
        long dur = SystemClock.uptimeMillis() - _startTime;
        // Inclusive: with threshold 17, a 17 ms run is logged and a 16 ms run is not.
        if (dur >= _durThreshold)
          DpsLog.v(DpsLogCategory.PERFORMANCE, "DpsTimeTracker: %s = %d ms", _description, dur);
      }
    }
  }
}
