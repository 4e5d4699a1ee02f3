package br.com.galvidor.shelf.extra.utils.performance;

/**
 * Wrapper class for <b>Runnable</b>s that makes easy to calculate how long it takes to run the
 * embedded Runnable.
 * <p/>
 * Example:
 * <pre>{@code
 * Runnable myRunnable = new SomeRunnable();
 * myHandler.post(new DpsRunnable(myRunnable));
 * }</pre>
 */
public class DpsRunnable
  implements Runnable
{
  //---------------------------------------------------------------------------------------------
  // PRIVATES
  //---------------------------------------------------------------------------------------------

  private final int EXECUTION_THRESHOLD = 17;
  /**
   * Any runnable may be wrapped; it is run as is on whatever thread the handler uses.
   */
  private final Runnable      _runnable;
  private final DpsTimeTracker _timeTracker;

  //---------------------------------------------------------------------------------------------
  // PUBLICS
  //---------------------------------------------------------------------------------------------

  /**
   * Constructor.
   *
   * @param runnable a Runnable to wrap with performance measures.
   */
  public DpsRunnable(Runnable runnable)
  {
    _runnable = runnable;
    // Reads the wrapped class name here, so a null runnable fails at construction rather than at
    // run. Only UI-thread runs of 17 ms or more are logged.
    _timeTracker = new DpsTimeTracker("DpsRunnable: " + _runnable.getClass().getName(), true, EXECUTION_THRESHOLD);
  }

  /**
   * If the wrapped run throws, end() is skipped and nothing is logged for that run.
   */
  @Override
  public void run()
  {
    //TIME_START
    _timeTracker.start();

    //Run the received Runnable
    _runnable.run();

    //END_TIME_LOG
    _timeTracker.end();
  }
}
