/*
 * Rewrites the Host header and secure flag of each HTTP request in a saved trainer file, either in
 * place or on renamed copies, and writes the file back over itself. main parses the options after
 * the file path into the remapper's fields, loads the file and passes each test case to a
 * TestCaseEnumerator with the remapper as its adapter, whose overridden testCase and transaction
 * callbacks make the edits. With no prefix the cases are edited where they are. With a prefix,
 * each unprefixed case is cloned, remapped and added, and cases already carrying the prefix are
 * removed.
 */
package com.dalvinia.scripts;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SetTestCases;
import com.aldelix.trainer.model.TestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.aldelix.trainer.model.TrainerFile;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class HostAndProtocolRemapper extends TestCaseEnumerationAdapter
{
    @Override
    public void transaction(HttpTransaction transaction, int transactions_remaining)
            throws RuntimeException {
        // A default host wins over the map: once host= is given without a slash, every Host header
        // is overwritten and any host mappings are ignored.
        if (_default_host != null) {
            HeaderSet headers = transaction.getRequest().getHeaders();
            int headerIndex = headers.findHeaderByID(HeaderID.HOST);
            if (headerIndex >= 0)
                headers.setHeaderValue(headerIndex, _default_host);
        } else if (_host_map != null) {
            HeaderSet headers = transaction.getRequest().getHeaders();
            int headerIndex = headers.findHeaderByID(HeaderID.HOST);
            if (headerIndex >= 0) {
                String host = headers.getHeaderValue(headerIndex);
                // The lookup needs an exact, case-sensitive match on the whole header value, so
                // "a.com:8080" does not match a key "a.com".
                String new_host = _host_map.get(host);
                if (new_host != null)
                    headers.setHeaderValue(headerIndex, new_host);
            }
        }
        // Null leaves the secure flag as it was; otherwise the flag becomes true only for
        // protocol=https, and any other protocol value sets it false.
        if (_secure != null)
            transaction.setSecure(_secure);
    }

    @Override
    public void testCase(HTTPTestCase testCase, int transactions_remaining) {
        super.testCase(testCase, transactions_remaining);
        // _prefix already ends in a space, so prefix=QA turns "Login" into "QA Login".
        if(_prefix!=null)
            testCase.setName(_prefix + testCase.getName());
    }

    public static void main(String args[]) throws Exception
    {
        HostAndProtocolRemapper remapper = new HostAndProtocolRemapper();
        // args[0] is the file path, so options start at index 1; with no arguments at all the loop
        // is skipped and reading args[0] below throws.
        for (int index=1; index<args.length; index++) {
            String arg = args[index];
            if (arg.startsWith("host=")) {
                if (arg.contains("/")) {
                    // Splitting on '=' and '/' turns "host=old.com/new.com" into "host",
                    // "old.com", "new.com"; the first token is dropped, "host=a/b/c" maps a to b,
                    // and "host=a/" throws because no third token exists.
                    StringTokenizer tok = new StringTokenizer(arg, "=/");
                    tok.nextToken();
                    String oldHost = tok.nextToken();
                    String newHost = tok.nextToken();
                    if (remapper._host_map == null) {
                        remapper._host_map = new HashMap<String,String>();
                    }
                    remapper._host_map.put(oldHost, newHost);
                } else {
                    remapper._default_host = arg.substring(5);
                }
            } else if (arg.startsWith("protocol=")) {
                // substring(9) drops "protocol="; the comparison ignores case, so "HTTPS" also
                // counts.
                remapper._secure = "https".equalsIgnoreCase(arg.substring(9));
            } else if (arg.startsWith("prefix=")) {
                remapper._prefix = arg.substring(7) + ' ';
            } else
                throw new IllegalArgumentException(arg);
        }
        System.out.println("Opening file " + args[0]);
        TrainerFile file = new TrainerFile();
        File rbqa_file = new File( args[0] );
        file.restoreFromDisk(rbqa_file);
        if (remapper._prefix == null)
            System.out.println("NOT Making copies!");
        else
            System.out.println("Making copies");
        // Removals and additions are held until the walk ends, so the collection being enumerated
        // is not changed while it is walked.
        List<TestCase> tc_to_delete = new ArrayList<TestCase>();
        List<Object> tc_to_add = new ArrayList<Object>();
        int num_cases = 0;
        final Enumeration<?> en = file.getTestCases().elements();
        while (en.hasMoreElements()) {
            // Every stored case must be an HTTPTestCase, or the cast throws.
            HTTPTestCase case_to_edit = (HTTPTestCase) en.nextElement();
            if (remapper._prefix == null) {
                new TestCaseEnumerator(case_to_edit, remapper).enumerate();
                num_cases += 1;
            } else if (case_to_edit.getName().startsWith(remapper._prefix)) {
                tc_to_delete.add(case_to_edit);
            } else {
                HTTPTestCase new_tc = (HTTPTestCase) case_to_edit.deepClone();
                // Only the clone goes through the enumerator, so this loop leaves case_to_edit
                // unedited.
                new TestCaseEnumerator(new_tc, remapper).enumerate();
                num_cases += 1;
                tc_to_add.add(new_tc);
            }
        }
        System.out.println("Remapped " + num_cases + " testcases");
        SetTestCases testCases = file.getTestCases();
        for (Object o : tc_to_delete)
            testCases.removeElement(o);
        System.out.println("Removed " + tc_to_delete.size() + " testcases");
        for (Object o : tc_to_add)
            testCases.addElement(o);
        System.out.println("Copied " + tc_to_add.size() + " testcases");
        System.out.println("Saving file...");
        file.saveToDisk(rbqa_file, null);
        System.out.println("Done.");
    }

    private HashMap<String,String> _host_map = null;
    private String _default_host;
    private String _prefix;
    /**
     * Boxed so null can mean that no protocol= option was given.
     */
    private Boolean _secure;
}
