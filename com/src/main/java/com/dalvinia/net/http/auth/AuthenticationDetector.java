package com.dalvinia.net.http.auth;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.net.http.io.RedirectInterceptor;
import com.dalvinia.trainer.playback.fields.asm2.TransactionCursor;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

/**
 * Tool for detecting the most simple authentication scenarios: requests for an authentication challenge followed by the response to the original request including credentials.
 */
abstract class AuthenticationDetector extends TokenAnalyzer {

    /**
     * Cursor over the test case; each call to findSuccessors starts from its current transaction.
     */
    protected final TransactionIterator _iterator;
    final boolean _upgrade_41_testcase;

    /**
     * Creates a new authentication detector for the specified Testcase.
     * @param testcase The testcase to detect
     * @param upgrade_41_testcase true to accept the transaction directly following an
     * authentication challenge on the same page as its successor
     */
    public AuthenticationDetector(HTTPTestCase testcase, boolean upgrade_41_testcase) {
        _iterator = new TransactionIterator(testcase);
        _upgrade_41_testcase = upgrade_41_testcase;
    }

    public void run() {
        _iterator.seekToBeginningOfTestcase();
        while (_iterator.next()) {
            findSuccessors();
        }
    }

    protected HTTPTestCase getTestcase() {
        return _iterator.getTestcase();
    }

    /**
     * Picks the first authentication type whose challenge status code equals the response status,
     * or null if none matches.
     */
    protected static HttpAuthenticationType getAuthTypeRequested(HttpResponse request_auth) {
        int status_code = request_auth.getStatusLine().getStatusCode();
        for (HttpAuthenticationType type : AUTHTYPES) {
            if (type.response_status_code == status_code) {
                return type;
            }
        }
        return null;
    }

    /**
     * Builds a matcher for the transaction expected to follow txn, or null if txn does not start
     * or continue a recognised chain.
     */
    private ChainMatcher getFollowupMatcher(HttpTransaction txn, ChainMatcher ancestor_matcher, TransactionCursor txn_cursor) {
        List<HttpTransaction> intercepted = txn.getInterceptedTransactions();
        if (intercepted != null && !intercepted.isEmpty()) {
            //enumerate the intercepted transactions and identify if they are
            //themselves following a possible auth chain
            Iterator<HttpTransaction> it = intercepted.iterator();
            // Intercepted transactions get no cursor, so the same-page shortcut of upgraded test
            // cases never applies inside them.
            ChainMatcher matcher = getFollowupMatcher(it.next(), ancestor_matcher, null);
            while (it.hasNext()) {
                HttpTransaction next_txn = it.next();
                // Each intercepted step must follow the previous one; any gap discards the whole
                // chain.
                if (matcher == null || !matcher.isSuccessor(next_txn, null)) {
                    //the chain appears to contain a transaction that is not dependent on the previous - possibly the result
                    //of decomposition from a future version?
                    Debug.log.out("AuthenticationDetector.getFollowMatcher() - discovered intercept that appears to not belong within the current transaction chain - possibly chained by a future version of Load Tester?");
                    return null;
                }
                matcher = getFollowupMatcher(next_txn, matcher, null);
            }
            return matcher;
        }
        
        // The classifier yields status classes, so this covers 4xx challenges, 2xx CONNECT tunnels
        // and 3xx redirects.
        switch (HttpTypeClassifier.getResponseType(txn)) {
            case 400: {
                //check for an authentication challenge
                ChainMatcher matcher = getAuthenticationMatcher(txn, ancestor_matcher, txn_cursor);
                if (matcher != null) {
                    return matcher;
                }
                break;
            }
            case 200: {
                return getConnectMatcher(txn);
            }
            case 300: {
                return getRedirectMatcher(txn, ancestor_matcher);
            }
        }

        return null;
    }

    static boolean hasEmptyBody(HttpMessage msg) {
        MessageBody body = msg.getBody();
        return (body == null || body.getLength() == 0);
    }

