/*
 * Recognises a recorded XML DigestValue whose text equals the base64 SHA1 digest of the
 * canonicalised element named by its enclosing Reference through a local "#id" URI.
 * findAssignments climbs from the value to the DigestValue tag and the Reference, then resolves
 * the URI to an element in the same document with a matching Id attribute. It rebuilds the digest
 * from recorded sources with createDatasource and reports an assignment only when the result
 * reproduces the recorded bytes. The assignment later calls createDatasource again with configured
 * sources, so playback recomputes the digest from whatever the referenced element's fields are set
 * to produce.
 */
package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ConversionOfBaseEncoder;
import com.dalvinia.trainer.playback.datasource2.transforms.DigestTransform;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.NameValueAttributeFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.asm2.Assignment;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentCollector;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentConfidence;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentContext;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentHarness;
import com.dalvinia.trainer.playback.fields.asm2.FieldConfigurationDetector;
import com.dalvinia.trainer.playback.fields.asm2.FieldSource;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class ReferenceDigestConfigurator implements FieldConfigurationDetector
{
	/**
	 * Namespace-insensitive matching lets prefixed tags such as ds:DigestValue match. The Id and
	 * URI attribute matchers also ignore case, so "id" or "ID" match too.
	 */
	public ReferenceDigestConfigurator()
	{
		this._digest_value.setIgnoreNamespace(true);
		this._reference.setIgnoreNamespace(true);
		this._id_attribute.setIgnoreCase(true);
		this._id_attribute.setIgnoreNamespace(true);
		this._uri_attribute.setIgnoreCase(true);
		this._uri_attribute.setIgnoreNamespace(true);
	}
	
	@Override
	public AssignmentConfidence getMaximumConfidence()
	{
		return AssignmentConfidence.DEFINITE;
	}

	@Override
	public void findAssignments(FieldAssignmentHarness harness, FieldSource source, AssignmentCollector collector)
	{
		final FieldFacade field = source.getField();
		// Only XML text values are candidates; their raw bytes, read from the underlying binary
		// field, are the recorded digest used in the final comparison.
		if (!(field.isType(FieldType.XML) && field.isType(FieldType.Value)))
			return;
		if (!(field instanceof BaseBinaryFieldFacade))
			return;
		final BaseBinaryFieldFacade bbff = (BaseBinaryFieldFacade)field;
		final ByteBuffer actual_contents = bbff.getField().getValue();
		final FieldFacade parent = field.getParent();
		if (!(parent instanceof NameValueFieldFacade))
			return;
		final NameValueFieldFacade parent_tag = (NameValueFieldFacade) parent;
		
		// The value's direct parent must be the DigestValue tag itself, not just any ancestor.
		if (!this._digest_value.isMatch(parent_tag))
			return;
		
		Debug.log.out("ReferenceDigestConfigurator - examining XML field: " + field);

		final NameValueAttributeFieldFacade reference = XmlFieldFacades.findParentFieldByName(field, this._reference);
		if (null == reference)
			return;
		
		Debug.log.out("ReferenceDigestConfigurator - examining reference: " + reference);
		
		final NameValueFieldFacade uri_attribute = XmlFieldFacades.findXmlAttribute(reference, this._uri_attribute);
		
		if (null == uri_attribute)
			return;
		
		final String digest_uri = uri_attribute.getValue().getStringValue();
		
		// For tags prefixed with '#', the easiest way is to search locally.
		if (!digest_uri.startsWith("#"))
		{
			Debug.log.out("Reference(s) with general URI not presently supported, document URI was: " + digest_uri);
			return;
		}
		
		Debug.log.out("ReferenceDigestConfigurator - looking for referenced field: " + digest_uri);
		
		// substring(1) drops the leading '#', so "#body-1" looks for an element whose Id is
		// "body-1".
		final NameValueAttributeFieldFacade referenced_tag = this.findTagWithMatchingId(digest_uri.substring(1), reference);
		if (null == referenced_tag)
			// Unrecognized ID, no dice
			return;
		
		// The canonicaliser fills this set with the fields the recorded digest drew on; they
		// become the assignment's dependencies.
		final Set<FieldFacade> subrequirements = new HashSet<FieldFacade>();
		
		DataSource<Http> recorded_data;
		try
		{
			recorded_data = createDatasource(referenced_tag, DatasourceSelector.RECORDED, subrequirements);
			if (null == recorded_data)
				return;
		}
		catch (RuntimeException rte)
		{
			// Canonicalization ran into some field configuration that wasn't expected -- many possible reasons.
			Debug.log.out("ReferenceDigestConfigurator - unexpected field? ", rte);
			return;
		}
		// evalSource returns null when the source runs out of data. ByteBuffer.equals(null) is
		// false, so that case also ends without an assignment.
		final ByteBuffer recorded_digest_value = evalSource(recorded_data);
		Debug.log.out("ReferenceDigestConfigurator - computed digest is: " + ByteBufferUtils.toString(recorded_digest_value));
		// ByteBuffer equality compares the remaining bytes, so the computed base64 text must match
		// the recorded text exactly, byte for byte.
		if (!actual_contents.equals(recorded_digest_value))
			return;
		final AssignmentConfidence confidence = AssignmentConfidence.DEFINITE;
		
		final ReferenceDigestAssignment assignment = new ReferenceDigestAssignment(referenced_tag, subrequirements);
		
		collector.addAssignment(assignment, confidence);
	}

	/**
	 * Evaluates against a fresh, empty UserState, so a source that needs a user variable runs out
	 * of data and yields null instead of throwing.
	 */
	private static ByteBuffer evalSource(final DataSource<Http> src)
	{
		try
		{
			final DataSourceAssembler dsa = new DataSourceAssembler(new UserState());
			return DataSourceAssembler.getValueAsByteBuffer(dsa, src);
		}
		catch (OutOfDataError ode)
		{
			Debug.log.out("ReferenceDigestConfigurator - unable to resolve recorded source", ode);
			return null;
		}
	}
	
	/**
	 * Searches the whole document holding the Reference and returns the first element with an Id
	 * attribute equal to id, or null. The AtomicReference serves only as a holder the anonymous
	 * visitor can write to, since captured locals must be final.
	 */
	private NameValueAttributeFieldFacade findTagWithMatchingId(final String id, final NameValueAttributeFieldFacade caller)
	{
		final FieldFacade root = XmlFieldFacades.findXmlRoot(caller);
		if (null == root)
			return null;
		
		final AtomicReference<NameValueAttributeFieldFacade> result = new AtomicReference<NameValueAttributeFieldFacade>();
		
		// Brute-force search of the document tree to find the referenced ID tag.
		XmlFieldFacades.visitNodes(root, new XmlDescendantVisitor()
		{	
			@Override
			public NodeVisitorResult visit(NameValueAttributeFieldFacade node)
			{
				// Returning NEXT_SIBLING skips the Reference and its descendants, so the search
				// never matches the element doing the referring.
				if (caller.equals(node))
					return NodeVisitorResult.NEXT_SIBLING;
				for (final NameValueFieldFacade attr : XmlFieldFacades.findXmlAttributes(node, ReferenceDigestConfigurator.this._id_attribute))
				{
					final FieldFacade value = attr.getValue();
					// Id attributes without a value are passed over rather than compared.
					if (null == value)
						continue;
					final String value_as_string = value.getStringValue();
					
					if (!id.equals(value_as_string))
						continue;
					
					// COMPLETE stops the walk, so when several elements share the Id the first one
					// visited wins.
					result.set(node);
					return NodeVisitorResult.COMPLETE;
				}
				return NodeVisitorResult.NEXT_CHILD_OR_SIBLING;
			}
		});
		
		return result.get();
	}
	
	/**
	 * Playback assignment for a DigestValue. It keeps the referenced element and the fields found
	 * while checking the recorded digest.
	 */
	static class ReferenceDigestAssignment extends Assignment
	{
		ReferenceDigestAssignment(NameValueAttributeFieldFacade referenced, Set<FieldFacade> dependancies)
		{
			this._referenced = referenced;
			this._subrequirements = dependancies;
		}

		@Override
		public void configureField(final AssignmentContext context)
		{
			// Builds the same digest pipeline from configured sources. Dependencies already come
			// from the detection pass, so no set is collected here.
			final DataSource<Http> datasource = createDatasource(this._referenced, DatasourceSelector.CONFIGURED, null);
			context.setFieldSource(datasource);
		}
		
		@Override
		public Set<FieldFacade> getDependancies()
		{
			// Works on a copy, so the stored set is not changed; the result is the referenced
			// element plus every field its canonical form used.
			final Set<FieldFacade> all_deps = new HashSet<FieldFacade>(this._subrequirements);
			all_deps.add(this._referenced);
			return all_deps;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (obj == this)
				return true;
			// Beyond the base comparison, two digest assignments are equal only when they
			// reference the same element; hashCode mixes in the same field, which keeps the two
			// consistent.
			if (!super.equals(obj))
				return false;
			final ReferenceDigestAssignment other = (ReferenceDigestAssignment) obj;
			return _referenced.equals(other._referenced);
		}

		@Override
		public int hashCode()
		{
			return super.hashCode() ^ this._referenced.hashCode();
		}

		private final NameValueAttributeFieldFacade _referenced;
		private final Set<FieldFacade> _subrequirements;
	}
	
	/**
	 * Each call opens a new initializer context. It chains canonicalisation of the referenced
	 * element, a SHA1 digest and base64 encoding, and returns the encoded source without
	 * evaluating it.
	 */
	static DataSource<Http> createDatasource(final NameValueAttributeFieldFacade referenced, final DatasourceSelector selector, final Set<FieldFacade> dependancies)
	{
		final DataSourceInitializer dsinit = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);
		
		// Create XML Canonicalization...
		final XmlCanonicalizer canonicalizer = new XmlCanonicalizer(dsinit, selector, false);
		
		final DataSource<Http> canonicalized_xml_field = canonicalizer.canonicalize(referenced, dependancies);
		
		// Evaluates the canonical form eagerly against empty user state on every call, including
		// the configured pass, only to log it.
		Debug.log.out("ReferenceDigestConfigurator - canonical form computed: " + ByteBufferUtils.toString(evalSource(canonicalized_xml_field)));

		// And SHA1 it...
		final DigestTransform digest_transform = new DigestTransform("SHA1");
		final DataSource<Http> digested = new TransformedDataSource<Http>(dsinit, canonicalized_xml_field, digest_transform);
		
		// Hit it with base64...
		final DataSource<Http> encoded = new TransformedDataSource<Http>(dsinit, digested, ConversionOfBaseEncoder.BASE64.getEncodingTransform());

		return encoded;
	}
	
	private final XmlNameMatcher _digest_value = new XmlNameMatcher("DigestValue");
	final XmlNameMatcher _id_attribute = new XmlNameMatcher("Id");
	private final XmlNameMatcher _reference = new XmlNameMatcher("Reference");
	private final XmlNameMatcher _uri_attribute = new XmlNameMatcher("URI");
}
