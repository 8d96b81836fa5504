/*
 * Builds an error record that carries elapsed milliseconds, a description and the controller
 * metric set ID, as a PlaybackError does, plus the name of the server it concerns.
 */
package com.dalvinia.agent.server;

import com.aldelix.trainer.model.PlaybackError;

/**
 * Monitor server error data record structure.
 *
 */
public class ServerError extends PlaybackError {
	/**
	 * Takes the description from the exception's message and also attaches the exception itself.
	 */
	public ServerError(long elapsed_time_ms, Exception e, int controller_metric_set_id, String name) {
		this(elapsed_time_ms, e.getMessage(), controller_metric_set_id, name);
		setException(e);
	}

	public ServerError(long elapsed_time_ms, String description, int controller_metric_set_id, String name) {
		super(elapsed_time_ms, description, controller_metric_set_id);
		_server_name = name;
	}
	
	public String getServerName() {
		return _server_name;
	}
	
	protected final String _server_name;
	
	private static final long serialVersionUID = 2446405865950830580L;
}
