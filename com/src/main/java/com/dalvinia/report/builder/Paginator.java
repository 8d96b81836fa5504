package com.dalvinia.report.builder;

/**
 * Returns an empty string on its first call and a page-break-before style on every later call, so
 * a break goes before each section but the first.
 */
public class Paginator {

  public String getPageBreak() {

    if (_break) {
      return " style=\"page-break-before:always;\"";
    }

    _break = true;
    return "";
  }
  private boolean _break = false;
}
