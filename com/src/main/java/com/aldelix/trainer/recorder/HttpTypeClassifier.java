package com.aldelix.trainer.recorder;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

import java.net.HttpURLConnection;

/**
 * Determines whether a http response is an error or not
 */
public class HttpTypeClassifier {

    public static boolean isHttpError(HttpTransaction trx) {
        return isHttpError(trx.getResponse());
    }

    public static boolean isHttpError(HttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();
        // 401 is checked before the >= 400 range so authentication challenges pass as non-errors.
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            //an authentication challenge is not treated as an error
            return false;
        } else if (statusCode == 0) {
            //host was not reachable, pass through an internal server error
            return true;
        } else if (statusCode >= 400) {
            return true;
        } else {
            //all other response codes are ok
            return false;
        }
    }

    public static int getResponseType(HttpTransaction trx) {
        HttpResponse res = trx.getResponse();
        return getResponseType(res);
    }

    /**
     * Maps a status code to its class base, e.g. 302 becomes 300. Codes below 100 and from 599 up
     * give -1.
     */
    public static int getResponseType(HttpResponse res) {
        int statusCode = res.getStatusLine().getStatusCode();
        if (statusCode >= 100 && statusCode < HttpURLConnection.HTTP_OK) {
            //100 response
            return 100;
        }
        if (statusCode >= HttpURLConnection.HTTP_OK && statusCode < HttpURLConnection.HTTP_MULT_CHOICE) {
            //200 response
            return 200;
        }
        if (statusCode >= HttpURLConnection.HTTP_MULT_CHOICE && statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
            //300 response
            return 300;
        }
        if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST && statusCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
            //400 response
            return 400;
        }
        if (statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR && statusCode < 599) {
            //500 response
            return 500;
        }
        return -1;
    }
}
