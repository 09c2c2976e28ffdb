package com.evtetor.vvm;

/**
 * Callbacks for a SIM becoming available and for a SIM being replaced.
 */
public interface SimEventListener {
  /**
   * Called when a SIM is available.
   */
  void onSimAvailable();
  /**
   * Called when the SIM has changed.
   */
  void onSimChange();
}
