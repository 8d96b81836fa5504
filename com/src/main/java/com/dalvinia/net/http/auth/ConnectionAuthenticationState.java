/*
 * Declares the per-connection authentication exchange. beginAuthentication and processToken each
 * take a request data source and return a new one built with the given assembler.
 * isAuthenticationComplete reports whether the exchange has finished, and responses that carry no
 * authentication go to handleResponseWithoutAuthentication.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import java.nio.ByteBuffer;

public interface ConnectionAuthenticationState extends AuthenticationTokenProvider {

	void handleResponseWithoutAuthentication(HttpResponse non_auth_response);

	RequestDataSource processToken(RequestDataSource request_source, ByteBuffer token, DataSourceAssembler assembler) throws OutOfDataError, AuthenticationException;

	RequestDataSource beginAuthentication(RequestDataSource request_source, DataSourceAssembler assembler) throws OutOfDataError, AuthenticationException;

	boolean isAuthenticationComplete();
}
