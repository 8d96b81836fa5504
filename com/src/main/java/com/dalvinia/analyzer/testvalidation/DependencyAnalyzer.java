/*
 * Walks a test case page by page and transaction by transaction, works out which earlier
 * transactions on the same page each transaction must wait for, and decides where user variables
 * can be cleared and which extractors stay active. The enumeration callbacks share cursor state
 * (_webpage_index, _txn_index, _current_location) and a stack of variable scopes. testCase must
 * run first, since it opens the outermost scope and creates the per-page extractor lists. For each
 * transaction, dependencies come from four sources: user variables last assigned on the same page,
 * cookies whose value changed, redirects the request follows, and filter prerequisite IDs. Each
 * variable keeps a VariableTimeLine of usages and assignments; closing a scope merges these
 * outward or terminates them, adding clearance post-processors and dropping tagged extractors
 * whose output is never used before a required reassignment.
 */
package com.dalvinia.analyzer.testvalidation;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEnumerationAdapter;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.extractor.AbstractCookieProcessor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.processor.PageRefreshProcessor;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.processor.TransactionProcessorList;
import com.dalvinia.net.http.processor.UserVariableClearanceProcessor;
import com.dalvinia.trainer.playback.datasource.CookieSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.fields.asm2.TransactionCursor;
import com.dalvinia.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Examines the pages and transactions of a test case for dependencies on user variables,
 * cookies and redirects from earlier transactions, and configures each transaction's
 * prerequisite transactions, active extractors and user variable clearance points.
 */
public class DependencyAnalyzer extends LoadProfileEnumerationAdapter
{    
    // 
    // COOKIE/REDIRECTION DEPENDANCY ANALYZERS 
    // 
    

    /**
     * Tracks which transaction last assigned each cookie value, so that transactions using
     * those cookies can be marked as depending on the assigning transaction.
     */
    static class CookieAnalyzer<I>
    {
        /**
         * Called from testCase, so the simulated jar and recorded values start empty for every
         * test case.
         */
        public void reset() {
            _cookie_values.clear();
            _cookie_assignments.clear();
            _active_cookies.init();
        }

        /**
         * Clears the recorded cookie assignments. 
         */
        public void clearAssignments() {
            // Called at the start of every page, so cookie dependencies only link transactions on
            // one page, while the jar and last-seen values carry across pages; a cookie whose
            // value is unchanged on a later page gets no new assignment there.
            _cookie_assignments.clear();
        }

        /**
         * Runs the processor's cookie extraction on the recorded request and response and
         * records the given dependency value for every cookie whose value changed.
         */
        public void addCookieAssignments(
            HttpTransaction txn, AbstractCookieProcessor cp, I txn_dependancy_index) 
        {
            try {
                // The processor updates _active_cookies from the recorded request and response;
                // the jar keeps growing over the whole test case.
                cp.extractCookies(txn.getRequest(), txn.getResponse(), _active_cookies, null);
                // Every cookie in the jar is rechecked, not only those this transaction set. If a
                // cookie instance last held one value and now holds another, this transaction
                // becomes its assigner. If the value is unchanged, the earlier assigner is kept.
                // The maps are keyed by object identity, so a Cookie instance never seen before
                // has no previous value and counts as changed unless its value is null.
                for(int i = _active_cookies.getTotalCookies() - 1; i >= 0; i--) {
                    Cookie ck = _active_cookies.getCookie(i);
                    byte[] value = ck.getValue();
                    byte[] previous = _cookie_values.put(ck, value);
                    if(! Arrays.equals(value, previous)) {
                        _cookie_assignments.put(
                            ck, new TransactionDependencyValue<I>(txn, txn_dependancy_index));
                    }
                }
            }
            catch(RuntimeException exc) {
                // Assignments recorded before the exception stay in place; the transaction is just
                // not fully examined.
                Debug.log.out(
                    "DependencyAnalyzer$CookieAnalyzer - unable to examine recorded cookie " + 
                    "assignments", exc);
            }
        }

        /**
         * Finds the cookie sources referenced by the given data source and adds the dependency 
         * values of the transactions that assigned the cookies they depend on to the given set.
        */
        public void addDependencies(
            DataSource source, Set<I> dependencies) 
        {
            // The returned set is raw, so its elements are cast to CookieSource below.
            Set cookiesources = DataSourceAnalyzer.findReferencedDataSourcesOfType(
                source, CookieSource.class);
            if(cookiesources.isEmpty())
                return;
            Set<Cookie> cookies = new HashSet<Cookie>();
            for(Iterator i = cookiesources.iterator(); i.hasNext();) {
                CookieSource cs = (CookieSource) i.next();
                // Each cookie source reports the cookies in the current jar that it reads.
                cookies.addAll(cs.getDependantCookies(_active_cookies));
            }
            for(Iterator i = cookies.iterator(); i.hasNext();) {
                Cookie ck = (Cookie) i.next();
                // _cookie_assignments is an IdentityHashMap, so this lookup succeeds only when the
                // returned Cookie is the very instance held in _active_cookies.
                TransactionDependencyValue<I> tdv = _cookie_assignments.get(ck);
                if(tdv != null) {
                    dependencies.add(tdv._dependency_value);
                }
            }
        }

