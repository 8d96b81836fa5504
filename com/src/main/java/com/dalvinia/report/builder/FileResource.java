/*
 * Report resource backed by a file, either a name resolved through ReportManager's config file
 * location or an explicit File. The explicit File, when present, takes precedence for MIME type,
 * content and streaming. The resource name is the base file name up to its first dot.
 */
package com.dalvinia.report.builder;

import com.dalvinia.net.http.MimeTypeMap;
import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportManager;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

public class FileResource extends ReportResource {

 public FileResource(Report2 report, String filename) {
  super(report,getBaseFilename(filename));
  _filename = filename;
 }
 
 public FileResource(Report2 report, String name, File file) {
  super(report,name);
  _filename = null;
  _file = file;
 }
 
 /**
  * Cuts at the first dot of the last path element: "styles/report.css" gives "report", "a.b.c"
  * gives "a", and "README" stays "README".
  */
 private static String getBaseFilename(String filename) {
  File f = new File(filename);
  String name = f.getName();
  int i = name.indexOf('.');
  if (i == -1) {
   return name;
  }
  return name.substring(0,i);
 }
 
 /**
  * Determines the type from the explicit file's absolute path when set, otherwise from the stored
  * name.
  */
 public String getMimeType() {
  String filename = _filename;
  if (_file != null) {
   filename = _file.getAbsolutePath();
  }
  
  return MimeTypeMap.getMimeType(filename);
 }
 
 private static File getFile(String filename) {
  return new File(ReportManager.getInstance().getConfigFileLocation(filename));
 }
 
 public File getFile() {
  if (_file != null) {
   return _file;
  }
  return getFile(_filename);
 }
 
 public void writeContent(OutputStream outputStream) throws Exception {
  FileUtilities.copy(getFile(),outputStream);
 }

 public void writeContent(File f) throws IOException {
  FileUtilities.copyFile(getFile(),f);
 }

 public InputStream getInputStream(ExecutorService pool)
   throws IOException {
  return new FileInputStream(getFile());
 }
 
 public static boolean fileExists(String filename) {
  return getFile(filename).exists();
 }
 
 private File _file;
 private String _filename;
 
 /**
  * Matches on an equal explicit File first, then on equal non-null file names.
  */
 public boolean equals(Object o) {
  if (o instanceof FileResource) {
   FileResource f = (FileResource)o;
   
   if (_file != null) {
    if (_file.equals(f._file)) {
     return true;
    }
   }
   
   if (f._filename != null && f._filename.equals(_filename)) {
    return true;
   }
  }

  return false;
 }

 /**
  * Uses the explicit File when set, else the name; mixing in the class hash keeps it consistent
  * with the equals fields.
  */
 public int hashCode() {
  if (_file != null) {
   return _file.hashCode() ^ getClass().hashCode();
  }
  return _filename.hashCode() ^ getClass().hashCode();
 }
}
