package com.dalvinia.privilege;

import com.dalvinia.util.ByteArrayBuffer;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.UUID;

/**
 * remote interface for access to the privilege manager's API.
 * 
 *
 */
public interface IPrivilegeManager extends Remote
{
   /**
    * Retrieve the collection of PrivilegeSets which are managed by the 
    * PrivilegeManager.
    * 
    * @return
    *    Some collection of PrivilegeSets which are imported, or null if data
    *    was requested by a client which is not fully trusted.
    *    
    * @throws RemoteException
    *    If the server was unable to obtain Privilege information.
    */
   Collection<PrivilegeSet> getPrivilegeSets() throws RemoteException;
   
   /**
    * Remove the specified PrivilegeSet from the PrivilegeManager, if it is
    * already present.
    * 
    * @param serial
    *    serial number of the privilege set to destroy
    * @throws RemoteException
    *    If the server was unable to destroy privileges.
    */
   void destroyPrivilegeSet(String serial) throws RemoteException;
   
   /**
    * 
    * @param serialized_privs
    *    Serialized PrivilegeSet which is stored in the PrivilegeManager
    * @return
    *    Privilege set which was imported, or null if the operation was 
    *    cancelled due to security privs 
    * @throws LicenseDecodeException 
    * @throws RemoteException
    * @throws DuplicateLicenseImportException
    *    serialized form contained privileges whose serial numbers matched a 
    *    PrivilegeSet already present in the server.
    */
   PrivilegeSet importPrivilegeSet(ByteArrayBuffer serialized_privs) 
      throws LicenseException, RemoteException;
   
   /**
    * 
    * @param serialized_privs
    * @return
    *    Privilege set which was replaced, or null if the operation was 
    *    cancelled due to security privs 
    * @throws LicenseDecodeException
    * @throws RemoteException
    */
   PrivilegeSet replacePrivilegeSet(ByteArrayBuffer serialized_privs)
      throws LicenseException, RemoteException;
   
   /**
    * Get the computer's unique identifier, if one could be discovered. If a
    * unique identifier can not be obtained, an exception will be thrown.
    * 
    * @return
    *    unique identifier for the computer, or null if the identifier could
    *    not be discovered
    *    
    * @throws RemoteException    */
   UUID getUserIdentifier() throws RemoteException, IdentifierLookupException;

   /**
    * Note: do not use unless you are 100% sure of what you are doing. It's valid to use Demo
    *    - when server is created second time
    *    - there are no Full privileges installed on a machine
    * If this method is used at other times the information will get lost and users will not be
    *    able to activate their licences.
    */
   void resetUserIdentifier() throws RemoteException, IdentifierLookupException;

   /**
    * Creates an object that can be converted to a JSON object and sent to the activation server
    * to activate a licence with order number given as a parameter
    * 
    * Exception has the following properties:
    * {String} Message - the string contains the error message
    * {String, Fixed} DirectionForAction - contains a string with instructions on how user can address 
    *                the exception
    * {boolean, Optional} RequiresContactingSupport - points out explicitly if the user has to contact support 
    *                to resolve the situation
    * @param order_number
    * @return
    * an object that can be converted to a JSON request with all the required fields for an activation operation
    * @throws IdentifierLookupException
    * @throws IOException in case there are problems with collecting information required for activation
    */
   ActivationBundle createActivationBundle(String order_number) throws IdentifierLookupException, IOException;
}
