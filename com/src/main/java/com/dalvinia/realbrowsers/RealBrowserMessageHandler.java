package com.dalvinia.realbrowsers;

/**
 * Interface for classes to listen to RBI events.
 *
 */
public interface RealBrowserMessageHandler {
	
	/**
	 * Return null to let another handler supply the response; throwing is logged and ignored by
	 * the dispatcher.
	 */
	RBIMessageResponse processEvent(String path, String data);

}
