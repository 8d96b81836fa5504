/*
 * Rewires each recorded request so its authentication headers and Content-Length values are
 * produced at playback rather than replayed. transaction runs per transaction: it stores the
 * transaction in _txn, applies server then proxy credentials to the request headers, and then ties
 * every Content-Length header to the body. A type's existing credential headers are each bound to
 * a new AuthenticationDataSource. If the type has no header, one is inserted into the
 * partitionable header source instead. The insertion offset comes from the latest intercepted
 * transaction that carried that header, so the helpers that compute it depend on _txn being set
 * first.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.AuthenticationDataSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ByteLengthTransform;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public class AuthenticationApplicator extends TestCaseEnumerationAdapter {

    @Override
    public void transaction(HttpTransaction txn, int index) {
        // Must be assigned before applyAuthenticationHeaders runs, because getInsertionPoint and
        // findObjectiveIndexForHeader read the current request and its intercepted chain from this
        // field.
        _txn = txn;
        HttpRequestFieldFacade facade = new HttpRequestFieldFacade(txn);
        HeaderSetFacade hdrs = facade.getHeaderSet();
        applyAuthenticationHeaders(hdrs, HttpAuthenticationType.SERVER);
        applyAuthenticationHeaders(hdrs, HttpAuthenticationType.PROXY);

        FieldFacade body = facade.getBody();
        if (body != null) {
            //All Content-Length values will be the same, so they need to derived from
            //the same data source, apply to all Content-Length headers

            for (NameValueFieldFacade cl_field : hdrs.getHeadersById(HeaderID.CONTENT_LENGTH)) {
                // Each header gets its own TransformedDataSource, but all of them wrap the same
                // current body source through ByteLengthTransform, so every Content-Length follows
                // the body's byte length; REPLACE_ALL overrides whatever source the value had.
                cl_field.getValue().setSource(new TransformedDataSource<>(DataSourceInitializer.createAutomaticContext(), body.getCurrentSource(true), ByteLengthTransform.INSTANCE), false, DataSourceReplacementConflictHandler.REPLACE_ALL);
            }
        }
    }

    /**
     * Adds new participating data source to headers of the specified type to
     * hold authentication credentials. If a new header needs to be inserted
     * then the credential data source is inserted ahead of any auth request
     * header that is found in the chain of security intercepted transactions
     */
    private void applyAuthenticationHeaders(HeaderSetFacade facade, HttpAuthenticationType auth_type) {
        List<NameValueFieldFacade> auth_headers = facade.getHeadersById(auth_type.request_header);
        if (auth_headers.isEmpty()) {
            //no existing header for this type, need to insert one
            DataSource header_source = facade.getCurrentSource(false);
            // Searches everything referenced from the header set's source, so a credential source
            // inserted earlier for this type is found even though it has no parsed header yet.
            Collection<AuthenticationDataSource> existing_auths = DataSourceAnalyzer.findReferencedDataSourcesOfType(header_source, AuthenticationDataSource.class);
            //if we find an authentication data source for this type in the headers, return
            for (AuthenticationDataSource auth_source : existing_auths) {
                // Returning here keeps repeated passes from inserting a second credential header
                // of the same type.
                if (auth_source.getAuthenticationType() == auth_type) {
                    return;
                }
            }

            if (header_source instanceof PartitionableDataSource) {
                // A zero-length replacement at the computed offset is a pure insertion;
                // INSERT_BEFORE places the new source ahead of whatever already starts at that
                // offset.
                header_source = ((PartitionableDataSource) header_source).replaceRegion(
                        getInsertionPoint(auth_type.request_header), 0,
                        new AuthenticationDataSource(_source_init, auth_type), DataSourceReplacementConflictHandler.INSERT_BEFORE);
                facade.setSource(header_source, false, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
            } else {
                Debug.log.out("AuthenticationApplicator - unable to insert authentication header into source " + header_source);
            }
        } else {
            for (NameValueFieldFacade header : auth_headers) {
                try {
                    // REPLACE_COMPLETELY_OVERLAPPED swaps out the header value's source; a failure
                    // on one header is logged and the remaining headers are still processed.
                    header.setSource(new AuthenticationDataSource(_source_init, auth_type), false, DataSourceReplacementConflictHandler.REPLACE_COMPLETELY_OVERLAPPED);
                } catch (DataSourceReplacementException e) {
                    Debug.log.out("AuthenticationApplicator - unable to apply authentication header source", e);
                }
            }
        }
    }

    /**
     * Gets the insertion point within the active transaction header set for the
     * specified header
     */
    private int getInsertionPoint(HeaderID hdr_id) {
        HeaderSet hdrs = _txn.getRequest().getHeaders();
        // Precondition: the header is absent; applyAuthenticationHeaders only calls this on the
        // branch where no such header was found.
        if (hdrs.findHeaderByID(hdr_id) >= 0) {
            throw new IllegalArgumentException("trying to insert a header that already exists");
        }

        int target_header = findObjectiveIndexForHeader(hdr_id);
        // With no intercepted transaction carrying the header, the credential goes at offset 0,
        // ahead of all headers.
        if (target_header < 0) {
            return 0;
        }

        HeaderSetMap map = hdrs.getMap();
        int hdr_count = map.getNumberHeaders();
        // The index comes from another request's header set, so it can exceed this one's count;
        // for example, target 5 with 3 headers inserts at start(2)+length(2), right after the last
        // header.
        if (target_header >= hdr_count && hdr_count > 0) {
            int idx = hdr_count - 1;
            return map.getHeaderStartIndex(idx) + map.getHeaderLength(idx);
        } else {
            return map.getHeaderStartIndex(target_header);
        }
    }

    private int findObjectiveIndexForHeader(HeaderID id) {
        List<HttpTransaction> transactions = _txn.getInterceptedTransactions();
        if (transactions == null) {
            return -1;
        }

        // Walks backwards so the most recent intercepted request that has the header decides the
        // position.
        ListIterator<HttpTransaction> it = transactions.listIterator(transactions.size());
        while (it.hasPrevious()) {
            HttpTransaction txn = it.previous();
            HeaderSet hdrs = txn.getRequest().getHeaders();
            int index = hdrs.findHeaderByID(id);
            if (index >= 0) {
                return index;
            }
        }

        return -1;
    }
    private HttpTransaction _txn;
    /**
     * One context shared by every AuthenticationDataSource this instance creates, across all
     * transactions it visits.
     */
    private final DataSourceInitializer _source_init = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Authenticator);
}
