/*
 * Reads one of four values from the live browser through the context's driver: the page title, the
 * current URL, the page source or the visible body text. Each value is written as bytes into the
 * context's assembler. A TestcaseFailure raised while reading is rethrown as OutOfDataError. These
 * constants hold no child sources, so reference replacement only asks the context for a substitute
 * for the constant itself.
 */
package com.dalvinia.trainer.playback.datasource2.browser;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

public enum BrowserSources implements DataSource<RealBrowser> {
	TITLE,
	URL,
	PAGE_SOURCE,
	TEXT_ON_PAGE;

	@Override
	public void write(RealBrowser context) throws OutOfDataError {
		try {
			switch (this) {
			case TITLE:
				context.getAssembler().write(context.getDriver().getTitle().getBytes());
				return;
			case URL:
				context.getAssembler().write(context.getDriver().getCurrentUrl().getBytes());
				return;
			case PAGE_SOURCE:
				context.getAssembler().write(context.getDriver().getPageSource().getBytes());
				return;
			case TEXT_ON_PAGE:
				String text = null;
				// only the first body element is used
				for (WebElement body : context.getDriver().findElements(By.tagName("body"))) {
					text = body.getText();
					break;
				}
				// When the page has no body element, text stays null and nothing is written,
				// without an error.
				if (text != null) {
					context.getAssembler().write(text.getBytes());
				}
				return;
			}
		} catch (TestcaseFailure e) {
			throw new OutOfDataError(e);
		}
		// Every case returns, so this is reached only if a constant is added without a matching
		// case.
		throw new UnsupportedOperationException("unreachable code");
	}

	@Override
	public DataSourceMetaData getMetaData() {
		return new DataSourceMetaData();
	}

	@Override
	public DataSource<RealBrowser> replaceReferences(
			DataSourceReplacementContext<RealBrowser> context) {
		return context.lookupReplacedValue(this);
	}
	
	@Override
	public String toString() {
		// Looks up display text keyed by the constant name, e.g. "BrowserSources.TITLE" for TITLE.
		return TextFactory.getText("BrowserSources." + super.toString());
	}
}
