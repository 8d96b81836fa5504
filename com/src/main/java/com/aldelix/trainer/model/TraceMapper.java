/*
 * Copies recorded HTTP traffic from a trace archive into the matching transaction directories of a
 * dump. The archive is walked as nested T, BC, VU and R numbered directories, one method per
 * level, each storing its current directory in a field before descending. For each repeat, its
 * log.txt gives the testcase name, which summary.txt maps to a TC directory. Page and request
 * lines in the log then select W and TXN directories, so a page line must set _dump_page_dir
 * before any request that uses it. Each request's trace log is split into request and response
 * files named with the test, user and repeat.
 */
package com.aldelix.trainer.model;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.FileUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes a trace archive and maps the transactions back to the original dump.
 * 
 */
public class TraceMapper {
    
    
    /**
     * Root of the archive; only its T-numbered subdirectories are visited.
     */
    private final File _archive_dir;
    /**
     * Dump root holding summary.txt; its grandparent is the base that summary.txt paths are
     * relative to.
     */
    private final File _dump_dir;

    private TraceMapper(File archiveDir, File dumpDir)
    {
        _archive_dir = archiveDir;
        _dump_dir = dumpDir;
    }

    /**
     * args[0] is the archive directory and args[1] the dump directory; "OK" is printed only if
     * mapping finishes without an exception.
     */
    public static void main(String[] args) throws Exception {
        File archiveDir = new File(args[0]);
        File dumpDir = new File(args[1]);
        
        (new TraceMapper(archiveDir, dumpDir)).map();
        
        System.out.println("OK");
    }
    
    /**
     * This and the three methods below each list only subdirectories named by their prefix plus
     * digits, in listFiles order, and descend one level.
     */
    private void map() throws Exception {
        File[] archiveContents = _archive_dir.listFiles(new TraceDirectoryFilter("T"));
        for(int i = 0; i < archiveContents.length; i++) {
            _current_test = archiveContents[i];
            mapTest();
        }
    }
    
    private void mapTest() throws Exception {
        File[] testContents = _current_test.listFiles(new TraceDirectoryFilter("BC"));
        for(int i = 0; i < testContents.length; i++) {
            _current_case = testContents[i];
            mapBusinessCase();
        }
    }
    
    private void mapBusinessCase() throws Exception {
        File[] bcContents = _current_case.listFiles(new TraceDirectoryFilter("VU"));
        for(int i = 0; i < bcContents.length; i++) {
            _current_user = bcContents[i];
            mapUser();
        }
    }
    
    private void mapUser() throws Exception {
        File[] userContents = _current_user.listFiles(new TraceDirectoryFilter("R"));
        for(int i = 0; i < userContents.length; i++) {
            _current_repeat = userContents[i];
            mapRepeat();
        }
    }
    
    /** Returns the regex-quoted path of the given directory, relative to the dump directory's grandparent, with a trailing separator. */
    private String quotedRelativeDumpDirectory(File file) {
        // Example: with dump /data/run/dump and file /data/run/dump/TC0007, the grandparent /data
        // plus one separator is cut off, leaving run/dump/TC0007/ quoted for use inside a regex.
        return Pattern.quote((file.getAbsolutePath() + File.separator).
                                  substring(_dump_dir.getParentFile().getParentFile().getAbsolutePath().length() + 1));
    }
    

