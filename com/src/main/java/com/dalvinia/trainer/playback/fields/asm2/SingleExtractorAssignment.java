/*
 * Base for assignments satisfied by a single HTTP extractor attached to the transaction they came
 * from. The transaction and cursor are captured from the source at construction. During
 * initalizeSourcePrerequisites, after the superclass step, the subclass builds the extractor for
 * the context's variable name and registers it on that transaction.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;

public abstract class SingleExtractorAssignment
    extends UserStateVariableAssignment
{
    public SingleExtractorAssignment(final AssignmentSource source)
    {
        _txn = source.getTransaction();
        cursor = source.getCursor();
    }
    
    public HttpTransaction getTransaction()
    {
    	return _txn;
    }
    
    protected abstract HttpExtractor createExtractor(String variable_name);
    
    @Override
    public void initalizeSourcePrerequisites(final AssignmentContext context)
    {
        super.initalizeSourcePrerequisites(context);
        addExtractor(createExtractor(getVariableName(context)), _txn);
    }
    
    @Override
    public boolean equals(final Object object)
    {
        if (!super.equals(object)) { return false; }
        final SingleExtractorAssignment that = (SingleExtractorAssignment) object;
        // Equality is decided by transaction identity. The assertion checks that the cursors agree
        // in that case, which hashCode relies on because it hashes the cursor.
        final boolean equals = _txn == that._txn;
        assert equals == this.cursor.equals(that.cursor);
        return equals;
    }
    
    @Override
    public int hashCode()
    {
        return super.hashCode() + this.cursor.hashCode();
    }
    
    protected final HttpTransaction _txn;
    public final TransactionCursor cursor;
}