        /**
         * Adds the dependency values of the transactions that assigned the recorded cookies
         * sent with the given transaction's request. 
         */
        public void examineUsagesForDependencies(
            HttpTransaction txn, Set<I> dependancies) 
        {
            // Used only when recorded cookie order is forced; covers cookies sent in the request
            // rather than ones referenced by data sources.
            CookieJar cookies = txn.getRequest().getCookies();
            if(cookies != null) {
                for(int i = cookies.getTotalCookies() - 1; i >= 0; i--) {
                    // The request's cookie is mapped to the jar's own instance, because
                    // assignments are keyed by identity.
                    Cookie ck = findAssigningCookie(cookies.getCookie(i), txn);
                    if(ck != null) {
                        TransactionDependencyValue<I> tdv = _cookie_assignments.get(ck);
                        if(tdv != null) {
                            dependancies.add(tdv._dependency_value);
                        }
                    }
                }
            }
        }

        /**
         * Scans the jar from the last index down and returns the first cookie with the same name
         * and value whose domain is valid for the request cookie's domain. Secure cookies are
         * skipped for a non-secure transaction. The request path must start with the request
         * cookie's path. Returns null when nothing matches.
         */
        private Cookie findAssigningCookie(Cookie original, HttpTransaction txn) {
            for(int i = _active_cookies.getTotalCookies() - 1; i >= 0; i--) {
                Cookie ck = _active_cookies.getCookie(i);
                if(! ByteArrayUtils.equals(ck.getName(), original.getName()))
                    continue;
                if(! ByteArrayUtils.equals(ck.getValue(), original.getValue()))
                    continue;
                if(! _active_cookies.isValidDomain(ck, original.getDomain()))
                    continue;
                if(txn.isSecure() == false && ck.isSecure() == true)
                    continue;
                if(! ByteArrayUtils.startsWith(
                    txn.getRequest().getRequestLine().getUrl().getPath(),
                    original.getPath()))
                {
                    continue;
                }
                return ck;
            }
            return null;
        }

        /**
         * Last value seen for each jar cookie instance, used to detect value changes.
         */
        private final IdentityHashMap<Cookie, byte[]> _cookie_values = 
            new IdentityHashMap<Cookie, byte[]>();
        /**
         * The transaction that most recently changed each cookie's value, within the current page.
         */
        private final IdentityHashMap<Cookie, TransactionDependencyValue<I>> _cookie_assignments = 
            new IdentityHashMap<Cookie, TransactionDependencyValue<I>>();
        /**
         * Simulated cookie state built up by replaying the recorded responses through the cookie
         * processors.
         */
        private final CookieJar _active_cookies = new CookieJar();
    }

    /**
     * Tracks scenarios where one transaction requests the location another transaction 
     * redirected to.
     */
    static class RedirectAnalyzer<I>
    {
        /**
         * Called at the start of every page, so redirect dependencies never cross pages.
         */
        public void reset() {
            _active_redirects.clear();
        }

        /**
         * Adds the dependency value of the transaction whose redirect points to the given 
         * transaction's URL, if any.
         */
        public void collectDependencies(
            HttpTransaction txn, Set<I> dependancies) 
        {
            // Matching is by exact string: the request's full URL must equal the stored external
            // form of a resolved Location.
            String fullurl = txn.getRequest().getFullURL(txn.isSecure());
            TransactionDependencyValue<I> tdv = _active_redirects.get(fullurl);
            if(tdv != null) {
                dependancies.add(tdv._dependency_value);
            }
        }

        /**
         * If the transaction generates a redirected response, add that target location to the 
         * list of available redirects from this point on. A later transaction might depend on
         * the given result going forward.
         */
        public void examineNewRedirect(
            HttpTransaction txn, I txn_dependancy_index)
        {
            // A response without a Location header records nothing.
            String redirect_location_str = 
                txn.getResponse().getHeaders().getHeaderValueByID(HeaderID.LOCATION);
            if (redirect_location_str == null) {
                return;
            }
            try {
                // The Location value may be relative, so it is resolved against the request's own
                // full URL.
                URL url = new URL(txn.getRequest().getFullURL(txn.isSecure()));
                URL redirect_location = new URL(url, redirect_location_str);
                // A later redirect to the same location replaces the entry, so the most recent
                // redirecting transaction wins.
                _active_redirects.put(
                    redirect_location.toExternalForm(), new TransactionDependencyValue<I>(
                    txn, txn_dependancy_index));
            } catch(MalformedURLException exc) {
               Debug.log.out(
                   "DependencyAnalyzer$RedirectAnalyzer: unable to resolve redirection location " +
                   redirect_location_str, exc);
            }
        }

        private final Map<String, TransactionDependencyValue<I>> _active_redirects = 
            new HashMap<>();
    }

