/*
 * Tests AssinadorXML over the PKCS12 test repository: signing a string with a reference to one
 * element or to the whole document, signing an element of a DOM the caller already holds, reading
 * certificate data, and the failures for a missing tag, an expired certificate, altered content
 * and XML without a signature. Signatures are checked independently by
 * Certificados.validarAssinaturas.
 */
package br.com.soldador.digital.assinador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.soldador.digital.Certificados;
import br.com.soldador.digital.exception.AssinadorException;
import br.com.soldador.digital.exception.CertificadoException;
import br.com.soldador.digital.util.DOMUtil;

import java.security.PublicKey;

import org.junit.Test;
import org.w3c.dom.Document;

public class AssinadorXMLTest {

	/**
	 * Has a declaration, an Rps with Id r1 and non-ASCII text.
	 */
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Envio><Rps Id=\"r1\"><Discriminacao>Serviço em São Paulo</Discriminacao></Rps></Envio>";

	private final AssinadorXML assinador = new AssinadorXML(Certificados.repositorio());

	private PublicKey chave() throws Exception {
		return assinador.getCertificado(Certificados.ALIAS).getPublicKey();
	}

	@Test
	public void assinaReferenciaAoElementoEAoDocumento() throws Exception {
		// Arguments: XML, tag that receives the signature, reference URI, alias, null key password
		// and two flags; with the last one false, the output keeps the declaration.
		String assinado = assinador.assinar(XML, "Rps", "#r1", Certificados.ALIAS, null, true, false);
		assertTrue(assinado.startsWith("<?xml"));
		assertTrue(assinado.contains("<Reference URI=\"#r1\">") && assinado.contains("São Paulo"));
		assertEquals(1, Certificados.validarAssinaturas(assinado, chave()));

		// An empty reference URI signs the whole document, and the last flag true drops the
		// declaration, so the output starts at the root tag.
		assinado = assinador.assinar(XML, "Envio", "", Certificados.ALIAS, null, true, true);
		assertTrue(assinado.startsWith("<Envio>"));
		assertEquals(1, Certificados.validarAssinaturas(assinado, chave()));
	}

	@Test
	public void assinaElementoDoDocumentoDoChamador() throws Exception {
		Document documento = DOMUtil.stringToDocument(XML);
		// This overload changes the caller's document in place; the test then serializes that same
		// document.
		assinador.assinar(documento.getDocumentElement(), null, Certificados.ALIAS, null);
		assertEquals(1, Certificados.validarAssinaturas(DOMUtil.documentToString(documento, false), chave()));
	}

	@Test
	public void dadosDoCertificado() throws Exception {
		String[] dados = assinador.getDadosCertificado(Certificados.ALIAS).split("\\|");
		assertEquals(4, dados.length);
		// Subject and issuer both hold the test name, so the certificate signs itself.
		assertTrue(dados[0].contains("CN=Assinador Teste") && dados[1].contains("CN=Assinador Teste"));
		// Four fields split on "|"; the third is a yyyy-MM-dd date.
		assertTrue(dados[2].matches("\\d{4}-\\d{2}-\\d{2}") && dados[3].startsWith("21"));
	}

	@Test
	public void falhas() throws Exception {
		try {
			assinador.assinar(XML, "Lote", "", Certificados.ALIAS, null, true, false);
			fail();
		} catch (AssinadorException e) {
			assertEquals("Tag 'Lote' não encontrada.", e.getMessage());
		}
		try {
			assinador.assinar(XML, "Rps", "#r1", Certificados.EXPIRADO, null, true, false);
			fail();
		} catch (CertificadoException e) {
			assertEquals("Certificado digital expirado.", e.getMessage());
		}
		// The sixth flag false leaves validation out, so the altered text is only checked
		// afterwards by validarAssinaturaXML.
		String alterado = assinador.assinar(XML, "Rps", "#r1", Certificados.ALIAS, null, false, false).replace("São Paulo", "Rio");
		try {
			assinador.validarAssinaturaXML(alterado);
			fail();
		} catch (AssinadorException e) {
			// The message gives the index of the failing signature, here the first.
			assertTrue(e.getMessage().contains("Assinatura [0] inválida."));
		}
		try {
			assinador.validarAssinaturaXML(XML);
			fail();
		} catch (AssinadorException e) {
			assertEquals("Não foi possível encontrar a assinatura do documento.", e.getMessage());
		}
	}
}
