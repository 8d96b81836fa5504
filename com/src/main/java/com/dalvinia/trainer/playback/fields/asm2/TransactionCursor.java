/*
 * Immutable page-and-transaction position inside an HTTP test case, ordered page first and then
 * transaction. The constructor rejects negative indices, isValid checks the pair against a given
 * test case, and getTransaction resolves it there. The static getCursor finds the position of a
 * given transaction by letting a TransactionIterator scan for it.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Immutable Cursor
 *
 */
public final class TransactionCursor
    implements Comparable<TransactionCursor>
{
public final int page_index, txn_index;

public TransactionCursor(int page, int txn)
{
    // OR of two ints is negative exactly when either has its sign bit set, e.g. page=3, txn=-1
    // gives -1.
    if ((page | txn)< 0) {
        throw new IndexOutOfBoundsException("negative index, page=" + page + ", txn=" + txn);
    }
    page_index = page;
    txn_index = txn;
}

public boolean isValid(HTTPTestCase httptc) {
    assert this.page_index >=0 && 
        this.txn_index >= 0;
        
    if (page_index >= httptc.getNumberPages()) {
        return false;
    }
    if (txn_index >= httptc.getPage(page_index).getCompositeSize()) {
        return false;
    }
    return true;
}

public HttpTransaction getTransaction(HTTPTestCase httptc) {
    // No bounds check happens here; call isValid first with the same test case when the indices
    // may be stale.
    return httptc.getPage(this.page_index).getTransaction(this.txn_index);
}
    
   @Override
public int compareTo(TransactionCursor other) {

        // Both indices are non-negative, so the subtraction cannot overflow; (2,0) against (1,5)
        // gives 1 from the page difference alone.
        int delta = this.page_index - other.page_index;
        if (delta == 0) {
            delta= this.txn_index - other.txn_index;
        }
        return delta;
    }

    @Override
public boolean equals(Object oth) {
        if (! (oth instanceof TransactionCursor)) return false;

        TransactionCursor other = (TransactionCursor) oth;
        return this.page_index == other.page_index && this.txn_index == other.txn_index;

    }

    @Override
public int hashCode() {
        return Integer.rotateLeft(this.page_index, 10) ^ this.txn_index;
    }

    @Override
    public String toString() {
        return "Page "+this.page_index+", Transaction "+this.txn_index;
    }
    
    public static TransactionCursor getCursor(HTTPTestCase httptc, HttpTransaction txn) {
        TransactionIterator iterator = new TransactionIterator(
                httptc);
        // Throws IllegalArgumentException when the transaction is on no page of the test case.
        iterator.seek(txn);
        return iterator.getCursor();
    }
}
