/*
 * Reads an XML document and extracts the text that follows the CFBundleShortVersionString key,
 * exposing it through getVersion. parse feeds the document to a SAX parser with this object as
 * handler, and characters does the matching as text arrives.
 */
package com.aldelix.trainer.server;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OSXVersionParser extends DefaultHandler
{
    public OSXVersionParser()
    {}

    public void parse(String strXML) throws Exception
    {
        SAXParserFactory sax_parser_factory = SAXParserFactory.newInstance();
        // Do not resolve external entities or load external DTDs
        sax_parser_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sax_parser_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        sax_parser_factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser sax_parser = sax_parser_factory.newSAXParser();

        // SAXParser.parse(String, handler) treats the string as the URI of the document, not as
        // its content.
        sax_parser.parse(strXML,this);
    }

    public String getVersion()
    {
        return _strVersion;
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {

        String strCharacters = "";

        // The flag set by a matching key is consumed by the very next characters call, whose text
        // becomes the version. getVersion stays null if the key never appears.
        if (_bKeyFound == true)
        {
            _strVersion = new String(ch, start, length);
            // reset the key
            _bKeyFound = false;
        }


        strCharacters = new String(ch, start, length);

        if(OSX_VERSION_STRING.compareTo(strCharacters)==0)
        {
            _bKeyFound = true;
        }

    }

    private boolean _bKeyFound = false;
    private String _strVersion = null;
    private static String OSX_VERSION_STRING = "CFBundleShortVersionString";
}
