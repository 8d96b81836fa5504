package com.dalvinia.realbrowsers.recording.events;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event the browser extension reported while recording (a navigation, a click, a typed key, a
 * verification asked for, ...), from which RealBrowserTestcaseBuilder builds the testcase's steps.
 * <p/>
 * The extension posts it as a JSON object whose members are named as the fields: {"type": "click",
 * "url": "...", "title": "...", "time": 1234, "document_id": 5, "iframe": false,
 * "target_element": {...}, "frame_element": {...}, "transitionType": "link",
 * "transitionQualifiers": [...], "pressed_key": "a", "verify_type": "page_title",
 * "verify_text": "..."} (see Element for the elements).
 */
public class RecordedBrowserEvent implements Serializable
{
	public RecordedBrowserEvent(BrowserEventType type)
	{
		if (type == null)
			throw new NullPointerException();
		this.type = type;
	}

	/**
	 * @throws IOException if the text is not an event
	 */
	public static RecordedBrowserEvent parseEvent(String text) throws IOException
	{
		// Every JSONException, including one for a missing type or tagName, is rethrown as
		// IOException with the cause kept.
		try
		{
			JSONObject json = new JSONObject(text);
			BrowserEventType type;
			try
			{
				// valueOf needs the exact constant name and throws IllegalArgumentException for
				// anything else, which is turned into an IOException here.
				type = BrowserEventType.valueOf(json.getString("type"));
			}
			catch (IllegalArgumentException e)
			{
				throw new IOException("unknown event type: " + json.getString("type"));
			}
			RecordedBrowserEvent event = new RecordedBrowserEvent(type);
			event.event_source = text;
			event.url = Element.optString(json, "url");
			event.title = Element.optString(json, "title");
			// A missing time defaults to when the text is parsed, not when the event happened.
			event.time = json.optLong("time", System.currentTimeMillis());
			// isNull is true for a missing key too, so document_id is null when absent. A value
			// that is not a number makes the parse fail.
			event.document_id = json.isNull("document_id") ? null : Long.valueOf(json.getLong("document_id"));
			event.iframe = json.optBoolean("iframe", false);
			event.transitionType = Element.optString(json, "transitionType");
			JSONArray qualifiers = json.optJSONArray("transitionQualifiers");
			// No array leaves transitionQualifiers null rather than an empty list.
			if (qualifiers != null)
			{
				event.transitionQualifiers = new ArrayList<String>(qualifiers.length());
				for (int i = 0; i < qualifiers.length(); i++)
					event.transitionQualifiers.add(qualifiers.getString(i));
			}
			event.pressed_key = Element.optString(json, "pressed_key");
			event.verify_type = Element.optString(json, "verify_type");
			event.verify_text = Element.optString(json, "verify_text");
			JSONObject target = json.optJSONObject("target_element");
			if (target != null)
				event.target_element = Element.fromJSON(target);
			JSONObject frame = json.optJSONObject("frame_element");
			if (frame != null)
				event.frame_element = Element.fromJSON(frame);
			return event;
		}
		catch (JSONException e)
		{
			throw new IOException("not a browser event: " + e.getMessage(), e);
		}
	}

	/** The element the event happened on. */
	public Element getElement()
	{
		return target_element;
	}

	/** @return the id the recording gave the event (RealBrowserRecording), null before */
	public Integer getId()
	{
		return _id;
	}

	public void setId(int id)
	{
		_id = Integer.valueOf(id);
	}

	@Override
	public String toString()
	{
		// A parsed event prints the text it came from; one built in code prints its type and URL.
		return event_source != null ? event_source : type + " " + url;
	}

	public final BrowserEventType type;
	/** the text the event was read from */
	public String event_source;
	/** the URL of the page (or frame) the event happened in */
	public String url;
	/** the page's title */
	public String title;
	/** when the event happened (ms) */
	public long time;
	/** identifies the document (page or frame) the event happened in */
	public Long document_id;
	/** true if the event happened in a frame */
	public boolean iframe;
	/** the frame element of a frame without a src, null otherwise */
	public Element frame_element;
	/**
	 * null if the event named no element; getElement returns this field.
	 */
	public Element target_element;
	/** how a committed navigation was started: link, typed, auto_bookmark, auto_subframe, ... */
	public String transitionType;
	/** e.g. forward_back, client_redirect; null if none */
	public List<String> transitionQualifiers;
	/** the key typed (keypress) */
	public String pressed_key;
	/** the VerifyType name of an add_verify event */
	public String verify_type;
	/** the text selected for a verification */
	public String verify_text;

	private Integer _id = null;

	private static final long serialVersionUID = 1L;
}
