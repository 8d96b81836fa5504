package com.dalvinia.realbrowsers.recording.events;

/**
 * Verifications the user can ask for while recording; the names are the ones the extension sends
 * as the verify_type of an add_verify event.
 */
public enum VerifyType
{
	/**
	 * The names are the exact verify_type strings the extension sends; renaming a constant breaks
	 * that match.
	 */
	page_title,
	page_url,
	element_text,
	element_exists,
	element_visible,
	element_clickable,
	/** the selected text is on the page */
	selection_on_page,
	/** the selected text is in the element */
	selection_in_element,
	/** the selected text is the element's text */
	selection_equals_element,
	field_value,
	field_selected,
	field_not_selected
}
