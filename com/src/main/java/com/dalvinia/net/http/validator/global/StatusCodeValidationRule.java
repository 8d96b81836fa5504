package com.dalvinia.net.http.validator.global;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.net.http.validator.HttpValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A {@link ValidationRule} that assigns a default status code validator to
 * transactions whose URL is not ignored.
 */
public class StatusCodeValidationRule extends ValidationRule {

	public StatusCodeValidationRule() {
		// Adds the default patterns enabled, so a new rule already skips favicon URLs and the
		// compiled set is never null.
		setIgnoredUrlPatterns(Collections.<IgnoredUrlPattern>emptyList());
	}
	
    @Override
    public CharSequence getMessage() {
    	return TextFactory.getText("StatusCodeValidationRule.description");
    }

    /**
	 * Returns a default status validator for the transaction, unless its URL is
	 * ignored or it already has a status validator that was not generated automatically.
	 */
    @Override
    public HttpValidator getValidatorFor(HttpTransaction vi) {
    	String url = vi.getRequest().getFullURL(vi.isSecure());
		// matches() requires the whole URL to match, not just a substring.
		for(Pattern ignore_check : this._ignored_url_patterns) {
			if(ignore_check.matcher(url).matches()) {
				//URL evades validation
				return null;
			}
		}
		// Validators tagged "#AutomaticValidator" came from this rule and don't block a new one;
		// any other FreeformStatusValidator does.
		for(HttpValidator hv : (Iterable<HttpValidator>)vi.getValidators().getObservableList()) {
			if((hv instanceof FreeformStatusValidator) && "#AutomaticValidator".equals(hv.getTag())==false) {
				//a status validator was already assigned by other means
				return null;
			}
		}
	    HttpValidator fsv = FreeformStatusValidator.newDefaultFromTransaction(vi);
	    // Must stay equal to the tag checked above and to
	    // ValidationRuleList.DEFAULT_VALIDATION_WIZARD_TAG.
	    fsv.setTag("#AutomaticValidator");//annotate as automatically generated
	    return fsv;
    }

    /**
     * List of URL patterns (enabled or not) for which this {@link
     * ValidationRule} produces no validator.
     */
    public List<IgnoredUrlPattern> getIgnoredUrlPatterns() {
		return _persisted_url_patterns;
	}
    
	/**
	 * The given list is copied, and defaults missing from it are added enabled, unlike
	 * setIgnoredUrlPatternsAndOverrideDefaults, which adds them disabled.
	 */
	public void setIgnoredUrlPatterns(List<IgnoredUrlPattern> patterns) throws PatternSyntaxException {
		//missing default ignores are added enabled
		ArrayList<IgnoredUrlPattern> to_save = new ArrayList<IgnoredUrlPattern>(patterns);
		addDefaultPatterns(to_save, true);
		applyIgnoredUrlPatterns(to_save);
	}
	
	/**
	 * Replaces the Collection of URL patterns that will prevent
	 * status code validators from being assigned to any
	 * {@link HttpTransaction} whose full URL matches the regular
	 * expression. Default patterns missing from the given collection
	 * are added disabled.
	 * @param patterns The new group of ignored URL patterns.
	 * @throws PatternSyntaxException If one of the enabled patterns
	 * cannot be compiled.
	 */
	public void setIgnoredUrlPatternsAndOverrideDefaults(Collection<IgnoredUrlPattern> patterns) throws PatternSyntaxException {
		ArrayList<IgnoredUrlPattern> to_save = new ArrayList<IgnoredUrlPattern>(patterns);
		addDefaultPatterns(to_save, false);
		applyIgnoredUrlPatterns(to_save);
	}
	private static void addDefaultPatterns(Collection<IgnoredUrlPattern> dest, boolean enabled) {
		for(String settings : DEFAULT_IGNORED_URL_PATTERNS) {
			addPatternIfMissing(dest, settings, enabled);
		}
	}
	private static boolean addPatternIfMissing(Collection<IgnoredUrlPattern> dest, String pattern, boolean enabled) {
		for(IgnoredUrlPattern iup : dest) {
			// Compared by exact pattern text, so a user entry equal to a default keeps its own
			// enabled state.
			if(pattern.equals(iup.getPatternInput())) {
				//already present; keep the one as configured by the user
				return false;
			}
		}
		IgnoredUrlPattern iup = new IgnoredUrlPattern(pattern);
		iup.setEnabled(enabled);
		return dest.add(iup);
	}
	private void applyIgnoredUrlPatterns(ArrayList<IgnoredUrlPattern> to_save) throws PatternSyntaxException {
		// The list is stored before compiling, so when a pattern fails the list is still kept,
		// _valid becomes false and the earlier compiled set stays in use.
		_persisted_url_patterns = to_save;
		
		//re-assemble enabled patterns
		try {
			// LinkedHashSet keeps the configured order for matching.
			Set<Pattern> active_filters = new LinkedHashSet<Pattern>();
			for(IgnoredUrlPattern iup : _persisted_url_patterns) {
				if(iup.getEnabled()) {
					active_filters.add(iup.toPattern());
				}
			}
			this._ignored_url_patterns = active_filters;
			this._valid = true;
		}catch(PatternSyntaxException pse) {
			this._valid = false;
			throw pse;
		}
}
	
	@Override
	public boolean isValid() {
		return _valid;
	}

    @Override
    @Deprecated
    public boolean isPro() {
    	return false;
    }
    
    /**
     * URL patterns that are ignored by default.
     */
    static final private Set<String> DEFAULT_IGNORED_URL_PATTERNS = Collections.singleton("http(s?)://([^/]++)/favicon.ico");
    
    //NOT persisted
    
    transient private Collection<Pattern> _ignored_url_patterns;
    /**
     * Not persisted; false until patterns are applied and rebuilt whenever they are set.
     */
    private transient boolean _valid;

    /// persisted list of ignored URL patterns, including disabled ones
    private ArrayList<IgnoredUrlPattern> _persisted_url_patterns;
}
