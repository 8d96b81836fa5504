package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;

/**
* For HTTP Proxy Compatibility:
*
* When using an HTTP proxy, the url in the start line of the request must
* contain a prefix containing the protocol ('http://') and hostname.
*/
public class ProxifyStartLineFilter
    extends BaseFilter
{
    @Override
    public int getMessageSegment()
    {
        // Works on the request line, where the URL prefix must go.
        return SEGMENT_START_LINE;  // request line
    }

    @Override
    public int getPriority()
    {
        return 70;
    }
    
    @Override
    public FilterTarget mapFilter( HttpMessage msg )
    {
        // The cast means this filter may only be mapped onto request messages.
        return new ProxificationTarget(this,(HttpRequest)msg);
    }

    @Override
    public byte[] resolveFilter( HttpMessage msg,
                                 UserState user,
                                 NetworkContext context,
                                 FilterMap map,
                                 FilterDataBuffer values,
                                 FilterTarget target )
        throws OutOfDataError
    {
        // The target passed in is always the one made by mapFilter above, so the cast matches.
        return ((ProxificationTarget)target).getValue(msg,map,values);
    }

    @Override
    public CharSequence getDescription()
    {
        return TextFactory.getText("ProxifyStartLineFilter.description");
    }

    //=====================================================================
    static class ProxificationTarget
      extends FilterTarget
    {
        ProxificationTarget(ProxifyStartLineFilter filter,
                            HttpRequest msg)
        {
            _filter = filter;
            _offset = msg.getRequestLine().getUrlStart();
            _length = 0;  // only using this to provide the offset
            HeaderSet headers = msg.getHeaders();
            // The Host value span is captured now so init can later match it against header filter
            // targets and copy it from the message.
            int host_idx = headers.findHeaderByID(HeaderID.HOST);
            _host_header_offset = headers.getHeaderValueStart(host_idx);
            _host_header_length = headers.getHeaderValueLength(host_idx);
        }

        byte[] getValue(HttpMessage msg,
                        FilterMap map,
                        FilterDataBuffer values)
        {
            // init runs once per target; after it, either _prefix is fixed or _deferred_target
            // names the header filter whose result must be used.
            init(msg,map);
            if ( _prefix != null )
            {
                return _prefix;
            }
            // Reached only when the Host header is filtered by a non-constant filter, so the
            // per-message resolved Host value is taken from the header segment of the buffer.
            return ByteArrayUtils.join(PROTOCOL_PREFIX,values.getData(SEGMENT_HEADER,_deferred_target));
        }

        /**
         * Synchronized so concurrent callers see one completed initialization; later calls return
         * at once and reuse the cached result.
         */
        private synchronized void init(HttpMessage msg, FilterMap map)
        {
            if ( _initialized )
            {
                return;
            }
            // The header segment holds the header filters; a target covering exactly the Host value span
            // means the Host header is filtered.
            FilterTarget[] targets = map.getFilterTargets(SEGMENT_HEADER);
            if ( targets != null )
            {
                for(int i=0; i<targets.length; i++)
                {
                    // Only an exact match on both offset and length counts, so a filter touching
                    // part of the Host value is not treated as filtering it.
                    if ( targets[i]._offset == _host_header_offset &&
                         targets[i]._length == _host_header_length )
                    {
                        _deferred_target = i;
                        if ( targets[i]._filter instanceof HeaderValueConstantFilter )
                        {
                            _prefix = ByteArrayUtils.join(
                                PROTOCOL_PREFIX,
                                ((HeaderValueConstantFilter)targets[i]._filter).getValue());
                        }
                        else if ( targets[i]._filter instanceof HeaderValueFilter )
                        {
                            // A HeaderValueFilter with no constant leaves _prefix null, which
                            // sends getValue to the buffered result.
                            byte[] constant = 
                                ((HeaderValueFilter)targets[i]._filter).getConstant();
                            if ( constant != null ) // only literal values are constant
                            {
                                _prefix = ByteArrayUtils.join(
                                    PROTOCOL_PREFIX,constant);
                            }
                        }
                        // Marked initialized inside the loop so the fallback copy below runs only
                        // when no header target matched.
                        _initialized = true;
                        return;
                    }
                }
            }
            HeaderSet headers = msg.getHeaders();


            // if here, then there is no filtration applied to the Host header
            // value so we can just grab this from the containing HTTP message.
            _prefix = ByteArrayUtils.join(
                PROTOCOL_PREFIX,
                ByteArrayUtils.copy(headers.peekBytes(),
                                    _host_header_offset,
                                    _host_header_length));
            _initialized = true;
        }

        /**
         * Index into the header segment's targets; stays -1 when the Host value is unfiltered.
         */
        private int _deferred_target = -1;
        private byte[] _prefix = null;
        private boolean _initialized = false;
        private final int _host_header_offset;
        private final int _host_header_length;
        private static final byte[] PROTOCOL_PREFIX = "http://".getBytes();
    }

    private static final long serialVersionUID = -986057472204421711L;
}
