/*
 * Converts XML between strings and DOM documents. stringToDocument and getDocument parse from
 * characters with a namespace-aware factory that has external entities and external DTD loading
 * turned off, and documentToString serializes with an identity transformer. The deprecated
 * getCanonicalizedXml parses the text, runs it through the classpath stylesheet strip-space.xsl
 * and returns the result as UTF-8 text. Its Document overload first serializes with the XML
 * declaration kept and then follows the same path.
 */
package br.com.soldador.digital.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class DOMUtil {

	public static Document stringToDocument(String xml)
			throws ParserConfigurationException, SAXException, IOException, TransformerException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness keeps prefixes and namespace URIs on the nodes, which
		// namespace-qualified lookups on the resulting document rely on.
		factory.setNamespaceAware(true);
		// Impede a resolução de entidades externas (XXE)
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Parsed from the characters, so the encoding named by the XML declaration does not matter.
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public static String documentToString(final Document document, final boolean omitirDeclaracaoXml)
			throws IOException, ParserConfigurationException, TransformerException {

		final Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// "yes" drops the leading <?xml ...?> declaration; the identity transformer otherwise
		// copies the tree as it is.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitirDeclaracaoXml ? "yes" : "no");

		// Written as characters, so the text is right whatever encoding the declaration names.
		final StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(out));

		return out.toString();
	}

	@Deprecated
	private static DocumentBuilderFactory getDocumentFactory() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Impede a resolução de entidades externas (XXE)
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory;
	}

	@Deprecated
	public static Document getDocument(String xml)
			throws ParserConfigurationException, SAXException, IOException, TransformerException {

		return getDocument(xml, false);
	}

	@Deprecated
	public static Document getDocument(String xml, boolean canonizar)
			throws ParserConfigurationException, SAXException, IOException, TransformerException {

		// Checked here so a null gets a clear message before any canonicalizing or parsing.
		if (xml == null) {
			throw new IllegalArgumentException("O conteúdo xml não pode ser nulo.");
		}

		// With canonizar, the text first goes through getCanonicalizedXml, so the parsed document
		// reflects the stylesheet's output rather than the raw text.
		if (canonizar) {
			xml = getCanonicalizedXml(xml);
		}

		return DOMUtil.getDocumentFactory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Remove os espaços em branco desnecessários do xml aplicando a folha de
	 * estilo strip-space.xsl.
	 */
	@Deprecated
	public static String getCanonicalizedXml(String xml)
			throws IOException, ParserConfigurationException, TransformerException, SAXException {

		TransformerFactory transFactory = TransformerFactory.newInstance();

		String fileName = "strip-space.xsl";
		ClassLoader classLoader = DOMUtil.class.getClassLoader();
		// Loaded from the classpath root; if the file is absent the stream is null and
		// newTransformer fails. The stream is closed once the stylesheet is compiled.
		Transformer transformer;
		try (InputStream xslStream = classLoader.getResourceAsStream(fileName)) {
			transformer = transFactory.newTransformer(new StreamSource(xslStream));
		}

		// The input is parsed with the same restricted factory before the stylesheet sees it.
		Document contentToSignDoc = DOMUtil.getDocumentFactory().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transformer.transform(new DOMSource(contentToSignDoc), new StreamResult(out));
		// The transformer writes bytes, which are decoded here as UTF-8; this matches as long as
		// the stylesheet's output encoding is UTF-8.
		return out.toString("UTF-8");
	}

	@Deprecated
	public static String getCanonicalizedXml(Document doc)
			throws IOException, ParserConfigurationException, TransformerException, SAXException {
		// The declaration is kept (false) and then left to the string overload, which strips
		// whitespace.
		String xml = DOMUtil.documentToString(doc, false);
		return getCanonicalizedXml(xml);
	}

}
