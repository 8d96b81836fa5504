package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.command.Command;
import com.aldelix.command.CompoundCommand;
import com.aldelix.trainer.command.RemoveExtractorsCommand;
import com.aldelix.trainer.command.RemoveFiltersCommand;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.management.DerivedAuthorDataSourceSelector;
import com.dalvinia.trainer.playback.datasource2.management.RemoveDataSourceCommand;

/**
 * This is an undoable command that runs the field assignment mapper. Undo removes every
 * ASM-produced extractor, filter and data source, rather than restoring the prior state.
 */
public class ApplyFieldAssignmentMapCommand
	extends Command
{
	private final FieldAssignmentMapper	_mapper;

	protected ApplyFieldAssignmentMapCommand( final FieldAssignmentMapper asmData)
	{
		super( "Apply Field Assignment Map", FieldAssignmentMapper.class); //$NON-NLS-1$
		// The mapper is required; undo and apply both depend on its test case.
		if( asmData == null) {
			throw new NullPointerException( "mapper"); //NOI18N
		}

		_mapper = asmData;
	}

	@Override
	public void execute()
		throws Exception
	{
		_mapper.assignFields();
	}

	@Override
	protected void doUndo()
	{
		// The removal runs as a non-undoable step, so undoing an undo does not create a second
		// history entry.
		Command undoCommand = createRemoveAsmCommand( _mapper._testcase);
		undoCommand.setUndoable( false);
		try {
			undoCommand.execute();
		} catch( RuntimeException ex) {
			throw ex;
		} catch( Exception ex) {
			Debug.log.out( "ApplyFieldAssignmentCommand.doUndo() - ASM removal failed: ", ex); //$NON-NLS-1$
			throw new RuntimeException( ex);
		}
	}

	@Override
	public boolean referencesObject( final Object obj)
	{
		return false;
	}

	public static Command createRemoveAsmCommand( final HTTPTestCase testcase)
	{
		// Extractors (and their paired filters) tagged with the older
		//  ASM prefix are removed along with the current ASM extractors.
		return new CompoundCommand(
					"Remove ASM", //$NON-NLS-1$
					FieldAssignmentMapper.class,
					new RemoveExtractorsCommand( ASM1_TAG_PREFIX, true, testcase),
					new RemoveFiltersCommand( ASM1_TAG_PREFIX, true, testcase),
					new RemoveExtractorsCommand( "#asm2", testcase), //NOI18N
					// Remove any ASM sourced datasources, since the source will be removed.
					new RemoveDataSourceCommand( testcase,
										 	     new DerivedAuthorDataSourceSelector( AutomatedDataSourceAuthor.ASM)));
	}

	/**
	 * Removal comes first, so applying twice never leaves extractors from two runs stacked.
	 */
	public static Command createApplyAsmCommand( final FieldAssignmentMapper mapper)
	{
		// Pop the old ASM extractors and filters off, then apply the new ones.
		return new CompoundCommand(
					"Apply ASM", //$NON-NLS-1$
					FieldAssignmentMapper.class,
					createRemoveAsmCommand( mapper._testcase),
					new ApplyFieldAssignmentMapCommand( mapper));
	}

	public final static String		ASM1_TAG_PREFIX = "DynamicField#"; //NOI18N
}
