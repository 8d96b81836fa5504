package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collections;
import java.util.Set;

/**
 * Base of the field assignments the detectors find. Assignments are values: two are equal when
 * they are of the same class and (as each subclass adds) configure the same source, so
 * FieldAssignmentApplicator prepares an equal assignment only once. Subclasses call
 * super.equals() first; it rejects objects of other classes.
 */
public abstract class Assignment implements FieldAssignment
{
	/**
	 * Nothing to prepare by default.
	 */
	@Override
	public void initalizeSourcePrerequisites(final AssignmentContext context)
	{
	}

	@Override
	public abstract void configureField(AssignmentContext context);

	/**
	 * No dependencies by default.
	 */
	@Override
	public Set<FieldFacade> getDependancies()
	{
		return Collections.emptySet();
	}

	/**
	 * An assignment configures a source by default, so it can not be pruned.
	 */
	@Override
	public boolean canPruneAsNoOp(final FieldFacade field)
	{
		return false;
	}

	@Override
	public boolean equals(final Object obj)
	{
		// Compares classes only, so two instances of a subclass that adds no state are always
		// equal, and an instance of one subclass never equals one of its parent class.
		return obj != null && obj.getClass() == getClass();
	}

	@Override
	public int hashCode()
	{
		// Depends only on the class, so it agrees with equals; subclasses XOR their own fields
		// into it.
		return getClass().hashCode();
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName();
	}
}
