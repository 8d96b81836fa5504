package com.aldelix.param;

/**
 * The base class for all the transformations to be performed upon
 * particular fields.
 */
abstract class ValueTransformation
{
    /**
     * Never null; the constructor rejects null, so equals and hashCode can use it without a check.
     */
    final String _field;

    /**
     * Create a new transformation object.
     *
     * @param field the name of the field this transformation will be applied
     *   to. Cannot be null.
     * @exception NullPointerException if <code>field</code> is null.
     */
    ValueTransformation(String field)
    {
        if (field == null) throw new NullPointerException("field");
        _field = field;
    }

    /**
     * Run the transformation and return its result.
     *
     * @param buffer the buffer containing the field value to be transformed.
     * @return the result of the transformation.
     */
    public abstract byte[] transform(byte[] buffer);

    /**
     * Mixing in the class keeps transformations of different kinds on the same field from sharing
     * a hash.
     */
    public int hashCode() { return _field.hashCode() ^ getClass().hashCode(); }

    public boolean equals(Object obj)
    {
        // Exact class match rather than instanceof, so a subclass instance never equals its
        // parent, keeping equals symmetric.
        return obj != null && obj.getClass() == getClass() && _field.equals(((ValueTransformation)obj)._field);
    }
}
