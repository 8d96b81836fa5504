package com.dalvinia.trainer.playback;

/**
 * A marker type. It declares no methods.
 */
public interface ITestcaseStep {
  // marker interface, no additional behaviour
}
