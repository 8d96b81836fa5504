/*
 * Matches a request value field that sits inside a name/value pair against the cookies sent with
 * the same request, and proposes an assignment that replays the value from a cookie. Optional
 * regex properties filter the pair's name, the pair's value and the cookie name, and each one set
 * must match in full. A text field needs exact string equality with the cookie value. For a binary
 * field, getMatchOptions is called and the first transform chain it returns wraps the cookie
 * source. In dynamic-name mode the replay source finds the cookie by pattern instead of by its
 * recorded name.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.dalvinia.trainer.playback.datasource.CookieValueSource;
import com.dalvinia.trainer.playback.datasource.DynamicCookieValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.CollectionUtils;

import java.util.Collection;
import java.util.Properties;
import java.util.regex.Pattern;

public class CookieDetector extends TransformDetectorBase implements FieldConfigurationDetector {

	/**
	 * Accepts the long type name only in exact case, and the short alias "cad" in any case.
	 */
	public static boolean isDetectorType(String type) {
		return "CookieAssignmentDetector".equals(type) || "cad".equalsIgnoreCase(type);
	}

	private final Pattern _field_name_match;
	private final Pattern _field_value_match;
	private final Pattern _cookie_name_match;
	private final boolean _dynamic_cookie_name;

	public CookieDetector(Properties args) {
		super(args);
		_field_name_match = optionalPattern(args,"accept.field.name");
		_field_value_match = optionalPattern(args,"accept.field.value");
		_cookie_name_match = optionalPattern(args,"accept.cookie.name");
		// A missing property parses as false. Dynamic mode needs the name pattern because that
		// pattern becomes the lookup key of the replay source.
		_dynamic_cookie_name = Boolean.parseBoolean(args.getProperty("dynamic.cookie.name"));
		if(_dynamic_cookie_name && _cookie_name_match == null)
			throw new IllegalArgumentException("accept.cookie.name is required for dynamically named cookies");		
	}

    @Override
	public void findAssignments(FieldAssignmentHarness harness, FieldSource field_source, AssignmentCollector accept) {
		FieldFacade field = field_source.getField();
		// Only a value field whose parent is a name/value pair can match; any other field is
		// ignored without an error.
		if(!field.isType(FieldType.Value)
			|| !field.getParent().isType(FieldType.NameValuePair))
			return;
		NameValueFieldFacade param = (NameValueFieldFacade)field.getParent();
		if(_field_name_match != null
			&& !_field_name_match.matcher(param.getName().getStringValue()).matches()) {
			return;
		}
		if(_field_value_match != null
			&& !_field_value_match.matcher(param.getValue().getStringValue()).matches()) {
			return;
		}
		CookieJar cjar = field_source.getTransaction().getRequest().getCookies();
		if(cjar == null
			|| cjar.getTotalCookies() == 0)
			return;
		boolean has_match = false;
		AssignmentConfidence max_conf = getMaximumConfidence();
		// Scanning also stops when the collector refuses the maximum confidence. In dynamic mode
		// it stops after the first cookie that passes the name filter and has a value, whether or
		// not that value matched.
		for(int i=0; i<cjar.getTotalCookies() && accept.willAcceptAssignments(max_conf) && !has_match; i++) {
			Cookie c = cjar.getCookie(i);
			byte[] cookie_name = c.getName();
			// The cookie name bytes are decoded with the platform default charset before matching,
			// and so is the value below.
			if(_cookie_name_match != null
				&& !_cookie_name_match.matcher(new String(cookie_name)).matches()) {
				continue;
			}
			byte[] cookie_value = c.getValue();
			if(cookie_value == null)
				continue;
			if(_dynamic_cookie_name)
				has_match = true;
			final TransformChain tchain;
			if(!(field instanceof BaseBinaryFieldFacade)) {
				if(!field.getStringValue().equals(new String(cookie_value))) {
					continue;
				}
				tchain = null;
			} else {
				Collection<TransformChain> transforms 
					= getMatchOptions(cookie_value, (BaseBinaryFieldFacade)field);
				if(transforms.isEmpty())
					continue;
				// Only the first transform chain is used, even when several could produce the
				// field.
				tchain = CollectionUtils.first(transforms);
			}
			DataSourceInitializer dsi = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);
			DataSource src;
			if(_dynamic_cookie_name)
				src = new DynamicCookieValueSource(dsi, _cookie_name_match);
			else
				src = new CookieValueSource(dsi,cookie_name);
			if(tchain != null)
				src = tchain.wrapDataSource(dsi, src);
			// Every assignment is reported at the maximum confidence, whichever branch produced
			// it.
			accept.addAssignment(new CookieAssignment(src), max_conf);
		}
	}

	@Override
	protected AssignmentConfidence getDefaultConfidence() {
		// With no filter set, any cookie with an equal value would match, so the default drops to
		// LOOKSLIKE. If any filter is set, the inherited default applies.
		if(_field_name_match == null
			&& _field_value_match == null
			&& _cookie_name_match == null)
			return AssignmentConfidence.LOOKSLIKE;
		return super.getDefaultConfidence();
	}
}
