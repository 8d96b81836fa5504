package com.aldelix.trainer.command;

import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.filter.DeProxyifyHostHeaderFilter;
import com.dalvinia.net.http.filter.DeProxyifyStartLineFilter;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.filter.ProxifyStartLineFilter;
import com.dalvinia.net.http.filter.RemoveHeaderFilter;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.url.RequestLineUrlPathSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.HttpUrlFieldParser;

/**
 * Makes sure that request URLs and Host header values, in all transactions, are set to 
 * be either URI (form-request) or proxy-form (proxy-request) depending on which
 * proxy to use and which URL host is in question.
 * <p/>
 * For example, if the VU will use a target host that is to be routed through
 * a proxy (according to the configured proxy settings), each request in each
 * transaction shall have a fully descriptive URL as in
 * <blockquote>
 * <pre>
 *    GET http://www.yahoo.com/ HTTP/1.1
 *    Host: www.yahoo.com
 * </pre>
 * </blockquote>
 * If, on the other hand, a particular host is not to be routed through a
 * proxy, all transactions that reference that host shall have a URL that is
 * just the URI-part of the request as in:
 * <blockquote>
 * <pre>
 *    GET / HTTP/1.1
 *    Host: www.yahoo.com
 * </pre>
 * </blockquote>
 */
public class ProxifyTestcaseCommand extends TestcaseTraversalCommand {
    /**
     * Decides per transaction whether its host and URL go through a proxy; it must not be null and
     * is checked in the private constructor.
     */
    private final iProxyAddressFactory _proxy_selector;
    /**
     * Counts transactions changed by this command, at most once per transaction however many parts
     * of it changed.
     */
    private int _changed;

    /**
     * Creates a command that will proxify the parameterized testcase according
     * to the current parameterization.
     *
     * @param httptc The testcase to proxify.
     * @param proxy_selector The logic used to determine when to proxify each
     *                       transaction of the VU (depending on host in structured
     *                       transaction)
     *
     * @param repository Supplies the data-sets for the parameter-set provider.
     */
    public ProxifyTestcaseCommand(
        HTTPTestCase httptc, iProxyAddressFactory proxy_selector, Repository repository) {

        // Snapshots the repository's data-set list into an array when the command is built, so
        // data-sets added later are not seen.
        this(new ParameterSetProvider(
            repository.getDatasetList().toArray(new DataSet[0])), httptc, proxy_selector);
    }

    /**
     * Creates a command that uses an independent copy of the given
     * parameter-set provider.
     *
     * @param httptc The testcase to proxify.
     * @param proxy_selector The logic used to determine when to proxify each
     *                       transaction of the VU (depending on host in structured
     *                       transaction)
     *
     * @param param_master Used for creating an independent copy of the
     *                     parameter-set provider.
     */
    public ProxifyTestcaseCommand(
        HTTPTestCase httptc, iProxyAddressFactory proxy_selector, ParameterSetProvider param_master) {

        // Works on an independent copy so that resolving parameters here does not advance the
        // caller's provider.
        this(param_master.createIndependantCopy(), httptc, proxy_selector);
    }

    private ProxifyTestcaseCommand(
        ParameterSetProvider param_master, HTTPTestCase httptc, iProxyAddressFactory proxy_selector) {

        super("Proxify testcase", httptc);

        if (proxy_selector == null) {
            throw new NullPointerException("proxyselector");
        }
        else {
            _proxy_selector = proxy_selector;
        }

        // Gives _userstate its own parameter provider so field values can be resolved when host
        // and URL are worked out.
        _userstate.setParameterProvider(new ParameterProvider(param_master));
        // Built per instance after _userstate exists; the legacy path adds these to a transaction
        // only when it is de-proxified and the header is present.
        _remove_proxy_headers = new RemoveHeaderFilter[] {
            new RemoveHeaderFilter(HeaderID.PROXY_CONNECTION, HttpFilter.PRIORITY_AUTOMATIC),
            new RemoveHeaderFilter(HeaderID.PROXY_AUTHORIZATION, HttpFilter.PRIORITY_AUTOMATIC),
        };

        for (RemoveHeaderFilter f : _remove_proxy_headers) {
            // Tagging lets transaction_legacy find and remove these filters on a later run before
            // it decides again.
            f.setTag(PROXIFY_TAG);
        }
    }

