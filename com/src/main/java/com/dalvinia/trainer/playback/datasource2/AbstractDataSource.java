package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.util.TextFactory;
import com.dalvinia.util.Coordinates1D;

import java.io.Serializable;

/***
 * Partial data source implementation.
 *
 */
public abstract class AbstractDataSource<Implementation> implements DataSource<Implementation>, Serializable
{
    /***
     * Normal constructor.
     */
    public AbstractDataSource(DataSourceInitializer ftc)
    {
    	_meta = ftc.getMetaData(); 
    }

    /***
     * Copy constructor for wrapping data source chain when changing values.
     */
    protected AbstractDataSource(AbstractDataSource<Implementation> source)
    {
    	_meta = source._meta; 
    }


    /***
     * Replaces the address of an object in a reference chain.
     *
     * @param root Top of the data source tree.
     * @param oldNode Node to remove.
     * @param newNode Node to insert it's place.
     *
     * @return Either the value of root, new node or some other
     *         data source, depending on the layer of replacement.
     */
    public static final <Implementation> DataSource<Implementation> replaceReference(DataSource<Implementation> root, DataSource<Implementation> oldNode, DataSource<Implementation> newNode)
    {
    	// Replacing the root itself needs no traversal.
    	if (oldNode == root)
    	{
    		return newNode;
    	}
    	DataSourceReplacementContext<Implementation> meta = new DataSourceReplacementContext<Implementation>();
    	meta.substitueReplacement(oldNode, newNode);
    	return root.replaceReferences(meta);
    }

	/**
     * Default implementation behavior of returning this node as appropriate
     * for a new leaf node.
	 */
    @Override
	public DataSource<Implementation> replaceReferences(DataSourceReplacementContext<Implementation> substitutions)
	{
		return substitutions.replaceValue(this);
	}


	/**
     * Default output converts the class name into a string value.
     */
    @Override
    public String toString()
    {
    	return TextFactory.getText(this.getClass().getSimpleName());
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public DataSourceMetaData getMetaData() {
		return _meta;
	}



	/***
     * Makes sure an index range is valid for a data source.
     *
     * @param ds Data source to validate.
     * @param start Start location.
     * @param count Range for the region.
     *
     * @throws java.lang.IllegalArgumentException Start or count negative.
     */
    protected static void validateSubRegion(PartitionableDataSource ds,
                                            int start,
                                            int count)
    {
        // A single sign test catches either value being negative.
        if ((start | count) < 0)
        {
            throw new IllegalArgumentException("offset: " + start + ", length: " + count);
        }

        // Also rejects ranges that run past the end, for example start 8, count 4 on a length of
        // 10.
        Coordinates1D.validateRangeContainsRange(0, ds.getLength(), start, count);
    }

	private final DataSourceMetaData _meta;

	private static final long serialVersionUID = -4146619991914950193L;
}
