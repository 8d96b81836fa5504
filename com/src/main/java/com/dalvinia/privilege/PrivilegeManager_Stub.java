/*
 * Client-side RMI stub for IPrivilegeManager: each interface method is forwarded through the
 * inherited RemoteRef to a remote object that does the real work. A static initializer looks up
 * every remote Method once by reflection. Each call passes that Method, the boxed arguments and a
 * fixed method hash to ref.invoke, then casts the returned Object to the declared type. Exceptions
 * that come back are sorted so that declared ones reach the caller unchanged and the rest are
 * wrapped.
 */
package com.dalvinia.privilege;

import java.rmi.server.RemoteStub;

public final class PrivilegeManager_Stub extends RemoteStub implements IPrivilegeManager {
    /**
     * Serialization checks this value when a stub is deserialized; changing it makes stubs
     * serialized with a different value unreadable.
     */
    private static final long serialVersionUID = 2;

    /**
     * One reflected Method per remote operation, set by the static initializer; ref.invoke needs
     * it to identify the call, and class initialization guarantees all seven are set before any
     * instance method runs.
     */
    private static java.lang.reflect.Method $method_createActivationBundle_0;
    private static java.lang.reflect.Method $method_destroyPrivilegeSet_1;
    private static java.lang.reflect.Method $method_getPrivilegeSets_2;
    private static java.lang.reflect.Method $method_getUserIdentifier_3;
    private static java.lang.reflect.Method $method_importPrivilegeSet_4;
    private static java.lang.reflect.Method $method_replacePrivilegeSet_5;
    private static java.lang.reflect.Method $method_resetUserIdentifier_6;

    // static fields
    static java.lang.Class class$com$dalvinia$privilege$IPrivilegeManager;
    /**
     * Class objects are cached lazily by the conditional expressions below: a null field triggers
     * a class$ lookup and stores the result, so each class is resolved at most once here.
     */
    static java.lang.Class class$java$lang$String;
    static java.lang.Class class$com$dalvinia$util$ByteArrayBuffer;

    static {
        // Parameter lists here must match the IPrivilegeManager signatures exactly; otherwise
        // getMethod throws NoSuchMethodException, for example if createActivationBundle no longer
        // takes a single String.
        try {
            // Each line reads the cached interface Class, or resolves and stores it through class$
            // when still null, then calls getMethod with the parameter types; this first line
            // loads IPrivilegeManager and String, and later lines reuse both.
            $method_createActivationBundle_0 = (class$com$dalvinia$privilege$IPrivilegeManager == null ? (class$com$dalvinia$privilege$IPrivilegeManager = class$("com.dalvinia.privilege.IPrivilegeManager")) : class$com$dalvinia$privilege$IPrivilegeManager).getMethod("createActivationBundle", new java.lang.Class[] {(class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String)});
            $method_destroyPrivilegeSet_1 = (class$com$dalvinia$privilege$IPrivilegeManager == null ? (class$com$dalvinia$privilege$IPrivilegeManager = class$("com.dalvinia.privilege.IPrivilegeManager")) : class$com$dalvinia$privilege$IPrivilegeManager).getMethod("destroyPrivilegeSet", new java.lang.Class[] {(class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String)});
            // An empty Class array selects the overload with no parameters.
            $method_getPrivilegeSets_2 = (class$com$dalvinia$privilege$IPrivilegeManager == null ? (class$com$dalvinia$privilege$IPrivilegeManager = class$("com.dalvinia.privilege.IPrivilegeManager")) : class$com$dalvinia$privilege$IPrivilegeManager).getMethod("getPrivilegeSets", new java.lang.Class[] {});
            $method_getUserIdentifier_3 = (class$com$dalvinia$privilege$IPrivilegeManager == null ? (class$com$dalvinia$privilege$IPrivilegeManager = class$("com.dalvinia.privilege.IPrivilegeManager")) : class$com$dalvinia$privilege$IPrivilegeManager).getMethod("getUserIdentifier", new java.lang.Class[] {});
            $method_importPrivilegeSet_4 = (class$com$dalvinia$privilege$IPrivilegeManager == null ? (class$com$dalvinia$privilege$IPrivilegeManager = class$("com.dalvinia.privilege.IPrivilegeManager")) : class$com$dalvinia$privilege$IPrivilegeManager).getMethod("importPrivilegeSet", new java.lang.Class[] {(class$com$dalvinia$util$ByteArrayBuffer == null ? (class$com$dalvinia$util$ByteArrayBuffer = class$("com.dalvinia.util.ByteArrayBuffer")) : class$com$dalvinia$util$ByteArrayBuffer)});
            $method_replacePrivilegeSet_5 = (class$com$dalvinia$privilege$IPrivilegeManager == null ? (class$com$dalvinia$privilege$IPrivilegeManager = class$("com.dalvinia.privilege.IPrivilegeManager")) : class$com$dalvinia$privilege$IPrivilegeManager).getMethod("replacePrivilegeSet", new java.lang.Class[] {(class$com$dalvinia$util$ByteArrayBuffer == null ? (class$com$dalvinia$util$ByteArrayBuffer = class$("com.dalvinia.util.ByteArrayBuffer")) : class$com$dalvinia$util$ByteArrayBuffer)});
            $method_resetUserIdentifier_6 = (class$com$dalvinia$privilege$IPrivilegeManager == null ? (class$com$dalvinia$privilege$IPrivilegeManager = class$("com.dalvinia.privilege.IPrivilegeManager")) : class$com$dalvinia$privilege$IPrivilegeManager).getMethod("resetUserIdentifier", new java.lang.Class[] {});
        } catch (java.lang.NoSuchMethodException e) {
            // Thrown from the static initializer, this aborts class initialization, and any later
            // attempt to use the class fails with NoClassDefFoundError.
            throw new java.lang.NoSuchMethodError("stub class initialization failed");
        }
    }

