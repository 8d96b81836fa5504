package com.dalvinia.realbrowsers;

import java.io.OutputStream;

public class RBIMessageResponse {
	
	public RBIMessageResponse(String content) {
		// The bytes are taken once here with the platform default charset, so the length reported
		// below always matches what writeContent sends.
		_content = content.getBytes();
	}

	private String _content_type = "text/plain";

	public String getContentType() {
		return _content_type;
	}
	
	/**
	 * Write content out to the output stream.
	 * 
	 * @param os
	 * @throws Exception
	 */	
	public void writeContent(OutputStream os) throws Exception {
		os.write(_content);
	}

	private byte[] _content;
	
	public int getContentLength() {
		return _content.length;
	}
}
