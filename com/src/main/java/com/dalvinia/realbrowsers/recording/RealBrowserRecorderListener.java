/*
 * Receives a notice each time the recorder starts and stops.
 */
package com.dalvinia.realbrowsers.recording;

public interface RealBrowserRecorderListener {
	public void started();
	public void stopped();
}
