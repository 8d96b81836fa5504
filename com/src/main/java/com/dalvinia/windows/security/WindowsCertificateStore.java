package com.dalvinia.windows.security;

import com.aldelix.io.NullOutputStream;
import com.aldelix.net.ssl.SystemCertificateStore;
import com.dalvinia.process.CommandLineFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class WindowsCertificateStore implements SystemCertificateStore
{

    public boolean containsCertificate (X509Certificate cert) throws IOException
    {
        List<String> commandLine = initCommands ();
        commandLine.add ("-store");
        commandLine.add ("-silent");
        addStoreSpecifiers (commandLine);
        // The serial number is passed as lowercase hex without leading zeros.
        commandLine.add (cert.getSerialNumber ().toString (16));
        CommandLineFunction.CommandLineResult result = CommandLineFunction.runCommand (commandLine);
        
        // Exit code NTE_NOT_FOUND means the certificate is not present, and 0 means it is; any
        // other exit code is treated as a failure.
        switch (result.getExitCode ())
        {
        case NTE_NOT_FOUND:
            return false;
        case 0:
            return true;
        }
        throw result.toFailure ();
    }

    
    public void addCertificate (X509Certificate cert) throws IOException, CertificateEncodingException
    {
        // certutil -addstore takes a file path, so the DER encoding is written to a temporary file
        // that is deleted afterwards, whether or not the add succeeded.
        File certfile = File.createTempFile ("cert", ".cer");
        try
        {
            FileOutputStream fs = new FileOutputStream (certfile);
            try
            {
                fs.write (cert.getEncoded ());
            }
            finally
            {
                fs.close ();
            }
            List<String> commandLine = initCommands ();
            commandLine.add ("-addstore");
            addStoreSpecifiers (commandLine);
            commandLine.add (certfile.getPath ());
            CommandLineFunction.CommandLineResult result = CommandLineFunction.runCommand (commandLine);
            if (result.getExitCode () != 0)
                throw result.toFailure ();
        }
        finally
        {
            certfile.delete ();
        }
    }
    
    
    private void addStoreSpecifiers (List<String> target)
    {
        // The -user flag must come before the store name so that the per-user store is selected
        // instead of the machine store.
        if (_is_user)
            target.add ("-user");
        target.add (_storename);
    }

    private static List<String> initCommands ()
    {
        List<String> commands = new ArrayList<String> (10);
        // The executable is resolved by name, so it is found through the process search path.
        commands.add ("certutil.exe");
        return commands;
    }
    
    
    private WindowsCertificateStore (String storename, boolean is_user)
    {
        _storename = storename;
        _is_user = is_user;
    }

    /**
     * Gets access to a Windows certificate-store by name, for a given
     * user and system combination.
     * @param storename     the name of the certificate store
     * @param is_user       whether the user or the system store is sought
     * @return the named certificate store
     */
    public static WindowsCertificateStore getStore (String storename, boolean is_user)
    {
        return new WindowsCertificateStore (storename, is_user);
    }


    /**
     * Checks whether certificate-management functionality is accessible.
     * @return <code>true</code> if and only if certificate-management functionality
     *          is accessible by direct access.
     * @throws IOException on a system failure checking for accessibility. 
     *                     One should assume <em>no access</em> on failure.
     */
    public static boolean testAccessible () throws IOException
    {
        List<String> commands = initCommands ();
        commands.add ("-?");
        // Help output is thrown away; only the exit status decides whether the tool can be used.
        CommandLineFunction.CommandLineResult result = CommandLineFunction.runCommand (commands, new NullOutputStream ());
        return (result.getExitCode () == 0);
    }


    /**
     * Gets access to the Windows root certificate store, if it is accessible.
     * @param is_user       whether the user or the system store is sought
     * @return the system-level root certificate store, or {@code null} to
     *      indicate an inability to obtain certificates
     * @see #testAccessible()
     */
    public static WindowsCertificateStore getRootStore (boolean is_user) 
        throws IOException
    {   
        if (!testAccessible ())
            return null;
        return getStore ("root", is_user);
    }


    private final String _storename;
    private final boolean _is_user;
    /**
     * A negative int when read as a signed value; it is compared directly against the exit code.
     */
    private static final int NTE_NOT_FOUND = 0x80090011;
}
