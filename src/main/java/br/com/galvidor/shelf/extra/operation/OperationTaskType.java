package br.com.galvidor.shelf.extra.operation;

/**
 * Context for the various task types supported by the {@link OperationTaskQueue}.
 */
public enum OperationTaskType {
  /**
   * Durations are in nanoseconds: 70 * 1000 * 1000 * 1000L is 70,000,000,000 ns, which is 70 s.
   * The final L makes the last multiply long; 70e9 does not fit in an int.
   */
  CARD_PREFETCH(70 * 1000 * 1000 * 1000L, true, true, false),

  COLLECTION_SHARED_RESOURCE_UPDATE_CHECK(10 * 1000 * 1000 * 1000L, true, true, false),

  SHARED_RESOURCE_UPDATE_CHECK(30 * 1000 * 1000 * 1000L, true, true, false),

  /**
   * Zero disables throttling for this type. It is the only type that retries non-terminal
   * failures.
   */
  DYNAMIC_BANNER_DOWNLOAD(0 * 1000 * 1000 * 1000L, true, false, true),
  ;

  private volatile long _throttleDurationNs;
  private final boolean _isEnabled;
  private final boolean _isLowPriority;
  private final boolean _isRetryNonTerminalFailuresEnabled;

  /**
   * Argument order: throttle ns, enabled, low priority, retry failures.
   */
  OperationTaskType(final long throttleDurationNs, final boolean isEnabled, final boolean isLowPriority, final boolean isRetryNonTerminalFailuresEnabled) {
    _throttleDurationNs = throttleDurationNs;
    _isEnabled = isEnabled;
    _isLowPriority = isLowPriority;
    _isRetryNonTerminalFailuresEnabled = isRetryNonTerminalFailuresEnabled;
  }

  public boolean isEnabled() {
    return _isEnabled;
  }

  public boolean isLowPriority() {
    return _isLowPriority;
  }

  public boolean isRetryNonTerminalFailuresEnabled() {
    return _isRetryNonTerminalFailuresEnabled;
  }

  /**
   * Configured throttle durations. When an operation of this type is executed,
   * further requests for the content element in this type's background tasks
   * will not cause a task to be enqueued until this duration has elapsed.
   * <p>
   * Must be in nanoseconds.
   */
  public long getThrottleDurationNs() {
    return _throttleDurationNs;
  }
}
