package com.dalvinia.realbrowsers.recording.events;

/**
 * Kinds of events the browser extension reports while recording; the names are the ones the
 * extension sends (the "type" of a RecordedBrowserEvent).
 */
public enum BrowserEventType
{
	/** a navigation is about to start */
	onBeforeNavigate,
	/** a navigation was committed (its transitionType tells how it was started) */
	onCommitted,
	/** a page finished loading */
	onLoad,
	/**
	 * parseEvent maps the extension's type text onto these names with valueOf, which is exact and
	 * case-sensitive, so renaming a constant makes such events unknown.
	 */
	click,
	/** the value of a form field changed */
	change,
	/** a key was typed into a field */
	keypress,
	/** the back button was pressed */
	back,
	open_window,
	close_window,
	/** the user asked for a verification (verify_type tells which) */
	add_verify
}
