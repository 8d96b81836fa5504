/*
 * Windows system variant that prefers the native per-connection statistics support, falling back
 * to the parent's networking support when the native library cannot be linked.
 */
package com.aldelix.trainer.server;

import com.aldelix.util.Debug;

public class VistaSystem extends XPSystem {

	VistaSystem() {
		super();
	}

	@Override
	protected WindowsNetworkingSupport createAdvancedNetworkingSupport() {
		try {
			return new VistaNetworkingSupport();
		} catch(UnsatisfiedLinkError e) {
			Debug.log.out("VistaSystem.getAdvancedNetworkingSupport - Win6 network support not available:", e);
		}
		return(super.createAdvancedNetworkingSupport());
	}

}
