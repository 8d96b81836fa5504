/*
 * Builds, once at class initialization, a fixed set of URL intercepts that each pair a URL from
 * SystemProperties with a canned response, so the proxy can answer those URLs itself. Each
 * response comes from one of the assembleResponse overloads, which wrap a file, string or byte
 * array in a 200 response with fixed headers; an IOException while loading becomes an HTML error
 * page from unable instead. getAllBrowserIntercepts gathers the intercepts into a new list and,
 * through addBrowserIntercept, may add a copy of each under an alternate host. The
 * SystemProperties singleton must be usable when this class is first loaded, because every field
 * reads it then.
 */
package com.aldelix.browser;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.server.proxy.UrlIntercept;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**Centralizes the URL intercepts (and their canned responses) that the
 * proxy answers itself while a browser is launched for recording, e.g. the
 * splash pages, the common javascript and the localhost/loopback checks.
 */
public abstract class BrowserLaunchIntercept {
  /**
   * The response body is read from its file only here, during class initialization, so edits to
   * the file made later are not served.
   */
  public static final UrlIntercept BROWSER_SPLASH_INTERCEPT =
    new UrlIntercept(SystemProperties.getInstance().getDiagnosticPageURL(),
                     assembleResponse(
                       SystemProperties.getInstance().getProxySuccessPage()),
                               Integer.MAX_VALUE);
  public static final UrlIntercept BROWSER_RENDER_TEST_INTERCEPT =
    new UrlIntercept(
      SystemProperties.getInstance().getDiagnosticRenderTestURL(),
      assembleResponse(
        SystemProperties.getInstance().getProxySuccessPage()),
                               Integer.MAX_VALUE);
  public static final UrlIntercept BROWSER_SECURE_SPLASH_INTERCEPT =
    new UrlIntercept(
      SystemProperties.getInstance().getDiagnosticPageSecureURL(),
      assembleResponse(
        SystemProperties.getInstance().getSslProxySuccessPage()),
                     Integer.MAX_VALUE);
  public static final UrlIntercept EMBEDDED_BROWSER_INIT_INTERCEPT =
    new UrlIntercept(
      SystemProperties.getInstance().getEmbeddedBrowserInitPageURL(),
      assembleResponse(
        SystemProperties.getInstance().getEmbeddedBrowserInitPage()),
                     Integer.MAX_VALUE);
  /**
   * assembleCommonJavascript runs separately for this field and the secure one, so the file is
   * loaded and the host name is looked up twice.
   */
  public static final UrlIntercept COMMON_JAVASCRIPT_INTERCEPT =
    new UrlIntercept(SystemProperties.getInstance().getDiagnosticJSCommonURL(),
                     assembleCommonJavascript(), Integer.MAX_VALUE);
  public static final UrlIntercept SECURE_COMMON_JAVASCRIPT_INTERCEPT =
    new UrlIntercept(
      SystemProperties.getInstance().getDiagnosticJSCommonSecureURL(),
      assembleCommonJavascript(), Integer.MAX_VALUE);
  public static final UrlIntercept LOCALHOST_INTERCEPT =
    new UrlIntercept(SystemProperties.getInstance().getDiagnosticLocalhostURL(),
                     assembleResponse(
                       SystemProperties.getInstance().getLocalhostSuccessGif()),
                                Integer.MAX_VALUE);
  public static final UrlIntercept LOOPBACK_INTERCEPT =
    new UrlIntercept(SystemProperties.getInstance().getDiagnosticLoopbackURL(),
                     assembleResponse(
                       SystemProperties.getInstance().getLocalhostSuccessGif()),
                                Integer.MAX_VALUE);
  public static final UrlIntercept LOCALHOST_FAIL_GIF =
    new UrlIntercept(
      SystemProperties.getInstance().getDiagnosticLocalhostFailURL(),
      assembleResponse(
        SystemProperties.getInstance().getLocalhostFailGif()),
                     Integer.MAX_VALUE);

  /**Obtain all browser intercepts for setting on a web proxy.*/
  public static List<UrlIntercept> getAllBrowserIntercepts() {
    // Each intercept is followed directly by its alias copy if one is made, so the list holds
    // between 9 and 18 entries.
    List<UrlIntercept> allBrowserInterceptList = new ArrayList<UrlIntercept>();

    addBrowserIntercept(BROWSER_SPLASH_INTERCEPT, allBrowserInterceptList);
    addBrowserIntercept(BROWSER_RENDER_TEST_INTERCEPT,
                                       allBrowserInterceptList);
    addBrowserIntercept(BROWSER_SECURE_SPLASH_INTERCEPT,
                                       allBrowserInterceptList);
    addBrowserIntercept(EMBEDDED_BROWSER_INIT_INTERCEPT,
                        allBrowserInterceptList);
    addBrowserIntercept(COMMON_JAVASCRIPT_INTERCEPT,
                        allBrowserInterceptList);
    addBrowserIntercept(SECURE_COMMON_JAVASCRIPT_INTERCEPT,
                        allBrowserInterceptList);
    addBrowserIntercept(LOCALHOST_INTERCEPT, allBrowserInterceptList);
    addBrowserIntercept(LOOPBACK_INTERCEPT, allBrowserInterceptList);
    addBrowserIntercept(LOCALHOST_FAIL_GIF, allBrowserInterceptList);

    return allBrowserInterceptList;
  }

