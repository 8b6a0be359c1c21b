/*
 * Tests DOMUtil's conversion between strings and DOM: serialization round trips, removal of
 * whitespace-only text between elements, canonical output, and inputs whose declaration names a
 * different encoding.
 */
package br.com.soldador.digital.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Document;

public class DOMUtilTest {

	/**
	 * Indentation between elements and a space-only text inside c are what the whitespace tests
	 * count.
	 */
	private static final String XML = "<a>\n  <b x=\"1\">São Paulo</b>\n  <c> </c>\n</a>";

	@Test
	public void converteERemoveEspacosEntreElementos() throws Exception {
		Document documento = DOMUtil.stringToDocument(XML);
		// The flag true drops the declaration, so the round trip gives back the exact input,
		// whitespace included.
		assertEquals(XML, DOMUtil.documentToString(documento, true));
		// Without removal, a has five children: three whitespace text nodes plus b and c.
		assertEquals(5, DOMUtil.getDocument(XML, false).getDocumentElement().getChildNodes().getLength());
		// With removal only b and c remain.
		assertEquals(2, DOMUtil.getDocument(XML, true).getDocumentElement().getChildNodes().getLength());
		// The space inside c is gone too, so c is written empty; the regex drops a leading
		// declaration if the output has one.
		assertEquals("<a><b x=\"1\">São Paulo</b><c/></a>", DOMUtil.getCanonicalizedXml(documento).replaceFirst("^<\\?xml[^>]*>", ""));
	}

	@Test
	public void respeitaOsCaracteresQualquerQueSejaACodificacaoDeclarada() throws Exception {
		// The String is already decoded, so the Latin-1 declaration must not make the parser
		// decode the text again.
		String latin1 = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + XML;
		assertEquals("São Paulo", DOMUtil.stringToDocument(latin1).getElementsByTagName("b").item(0).getTextContent());
		assertEquals(XML, DOMUtil.documentToString(DOMUtil.stringToDocument(latin1), true));
		assertEquals("<a><b x=\"1\">São Paulo</b><c/></a>", DOMUtil.documentToString(DOMUtil.getDocument(latin1, true), true));
	}
}