    /**
     * Set per page; when true, webPage pushed an extra scope that webPageCompleted must pop.
     */
    private boolean _page_has_refresh_loop;
    private HttpTransaction _txn;
    private int _txn_index;
    private int _webpage_index;
    private WebPage _webpage;
    /**
     * Null between pages; set to (page, transaction) when each transaction starts, and used as the
     * position of recorded usages and assignments.
     */
    private TransactionCursor _current_location;
    private HTTPTestCase _testcase;

    /**
     * A TreeSet keeps the collected prerequisite indices unique and in ascending order before they
     * are turned into an array.
     */
    private final Set<Integer> _current_transaction_dependancy_indicies = new TreeSet<>();

    /**
     * Pairs the transaction that caused an assignment or redirect with the value to report as a
     * dependency, here its index within the page.
     */
    static class TransactionDependencyValue<I>
    {
        public TransactionDependencyValue(HttpTransaction txn, I value) {
            _transaction = txn;
            _dependency_value = value;
        }

        public final HttpTransaction _transaction;
        public final I _dependency_value;
    }

    /**
     * Opens a new innermost scope; getTimeLine always reads and writes the top of the stack.
     */
    private void startLoop() 
    {
        _variable_scopes.push(new HashMap<String, VariableTimeLine>());
    }

    
    /**
     * Closes the innermost scope. With propagation, each variable's timeline first gets a
     * synthetic loop-end position at the first transaction of the next page. It is then merged
     * into the enclosing scope, or terminated with cross-conversation removal allowed when no
     * scope encloses it. Without propagation, the popped scope is merged outward through every
     * remaining scope, innermost first. Each intermediate map is cleared as it is passed, and all
     * variables are terminated from the outermost one, so every scope ends empty.
     */
    private void endLoop(boolean propagate_test_case_scoped_variables) 
    {
        Map<String, VariableTimeLine> low_scope = _variable_scopes.pop();
        if(propagate_test_case_scoped_variables) {
            Map<String, VariableTimeLine> high_scope = _variable_scopes.peek();
            // Example: closing a loop while on page 4 marks position (5, 0).
            TransactionCursor abstract_loop_end = new TransactionCursor(_webpage_index + 1, 0);
            for(Map.Entry<String, VariableTimeLine> entry : low_scope.entrySet()) {
                VariableTimeLine scope = entry.getValue();
                scope.markEndOfLoop(abstract_loop_end);
                String name = entry.getKey();
                if(high_scope != null) {
                    VariableTimeLine upscope = high_scope.get(name);
                    if(upscope == null) {
                        high_scope.put(name, scope);
                    }
                    else {
                        upscope.mergeScope(scope);
                    }
                }
                else {
                    configureTermination(name, scope, true);
                }
            }
        }
        else {
            // ArrayDeque iteration starts at the top of the stack, so merging proceeds from the
            // innermost remaining scope outward.
            for(Map<String, VariableTimeLine> high_scope : _variable_scopes) {
                for(Map.Entry<String, VariableTimeLine> entry : low_scope.entrySet()) 
                {
                    VariableTimeLine high_value;
                    String name = entry.getKey();
                    high_value = high_scope.get(name);
                    VariableTimeLine low_value = entry.getValue();
                    if(high_value != null) {
                        high_value.mergeScope(low_value);
                    }
                    else {
                        high_scope.put(name, low_value);
                    }
                }
                // The entries now live in high_scope, so the lower map is emptied and the next
                // pass merges from high_scope.
                low_scope.clear();
                low_scope = high_scope;
            }
            // low_scope is now the outermost scope, holding every variable, or the popped scope
            // itself when the stack was empty.
            for(Map.Entry<String, VariableTimeLine> entry : low_scope.entrySet()) {
                configureTermination(entry.getKey(), entry.getValue(), false);
            }
            low_scope.clear();
        }
    }

    private static final String ACTOR_TAG = "UserVariableDependancyAnalyzer";

