package com.aldelix.trainer.controller.engines;

/**
 * Basic task for disabling a configuration and optionally canceling any autoenable task
 */
public class EngineDisabler
implements Runnable {

  /**
   * Simple construction
   */
  public EngineDisabler(EngineConfiguration config) {
    _config = config;
    // By default any pending cloud auto-enable is cancelled, so the engine is not enabled again
    // right after being disabled.
    _cancel_autoenable = true;
  }


  /**
   * Complete construction - any autoenable can be excepted from cancellation
   */
  public EngineDisabler(CloudEngineConfiguration config, boolean cancel_autoenable) {
    _config = config;
    _cancel_autoenable = cancel_autoenable;
  }


  @Override
  public void run() {
    // Cancelling first keeps a pending enable task from undoing the disable.
    if (_cancel_autoenable && (_config instanceof CloudEngineConfiguration)) {
      ((CloudEngineConfiguration)_config).cancelPendingEnableTask();
    }
    _config.disable();
  }


  /**
   * Configuration to disable
   */
  private final EngineConfiguration _config;


  /**
   * Flag indicating whether any pending auto-enable task should be canceled
   */
  private final boolean _cancel_autoenable;

}
