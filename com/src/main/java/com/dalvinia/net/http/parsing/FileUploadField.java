/*
 * Records where a file upload field, its file data and its filename lie, each as a start and
 * length pair; the value getters report the file data span rather than the whole field.
 */
package com.dalvinia.net.http.parsing;

/**
 * This class holds the data and location of fields associated with uploading files.
 */

public class FileUploadField extends ByteArrayMappedField
  {
    public FileUploadField(int start, int length, int file_start, int file_length, int filename_start, int filename_length)
      {
        // start and length cover the whole field, while the other two pairs mark the file content
        // and the filename.
        _start = start;
        _length = length;
        _file_start = file_start;
        _file_length = file_length;
        _filename_start = filename_start;
        _filename_length = filename_length;
      }
    
    public int getFieldValueStart()
      {
        return _file_start;
      }
    
    public  int getFieldValueLength()
      {
        return _file_length;
      }
    
    public int getFilenameStart()
      {
        return _filename_start;
      }
   
    public int getFilenameLength()
      {
        return _filename_length;
      }
    
    private int _file_start;
    private int _file_length;
    private int _filename_start;
    private int _filename_length;
  }
