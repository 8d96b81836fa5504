/*
 * Lists the real browser kinds, each with a display description and a flag for whether load
 * testing is supported; only Chrome enables load testing.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.util.TextFactory;

import java.io.Serializable;

public enum BrowserType implements Serializable {
	InternetExplorer("Internet Explorer", false),
	Firefox(false),
	Chrome(true),
	PhantomJS(TextFactory.getText("Headless"));

	/**
	 * The description-only form, used by PhantomJS, turns load testing off.
	 */
	BrowserType(String description) {
		_description = description;
		_load_test = false;
	}

	// Without a description, the text description will be identical to the enum name.
	BrowserType(boolean load_test) {
		_load_test = load_test;
	}

	BrowserType(String description, boolean load_test) {
		_description = description;
		_load_test = load_test;
	}

	public String getDescription() {
		return (_description == null) ? name() : _description;
	}

	public boolean isLoadTestingSupported() {
		return _load_test;
	}

	private String _description;
	private boolean _load_test;
}
