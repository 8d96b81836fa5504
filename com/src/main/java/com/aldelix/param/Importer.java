package com.aldelix.param;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;

/**
 * A class that can read delimited text data and put in a format that can be
 * used by a {@link DataSet}. <BR/>
 * <BR/>
 * For example: The format of data may be:<BR/>
 * <BR/>
 * <code>value1, value2, value3 <BR/>
 * value1A, value2A, value3A <BR/>
 *
 * </code><BR/>
 * <BR/>
 * where "," delimits the values.
 */
public class Importer {
	/** An array of common delimiters */
	public static final String[] DELIMITERS = { ",", "\t", " ", ";" };

	/** User-friendly titles for common delimiters */
	public static final String[] DELIMITER_TITLES = { "comma", "tab", "space",
			"semicolon" };

	
	/** Whitespace characters. */
	public static final char[] WHITESPACE = {' ', '\t'};

	private final File _file;
	private final DatasetImportConfiguration _configuration;
	private static final byte BACKSLASH = '\\';
	
	/** Constructs an importer to read the given file with the given configuration settings.  
	 * @param configuration the configuration settings to use during parsing.  The {@link DatasetImportConfiguration#_filename} field
	 *   identifies the file to be parsed.
	 * @throws FileNotFoundException if the specified filename does not exist.
	 */
	public Importer(DatasetImportConfiguration configuration) throws FileNotFoundException {
		// A null filename leaves the importer without a file; only parse(InputStream, int) can
		// then be used, since the other entry points open _file.
		File f = null;
		if (configuration._filename != null) {
			f = new File(configuration._filename);
			if (!f.exists())
				throw new FileNotFoundException(f.getAbsolutePath());
		}
		_file = f;
		_configuration = configuration;
	}
	

	/**
	 * Helps to determine the cell delimiter that is used in the imported data
	 * file.
	 * 
	 * @return int the suggested delimiter the method will read the 1st line of
	 *         the imported data file and try to determine the delimiter if the
	 *         method cannot determine the delimiter -1 will be returned
	 * @throws IOException
	 */
	public int getSuggestedDelimiter() throws IOException {
		LineNumberReader in;
		try {
			in = new LineNumberReader(new FileReader(_file));
		} catch (FileNotFoundException e) {
			Debug.log
					.out("Importer.getSuggestedDelimiter() - This should never happen...since existance of the file was checked in the constructor.", e);
			return -1;
		}
		String first_line = in.readLine();

		in.close();

		// an empty file has no first line
		if (first_line == null)
			return -1;

		// Delimiters are tried in DELIMITERS order and the first hit wins, so a line holding both
		// commas and spaces reports comma (index 0).
		for (int counter = 0; counter < DELIMITERS.length; counter++) {
			// The test is "> 0", not ">= 0", so a delimiter found only as the first character of
			// the line is not taken as a suggestion.
			if (first_line.indexOf(DELIMITERS[counter]) > 0) {
				return counter;
			}
		}

		return -1;
	} 
	
	/**
	 * Each separator char is narrowed to one byte, so only single-byte separators match the
	 * byte-wise scan in parse.
	 */
	private byte[] getDelimiters() {
		byte[] delimiters = new byte[_configuration._separators.length];
		for (int i = delimiters.length-1; i >= 0; --i)
			delimiters[i] = (byte)_configuration._separators[i];
		return delimiters;
	}
	
	/**
	 * Parses the imported data file into a {@link DataSet}.
	 * 
	 * {@link #parse(int)} for more information
	 * 
	 * 
	 * @return {@link DataSet} the {@link DataSet} that contains a list of the
	 *         values present in the importer data file
	 * @throws IOException 
	 */
	public DataSet parse() throws IOException {

		return parse(Integer.MAX_VALUE);

	}

	/**
	 * Parses the imported data file into a {@link DataSet}. <BR/>
	 * 
	 * The configuration object passed into the constructor is used to know the
	 * following:<BR/>
	 * name and if the 1st line of parameter values should be put into variable
	 * names (the 1st line is used if its use_first_line parameter is true)
	 * <BR/>
	 * the delimiter to use when parsing the file <BR/>
	 * <BR/>
	 * @param maxRows
	 *            The maxRows parameter is an integer field. Specify the maximum
	 *            number of rows that are imported from the imported data file.
	 * @return DataSet the {@link DataSet} object that contains the list of
	 *         values present in the imported data file
	 * @throws IOException 
	 */
	public DataSet parse(int maxRows) throws IOException {
		// The stream is closed by parse(InputStream, int) in its finally block.
		return parse(new BufferedInputStream(new FileInputStream(_file),8192), maxRows);
	}
	
	/**
	 * Reads byte by byte and requires a stream that supports mark/reset for the CR and backslash
	 * lookahead. Separators are checked before the switch, so a configured separator byte never
	 * acts as a quote, newline or escape.
	 */
	public DataSet parse(InputStream in, int maxRows) throws IOException {
		DataSetBuilder buffer = new DataSetBuilder(_configuration._trim_spaces);
		try {

			final byte[] seps = getDelimiters();
			int b;
			rows: while ((b = in.read()) >= 0) {
				byte bb = (byte) b;
				if (ByteArrayUtils.findChar(bb, seps, 0, seps.length) >= 0) {
					buffer.nextCell();
				} else
					switch (bb) {
					case '\n' :
						buffer.nextRow();
						// maxRows counts ended rows; parse() passes Integer.MAX_VALUE so the limit
						// is never reached in practice. With maxRows 0 or less the first row still
						// ends the read.
						if (--maxRows <= 0)
							break rows;
						break;
					case '\r' :
						// A CR followed by LF is one row break; any other following byte is pushed
						// back so it is read as data.
						in.mark(1);
						if (in.read() != '\n')
							in.reset();
						buffer.nextRow();
						if (--maxRows <= 0)
							break rows;
						break;
					case '\"' :
						if (_configuration._trim_quotes )
							// Quoted cell content
							loop: while (true) {
								int c;
								byte cb = (byte) (c = in.read());
								switch (cb) {
								case '\"' :
									break loop;
								default :
									if (c < 0)
										break rows;
									buffer.addByte(cb);
								}
							}
						else
							buffer.addByte(bb);
							// Without quote trimming the quote byte is kept as data.
							break;
					case '\\' :
						if (_configuration._parse_escaped_chars) {
							in.mark(1);
							// An unknown escape pushes back the following byte and the backslash
							// itself is kept, so "\x" stays as two bytes.
							switch ((char)(in.read())) {
								case 'n' :
									bb = '\n';
									break;
								case 'f' :
									bb = '\f';
									break;
								case 'r' :
									bb = '\r';
									break;
								case 'a' :
									bb = (byte) 0x7;
									break;
								case 'e' :
									bb = (byte) 0x1b;
									break;
								case '\\' :
									bb = '\\';
									break;
								case 't':
									bb = '\t';
									break;
								default :
									in.reset();
							}
						}
						buffer.addByte(bb); break;
					default :
						buffer.addByte(bb);
					}
			}
		} finally {
			in.close();
		}

		// Rows are built even if reading stopped early, so a partial file still yields a DataSet;
		// a null name becomes "n/a".
		DataSet dataSet = buffer.toDataSet(_configuration._name != null ? _configuration._name : "n/a",
				_configuration._use_first_row);
		dataSet.setImportConfig(_configuration);
		return dataSet;

	}

}
