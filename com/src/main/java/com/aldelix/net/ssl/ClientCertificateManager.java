package com.aldelix.net.ssl;

import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.param.ParameterProvider;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;

/**
 * Manages certificates that should be presented to secure servers
 * that require client certificate authentication (SSL handshake).
 */
public class ClientCertificateManager extends KeyStoreManager
{
  /**
   * Lazy singleton with no locking; two threads calling this first at once can each build an
   * instance, each with its own certificate pool.
   */
  public static ClientCertificateManager getInstance()
  {
    if( _instance == null )
    {
      _instance = new ClientCertificateManager();
    }
    return( _instance );
  }
  
  public List<DataSet> getDatasets()
  {
    return( _datasets );
  }
  
  public void setDatasets( List<DataSet> datasets )
  {
    this._datasets = datasets;
  }
  
  /**
   * Caches one KeyManagerFactory per certificate file name. Returns null when either the file name
   * or the password is null, so callers must handle a missing certificate.
   */
  protected KeyManagerFactory getCertificateFromPool( String certificateFile, String password ) throws 
    KeyStoreException, IOException, NoSuchAlgorithmException, 
    CertificateException, NoSuchProviderException, UnrecoverableKeyException
  {
    KeyManagerFactory certificate = null;
    if( certificateFile != null && password != null )
    {
      // The whole check-then-load runs under the map lock, so a given file is loaded at most once
      // even when connections ask for it concurrently.
      synchronized( _map )
      {
        //check map for the certificate
        if( !_map.containsKey(certificateFile)) 
        {
          //not there, then have to create it
          certificate = loadKeyManagerFactory( certificateFile, password);
          //put the certificate in the map
          _map.put(certificateFile, certificate);
        }
        else
        {
          //retrieve the certificate from the map
          certificate = (KeyManagerFactory) _map.get(certificateFile);
        }
      }
    }
    return(certificate);
  }


  /**
   * get the name of the certificate that applies to all hosts
   * unless a unique host is specified
   */
  public String getDefaultCertificateName() 
  {
    String name = SystemProperties.getInstance().getDefaultClientCertificate().trim();
    if( "".compareTo(name) == 0 || NONE.compareTo(name) == 0)
    {
      name = null;
    }
    return( name );
  }
    
  /**
   * set the default certificate
   * @param name The name of the certificate that applies when no unique host certificate is found.
   */
  public void setDefaultCertificate(String name) 
  {
    // Null is stored as an empty string, which getDefaultCertificateName reads back as null.
    if( name == null )
    {
      name = "";
    }
    SystemProperties.getInstance().setDefaultClientCertificate(name);
  }
  
  /**
   * The name of the data set containing information about how to use specific client certificates for specific hosts.
   * @return name of the data set
   */
  public String getDatasetName()
  {
    return( SystemProperties.getInstance().getClientCertificateDataset() );
  }

  /**
   * Set the name of the dataset containing client certificate information
   */
  public void setDatasetName( String datasetName )
  {
    SystemProperties.getInstance().setClientCertificateDataset(datasetName);
  }
  
  /**
   * The name of the column in the data set that will provide the client certificate file.
   * @return column name
   */
  public String getDatasetColumn()
  {
    return(SystemProperties.getInstance().getClientCertificateDatasetColumn() );
  }
  
  /**
   * Set the dataset column for client certificates
   */
  public void setDatasetColumn( String columnName )
  {
    SystemProperties.getInstance().setClientCertificateDatasetColumn(columnName);
  }
  
  /**
   * The name of the column in the client certificate dataset that will provide the password for the certificate file.
   * @return column name
   */
  public String getDatasetPasswordColumn()
  {
    return( SystemProperties.getInstance().getClientCertificateDatasetPasswordColumn() );
  }
  
  /**
   * Set the name of the dataset column containing the certificate passwords
   * @param password name of the password column
   */
  public void setDatasetPasswordColumn( String password )
  {
    SystemProperties.getInstance().setClientCertificateDatasetPasswordColumn( password == null ? "" : password.trim() );
  }
  
  /**
   * The password for the default certificate
   * @return the default certificate password
   */
  public String getDefaultCertificatePassword()
  {
    return( SystemProperties.getInstance().getDefaultClientCertificatePassword().trim() );
  }
  