    private ChainMatcher getAuthenticationMatcher(final HttpTransaction challenge_txn, final ChainMatcher ancestor_matcher, TransactionCursor challengeCursor) {
        HttpResponse request_auth = challenge_txn.getResponse();
        final HttpAuthenticationType type = getAuthTypeRequested(request_auth);
        if (type == null) {
            return null;
        }

        final TokenAnalyzer.ResponseTokenSet challenge_tokens = getResponseTokens(challenge_txn, type);
        // A challenge with no challenge tokens gives nothing to check a response against, so no
        // chain is formed.
        if (challenge_tokens.isEmpty()) {
            return null;
        }

        // Tokens the challenged request already carried are subtracted later so only the newly
        // added credentials are judged.
        final TokenAnalyzer.RequestTokenSet existing_req_tokens = getRequestTokens(challenge_txn, type);

        return new ChainMatcher() {

            public boolean isSuccessor(HttpTransaction candidate_txn, TransactionCursor cursor) {
                HttpRequest challenge_request = challenge_txn.getRequest();
                HttpRequest candidate_request = candidate_txn.getRequest();
                // A successor must repeat the same request line, Host and scheme as the challenged
                // request.
                if (!StartLine.isEqual(challenge_request.getRequestLine(), candidate_request.getRequestLine())) {
                    return false;
                }
                if (!areHeadersEqual(challenge_request, candidate_request, HeaderID.HOST)) {
                    return false;
                }
                if (challenge_txn.isSecure() != candidate_txn.isSecure()) {
                    return false;
                }

                if (_upgrade_41_testcase &&
                    (challengeCursor != null) && (cursor != null) &&
                    (challengeCursor.page_index == cursor.page_index)) {
                    // For upgraded test cases, the transaction directly after the challenge on the
                    // same page is taken as the successor without token checks.
                    if ((cursor.txn_index - challengeCursor.txn_index) == 1) {
                        return true;
                    }
                }

                TokenAnalyzer.RequestTokenSet candidate_request_tokens = getRequestTokens(candidate_txn, type);
                TokenAnalyzer.RequestTokenSet delta_request_tokens = candidate_request_tokens.without(existing_req_tokens);
                if (!delta_request_tokens.isValidResponseTo(challenge_tokens)) {
                    return false;
                }

                int candidate_status_code = candidate_txn.getResponse().getStatusLine().getStatusCode();
                // Same status and unchanged auth headers means the retry carried nothing new, so
                // it cannot answer the challenge.
                if (challenge_txn.getResponse().getStatusLine().getStatusCode() == candidate_status_code &&
                        areHeadersEqual(challenge_request, candidate_request, type.request_header)) {
                    //lame authentication response that includes same headers as original - must include new content!
                    return false;
                }

                //if we get this far, the auth challenge request should completely match the bodies. If bodies aren't the same
                //the test case must have been retrained (in which case the chain will be broken), same bodies should be found
                //at the core of the chain any slight deviation here indicates a false follow-up match
                HttpTransaction method_request = getCoreRequest();
                if (method_request != null) {
                    if (!isEquivilent(method_request.getRequest().getBody(), candidate_request.getBody())) {
                        //may be a two stage auth - initial NTLM request handshake
                        if (!delta_request_tokens.isEmpty() && candidate_status_code == type.response_status_code) {
                            if (AuthenticationDetector.hasEmptyBody(candidate_request)) {
                                return true;
                            }
                        }
                        return false;
                    }
                }

                return true;
            }

            private boolean isEquivilent(MessageBody body1, MessageBody body2) {
                byte[] bytes1 = null;
                byte[] bytes2 = null;
                if (body1 != null) {
                    bytes1 = body1.peekBytes();
                }
                if (body2 != null) {
                    bytes2 = body2.peekBytes();
                }
                int len1 = 0;
                int len2 = 0;
                // A body without bytes compares as zero-length, so a null body equals an empty
                // one.
                if (bytes1 == null) {
                    bytes1 = ByteArrayUtils.EMPTY_DATA;
                } else {
                    len1 = body1.getLength();
                }
                if (bytes2 == null) {
                    bytes2 = ByteArrayUtils.EMPTY_DATA;
                } else {
                    len2 = body2.getLength();
                }
                return ByteArrayUtils.equals(bytes1, 0, len1, bytes2, 0, len2);
            }

            public HttpTransaction getCoreRequest() {
                HttpTransaction base_request;
                if (ancestor_matcher == null) {
                    //no ancestor in the chain
                    base_request = null;
                } else {
                    base_request = ancestor_matcher.getCoreRequest();
                }
                if (base_request == null) {
                    // No tokens before the challenge marks the first step, so the challenged
                    // request is the core.
                    if (existing_req_tokens.isEmpty()) {
                        //very first auth - the core is the auth challenge
                        base_request = challenge_txn;
                    } else {
                        if (AuthenticationDetector.hasEmptyBody(challenge_txn.getRequest())) {
                            //might be preceded by requests subsequent to the core that are processed
                            //out of order - if they're empty, we can detect them at the top of the chain
                            //with no confusion
                            base_request = null;
                        } else {
                            base_request = challenge_txn;
                        }
                    }
                }
                return base_request;
            }
        };
    }

