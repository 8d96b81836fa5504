/*
 * Single-constant strategy that returns an element's visible text through Selenium's
 * WebElement.getText. It reads no data sources, so collection adds nothing and replacement returns
 * the same constant.
 */
package com.dalvinia.trainer.playback.datasource2.browser;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.io.Serializable;
import java.util.Collection;

public enum GetDomElementText 
	implements DOMElementToText, Serializable
{
	TEXT;
	

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> collection) {
		// no datasources
	}
	@Override
	public GetDomElementText replaceReferences(
			DataSourceReplacementContext<RealBrowser> context) {
		// no datasources
		return this;
	}

	@Override
	public String getText(SteppedTestcaseExecutionContext context,
			DOMElement element) {
		// Selenium returns only rendered text, so text of hidden elements is left out.
		return element.getWebElement().getText();
	}
	
	@Override
	public String toString() {
		return TextFactory.getText("GetDomElementText.TEXT");
	}

	/**
	 * Java serializes enum constants by name, so this value is not consulted.
	 */
	private static final long serialVersionUID = -2298556738427808596L;
}
