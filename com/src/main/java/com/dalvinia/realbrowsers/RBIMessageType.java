package com.dalvinia.realbrowsers;

public enum RBIMessageType {
	/** There was a browser event that can be played back for a VU. */
	BrowserEvent("be"),
	;
	
	private RBIMessageType(String path) {
		_path = path;
	}

	private String _path;

	public String getPath() {
		return _path;
	}
	
	/**
	 * return the message type for a the given path, or null if not found.
	 * @param path
	 * @return
	 */
	public static RBIMessageType getTypeForPath(String path) {
		for (RBIMessageType rbi_message_type : RBIMessageType.values()) {
			// Compares the stored path against the argument, so a null path simply finds no match
			// and yields null.
			if (rbi_message_type.getPath().equals(path)) return rbi_message_type;
		}
		return null;
	}
}
