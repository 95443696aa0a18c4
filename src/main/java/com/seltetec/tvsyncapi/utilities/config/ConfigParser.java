/*
 * Reads an XML configuration stream with a SAX parser and hands either a Configuration or a
 * TVSYNCError to a ConfigCallback. ConfigHandler creates the Configuration when the Configuration
 * element opens, fills in the host and ports from child elements, and collects one QueryConfig per
 * Query element, keyed by its type. When that element closes, the handler checks the versions,
 * host and ports, reports the outcome, then throws a SAXException carrying a marker message to
 * stop parsing. parse recognises the marker and adds no second report. A missing stream, a parser
 * failure or a missing root element is reported as an error instead.
 */
package com.seltetec.tvsyncapi.utilities.config;

import com.seltetec.tvsyncapi.TVSYNCError;
import com.seltetec.tvsyncapi.TVSYNCErrorCode;
import com.seltetec.tvsyncapi.TVSYNCQueryType;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public final class ConfigParser {
    /**
     * parse compares a caught SAXException's message with this text to tell a deliberate stop,
     * already reported, from a real failure.
     */
    private static String abortMessage = "ABORT_PARSING";
    
    /**
     * Set by parse before the handler is created. The handler reads it at the end of the root
     * element and in fatalError.
     */
    ConfigCallback callback;

    /**
     * A new handler is built for each parse, so its fields hold the state of one document only.
     */
    final class ConfigHandler extends DefaultHandler {

        /**
         * Tag names are matched against localName. Value strings are compared exactly and
         * case-sensitively, except LiveMode, which is lowercased first.
         */
        private String rootTag = "Configuration";
        private String majorVersionTag = "MajorVersion";
        private String minorVersionTag = "MinorVersion";
        private String serviceHostTag = "ServiceHost";
        private String servicePortTag = "ServicePort";
        private String sslPortTag = "ServiceSSLPort";
        private String queryTag = "Query";
        private String typeTag = "Type";
        private String imageValue = "image";
        private String videoValue = "video";
        private String audioValue = "audio";
        private String liveModeTag = "LiveMode";
        private String trueValue = "true";
        private String cameraIdTag = "CameraID";
        private String durationTag = "Duration";
        
        /**
         * Kept as raw trimmed text and checked only when the root element closes.
         */
        private String majorVersion;
        private String minorVersion;
        /**
         * The Query element currently open. It is null between Query elements.
         */
        private QueryConfig query;
        private Configuration config;
        /**
         * Collects the text seen since the last end tag. endElement clears it, so each element
         * only sees text that follows its previous sibling or child.
         */
        private StringBuffer textBuffer;

        public final void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
            if (localName.equals(rootTag)) {
                // Only the first root start creates the config. Ports default to 80 and 443 and
                // keep those values when ServicePort or ServiceSSLPort is absent or unparseable.
                if (config == null) {
                    config = new Configuration();
                    config.port = 80;
                    config.sslPort = 443;
                    config.queries = new HashMap<TVSYNCQueryType, QueryConfig>(4);
                }
            }
            else if (localName.equals(queryTag)) {
            	// A Query start while another is still open keeps the current object instead of
            	// starting a new one.
            	if (query == null)
            		query = QueryConfig.createDefault();
            }
        }
        
        public final void characters(char[] ch, int start, int length) {
            if (textBuffer == null)
            	textBuffer = new StringBuffer();
            // Each chunk is trimmed before it is appended. Text split by the parser as "a " and
            // "b" therefore becomes "ab".
            textBuffer.append((new String(ch, start, length)).trim());
        }
        
        public final void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            // An element with no text, such as an empty ServiceHost, gets an empty buffer too.
            if (textBuffer == null)
            	textBuffer = new StringBuffer();
            if (localName.equals(rootTag)) {
                if (config != null) {
                    // check validity
                    TVSYNCError error = null;
                    
                    // Only version 1.0 with a non-empty host and positive ports is accepted; error
                    // stays null only then.
                    if (majorVersion == null || !majorVersion.equals("1")) {
                        //version mismatch
                    	error = new TVSYNCError(TVSYNCErrorCode.TVSYNCConfVersionError, "Major version not match.");
                    }
                    else {
	                    // Comparison is on exact trimmed text. Major "1" with minor "1" gives a
	                    // version error, and "0.0" or "00" is rejected too.
	                    if (minorVersion == null || !minorVersion.equals("0"))
	                    {
	                        //version mismatch
	                    	error = new TVSYNCError(TVSYNCErrorCode.TVSYNCConfVersionError, "Minor version not match.");
	                    }
	                    else if (config == null || config.host == null || config.host.length() == 0 ||
	                        config.port <= 0 || config.sslPort <= 0)
	                    {
	                        //invalid or incomplete configuration
	                    	error = new TVSYNCError(TVSYNCErrorCode.TVSYNCConfHostOrPortError, "Host or ports invalid.");
	                    }
                    }
                    		
                    if (error == null)
                        callback.onParsed(config, null);
                    else
                        callback.onParsed(null, error);
                    
                    // Thrown after reporting, so nothing after the root element is handled. parse
                    // then sees the marker and skips its own "not found" report.
                    throw new SAXException(abortMessage);
                }
            }
            else if (localName.equals(majorVersionTag)) {
                majorVersion = textBuffer.toString();
            }
            else if (localName.equals(minorVersionTag)) {
                minorVersion = textBuffer.toString();
            }
            else if (localName.equals(serviceHostTag)) {
                if (config != null)
                	config.host = textBuffer.toString();
            }
            else if (localName.equals(servicePortTag)) {
                if (config != null)
                {
                    try {
                    	// Non-numeric or empty text throws inside valueOf and keeps the default.
                    	// "0" or "-1" parses and is then rejected by the host and port check.
                    	config.port = Integer.valueOf(textBuffer.toString());
                    } catch (Exception exception) { }
                    
                }
            }
            else if (localName.equals(sslPortTag)) {
                if (config != null)
                {
                    try {
                    	config.sslPort = Integer.valueOf(textBuffer.toString());
                    } catch (Exception exception) { }
                }
            }
            else if (localName.equals(queryTag)) {
                if (config != null && query != null) {
                    // A Query whose Type is missing or unrecognised is dropped. A later Query of
                    // the same type replaces the earlier one in the map.
                    if (!query.queryType.equals(TVSYNCQueryType.TVSYNCQueryTypeNotDefined)) {
                    	config.queries.put(query.queryType, query);
                    }
                    
                    // Cleared so the next Query start builds a fresh default.
                    query = null;
                }
            }
            else if (localName.equals(typeTag)) {
                if (query != null)
                {
                    // Case-sensitive, so "Image" leaves the type as NotDefined and the query is
                    // dropped.
                    if (textBuffer.toString().equals(imageValue))
                    	query.queryType = TVSYNCQueryType.TVSYNCQueryTypeImage;
                    else if (textBuffer.toString().equals(videoValue))
                    	query.queryType = TVSYNCQueryType.TVSYNCQueryTypeVideo;
                    else if (textBuffer.toString().equals(audioValue))
                    	query.queryType = TVSYNCQueryType.TVSYNCQueryTypeAudio;
                }
            }
            else if (localName.equals(liveModeTag)) {
                if (query != null) {
                    // Only "true" in any case sets live mode. Any other text leaves the default
                    // false.
                    if (textBuffer.toString().toLowerCase().equals(trueValue))
                    	query.liveMode = true;
                }
            }
            else if (localName.equals(cameraIdTag)) {
                if (query != null) {
                    try {
                    	// Unparseable text keeps the default camera id 0.
                    	query.cameraId = Integer.valueOf(textBuffer.toString());
                    } catch (Exception exception) { }
                }
            }
            else if (localName.equals(durationTag)) {
                if (query != null) {
                    try {
                    	// Unparseable text keeps the default duration of 10.
                    	query.duration = Integer.valueOf(textBuffer.toString());
                    } catch (Exception exception) { }
                }
            }
            
            textBuffer = null;
        }
        
        /**
         * Reports the parser's message as a parsing error, then aborts with the marker so parse
         * does not add a second error.
         */
        public final void fatalError(SAXParseException exception) throws SAXException {
            TVSYNCError error = new TVSYNCError(TVSYNCErrorCode.TVSYNCConfFileParsingError, exception.getLocalizedMessage());
             
            callback.onParsed(null, error);
             
            throw new SAXException(abortMessage);
        }
    }
    
    /**
     * A null callback makes the call do nothing. Otherwise the result arrives through the callback
     * during this call, never through a return value.
     */
    public final void parse(InputStream inputStream, ConfigCallback callback) {
        if (callback == null) return;
        
    	if (inputStream == null) {
    		TVSYNCError error = new TVSYNCError(TVSYNCErrorCode.TVSYNCConfURLNotFound, "Configuration file cannot be found.");
            callback.onParsed(null, error);
        	return;
        }
         
        else {
            // Stored before parsing because the handler reports through this field.
            this.callback = callback;
              
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // startElement and endElement match on localName, which only a namespace-aware parser
            // fills in.
            parserFactory.setNamespaceAware(true);
              
            try {
                SAXParser parser = parserFactory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                // refuse external entities where the reader supports it
                try {
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException exception) { }
                // The handler is also the error handler, so that its fatalError reports a
                // malformed file.
                ConfigHandler handler = new ConfigHandler();
                reader.setContentHandler(handler);
                reader.setErrorHandler(handler);
                reader.parse(new InputSource(inputStream));
                // The parse ends normally only when no Configuration root was seen.
                callback.onParsed(null, new TVSYNCError(TVSYNCErrorCode.TVSYNCConfFileParsingError, "Configuration element not found."));
            }
            catch (ParserConfigurationException exception) {
                // A parser that cannot be configured is reported with the same not-found error as
                // a missing file.
                TVSYNCError error = new TVSYNCError(TVSYNCErrorCode.TVSYNCConfURLNotFound, "Configuration file cannot be found.");
                callback.onParsed(null, error);
                return;
            }
            catch (SAXException exception) {
                // The marker means the handler has already reported. Any other SAX failure is
                // reported as not found.
                if (!exception.getMessage().equals(abortMessage))
                {
                    TVSYNCError error = new TVSYNCError(TVSYNCErrorCode.TVSYNCConfURLNotFound, "Configuration file cannot be found.");
                    callback.onParsed(null, error);
                }
            }
            catch (MalformedURLException exception) {
                // MalformedURLException is a subclass of IOException, so it must be caught first.
                // Both produce the same error.
                TVSYNCError error = new TVSYNCError(TVSYNCErrorCode.TVSYNCConfURLNotFound, "Configuration file cannot be found.");
                callback.onParsed(null, error);
            }
            catch (IOException exception) {
                TVSYNCError error = new TVSYNCError(TVSYNCErrorCode.TVSYNCConfURLNotFound, "Configuration file cannot be found.");
                callback.onParsed(null, error);
            }
        }
    }
    
    /**
     * In every call from ConfigParser, exactly one of configuration and error is non-null.
     */
    public interface ConfigCallback {
    	public void onParsed(Configuration configuration, TVSYNCError error);
    }
}
