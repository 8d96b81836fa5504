package com.dalvinia.net.http;

import com.dalvinia.net.http.filter.HttpFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.ObservableList;

/**
 * Container class for a list of {@link HttpTransaction} objects
 */
public class HttpTransactionList implements Serializable
{
    /**
     * Adds the transaction at the end of the list
     */
    public void addTransaction(HttpTransaction txn)
    {
        // All changes go through the observable list so that listeners are notified; reads go
        // straight to the backing list.
        getObservableList().add(txn);
    }

    public void removeTransaction(HttpTransaction txn)
    {
        getObservableList().remove(txn);
    }

    public int size()
    {
        return _txns.size();
    }

    public HttpTransaction getTransaction(int n)
    {
        // An out-of-range index returns null instead of throwing.
        return (n < 0 || n >= size()) ? null
                                      : (HttpTransaction)_txns.get(n);
    }

    public void setTransaction(int n, HttpTransaction new_val)
    {
        getObservableList().set(n, new_val);
    }

    public ObservableList getObservableList()
    {
        if (_observable_list == null)
        {
            // Lazy instantiation... the field is transient and is null after deserialization
            _observable_list = new ObservableList(_txns);
        }
        return _observable_list;
    }

    /**
     * Creates the observable list if needed, then re-sets the transaction so that listeners
     * are notified.
     */
    public void updateTransaction(HttpTransaction txn)
    {
        // We need to force an update of the observable list because
        // it doesn't know the contents of the list have changed...
        getObservableList();
        synchronized (_observable_list)
        {
            final int index = _observable_list.indexOf(txn);
            if (index >= 0)
                _observable_list.set(index, txn);
        }
    }


    /**
     * Adds a filter to each of the transaction in the list.
     */
    public void applyFilter(HttpFilter filter)
    {
        final int size = size();
        for (int n = 0; n < size; n++)
            getTransaction(n).getFilters().addFilter(filter);
    }


    /**
     * Removes all of the transactions in the list
     */
    public void clear()
    {
        getObservableList().clear();
    }


    /**
     * Clones the list itself but does not clone the individual transactions.
     */
    public HttpTransactionList cloneList()
    {
        final HttpTransactionList clone = new HttpTransactionList();
        for (int n = 0; n < size(); n++)
            clone.addTransaction(getTransaction(n));
        return clone;
    }


    /**
     * Matches by identity, unlike updateTransaction and removeTransaction, which use equals().
     */
    public int findTransaction(HttpTransaction txn)
    {
        final int size = _txns.size();
        for (int current_index = 0; current_index < size; current_index++)
        {
            if (_txns.get(current_index) == txn)
                return current_index;
        }
        return -1;
    }


    private List _txns = new ArrayList();
    private transient ObservableList _observable_list;
    static final long serialVersionUID = 8314888055621704274L;
}
