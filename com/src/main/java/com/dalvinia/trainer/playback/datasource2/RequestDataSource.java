/*
 * Models a recorded HTTP request as four child sources (URL, request line, headers and body) and
 * writes the last three in that order. When a reference replacement drops a child,
 * wrapChildReplacements rebuilds it from the recorded request in the removal context. The rebuilt
 * child is the recorded raw bytes with some regions spliced out and filled by live sources tied to
 * the URL or body. The URL and body are settled first because the rebuilt request line and headers
 * take them as inputs. If any child changes, a new copy is returned; otherwise the same instance
 * is.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.trainer.playback.datasource2.transforms.ByteLengthTransform;
import com.dalvinia.trainer.playback.datasource2.url.BaseUrlDataSource;
import com.dalvinia.trainer.playback.datasource2.url.HostHeaderSource;
import com.dalvinia.trainer.playback.datasource2.url.RequestLineUrlPathSource;

import java.util.Arrays;
import java.util.Collection;

public class RequestDataSource extends AbstractCompoundDataSource<Http>
implements LabeledDataSource<Http>
{
    private final DataSource<Http> _url;
    private final DataSource<Http> _start_line;
    private final DataSource<Http> _headers;
    private final DataSource<Http> _body;
    private static final long serialVersionUID = 2283195980824580037L;

    public RequestDataSource(
        DataSourceInitializer context,
        DataSource<Http> url,
        DataSource<Http> start_line,
        DataSource<Http> headers,
        DataSource<Http> body)
    {
        super(context);
        _url = url;
        _start_line = start_line;
        _headers = headers;
        _body = body;
    }

    /**
     * Emits request line, then headers, then body. The URL child is not written itself.
     */
    @Override
    public void write(Http assembler)
    throws OutOfDataError {
        DataSourceAssembler.write(assembler.getAssembler(), _start_line);
        DataSourceAssembler.write(assembler.getAssembler(), _headers);
        DataSourceAssembler.write(assembler.getAssembler(), _body);
    }

    public DataSource<Http> getUrlSource ()
    {
        return _url;
    }

    public DataSource<Http> getBodySource ()
    {
        return _body;
    }

    public DataSource<Http> getStartLineSource ()
    {
        return _start_line;
    }

    public DataSource<Http> getHeaderSource ()
    {
        return _headers;
    }

    @Override
    protected DataSource<Http> wrapChildReplacements(final DataSourceReplacementContext replacement)
    {
        DataSource<Http> url = _url.replaceReferences(replacement);
        if (url == _url) System.currentTimeMillis();
        // A null result means the URL source was removed, so a base URL source built from the
        // recorded request takes its place and is offered to the context as the replacement.
        if (url == null) {
            final DataSourceRemovalContext removal = replacement.getRemovalContext();
            url = new BaseUrlDataSource(
                removal.getAutomatedDataSourceInitializer(),
                removal.getRecordedValueInitializer(),
                removal.getRecordedRequest());
            replacement.suggestReplacement(_url, url);
        }

        DataSource<Http> body = _body.replaceReferences(replacement);
        // A removed body falls back to the recorded body bytes. A missing body, or one with no
        // bytes, becomes an empty source of length 0.
        if (body == null) {
            byte[] content = null;
            int length = 0;

            final DataSourceRemovalContext removal = replacement.getRemovalContext();
            MessageBody body_message = removal.getRecordedRequest().getBody();
            if (body_message != null) {
                content = body_message.peekBytes();
                length = body_message.getLength();
            }
            if (content == null) {
                content = ByteArrayUtils.EMPTY_DATA;
                length = 0;
            }
            body = (DataSource<Http>) ByteArrayDataSource
                .<Http>createFromByteArray(removal.getRecordedValueInitializer(), content, 0, length);
            replacement.suggestReplacement(_body, body);
        }

        DataSource<Http> start_line = _start_line.replaceReferences(replacement);
        // Rebuilds the request line from its recorded bytes, terminators included. Only the URL
        // region is swapped for a source that derives the path from the URL settled above, which
        // may itself be a rebuilt one.
        if (start_line == null) {
            final DataSourceRemovalContext removal = replacement.getRemovalContext();
            RequestLine recorded_start_line = removal.getRecordedRequest().getRequestLine();
            PartitionableDataSource<Http> recorded_start_line_raw = ByteArrayDataSource.createFromByteArray(
                removal.getRecordedValueInitializer(),
                recorded_start_line.peekBytes(),
                0,
                recorded_start_line.getLengthWithLineTerminators());
            final DataSourceInitializer start_line_init = DataSourceInitializer.createAutomaticContext();
            start_line = recorded_start_line_raw.replaceRegion(
                recorded_start_line.getUrlStart(),
                recorded_start_line.getUrlLength(),
                new RequestLineUrlPathSource(start_line_init, url, recorded_start_line),
                DataSourceReplacementConflictHandler.NEVER_REPLACE);

            replacement.suggestReplacement(_start_line, start_line);
        }

        DataSource<Http> headers = _headers.replaceReferences(replacement);
        // Rebuilds the header block from its recorded bytes. Host and Content-Length have only
        // their value region replaced, while a Cookie header has its whole header span replaced.
        if (headers == null) {
            final DataSourceRemovalContext removal = replacement.getRemovalContext();
            final HeaderSet recorded_headers = removal.getRecordedRequest().getHeaders();

            PartitionableDataSource<Http> raw = ByteArrayDataSource.createFromByteArray(
                removal.getRecordedValueInitializer(),
                recorded_headers.peekBytes(), 0, recorded_headers.getLength());
            final DataSourceInitializer header_init = DataSourceInitializer.createAutomaticContext();
            // Walks headers from last to first, so a splice whose length differs from the recorded
            // region cannot shift the recorded offsets of headers still to be visited.
            for (int i = recorded_headers.getNumberHeaders() - 1; i >= 0; --i) {
                final HeaderID type = recorded_headers.getHeaderType(i);
                if (HeaderID.HOST.equals(type)) {
                    raw = raw.replaceRegion(
                        recorded_headers.getHeaderValueStart(i),
                        recorded_headers.getHeaderValueLength(i),
                        new HostHeaderSource(header_init, url),
                        DataSourceReplacementConflictHandler.NEVER_REPLACE);
                } else if (HeaderID.CONTENT_LENGTH.equals(type)) {
                    // Content-Length is computed from the current body source through a
                    // byte-length transform, so an edited body keeps the header consistent.
                    raw = raw.replaceRegion(
                        recorded_headers.getHeaderValueStart(i),
                        recorded_headers.getHeaderValueLength(i),
                        new TransformedDataSource<Http>(header_init, body, ByteLengthTransform.INSTANCE),
                        DataSourceReplacementConflictHandler.NEVER_REPLACE);
                } else if (HeaderID.COOKIE.equals(type)) {
                    final HeaderSetMap map = recorded_headers.getMap();
                    raw = raw.replaceRegion(
                        map.getHeaderStartIndex(i),
                        map.getHeaderLength(i),
                        new CookieHeaderDataSource(header_init, i, url),
                        DataSourceReplacementConflictHandler.NEVER_REPLACE);
                }
            }
            headers = raw;
            replacement.suggestReplacement(_headers, headers);
        }

        // Identity checks on all four children. For example, if only the body was rebuilt, a new
        // RequestDataSource is created with a copy context, and the other three children are
        // shared unchanged.
        if (_url == url && _start_line == start_line && _headers == headers && _body == body)
            return this;
        return (DataSource<Http>) new RequestDataSource(
            DataSourceInitializer.createCopyContext(this),
            url,
            start_line,
            headers,
            body);
    }

    @Override
    public Collection<DataSource<Http>> getReferences()
    {
        return Arrays.<DataSource<Http>>asList(_url, _start_line, _headers, _body);
    }

    /**
     * Matches by identity against the four children and returns a localized label. A null or
     * unrelated child gets null.
     */
    @Override
    public String getLabelForChild(DataSource child) {
        if (child != null) {
            if (child == _url)
                return TextFactory.getText("URL");
            if (child == _start_line)
                return TextFactory.getText("Request_Line");
            if (child == _headers)
                return TextFactory.getText("Headers");
            if (child == _body)
                return TextFactory.getText("Body");
        }
        return null;
    }

}
