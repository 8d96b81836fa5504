/*
 * Builds, at recording time, a tree of data sources that produces the header line "x-dynaTrace:
 * SN=...;VU=...;NA=...;PC=...;ID=...;TE=...;SI=..." during playback. createDynatraceHeaderFor puts
 * the fixed header name before the value tree that createDynatraceHeaderValueFor builds, joined by
 * ": ". Each field is a "KEY=value" pair made by component. The pairs are joined with ';' and
 * every value passes through DYNATRACE_ENCODER. Most values are read from user state or the
 * request when the tree is written, so the same tree gives a fresh header on each request.
 */
package com.dalvinia.trainer.playback.datasource2.special;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.UUIDv4DataSource;
import com.dalvinia.trainer.playback.datasource2.url.RequestLineUrlPathSource;

/**
 * create a new Datasources for DynaTrace Header.
 */
public class DynatraceDatasource {

   /**
    * Creates the complete "x-dynaTrace: value" header line.
    * @param httptc : TestCase
    * @param page : The WebPage with the elements.
    * @param transaction : the transaction
    * @param source : the source of the VU value
    * @return The DataSource Header ConcatenatingDataSource
    */
   public static DataSource createDynatraceHeaderFor(final HTTPTestCase httptc,
         final WebPage page, final HttpTransaction transaction,
         final DataSource source) {
      // [separator between "x-dynatrace:" and HEADER]
      return concatenateWith(": ")
            .append(new FixedValueSource<Http>(init(), "x-dynaTrace"))
            .append(
                  createDynatraceHeaderValueFor(httptc, page, transaction,
                        source));
   }

   /**
    * Field order comes from the order of the append calls, and each call adds one ';'-separated
    * pair. With a test case "Login", user "3", path "/app/home", page "Home" and index 2, the
    * output starts "SN=Login;VU=3;NA=/app/home;PC=Home.2;ID=" followed by a new UUID, then the TE
    * pair and the fixed SI text.
    */
   public static DataSource createDynatraceHeaderValueFor(
         final HTTPTestCase httptc, final WebPage page,
         final HttpTransaction transaction, final DataSource source) {
      // SN=[testcase name];VU=[user];NA=[request path];PC=[page.transaction index];ID=[uuid];TE=[loadtest name];SI=[source]
      String transactionTitle = page.getUserDefinedTitle();
      if (transactionTitle == null && page.getPageTransaction() != null) {
         transactionTitle = page.getPageTransaction().getTitle();
      }
      if (transactionTitle == null) {
         Long.toString(page.hashCode());
      }

      // The inner '.' concatenation for PC is encoded as a whole by component, so a ';' or line
      // break in the page name is escaped as well. The separator itself is not escaped, because
      // '.' is not in the encoder's set.
      return concatenateWith(";")
            .append(
                  component("SN",
                        new UserStateSource<Http>(init(),
                              "$current_testcase_name")))
            .append(component("VU", source))
            .append(
                  component(
                        "NA",
                        new RequestLineUrlPathSource(init(), transaction
                              .getRequestDataSource().getUrlSource(), false)))
            .append(
                  component(
                        "PC",
                        concatenateWith(".")
                              .append(
                                    new UserStateSource<Http>(init(),
                                          "$current_page_name"))
                              .append(
                                    new UserStateSource<Http>(init(),
                                          "$current_transaction_index"))))
            .append(component("ID", new UUIDv4DataSource(init())))
            .append(
                  component("TE",
                        new UserStateSource<Http>(init(),
                              "$current_loadtest_name")))
            .append(component("SI", "PeltaNorLoadTester"));
   }

   /**
    * Only the value side is wrapped in the transform, so the fixed field name and the '=' are
    * written as they are. A value "a;b" comes out as "a%3Bb", which keeps it from being read as
    * the start of the next field.
    */
   private static DataSource component(final String fieldName,
         final DataSource value) {
      return concatenateWith("=").append(
            new FixedValueSource<Http>(init(), fieldName)).append(
            new TransformedDataSource<Http>(init(), value,
                  DYNATRACE_ENCODER));
   }

   /**
    * This overload wraps a literal in a FixedValueSource, so literal values are also encoded.
    */
   private static DataSource component(final String fieldName,
         final String value) {
      return component(fieldName, new FixedValueSource(init(), value));
   }

   /**
    * Each call makes a new container that writes the given separator between the children appended
    * to it. For example, concatenateWith("=") with "SN" and "Login" gives "SN=Login".
    */
   private static ConcatenatingDataSource concatenateWith(final String separator) {
      return ConcatenatingDataSource.createInterspersedListContainer(init(),
            separator);
   }

   /**
    * This is called once for every node built here. Each node gets the result of its own
    * createNewContext call, and each is marked as authored by AutomatedDataSourceAuthor.DynaTrace.
    */
   private static DataSourceInitializer init() {
      return DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.DynaTrace);
   }

   /**
    * DYNATRACE_ENCODER: percent-encodes ';', LF and CR in the component values.
    */
   private static URLEncoder DYNATRACE_ENCODER = URLEncoder.MINIMAL
         .requirePercentEncoding(";\n\r").setOverrideName("dynaTrace");
}
