package com.dalvinia.net.http.validator.global;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.validator.HttpValidator;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * {@link ValidationRuleList} is used to manage and persist {@link ValidationRule} instances
 * and to assign the {@link HttpValidator} instances they produce to a test case.
 */
public class ValidationRuleList {
	
	public ValidationRuleList() {
		// Rules are read from and written to ValidationRules.xml.
		this(new PreferenceFile("ValidationRules.xml"));
	}

	public ValidationRuleList(PreferenceFile prefs_file) {
		super();
		if(prefs_file==null)throw new NullPointerException();
		_prefs_file = prefs_file;
	}

	public List<ValidationRule> getList() {
		return _validators;
	}

	/**
	 * Ensures that all default {@link ValidationRule}s are included in the
	 * current user's ValidationRuleList.
	 */
	public void initializeDefaultValidationRules() {
		for(ValidationRule vr : _validators) {
			if(vr instanceof StatusCodeValidationRule){
				// At most one StatusCodeValidationRule is added; a loaded one, even disabled, is
				// kept as configured.
				return;//already loaded
			}
		}
		_validators.add(new StatusCodeValidationRule());
	}
	
	public void loadFromFile() throws Exception {
		URL source = _prefs_file.getSource();
		if(source==null) {
			// With no saved file, only the default rules remain after initialization.
			_validators.clear();
		}else {
			XMLDecoder p_dec = new XMLDecoder(
					new BufferedInputStream(source.openStream(),DEFAULT_BUFFER_SIZE)
					);
			_validators = (List<ValidationRule>)p_dec.readObject();
			p_dec.close();
		}
		// Runs after both branches, so a file lacking the status rule still gets it.
		initializeDefaultValidationRules();
	}
	
	public void saveToFile() throws IOException {
		File dest = _prefs_file.getDestination();
		if(_validators.isEmpty()) {
			// An empty list is saved as no file; loading then yields just the default rule again.
			dest.delete();
		}else {
			XMLEncoder p_enc = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(dest),DEFAULT_BUFFER_SIZE));
			p_enc.writeObject(_validators);
			p_enc.close();
		}
	}
	
	/**
	 * Enumerates the transactions of the test case and, for each enabled rule that
	 * produces a validator, adds an assignment of that validator to the transaction.
	 * If a collector is given, the produced validators are also checked against the
	 * recorded responses, except for content rules that already omit validators
	 * failing on the recording.
	 */
	public void assignValidators(final HTTPTestCase testcase, final Collection<ActorAssignment<HttpValidator>> assignments, final RuleConflictCollector collector) {
		// Skips enumerating the test case when no rule is enabled.
		boolean any_enabled = false;
		for(ValidationRule vr : this._validators) {
			if(vr.getEnabled()) {
				any_enabled = true;
				break;
			}
		}
		if(any_enabled==false) {
			return;//no enabled validation rules
		}
		TestCaseEnumerator tce = new TestCaseEnumerator(testcase,new TestCaseEnumerationAdapter() {
			@Override
			public void transaction(HttpTransaction vi, int idx) {
				List<ValidationRule> rules = ValidationRuleList.this.getList();
		
				for(ValidationRule vr : rules) {
					if(vr.getEnabled()) {
						HttpValidator hv = vr.getValidatorFor(vi);
						if(hv!=null) {
              // Content rules that already omit validators failing on the recording are not
              // checked; every other produced validator is, when a collector is given.
              if(collector!=null && (vr instanceof ContentValidationRule==false || ((ContentValidationRule)vr).getOmitForFlaggedRecording()==false)){
                collector.examine(hv, vi, testcase);
              }
							// Only recorded here, not applied; the validator is added whether or
							// not a conflict was found.
							assignments.add(new ActorAssignment<HttpValidator>(vi.getValidators(), hv));
						}
					}
				}
			}
		});
		tce.enumerate();
	}
	
  /** file to read/write validation rule preferences */
  public final PreferenceFile _prefs_file;

  /** the ValidationRules managed by this list */
    private List<ValidationRule> _validators = new ArrayList<ValidationRule>();
  
  /** for reading/writing serialized validation rules */
  private static final int DEFAULT_BUFFER_SIZE = 1024;
  
	/** tag set on automatically generated validators */
	public static final String DEFAULT_VALIDATION_WIZARD_TAG = "#AutomaticValidator";
}