  /**Adds the intercept to the list and, when a different alternate website
   * host is configured, also a copy of it whose URL uses that alternate
   * host in place of the website host.*/
  private static void addBrowserIntercept(UrlIntercept  intercept,
                                          List<? super UrlIntercept> list) {
    list.add(intercept);

    /*Prepare for possible alias setups.*/
    SystemProperties props = SystemProperties.getInstance();
    final String   WEBSITE_HOST =  props.getWebsiteHost();
    final String  ALT_NICKNAME  =  props.getAlternateWebsiteHost();

    // A missing alternate host, or one equal to the website host, leaves only the original
    // intercept in the list.
    if (ALT_NICKNAME == null  || ALT_NICKNAME.equals(WEBSITE_HOST) == true) {
      return;
    }

    /*Create and add for this other host intercept.*/
    final String  URL              = intercept.getUrl();
    // Matching on "://" plus the host limits the replacement to the host part after the scheme.
    final String  PATH_BEG         = "://" + WEBSITE_HOST;

    int pathBeginInd =  URL.indexOf(PATH_BEG);
    // A URL whose host is not the website host gets no alias copy.
    if (pathBeginInd < 0) {
      return;
    }

    /*Transplant into the alias host.*/
    StringBuilder aliasHostUrl = new StringBuilder(URL);
    aliasHostUrl.replace(pathBeginInd, pathBeginInd + PATH_BEG.length(),
                                  "://" + ALT_NICKNAME);
    //Add it.
    list.add(new UrlIntercept(aliasHostUrl.toString(),
                              intercept.getResponseOnIntercept(),
                              Integer.MAX_VALUE));
  }

  private static HttpResponse assembleCommonJavascript() {
    try {
      // An UnknownHostException here is an IOException, so it is also answered by unable.
      InetAddress ia = InetAddress.getLocalHost();
      // Prepends a hostname() javascript function to the shared script; for a machine named lab1
      // the body starts with function hostname() { return "lab1"; } followed by the file text.
      String localHostnameVar = "function hostname() { return \"" +
                                ia.getHostName() + "\"; }\n";
      String jsVars = localHostnameVar;
      String jsResponse =
        FileUtilities.loadTextFile(
          SystemProperties.getInstance().getCommonJavascript());
      return assembleResponse(jsVars + jsResponse);
    }
    catch (IOException e) {
      return unable(e);
    }
  }

  private static HttpResponse assembleResponse(String text) {
    // getBytes() with no argument encodes the text in the platform default charset.
    return assembleResponse(text.getBytes());
  }

  private static HttpResponse assembleResponse(File f) {
    try {
      byte[] bytes = FileUtilities.loadFile(f);
      return assembleResponse(bytes);
    }
    catch (IOException e) {
      return unable(e);
    }
  }

  /**
   * Every canned response gets status 200 OK, the version from getVersionForInterceptResponses,
   * and headers that turn off caching and close the connection.
   */
  private static HttpResponse assembleResponse(byte[] body) {
    StatusLine statusLine =
      StatusLine.createStatusLine(getVersionForInterceptResponses(), "200",
                                  "OK");

    final Header[] HEADER_ARRAY = {
      new Header(HeaderID.PROXY_AGENT, "Web Performance Analyzer"),
      new Header(HeaderID.CACHE_CONTROL, "no-cache"),
      new Header(HeaderID.CONNECTION, "close") };

    HeaderSet headerSet = new HeaderSet(HEADER_ARRAY);
    return new HttpResponse(statusLine, headerSet,
                            new MessageBody(body));
  }

  /**
   * The page reports the exception text yet is still built by createOkBody, so the browser gets a
   * page rather than an error status.
   */
  private static HttpResponse unable(IOException e) {
    String body =  "<html><body><p>Recording Established.</p>" +
            "<p>Error loading recording splash screen:" + e + "</p>" +
            "</body></html>";
    return HttpResponseFactory.createOkBody(body.getBytes());
  }

  /**
   * HTTP/1.0 is the version used in the status line of every response built by assembleResponse.
   */
  public static HttpVersion getVersionForInterceptResponses() {
    return HttpVersion.V10;
  }

}
