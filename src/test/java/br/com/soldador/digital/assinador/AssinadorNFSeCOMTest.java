/*
 * Tests the static COM entry points of AssinadorNFSeCOM, which read certificates through the
 * Windows-MY KeyStore that the WindowsSimulado rule points at the test PFX. These entry points
 * throw nothing: a failure returns null and leaves its message in getErros(), and a later success
 * leaves getErros() null again. Signed output is checked with Certificados.validarAssinaturas and
 * the PFX public key, and results are compared with AssinadorXML over the PKCS12 file.
 */
package br.com.soldador.digital.assinador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.soldador.digital.Certificados;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

@SuppressWarnings("deprecation")
public class AssinadorNFSeCOMTest {

	/**
	 * URI of inclusive canonicalization 1.0, passed explicitly so the test can find it in the
	 * CanonicalizationMethod element.
	 */
	private static final String INCLUSIVO = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

	@Rule
	public final Certificados.WindowsSimulado windows = new Certificados.WindowsSimulado();

	private static PublicKey chave() throws Exception {
		return Certificados.repositorio().getPublicKey(Certificados.ALIAS);
	}

	@Test
	public void aliasesEDadosDoCertificado() throws Exception {
		// getAliases joins all aliases into one string with " | "; the pipe is escaped in the
		// regex, and contains() is used because the order is not fixed.
		List<String> aliases = Arrays.asList(AssinadorNFSeCOM.getAliases().split(" \\| "));
		// Two aliases, because the certificate-only entry of the PFX is not listed.
		assertTrue(aliases.size() == 2 && aliases.contains("assinador") && aliases.contains("expirado"));
		// Equal data from both paths shows that Windows-MY serves the same certificate as the
		// PKCS12 file.
		assertEquals(new AssinadorXML(Certificados.repositorio()).getDadosCertificado(Certificados.ALIAS), AssinadorNFSeCOM.getDadosCertificado(Certificados.ALIAS));
		assertNull(AssinadorNFSeCOM.getErros());
	}

	@Test
	public void assinaXMLValidandoEMantendoADeclaracao() throws Exception {
		String assinado = AssinadorNFSeCOM.assinarXML(AssinadorXMLTest.XML, "Rps", "#r1", Certificados.ALIAS, true);
		// The XML declaration of the input survives signing.
		assertTrue(assinado.startsWith("<?xml"));
		assertEquals(1, Certificados.validarAssinaturas(assinado, chave()));
		// Only the length is compared; the extra "outro" argument does not change the size of the
		// signed output.
		assertEquals(assinado.length(), AssinadorNFSeCOM.assinarXML(AssinadorXMLTest.XML, "Rps", "#r1", Certificados.ALIAS, "outro", true).length());
	}

	@Test
	public void assinaTexto() throws Exception {
		// The result is Base64 of a signature over the UTF-8 bytes of the text, so it is decoded
		// before the JDK verifier checks it.
		String assinatura = AssinadorNFSeCOM.assinarString("Serviço", "SHA1withRSA", Certificados.ALIAS);
		Signature verificador = Signature.getInstance("SHA1withRSA");
		verificador.initVerify(chave());
		verificador.update("Serviço".getBytes(StandardCharsets.UTF_8));
		assertTrue(verificador.verify(Base64.getDecoder().decode(assinatura)));
	}

	@Test
	public void resumos() {
		assertEquals("znYqLIBz4LatXZvJkoOvZw==", AssinadorNFSeCOM.md5ToBase64("ação"));
		assertEquals("ZEWSzwePwkuKQ5qdWdKGUYtKrcs=", AssinadorNFSeCOM.sha1ToBase64("ação"));
		assertNull(AssinadorNFSeCOM.getErros());
		// A string of only whitespace counts as empty: the result is null and the message is set,
		// just as for null.
		assertNull(AssinadorNFSeCOM.md5ToBase64(" "));
		assertEquals("A cadeia de caracteres informada não pode ser nula ou vazia.", AssinadorNFSeCOM.getErros());
		assertNull(AssinadorNFSeCOM.sha1ToBase64(null));
		assertEquals("A cadeia de caracteres informada não pode ser nula ou vazia.", AssinadorNFSeCOM.getErros());
	}

	@Test
	public void assinaLoteConsultaECancelamento() throws Exception {
		// Arguments: root tag, lot tag and its id attribute, parent tag of each RPS, signed tag
		// inside it and its id attribute, alias, validation flag and canonicalization URI.
		String lote = AssinadorNFSeCOM.assinarLoteRps(AssinadorNFSeTest.LOTE, "EnviarLoteRpsEnvio", "LoteRps", "Id", "Rps", "InfRps", "Id", Certificados.ALIAS, true, INCLUSIVO);
		assertTrue(lote.contains("<CanonicalizationMethod Algorithm=\"" + INCLUSIVO + "\"/>"));
		// Four signatures: one for each of the three InfRps plus one for LoteRps.
		assertEquals(4, Certificados.validarAssinaturas(lote, chave()));
		// The shorter overload, without flag and canonicalization, still yields all four
		// signatures.
		lote = AssinadorNFSeCOM.assinarLoteRps(AssinadorNFSeTest.LOTE, "EnviarLoteRpsEnvio", "LoteRps", "Id", "Rps", "InfRps", "Id", Certificados.ALIAS);
		assertEquals(4, Certificados.validarAssinaturas(lote, chave()));
		assertEquals(1, Certificados.validarAssinaturas(AssinadorNFSeCOM.assinarConsulta(AssinadorNFSeTest.CONSULTA, "ConsultarNfseEnvio", "Consulta", "Id", Certificados.ALIAS), chave()));
		assertEquals(1, Certificados.validarAssinaturas(AssinadorNFSeCOM.assinarCancelamento(AssinadorNFSeTest.CANCELAMENTO, "Pedido", "InfPedidoCancelamento", "Id", Certificados.ALIAS), chave()));
		assertNull(AssinadorNFSeCOM.getErros());
	}

	@Test
	public void falhasDaoNuloEMensagem() {
		// The XML has no Lote tag, so the call returns null and the message names it.
		assertNull(AssinadorNFSeCOM.assinarXML(AssinadorXMLTest.XML, "Lote", "", Certificados.ALIAS, true));
		assertEquals("Tag 'Lote' não encontrada.", AssinadorNFSeCOM.getErros());
		assertNull(AssinadorNFSeCOM.assinarConsulta(AssinadorNFSeTest.CONSULTA, "ConsultarNfseEnvio", "Consulta", "Id", Certificados.EXPIRADO));
		assertEquals("Certificado digital expirado.", AssinadorNFSeCOM.getErros());
		assertNull(AssinadorNFSeCOM.assinarString("texto", "SHA1withRSA", "desconhecido"));
		assertEquals("Certificado não encontrado no repositório.", AssinadorNFSeCOM.getErros());
		// With the real os.name back, the calls after this point no longer see a Windows system.
		windows.after();
		assertNull(AssinadorNFSeCOM.getAliases());
		assertEquals("Repositório não suportado pelo sistema operacional.", AssinadorNFSeCOM.getErros());
		// For the same cause, getDadosCertificado reports a more general message than getAliases.
		assertNull(AssinadorNFSeCOM.getDadosCertificado(Certificados.ALIAS));
		assertEquals("Falha ao ler repositório de certificados.", AssinadorNFSeCOM.getErros());
	}
}
