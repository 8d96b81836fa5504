/*
 * Contract for deriving a display title from an HTTP transaction.
 */
package com.dalvinia.net.http.naming;

import com.dalvinia.net.http.HttpTransaction;

public interface HttpTitleExtractor {

    abstract public String extractTitle(HttpTransaction txn, boolean pageTitle);

}
