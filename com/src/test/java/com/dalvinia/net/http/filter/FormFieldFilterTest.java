/*
 * Builds a form POST, registers a filter that ties the posted field pass to the user variable
 * password, and checks that filtering the request with a state holding that variable swaps in the
 * variable's value.
 */
package com.dalvinia.net.http.filter;

import static org.junit.Assert.assertEquals;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;

import org.junit.Test;

/**
 * A posted form field found by its name gets the value of the user variable when the request is
 * sent.
 */
public class FormFieldFilterTest
{
    @Test
    public void fieldFoundByNameIsReplaced() throws Exception
    {
        // Content-Length 17 is the byte count of user=abc&pass=def; the expected body after
        // replacement, user=abc&pass=xyz, is also 17 bytes.
        HttpRequest request = HttpRequestFactory.create("POST /login HTTP/1.1",
            new String[] { "Host: 127.0.0.1", "Content-Type: application/x-www-form-urlencoded", "Content-Length: 17" },
            "user=abc&pass=def".getBytes());
        HttpFilterList filters = new HttpTransaction().getFilters();
        filters.addFilter(new FormFieldFilter(-1, "pass", "password", 10));
        UserState state = new UserState();
        state.setVariable("password", "xyz".getBytes());

        HttpRequest sent = HttpRequestFactory.filterRequest(request, filters, state);
        assertEquals("user=abc&pass=xyz", new String(sent.getBody().peekBytes(), 0, sent.getBody().getLength()));
    }
}