  /**
   * Set the password for the default certificate
   * @param password :String
   */
  public void setDefaultCertificatePassword( String password )
  {
     SystemProperties.getInstance().setDefaultClientCertificatePassword( password == null ? "" : password );
  }
  
  /**
   * create a KeyManagerFactory based on a keystore file
   */
  public KeyManagerFactory loadKeyManagerFactory( String filename, String password) throws 
    KeyStoreException, IOException, NoSuchAlgorithmException, 
    CertificateException, NoSuchProviderException, UnrecoverableKeyException
  {
    // Checked before the password is used, so a missing file gives FileNotFoundException rather
    // than a keystore error.
    if( !containsFile( filename ))
    {
      throw(new FileNotFoundException());
    }
    char[] passwordArray = password.toCharArray();
    
    // keystore may come from the recording
    KeyStore keyStore = loadKeystore(filename, password);
    //create a key manager factory
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    // The same password unlocks both the PKCS#12 store and its private key; a store whose key uses
    // a different password fails here with UnrecoverableKeyException.
    kmf.init(keyStore, passwordArray);

    return(kmf);
  }
  
  /**
   * the keystore may come from the recording,
   * or it may be one of the certificates we got from import.
   * Whichever, we assume that its format is PKCS#12, which has
   * both the public and private keys.
   * @param filename :String
   * @param password :String
   * @return KeyStore
   * @throws KeyStoreException
   * @throws IOException
   * @throws NoSuchAlgorithmException
   * @throws CertificateException
   */
  public KeyStore loadKeystore( String filename, String password) throws 
    KeyStoreException, IOException, NoSuchAlgorithmException, 
      CertificateException
  {
    KeyStore keyStore = null;
    // Returns null rather than throwing when the file is not in the certificate directory.
    if( containsFile(filename))
    {
      keyStore = KeyStore.getInstance("PKCS12");
      // The filename may be partial; getFileAndPathName adds the directory and suffix.
      keyStore.load(new FileInputStream( getFileAndPathName(filename) ), password.toCharArray() );
    }
    return(keyStore);
  }

  /**
   * Get the filename for the next client certificate.
   * @param data :ParameterProvider
   * @return next filename, or null if none applies
   */
  public synchronized String getNextKeyStoreFilename( ParameterProvider data ) throws OutOfDataError
  {
    String result = null;
    if( getPlaybackStyle() == NO_CERTIFICATE  )
    {
      result = null;
    }
    else if( getPlaybackStyle() == RECORDING_CERTIFICATE )
    {
      result = getDefaultCertificateName();
    }
    else if( getPlaybackStyle() == UNIQUE_CERTIFICATE && data != null )
    {
      result = data.getValue( new ParamID( getDatasetName(), getDatasetColumn() ));
    }
    if( _debug_certificates )
    {
      Debug.log.out("ClientCertificateManager: getNextKeyStoreFilename() returns " + result );
    }
    return( result );
  }
  
  /**
   * Get the password for the next client certificate.
   * @param data :ParameterProvider
   * @return next password, or null if none applies
   */
  public synchronized String getNextKeyStorePassword( ParameterProvider data ) throws OutOfDataError
  {
    String result = null;
    if( getPlaybackStyle() == NO_CERTIFICATE  )
    {
      result = null;
    }
    else if( getPlaybackStyle() == RECORDING_CERTIFICATE )
    {
      result = getDefaultCertificatePassword();
    }
    else if( getPlaybackStyle() == UNIQUE_CERTIFICATE && data != null )
    {
      // Reads the same dataset as getNextKeyStoreFilename but the password column, so file and
      // password come from matching rows only if the provider keeps them in step.
      result = data.getValue( new ParamID( getDatasetName(), getDatasetPasswordColumn() ));
    }
    return( result );
  }