    public void doUndo() {}

    public int getChangedTransactionCount() {
        return _changed;
    }

    public boolean isUndoable() {
        return false;
    }

    /**
     * Makes sure that a proxy-form URL is used when needed while clearing
     * proxy-specific headers if the transaction is to be submitted directly.
     * <p/>
     * In legacy mode, replacement URLs are added to the transactions as static
     * filters that are identified by a special tag, and these filters are
     * removed before making the (momentary) determination.
     */
    public final void transaction(HttpTransaction txn, int unused) {
        // The system property picks the mode: legacy static filters, or data-source replacement on
        // the URI and header fields.
        if (!SystemProperties.getInstance().getVirtualUserRunWithDatasources()) {
            transaction_legacy(txn);
        } else {
            // Both calls always run, so headers are still stripped even when the start line was
            // not changed.
            boolean update1 = proxifyStartline(txn, _proxy_selector, _userstate);
            boolean update2 = stripProxyHeaders(txn, _proxy_selector, _userstate);

            if (update1 || update2) {
                _changed++;
            }
        }
    }

    /**
     * The best-known host and URL of a transaction plus the data source its URL came from; _host
     * and _url may stay null if every fallback fails.
     */
    private static class HostAndURL {
        HostAndURL() {}

        String _host = null;
        String _url = null;
        DataSource _url_source;
    }
    
    private static HostAndURL guessHostAndURL(HttpTransaction txn, UserState userstate) {
        HostAndURL rv = new HostAndURL();
        // Keeps the URL source so proxifyStartline can wrap it in a RequestLineUrlPathSource.
        rv._url_source = txn.getRequestDataSource().getUrlSource();
        DataSourceAssembler url_assembler = new DataSourceAssembler(userstate);

        url_assembler.setTransaction(txn);

        try {
            // Resolving the host from the URL source may need data-set values; when the data runs
            // out the static fallbacks below fill in.
            rv._host = HttpUrlFieldParser.getValueAsString(
                    rv._url_source, HttpUrlFieldParser.UrlField.HostPort, url_assembler);
        }
        catch (OutOfDataError ex) {
            // Ignore this -- because it can be recovered from
        }

        try {
            rv._url = DataSourceAssembler.getValueAsString(
                    url_assembler, rv._url_source);
        }
        catch (OutOfDataError ex) {
            // Ignore this -- because it can be recovered from
        }

        // The fallback order is the URL host in the request line, then the recorded Host header.
        if (rv._host == null) {
            rv._host = txn.getRequest().getRequestLine().getUrl().getHost();
        }

        if (rv._host == null) {
            rv._host = txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.HOST);
        }

       if (rv._url == null) {
            // Without a resolved URL the recorded full URL is used, so the proxy decision always
            // has a URL.
            rv._url = txn.getRequest().getFullURL(false);
        }

