/*
 * Playback assignment that fills a SignatureValue field with a signature rebuilt from configured
 * sources. The server seed comes from a variable that the extractor pulls out of a BinarySecret
 * element in a response. getSource builds the signature pipeline through the detector's shared
 * factory on first use, under the variable name from getVariableName, whose suggested value is
 * "BinarySecret". The dependencies are the client key, the SignedInfo element and every field its
 * canonical form used.
 */
package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueAttributeFieldFacade;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentContext;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentSource;
import com.dalvinia.trainer.playback.fields.asm2.SingleExtractorAssignment;

import java.util.HashSet;
import java.util.Set;

final class SignatureValueAssignment extends SingleExtractorAssignment
{
	SignatureValueAssignment(AssignmentSource asource, FieldFacade client_key, NameValueAttributeFieldFacade signed_info, Set<FieldFacade> sub_reqs)
	{
		super(asource);
		
		this._client_key = client_key;
		this._signed_info = signed_info;
		this._sub_requirements = sub_reqs;
	}
	
	@Override
	protected DataSource getSource(final AssignmentContext context)
	{
		// Built once and cached; later calls return the same source even when given a different
		// context.
		if (this._configured_source == null)
			this._configured_source = SignatureValueAssignmentDetector.createSignatureSource(this._client_key,
																							 this._signed_info,
																							 DatasourceSelector.CONFIGURED,
																							 this.getVariableName(context), null);
		return this._configured_source;
	}
	
	@Override
	public Set<FieldFacade> getDependancies()
	{
		// Copies the canonicalisation fields so the stored set is left unchanged, then adds the
		// two inputs the signature is keyed on.
		final Set<FieldFacade> all_deps = new HashSet<FieldFacade>(this._sub_requirements);
		all_deps.add(this._client_key);
		all_deps.add(this._signed_info);
		return all_deps;
	}

	@Override
	protected String suggestVariableName(final AssignmentContext context)
	{
		return "BinarySecret";
	}
	
	@Override
	protected HttpExtractor createExtractor(final String varname)
	{
		return SignatureValueAssignmentDetector.createExtractor(varname);
	}
	
	private final FieldFacade _client_key;
	private final NameValueAttributeFieldFacade _signed_info;
	private final Set<FieldFacade> _sub_requirements;
	/**
	 * Null until the first getSource call fills it.
	 */
	private DataSource _configured_source;
	
	@Override
	public int hashCode()
	{
		// Since + binds tighter than ^, this is base ^ (keyHash + 10) ^ (infoHash + 20). It uses
		// the same two fields that equals compares, which keeps hashing consistent with equality.
		return super.hashCode() ^ this._client_key.hashCode() + 10 ^ this._signed_info.hashCode() + 20;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!super.equals(obj))
			return false;
		final SignatureValueAssignment o2 = (SignatureValueAssignment) obj;
		return this._client_key.equals(o2._client_key) && this._signed_info.equals(o2._signed_info);
	}
}
