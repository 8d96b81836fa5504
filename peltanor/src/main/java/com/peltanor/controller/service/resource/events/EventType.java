package com.peltanor.controller.service.resource.events;

/**
 * The kinds of server-sent events a subscription can ask for; the name is the SSE event name.
 */
public enum EventType
{
	/**
	 * keep-alive sent at a fixed interval; its data is the controller's current time in ms.
	 */
	Ping,
	/**
	 * the ControllerStatus, whenever it changes.
	 */
	ControllerStatus,
	/**
	 * the LoadtestStatus, whenever it changes.
	 */
	LoadtestStatus,
	/**
	 * the latest sample of the test summary metrics while a test runs.
	 */
	SummaryMetrics
}
