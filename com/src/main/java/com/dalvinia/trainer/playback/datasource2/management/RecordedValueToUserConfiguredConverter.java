/*
 * Replacement filter that turns recorded data sources into user-configured ones during a
 * replacement pass. Sources not authored as Recorded pass through unchanged. Recorded constants
 * are rewritten by IndependantConstantRegion.removeUpstreamReferences under a user-initiated
 * initializer. Any other recorded source aborts the pass with DataSourceReplacementException.
 */
package com.dalvinia.trainer.playback.datasource2.management;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.IndependantConstantRegion;

public class RecordedValueToUserConfiguredConverter
    implements DataSourceReplacementContext.ReplacementFilter
{
    private DataSourceInitializer _user_init;
    
    /**
     * Created on first use and reused for every constant this filter converts.
     */
    private DataSourceInitializer getUserInitializer() {
        if (_user_init == null) {
            _user_init = DataSourceInitializer.createUserInitiatedContext();
        }
        return _user_init;
    }

    @Override
    public DataSource map(DataSource value,
            DataSourceReplacementContext context)
    {
        // Compares the author by reference.
        if (DataSourceAnalyzer.getAuthor(value)!=AutomatedDataSourceAuthor.Recorded) {
            return value;
        }
        if (value instanceof ConstantDataSource) {
            return IndependantConstantRegion.removeUpstreamReferences(getUserInitializer(), (ConstantDataSource) value, true);
        }
        throw new DataSourceReplacementException("Cannot convert recorded source "+value+" to user defined source");
    }
}
