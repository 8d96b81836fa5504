/*
 * Walks the transactions of an HTTP test case page by page, holding a page index, a transaction
 * index and a removal status. A fresh iterator sits before the first transaction (page 0, index
 * -1), so the first next() lands on (0,0). remove() deletes the current transaction, or its whole
 * page when it is the page's only one, and sets the status; until the iterator moves again,
 * getCursor and getTransaction throw, while next() and previous() resume from the neighbours of
 * the removed item.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.model.iComposite;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Iterates through a {@link HTTPTestCase TestCase's}  {@link HttpTransaction HttpTransactions}.
 * Allows removing or seeking to arbitrary positions in the transaction sequence.
 * 
 */

public class TransactionIterator
        extends BaseTransactionSource
{

    public TransactionIterator(HTTPTestCase httptc)
    {
        if (httptc == null)
        {
            throw new NullPointerException("testcase");
        }
        this._testcase = httptc;
    }

    /**
     * The status is copied too, so a copy taken right after remove() is also in the removed state.
     */
    public TransactionIterator(TransactionIterator other)
    {
        this._testcase = other._testcase;
        this._page_index = other._page_index;
        this._transaction_index = other._transaction_index;
        this._status = other._status;
    }

    /*
     * Override the default cursor implementation: getCursor() will throw an exception if the underlying transaction has been removed.
     */
    @Override
    public TransactionCursor getCursor()
    {
        if (_status != null)
        {
            throw new IllegalStateException("transaction removed");
        }
        return new TransactionCursor(_page_index, _transaction_index);
    }

    public HTTPTestCase getTestcase()
    {
        return this._testcase;
    }

    public WebPage getPage()
    {
        if (_status == ModificationStatus.PAGE_REMOVED)
        {
            throw new IllegalStateException("page removed");
        }
        // After a page removal the index points at the following page or past the end, hence the
        // check above.
        return _testcase.getWebPages().get(_page_index);
    }

    @Override
    public HttpTransaction getTransaction()
    {
        if (_status != null)
        {
            throw new IllegalStateException("transaction removed");
        }
        return this.getPage().getTransactions().get(_transaction_index);
    }

    public void seek(TransactionCursor cursor)
    {
        _page_index = cursor.page_index;
        _transaction_index = cursor.txn_index;
        _status = null;
    }

    public void seek(TransactionIterator other)
    {
        if (other == this)
        {
            return;
        }
        // Reference comparison: both iterators must work on the same test case object.
        if (other._testcase != this._testcase)
        {
            throw new IllegalArgumentException("Incompatible testcase");
        }
        this._page_index = other._page_index;
        this._transaction_index = other._transaction_index;
        this._status = other._status;
    }

    public void seek(HttpTransaction transaction)
    {
        // Cleared first because getPage() throws while a page removal is pending.
        _status = null;

        _page_index = -1;
        // Linear scan from the first page; the first page whose indexOf finds the transaction
        // wins, and on failure the page index is left past the last page.
        while (true)
        {
            _page_index++;
            if (_page_index >= _testcase.getCompositeSize())
            {
                throw new IllegalArgumentException("Transaction not present in testcase");
            }

            _transaction_index = this.getPage().indexOf(transaction);
            if (_transaction_index >= 0)
            {
                break;
            }
        }
    }

    /**
     * Find a transaction with a matching test id
     * 
     * @param txn_id The test id of a transaction.
     */
    public void seekByTestId(int txn_id)
    {
        _status = null;

        _page_index = -1;
        while (true)
        {
            _page_index++;
            if (_page_index >= _testcase.getCompositeSize())
            {
                throw new IllegalArgumentException("Transaction not present in testcase");
            }
            _transaction_index = this.getPage().findTransactionIndexByTestId(txn_id);
            if (_transaction_index >= 0)
            {
                break;
            }
        }
    }

    public void seekToBeginningOfTestcase()
    {
        _page_index = 0;
        // -1 places the iterator before the first transaction, so next() returns it.
        _transaction_index = -1;
        _status = null;
    }

    public void seekToEndOfTestcase()
    {
        // One page past the end: next() returns false at once, while previous() steps back onto
        // the last transaction of the last page.
        _page_index = _testcase.getCompositeSize();
        _transaction_index = -1;
        _status = null;
    }

    /**
     * @return The {@link iComposite} that was removed. Note this may be a {@link HttpTransaction} or {@link WebPage}
     */
    public iComposite remove()
    {
        if (_status != null)
        {
            throw new IllegalStateException(_status.name());
        }

        iComposite result;
        WebPage page = this.getPage();
        if ((_transaction_index == 0) && (page.getCompositeSize() == 1))
        {
            // At the only transaction on the page, remove the page.
            if (_page_index > 0)
            {
                // Migrate the delay from the page about to be removed to the previous one.
                long offset_delay = page.getTimeDelay();
                WebPage prevPage = _testcase.getPage(_page_index - 1);
                prevPage.setTimeDelay(prevPage.getTimeDelay() + offset_delay);
                _testcase.adjustStopTime(offset_delay);
            }
            // When the removed page is the first one there is no previous page, so its delay is
            // not migrated.
            _testcase.remove(_page_index);
            _status = ModificationStatus.PAGE_REMOVED;
            result = page;
        }
        else
        {
            // Later transactions on the page shift down one index, which next() offsets by
            // stepping back before it advances.
            result = page.remove(_transaction_index);
            _status = ModificationStatus.TRANSACTION_REMOVED;
        }
        return result;
    }

    /**
     * @return The {@link iComposite} that was removed. Note this may be a {@link HttpTransaction} or {@link WebPage}
     */
    public iComposite remove(TransactionCursor test_cursor)
    {
        if (_status != null)
        {
            throw new IllegalStateException(_status.name());
        }

        // The iterator must be on a transaction: at the before-first index -1 the
        // TransactionCursor constructor throws IndexOutOfBoundsException.
        TransactionCursor old_cursor = getCursor();
        if (test_cursor.equals(old_cursor))
        {
            return remove();
        }

        TransactionCursor cursor_to_restore = old_cursor;

        this.seek(test_cursor);
        iComposite result = remove();

        // A removal after the current position shifts nothing before it, so the old cursor is
        // restored unchanged.
        if (test_cursor.compareTo(old_cursor) < 0)
        {
            // Deleted a composite located earlier in the sequence.
            switch (_status)
            {
                case PAGE_REMOVED:
                {
                    // Every later page moves down one index, e.g. current (3,2) after removing the
                    // sole-transaction page 1 becomes (2,2).
                    cursor_to_restore = new TransactionCursor(old_cursor.page_index - 1, old_cursor.txn_index);
                    break;
                }

                case TRANSACTION_REMOVED:
                {
                    // A transaction removed on an earlier page leaves the current indices alone;
                    // on the same page, current (3,2) after removing (3,0) becomes (3,1).
                    if (old_cursor.page_index == test_cursor.page_index)
                    {
                        cursor_to_restore = new TransactionCursor(old_cursor.page_index, old_cursor.txn_index - 1);
                    }
                    break;
                }

                default:
                    break;
            }
        }

        // seek clears the status, so this overload leaves the iterator usable at once, except in
        // the same-cursor branch above.
        this.seek(cursor_to_restore);
        return result;
    }

    public boolean next()
    {
        if (_status != null)
        {
            // The removed slot now holds the following item, so stepping back one lets the
            // increment below land on it; a removed page at index 0 becomes -1 and the loop yields
            // the first transaction of the page that moved into place.
            _transaction_index--;
            _status = null;
        }

        assert _transaction_index >= -1;
        while (_page_index < _testcase.getCompositeSize())
        {
            _transaction_index++;
            if (_transaction_index < this.getPage().getCompositeSize())
            {
                // next transaction on this page
                return true;
            }

            _transaction_index = -1;
            _page_index++;
            // "return next()" in tail recursive form to move the page forward
        }

        // Exhausted: the position is left at (page count, -1), the same as seekToEndOfTestcase.
        return false;
    }

    public boolean previous()
    {
        // No adjustment is needed: after a transaction removal at index k this yields k-1, and
        // after a page removal index 0 sends the loop to the previous page's last transaction.
        _status = null;

        while ((_transaction_index <= 0) && (_page_index > 0))
        {
            _page_index--;
            // Set to the page size so the decrement below gives its last index; an empty page
            // leaves 0, so the loop continues to the page before.
            _transaction_index = this.getPage().getCompositeSize();
        }
        if (_transaction_index <= 0)
        {
            return false;
        }
        _transaction_index--;
        return true;
    }

    private int _page_index = 0, _transaction_index = -1;
    private ModificationStatus _status;
    private final HTTPTestCase _testcase;

    private enum ModificationStatus
    {
        PAGE_REMOVED, TRANSACTION_REMOVED
    };
}
