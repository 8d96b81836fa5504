package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.TextFactory;

import java.io.Serializable;

/**
 * Serializable base for replay log entries. The elapsed time is set when the event is received by
 * an execution log.
 */
public class BrowserTestcaseEvent implements Serializable {
  private final BrowserTestcaseEventType _type;
  private final String _additional_message;
  private long _event_time;
  private static final long serialVersionUID = 2365037926260885100L;

  public BrowserTestcaseEvent(BrowserTestcaseEventType type) {
    _type = type;
    _additional_message = null;
  }

  public BrowserTestcaseEvent(BrowserTestcaseEventType type, String additionalMessage) {
    _type = type;
    _additional_message = additionalMessage;
  }

  public long getElapsedTime() {
    return _event_time;
  }

  public void setElapsedTime(long elapsed_time) {
    _event_time = elapsed_time;
  }

  /**
   * results in a message corresponding to this event, suitable for display in the UI
   *
   * @return the base message, followed by the additional message if there is one
   */
  public final String getHumanReadableDescription() {
    String message = getBaseMessage();
    if (_additional_message != null) {
      message += ": " + _additional_message;
    }
    return message;
  }

  public BrowserTestcaseEventType getType() {
    return _type;
  }

  /**
   * Results in the base message for the event (to which additional information may be added), suitable for display in the UI.
   *
   * @return a user readable message corresponding to this event.
   */
  protected String getBaseMessage() {
    // The UI text comes from a resource key built from the enum name, so renaming a constant needs
    // a matching text entry.
    return TextFactory.getText("BrowserTestcaseEvent." + _type.name());
  }

}
