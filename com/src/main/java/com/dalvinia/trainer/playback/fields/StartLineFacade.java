/*
 * Exposes the start line of an HTTP message as a child binary field of its message facade,
 * labelled as a request line or a status line depending on the parent type. The current source is
 * taken from the parent's current source. The recorded source prefers an existing recorded source
 * for a request's start line, and otherwise builds one from the parsed message's bytes.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DerivedDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

public class StartLineFacade
    extends ComponentBinaryFieldFacade
{
    StartLineFacade(HttpMessageFieldFacade parent, BaseParsedComponentFieldData<?> child)
    {
        super(parent, new FieldFacadeRelativeUID("STARTLINE"), TextFactory.getText(parent instanceof HttpRequestFieldFacade ? "Request_Line" : "Status_Line"), child);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected DatasourceLookupResult lookupCurrentSource()
    {
        HttpMessageFieldFacade parent = (HttpMessageFieldFacade) getParent();
        DataSource source = parent.getCurrentSource();

        // Only a RequestDataSource carries a separate start line source; any other parent source
        // yields OVERLAPPED_RESULT.
        if (source instanceof RequestDataSource) {
            return DatasourceLookupResult.createResult(getField(), ((RequestDataSource) source).getStartLineSource());
        }
        else {
            return DatasourceLookupResult.OVERLAPPED_RESULT;
        }
    }

    @Override
    public DataSource getRecordedSource()
    {
        FieldFacade parent = getParent();

        if (!(parent instanceof HttpMessageFieldFacade)) {
            return null;
        }
        else if (parent instanceof HttpRequestFieldFacade) {
            HttpRequestFieldFacade request_parent = (HttpRequestFieldFacade) parent;
            DataSource parent_source = request_parent.getCurrentSource().getStartLineSource();

            // A constant source counts as recorded only when its initial author is Recorded; a
            // derived source is checked through its constant base instead.
            if (parent_source instanceof ConstantDataSource && AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(parent_source))) {
                return parent_source;
            }
            else if (parent_source instanceof DerivedDataSource<?>) {
                DerivedDataSource<?> derived = (DerivedDataSource<?>) parent_source;
                ConstantDataSource base = derived.getBaseSource();

                if (AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(base))) {
                    return base;
                }
            }
        }

        // build from bytes
        HttpMessageFieldFacade http_parent = (HttpMessageFieldFacade) parent;
        // Reached for status-line parents, and for request parents whose start line source is
        // neither a recorded constant nor derived from a recorded base.
        StartLine start_line = http_parent.getMessage().getStartLine();

        // The new source gets a fresh context authored as Recorded and spans the start line bytes
        // from offset 0 through its line terminators.
        return ByteArrayDataSource.createFromByteArray(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), start_line.peekBytes(), 0, start_line.getLengthWithLineTerminators());
    }
}
