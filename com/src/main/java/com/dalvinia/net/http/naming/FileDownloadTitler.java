/*
 * Takes a title from the filename detail of the response's Content-Disposition header. It returns
 * null when the transaction has no response, the response has no headers, or that header is
 * absent.
 */
package com.dalvinia.net.http.naming;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;

public class FileDownloadTitler implements HttpTitleExtractor {
    @Override
    public String extractTitle(HttpTransaction txn, boolean pageTitle) {
        HttpResponse response = txn.getResponse();
        if(response == null) {
            // Null signals that there is no title, so HttpTitleExtractors moves on to its next
            // extractor.
            return null;
        }

        HeaderSet headerSet = response.getHeaders();
        if(headerSet == null) {
            return null;
        }

        HeaderValueAttributesMap headerValueMap = headerSet.getHeaderValueMap(HeaderID.CONTENT_DISPOSITION);
        if (headerValueMap == null) {
            return null;
        } else {
            return headerValueMap.getDetailValue("filename");
        }
    }
}
