/*
 * Produces a fresh random version-4 UUID string every time it is written.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;

import java.io.Serializable;
import java.util.UUID;

public class UUIDv4DataSource<Implementation extends IDataSourceAssembler> extends
AbstractDataSource<Implementation> implements Serializable
{
    private static final long serialVersionUID = 1723871441368933564L;

    public UUIDv4DataSource(DataSourceInitializer context)
    {
        super(context);
    }

    @Override
    public void write(Implementation assembler)
        throws OutOfDataError
    {
        // Writes the 36-character hyphenated form, so repeated writes give different values.
        assembler.getAssembler().write(UUID.randomUUID().toString().getBytes());
    }

    @Override
    public String toString()
    {
        return TextFactory.getText("UUIDv4DataSource.name");
    }

}
