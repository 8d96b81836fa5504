/*
 * Two replay styles, interactive or unattended, with no data attached.
 */
package com.dalvinia.net.http;

public enum ReplayMode
{
	INTERACTIVE, UNATTENDED;
}
