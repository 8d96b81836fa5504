/*
 * Turns a load profile's settings into display strings for a report. Missing parts of the profile,
 * or disabled options, show the localized "n/a" text. The user-count methods read the profile's VU
 * profile as a VUProfileStep, so any other non-null type throws ClassCastException.
 */
package com.dalvinia.report.loadtest;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.TestDurationConfiguration;
import com.aldelix.trainer.model.VUProfileStep;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;

public class LoadTestConfigurationModel {

  public LoadTestConfigurationModel(LoadProfile profile) {
    _profile = profile;
  }

  public String getTestDuration() {
    TestDurationConfiguration tdc = _profile.getTestDurationConfiguration();
    if(tdc == null) {
      return TextFactory.getText("n/a");
    } else {
      return tdc.getEstimatedDuration(_profile).toString();
    }
  }

  public String getStartUsers() {
    VUProfileStep profile = (VUProfileStep) _profile.getVUProfile();
    if(profile == null) {
      return TextFactory.getText("n/a");
    } else {
      return NumberUtil.formatInteger(profile.getStartUsers()); 
    }
  }

  /**
   * Example: an active increase of 10 users reads as the formatted count, the "users_over" text,
   * the increase duration, the "every" text and the period, joined by single spaces. A missing
   * profile or an inactive increase gives "n/a".
   */
  public String getIncrementDescription() {
    VUProfileStep profile = (VUProfileStep) _profile.getVUProfile();
    String s = null;
    if(profile == null || profile.getIncreaseActive() == false) {
      s = TextFactory.getText("n/a");
    } else {
      s = NumberUtil.formatInteger(profile.getIncreaseUsers()) + " " + 
        TextFactory.getText("users_over")+ " " + 
        profile.getIncreaseDuration() + " " +
        TextFactory.getText("every") + " " +
        profile.getIncreasePeriod().toString();
    }
    return s;
  }

  public String getLimitToUsers() {
    VUProfileStep profile = (VUProfileStep) _profile.getVUProfile();
    if(profile == null) {
      return TextFactory.getText("n/a");
    } else {
      // The limit is shown only when limiting is active; otherwise the text is "n/a", the same as
      // for a missing profile.
      if(profile.getLimitActive()) {
        return NumberUtil.formatInteger(profile.getLimitUsers());
      } else {
        return TextFactory.getText("n/a"); 
      }
    }
  }
  /**
   * Unlike the other getters, this returns the raw estimate from the load profile without
   * formatting or an "n/a" case.
   */
  public long getEstimatedEndUsers() {
    return _profile.getEstimatedMaxUsers();
  }

  private LoadProfile _profile;
}
