package com.dalvinia.support;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.Transactor;
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.privilege.SupportForm;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

public class SupportQuestion {

  private HttpRequest _request = null;
  private final HashMap<String, Object> _map = new HashMap<String, Object>();
  public static final String VER_NUMBER = "1";
  private static final int MAX_FILE_SIZE = 20000000;
  private static final String ATT_PREFIX = "p_";
  private static final String UPLOAD_PATH_PREFIX = "/WPIServlets/SupportRequestUpload";

  private final String _destination_path;
  /**
   * Make one and fill in the fields if you want to send a question.
   * Use SupportQuestion{@link #send() } to send it off and get the {@link HttpResponse} asynchronously.
   *
   * @param sf the {@link SupportForm} to send to the support queue
   * @param emailTo the email address to receive replies at
   */
  public SupportQuestion(SupportForm sf, String emailTo) {
    set("v", VER_NUMBER);
    // The form's string form becomes part of the upload path, so each form posts to its own
    // endpoint.
    _destination_path = UPLOAD_PATH_PREFIX + sf;
    setEmail(emailTo);
  }

  /**
   * When your reply is reported back to you, it is sent here.
   *
   * @param email the email address foryourself to receive replies at.
   * @return this for chaining operations.
   */
  public SupportQuestion setEmail(String email) {
    set("email", email);
    return this;
  }

  /**
   *
   * @param title the title of the issue
   * @return this for chaining operations.
   */
  public SupportQuestion setTitle(String title) {
    set("title", title);
    return this;
  }

  /**
   *
   * @param details the details of the questiion/issue.
   * @return this for chaining operations.
   */
  public SupportQuestion setDescription(String details) {
    set("description", details);
    return this;
  }

  /**
   * Every field shares one map with the attachments, so reusing a key, such as an attachment name
   * of "email", replaces the earlier value.
   */
  private void set(String key, String v) {
    _map.put(key, v);
  }

  /**
   * Attaches a file to the request. Files larger than MAX_FILE_SIZE get
   * ATT_PREFIX in front of their file name.
   *
   * @param name the form field name of the attachment
   * @param file_name the file name to send
   * @param f the file whose content is uploaded
   * @param mime_type the MIME code describing the content to be uploaded.
   * @throws IOException if the file cannot be read
   */
  public void attachFile(String name, String file_name, File f, String mime_type)
          throws IOException {
    HashMap<String, Object> attachment_form = new HashMap<String, Object>();

    // Files over 20,000,000 bytes are still read and sent in full; only the prefix "p_" on their
    // name marks them.
    if (f.length() > MAX_FILE_SIZE) {
      attachment_form.put("filename", ATT_PREFIX + file_name);
    } else {
      attachment_form.put("filename", file_name);
    }
    // Loads the whole file into memory when it is attached, not when the request is sent.
    attachment_form.put("content", FileUtilities.loadFile(f));
    attachment_form.put("type", mime_type);
    _map.put(name, attachment_form);
  }

  /**
   * Make the HTTP request for the upload.
   *
   * @return a ListenableFuture for the HTTP response or an Exception if it failed.
   * @throws IOException
   */
  public ListenableFuture<HttpResponse> send()
          throws IOException {
    //Uses the default proxy settings.
    iProxyAddressFactory paf = ProxyAddressFactoryFactory.createDefault();
    // The request is built from whatever the map holds at this moment, so any fields set
    // afterwards are not sent unless send is called again.
    _request = HttpRequestFactory.createMultipartPost(
            SystemProperties.getInstance().getSupportRequestFormHOST(), _destination_path, _map,
            paf.useProxy());

    final HttpTransaction txn = new HttpTransaction();
    txn.setRequest(_request);
    final NetworkContext netContext = new NetworkContext(paf);

    final Transactor transactor = new Transactor(new ServerConnectionHandlerPool(netContext));

    // Every call creates its own single-thread executor that is never shut down; the returned
    // future finishes once the transaction does.
    ListeningExecutorService les = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
    return les.submit(new Callable<HttpResponse>() {
      public HttpResponse call()
              throws Exception {
        // Errors thrown while executing are delivered through the future, not thrown out of send.
        transactor.execute(txn);
        return transactor.getResponse();
      }
    });
  }

  /**
   * The request object built by {@link #send()}, for debugging.
   *
   * @return the actual request of this object
   */
  public HttpRequest getRequestForDebugging() {
    // Returns null until send has been called.
    return _request;
  }

  @Override
  public String toString() {
    return _destination_path + ": " + _map.toString();
  }
}
