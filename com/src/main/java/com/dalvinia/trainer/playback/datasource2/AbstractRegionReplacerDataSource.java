/*
 * Region replacer sources expose each replacement's source as a child reference and find which
 * replacements overlap a requested range. Subclasses supply the replacement list through
 * getReplacements.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.util.ConflictListRegion;
import com.dalvinia.util.Coordinates1D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

abstract class AbstractRegionReplacerDataSource<Implementation extends IDataSourceAssembler>
        extends AbstractCompoundDataSource<Implementation>
        implements RegionReplacerDataSource<Implementation>
{

	private static final long serialVersionUID = -4352517306501038657L;

	public AbstractRegionReplacerDataSource(DataSourceInitializer ftc)
	{
		super(ftc);
	}

	@Override
	public Collection<DataSource<Implementation>> getReferences()
	{
		List<Replacement> replacements = getReplacements();
		ArrayList<DataSource<Implementation>> output = new ArrayList<DataSource<Implementation>>(replacements.size() + 1);

		for (Replacement replacement : replacements)
		{
			output.add(replacement._source);
		}

		return output;
	}

	@Override
	public ConflictListRegion<Replacement> getConflicts(int start, int count)
	{
		// Rejects negative or out-of-bounds ranges before the conflict search runs.
		validateSubRegion(this, start, count);
		return Coordinates1D.findConflicts(start, count, getReplacements());
	}

	protected static void validateReplacements(List<Replacement> replacements)
	{
		int start = 0;

		// Replacements must be in order and in valid range.
		for (Replacement replacement : replacements)
		{
			// Each offset must be at or after the previous replacement's end, so the list stays
			// sorted and non-overlapping. For example, after a replacement ending at 4, offset 3
			// throws while offset 4 is accepted, so touching regions are allowed.
			if (start > replacement.getOffset())
			{
				throw new IllegalArgumentException("Replacement invalid or out of order: " + replacement.getOffsetLengthMessage());
			}

			start = replacement.getEnd();
		}
	}
}
