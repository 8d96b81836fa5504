/*
 * Supplies tokens for one scheme. getFactory lets the interceptor ask the registry to refresh
 * rejected credentials.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

import java.nio.ByteBuffer;

public interface AuthenticationTokenProvider
{
    public ByteBuffer getNextToken(final DataSourceAssembler assembler) throws OutOfDataError;
    public HttpAuthenticationScheme getScheme();
	public AuthenticationStateFactory getFactory();
}
