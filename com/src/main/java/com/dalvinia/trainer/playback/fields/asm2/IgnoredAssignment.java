/*
 * Assignment that configures nothing and always permits pruning; a single shared INSTANCE is
 * available.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

class IgnoredAssignment extends Assignment
{
	public void configureField(AssignmentContext context)
	{
	}

	@Override
	public boolean canPruneAsNoOp(FieldFacade field)
	{
		return true;
	}
	public static final IgnoredAssignment INSTANCE = new IgnoredAssignment();
}
