package com.dalvinia.net.http.validator.global;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.HttpValidator;

/**
 * A rule that may propose one validator per transaction; ValidationRuleList stores its subclasses
 * with XMLEncoder.
 */
public abstract class ValidationRule {
	
    public boolean getEnabled() {
    	return _enabled;
    }
    public void setEnabled(boolean use) {
    	_enabled = use;
    }
    
    /**
     * Returns true if this is one of the default rules.
     */
    public boolean isDefault() {
    	// Returns true unless a subclass overrides it.
    	return true;
    }

    /**
     * Returns true if the rule's configuration is valid.
     */
    public boolean isValid() {
    	// Subclasses with checked settings override this.
    	return true;
    }

    @Deprecated
    public boolean isPro() {
    	return true;
    }

    /**
     * Get a validator that should be set on the given transaction.
     * @param vi the transaction to examine
     * @return a validator to assign, or null if no validator should be set
     */
	public abstract HttpValidator getValidatorFor(HttpTransaction vi);

	/**
	 * @return a message describing this rule
	 */
	public abstract CharSequence getMessage();
	
    
    //PERSISTED
    
    protected boolean _enabled = true;
}
