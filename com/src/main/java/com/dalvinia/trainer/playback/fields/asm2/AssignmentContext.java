package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.FieldFacade;

public abstract class AssignmentContext
{
	private final FieldFacade _field;

	AssignmentContext( final FieldFacade field)
	{
		_field = field;
	}

	public final FieldFacade getField()
	{
		return _field;
	}

	public final void setFieldSource( final DataSource source)
	{
		// The default behavior (because we can't know the encode state of a SOURCE'd field at this point.. reset it)
		setFieldSource( source, false);
	}

	public void setFieldSource( final DataSource source, boolean honorEncoding)
	{
		if( DEBUG_ASSIGNMENTS) {
			Debug.log.out( "AssignmentContext.setFieldSource - assigning field " + _field + " with replacement value " + source);	//$NON-NLS-1$//$NON-NLS-2$
		}
		_field.setSource( source, honorEncoding, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
	}

	/**
	 * The returned name must not collide with names already in use in the context.
	 */
	abstract String createUniqueVariableName( String prefix);

	/**
	 * Allows fields to specify other fields that must be assigned prior
	 * to themselves being assigned.
	 * @param fieldMap
	 */
	public abstract void assignFields( FieldAssignmentMap fieldMap);

	public static boolean			DEBUG_ASSIGNMENTS = false;
}
