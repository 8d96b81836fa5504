package com.dalvinia.report.builder;

import com.aldelix.net.StreamUtils;
import com.dalvinia.report.ReportManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * Exports a report into a single zip archive. When pre-compiling, content sections are stored as
 * their data providers plus the templates they use, not as rendered HTML.
 */
public class ReportArchiveExporter extends ReportExporter
{
  public ReportArchiveExporter(ReportExportConfig config, boolean pre_compile)
  {
    super(config);
    
    _pre_compile = pre_compile;
  }

  @Override
  protected void prepareDestination() throws IOException
  {
    // The zip stream is opened before any resource is written, since every later write goes into
    // this one stream.
    _zip_stream = new ZipOutputStream(new FileOutputStream(_config._destination));
    
    // put in the properties file so that this preserves strings and text
    if (_pre_compile)
    {
      // Written ahead of every report entry, so the text properties sit at the start of the
      // archive when pre-compiling.
      ZipEntry entry = new ZipEntry("TextFactory.properties");
      _zip_stream.putNextEntry(entry);
      StreamUtils.copyAndCloseInput(ReportArchiveExporter.class.getClassLoader()
          .getResourceAsStream("com/aldelix/util/TextFactory.properties"), _zip_stream);
      _zip_stream.closeEntry();
    }

    // Marks the destination as prepared, so this runs only once per export.
    super.prepareDestination();
  }

  @Override
  protected void writeResource(ReportResource resource, String id) 
      throws Exception
  {
    // Pre-compiled content sections are saved at the archive root as "<id>.provider" rather than
    // under the report name folder.
    if (_pre_compile && resource instanceof ReportContentResource)
    {
      // write the section's data provider instead of the section contents
      String provider_name = resource.getId() + ".provider";
      ZipEntry entry = new ZipEntry(provider_name);
      _zip_stream.putNextEntry(entry);
      ReportSection section = ((ReportContentResource) resource).getSection();
      section.getDataProvider().save(_zip_stream);
      String template = section.getDataProvider().getTemplateName();
      if (template != null)
      {
        // Only template names matter here. The map acts as a set, so a template shared by several
        // sections is written once in close().
        _templates.put(template, section.getDataProvider().getTemplateName());
      }
    }
    else
    {
      // Non-content resources, and all resources when not pre-compiling, go under a folder named
      // after the report.
      ZipEntry entry = new ZipEntry(_config._name + "/" + resource.getId());
      _zip_stream.putNextEntry(entry);  
      resource.writeContent(_zip_stream);
    }
    // Closing the entry is shared by both branches, so each branch must open exactly one entry.
    _zip_stream.closeEntry();
  }

  @Override
  public void close() throws IOException
  {
    // stick in the templates that are used
    for (String id: _templates.keySet())
    {
      ZipEntry entry = new ZipEntry(id);
      try
      {
        _zip_stream.putNextEntry(entry);
        File file = new File(ReportManager.getInstance()
            .getConfigFileLocation(id));
        StreamUtils.copyAndCloseInput(new FileInputStream(file), _zip_stream);
        _zip_stream.closeEntry();
      }
      catch (ZipException e)
      {
        // ZipOutputStream rejects a repeated entry name with a ZipException whose message mentions
        // "duplicate". Only that case is skipped, and every other zip error is rethrown.
        if (!e.getMessage().contains("duplicate"))
        {
          // a duplicate entry means the template is already in the archive
          throw e;
        }
      }
    }
    
    if (_pre_compile && _zip_stream != null)
    {
      // The whole-report provider is written last, after every section provider and template.
      ZipEntry entry = new ZipEntry("EntireReport.provider");
      _zip_stream.putNextEntry(entry);
      _config._report.getReportDataProvider().save(_zip_stream);
      _zip_stream.closeEntry();
    }
    
    // Errors while closing the stream are held back until the base close has run.
    IOException close_error = null;
    try
    {
      if (_zip_stream != null)
        _zip_stream.close();
    }
    catch(IOException e)  { close_error = e; };
    // Cleared so that a second close() neither writes the templates nor closes the stream again.
    _zip_stream = null;
    _templates.clear();
    
    super.close();
    if (close_error != null)
      throw close_error;
  }

  private ZipOutputStream _zip_stream = null;
  
  private boolean _pre_compile;
  
  private HashMap<String, String> _templates = new HashMap<String, String>();
}
