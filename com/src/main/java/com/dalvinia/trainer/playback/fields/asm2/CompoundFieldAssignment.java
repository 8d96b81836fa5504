package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

public class CompoundFieldAssignment
	extends Assignment
{
	private final FieldAssignmentMap _children;

	public CompoundFieldAssignment( final FieldAssignmentMap children)
	{
		_children = children;
	}

	@Override
	public void initalizeSourcePrerequisites( final AssignmentContext context)
	{
		// Child fields are assigned during prerequisite setup, before any field that depends on
		// this compound one.
		context.assignFields( _children);
	}

	@Override
	public void configureField( final AssignmentContext context)
	{
		// Sub-fields do all of the assignment work, if the fields the
		//  children need ot use was duplicated or substitute, it will
		//  already have been assigned and the ASM will know to perform
		//  this parent as a no-op.
	}

	@Override
	public boolean canPruneAsNoOp( final FieldFacade field)
	{
		// The compound is a no-op only when its children's map prunes down to no-ops.
		return _children.pruneNoOps();
	}

	@Override
	public boolean equals( final Object obj)
	{
		if( this == obj) {
			return true;
		}
		// This relies on super.equals rejecting other classes before the cast.
		if( !super.equals( obj)) {
			return false;
		}
		final CompoundFieldAssignment other = (CompoundFieldAssignment)obj;
		// Equality compares the children's fields, not their assignments. Note that hashCode uses
		// the whole map.
		return _children.getFields().equals( other._children.getFields());
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() ^ _children.hashCode();
	}
}