    /**
     * Set by the traversal methods and read deeper down; their names also form the output file
     * postfix.
     */
    private File _current_test, _current_case, _current_user, _current_repeat;
    /**
     * Dump-side directories resolved while reading a repeat's log and used by copyTransaction.
     */
    private File _dump_test_dir, _dump_page_dir, _dump_txn_dir;

    
    private void mapRepeat() throws Exception {
        // Get name of testcase:
        File log = new File(_current_repeat,"log.txt");
        BufferedReader in = new BufferedReader(new FileReader(log));
        // VUEventLogger starts each line with the elapsed time, e.g. "0:00:01.234 ". The name is
        // on the "started testcase" line: the second line of a user's first repeat (after "VU
        // started at"), the first line of later repeats. The loop below scans the lines after it.
        Pattern startedTestcase = Pattern.compile("[\\d:]+\\.\\d{3} started testcase (.*)");
        Matcher testcaseLine;
        // Lines read here are consumed, so the page and request loop below starts just after the
        // testcase line.
        do {
            testcaseLine = startedTestcase.matcher(in.readLine());
        } while (!testcaseLine.matches());
        String testcaseName = testcaseLine.group(1);
        
        // Match "Testcase TESTCASE_NAME in directory dump/TC####" in summary.txt:
        StringBuilder dumpText = new StringBuilder((int)new File(_dump_dir, "summary.txt").length());
        Reader dumpIn = FileUtilities.openText(new File(_dump_dir, "summary.txt"));
        char[] buf = new char[4096];
        int len;
        while ((len = dumpIn.read(buf)) >= 0)
            dumpText.append(buf, 0, len);
        dumpIn.close();
        
        // Example: testcase Login and dump /data/run/dump match "3) Testcase Login in directory
        // run/dump/TC0007", giving TC0007; with no match, group(1) throws IllegalStateException.
        Matcher dumpTestcaseName = Pattern.compile("\\d+\\) Testcase " + Pattern.quote(testcaseName) + " in directory " +
                quotedRelativeDumpDirectory(_dump_dir) + "(TC\\d{4})").
                matcher(dumpText);
        dumpTestcaseName.find();
        
        _dump_test_dir = new File(_dump_dir, dumpTestcaseName.group(1));
        
        // Identify which page transactions belong to
        Pattern wpsStartedPage = Pattern.compile("[\\d:]+\\.\\d{3} started page #(\\d+), PAGE=.*");
        Pattern tqsStartedRequest = Pattern.compile("[\\d:]+\\.\\d{3} started request for: (.*)");
        Pattern logNamePattern = Pattern.compile("log=(T\\d+\\.txt)");
        String line;
        while ((line = in.readLine()) != null) {
            Matcher lineTest;
            // A page number is reparsed and reformatted to four digits, so "started page #3"
            // selects W0003.
            if ((lineTest = wpsStartedPage.matcher(line)).matches())
                _dump_page_dir = new File(_dump_test_dir, "W" + _dump_file_namer.format(_dump_file_namer.parse(lineTest.group(1))));
            else if ((lineTest = tqsStartedRequest.matcher(line)).matches()) {
                // The log file name follows the request line, after its indented "on connection
                // handler#" line (VUTraceLogger); a null here ends the run with an exception.
                Matcher logNameMatcher;
                do {
                    line = in.readLine();
                    logNameMatcher = logNamePattern.matcher(line);
                } while (!logNameMatcher.find());
                // Group 1 of the request line is the URL used to find the transaction in
                // summary.txt.
                copyTransaction(dumpText, new File(_current_repeat, logNameMatcher.group(1)), lineTest.group(1));
            }
        }
    }
    
    private void copyTransaction(CharSequence dumpText, File tracelog, String url) throws Exception {
        // Find transaction in dump:
        Matcher dumpTransactionUrl = Pattern.compile(Pattern.quote(url) + " in dir " + quotedRelativeDumpDirectory(_dump_page_dir) +
                                         "(TXN\\d{4})").
                                         matcher(dumpText);
        dumpTransactionUrl.find();
        _dump_txn_dir = new File(_dump_page_dir, dumpTransactionUrl.group(1));
        
        copyTransaction(tracelog);
    }
    
