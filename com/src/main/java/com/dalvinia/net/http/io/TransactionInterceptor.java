/*
 * Lets a subclass replace the request an HttpAssemblerAdapter will send, in reaction to a received
 * response. The public reissueRequest(response) takes the adapter's base request and hands it,
 * with the response, to the abstract hook. If the hook returns a new data source, that source is
 * pushed onto the adapter and the adapter is re-initialised so the next send uses it.
 */
package com.dalvinia.net.http.io;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

public abstract class TransactionInterceptor
{
	protected final HttpAssemblerAdapter _assembler;

	public TransactionInterceptor(HttpAssemblerAdapter assembler)
	{
		super();
		if(assembler == null)
			throw new NullPointerException("assembler");
		_assembler = assembler;
	}

	protected abstract RequestDataSource reissueRequest(RequestDataSource baseRequest, HttpResponse response) throws OutOfDataError, TransactionInterceptException;

	public boolean reissueRequest(HttpResponse response) throws OutOfDataError, TransactionInterceptException
	{
		// get the request to manipulate
		RequestDataSource request = reissueRequest(getRequestToModify(), response);

		// A null from the hook means no reissue: the adapter is left untouched and false is
		// returned.
		if(request == null)
			return false;

		_assembler.pushSource(request);

		_assembler.init(); // Re-init assembler with the new data-source
		return true;
	}

	protected RequestDataSource getRequestToModify()
	{
		return _assembler.getBaseRequest();
	}

	public abstract void reset();

	public HttpAssemblerAdapter getAssembler()
	{
		return _assembler;
	}

    protected DataSourceAssembler getDataSourceAssembler()
    {
        return _assembler.getAssembler();
    }
}
