/*
 * Runs XMLParserUtil against small files in a temporary folder: a lock document read into
 * LockConfig through JAXB and validated against an inline schema, a schema violation and a missing
 * file that must both raise XmlFileParseException, and a DOM document with non-ASCII text written
 * out and parsed back.
 */
package com.assaabloy.dsr.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class XMLParserUtilTest {

	/**
	 * Public and static so JAXB can create it; its elements match SCHEMA.
	 */
	@XmlRootElement(name = "lock")
	public static class LockConfig {
		@XmlElement
		public String name;
		@XmlElement
		public int port;
	}

	/**
	 * port is typed xs:int, which makes the invalid file's port value eighty fail validation.
	 */
	private static final String SCHEMA = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
			+ "<xs:element name='lock'><xs:complexType><xs:sequence><xs:element name='name' type='xs:string'/>"
			+ "<xs:element name='port' type='xs:int'/></xs:sequence></xs:complexType></xs:element></xs:schema>";

	/**
	 * A fresh folder for each test, removed afterwards, so two tests can each create lock.xsd.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the text to a new file in the folder and returns its URL, the form the parser methods
	 * take; newFile fails if the name is already used in the same test.
	 */
	private URL write(String name, String text) throws Exception {
		File file = folder.newFile(name);
		Files.writeString(file.toPath(), text);
		return file.toURI().toURL();
	}

	@Test
	public void configurationFileIsReadIntoTheCallersClass() throws Exception {
		URL xml = write("lock.xml", "<lock><name>Front door</name><port>8080</port></lock>");
		LockConfig lock = (LockConfig) XMLParserUtil.parseXmlToObject(xml, LockConfig.class);
		assertEquals("Front door", lock.name);
		assertEquals(8080, lock.port);
		XMLParserUtil.validateXmlAgainstSchema(xml, write("lock.xsd", SCHEMA));
	}

	@Test
	public void brokenSchemaAndMissingFileAreParseErrors() throws Exception {
		URL invalid = write("invalid.xml", "<lock><name>Front door</name><port>eighty</port></lock>");
		// Only the URL is built; the file is never written.
		URL missing = new File(folder.getRoot(), "missing.xml").toURI().toURL();
		try {
			XMLParserUtil.validateXmlAgainstSchema(invalid, write("lock.xsd", SCHEMA));
			fail("invalid file passed");
		} catch (XmlFileParseException expected) {
		}
		try {
			XMLParserUtil.parseXmlToObject(missing, LockConfig.class);
			fail("missing file parsed");
		} catch (XmlFileParseException expected) {
		}
	}

	@Test
	public void documentIsWrittenAsUtf8AndReadBack() throws Exception {
		Document document = XMLParserUtil.getDocumentBuilder().newDocument();
		// The umlauts check that the write and the re-parse agree on the encoding.
		document.appendChild(document.createElement("lock")).setTextContent("Bäckdörr");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLParserUtil.transformDocumentToOutputStream(document, out);
		Document read = XMLParserUtil.getDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("Bäckdörr", read.getDocumentElement().getTextContent());
	}
}
