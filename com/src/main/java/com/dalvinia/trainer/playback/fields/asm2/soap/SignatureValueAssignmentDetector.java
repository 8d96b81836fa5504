/*
 * Detects a recorded SignatureValue that can be reproduced as base64 of an HMAC-SHA1 over
 * canonicalised SignedInfo. The HMAC key is derived by PShaDataSource from the base64-decoded
 * BinarySecret in the request body and a base64-decoded server seed. findAssignments finds the
 * enclosing Signature and its SignedInfo, then the client secret. It simulates extracting the seed
 * from the recorded response into a throwaway user state and evaluates the recorded-source
 * signature against that state. It reports an assignment only on an exact byte match.
 * createExtractor and createSignatureSource are shared with SignatureValueAssignment, so detection
 * and playback build the same pipeline.
 */
package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.HmacDataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.special.PShaDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ConversionOfBaseEncoder;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BodyFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.NameValueAttributeFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentCollector;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentConfidence;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentSource;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetector;
import com.dalvinia.trainer.playback.fields.asm2.FieldSource;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class SignatureValueAssignmentDetector implements FieldAssignmentDetector
{
	/**
	 * Namespace-insensitive matching lets prefixed tags, such as ds:Signature, match.
	 */
	public SignatureValueAssignmentDetector()
	{
		this._signature_value.setIgnoreNamespace(true);
		this._signed_info.setIgnoreNamespace(true);
		this._signature.setIgnoreNamespace(true);
		this._binary_secret.setIgnoreNamespace(true);
	}
	
	@Override
	public AssignmentConfidence getMaximumConfidence()
	{
		return AssignmentConfidence.DEFINITE;
	}

	@Override
	public Set<String> getFieldEquivalencyFamilies()
	{
		return Collections.emptySet();
	}

	@Override
	public void findAssignments(FieldSource source, AssignmentSource asource, AssignmentCollector collector)
	{
		final FieldFacade field = source.getField();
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
		
		if (!this._signature_value.isMatch(parent_tag))
			return;
		
		Debug.log.out("SignatureValueAssignmentDetector - looking for signed into to: " + parent);
			
		// Walks upward from the SignatureValue tag to the enclosing Signature element.
		final NameValueAttributeFieldFacade signature = XmlFieldFacades.findParentFieldByName(parent, this._signature);
		if (null == signature)
			return;
		
		// Does it contain the signed content we're looking for?
		final NameValueAttributeFieldFacade signed_info = XmlFieldFacades.getFirstChildNodeInValueByName(signature, this._signed_info);
		if (signed_info == null)
			return;
				
		Debug.log.out("SignatureValueAssignmentDetector - Looking for key exchange for signature info: " + signed_info);
		
		// Two things that should be available here: client's key, and HTTPS key exchange params.
		
		// Find the client's secret key component
		final NameValueAttributeFieldFacade client_key_field = this.getClientKey(asource.getRequest().getBody());
		
		if (null == client_key_field)
		{
			return;
		}
		
		final FieldFacade client_key = client_key_field.getValue();
		
		if (null == client_key)
			return;
		
		Debug.log.out("SignatureValueAssignmentDetector - Found client key " + client_key.getDisplayValue());
		
		// This variable name must match the one passed to createSignatureSource below, because the
		// seed is read back by that name from user state.
		final StringDelimitedExtractor extractor = createExtractor("server-seed");
		final Set<FieldFacade> subfacades = new HashSet<FieldFacade>();
		{
			// Do a simulated variable extraction on the recorded response.
			DataSource signature_value;
			try
			{
				// A fresh state holds only what this simulated extraction stores, so real user
				// variables cannot leak into the check.
				final UserState dummy_state = new UserState();
				
				// If the response has no "BinarySecret>" content, the extractor throws
				// ExtractorSourceNotFoundException and no assignment is made.
				extractor.extractData(asource.getTransaction().getRequest(), asource.getResponse(), dummy_state, null);
				
				Debug.log.out("SignatureValueAssignmentDetector - resulting simulated userstate after attempted extraction:\n" + dummy_state.report());

				// The canonicaliser fills subfacades with the SignedInfo fields the signature
				// depends on; they become the assignment's dependencies.
				signature_value = createSignatureSource(client_key, signed_info, DatasourceSelector.RECORDED, "server-seed", subfacades);
				
				// Evaluated against the simulated state, so the seed comes from the recorded
				// response rather than from any configured value.
				final ByteBuffer recorded_value = DataSourceAssembler.getValueAsByteBuffer(new DataSourceAssembler(dummy_state), signature_value);
				Debug.log.out("SignatureValueAssignmentDetector - comparing computed signature \"" + ByteBufferUtils.toString(recorded_value) +
							  "\" against recorded \"" + ByteBufferUtils.toString(actual_contents) + "\"");
				
				if (!recorded_value.equals(actual_contents))
					return;
			}
			catch (ExtractorSourceNotFoundException esnfe)
			{
				// Unable to find pre-shared key.
				return;
			}
			catch (RuntimeException rte)
			{
				// Canonicalization ran into some field configuration that wasn't expected -- many possible reasons.
				Debug.log.out("SignatureValueAssignmentDetector - error parsing field structure", rte);
				return;
			}
			catch (OutOfDataError ode)
			{
				Debug.log.out("SignatureValueAssignmentDetector - out of data with recorded response?", ode);
				return;
			}
		}
				
		// Reached only when the recomputed signature matches the recorded bytes exactly.
		final SignatureValueAssignment svam = new SignatureValueAssignment(asource, client_key, signed_info, subfacades);
		collector.addAssignment(svam, AssignmentConfidence.DEFINITE);
	}


	
	/**
	 * The start delimiter omits '<' and any prefix, so both <BinarySecret> and <t:BinarySecret>
	 * open a match, which ends at the next "</". The search is limited to message content.
	 */
	static StringDelimitedExtractor createExtractor(final String varname)
	{
		final StringDelimitedExtractor extractor = new StringDelimitedExtractor("BinarySecret>".getBytes(),
																					  "</".getBytes(),
																					  1,
																					  EntityDecoder.suggestDecoder(IVariableDecoder.NULL_DECODER),
																					  varname,
																					  HttpMessageFilters.CONTENT);
		return extractor;
	}
	
	/**
	 * The canonicalised SignedInfo is the HMAC message. The selector picks recorded or configured
	 * sources for the SignedInfo fields and the client key. The server seed is always read from
	 * the named user variable, which is why detection must run the extractor first.
	 */
	static DataSource createSignatureSource(final FieldFacade client_key,
											 final NameValueAttributeFieldFacade signed_info,
											 final DatasourceSelector selector,
											 final String server_seed_variable,
											 final Set<FieldFacade> subfacades)
	{
		// Generate the datasource
		final DataSourceInitializer dsinit = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);
		
		// Base input is an XML canonicalization of SignedInfo
		final XmlCanonicalizer canonicalizer = new XmlCanonicalizer(dsinit, selector, true);
		final DataSource raw_signed_info = canonicalizer.canonicalize(signed_info, subfacades);
		
		// Client secret is base64-decoded as the first parameter.
		final DataSource secret_base64 = selector.getSource(client_key, true);
		final DataSource decoded_secret = base64decode(dsinit, secret_base64);
		
		// Second chunk is the server's seed
		final UserStateSource usv = new UserStateSource(dsinit, server_seed_variable);
		final DataSource decoded_seed = base64decode(dsinit, usv);
		
		// First iteration is Pseudorandom SHA, which is the derived part.
		final PShaDataSource psha = new PShaDataSource(dsinit, decoded_secret, decoded_seed, 256);
		
		// Hmac it with the canonicalized form,
		final HmacDataSource raw_signature = new HmacDataSource(dsinit, psha, raw_signed_info, "HmacSHA1");
		
		// Finally base64-encode.
		final TransformedDataSource base64_signature = new TransformedDataSource(dsinit,
																							 raw_signature,
																							 ConversionOfBaseEncoder.BASE64.getEncodingTransform());
		return base64_signature;
	}
	
	/**
	 * Wraps a source so its base64 text is decoded to raw bytes before use.
	 */
	private static DataSource base64decode(final DataSourceInitializer dsinit, final DataSource toconvert)
	{
		return new TransformedDataSource(dsinit, toconvert, ConversionOfBaseEncoder.BASE64.getDecodingTransform());
	}

	/**
	 * Returns the first BinarySecret element found among the body's XML children, or null when the
	 * body, its children or a match is missing. Non-XML children are skipped.
	 */
	private NameValueAttributeFieldFacade getClientKey(final BodyFacade body)
	{
		if (null == body)
			return null;
		final Collection<? extends FieldFacade> children = body.getChildren();
		if (null == children)
			return null;
		final AtomicReference<NameValueAttributeFieldFacade> tag = new AtomicReference<NameValueAttributeFieldFacade>();
		
		find_secret: for (final FieldFacade child : children)
		{
			if (!child.isType(FieldType.XML))
				continue;
			
			XmlFieldFacades.visitNodes(child, new XmlDescendantVisitor()
			{
				@Override
				public NodeVisitorResult visit(final NameValueAttributeFieldFacade node)
				{
					if (!SignatureValueAssignmentDetector.this._binary_secret.isMatch(node))
						return NodeVisitorResult.NEXT_CHILD_OR_SIBLING;
					tag.set(node);
					// COMPLETE ends the walk at the first match inside this child.
					return NodeVisitorResult.COMPLETE;
				}
			});	
			
			// No match in this child, so the next XML child is searched; the first child with a
			// match ends the loop.
			if (tag.get() == null)
				continue;

			break find_secret;
		}
		
		return tag.get();
	}
	
	final XmlNameMatcher _binary_secret = new XmlNameMatcher("BinarySecret");
	private final XmlNameMatcher _signature_value = new XmlNameMatcher("SignatureValue");
	private final XmlNameMatcher _signed_info = new XmlNameMatcher("SignedInfo");
	private final XmlNameMatcher _signature = new XmlNameMatcher("Signature");
}