    // constructors
    public PrivilegeManager_Stub(java.rmi.server.RemoteRef ref) {
        // RemoteStub keeps this RemoteRef as the protected field ref, which every method below
        // invokes through.
        super(ref);
    }

    // methods from remote interfaces

    // implementation of createActivationBundle(String)
    public com.dalvinia.privilege.ActivationBundle createActivationBundle(java.lang.String $param_String_1) throws com.dalvinia.privilege.IdentifierLookupException, java.io.IOException {
        try {
            // The long is the method hash that the RMI protocol uses to identify the remote
            // method; it must agree with what the server expects for this signature.
            Object $result = ref.invoke(this, $method_createActivationBundle_0, new java.lang.Object[] {$param_String_1}, 5736815715808149249L);
            // The cast throws ClassCastException if the remote side returns another type; being a
            // RuntimeException, it passes through the first catch untouched.
            return ((com.dalvinia.privilege.ActivationBundle) $result);
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (com.dalvinia.privilege.IdentifierLookupException e) {
            throw e;
        } catch (java.io.IOException e) {
            // RemoteException extends IOException, so transport failures also leave through this
            // clause unwrapped even though RemoteException is not named in the throws clause.
            throw e;
        } catch (java.lang.Exception e) {
            // Any remaining checked exception was not declared, so it is wrapped in
            // UnexpectedException, itself a RemoteException and so an IOException, keeping the
            // throws clause valid.
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    // implementation of destroyPrivilegeSet(String)
    public void destroyPrivilegeSet(java.lang.String $param_String_1) throws java.rmi.RemoteException {
        try {
            // Void operation, so the result of invoke is discarded; only exceptions report
            // failure.
            ref.invoke(this, $method_destroyPrivilegeSet_1, new java.lang.Object[] {$param_String_1}, 1609199224584304329L);
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    // implementation of getPrivilegeSets()
    public java.util.Collection getPrivilegeSets() throws java.rmi.RemoteException {
        try {
            // A null argument array is passed because the method takes no parameters.
            Object $result = ref.invoke(this, $method_getPrivilegeSets_2, null, -1744649311818386119L);
            // The Collection is raw, so element types are whatever the server sent and are not
            // checked here.
            return ((java.util.Collection) $result);
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    // implementation of getUserIdentifier()
    public java.util.UUID getUserIdentifier() throws com.dalvinia.privilege.IdentifierLookupException, java.rmi.RemoteException {
        try {
            Object $result = ref.invoke(this, $method_getUserIdentifier_3, null, -6979277032450713297L);
            return ((java.util.UUID) $result);
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            // IdentifierLookupException is declared for this method, so it is rethrown as itself
            // rather than wrapped.
            throw e;
        } catch (com.dalvinia.privilege.IdentifierLookupException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    // implementation of importPrivilegeSet(com.dalvinia.util.ByteArrayBuffer)
    public com.dalvinia.privilege.PrivilegeSet importPrivilegeSet(com.dalvinia.util.ByteArrayBuffer $param_ByteArrayBuffer_1) throws com.dalvinia.privilege.LicenseException, java.rmi.RemoteException {
        try {
            Object $result = ref.invoke(this, $method_importPrivilegeSet_4, new java.lang.Object[] {$param_ByteArrayBuffer_1}, 5188790244035416452L);
            return ((com.dalvinia.privilege.PrivilegeSet) $result);
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (com.dalvinia.privilege.LicenseException e) {
            // LicenseException is declared, so a rejected import reaches the caller as itself, not
            // as UnexpectedException.
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    // implementation of replacePrivilegeSet(com.dalvinia.util.ByteArrayBuffer)
    public com.dalvinia.privilege.PrivilegeSet replacePrivilegeSet(com.dalvinia.util.ByteArrayBuffer $param_ByteArrayBuffer_1) throws com.dalvinia.privilege.LicenseException, java.rmi.RemoteException {
        try {
            // Same path as importPrivilegeSet, differing only in the Method and hash sent;
            // LicenseActivator relies on a LicenseException from here to report a refused
            // replacement.
            Object $result = ref.invoke(this, $method_replacePrivilegeSet_5, new java.lang.Object[] {$param_ByteArrayBuffer_1}, 8468388076561179761L);
            return ((com.dalvinia.privilege.PrivilegeSet) $result);
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (com.dalvinia.privilege.LicenseException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    // implementation of resetUserIdentifier()
    public void resetUserIdentifier() throws com.dalvinia.privilege.IdentifierLookupException, java.rmi.RemoteException {
        try {
            // No arguments and no result; only the exceptions below tell the caller whether the
            // reset succeeded.
            ref.invoke(this, $method_resetUserIdentifier_6, null, -905442092335554264L);
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (com.dalvinia.privilege.IdentifierLookupException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    // class methods
    static java.lang.Class class$(java.lang.String $param_0) {
        try {
            // Class.forName with one argument uses the loader of this stub class, so the named
            // classes must be visible to it.
            return java.lang.Class.forName($param_0);
        } catch (java.lang.ClassNotFoundException e) {
            // The checked lookup failure becomes an Error because this is called from the static
            // initializer, which cannot throw checked exceptions.
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
}
