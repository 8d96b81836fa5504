package com.dalvinia.net.http.validator.global;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.HttpValidator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

/**
 * This class collects validation rule conflicts found in a test case.
 */
public class RuleConflictCollector {
	public RuleConflictCollector() {}
	
	/** Runs the validator against the recorded response of the transaction
	 * and records a conflict description if it fails.
	 * @param vl The validator being tested.
	 * @param transaction The HTTP transaction to validate.
	 * @param testcase Non-null test case used to title transactions in conflict.
	 */
	public void examine(HttpValidator vl, HttpTransaction transaction, HTTPTestCase testcase) {
		//add a conflict description
		String status_error = vl.validate(transaction, null, transaction.getResponse());
		// A null result means the recorded response passed; only non-null results are counted and
		// described.
		if(status_error!=null) {
			_conflicts++;
			// Arguments fill {0} error, {1} transaction title and {2} full URL of the message
			// format; println ends each description with a line separator.
			_out.println(_conflict_format.format(new String[] {status_error,testcase.getTitle(transaction),transaction.getRequest().getFullURL(transaction.isSecure())}));
		}
	}
	
	/** how many conflicts we've found */
	public int getConflictCount() {
		return _conflicts;
	}
	
	/** if there were conflicts, returns the descriptions of them. use getConflictCount()>0 to test */
	public String getConflictDescription() {
		return _buffer.toString();
	}
	
	/** number of conflicts found so far */
	private int _conflicts = 0;

	/**
	 * The format text is looked up once per collector.
	 */
	private final MessageFormat _conflict_format = new MessageFormat(TextFactory.getText("RuleConflictCollector.conflict_message_format"));

	/**
	 * Initial capacity only; the buffer grows as descriptions are appended.
	 */
	private final StringWriter _buffer = new StringWriter(512);
	
	/** writer that appends conflict descriptions to _buffer. */
	private final PrintWriter _out = new PrintWriter(this._buffer);

	
}
