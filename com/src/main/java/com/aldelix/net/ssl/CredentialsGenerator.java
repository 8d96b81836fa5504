package com.aldelix.net.ssl;

import com.aldelix.browser.OSXProxySettings;
import com.aldelix.io.WPTFileUtilities;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/**
 * Generates a local root CA certificate, kept in the preferences folder,
 * and host certificates signed by it.
 */
public class CredentialsGenerator
  {
    public static final String ROOT_ID = "root";
    
    /**
     * The length in bits of the server certificate public key.
     */
    public static final int SERVER_PUBLIC_KEY_LENGTH = 1024;
    
    /**
     * The length in bits of the local root certificate key.
     */
    public static final int CA_PUBLIC_KEY_LENGTH = 2048;
    
    /**
     * Part of the root file names; changing it makes init look for new files and generate a new
     * root CA.
     */
    public static final String VERSION_NUMBER = "5";
    
    /**
     * Base file name of the root certificate files in the preferences folder.
     */
    private static final String ROOT_CERT_BASE_FILENAME = "rootCA" + VERSION_NUMBER;
    
    /**
     * Ten years of 365 days: 365 * 10 * 86,400,000 = 315,360,000,000 ms; the long suffix avoids
     * int overflow.
     */
    private static final long VALIDITY_PERIOD = 365L * 10 * 24 * 60 * 60 * 1000; // in milliseconds
    
    private static final String CERTIFICATE_SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * Load the root credential, generating and saving a new one if none exists.
     * @throws GeneralSecurityException
     * @throws IOException
     * @throws InterruptedException
     */
    void init() throws GeneralSecurityException, IOException, InterruptedException
      {
        // The serial counter is reloaded on every init, even when the root is already loaded.
        _serialNumber = readSerialNumberFile();
        if (_rootCertificate == null)
          {
            // Fixed password for the JKS store and its key entry; loading an existing file must
            // use the same value.
            final char[] rootCertPass = "ROOT_CA_KEYSTORE_PASSWORD".toCharArray();
            
            final File rootcaFile = getRootcaFile();
            
            final KeyStore keyStore = KeyStore.getInstance("JKS");
            if (rootcaFile.exists())
              {
                final InputStream inStream =
                  new BufferedInputStream( new FileInputStream( rootcaFile ) );
                try
                  {
                    keyStore.load( inStream, rootCertPass );
                  }
                finally
                  {
                    inStream.close();
                  }
              }
            else
              {
                // no root credential. generate one.
                final KeyPair rootKeyPair = generateRSAKeyPair(CA_PUBLIC_KEY_LENGTH);
                final X509Certificate rootCertificate = generateRootCert( rootKeyPair );
                
                // Loading with null initialises an empty keystore, which setKeyEntry requires
                // before use.
                keyStore.load( null, null );
                keyStore.setKeyEntry(
                  ROOT_ID, 
                  rootKeyPair.getPrivate(), 
                  rootCertPass,
                  new Certificate[] { rootCertificate } );
                final OutputStream outStream = 
                  new BufferedOutputStream( new FileOutputStream( rootcaFile ) );
                try
                  {
                    keyStore.store( outStream, rootCertPass );
                  }
                finally
                  {
                    outStream.close();
                  }
                // The password is fixed, so the key store holding the root's private key is
                // readable by its owner alone.
                rootcaFile.setReadable( false, false );
                rootcaFile.setReadable( true, true );
                
                // write the ROOT certificate so it can be installed in the local cert store.
                File certfile = getRootcaCerFile();
                // DER encoding, written so the root can be installed in a local certificate store.
                FileOutputStream certOut = new FileOutputStream( certfile );
                try
                  {
                    certOut.write(rootCertificate.getEncoded());
                  }
                finally
                  {
                    certOut.close();
                  }
                
                File pemfile = getRootcaPemFile();
                FileWriter fw = new FileWriter(pemfile);
                try
                  {
                    PEMWriter pemWriter = new PEMWriter( new BufferedWriter(fw) );
                    pemWriter.writeObject(rootCertificate);
                    pemWriter.flush();
                    pemWriter.close();
                  }
                finally
                  {
                    fw.close();
                  }
                // On OS X the new root is also registered as a certificate authority; this happens
                // only when a root is first created.
                if (SystemFactory.getInstance().getSystem().isOSX() )
                  {
                    OSXProxySettings.setCertificateAuthority(certfile);
                  }
              }
            // Both branches end here, so a freshly generated root is also read back through the
            // keystore.
            _rootPriv = (PrivateKey) keyStore.getKey( ROOT_ID, rootCertPass );
            _rootCertificate = (X509Certificate) keyStore.getCertificate( ROOT_ID );
          }
      }
  
    X509Certificate getRootCertificate()
      {
        if (_rootCertificate == null)
          {
            throw new IllegalStateException("generator not initialised.");
          }
        return _rootCertificate;
      }
    
    /**
     * generate a new keypair for a server certificate. The user must only
     * keep the server private key.
     * 
     * @return a new keypair for a server certificate
     * @throws GeneralSecurityException
     */
    KeyPair generateServerKeyPair() throws GeneralSecurityException
      {
        // Guards against use before init, since signing needs the root key.
        if (_rootCertificate == null)
          {
            throw new IllegalStateException("generator not initialised.");
          }
        return generateRSAKeyPair(SERVER_PUBLIC_KEY_LENGTH);
      }
    
    /**
     * @param host
     * @param publickey
     * @return X509Certificate
     * @throws GeneralSecurityException
     */
    X509Certificate generateHostCertificate( final String host, 
                                                    final PublicKey publickey )
      throws GeneralSecurityException
      {
        if (_rootCertificate == null)
          {
            throw new IllegalStateException("generator not initialised.");
          }
        final X509Certificate cert = 
          this.generateEndEntityCert( host, publickey, getRootPrivateKey(), getRootCertificate() );
        // Persists the counter after each certificate, so serial numbers continue across runs.
        writeSerialNumberFile( _serialNumber );
        return cert;
      }

    /**
     * get private key.
     * 
     * @return the private used for signing host certificates
     */
    private PrivateKey getRootPrivateKey()
      {
        return this._rootPriv;
      }

    /**
     * create an RSA keypair.
     * 
     * @param length
     *          key length in bits.
     * @return a newly-generated keypair
     */
    private KeyPair generateRSAKeyPair( int length ) throws NoSuchAlgorithmException
      {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(length, new SecureRandom());
        return kpg.generateKeyPair();
      }
    
    /**
     * generate a self-signed root certificate that can be installed
     * in the users Certificate Store.
     *
     * @param rootPair a keypair that has been generated for the root certificate.
     * @return the root certificate
     * @throws GeneralSecurityException
     */
    private static X509Certificate generateRootCert(KeyPair rootPair)
            throws GeneralSecurityException
    {
      final X500Principal principal = 
              new X500Principal( "CN=Sample Root Certificate,OU=Engineer,O=ExampleOrg,L=Exampletown,S=ExampleState" );
      final X509V3CertificateGenerator cGen = new X509V3CertificateGenerator();
      final long now = System.currentTimeMillis();
      // The creation time in milliseconds serves as the serial, so roots made at different times
      // differ.
      cGen.setSerialNumber( BigInteger.valueOf( now ) );
      cGen.setIssuerDN( principal );
      cGen.setNotBefore( new Date( now ) );
      cGen.setNotAfter( new Date( now + VALIDITY_PERIOD ) );
      cGen.setSubjectDN( principal );
      cGen.setPublicKey( rootPair.getPublic() );
      cGen.setSignatureAlgorithm( CERTIFICATE_SIGNATURE_ALGORITHM );
      
      // Path length 0: this CA may sign end-entity certificates but no intermediate CAs.
      cGen.addExtension( X509Extensions.BasicConstraints, false, new BasicConstraints(0) );
      
      return cGen.generate( rootPair.getPrivate() );
    }
    
    /**
     * generate a host certificate signed by our local key.
     *
     * @param host the host name
     * @param keypair the requesting server's public key
     * @param signingKey our private key
     * @param signingCert our certificate
     * @return an endpoint certificate for HOST
	 * @throws GeneralSecurityException
     */
	private X509Certificate generateEndEntityCert( final String host, final PublicKey keypair, 
			final PrivateKey signingKey, final X509Certificate signingCert ) 
		throws GeneralSecurityException 
    {
        final X509V3CertificateGenerator cGen = new X509V3CertificateGenerator();
        // Post-increment: the certificate gets the current value and the next one gets value + 1,
        // which is then saved.
        cGen.setSerialNumber( BigInteger.valueOf( _serialNumber++ ) );
        cGen.setIssuerDN( signingCert.getSubjectX500Principal() );
        // Validity is copied from the root, so host certificates expire together with it.
        cGen.setNotBefore( signingCert.getNotBefore() );
        cGen.setNotAfter( signingCert.getNotAfter() );
        // The host is placed in the DN unescaped, so a host containing commas or equals signs
        // breaks the name or fails to parse.
        cGen.setSubjectDN( new X500Principal( "CN=" + host + ",OU=Engineer,O=ExampleOrg,L=Exampletown,S=ExampleState" ) );
        cGen.setPublicKey( keypair );
        cGen.setSignatureAlgorithm( CERTIFICATE_SIGNATURE_ALGORITHM );

        cGen.addExtension( X509Extensions.AuthorityKeyIdentifier, 
                           false,
                           new AuthorityKeyIdentifierStructure( signingCert ) );

        cGen.addExtension( X509Extensions.SubjectKeyIdentifier,
                           false,
                           new SubjectKeyIdentifierStructure(keypair) );
        
        // Marked critical: the certificate is not a CA and cannot sign others.
        cGen.addExtension( X509Extensions.BasicConstraints, true, new BasicConstraints( false ) );
       
        cGen.addExtension( X509Extensions.KeyUsage,
        		true,
                new KeyUsage(KeyUsage.digitalSignature
                        | KeyUsage.keyEncipherment) );
                
        return cGen.generate(signingKey);
    }

    static File getRootcaFile()
      {
        return new File( WPTFileUtilities.getPrefsFolder(), ROOT_CERT_BASE_FILENAME + ".ks" );
      }
    
    public static File getRootcaPemFile()
      {
        return new File( WPTFileUtilities.getPrefsFolder(), ROOT_CERT_BASE_FILENAME + ".pem" );
      }
    
    public static File getRootcaCerFile()
    {
      return new File( WPTFileUtilities.getPrefsFolder(), ROOT_CERT_BASE_FILENAME + ".cer" );
    }
    
    public static File getRootcaPkcs12File()
    {
      return new File( WPTFileUtilities.getPrefsFolder(), ROOT_CERT_BASE_FILENAME + ".p12" );
    }
    
  /**
   * Get the last certificate serial number used, from a persistent file.
   * @return the stored serial number, 1 if there is no file, or the current time if it cannot be read
   */
  static long readSerialNumberFile()
    {
      // Default when no file exists or a read fails; missing file returns 1 directly.
      long result = 1; // serial numbers start from 1 by default
      try
        {
          File file = new File( WPTFileUtilities.getPrefsFolder(), "rootCA.serialnum" );
          if( !file.exists() )
            {
              return(1L);
            }
          DataInputStream in = new DataInputStream( new FileInputStream( file ) );
          result = in.readLong();
          in.close();
        }
      catch (IOException e)
        {
          Debug.log.out("CredentialsGenerator.writeSerialNumberFile()", e );
          // Falls back to the current time in milliseconds, which is far above any counted serial,
          // so collisions with earlier ones are unlikely.
          result = System.currentTimeMillis(); // just use a unique number (the milliseconds when thrown)
        }
      return(result);
    }
  
  /**
   * Save the certificate serial number as a persistent file.
   * @param serial_number_used
   */
  static void writeSerialNumberFile( long serial_number_used )
    {
      try
      {
        File file = new File( WPTFileUtilities.getPrefsFolder(), "rootCA.serialnum");
        // The whole file is rewritten each time, holding a single 8-byte long.
        DataOutputStream out = new DataOutputStream( new FileOutputStream( file ) );
        out.writeLong( serial_number_used );
        out.flush();
        out.close();
      }
      catch (IOException e)
      {
        Debug.log.out("CredentialsGenerator.writeSerialNumberFile()", e );
      }
    }
    
    private long _serialNumber = 1;
    private X509Certificate _rootCertificate;
    private PrivateKey _rootPriv;
    
  }
