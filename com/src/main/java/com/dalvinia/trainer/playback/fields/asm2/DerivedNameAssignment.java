/*
 * Configures a field as the concatenation of fixed name parts, with another field's current source
 * inserted between each neighbouring pair of parts. When the target field is binary, the parts are
 * converted with its text charset. The value field is reported as the only dependency.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class DerivedNameAssignment extends Assignment {

	public DerivedNameAssignment(FieldFacade value_field, String[] name_parts) {
		_value_field = value_field;
		_name_parts = name_parts;
	}

	/**
	 * For name parts "user_" and "_id" the result is "user_", then the value field's source, then
	 * "_id". An array with a single part gives just that part.
	 */
	public void configureField(AssignmentContext context) {
		String charset = null;
		FieldFacade field = context.getField();
		if (field instanceof BaseBinaryFieldFacade)
			charset = ((BaseBinaryFieldFacade) field).getTextCharsetName();
		DataSource value = _value_field.getCurrentSource(true);
		List<DataSource> pieces = new ArrayList<DataSource>(_name_parts.length * 2);
		DataSourceInitializer ds = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);
		addPart(0, ds, charset, pieces);
		for (int i = 1; i < _name_parts.length; i++) {
			pieces.add(value);
			addPart(i, ds, charset, pieces);
		}
		context.setFieldSource(new ConcatenatingDataSource(ds, pieces));
	}

	private void addPart(int pi, DataSourceInitializer ds, String charset, List<DataSource> pieces) {
		String part = _name_parts[pi];
		FixedValueSource cur_part = new FixedValueSource(ds, part, charset);
		// Parts that decode to zero bytes are left out, so an empty leading or trailing part adds
		// no piece.
		if (cur_part.getDecodedValue().length > 0)
			pieces.add(cur_part);
	}

	public Set<FieldFacade> getDependancies() {
		return Collections.singleton(_value_field);
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!super.equals(o))
			return false;
		// The cast assumes super.equals returns true only for another DerivedNameAssignment.
		DerivedNameAssignment other = (DerivedNameAssignment) o;
		return _value_field.equals(other._value_field)
			&& Arrays.equals(_name_parts, other._name_parts);
	}

	public int hashCode() {
		return super.hashCode()
			^ _value_field.hashCode()
			^ Arrays.hashCode(_name_parts);
	}

	private final FieldFacade _value_field;
	private final String _name_parts[];
}
