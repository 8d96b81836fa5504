package com.dalvinia.realbrowsers;

import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class to handle the integration points with real browsers such as Firefox via 3rd party plugins like 
 * Web Performance Trainer.  This provides a singleton class to handle incoming server requests that notify
 * AldeLix of an event that is relevent to a component within AldeLix.
 * It is expected that AldeLix will setup listeners in this class for the various message events.  With this
 * it is expected that the message classes themselves will not directly create a link to AldeLix classes but instead
 * will fire these integration events using this class.
 * 
 *
 */
public class RealBrowserIntegration {
	
	public static RealBrowserIntegration getInstance() {
		return INSTANCE;
	}
	
	private static final RealBrowserIntegration INSTANCE = new RealBrowserIntegration();
	
	public RealBrowserIntegration() {
		// The constructor is public and reassigns the static map, so creating another instance
		// discards every listener already registered on the singleton.
		HANDLERS = new HashMap<RBIMessageType, ArrayList<RealBrowserMessageHandler>>();
	}

	/** Mapping of message types to their listeners. */
	private static Map<RBIMessageType, ArrayList<RealBrowserMessageHandler>> HANDLERS;
	
	public RBIMessageResponse handleEvent(String path, String data) {		
		RBIMessageResponse response = null;
		
		// we need to figure out which message type the path represents
		Pattern pattern = Pattern.compile("/rbi/([a-zA-Z0-9_]+)/");
		// find() rather than matches(): the type segment may sit anywhere in the path, but it must
		// be followed by a slash, so "/rbi/be" alone does not match.
		Matcher matcher = pattern.matcher(path);
		
		if (matcher.find()) {
			RBIMessageType message_type = RBIMessageType.getTypeForPath(matcher.group(1));
			
			if (message_type != null) {
				// now that we know what message type the URL is about, lets send the data payload to all the
				// registered handlers
				ArrayList<RealBrowserMessageHandler> handlers_list = HANDLERS.get(message_type);
				
				if (handlers_list != null) {
					// Every handler runs even after one has answered; only the first non-null
					// response is kept and later ones are just logged.
					for (int i = 0; i < handlers_list.size(); i++) {
						try {
							RealBrowserMessageHandler handler = handlers_list.get(i);
							
							RBIMessageResponse handler_response = handler.processEvent(path, data);
							
							if (handler_response != null) {
								if (response == null) response = handler_response;
								else Debug.log.out("RealBrowserIntegration.handleEvent() - have multiple responses to return! This is not good.");
							}
						} catch (Exception e) {
							// A failing handler is logged and skipped so the remaining handlers
							// still get the event.
							Debug.log.out("RealBrowserIntegration.handleEvent() - exception : ", e);
						}
					}
				}
			}
		} 
		// Unknown paths, unregistered types and handlers that all return null end up with the same
		// "FAIL" response.
		if (response != null) return response;
		
		Debug.log.out("RealBrowserIntegration.handleEvent() - no matches for path: " + path);
		return new RBIMessageResponse("FAIL");
	}
	
	public void addListener(RBIMessageType type, RealBrowserMessageHandler handler) {
		// Not synchronized; adding a listener while handleEvent iterates the same list is
		// unguarded.
		ArrayList<RealBrowserMessageHandler> list = HANDLERS.get(type);
		if (list == null) {
			list = new ArrayList<RealBrowserMessageHandler>();
			HANDLERS.put(type, list);
		}
		list.add(handler);
	}
}