  /**
   * Directories are searched one level deep: only matching files directly inside are copied and
   * subdirectories are not entered. Plain files given directly are copied regardless of the
   * filter. An existing file of the same name in the certificate directory is replaced by the
   * copy.
   */
  public void importCertificates( File[] files, FilenameFilter filter ) throws IOException
  {
    for( int i=0; i<files.length; i++ )
    {
      if( files[i].isDirectory() )
      {
        // copy the matching files directly inside the directory
        File[] childFiles = files[i].listFiles(filter);
        for( int j=0; j<childFiles.length; j++ )
        {
          File destFile = new File( getDirectory() + File.separator + childFiles[j].getName() );
          FileUtilities.copyFile( childFiles[j], destFile );
        }
      }
      else
      {
        File destFile = new File( getDirectory() + File.separator + files[i].getName() );
        FileUtilities.copyFile( files[i], destFile );
      }
    }
  }
  
  /**
   * With no parameter provider the default certificate is used whatever the playback style.
   */
  private String getClientCertificateFilename( ParameterProvider data ) throws OutOfDataError
  {
    ClientCertificateManager ccm = ClientCertificateManager.getInstance();
    String clientCertificate = null;
    if( data == null )
    {
      clientCertificate = ccm.getDefaultCertificateName();
    }
    else
    {
      clientCertificate = ccm.getNextKeyStoreFilename(data);
    }
    return( clientCertificate );
  }
 
  private String getClientCertificatePassword( ParameterProvider data ) throws OutOfDataError
  {
    ClientCertificateManager ccm = ClientCertificateManager.getInstance();
    String clientCertificatePassword = null;
    if( data == null )
    {
      clientCertificatePassword = ccm.getDefaultCertificatePassword();
    }
    else
    {
      clientCertificatePassword = ccm.getNextKeyStorePassword(data);
    }
    return( clientCertificatePassword );
  }

  /**
   * Get the client certificate to be presented for this connection.
   */
  public KeyManagerFactory getNextClientCertificate( ParameterProvider data ) throws 
    OutOfDataError, KeyStoreException, IOException, NoSuchAlgorithmException, 
    CertificateException, NoSuchProviderException, UnrecoverableKeyException
  {
    // The filename is fetched before the password; with a dataset both come from the same call
    // sequence, so keep this order.
    return( this.getCertificateFromPool( getClientCertificateFilename(data), getClientCertificatePassword(data) ));
  }
  
  /**
   * Get a KeyManagerFactory for the default certificate.
   */
  public KeyManagerFactory getDefaultClientCertificate() throws 
    GeneralSecurityException, IOException
  {
    return( this.getCertificateFromPool( getDefaultCertificateName(), getDefaultCertificatePassword() ));
  }

  /**
   * The playback style can be NO_CERTIFICATE, RECORDING_CERTIFICATE (the default certificate)
   * or UNIQUE_CERTIFICATE (certificates taken from a dataset).
   * @return int
   */
  public int getPlaybackStyle()
  {
    return( SystemProperties.getInstance().getClientCertificatePlaybackStyle() );
  }
  
  /**
   * set the client certificate playback style
   * @param style :int
   */
  public void setPlaybackStyle( int style )
  {
    SystemProperties.getInstance().setClientCertificatePlaybackStyle(style);
  }
  
  /**
   * Is there dynamic content in the playback, meaning that
   * individual content must be provided to ensure correctness?
   * @deprecated
   * @return boolean
   */
  @Deprecated
  public boolean playbackStyleIncludesDynamicContent()
  {
    boolean result = false;
    // Any style other than the three known values counts as dynamic.
    switch( getPlaybackStyle() )
    {
      case NO_CERTIFICATE:
        result = false;
        break;
      case RECORDING_CERTIFICATE:
        result = false;
        break;
      case UNIQUE_CERTIFICATE:
        result = true;
        break;
      default:
        result = true;
    }
    return( result );
  }
  
  /**
   * Client certificate files carry no added suffix, so names are used exactly as stored.
   */
  public String getSuffix()
  {
    return( "" );
  }
  
  /**
   * Get the directory where client certificates are kept.
   */
  public String getDirectory() 
  {
    // Slashes in the relative path are converted to the platform separator. The returned path
    // keeps the trailing separator, which getFileAndPathName relies on when appending a bare file
    // name.
    String result = SystemProperties.resolveDirectoryName(SystemProperties.getPreferencesFileLocation(), PREFS_CLIENT_CERT_PATH );
    result = result.replace('/', File.separatorChar );
    File file = new File( result );
    if( !file.exists() )
    {
      // mkdirs also creates any missing parent directories.
      file.mkdirs();
    }
    return( result );
  }
    
