package com.ibm.lf.cadk.ui;

/**
 * Helper class to keep track of multiple addon instances using the same widget.
 *
 */
final class WRHCounter {
  /**
   * The handler is fixed at construction. Later registrations under the same name only raise the
   * count and never replace it.
   */
  private WidgetRequestHandler handler;
  private long counter;

  /**
   * Constructor, sets the reference counter initially to 1 since the instantiation of this object
   * is triggered by the addition of the first reference.
   *
   * @param handler the handler reference to be kept in the helper
   */
  public WRHCounter(WidgetRequestHandler handler) {
    this.handler = handler;
    // Starts at 1 because creating the counter is itself the first reference.
    counter = 1;
  }

  /** Increments the current count. */
  public void incrementCount() {
    ++counter;
  }

  /** Decrements the current count. */
  public void decrementCount() {
    // Not synchronized and has no lower bound; WidgetDispatcher changes counts only while holding
    // its map lock.
    --counter;
  }

  /**
   * Returns the current count for the reference.
   *
   * @return current number of references
   */
  public long getCount() {
    return counter;
  }

  /**
   * Convenience method to check if counter indicates no more references exist.
   *
   * @return true if counter is zero
   */
  public boolean isCountZero() {
    // Uses < 1 rather than == 0, so extra decrements still report zero.
    return counter < 1;
  }

  /**
   * Returns the reference to the widget request handler.
   *
   * @return WidgetRequestHandler reference
   */
  public WidgetRequestHandler getHandler() {
    return handler;
  }
}