    private static ChainMatcher getConnectMatcher(HttpTransaction connect_txn) {
        final RequestLine request_line = connect_txn.getRequest().getRequestLine();
        if (!HttpRequestMethod.CONNECT.equals(request_line.getMethod())) {
            return null;
        }
        // For CONNECT, the URL holds host:port, which is compared to the successor's Host-derived
        // host:port.
        final String destination = request_line.getUrlString(); //pre-parsed as host:port
        return new ChainMatcher() {

            public boolean isSuccessor(HttpTransaction candidate_txn, TransactionCursor cursor) {
                HttpRequest request = candidate_txn.getRequest();
                String target = request.getHeaders().getHostPort(candidate_txn.isSecure());
                if (!destination.equals(target)) {
                    return false;
                }
                //make sure the candidate is not also a CONNECT request
                if (HttpRequestMethod.CONNECT.equals(request.getRequestLine().getMethod())) {
                    return false;
                }
                return true;
            }

            public HttpTransaction getCoreRequest() {
                //connect transaction never part of the recorded test case
                return null;
            }
        };
    }

    private static ChainMatcher getRedirectMatcher(final HttpTransaction redir_txn, final ChainMatcher ancestor_matcher) {
        if (!SystemProperties.getInstance().getDynamicRedirectSupport()) {
            //only want a dynamic redirect if the property is set
            return null;
        }
        if (!RedirectInterceptor.canHandleAsDynamicRedirect(redir_txn.getResponse())) {
            return null;
        }
        ByteBuffer location = RedirectInterceptor.getSanitizedLocation(redir_txn.getResponse().getHeaders());
        if (location == null) {
            return null;
        }
        String url_str = HttpConstants.getDefaultHeaderCharset().decode(location.asReadOnlyBuffer()).toString();
        //possible relative URL, so resolve against request URL
        try {
            // Location may be relative, so it is resolved against the redirecting request's full
            // URL before comparison.
            URL base = new URL(redir_txn.getRequest().getFullURL(redir_txn.isSecure()));
            url_str = (new URL(base, url_str)).toExternalForm();
        } catch (MalformedURLException e) {
            Debug.log.out("AuthenticationDetector.getRedirectMatcher - unable to resolve relative URL", e);
            return null;
        }
        final String location_url = url_str;
        return new ChainMatcher() {

            public boolean isSuccessor(HttpTransaction candidate_txn, TransactionCursor cursor) {
                String full_url = candidate_txn.getRequest().getFullURL(candidate_txn.isSecure());
                if (!location_url.equals(full_url)) {
                    return false;
                }
                //should always be a GET for redirect processing
                return (candidate_txn.getRequest().getRequestLine().getMethod() == HttpRequestMethod.GET);
            }

            public HttpTransaction getCoreRequest() {
                HttpTransaction txn = null;
                if (ancestor_matcher != null) {
                    // Defers to the earliest core in the chain and falls back to this redirect
                    // only when the ancestors give none.
                    txn = ancestor_matcher.getCoreRequest();
                }
                if (txn == null) {
                    txn = redir_txn;
                }
                return txn;
            }
        };
    }

