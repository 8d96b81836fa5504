/*
 * Holds the confidence a detector reports. It is read from the "assignment" property or passed in
 * directly, and an overridable default is used when neither is given.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;

import java.util.Properties;

public abstract class CustomDetectorBase extends CustomFieldConfigurationRule {

	public CustomDetectorBase(Properties assembler_args) {
		super(assembler_args);
		String assn_confidence = assembler_args.getProperty(ASSIGNMENT_CONFIDENCE_KEY);
		if(assn_confidence != null)
	        _assignment_confidence = Enum.valueOf(AssignmentConfidence.class, assn_confidence.toUpperCase());
		else
			_assignment_confidence = null;
	}

	protected CustomDetectorBase(String name, AssignmentConfidence conf) {
		super(name);
		if(conf == null)
			conf = AssignmentConfidence.PARTIAL;
		_assignment_confidence = conf;
	}

    public AssignmentConfidence getMaximumConfidence() {
		if(_assignment_confidence != null)
			return _assignment_confidence;
		return getDefaultConfidence();
	}

	protected AssignmentConfidence getDefaultConfidence() {
		return AssignmentConfidence.PARTIAL;
	}

	private final AssignmentConfidence _assignment_confidence;

	static final String ASSIGNMENT_CONFIDENCE_KEY = "assignment";
}
