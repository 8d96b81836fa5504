package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.io.Serializable;

/**
 * Replaces the value of the header at a fixed position in the header list, using a variable, a
 * parameter or a constant.
 */
public class HeaderValueFilter extends BaseFilter implements Serializable
    {
    public HeaderValueFilter (int nth, ParamID pid, int priority)
        {
        _header_index = nth;
        _param_id = pid;
        _priority = priority;
        }

    public HeaderValueFilter (int nth, String var, int priority)
        {
        _header_index = nth;
        _variable_name = var;
        _priority = priority;
        }

    /**
     * Constructor creates a filter with the given constant header value.
     * @param nth
     * @param priority
     * @param constant
     */
    public HeaderValueFilter (int nth, int priority, final String constant)
        {
        _header_index = nth;
        // Encoded with the platform default charset.
        _constant = constant.getBytes ();
        _priority = priority;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public FilterTarget mapFilter(HttpMessage httpMsg)
        {
        HeaderSetMap hdrMap = httpMsg.getHeaders().getMap();
        FilterTarget headerFilterTarget = new FilterTarget();
        // The header index is used without a range check, unlike the lookup by ID in
        // HeaderValueConstantFilter.
        headerFilterTarget._offset = hdrMap.getHeaderValueIndex(_header_index);
        headerFilterTarget._length = hdrMap.getHeaderValueLength(_header_index);
        headerFilterTarget._filter = this;
        return headerFilterTarget;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] resolveFilter(HttpMessage origMsg, UserState currState,
                NetworkContext networkContext, FilterMap filterMap,
                FilterDataBuffer tgtData, FilterTarget target)
            throws OutOfDataError
        {
        // Order of precedence: variable, then parameter, then constant. A filter built with a
        // constant has no variable or parameter, so it reaches the last branch.
        if (_variable_name != null)
            {
            return currState.getVariable (_variable_name);
            }
        else if (_param_id != null)
            {
            return currState.getParameterProvider().getByteValue(_param_id);
            }
        else
            {
            return _constant;
            }
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public CharSequence getDescription()
        {
        // The description names its data source, which is built without a server message (null, 0,
        // 0).
        return TextFactory.getText("HeaderValueFilter.description",
                _header_index, convertToDataSource (null, 0, 0));
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
        {
        return _priority;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMessageSegment()
        {
        return HttpFilter.SEGMENT_HEADER;
        }

    public int getHeaderIndex ()
        {
        return _header_index;
        }

    @Override
    public ParamID getParamID ()
        {
        return _param_id;
        }

    public void setParamID (ParamID paramID)
        {
        _param_id = paramID;
        // Clearing the variable keeps the parameter as the only source, apart from a constant.
        _variable_name = null;
        }

    @Override
    public String getVariableName ()
        {
        return _variable_name;
        }

    public void setVariableName (String var)
        {
        _variable_name = var;
        // Clearing the parameter keeps the variable as the only source, apart from a constant.
        _param_id = null;
        }

    /**
     * Gets the constant associated with this filter.
     * @return the constant, or null if this filter does not hold one.
     */
    public byte[] getConstant()
        {
        return _constant;
        }

    /**
     * {@inheritDoc}
     *
     * <p>If this filter holds a constant, a fixed value source for it is
     * returned; otherwise the base implementation is used.</p>
     */
    @Override
    public DataSource convertToDataSource(byte[] curr_srv_msg,
    			int pos_in_srv_msg, int length_in_srv_msg)
        {
    	// A constant is reported as a fixed value, because the base conversion knows nothing about
    	// it.
    	if (_constant != null)
    		return FixedValueSource.createFromPreEncodedHttpHeaderValue(_constant);
    	else
    		return super.convertToDataSource(curr_srv_msg, pos_in_srv_msg, length_in_srv_msg);
        }

    /** serial version */
    static final long serialVersionUID = 8273033746095769695L;

    /*
     *
     * Data members
     */
    /** the header index to which this filter applies. */
    private int _header_index;

    /** the parameter which this filter fills in. */
    private ParamID _param_id;

    /** the variable which this filter fills in. */
    private String _variable_name;

    /** the constant value of the header. */
    private byte[] _constant;

    private int _priority;

  }
