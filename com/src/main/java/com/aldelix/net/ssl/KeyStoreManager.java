package com.aldelix.net.ssl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Given a directory, provide a pool of keystores and handle loading
 * and keeping track of them.
 */
public abstract class KeyStoreManager extends com.aldelix.process.Process
{
  
  /**
   * The directory where certificates and keys are kept.
   */
  public abstract String getDirectory();
  
  /**
   * The suffix for keystore files. 
   */
  public abstract String getSuffix();
  
  /**
   * Returns the cached keystore for a filename whatever password is given; the first successful
   * load fixes it. A null result from loadKeystore is cached too.
   */
  public KeyStore get( String filename, String password ) throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, 
    GeneralSecurityException, InvalidKeyException, InterruptedException, SignatureException
  {
    // KeyStore may come from the recording
    // or it may be one of the certificates we got from import.
    KeyStore keyStore = null;
    if( _map.containsKey(filename)) 
    {
      //retrieve the certificate from the map
      keyStore = (KeyStore) _map.get(filename);
    }
    else
    {
      //not there, then have to create it
      keyStore = loadKeystore( filename, password );
      //put the certificate in the map
      _map.put(filename, keyStore);
    }    
    return(keyStore);
  }

  /**
   * Does this pool have a certificate from this file?
   * @param filename
   */
  public boolean containsFile( String filename )
  {
    // The filename may be partial; directory and suffix are added first.
    File file = new File( getFileAndPathName(filename) );
    return( file.exists() );
  }
  
  /**
   * Load the keystore from the given file.
   * @param filename - may be partial (no path, no suffix)
   * @param password - this is in the clear, UNENCRYPTED, password
   * @return loaded KeyStore
   * @throws GeneralSecurityException 
   * @throws KeyStoreException 
   * @throws CertificateException 
   * @throws NoSuchAlgorithmException 
   * @throws FileNotFoundException 
   * @throws IOException 
   * @throws InterruptedException 
   */
  abstract protected KeyStore loadKeystore( String filename, String password) throws GeneralSecurityException, 
    FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, InterruptedException; 

  /**
   * Verify that the directory exists.
   */
  protected void checkDirectory()
  {
    File dir = new File( getDirectory() );
    if( !dir.exists() )
    {
      dir.mkdirs();
    }
  }
  
  /**
   * Get an array of key store files from the certificate store.
   */
  public File[] getKeyStoreFiles()
  { 
    File dir = new File( getDirectory() );
    File[] files = dir.listFiles();
    String suffix = this.getSuffix();
    ArrayList fileList = new ArrayList();
    if( files != null )
    {
      for( int i=0; i<files.length; i++ )
      {
        File file = files[i];        
        // An empty suffix matches every file, including subdirectories.
        if( file.getName().endsWith(suffix) )
        {
          fileList.add(file);
        }
      }
    }
    File[] keyStoreFileList = new File[fileList.size()];
    for( int i=0; i<keyStoreFileList.length; i++ )
    {
      keyStoreFileList[i] = (File) fileList.get(i);
    }
    return(keyStoreFileList);
  }

  public String stripSuffix( String fileName )
  {
    String suffix = this.getSuffix();
    fileName = fileName.trim();
    if( fileName.endsWith(suffix) )
    {
      // The last occurrence is the trailing suffix since endsWith held; an empty suffix leaves the
      // name unchanged.
      int index = fileName.lastIndexOf(suffix);
      fileName = fileName.substring( 0, index );
    }
    return( fileName );
  }
  
  /**
   * Return an array of key store file names without any path or suffix information.
   * @param stripSuffix - unused; the suffix is always removed
   * @return String[]
   */
  public String[] getKeyStoreFilenames( boolean stripSuffix )
  {
    File[] files = this.getKeyStoreFiles();
    String[] result = new String[files.length];
    for( int i=0; i<files.length; i++ )
    {
      File file = files[i];
      String fileName = this.stripSuffix( file.getName() );
      result[i] = fileName;
    }
    return( result );
  }
  
  /**
   * Augment the given file with a fully qualified path assuming it resides in the certificate directory,
   * and ensure it has the correct suffix.
   */
  public String getFileAndPathName( String filename )
  {
    String suffix = this.getSuffix();
    String result = filename;
    // The directory is prepended by plain concatenation, so getDirectory must end with a
    // separator.
    if( !result.startsWith( this.getDirectory() ) )
    {
      result = this.getDirectory() + filename;
    }
    // Skipped when the name already ends with the suffix, so adding it twice is avoided.
    if( !result.endsWith(suffix) )
    {
      result += suffix;
    }
    return( result );
  }
  
  protected HashMap _map = new HashMap(); //file name to key store

}
