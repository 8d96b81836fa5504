/*
 * An assignment whose value comes from a single extractor and is then reshaped by a value adapter.
 * It also keeps a match count and the encoding spec that produced it.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.DataSource;

public abstract class DelimitedAssignment extends SingleExtractorAssignment {

	public DelimitedAssignment(AssignmentSource src, DataSourceValueAdapter vadapter, int match_count, EncodableDetectorBase.EncodingMatch encoding_spec) {
		super(src);
		if(vadapter == null)
			throw new NullPointerException("valueadapter");
		_value_adapter = vadapter;
		_match_count = match_count;
		if(encoding_spec == null)
			throw new NullPointerException("encoding spec");
		_encoding_spec = encoding_spec;
	}

	protected DataSource getSource(AssignmentContext context) {
		DataSource src = super.getSource(context);
		// The adapter wraps the base source afresh on every call; nothing is cached.
		return _value_adapter.adapt(src);
	}

	protected boolean isValuePreEncoded() {
		return _encoding_spec._override_field_encoding;
	}

	public boolean equals(Object o) {
		if(!super.equals(o))
			return false;
		// The cast assumes super.equals returns true only for another DelimitedAssignment.
		DelimitedAssignment other = (DelimitedAssignment)o;
		return _value_adapter.equals(other._value_adapter)
			&& _encoding_spec.equals(other._encoding_spec)
			&& _match_count == other._match_count;
	}

	public int hashCode() {
		// The hash combines exactly the fields that equals compares, so equal assignments get
		// equal hashes.
		return (super.hashCode() ^ _value_adapter.hashCode() ^ _encoding_spec.hashCode()) + _match_count;
	}

	private final DataSourceValueAdapter _value_adapter;
	protected final int _match_count;
	protected final EncodableDetectorBase.EncodingMatch _encoding_spec;
}
