/*
 * Runs a configuration detector over the fields of one HTTP test case. getAssignments wraps a
 * field and the test case in a FieldSource, passes it with a new cumulative collector to the
 * detector, and returns the filled collector. The parser registry is shared by the request facades
 * and prospect iterators built here. The progress listener is kept for subclasses.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;
import com.dalvinia.util.progress.NullProgressListener;
import com.dalvinia.util.progress.ProgressListener;

public class FieldAssignmentHarness {
	private final FieldConfigurationDetector _detector;
	protected final ParserRegistry _parser_registry;
	protected final HTTPTestCase _testcase;

	/**
	 * All three arguments are required, and a null one throws NullPointerException naming it.
	 */
	public FieldAssignmentHarness(FieldConfigurationDetector detector, ParserRegistry registry, HTTPTestCase testcase) {
		if(detector == null) { throw new NullPointerException("detector"); }
		_detector = detector;
		if(registry == null) { throw new NullPointerException("parser registry"); }
		_parser_registry = registry;
		if(testcase == null) { throw new NullPointerException("testcase"); }
		_testcase = testcase;
	}

	protected AssignmentConfidence getMaxConfidence() {
		return _detector.getMaximumConfidence();
	}

	protected void collectAssignments(FieldSource source, AssignmentCollector collector) {
		_detector.findAssignments(this, source, collector);
	}

	/**
	 * The iterator starts at the source's cursor position instead of at the beginning of the test
	 * case.
	 */
	public AssignmentProspectIterator createProspectIterator(FieldSource source) {
		final AssignmentProspectIterator iterator = new AssignmentProspectIterator(_testcase, _parser_registry);
		iterator.seek(source.getCursor());
		return iterator;
	}

	/**
	 * Uses a new collector per call, so results for different fields never mix.
	 */
	public CumulativeAssignmentCollector getAssignments(FieldFacade field) {
		final FieldSource source = new FieldSource(field, _testcase);
		final CumulativeAssignmentCollector collector = new CumulativeAssignmentCollector();
		collectAssignments(source, collector);
		return collector;
	}

	public HttpRequestFieldFacade getRequestField(HttpTransaction transaction) {
		return new HttpRequestFieldFacade(transaction, _parser_registry);
	}

	/**
	 * Null installs a fresh NullProgressListener, so this setter never stores null.
	 */
	public void setProgressListener(ProgressListener progress_listener) {
		if(progress_listener == null) {
			progress_listener = new NullProgressListener();
		}
		_progress_listener = progress_listener;
	}

	protected ProgressListener _progress_listener = new NullProgressListener();

	public static final String ASM2_TAG = "#asm2";
}
