package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpTransaction;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Provides simultaneous access to the current {@link HttpTransaction} and a {@link TransactionCursor} representing its location.
 * 
 */
public interface TransactionSource
{
    /**
     * Returns the transaction at the position described by getCursor().
     */
    HttpTransaction getTransaction();

    TransactionCursor getCursor();

    URL getUrl() throws MalformedURLException;
}
