/*
 * Assignment that builds one content-indexed URL extractor from the name field's current source,
 * the match index, the quoting flag and the decoder. The name field is its only dependency.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.extractor.ContentIndexedUrlExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collections;
import java.util.Set;

class LinkFieldAssignment extends SingleExtractorAssignment
{
	public LinkFieldAssignment(AssignmentSource http_trans, FieldFacade name, int match_index, boolean quoted, IVariableDecoder decoder)
	{
		super(http_trans);
		_name_field			= name;
		_match_index		= match_index;
		_quoted_attribute	= quoted;
		_decoder			= decoder;
	}
	protected HttpExtractor createExtractor(String variable_name)
	{
		// The name field's source is read each time an extractor is created.
		return new ContentIndexedUrlExtractor(_name_field.getCurrentSource(true), _match_index, _quoted_attribute, variable_name, _decoder);
	}
	public Set<FieldFacade> getDependancies()
	{
		return Collections.singleton(_name_field);
	}
	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if(!super.equals(obj))
			return false;
		LinkFieldAssignment lfa = (LinkFieldAssignment)obj;
		// The cast relies on super.equals having already rejected objects of other classes.
		return _name_field.equals(lfa._name_field) && _match_index == lfa._match_index
			&& _quoted_attribute == lfa._quoted_attribute && _decoder.equals(lfa._decoder);
	}
	@Override
	public int hashCode()
	{
		// Mixes the same members that equals compares, so equal assignments hash alike.
		return (super.hashCode() ^ _name_field.hashCode()) + _match_index + Boolean.valueOf(_quoted_attribute).hashCode() + _decoder.hashCode();
	}
	
	private final FieldFacade			_name_field;
	private final int					_match_index;
	private final boolean				_quoted_attribute;
	private final IVariableDecoder		_decoder;
}
