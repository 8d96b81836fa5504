/*
 * Searches the response content for values framed by a given prefix and suffix, and reports those
 * that can produce the current field. Each framed span is first tested as a whole encoded value.
 * If that fails and a fragment pattern is configured, each decoder captures the span, and the
 * captured bytes are looked up inside the field so the field can be rebuilt from constants around
 * them. A factory supplied by subclasses turns each hit into a DelimitedAssignment that carries
 * the prefix's occurrence number.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BaseFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

abstract class DelimitedDetectorBase extends EncodableDetectorBase implements FieldAssignmentDetector {

	public DelimitedDetectorBase(Properties args) {
		super(args);
		_fragment_pattern = optionalPattern(args,"fragment.pattern");
	}

	public void findAssignments(FieldSource fsrc, AssignmentSource src, AssignmentCollector assns, 
							byte[] prefix, byte[] suffix, AssignmentFactory factory) {
		FieldFacade field = fsrc.getField();		
		if(!(field instanceof BaseFieldFacade))
			return;
		BaseBinaryFieldFacade bfld = ((BaseFieldFacade)field).asBinaryField();
		if(bfld == null)
			return;		
		// buf holds the field's own value and is used only on the fragment path.
		ByteBuffer buf = bfld.getField().getValue();
		ByteArrayBuffer abuf = src.getTransaction().getResponse().getContent();
		if(abuf == null)
			return;
		byte[] content = abuf.peekByteArray();
		if(content == null)
			return;
		// Only the first dlen bytes of the peeked array are valid, so every search is bounded by
		// that length.
		final int dlen = abuf.getDataLength();
		int offset = -1;
		int match_count = 0;
		do {
			// Starting at -1 and adding one on each pass restarts the search one byte after the
			// previous prefix start, so overlapping prefixes are found too.
			offset++;
			offset = ByteArrayUtils.findSubarray(content, offset, dlen-offset, prefix);
			if(offset < 0)
				break;
			// The one-based occurrence number of the prefix; it is passed to the factory as
			// field_index.
			match_count++;
			int enc_offset = offset + prefix.length;
			// findSubarray returns an absolute index, so enc_end is the suffix position, not a
			// length; the span length is enc_end-enc_offset.
			int enc_end = ByteArrayUtils.findSubarray(content, enc_offset, dlen-enc_offset, suffix);
			if(enc_end < 0)
				break;
			Collection<EncodingMatch> match_options = getMatchOptions(ByteArrayUtils.copy(content,enc_offset,(enc_end-enc_offset)), bfld);			
			if(!match_options.isEmpty()) {
				for(EncodingMatch opt : match_options) {
					DelimitedAssignment assn = factory.createAssignment(src, opt, DataSourceValueAdapter.WHOLE_VALUE_ADAPTER, match_count);
					assns.addAssignment(assn, getMaximumConfidence());
					// This break leaves only the inner loop; the do-while condition then ends the
					// scan as well.
					if(!assns.willAcceptAssignments(getMaximumConfidence()))
						break;
				}
			} else if(_fragment_pattern != null
				&& assns.willAcceptAssignments(AssignmentConfidence.Fragmented)) {
				for(IVariableDecoder decoder : _decoders) {
					byte[] fragment = decoder.capture(content, enc_offset, enc_end - enc_offset);
					CharBuffer str_val = src.getResponse().getContentTextCharset().decode(ByteBuffer.wrap(fragment));
					if(_fragment_pattern.matcher(str_val).matches()) {
						// The code assumes a successful findInContent leaves the view's position
						// just past the fragment, so the position minus the fragment length is
						// where the fragment starts.
						ByteBuffer[] buffer_list = new ByteBuffer[]{ByteBuffer.wrap(fragment)};
						ByteBuffer view = buf.asReadOnlyBuffer();
						int pos = view.position();
						if(!ByteBufferUtils.findInContent(buffer_list, view))
							continue;
						List<byte[]> pieces = new ArrayList<byte[]>();
						// The first constant runs from the field value's starting position up to
						// the first occurrence.
						captureConstant(buf, pos, view.position() - fragment.length, pieces);
						do {
							int f_start = view.position();
							// pos marks the end of the previous occurrence, which is where the
							// next constant begins.
							pos = f_start;
							int f_end;
							if(ByteBufferUtils.findInContent(buffer_list, view)) {
								f_end = view.position();
							} else {
								break;
							}
							captureConstant(buf, pos, f_end - fragment.length, pieces);
						} while(true);
						// The tail after the last occurrence is added even when empty, so there is
						// always one more piece than there are occurrences. For example,
						// "x-ABC-y-ABC" with fragment "ABC" gives "x-", "-y-" and "".
						captureConstant(buf, pos, view.limit(), pieces);
						DelimitedAssignment assn = factory.createAssignment(src, new EncodingMatch(decoder, false), new DataSourceToFragmentedValueAdapter(pieces), match_count);
						// A fragmented assignment never claims more than Fragmented, nor more than
						// the detector's maximum.
						assns.addAssignment(assn, AssignmentConfidence.leastConfidence(AssignmentConfidence.Fragmented, getMaximumConfidence()));
						if(DEBUG_DISCOVERY) {
							Debug.log.out("DelimitedDetectorBase - discovered fragmented assignment for field " + toDebugDisplay(field) 
								+ " delimited by (n=" + match_count + ") " + new String(prefix) + "..." + new String(suffix));
						}						
						if(!assns.willAcceptAssignments(AssignmentConfidence.Fragmented))
							break;
					}
				}
			}
		} while(assns.willAcceptAssignments(getMaximumConfidence()));
	}

	private static void captureConstant(ByteBuffer buf, int start, int end, List<byte[]> pieces) {
		// Copying through a read-only duplicate leaves buf's own position unchanged.
		ByteBuffer alt_view = buf.asReadOnlyBuffer();
		alt_view.position(start);
		byte[] dupval = new byte[end - start];
		alt_view.get(dupval);
		pieces.add(dupval);
	}

	/**
	 * For a field in a name/value pair the pair's display value is shown; otherwise it is
	 * name=value.
	 */
	private static String toDebugDisplay(FieldFacade field) {
		String fdisplay;		
		FieldFacade parent = field.getParent();
		if(parent instanceof NameValueFieldFacade) {
			fdisplay = parent.getDisplayValue();
		} else {
			fdisplay = field.getDisplayName() + '=' + field.getDisplayValue();
		}			
		return fdisplay;
	}

	private final Pattern _fragment_pattern;

	protected static abstract class AssignmentFactory {

		public abstract DelimitedAssignment createAssignment(AssignmentSource src, EncodingMatch encoding, DataSourceValueAdapter vadapter, int field_index);

	}

	/**
	 * As an inner class, its getName() call resolves to the enclosing detector's name.
	 */
	protected class ConstantDelimitedAssignmentFactory extends AssignmentFactory {

		public ConstantDelimitedAssignmentFactory(byte[] prefix, byte[] suffix) {
			if(prefix == null)
				throw new NullPointerException("prefix");
			_prefix = prefix;
			if(suffix == null)
				throw new NullPointerException("suffix");
			_suffix = suffix;
		}

		@Override public DelimitedAssignment createAssignment(AssignmentSource src, EncodingMatch encoding, DataSourceValueAdapter vadapter, int field_index) {
			return new StringDelimitedAssignment(src, vadapter, getName(), _prefix, _suffix, field_index, encoding);
		}

		private final byte[] _prefix, _suffix;
	}

	/**
	 * Read once from the debug properties when the class loads.
	 */
	public static boolean DEBUG_DISCOVERY;

	static {
		DEBUG_DISCOVERY = DebugProperties.getDebugState("DelimitedDetectorBase.discovery");
	}
}
