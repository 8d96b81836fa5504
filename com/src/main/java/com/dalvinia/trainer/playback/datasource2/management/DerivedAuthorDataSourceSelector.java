/*
 * Picks data sources whose initial author, as DataSourceAnalyzer reports it, equals the author
 * fixed at construction. The Automatic author is rejected with IllegalArgumentException.
 */
package com.dalvinia.trainer.playback.datasource2.management;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAuthor;

public class DerivedAuthorDataSourceSelector implements DataSourceSelector<DataSource> {
    private final DataSourceAuthor _author;
    
    public DerivedAuthorDataSourceSelector(DataSourceAuthor author) {
        // A null author fails here with a NullPointerException from equals.
        if (author.equals(AutomatedDataSourceAuthor.Automatic)) {
            throw new IllegalArgumentException("author="+author);
        }
        _author = author;
    }
    
    @Override
    public boolean select(DataSource source) {
        return _author.equals(DataSourceAnalyzer.getInitialAuthor(source));
    }
}