  /**
   * Test the default certificate to see if it can be properly loaded.
   * @throws InterruptedException
   * @throws CertificateLoadException 
   */
  public void testDefaultCertificate() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, InterruptedException, CertificateLoadException
  {
    this.testCertificate( getDefaultCertificateName(), getDefaultCertificatePassword() );
  }
  
  /**
   * Test a certificate to see if it can be properly loaded.
   * @throws InterruptedException
   * @throws CertificateLoadException 
   */
  public void testCertificate( String certificateName, String password ) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, InterruptedException, CertificateLoadException
  {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    String pathFileName = getFileAndPathName(certificateName);
    
    File file = new File( pathFileName );
    
    // Existence is checked first so a missing file gets its own message instead of an IO failure.
    if( !file.exists() )
    {
      throw( new CertificateLoadException(TextFactory.getText("ClientCertificateManager.file_not_found") + file.getName(), null) );
    }
    
    try
    {
      keyStore.load(new FileInputStream( file ), password.toCharArray() );
    }
    catch( IOException e )
    {
      Debug.log.out("ClientCertificateManager.testCertificate() - unable to load keystore.", e);
      // The message text is built from the file name and the password.
      throw( new CertificateLoadException(TextFactory.getText("ClientCertificateManager.file_not_opened", new Object[] { file.getName(), password } ), e ));
    }
  }
  
  /**
   * Delete the specified certificate.
   * @param certName
   * @return true if the certificate existed and was deleted; else false
   */
  public boolean deleteCertificate( String certName )
  {
    File file = new File( getFileAndPathName(certName) );
    boolean deleted = false;
    if( file.exists() )
    {
      // Reports true once the file existed, even if delete itself returned false.
      file.delete();
      deleted = true;
    }
    return( deleted );
  }
     
  /**
   * Test the certificates in a dataset to see if they can be properly loaded.
   * @param columnName 
   * @param datasetName 
   * @param datasetPasswordColumn 
   * @throws InterruptedException
   * @throws CertificateLoadException 
   */
  public void testCertificates( String datasetName, String columnName, String datasetPasswordColumn ) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, InterruptedException, CertificateLoadException
  {
    //get the data set
    DataSet ds = null;
    // The dataset is matched by exact name; when none matches, no rows are tested and nothing is
    // thrown.
    Iterator it = _datasets.iterator();
    while( it.hasNext() )
    {
      DataSet tempDS = (DataSet) it.next();
      if( tempDS.getName().equals(datasetName) )
      {
        ds = tempDS;
        break;
      }
    }
    int rowCount = 0;
    if( ds != null )
    {
      rowCount = ds.getNumberRows();
    }
    for( int i=0; i<rowCount; i++ )
    {
      String certificateName = ds.getValue(columnName, i);
      String certificatePassword = ds.getValue(datasetPasswordColumn, i);
      // Dataset entries may include the suffix; it is removed because getFileAndPathName adds it
      // back.
      testCertificate( this.stripSuffix(certificateName), certificatePassword );
    }
  }

  /**
   * Localized text, compared against the stored default certificate name, so it must match what
   * the settings UI stores.
   */
  public static String NONE = TextFactory.getText("<none>");
  
  public static final int NO_CERTIFICATE = 0;
  public static final int RECORDING_CERTIFICATE = 1;
  public static final int UNIQUE_CERTIFICATE = 2;
    
  private List<DataSet> _datasets;
  
  private static ClientCertificateManager _instance = null;
  /**
   * Separate from the keystore map inherited from KeyStoreManager; this one holds key manager
   * factories.
   */
  private HashMap _map = new HashMap(); //certificate file name to key manager factory
  
  /** Directory path relative to the preferences location where client certificates are found.*/
  public static final String PREFS_CLIENT_CERT_PATH = "certificates/client/";
  
  /** dynamic debug trace switch */
  public static boolean _debug_certificates = DebugProperties.getDebugState("ClientCertificateManager.dump_client_certs");
}
