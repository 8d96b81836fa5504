package com.dalvinia.datamodel;

import com.dalvinia.datamodel.metrics.renderers.CsvContext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * A utility class to write metrics into a Comma Separated Value formatted stream.
 */
public class CsvStatsExporter {
    private TabularDataProvider _provider;

    /**
     * Constructor.
     */
    public CsvStatsExporter(TabularDataProvider provider) {
        this._provider = provider;
    }

    /**
     * Write to a file.
     */
    public void export(File file) throws IOException {
        // If export throws, close is not reached.
        PrintWriter pw = new PrintWriter(file);

        export(pw);

        pw.close();
    }

    /**
     * Write to an OutputStream.
     */
    public void export(OutputStream os) {
        PrintWriter pw = new PrintWriter(os);

        export(pw);

        // The stream is flushed, not closed, so the caller keeps ownership of it.
        pw.flush();
    }

    /**
     * Write to a PrintWriter.
     */
    public void export(PrintWriter pw) {
        int r, c;
        int rows, columns;

        rows = _provider.getNumberRows();
        columns = _provider.getNumberColumns();

        // Cached once per export so isColumnNumeric is not called again for every cell.
        boolean[] isNumeric = new boolean[columns];

        for(c=0;c<columns;c++) {
            isNumeric[c] = _provider.isColumnNumeric(c);
        }

        CsvContext context = CsvContext.INSTANCE;

        // Header:
        for(c=0;c<columns;c++) {
            // Fields are separated by comma plus space, and header titles are written without
            // quotes.
            if (c > 0) {
                pw.print(", ");
            }

            pw.print(_provider.getColumnTitle(c,context));
        }
        pw.println();

        // Rows:
        for(r=0; r<rows;r++) {
            for(c=0;c<columns;c++) {
                if (c > 0) {
                    pw.print(", ");
                }

                String s = _provider.getValue(r,c,context);

                // Text values are wrapped in double quotes but embedded quotes are not escaped.
                // Numeric values are unquoted, so any comma must be removed to keep the column
                // count, e.g. "1,234,567" becomes 1234567.
                if (!isNumeric[c]) {
                    pw.print("\"");
                }
                else {
                    // If we are dealing with a numeric column, we need to strip
                    // out thousands separators (commas) before printing.
                    s = decommatize(s);
                }

                pw.print(s);

                if (!isNumeric[c]) {
                    pw.print("\"");
                }
            }
            pw.println();
        }
    }

    /**
     * Strip out all field separators (',').
     */
    private String decommatize(String s) {
        // Removes one comma per call and recurses until none remain; recursion depth equals the
        // number of commas.
        int i = s.indexOf(",");

        if (i == -1) {
            // None to strip:
            return s;
        }
        else {
            // Strip and recurse:
            return decommatize(s.substring(0, i) + s.substring(i+1));
        }
    }
}