    private void copyTransaction(File tracelog) throws Exception {
        byte[] log = FileUtilities.loadFile(tracelog);
        // The trace log holds the raw request, this dashed line, then the response; the string is
        // encoded with the platform default charset.
        byte[] delimiter = "\r\n---------------------------------------------------------------------------\r\n".getBytes();
        int splitPoint = ByteArrayUtils.findSubarray(log, 0, log.length, delimiter);
        
        // Example: T1, VU2 and R3 give request_T1_VU2_R3.txt and response_T1_VU2_R3.log.
        String postfix = "_" + _current_test.getName() + "_" + _current_user.getName() + "_" + _current_repeat.getName();
        
        // Copy request:
        File requestFile = new File(_dump_txn_dir, "request" + postfix + ".txt");
        OutputStream requestOut = new FileOutputStream(requestFile);
        
        // Raw request bytes go first; the friendly sections are appended to the same stream
        // through the writer below.
        requestOut.write(log, 0 /*offset*/, splitPoint /*length*/);
        
        // Human-friendly request bodies:
        HttpRequest request = HttpRequestFactory.createFromRawBytes(new ByteArrayBuffer(log, splitPoint));
        Writer out = new OutputStreamWriter(requestOut);
        writeFriendlyRequest(out, request);
        // Closing the writer also closes requestOut.
        out.close();
        
        // Copy response:
        File responseFile = new File(_dump_txn_dir, "response" + postfix + ".log");
        // The response starts after the delimiter, which appears in neither output file.
        splitPoint += delimiter.length;
        OutputStream responseOut = new FileOutputStream(responseFile);
        responseOut.write(log, splitPoint, log.length - splitPoint);
        responseOut.close();
    }
    
    
    /**
     * Writes additional transaction details in a friendly, editable form.
     * 
     * First, any query parameters are formatted, one per line.
     * 
     * Next any form fields found in the request body are written as name=value, one per line.
     * 
     * @throws java.io.IOException
     */
    public static void writeFriendlyRequest(Writer out, HttpRequest request) throws IOException {
        HttpUrl url = request.getRequestLine().getUrl();
        // The query section is written only when the URL has at least one parameter.
        if (url.getNumberQueryParameters() > 0) {
            out.write("\r\n----------------------[Query Parameters]----------------------\r\n");
            for(int i = 0; i < url.getNumberQueryParameters(); i++) {
                out.write(url.getQueryParameter(i));
                out.write("\r\n");
            }
        }
        String contentType = request.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
        // A missing Content-Type, or one exactly equal to multipart/form-data, leaves out the form
        // section.
        if (contentType != null && !contentType.equals("multipart/form-data")) {
            BodyFieldMap fields = BodyFieldMap.getMap(request);
            out.write("\r\n----------------------[Form Field Params]---------------------\r\n");
            for(int i = 0; i < fields.getNumberFields(); i++) {
                String fieldName = fields.getFieldName(i);
                // Fields without a name get a placeholder so each line still reads as name=value.
                if (fieldName == null)
                    out.write("<no field name>");
                else
                    out.write(fieldName);
                out.write('=');
                out.write(fields.getFieldValue(i));
                out.write("\r\n");
            }
        }
    }
    
    
    /**
     * Accepts a directory whose name is the prefix followed only by digits: with VU, VU12 passes,
     * VU1a fails, and a bare VU passes since the loop runs zero times.
     */
    private static class TraceDirectoryFilter implements FileFilter
    {
        private final String _prefix;

        public TraceDirectoryFilter(String prefix) {
            _prefix = prefix;
        }
        public boolean accept(File file) {
            if (!file.isDirectory())
                return false;
            
            String name = file.getName();
            if (!name.startsWith(_prefix))
                return false;
            for(int i = _prefix.length(); i < name.length(); i++)
                if (!Character.isDigit(name.charAt(i)))
                    return false;
            
            return true;
        }
    }
    
    /**
     * Pads page numbers to at least four digits without grouping or fractions: 3 becomes 0003,
     * while 12345 stays 12345.
     */
    private static NumberFormat _dump_file_namer = NumberFormat.getInstance();
    static {
        _dump_file_namer.setMinimumIntegerDigits(4);
        _dump_file_namer.setMaximumFractionDigits(0);
        _dump_file_namer.setGroupingUsed(false);
    }
}