    /**
     * True when any post-processor on the page is a PageRefreshProcessor that reloads resources on
     * refresh; such a page gets its own variable scope.
     */
    private static boolean findPageRefreshLoop(WebPage page) {
        for(int i = page.getCompositeSize() - 1; i >= 0; i--) {
            HttpTransaction txn = page.getTransaction(i);
            TransactionProcessorList tpl = txn.getPostProcessors();
            for(int j = tpl.size() - 1; j >= 0; j--) {
                TransactionProcessor processor = tpl.get(j);
                if(processor instanceof PageRefreshProcessor) {
                    if(((PageRefreshProcessor) processor).willReloadResourcesOnRefresh()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Page range of the test case loop, from the restart page to the run-to page. Example: ten
     * pages with no overrides give 0 to 9.
     */
    private int _tc_loop_page_start;
    private int _tc_loop_page_end;
    private final CookieAnalyzer<Integer> _cookie_analyzer = new CookieAnalyzer<Integer>();
    private final RedirectAnalyzer<Integer> _redirect_analyzer = new RedirectAnalyzer<Integer>();
    private final Deque<Map<String, VariableTimeLine>> _variable_scopes = 
        new ArrayDeque<Map<String, VariableTimeLine>>(5);
    /**
     * Read once when the analyzer is built; when set, request cookies are also traced back to the
     * transactions that assigned them.
     */
    private final boolean _force_browser_cookie_order = 
        SystemProperties.getInstance().useRecordedCookieOrder();
    
    
    /**
     * Per page, per transaction, the ordered extractors that remain active; list positions stand
     * for page and transaction indices.
     */
    private List<List<List<HttpExtractor>>> _active_extractors;

    //
    // Test case and page enumeration
    //

    @Override
    public void testCase(HTTPTestCase tc, int index)     
    {
        _cookie_analyzer.reset();
        _variable_scopes.clear();
        _unused_extractor_references.clear();
        _current_location = null;
        _testcase = tc;
        _tc_loop_page_start = 0;
        // Math.max keeps the end at 0 for a test case with no pages.
        _tc_loop_page_end = Math.max(0, _testcase.getCompositeSize() - 1);
        if(_testcase.isOverrideRestartPage()) {
            // The restart page is bounded by Utils.bind between 0 and the last page.
            _tc_loop_page_start = Utils.bind(
                0, _testcase.getRestartPageIndex(), _tc_loop_page_end);
        }
        if(_testcase.isOverrideRuntoPage()) {
            // The run-to page is bounded by Utils.bind between the loop start and the last page.
            _tc_loop_page_end = Utils.bind(
                _tc_loop_page_start, _testcase.getRuntoPageIndex(), _tc_loop_page_end);
        }
        _active_extractors = 
            new ArrayList<List<List<HttpExtractor>>>(_testcase.getNumberPages());
        // Outermost scope, for variables used before the loop starts; closed in testCaseCompleted.
        startLoop();
    }

    @Override
    public void testCaseCompleted(HTTPTestCase tc)     
    {
        // Pops the test-case scope opened in testCase; whether state is kept after the test case
        // decides between propagation and termination.
        endLoop(_testcase.isKeepUserStateAfterTestcase());
        // Runs after all scopes are closed, because terminations mark extractors for removal
        // first.
        assignExtractors();
    }

    @Override
    public void webPage(WebPage wp, int index) 
    {
        _webpage = wp;
        _webpage_index = index;
        // Reset so no cursor from the previous page is used before the first transaction of this
        // page.
        _current_location = null;

        /*
         * The start of the test case loop and a page that reloads its resources on refresh
         * each open a new variable scope.
         */
        if(_webpage_index == _tc_loop_page_start) {
            startLoop();
        }
        _page_has_refresh_loop = findPageRefreshLoop(wp);
        if(_page_has_refresh_loop) {
            // Pushed after any loop-start scope, so webPageCompleted pops it first and the stack
            // unwinds in reverse order.
            startLoop();
        }
        _cookie_analyzer.clearAssignments();
        _redirect_analyzer.reset();
        // The page's list is appended here, so its position matches _webpage_index only if every
        // page is enumerated in order.
        _active_extractors.add(new ArrayList<List<HttpExtractor>>(wp.getCompositeSize()));
    }
    
    @Override
    public void webPageCompleted(WebPage webpage) 
    {
        // The refresh scope always propagates its variables to the enclosing scope.
        if(_page_has_refresh_loop) {
            endLoop(true);
        }
        if(_webpage_index == _tc_loop_page_end) {
            // The test case loop scope propagates or terminates its variables according to the
            // keep-state-after-loop setting.
            endLoop(_testcase.isKeepUserStateAfterLoop());
        }
    }

    //
    // Transaction enumeration
    //

    @Override
    public void transaction(HttpTransaction txn, int index) 
    {
        _txn = txn;
        _txn_index = index;
        _current_location = new TransactionCursor(_webpage_index, _txn_index);
        // Dependencies are rebuilt for every transaction.
        _current_transaction_dependancy_indicies.clear();
        RequestDataSource request_source = txn.peekRequestDataSource();
        if(request_source != null) {
            // Request variables are recorded as usages before this transaction's extractors add
            // assignments, so the request never depends on its own extraction.
            foundVariableRequirements(
                DataSourceAnalyzer.findReferencedUserVariables(request_source));
            _cookie_analyzer.addDependencies(
                request_source, _current_transaction_dependancy_indicies);
        }
        if(_force_browser_cookie_order) {
            _cookie_analyzer.examineUsagesForDependencies(
                txn, _current_transaction_dependancy_indicies);
        }
        // Redirect dependencies are collected before this transaction's own redirect is recorded
        // at the end, which avoids a self-dependency.
        _redirect_analyzer.collectDependencies(txn, _current_transaction_dependancy_indicies);
        // Filters, then extractors, validators and post-processors all add usages and
        // dependencies.
        analyzeFilters();
        analyzeExtractors();
        analyzeActors(txn.getValidators());
        analyzePostProcessors();
        int[] dependancies;
        if(_current_transaction_dependancy_indicies.isEmpty()) {
            // The shared empty constant is used when nothing was found.
            dependancies = HttpTransaction.NO_DEPENDANCIES;
        }
        else {
            dependancies = ArrayUtils.toArray(_current_transaction_dependancy_indicies); 
        }
        txn.setPrerequisiteTransactionIndicies(dependancies);
        // Recorded last, so only later transactions on this page can depend on this redirect.
        _redirect_analyzer.examineNewRedirect(txn, index);
    }

    private void analyzeActors(ActorList<? extends Actor> actors) {
        // Null entries in the actor list are skipped.
        for(int i = actors.size() - 1; i >= 0; i--) {
            Actor a = actors.get(i);
            if(a != null) {
                markDependencies(a);
            }
        }
    }

    private void analyzeFilters() {
        HttpFilterList filters = _txn.getFilters();
        for(int i = filters.size() - 1; i >= 0; i--) {
            HttpFilter filter = filters.get(i);
            markDependencies(filter);

            // A filter's variable name counts as a usage of that variable.
            String name = filter.getVariableName();
            if(name != null) {
                foundVariableRequirement(name);
            }
            // A prerequisite ID of 0 means no explicit prerequisite.
            int prereq_transaction_id = filter.getPrerequisiteTransactionID();
            if(prereq_transaction_id != 0) {
                if(prereq_transaction_id == _txn.getTransactionId()) {
                    Debug.log.out(
                        "WebPage.prepareForTest() - TXN TCID:" + prereq_transaction_id + 
                        " appears to have dependancy on itself, ignoring");
                }
                else {
                    // Converts the test ID into an index on this page; a negative result means no
                    // such transaction and is ignored.
                    int int_id = _webpage.findTransactionIndexByTestId(prereq_transaction_id);
                    if(int_id >= 0) {
                        _current_transaction_dependancy_indicies.add(int_id);
                    }
                }
            }
        }
    }

    /**
     * Orders the transaction's extractors so that each extractor comes before any already placed
     * extractor that depends on a variable it assigns. Example: with [X reading v] placed, a new Y
     * assigning v is inserted before X, giving [Y, X]. The list is appended to the current page's
     * entry, so its position equals the transaction index only when transactions are enumerated in
     * order.
     */
    private List<HttpExtractor> computeExtractors() {
        HttpExtractorList extractors = _txn.getExtractors();
        int size = extractors.size();
        List<HttpExtractor> output = new ArrayList<HttpExtractor>(size);
        for(int i = 0; i < size; i++) {
            HttpExtractor new_extractor = extractors.get(i);
            Set<String> variable_names = new_extractor.getUserVariableNames();
            ListIterator<HttpExtractor> output_walker = output.listIterator();
            while(output_walker.hasNext()) {
                HttpExtractor old_extractor = output_walker.next();
                Set<String> old_extractor_variable_names = 
                    getExtractorVariableDependencies(old_extractor);
                if(! Collections.disjoint(
                    old_extractor_variable_names, variable_names)) 
                {
                    // Steps back so the add below inserts before the dependent extractor rather
                    // than after it.
                    output_walker.previous();
                    break;
                }
            }
            output_walker.add(new_extractor);
        }
        List<HttpExtractor> new_active_extractors = output;
        _active_extractors.get(_webpage_index).add(new_active_extractors);
        return new_active_extractors;
    }
    
    /**
     * Analyzes the list of extractors on a HTTP Transaction and records their user variable 
     * requirements and assignments.
     */
    private void analyzeExtractors() {
        // Works in dependency order, so an earlier extractor's assignment is recorded before a
        // later one's usage of that variable.
        List<HttpExtractor> org_extractors = computeExtractors();
        for(HttpExtractor extractor : org_extractors) {
            // Inputs are recorded before outputs, so an extractor reading and writing the same
            // variable depends on the earlier value.
            foundVariableRequirements(getExtractorVariableDependencies(extractor));
            markCookieDependencies(extractor);

            Set<String> assignments = extractor.getUserVariableNames();
            // An extractor that assigns no variables adds no assignment.
            if(assignments == null) {
                continue;
            }
            for(String name : assignments) {
                VariableTimeLine scope = getTimeLine(name);
                // Each assignment is stored with its extractor, so termination can later decide
                // whether that extractor is needed.
                scope.addAssignment(_current_location, extractor);
                if(DEBUG_DETECT_USAGES) {
                    Debug.log.out(
                        "UserVariableDependencyAnalyzer: SOURCE " + name + " on page: " + 
                        _webpage_index + ", txn: " + _txn_index + ", required=" + 
                        extractor.isRequired());
                }
            }
        }
    }

    private void analyzePostProcessors() {
        TransactionProcessorList tpl = _txn.getPostProcessors();
        // Walking from the end keeps removeProcessor(i) from shifting processors not yet visited.
        for(int i = tpl.size() - 1; i >= 0; i--) {

            // Existing clearance processors are dropped; configureTermination() adds them anew
            TransactionProcessor processor = tpl.get(i);
            if(processor instanceof UserVariableClearanceProcessor) {
                tpl.removeProcessor(i);
                continue;
            }

            markDependencies(processor);
            if(processor instanceof AbstractCookieProcessor) {
                // Cookie processors replay their cookie handling, so later transactions on this
                // page can depend on this one through changed cookie values.
                _cookie_analyzer.addCookieAssignments(
                    _txn, (AbstractCookieProcessor) processor, _txn_index);
            }
        }
    }

    /**
     * Pulls the dependant variables from the extractor, including user variables
     * references and explicit dependancies. Normally, these are combined in the return value.
     */
    private static Set<String> getExtractorVariableDependencies(HttpExtractor extractor) {
        Set<String> extractor_variable_names = getUserVariableDependencies(extractor);
        String extractor_source = extractor.getDependantVariable();
        if(extractor_source != null) {
            // getUserVariableDependencies may return the immutable empty set, so a fresh singleton
            // is used instead of adding to it; the returned set may be immutable.
            if(extractor_variable_names.isEmpty()) {
                extractor_variable_names = Collections.singleton(extractor_source);
            }
            else {
                extractor_variable_names.add(extractor_source);
            }
        }
        return extractor_variable_names;
    }
    
    /**
     * Pulls the user variables referenced anywhere in the actor's dependencies.
     */ 
    private static Set<String> getUserVariableDependencies(Actor actor) {
        // A raw set of DataSource objects; null or empty returns the shared immutable empty set.
        Set dependancies = actor.getDependencies();
        if(dependancies == null || dependancies.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> output = new HashSet<String>();
        for(Iterator i = dependancies.iterator(); i.hasNext();) {
            DataSource source = (DataSource) i.next();
            // Collects user variables referenced by each data source into one shared set.
            DataSourceAnalyzer.findReferencedUserVariables(source, output);
        }
        return output;
    }

    /**
     * Records the user variables and cookies the given actor depends on as requirements
     * of the current transaction.
     */
    private void markDependencies(Actor actor) {
        foundVariableRequirements(getUserVariableDependencies(actor));
        markCookieDependencies(actor);
    }


    private void markCookieDependencies(Actor actor) {
        // Each dependency source may read cookies, which ties this transaction to the transactions
        // that last changed them.
        Set dependancies = actor.getDependencies();
        
        if(dependancies != null && !dependancies.isEmpty()) {
            for(Iterator i = dependancies.iterator(); i.hasNext();) {
                DataSource source = (DataSource) i.next();
                _cookie_analyzer.addDependencies(
                    source, _current_transaction_dependancy_indicies);
            }
        }
    }


    private void foundVariableRequirements(Collection<String> variables) {
        for(String name : variables) {
            foundVariableRequirement(name);
        }
    }

    
    /**
     * Records a usage of the variable at the current location. If the variable was last assigned
     * on the same page by a different transaction, that transaction becomes a prerequisite.
     * Example: last assignment at (2, 1), usage at (2, 4), adds 1. An assignment at (1, 3) adds
     * nothing, since prerequisites are page-local indices.
     */
    private void foundVariableRequirement(String name) {
        VariableTimeLine scope = getTimeLine(name);
        if(DEBUG_DETECT_USAGES) {
            Debug.log.out(
                "UserVariableDependencyAnalyzer: USAGE " + name + " on page: " + 
                _webpage_index + ", txn: " + _txn_index);
        }

        // Despite its name, findLastRequirement returns the cursor of the most recent assignment.
        TransactionCursor latest_assignment_location = scope.findLastRequirement();
        if(latest_assignment_location != null && 
           latest_assignment_location.page_index == _webpage_index &&
           latest_assignment_location.txn_index != _txn_index)
       {
            _current_transaction_dependancy_indicies.add(latest_assignment_location.txn_index); 
        }
        scope.addRequirement(_current_location, _webpage);
    }

    /**
     * Looks up or creates the timeline in the innermost scope; a scope must be open, as testCase
     * ensures.
     */
    private VariableTimeLine getTimeLine(String name) {
        Map<String, VariableTimeLine> current_scope = _variable_scopes.peek();
        VariableTimeLine scope = current_scope.get(name);
        if(scope == null) {
            scope = new VariableTimeLine();
            current_scope.put(name, scope);
        }
        return scope;
    }


    /**
     * Drops tagged extractors whose value is never used before the next required reassignment,
     * then places a clearance post-processor at the removal point. Without cross-conversation
     * permission, the point must lie before the current location.
     */
    private void configureTermination(
        String variable, VariableTimeLine scope, boolean permit_cross_conversation) 
    {
        List<VariableAssignment> extractors = scope.removeUnnecessaryExtractors();
        markUnusedExtractorsForRemoval(variable, extractors);
        TransactionCursor termination_point = scope.getRemovalPoint();
        // The removal point may lie beyond the test case, for example at the synthetic next-page
        // cursor, so isValid is checked before the transaction is fetched.
        if(termination_point != null && termination_point.isValid(_testcase)) {
            if(permit_cross_conversation || termination_point.compareTo(_current_location) < 0) {
                UserVariableClearanceProcessor post_processor = 
                    new UserVariableClearanceProcessor(variable);
                // The tag identifies clearance processors added by this analyzer.
                post_processor.setTag(ACTOR_TAG);
                TransactionProcessorList post_processors = 
                    termination_point.getTransaction(_testcase).getPostProcessors();
                post_processors.addProcessor(post_processor);
            }
        }
    }


    /**
     * Usages and assignments of one variable in enumeration order, plus the latest position at
     * which the variable may be cleared.
     */
    static class VariableTimeLine
    {
        /**
         * References are appended without re-sorting, and the removal point becomes the later of
         * the two timelines.
         */
        void mergeScope(VariableTimeLine input) {
            _references.addAll(input._references);
            if(_removal_point == null) {
                _removal_point = input._removal_point;
            }
            else if(input._removal_point != null) {
                _removal_point = Utils.max(_removal_point, input._removal_point);
            }
        }

    
        /**
         * If a usage comes before any required assignment, the value carries over from an earlier
         * iteration. A synthetic usage at the loop end then keeps the variable alive until then. A
         * required assignment seen first leaves the timeline unchanged.
         */
        void markEndOfLoop(TransactionCursor end_of_loop) {
            for(VariableReference reference : _references) {
                if(reference instanceof VariableAssignment) {
                    VariableAssignment assignment = (VariableAssignment) reference;
                    if(assignment._extractor.isRequired()) {
                        return;
                    }
                    continue;
                }
                
                _references.add(new VariableReference(end_of_loop));
                if(_removal_point == null || _removal_point.compareTo(end_of_loop) < 0) {
                    _removal_point = end_of_loop;
                }
                // Returning right after the add keeps the for-each iterator from advancing over
                // the modified list.
                return;
            }
        }
    
        /**
         * Examines the list of subsequent usages from the current position and determines 
         * whether a usage comes before the next required assignment.
         */
        private boolean isValueRequiredAhead(List<VariableReference> tail) {
            // Non-required assignments are skipped; the first usage means true, and a required
            // assignment or the end of the list means false.
            for(VariableReference reference : tail) {
                if(reference instanceof VariableAssignment) {
                    VariableAssignment a = (VariableAssignment) reference;
                    if(a._extractor.isRequired()) {
                        return false;
                    }
                }
                else {
                    return true;
                }
            }
            return false;
        }
    
        /**
         * Removes and returns tagged assignments whose value is not used before the next required
         * assignment. Example: [A1 tagged, U, A2 required] keeps A1, while [A1 tagged, A2
         * required, U] removes it. Untagged extractors are never removed.
         */
        List<VariableAssignment> removeUnnecessaryExtractors() {
            List<VariableAssignment> removals = new LinkedList<VariableAssignment>();
            for(ListIterator<VariableReference> lw = _references.listIterator(); lw.hasNext();) {
                VariableReference reference = lw.next();
                if(!(reference instanceof VariableAssignment)) {
                    continue;
                }
                VariableAssignment assignment = (VariableAssignment) reference;
                if(assignment._extractor.getTag() == null) {
                    continue;
                }
                // The sublist view starts right after the current assignment and is used only
                // before lw.remove changes the list.
                List<VariableReference> tail = _references.subList(
                    lw.nextIndex(), _references.size());
                if(isValueRequiredAhead(tail)) {
                    continue;
                }
                lw.remove();
                removals.add(assignment);
            }
            return removals;
        }

        /**
         * Returns the latest usage after the final assignment, but only once a required assignment
         * has appeared earlier. Example: [A required, U1, U2] gives the later of U1 and U2. [A
         * required, U1, A] gives null, and so does [U1].
         */
        private TransactionCursor findLastRemovableUsage() {
            TransactionCursor usage = null;
            boolean required = false;
            for(VariableReference reference : _references) {
                if(reference instanceof VariableAssignment) {
                    VariableAssignment assignment = (VariableAssignment) reference;
                    usage = null;
                    if(assignment._extractor.isRequired()) {
                        required = true;
                    }
                }
                else if(required) {
                    if(usage == null) {
                        usage = reference._cursor;
                    }
                    else {
                        usage = Utils.max(usage, reference._cursor);
                    }
                }
            }
            return usage;
        }

        /**
         * The later of the last removable usage and the stored removal point; null when neither
         * exists.
         */
        public TransactionCursor getRemovalPoint() {
            TransactionCursor last_usage = findLastRemovableUsage();
            if(last_usage == null) {
                return _removal_point;
            }
            if(_removal_point == null) {
                return last_usage;
            }
            else {
                return Utils.max(last_usage, _removal_point);
            }
        }

        /**
         * Example: removal point (2, 5), page transaction index 3, new usage (2, 7) moves the
         * point to (3, 0).
         */
        public void addRequirement(TransactionCursor cursor, WebPage page) {
            _references.add(new VariableReference(cursor));

            /*
             * Moves the removal point forward to the new usage. If the previous removal point
             * is on the same page at or after the page transaction, the removal point becomes
             * the first transaction on the next page instead.
             */
            if(_removal_point == null) {
                _removal_point = cursor;
            }
            else if(_removal_point.compareTo(cursor) < 0) {
                if(_removal_point.page_index == cursor.page_index && 
                   _removal_point.txn_index >= page.findPageTransaction()) 
                {
                    _removal_point = new TransactionCursor(cursor.page_index + 1, 0);
                }
                else {
                    _removal_point = cursor;
                }
            }
        }

        /**
         * Scans backwards and returns the cursor of the most recent assignment, or null if the
         * variable was never assigned.
         */
        public TransactionCursor findLastRequirement() {
            for(ListIterator<VariableReference> lw = _references.listIterator(_references.size());
                lw.hasPrevious();)
            {
                VariableReference reference = lw.previous();
                if(reference instanceof VariableAssignment) {
                    return reference._cursor;
                }
            }
            return null;
        }

        public void addAssignment(TransactionCursor cursor, HttpExtractor extractor) {
            _references.add(new VariableAssignment(cursor, extractor));
        }

        /**
         * Null until the first usage; afterwards only moves later.
         */
        private TransactionCursor _removal_point = null;
        private final LinkedList<VariableReference> _references = 
            new LinkedList<VariableReference>();
    }
    
    /**
     * Extractors assigning at most one variable are removed from the active list right away. Those
     * assigning several are only recorded under this variable, because another of their variables
     * may still need them.
     */
    private void markUnusedExtractorsForRemoval(
        String variable, List<VariableAssignment> unused) 
    {
        for(VariableAssignment assignment : unused) {
            int predicted_sub_variables = assignment._extractor.getUserVariableNames().size();
            if(predicted_sub_variables <= 1) {
                TransactionCursor location = assignment._cursor;
                List<HttpExtractor> active_extractors = _active_extractors.
                    get(location.page_index).get(location.txn_index);
                // Removal uses the stored location, and equals on the extractor, to find the entry
                // in the page and transaction list.
                active_extractors.remove(assignment._extractor);
            }
            else {
                Collection<VariableAssignment> collection = _unused_extractor_references.get(
                    variable);
                if(collection == null) {
                    collection = new LinkedList<VariableAssignment>();
                    _unused_extractor_references.put(variable, collection);
                }
                collection.add(assignment);
            }
        }
    }

    /**
     * Returns true if the page/transaction/extractor combination has been removed by 
     * a call to removeUnnecessaryExtractors() on every relevant user variable.
     */
    private boolean isExtractorRemoved(
        int page, int txn, HttpExtractor extractor) 
    {
        // An extractor with no variables is never treated as removed.
        Set<String> variables = extractor.getUserVariableNames();
        if(variables.isEmpty()) {
            return false;
        }
        // Every assigned variable must have recorded this very extractor instance at this exact
        // page and transaction. Example: an extractor assigning v and w that is unused only for v
        // is kept.
        for(String variable : variables) {
           Collection<VariableAssignment> collection = 
               _unused_extractor_references.get(variable);
            if(collection == null) {
                return false;
            }
            boolean found = false;
            for(VariableAssignment assignment : collection) {
                if(assignment._extractor != extractor) {
                    continue;
                }
                TransactionCursor cursor = assignment._cursor;
                if(cursor.page_index == page && cursor.txn_index == txn) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs once per test case after all terminations; applies the pending multi-variable removals,
     * then installs each transaction's ordered extractor list as its active set.
     */
    private void assignExtractors() {
        HttpExtractor[] ANON = new HttpExtractor[0];
        for(ListIterator<List<List<HttpExtractor>>> pw = _active_extractors.listIterator();
            pw.hasNext();)
        {
            List<List<HttpExtractor>> page_extractors = pw.next();
            int page_index = pw.previousIndex();
            WebPage page = _testcase.getPage(page_index);
            for(ListIterator<List<HttpExtractor>> tw = page_extractors.listIterator(); tw.hasNext();) {
                List<HttpExtractor> txn_extractors = tw.next();
                int txn_index = tw.previousIndex();
                for(Iterator<HttpExtractor> ew = txn_extractors.iterator(); ew.hasNext();) {
                    HttpExtractor extractor = ew.next();
                    if(isExtractorRemoved(page_index, txn_index, extractor)) {
                        ew.remove();
                    }
                }
                // tw.previousIndex() is the same transaction index as txn_index.
                HttpTransaction txn = page.getTransaction(tw.previousIndex());
                HttpExtractorList set = txn.getExtractors();
                set.setActiveExtractors(txn_extractors.toArray(ANON));
            }
        }
    }

    /**
     * A reference that assigns the variable through an extractor; instanceof checks separate it
     * from plain usages.
     */
    static class VariableAssignment extends VariableReference
    {
        VariableAssignment(TransactionCursor cursor, HttpExtractor extractor) {
            super(cursor);
            _extractor = extractor;
        }

        public final HttpExtractor _extractor;
    }


    /**
     * A plain usage of a variable at a transaction position.
     */
    static class VariableReference
    {
        public VariableReference(TransactionCursor cursor) {
            _cursor = cursor;
        }

        public final TransactionCursor _cursor;
    }

    /**
     * Variable name to the multi-variable extractor assignments found unnecessary for that
     * variable; cleared in testCase.
     */
    private final Map<String, Collection<VariableAssignment>> _unused_extractor_references = 
        new HashMap<String, Collection<VariableAssignment>>();

    // DEBUGGING 

    public static boolean DEBUG_DETECT_USAGES = 
        DebugProperties.getDebugState("UserVariableDependencyAnalyzer.progress");
}
