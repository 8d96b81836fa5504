package com.peltanor.controller.client;

/**
 * The stages a headless controller passes through while it runs a test configuration.
 */
public enum ControllerState
{
	/**
	 * ordinal() follows this declaration order.
	 */
	IDLE,
	LOADING_REPO,
	STARTING_TEST,
	RUNNING_TEST,
	UPLOADING_RESULTS
}
