/*
 * Serializable settings holder for load-test reports; it has no fields, only a fixed
 * serialVersionUID.
 */
package com.dalvinia.report.loadtest;

import java.io.Serializable;

public class LoadTestReportSettings implements Serializable {
  
  static final long serialVersionUID = 8369287457970269181L;
}
