/*
 * Checked exception for license failures; each of the four constructors passes its message and
 * cause unchanged to Exception.
 */
package com.dalvinia.privilege;

public class LicenseException extends Exception {

	private static final long serialVersionUID = 1369706343751003945L;
	
		public LicenseException() {
			super();
			}
	
		public LicenseException(String message) {
			super(message);
			}
		
		public LicenseException(Throwable cause) {
			super(cause);
			}
		
		public LicenseException(String message, Throwable e) {
			super(message, e);
			}
}