    /**
     * Finds successors of the current transaction based on authentication
     * mechanisms if possible.
     * @return true if successors have been found
     */
    protected boolean findSuccessors() {
        ChainMatcher matcher = null;
        boolean have_matches = false;
        HttpTransaction txn = _iterator.getTransaction();
        // A separate iterator scans ahead so the outer iterator of run stays on the chain's head.
        TransactionIterator it = new TransactionIterator(_iterator);
        TransactionCursor txn_cursor = _iterator.getCursor();
        //while we can find a followup request matcher based on the current tail of the chain...
        while (null != (matcher = getFollowupMatcher(txn, matcher, txn_cursor))) {
            txn = null;
            //iterate through the following transactions looking for a match
            while (it.next()) {
                HttpTransaction match_candidate = it.getTransaction();
                // A candidate that wraps intercepted transactions is matched by its first
                // intercepted one, and gets no cursor.
                txn_cursor = null;
                List<HttpTransaction> intercepted = match_candidate.getInterceptedTransactions();
                if (intercepted != null && !intercepted.isEmpty()) {
                    match_candidate = intercepted.get(0);
                } else {
                    txn_cursor = it.getCursor();
                }
                if (matcher.isSuccessor(match_candidate, txn_cursor)) {
                    txn = match_candidate;
                    have_matches = true;
                    break;
                }
            }
            if (txn == null) {
                return have_matches;
            } else if (!shouldFindAnotherSuccessor(it, matcher.getCoreRequest())) {
                return have_matches;
            }
        }
        return have_matches;
    }

    /**
     * Invoked when a successor has been found for the current chain.
     * @param it iterator positioned at the successor that was found
     * @param core_request the core request of the chain, may be null
     * @return true to continue looking for further successors in the chain
     */
    protected abstract boolean shouldFindAnotherSuccessor(TransactionIterator it, HttpTransaction core_request);

    /**
     * Compares every occurrence of the header in order by value bytes; both messages must hold the
     * same number of them, and absent in both counts as equal.
     */
    static boolean areHeadersEqual(HttpMessage msg1, HttpMessage msg2, HeaderID id) {
        HeaderSet hdrs1 = msg1.getHeaders();
        HeaderSet hdrs2 = msg2.getHeaders();
        int hdr_index1 = hdrs1.findHeaderByID(id);
        int hdr_index2 = hdrs2.findHeaderByID(id);
        while (hdr_index1 >= 0) {
            if (hdr_index2 < 0) {
                return false;
            }
            if (!ByteArrayUtils.equals(hdrs1.peekBytes(), hdrs1.getHeaderValueStart(hdr_index1), hdrs1.getHeaderValueLength(hdr_index1),
                    hdrs2.peekBytes(), hdrs2.getHeaderValueStart(hdr_index2), hdrs2.getHeaderValueLength(hdr_index2))) {
                return false;
            }

            hdr_index1 = hdrs1.findHeaderByID(id, hdr_index1);
            hdr_index2 = hdrs2.findHeaderByID(id, hdr_index2);
        }

        return (hdr_index2 < 0);
    }
    protected static final HttpAuthenticationType[] AUTHTYPES = HttpAuthenticationType.values();

    private interface ChainMatcher {

        public boolean isSuccessor(HttpTransaction txn, TransactionCursor cursor);

        /**
         * Returns the transaction that represents the core of the current authentication chain.
         * @return the core transaction, or null if no recorded transaction forms the core
         */
        public HttpTransaction getCoreRequest();
    }
}
