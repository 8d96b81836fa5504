/*
 * Recognises NTLM messages in a value whose container was parsed by AuthenticationHeaderParser,
 * and breaks them into named component fields. After the "NTLMSSP\0" prefix is checked, the
 * message type is read; for types 1 and 3 the flags and security buffers follow, and each buffer
 * is a length/offset pair pointing elsewhere in the same message. Leaf encodings are set just
 * before the fields they are meant for, and charsets are applied to chosen fields after all fields
 * are added, so the order of calls on the ComponentFieldFactory matters.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.transforms.ByteReverseTransformDEMO;
import com.dalvinia.trainer.playback.datasource2.transforms.CompoundInvertableTransformDEMO;
import com.dalvinia.trainer.playback.datasource2.transforms.FlagTransformDEMO;
import com.dalvinia.trainer.playback.datasource2.transforms.HexEncoder;
import com.dalvinia.trainer.playback.datasource2.transforms.ImpliedInvertingTransformDEMO;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BaseBinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.ComponentFieldFactory;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public class NtlmMessageParser implements BinaryParser {
    
    protected static final byte[] NTLMPREFIX;
    
    static {
        String str = "NTLMSSP\0";
        NTLMPREFIX = str.getBytes();
    }
    
    public static boolean isNtlmMessage(final BinaryValueFieldData f) {
        return isNtlmMessage(f.getValue());
    }
    
    private static boolean isNtlmMessage(final ByteBuffer bb) {
        // Requires the prefix plus at least four more bytes for the message type read in parse; a
        // 10-byte value fails because 10 - 8 = 2. Reading the prefix advances the buffer, so on
        // success parse continues right after it.
        if (bb.remaining() - NTLMPREFIX.length < 4) {
            return false;
        }
        
        for (byte prefix : NTLMPREFIX) {
            if (prefix != bb.get()) return false;
        }
        
        return true;
    }

    @Override
    public String getName() {
        return "NTLM Message Parser";
    }

    @Override
    public ParserConfiguration getConfiguration() {
        return null;
    }

    @Override
    public FieldFacadeRelativeUID getIdentity() {
        return new FieldFacadeRelativeUID("NTLM");
    }

    @Override
    public boolean shouldParse(BaseBinaryFieldFacade field) {
        final FieldFacade container = field.getContainer();
        if ((container == null) || !(container.getParser() instanceof AuthenticationHeaderParser)) return false;
        return isNtlmMessage(field.getField());
    }

    /**
     * Flag names mapped to bit masks for FlagTransformDEMO; LinkedHashMap keeps them in insertion
     * order, and 0x80000000 is a negative int.
     */
    private static final Map<String, Integer> FLAGS;
    
    static {
        FLAGS = new LinkedHashMap<String, Integer>();
        FLAGS.put("NEGOTIATE_UNICODE", 0x0001);
        FLAGS.put("NEGOTIATE_OEM", 0x0002);
        FLAGS.put("REQUEST_TARGET", 0x0004);
        FLAGS.put("NEGOTIATE_SIGN", 0x0010);
        FLAGS.put("NEGOTIATE_SEAL", 0x0020);
        FLAGS.put("NEGOTIATE_DATAGRAM_STYLE", 0x0040);
        FLAGS.put("NEGOTIATE_LM_KEY", 0x0080);
        FLAGS.put("NEGOTIATE_NETWARE", 0x0100);
        FLAGS.put("NEGOTIATE_NTLM", 0x0200);
        FLAGS.put("NEGOTIATE_OEM_DOMAIN_SUPPLIED", 0x1000);
        FLAGS.put("NEGOTIATE_OEM_WORKSTATION_SUPPLIED", 0x2000);
        FLAGS.put("NEGOTIATE_LOCAL_CALL", 0x4000);
        FLAGS.put("NEGOTIATE_ALWAYS_SIGN", 0x8000);
        FLAGS.put("TARGET_TYPE_DOMAIN", 0x10000);
        FLAGS.put("TARGET_TYPE_SERVER", 0x20000);
        FLAGS.put("TARGET_TYPE_SHARE", 0x40000);
        FLAGS.put("NEGOTIATE_NTLM2", 0x80000);
        FLAGS.put("REQUEST_INIT_RESPONSE", 0x100000);
        FLAGS.put("REQUEST_ACCEPT_RESPONSE", 0x200000);
        FLAGS.put("REQUEST_NON_NT_SESSION_KEY", 0x400000);
        FLAGS.put("NEGOTIATE_TARGET_INFO", 0x800000);
        FLAGS.put("NEGOTIATE_128", 0x20000000);
        FLAGS.put("NEGOTIATE_KEY_EXCH", 0x40000000);
        FLAGS.put("NEGOTIATE_56", 0x80000000);
    }

    @Override
    public ParsedBinaryFieldData parse(final BinaryValueFieldData field) throws ParsingException {
        final ByteBuffer bb = field.getSliceOfValue();
        
        if (!isNtlmMessage(bb)) {
            throw new ParsingException("not NTLM");
        }
        
        // Offsets stored in security buffers count from the message start, which matches positions
        // in this slice.
        final ComponentFieldFactory factory = new ComponentFieldFactory(field, 0, bb.limit(), true);
        // All later multi-byte reads, including getInt(60), are little-endian.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        factory.setLeafEncoding(new CompoundInvertableTransformDEMO(new ImpliedInvertingTransformDEMO(HexEncoder.LOWERCASE), new ByteReverseTransformDEMO()));
        // Adds the four bytes at position 8 under the name "version"; the same bytes are then read
        // as the message type, which leaves the position at 12.
        factory.addField("version", bb.position(), 4);
        final int msgtype = bb.getInt();
        // now the content depends on the type...so, we will use the context
        // that we have to determine the type...
        String charset = null;
        int maxheader = -1;
        
        // Other message types add no further fields, so only the first field and the flags charset
        // step apply to them.
        switch (msgtype) {
            case 1:
                factory.setLeafEncoding(new FlagTransformDEMO(FLAGS, ByteOrder.LITTLE_ENDIAN));
                factory.addField("flags", bb.position(), 4);
                int flags = bb.getInt();
                factory.setLeafEncoding(null);
                /* 
                 * It is assumed that if the supplied flags are set, the
                 * matching security buffers are present...
                 */
                if ((flags & 0x1000) == 0x1000) {
                    // The masks 0x1000 and 0x2000 are NEGOTIATE_OEM_DOMAIN_SUPPLIED and
                    // NEGOTIATE_OEM_WORKSTATION_SUPPLIED in FLAGS; maxheader ends up as the
                    // smallest data offset among the buffers present, or -1 when neither is
                    // present.
                    maxheader = addSecurityBuffer("domain", bb, factory);
                }
                
                if ((flags & 0x2000) == 0x2000) {
                    int next = addSecurityBuffer("Workstation name", bb, factory);
                    if (maxheader < 0) maxheader = next;
                    else maxheader = Math.min(maxheader, next);
                }
                
                // if there is more, then the version is present
                if (((maxheader - bb.position()) >= 8) && (bb.remaining() >= 8)) {
                    factory.setLeafEncoding(new ImpliedInvertingTransformDEMO(HexEncoder.LOWERCASE));
                    factory.addField("osversion", bb.position(), 8);
                }

                charset = Charset.defaultCharset().name();
                break;
            case 3:
                factory.setLeafEncoding(null);
                // Five consecutive 8-byte buffer descriptors run from position 12 to 52; maxoffset
                // becomes the lowest data offset among them, marking where the fixed header ends.
                int maxoffset = addSecurityBuffer("LM response", bb, factory);
                int next = addSecurityBuffer("NTLM response", bb, factory);
                maxoffset = Math.min(maxoffset, next);
                next = addSecurityBuffer("Target name", bb, factory);
                maxoffset = Math.min(maxoffset, next);
                next = addSecurityBuffer("User name", bb, factory);
                maxoffset = Math.min(maxoffset, next);
                next = addSecurityBuffer("Workstation name", bb, factory);
                maxoffset = Math.min(maxoffset, next);
                
                // Flags are read at the fixed position 60 only when both that lowest offset and
                // the message size reach at least 64 bytes.
                if ((maxoffset >= 64) && (bb.limit() >= 64)) {
                    factory.setLeafEncoding(new FlagTransformDEMO(FLAGS, ByteOrder.LITTLE_ENDIAN));
                    factory.addField("flags", 60, 4);
                
                    final int rawflags = bb.getInt(60);

                // for the field types, translate unicode

                    switch (rawflags & 3) {
                    case 1:
                        charset = "UTF-16LE";
                        break;
                    case 2:
                        charset = Charset.defaultCharset().name();
                        break;
                    }
                }
                
                break;
        }
        
        if (charset != null) {
            applyCharset("Target name", factory, charset);
            applyCharset("User name", factory, charset);
            applyCharset("Workstation name", factory, charset);
        }
        
        // Runs for every message type, but it has an effect only when a flags field of the
        // matching type was added.
        applyCharset("flags", factory, Charset.defaultCharset().name());
        
        return factory.createField();
    }
    
    private static void applyCharset(final String fieldname, final ComponentFieldFactory factory, final String charset) {
        final ParsedBinaryFieldData pbf = factory.getField(fieldname);
        
        // Only value-holding binary fields take a charset; any other field is left as it is.
        if (pbf instanceof BaseBinaryValueFieldData) {
            ((BaseBinaryValueFieldData)pbf).setCharsetName(charset);
        }
    }
    
    private static int addSecurityBuffer(final String fieldname, final ByteBuffer bb, final ComponentFieldFactory factory) {
        // Each descriptor is 8 bytes: a 2-byte length, two skipped bytes, then a 4-byte offset,
        // which leaves the position at the next descriptor.
        final short length = bb.getShort();
        bb.position(bb.position() + 2);
        final int offset = bb.getInt();
        // Masking reads the length as unsigned, so a short of -1 becomes 65535.
        final int len = length & 0xffff;
        // The field is added only when offset and length fit inside the message, so offset 60 with
        // length 10 in a 64-byte message is skipped; the offset is returned either way so callers
        // can still find the end of the header.
        if ((offset >= 0) && (offset <= bb.limit()) && (len <= bb.limit() - offset)) {
            factory.addField(fieldname, offset, len);
        }
        return offset;
    }

}
