package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.util.ByteBufferUtils;

import java.nio.ByteBuffer;

/***
 * Static data reference stored as a byte array.
 */
public class ByteArrayDataSource<Implementation extends IDataSourceAssembler>
    extends AbstractConstantDataSource<Implementation>
{

    public ByteArrayDataSource(DataSourceInitializer ftc, byte[] binaryValue)
    {
        super(ftc);
        if (binaryValue == null)
        {
            throw new NullPointerException("value");
        }
        _value = binaryValue;
    }

    /**
     * Returns the stored array.
     *
     * @return The value passed to the constructor.
     */
    @Override
    public byte[] getDecodedValue()
    {
        return _value;
    }


    @Override
    public boolean equals(Object obj)
    {
    	if (obj instanceof ByteArrayDataSource)
    	{
    		// Fast path for instances sharing the same array; otherwise the byte contents are
    		// compared.
    		if (((ByteArrayDataSource<?>)obj)._value == this._value)
    		{
    			return true;
    		}
    	}

        return super.equals(obj);
    }

    /***
     * Wraps the remaining content of a byte buffer.
     *
     * @param value Source buffer
     *
     * @return A data source wrapper for the buffer.
     *
     * @throws java.lang.NullPointerException Value is null.
     */
    public static AbstractConstantDataSource wrapByteBuffer(DataSourceInitializer ftc, ByteBuffer value)
    {
        if (value.hasArray())
        {
            // Shares the backing array without copying, starting at the buffer's current position,
            // so later writes to the array show through.
            return createFromByteArray(ftc, value.array(),
                                       value.arrayOffset() + value.position(),
                                       value.remaining());
        }

        // Direct or read-only buffers have no accessible array, so their remaining bytes are
        // copied.
        return new ByteArrayDataSource(ftc, ByteBufferUtils.toByteArray(value));
    }

    /***
     * Wraps a region of a byte array.
     *
     * @param value Array source.
     * @param offset Starting location.
     * @param length Region size for the value.
     */
    public static <I extends IDataSourceAssembler> AbstractConstantDataSource<I> createFromByteArray(DataSourceInitializer ftc,
                                                                                   byte[] value,
                                                                                   int offset,
                                                                                   int length)
    {
    	// Wraps the whole array first, then narrows it to the region.
    	return IndependantConstantRegion.wrapRegion(ftc, new ByteArrayDataSource<I>(ftc, value), offset, length, false);
    }

	/**
     * Data value passed to the constructor.
     */
    private final byte[] _value;

	private static final long serialVersionUID = -5506804679191359387L;
}
