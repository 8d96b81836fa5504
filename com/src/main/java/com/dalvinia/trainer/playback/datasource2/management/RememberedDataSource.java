/*
 * Captures a transaction's request data source at construction, so restore can put it back after
 * another source has been set. RemoveDataSourceCommand builds one just before each replacement.
 */
package com.dalvinia.trainer.playback.datasource2.management;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

public class RememberedDataSource {
    private final HttpTransaction _txn;
    private final RequestDataSource _datasource;
    
    public RememberedDataSource(HttpTransaction txn) {
        _txn = txn;
        _datasource = txn.getRequestDataSource();
    }
    
    public void restore() {
        _txn.setRequestDataSource(_datasource);
    }
}
