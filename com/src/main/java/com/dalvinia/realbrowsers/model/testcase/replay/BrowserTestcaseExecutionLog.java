/*
 * Collects testcase events in arrival order, stamping each with the milliseconds elapsed since the
 * log's start time, and renders them as a timed text listing. Events arrive through eventReceived,
 * and getEvents exposes them read-only to readers such as the step facade, which scans them from
 * newest to oldest.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BrowserTestcaseExecutionLog extends BrowserTestcaseLog implements BrowserTestcaseEventListener {
  public BrowserTestcaseExecutionLog() {
    super(BrowserTestcaseReplayLogType.Testcase);
  }

  /**
   * This is a read-only view over the live list, so events added later still show up through it.
   */
  public List<BrowserTestcaseEvent> getEvents() {
    return Collections.unmodifiableList(_events);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Testcase execution log:\n");
    for (BrowserTestcaseEvent event : _events) {
      builder.append(DateUtil.toDurationString(event.getElapsedTime(), 2));
      builder.append(" ");
      builder.append(event.getHumanReadableDescription());
      builder.append("\n");
    }
    return builder.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void eventReceived(BrowserTestcaseEvent event) {
    // If the start time has not been read before, this call fixes it to now, so the first event
    // then gets an elapsed time of 0.
    event.setElapsedTime(System.currentTimeMillis() - getStartTime());
    _events.add(event);
    if (_debug_events) {
      Debug.log.out(event.getHumanReadableDescription());
    }
  }

  public long getStartTime() {
    // A value of -1 marks an unset start; whichever call comes first, from eventReceived or from
    // an outside caller, fixes it for the rest of the log.
    if (_start_time == -1) {
      _start_time = System.currentTimeMillis();
    }
    return _start_time;
  }

  private long _start_time = -1;
  private List<BrowserTestcaseEvent> _events = new ArrayList<BrowserTestcaseEvent>();
  private static final long serialVersionUID = 8292035013025398717L;

  /**
   * Read once when the class loads; when it is true, each received event's description is also
   * written to the debug log.
   */
  public static boolean _debug_events = DebugProperties.getDebugState("BrowserTestcaseExecutionLog.events");
}
