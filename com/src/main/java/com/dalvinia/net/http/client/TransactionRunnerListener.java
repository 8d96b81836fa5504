/*
 * Notified when a TransactionRunner ends its list, either by running it through or by being
 * stopped.
 */
package com.dalvinia.net.http.client;

public interface TransactionRunnerListener
{
    void transactionRunnerFinished();
}
