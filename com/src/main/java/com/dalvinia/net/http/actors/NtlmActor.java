package com.dalvinia.net.http.actors;

/**
 * Marker interface for NTLM authorization actors, kept for backwards
 * compatibility.
 */
@Deprecated
public interface NtlmActor extends Actor {
	/**
	 * This tag value is used to find NTLM authorization actors.
	 */
	String NTLM_AUTHORIZATION_TAG = "NtlmAuthorization";
}
