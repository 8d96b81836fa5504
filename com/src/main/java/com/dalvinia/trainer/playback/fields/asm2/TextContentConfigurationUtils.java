/*
 * Decides whether a response's Content-Type header fully matches a regex. Compiled patterns are
 * cached by their source text, and the underscore variant also caches results per response.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextContentConfigurationUtils {

    /**
     * A simple way to decide if HTTP transactions can be searched for the values used in fields.
     */
    public static final String LIKELY_NON_TEXT_CONTENT_TYPES = "image/.*";

    /**
     * Memoizes results per response in a weak map, so an entry is dropped once the response is no
     * longer reachable elsewhere. Repeated calls with the same pattern and response skip the
     * header lookup.
     */
    public static boolean doesContentTypeMatch_(String content_type_pattern, AssignmentSource request_source) {
        Map<String,Boolean> table = CONTENT_TYPE_VALIDITY_TABLE.get(request_source.getResponse());
        if(table == null) {
            table = new HashMap<String,Boolean>();
            CONTENT_TYPE_VALIDITY_TABLE.put(request_source.getResponse(), table);
        }
        Boolean valid = table.get(content_type_pattern);
        if(valid != null) {
            return valid;
        }
        valid = doesContentTypeMatch(content_type_pattern, request_source);
        Boolean wrapped_valid = new Boolean(valid);
        table.put(content_type_pattern, wrapped_valid);
        return wrapped_valid;
    }

    public static boolean doesContentTypeMatch(String content_type_pattern, AssignmentSource request_source) {
        // Compiled patterns are kept for the life of the process, keyed by pattern text.
        Pattern pattern = PATTERN_TABLE.get(content_type_pattern);
        if(pattern == null) {
            pattern = Pattern.compile(content_type_pattern);
            PATTERN_TABLE.put(content_type_pattern, pattern);
        }

        String content_type = request_source.getResponse().getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
        // A response without a Content-Type header never matches.
        if(content_type == null) return false;

        Matcher m = pattern.matcher(content_type);

        // The whole header value must match, so "text/html" fails against "text/html;
        // charset=UTF-8" while "text/html.*" matches it.
        return m.matches();
    }

    private static final Map<HttpResponse, Map<String,Boolean>> CONTENT_TYPE_VALIDITY_TABLE = Collections.synchronizedMap(new WeakHashMap<HttpResponse, Map<String,Boolean>>());
    private static final Map<String,Pattern> PATTERN_TABLE = Collections.synchronizedMap(new HashMap<String,Pattern>());
}
