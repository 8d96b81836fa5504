package com.dalvinia.privilege;

/**
 * Interface must be implemented for clients to allow license acquisition using
 * different connectors. In practice this means that there is a rest-based
 * connection for client and there could be multiple implementations of connectors
 * for the server.
 * 
 *
 */
public interface LicenseActivationConnection
{
   /**
    * Sends an HTTP post with the activation bundle
    * The call is blocked waiting for the reply
    * The return value is the raw content of the reply
    */
   public byte[] activateLicense(ActivationBundle request_object) throws Exception;
   
   /**
    * Blocks until the reply arrives and returns the raw reply body. Any failure is thrown
    * unchanged.
    */
   public byte[] deactivateLicense(PrivilegeSet privilege_set) throws Exception;
}
