/*
 * Builds a small report that shows a title and a list of messages. It has a header, one message
 * section and a footer, all under the root section. The header's second title line is blank. The
 * shared data provider is initialized last, after the sections and header strings are in place.
 */
package com.dalvinia.report.general;

import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.FooterSection;
import com.dalvinia.report.builder.HeaderSection;
import com.dalvinia.report.builder.MessageSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;

public class ErrorReport extends CompoundReport {
  public ErrorReport(String title, String[] messages) {
    super("error");
    setHeaderSection(new HeaderSection(getRootSection()));
    MessageSection section = new MessageSection(getRootSection(), "messages");
    // A null messages array throws NullPointerException here. Messages are added in array order.
    for (String message : messages) {
      section.addMessage(message);
    }
    addSection(section);
    setFooterSection(new FooterSection(getRootSection()));
    ReportDataProvider reportDataProvider = getReportDataProvider();
    reportDataProvider.addString("header.title1", title);
    reportDataProvider.addString("header.title2", "");

    initializeSharedDataProvider();
  }

  /**
   * These convenience forms wrap their arguments into an array in the given order and delegate to
   * the array constructor.
   */
  public ErrorReport(String title, 
                     String message1, 
                     String message2) {
    this(title, new String[] {message1, message2});
  }

  public ErrorReport(String title, 
                     String message1, 
                     String message2,
                     String message3) {
    this(title, new String[] {message1, message2, message3});
  }


  /**
   * The root is the default, so anything that opens the default section, such as the index page,
   * lands on the root.
   */
  @Override
  public ReportSection getDefaultSection() {
    return getRootSection();
  }

  @Override
  public String getReportKey() {
    return "error";
  }

}
