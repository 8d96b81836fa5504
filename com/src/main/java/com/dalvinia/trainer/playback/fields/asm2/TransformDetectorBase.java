/*
 * Builds the list of transform chains a detector may try: numbered properties transform-chain-1,
 * transform-chain-2 and so on each hold comma-separated transform names, looked up
 * case-insensitively in TRANSFORM_ID_MAP. getMatchOptions keeps the chains whose output on the raw
 * bytes equals the field's current value, and a matched chain can then wrap a data source with the
 * same transforms in the same order.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.URLDecoder;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.IdentityTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * 
 *         Testcase Properties
 * 
 *         transform-chain-N=... (N counting up from 1)
 * 
 */

public abstract class TransformDetectorBase
        extends CustomDetectorBase
{
    public TransformDetectorBase(Properties config)
    {
        super(config);

        // Reading stops at the first missing number: with chain-1 and chain-3 set, only chain-1 is
        // loaded.
        for (int chain_index = 1; true; chain_index++)
        {

            String transform_chain = config.getProperty("transform-chain-" + chain_index);

            if (transform_chain == null)
            {
                break;
            }

            _chains.add(new TransformChain(transform_chain));
        }
        if (_chains.isEmpty())
        {
            // With no configured chain, one empty chain stands in, so matching still compares the
            // untransformed bytes.
            _chains.add(new TransformChain(Collections.<Transform> emptyList()));
        }
    }

    protected List<TransformChain> getMatchOptions(byte[] data, BaseBinaryFieldFacade value)
    {
        List<TransformChain> result = new ArrayList<TransformChain>(_chains.size());
        for (TransformChain chain : _chains)
        {
            // A chain whose transform throws TransformationException counts as a non-match; the
            // returned list may be empty and keeps configuration order.
            try
            {
                // A fresh read-only wrapper per chain starts every chain at position 0 and keeps
                // the transforms from writing into data.
                if (chain.transform(ByteBuffer.wrap(data).asReadOnlyBuffer()).equals(value.getField().getValue()))
                {
                    result.add(chain);
                }
            }
            catch (TransformationException ex)
            {
            }
        }
        return result;
    }

    public static final class TransformChain
    {
        private final List<Transform> _transforms;

        TransformChain(String chain_descriptor)
        {
            StringTokenizer toker = new StringTokenizer(chain_descriptor, ",");
            List<Transform> t = new ArrayList<Transform>();
            while (toker.hasMoreTokens())
            {
                String transform_name = toker.nextToken().trim();
                Transform transform = TRANSFORM_ID_MAP.get(transform_name);
                if (transform == null)
                {
                    throw new IllegalArgumentException("Unrecognized transform: " + transform_name);
                }

                t.add(transform);
            }
            // StringTokenizer yields no empty tokens, so "" or ",," reach this check, while " , "
            // already fails above on an empty name.
            if (t.isEmpty())
            {
                throw new IllegalArgumentException("Blank transform chain declaration");
            }
            // Identity entries are dropped only after the blank check, so "NONE" is a valid chain
            // that ends up empty, and "URLDecode, none" leaves just the URL decoder.
            t.removeAll(Collections.singleton(IdentityTransform.INSTANCE));

            _transforms = Collections.unmodifiableList(t);
        }

        TransformChain(List<Transform> t)
        {
            _transforms = t;
        }

        public DataSource<Http> wrapDataSource(DataSourceInitializer context, DataSource<Http> result)
        {
            for (Transform transform : _transforms)
            {
                // Each transform wraps the previous result, so the first listed transform sits
                // innermost, matching the order transform() applies them.
                result = new TransformedDataSource<Http>(context, result, transform);
            }
            return result;
        }

        ByteBuffer transform(ByteBuffer data) throws TransformationException
        {
            for (Transform t : _transforms)
            {
                data = t.transform(data);
            }
            return data;
        }

        @Override
        public boolean equals(Object oth)
        {
            if (oth == this)
            {
                return true;
            }
            if (!(oth instanceof TransformChain))
            {
                return false;
            }
            TransformChain other = (TransformChain) oth;

            // List equality, so a chain declared as "NONE" equals the default empty chain.
            return this._transforms.equals(other._transforms);

        }

        @Override
        public int hashCode()
        {
            return this._transforms.hashCode() + this.getClass().hashCode();
        }
    }

    private final List<TransformChain> _chains = new ArrayList<TransformChain>();
    /**
     * Case-insensitive ordering makes "urldecode" and "UrlDecode" resolve to the same entry.
     */
    final static Map<String, Transform> TRANSFORM_ID_MAP = new TreeMap<String, Transform>(String.CASE_INSENSITIVE_ORDER);

    static
    {
        TRANSFORM_ID_MAP.put("URLDecode", URLDecoder.INSTANCE);
        TRANSFORM_ID_MAP.put("Identity", IdentityTransform.INSTANCE);
        TRANSFORM_ID_MAP.put("NONE", IdentityTransform.INSTANCE);
    }
}
