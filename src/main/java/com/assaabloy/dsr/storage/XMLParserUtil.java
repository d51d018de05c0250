/*
 * Reads XML resources from URLs and writes DOM trees out to streams. parseXmlToObject maps an XML
 * resource onto an object of a given JAXB-bound class, and validateXmlAgainstSchema checks an XML
 * resource against an XML Schema. Both open their URL streams in try-with-resources, so the
 * streams are closed on success and on failure, and both wrap I/O, StAX, JAXB and SAX errors in
 * XmlFileParseException. All methods are static and share no state, and none has to be called
 * before another.
 */
package com.assaabloy.dsr.storage;

import com.assaabloy.dsr.exception.ConfigurationFileParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Helper class to parse the XML config files.
 */
public class XMLParserUtil {

	/**
	 * Get the document builder
	 * 
	 * @return DocumentBuilder object
	 * @throws ParserConfigurationException
	 */
	public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		// A new factory is made on each call, so each builder carries only the two features set
		// below.
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// external entities are not resolved
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// If the parser implementation does not support one of these features, setFeature throws
		// ParserConfigurationException, which reaches the caller unwrapped.
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return documentBuilderFactory.newDocumentBuilder();
	}

	/**
	 * Parse the xml file and map the properties into an object.
	 * 
	 * @param xmlResource
	 *            : xml file to parse
	 * @param type
	 *            : type of the object
	 * @return object representation from xml file
	 * @throws XmlFileParseException
	 */
	public static Object parseXmlToObject(URL xmlResource, Class type) throws XmlFileParseException {

		// openStream fails with IOException for an unreachable resource, and the catch below wraps
		// it.
		try (InputStream resourceAsStream  = xmlResource.openStream()) {
			// Turns a null stream into an IOException that names the URL, so the catch below wraps
			// it like any other read failure.
			validateFileInClasspath(xmlResource, resourceAsStream);
			
			// The context is built for the single given class on every call, and the returned
			// Object has to be cast by the caller.
			JAXBContext jaxbContext = JAXBContext.newInstance(type);

			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

			// external entities are not resolved
			XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
			// Unmarshalling from a reader made by this factory, rather than from the raw stream,
			// is what applies the external-entity setting.
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

			// The unmarshaller reads the whole stream here, before try-with-resources closes it.
			return jaxbUnmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(resourceAsStream));
		} catch (JAXBException | IOException | XMLStreamException e) {
			throw new XmlFileParseException(e);
		} 
	}

	/**
	 * Validation against schema
	 * 
	 * @param xmlResource
	 * @param schemaResource
	 * @throws XmlFileParseException
	 */
	public static void validateXmlAgainstSchema(URL xmlResource, URL schemaResource) throws XmlFileParseException {
		// Null arguments are rejected before any stream is opened, as an unchecked exception that
		// is not wrapped.
		if(xmlResource == null || schemaResource == null) {
			throw new IllegalArgumentException("Invalid parameters");
		}
		
		// Both streams close in reverse order when the block exits, including when validation
		// throws.
		try (InputStream xmlFileStream = xmlResource.openStream();
			 InputStream schemaStream = schemaResource.openStream();) {
			
			validateFileInClasspath(xmlResource, xmlFileStream);
			validateFileInClasspath(schemaResource, schemaStream);
			
			Source xmlFile = new StreamSource(xmlFileStream);
			SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			Schema schema = schemaFactory.newSchema(new StreamSource(schemaStream));
			Validator validator = schema.newValidator();
			// external DTDs are not loaded during validation
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			// With no error handler set, the first schema error is thrown as a SAXException and
			// wrapped below; warnings are ignored.
			validator.validate(xmlFile);

		} catch (IOException | SAXException e) {
			throw new XmlFileParseException(e);
		}
	}
	
	/**
	 * Only checks for a null stream; it does not look at where the URL points.
	 */
	private static void validateFileInClasspath(URL filePath, InputStream resourceAsStream) throws IOException {
		if(resourceAsStream == null) {
			throw new IOException(String.format("Unable to load resource: %1$s", filePath));
		}
	}

	/**
	 * @param document
	 *            : transform document to .xml file
	 * @throws ConfigurationFileParseException
	 */
	public static void transformDocumentToOutputStream(Node document, OutputStream outputStream) throws ConfigurationFileParseException  {

		// newTransformer with no stylesheet gives an identity transform that copies the node to
		// the stream unchanged.
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer;
		try {
			transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// The output stream is not closed here; the caller keeps ownership of it.
			transformer.transform(new DOMSource(document), new StreamResult(outputStream));
		} catch (TransformerConfigurationException e) {
			// TransformerConfigurationException is a subclass of TransformerException, so it has
			// to be caught first, and both end up wrapped the same way.
			throw new ConfigurationFileParseException(e);
		}
		catch (TransformerException e) {
			throw new ConfigurationFileParseException(e);
		}
	}

}
