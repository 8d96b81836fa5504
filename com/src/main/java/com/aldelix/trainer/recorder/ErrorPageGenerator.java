/*
 * Chooses a substitute HttpResponse for a failed request based on the kind of error. A refused
 * connection or an unresolved host gets a page loaded from a file named in SystemProperties, and
 * any other error gets a generic error response.
 */
package com.aldelix.trainer.recorder;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.channels.UnresolvedAddressException;

public class ErrorPageGenerator {

    public static HttpResponse generateResponsePage(com.aldelix.util.Error error) {
        HttpResponse response = null;
        try {
            //build an error page matching the failure
            if (error instanceof NetworkError) {
                NetworkError ne = (NetworkError) error;
                // The page is chosen from the wrapped exception, not from the error object itself.
                if (ne.getException() instanceof ConnectException) {
                    response = HttpResponseFactory.createWithFileContent(
                            SystemProperties.getInstance().getConnectionRefusedPage(), 0, ne.getDescription(), false);
                } else if (ne.getException() instanceof UnresolvedAddressException) {
                    response = HttpResponseFactory.createWithFileContent(
                            SystemProperties.getInstance().getUnknownHostPage(), 0, ne.getDescription(), false);
                } else {
                    response = HttpResponseFactory.createErrorResponse(error, 0, ne.getDescription());
                }
            } else {
                response = HttpResponseFactory.createErrorResponse(error, 0, error.getDescription());
            }
        } catch (IOException e) {
            Debug.log.out("ErrorPageGenerator.generateResponsePage()", e);
            response = HttpResponseFactory.createErrorResponse(error, 0, e.getMessage());
        }
        return response;
    }

}
