/*
 * Writes one cookie request header for the current transaction. It takes the host and the
 * path-plus-query from the referenced URL source and asks the backing user state's cookie jar to
 * fill a buffer with cookies. It then appends the header's trailing bytes and hands the result to
 * the assembler. When a recorded cookie header is selected, the bytes before its value and the
 * bytes after its value are reused from the request's header data. Otherwise fixed cookie-name and
 * CRLF constants are used instead. The URL source is the only reference, so replacing it is the
 * only way to get a new instance, and the header index carries over.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.net.CookieJar;
import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.trainer.playback.fields.parsers.HttpUrlFieldParser;
import com.dalvinia.util.ByteArrayBuffer;

import java.util.Collection;
import java.util.Collections;

/**
 * This datasource reads the cookies from the user state's cookie jar and writes a single
 * cookie header as a form of output.
 *
 */
public class CookieHeaderDataSource extends AbstractCompoundDataSource<Http> {
	private static final long serialVersionUID = 5652195718263495500L;
	private DataSource<Http> _url_source;
	/**
	 * Any negative value means no recorded header is selected, so the header is built from the
	 * cookie jar constants.
	 */
	private final int _cookie_header_index;
	
	/**
	 * Constructs a new CookieHeaderDataSource.
	 * @param cookieHeaderIndex - the index of the selected cookie header, if any, or -1
	 * @param url - the datasource that provides the URL of the object 
	 */
	public CookieHeaderDataSource(DataSourceInitializer initializer, int cookieHeaderIndex, DataSource<Http> url) {
		super(initializer);
		this._cookie_header_index = cookieHeaderIndex;;
		this._url_source = url;
	}

	public void write(Http out) throws OutOfDataError {
		HttpTransaction txn = out.getAssembler().getTransaction();
		String host = HostHeaderParser.getHost(HttpUrlFieldParser.getValueAsString(_url_source, HttpUrlFieldParser.UrlField.HostPort, out));
		String path = HttpUrlFieldParser.getValueAsString(_url_source, HttpUrlFieldParser.UrlField.PathQuery, out);
		ByteArrayBuffer header = new ByteArrayBuffer();
		
		byte old_header_prefix[];
		int old_header_offset;
		int old_header_headerdata_length;
		byte old_header_suffix[];
		int old_header_suffix_offset;
		int old_header_suffix_length;
		// Splits the recorded header into a prefix covering header start up to value start and a
		// suffix covering value end up to header end. For example, a header at offset 100 of
		// length 30 whose value starts at 108 with length 20 gives a prefix length of 8, a suffix
		// offset of 128 and a suffix length of 2.
		if(_cookie_header_index >= 0) {
			HeaderSet old_headers = out.getAssembler().getTransaction().getRequest().getHeaders();
			HeaderSetMap old_map = old_headers.getMap();
			int old_hdr_offset = old_map.getHeaderStartIndex(_cookie_header_index);
			int old_hdr_length = old_map.getHeaderLength(_cookie_header_index);
			old_header_prefix = old_headers.peekBytes();
			int value_offset = old_map.getHeaderValueIndex(_cookie_header_index);
			old_header_offset = old_hdr_offset;
			old_header_headerdata_length = value_offset - old_hdr_offset;
			
			int value_end_offset = value_offset + old_map.getHeaderValueLength(_cookie_header_index);
			int hdr_end_offset = old_hdr_offset + old_hdr_length;			
			old_header_suffix_offset = value_end_offset;
			old_header_suffix_length = hdr_end_offset - value_end_offset;
			old_header_suffix = old_headers.peekBytes();
		} else {
			/* old_header_prefix is the entire COOKIE1_BYTES constant */
			old_header_prefix = CookieJar.COOKIE1_BYTES;
			old_header_offset = 0;
			old_header_headerdata_length = old_header_prefix.length;
			
			/* old_header_suffix is the entire CRLF constant */
			old_header_suffix = CookieJar.CRLF_BYTES;
			old_header_suffix_offset = 0;
			old_header_suffix_length = old_header_suffix.length;
		}
		
		// When writeCookieHeader returns false, the method returns before the suffix is added, so
		// nothing reaches the assembler.
		if(!out.getAssembler().getContextualUserState().dubiousGetBackingUserState().getCookieJar().writeCookieHeader(header, 
				old_header_prefix, 
				old_header_offset, 
				old_header_headerdata_length, 
				host,
				path,
				txn.isSecure())) return;
		// The suffix comes after the cookie values, so the header ends with either the recorded
		// tail or CRLF.
		header.addBytes(old_header_suffix, old_header_suffix_offset, old_header_suffix_length);
		// Writes only the first getDataLength() bytes of the buffer's array.
		out.getAssembler().write(header.peekByteArray(), 0, header.getDataLength());		
	}

	public Collection<DataSource<Http>> getReferences() {
		return Collections.singleton(_url_source);
	}

	protected DataSource<Http> wrapChildReplacements(final DataSourceReplacementContext<Http> context) {
		DataSource<Http> rep_url_source = _url_source.replaceReferences(context);
		// Reference comparison: an unchanged URL source keeps this instance rather than building a
		// copy.
		if(rep_url_source != _url_source) {
			return new CookieHeaderDataSource(DataSourceInitializer.createCopyContext(this), _cookie_header_index, rep_url_source);
		} else return this;
	}
	
	public String toString() {
		return TextFactory.getText("Cookie_Header");
	}
}
