/*
 * Writes a tabular metric model out as comma-separated text. The File and OutputStream overloads
 * wrap their target and pass it down to the PrintWriter overload. That overload prints one header
 * line of column titles, then one line per row, all rendered through the shared CSV context.
 */
package com.dalvinia.datamodel.metrics;

import com.dalvinia.datamodel.metrics.renderers.CsvContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * The MetricSetExporter takes a model and exports the data to a stream.
 */
public class MetricSetExporter
  {
  private MetricSetTabularModel _model;


  public MetricSetExporter(MetricSetTabularModel model)
    {
    _model = model;
    }


  public void export(File target) throws IOException
    {
    FileOutputStream fs = new FileOutputStream(target);
    export(fs);
    fs.close();
    }


  public void export(OutputStream s) throws IOException
    {
    PrintWriter w = new PrintWriter(s);
    export(w);
    // The writer wraps the caller's stream and is not closed here. Flushing pushes the buffered
    // text out while the caller keeps ownership of the stream.
    w.flush();
    }


  public void export(PrintWriter w) throws IOException
    {
    final int rows = _model.getNumberRows();
    final int cols = _model.getNumberColumns();
    
    CsvContext context = CsvContext.INSTANCE;
    
    // Do the header line first
    for (int col = 0 ; col < cols ; col++)
      {
      if (col > 0)
        w.print(", ");
      
      w.print(_model.getColumnTitle(col, context));
      }
    
    w.println();
    
    // Then the data lines
    for (int row = 0 ; row < rows ; row++)
      {
      for (int col = 0 ; col < cols ; col++)
        {
        if (col > 0)
          w.print(", ");
   
        w.print(_model.getValue(row, col, context));
        }
      w.println();
      }
    }
  }