        return rv;
    }

    /**
     * If the transaction is not secure, checks and adjusts the startline
     * datasource of the provided transaction to contain a proxy-friendly URI.
     *
     * @return <code>true</code> if an update has occurred.
     */
    public static boolean proxifyStartline(
        HttpTransaction txn, iProxyAddressFactory proxy_selector, UserState userstate) {

        // If the connection is secure, do nothing.
        if (txn.isSecure()) {
            // Secure transactions are never rewritten, since their request line is left as
            // recorded.
            return false;
        }
        
        HostAndURL rv = guessHostAndURL(txn, userstate);

        // Determine whether or not the transaction is proxified.
        boolean proxified;

        try {
            // The transaction counts as proxified only when the selector returns a proxy address
            // for this host and URL.
            proxified = proxy_selector.getProxyAddress(
                HostHeaderParser.getHost(rv._host), rv._url) != null;
        }
        catch (Exception ex) {
            Debug.log.out("ProxifyTestcaseCommand - unable to determine " +
                "proxy requirement for " + rv._url, ex);
            // When the proxy need cannot be worked out the start line is left as is and no change
            // is reported.
            return false;
        }

        // Obtain the proxified form of the request-line's PATH URI container.
        HttpRequestFieldFacade req_fields = new HttpRequestFieldFacade(txn);
        // Wraps the current URL source so the URI is produced in proxy form or origin form as the
        // proxified flag says.
        RequestLineUrlPathSource adjusted_url = new RequestLineUrlPathSource(
                DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Proxifier),
                rv._url_source, proxified);

        // Verify whether we need to replace the old URL.
        FieldFacade static_url_field = (FieldFacade) req_fields.getStartLine().getComponents().get("URI");
        DataSource current = static_url_field.getCurrentSource(false);
        
        if (current != null) {
            
            // First check to ensure the same source-type is actually there
            if (!current.getClass().equals(adjusted_url.getClass())) {
                // Some other kind of source already fills the URI, so it is not replaced.
                return false;
            }
            
            // Second, see if the current is already by human
            if (DataSourceAnalyzer.getInitialAuthor(current) instanceof HumanDataSourceAuthor) {
                return false; // do not overwrite manual mods.
            }
            
            // Third, see if we're already in the same proxification
            if (((RequestLineUrlPathSource) current).isProxified() == proxified) {
                return false; // No need to overwrite if we're at the right value.
            }
        }
        
        try {
            // true is returned even if this throws, so a failed replacement still counts as a
            // change.
            static_url_field.setSource(adjusted_url, false, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
        }
        catch (DataSourceReplacementException ex) {
            Debug.log.out("ProxifyTestcaseCommand (when adjusting the startline) - ", ex);
        }

        return true;
    }
    
    /**
     * For transactions without a proxy, clears any headers from
     * {@link #PROXY_HEADERS}.
     *
     * @return <code>true</code> if a header has been cleared.
     */
    public static boolean stripProxyHeaders(
        HttpTransaction txn, iProxyAddressFactory proxy_selector, UserState userstate) {

        boolean update = false;
        // Host and URL are worked out again here, separately from proxifyStartline.
        HeaderSetFacade messageheaders = new HttpRequestFieldFacade(txn).getHeaderSet();
        HostAndURL rv = guessHostAndURL(txn, userstate);
        boolean proxified;
        
        try {
            proxified = proxy_selector.getProxyAddress(
                HostHeaderParser.getHost(rv._host), rv._url) != null;
        }
        catch (Exception ex) {
            Debug.log.out("ProxifyTestcaseCommand - unable to determine " +
                "proxy requirement for " + rv._url, ex);
            return false;
        }

        // Proxy headers are only cleared when the request goes straight to the host.
        if (!proxified) {
            for (HeaderID header_id : PROXY_HEADERS) {
                
                for (NameValueFieldFacade header_facade : messageheaders.getHeadersById(header_id)) {
                
                    if (header_facade == null) {
                        continue;
                    }
                    
                    DataSource current = header_facade.getCurrentSource(false);                    
                    
                    // Leave alone any Proxy-header that was neither recorded
                    // nor set by the proxifier.
                    if (current != null && 
                            !AutomatedDataSourceAuthor.Proxifier.equals(DataSourceAnalyzer.getAuthor(current)) &&
                            !AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(current))) {
                        // The first header set by anyone other than the proxifier or recording
                        // stops the whole method with false, so headers already blanked are not
                        // reported.
                        return false;
                    }
                    
                    try {
                        // Replacing the value with zero bytes, authored by the proxifier, marks it
                        // so a later run may change it again.
                        header_facade.setSource(new ByteArrayDataSource<>(
                            DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Proxifier),
                            new byte[0]), false, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
                        update = true;
                    }
                    catch (DataSourceReplacementException ex) {
                        Debug.log.out("ProxifyTestcaseCommand - (when removing proxy headers) ", ex);
                    }
                }
            }            
        }
        
        return update;
    }      

    /**
     * Legacy mode: any earlier Proxify-tagged filters are removed, then the start-line and
     * Host-header filters needed now are added.
     */
    public final void transaction_legacy(HttpTransaction txn) {
        // If the connection is secure, do nothing.
        if (txn.isSecure()) {
            return;
        }

        boolean update = false;
        HttpFilterList filters = txn.getFilters();

        // Remove existing Proxify-filters.
        for (int f = filters.size() - 1; f >= 0; --f) {
            // Walks backwards so removing by index does not shift filters not yet checked.
            if (PROXIFY_TAG.equals(filters.getFilter(f).getTag())) {
                filters.removeFilter(f);
                update = true;
            }
        }

        // Find the host name, first by resolving a Host-header filter, then by
        // falling back to the URL and finally to the Host-header.
        String host_name = null;
        HttpRequest request = txn.getRequest();
        HeaderSet headers = request.getHeaders();
        HttpFilter host_header_filter = filters.findHeaderValueFilter(headers.findHeaderByID(HeaderID.HOST));

        if (host_header_filter == null) {
            host_header_filter = filters.findHeaderValueConstantFilter(HeaderID.HOST);
        }

        if (host_header_filter != null) {
            try {
                // A Host-header filter may produce a value different from the recorded header; if
                // resolving it fails, the static fallbacks are used.
                host_name = new String(host_header_filter.resolveFilter(
                    request, _userstate, null, txn.getFilterMap(), null, null));
            }
            catch (Exception ex) {}
        }

        if (host_name == null) {
            host_name = request.getRequestLine().getUrl().getHost();

            if (host_name == null) {
                host_name = headers.getHeaderValueByID(HeaderID.HOST);
            }
        }

        // Determine whether or not the transaction is proxified.
        String url = request.getFullURL(false);
        boolean proxified;

        try {
            // Unlike the data-source path, this always uses the recorded full URL, not a
            // parameterized one.
            proxified = _proxy_selector.getProxyAddress(HostHeaderParser.getHost(host_name), request.getFullURL(false)) != null;
        }
        catch (Exception ex) {
            Debug.log.out("ProxifyTestcaseCommand - unable to determine " +
                "proxy requirement for " + url, ex);

            return;
        }

        // If the transaction doesn't use the proper URL, change that.
        if (proxified ^ request.getRequestLine().isProxified()) {
            if (proxified) {
                filters.addFilter(_proxify_startline_filter);
            }
            else {
                filters.addFilter(_deproxify_startline_filter);

                // If there's no Host-header filter, add the de-proxify Host-header filter.
                if (host_header_filter == null) {
                    // Only added when no filter already supplies the Host value, so that filter is
                    // not overridden.
                    filters.addFilter(_deproxify_host_header);
                }

                //If there are any proxy headers for this request, add a remove header filter
                for (RemoveHeaderFilter rmh : _remove_proxy_headers) {
                    // A negative index means the header is not there, so no remove filter is added
                    // for it.
                    if (headers.findHeaderByID(rmh.getHeaderID()) >= 0) {
                        filters.addFilter(rmh);
                    }
                }
            }

            update = true;
        }

        if (update) {
            ++_changed;
        }
    }

    private static HttpFilter initFilter(HttpFilter f) {
        f.setTag(PROXIFY_TAG);
        return f;
    }

    /**
     * Initialised before the constructor body runs, so the constructor can set its parameter
     * provider.
     */
    private final UserState _userstate = new UserState();
    /**
     * These three filter instances are shared by every transaction this command changes.
     */
    private final HttpFilter _proxify_startline_filter = initFilter(new ProxifyStartLineFilter());
    private final HttpFilter _deproxify_startline_filter = initFilter(new DeProxyifyStartLineFilter(HttpFilter.PRIORITY_AUTOMATIC));
    private final HttpFilter _deproxify_host_header = initFilter(new DeProxyifyHostHeaderFilter(HttpFilter.PRIORITY_AUTOMATIC));
    private final RemoveHeaderFilter[] _remove_proxy_headers;

    /**
     * Must match the headers in _remove_proxy_headers so both modes strip the same ones.
     */
    private static final HeaderID[] PROXY_HEADERS = { 
        HeaderID.PROXY_CONNECTION,
        HeaderID.PROXY_AUTHORIZATION,
    };
    
    /**
     * Filter/field tag given to filters/fields that are used for proxifying the
     * message.
     */
    private static final String PROXIFY_TAG = "Proxify";
}
