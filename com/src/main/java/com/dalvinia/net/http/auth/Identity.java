/*
 * A source of credentials, supplying each of the four credential parts as a data source.
 * replaceReferences yields an identity adapted to a replacement context.
 */
package com.dalvinia.net.http.auth;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

public interface Identity {

	DataSource getUsernameSource();
	DataSource getPasswordSource();
	DataSource getDomainSource();
	DataSource getWorkstationSource();
	
	Identity replaceReferences(DataSourceReplacementContext context);

	@Deprecated
	boolean hasProContent();
}
