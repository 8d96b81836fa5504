package com.dalvinia.trainer.playback.datasource2.url;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;

/**
 * {@link TransactionProtocolSource} is a specialized {@link DataSource} that always 
 * writes either HTTP or HTTPS, depending on whether or not the current transaction
 * is secure.
 *
 */
public class TransactionProtocolSource extends AbstractDataSource<Http> implements
		DataSource<Http>
{
	private static final long serialVersionUID = -4165789994611510343L;

	public TransactionProtocolSource(DataSourceInitializer init)
	{
		super(init);
	} // end constructor.

	/**
	 * Writes HTTP or HTTPS according to whether or not the current transaction
	 * is secure (HTTPS).
	 */
	@Override
	public void write(Http t) throws OutOfDataError
	{
		// The scheme comes from whether the live transaction is secure, not from the recorded URL.
		// The default bytes already include the "://" separator.
		byte[] data = HTTP_PROTOCOL_FULL;
		if (t.getAssembler().getTransaction().isSecure())
		{
			data = HTTPS_PROTOCOL_FULL;
		}
		t.getAssembler().write(data);
	}
	
	@Override
	public String toString()
	{
		return TextFactory.getText("protocol");
	}
	
	/**
	 * Converted with the platform default charset; the text is ASCII, so the bytes do not vary.
	 */
	private final static byte[] HTTPS_PROTOCOL_FULL = "https://".getBytes();

	private final static byte[] HTTP_PROTOCOL_FULL = "http://".getBytes();

} // end TransactionProtocolSource class.
