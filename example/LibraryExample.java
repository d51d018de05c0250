/*
 * Calls each library class once with fixed sample input and prints what it returns: the radio
 * module of a serial, Corporate 1000 and PIV card bitmaps, the host address facing a lock's
 * subnet, and the XML helpers. For the XML part it writes a lock document and a matching schema to
 * temp files, reads the document into LockConfig, validates it, then builds and writes out a new
 * DOM document before deleting both files.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Document;

import com.assaabloy.dsr.RadioUtils.GainspanModule;
import com.assaabloy.dsr.cardformat.CorporateThousand48;
import com.assaabloy.dsr.cardformat.PIVGenericFormat;
import com.assaabloy.dsr.net.IPUtils;
import com.assaabloy.dsr.storage.XMLParserUtil;

/**
 * Calls each library class once and prints what it returns. Run it after the build with
 * java -cp 'target/classes:target/lib/*' example/LibraryExample.java
 */
public class LibraryExample {

	/**
	 * JAXB needs a public static nested class so it can construct LockConfig without an outer
	 * instance; its element names must match the document and schema written below.
	 */
	@XmlRootElement(name = "lock")
	public static class LockConfig {
		@XmlElement
		public String name;
		@XmlElement
		public int port;
	}

	public static void main(String[] args) throws Exception {
		// As GainspanModuleTest shows, the module is read from the twelfth character, here G,
		// which maps to GAINSPAN_1500.
		String serial = "0123456789AG3456";
		System.out.println("Radio module of " + serial + ": " + GainspanModule.getGainspanModule(serial)
				+ ", is Gainspan: " + GainspanModule.isGainspanModule(serial));

		CorporateThousand48 corporate = CorporateThousand48.getInstance();
		// The fourth argument is subtracted from the card number, and the result must fit in 23
		// bits (at most 8388607), as CorporateThousand48Test shows.
		System.out.println("Corporate 1000 facility 1234, card 567890: "
				+ corporate.getBitmap("1234", "567890", "0", "0", false));
		// The true flag adds the sentinel, which puts 01 in front of the 48 bits.
		System.out.println("Corporate 1000 as hex: " + corporate.getHexString("1234", "567890", "0", "0", false)
				+ ", with sentinel: " + corporate.getHexString(1234, 567890L, 0, 0, true));

		// Forty bits hold ten BCD digits of four bits each, so the sample id has ten digits.
		PIVGenericFormat piv = PIVGenericFormat.getInstance(40);
		System.out.println("PIV 40-bit 1624556438: " + piv.getBitmap("1624556438")
				+ ", valid 12345: " + piv.isValidExtendedId("12345"));

		System.out.println("Host address for lock 192.168.1.50: " + IPUtils.getHostIpInSameSubnet("192.168.1.50"));

		Path xml = Files.createTempFile("lock", ".xml");
		Path xsd = Files.createTempFile("lock", ".xsd");
		Files.writeString(xml, "<lock><name>Front door</name><port>8080</port></lock>");
		Files.writeString(xsd, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='lock'>"
				+ "<xs:complexType><xs:sequence><xs:element name='name' type='xs:string'/>"
				+ "<xs:element name='port' type='xs:int'/></xs:sequence></xs:complexType></xs:element></xs:schema>");
		LockConfig lock = (LockConfig) XMLParserUtil.parseXmlToObject(xml.toUri().toURL(), LockConfig.class);
		System.out.println("Parsed " + xml + ": name=" + lock.name + ", port=" + lock.port);

		XMLParserUtil.validateXmlAgainstSchema(xml.toUri().toURL(), xsd.toUri().toURL());
		System.out.println(xml + " is valid against " + xsd);

		Document document = XMLParserUtil.getDocumentBuilder().newDocument();
		// appendChild returns the appended element, so the text goes inside lock.
		document.appendChild(document.createElement("lock")).setTextContent("Bäckdörr");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLParserUtil.transformDocumentToOutputStream(document, out);
		System.out.println("Written: " + out.toString(StandardCharsets.UTF_8));
		Files.delete(xml);
		Files.delete(xsd);
	}
}
