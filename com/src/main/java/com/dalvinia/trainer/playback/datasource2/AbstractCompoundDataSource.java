/*
 * Compound sources first let the base class check whether this node itself is substituted, and
 * otherwise rebuild it from children replaced by the subclass.
 */
package com.dalvinia.trainer.playback.datasource2;

public abstract class AbstractCompoundDataSource<Implementation> extends
		AbstractDataSource<Implementation> implements
		CompoundDataSource<Implementation>
{
	@Override
	public DataSource<Implementation> replaceReferences(DataSourceReplacementContext<Implementation> substitutions) {
		DataSource<Implementation> replacement = super.replaceReferences(substitutions);
		// Identity means no direct substitution happened; any other result replaced this node
		// outright, so its children are not visited.
		if (replacement == this)
		{
			replacement = substitutions.finishReplacement(this, wrapChildReplacements(substitutions));
		}
		return replacement;
	}

	protected abstract DataSource<Implementation> wrapChildReplacements(DataSourceReplacementContext<Implementation> substitutions);

	public AbstractCompoundDataSource(DataSourceInitializer metaData)
	{
		super(metaData);
	}

	private static final long serialVersionUID = 5448132134233768199L;
}
