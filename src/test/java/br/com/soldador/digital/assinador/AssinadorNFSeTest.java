/*
 * Tests AssinadorNFSe over the PKCS12 test repository: a lot whose RPS are each signed before the
 * lot itself, a query and a cancellation request. Each result is validated independently with the
 * certificate's public key, and the failure cases check which tag or attribute each
 * AssinadorException message names.
 */
package br.com.soldador.digital.assinador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.soldador.digital.Certificados;
import br.com.soldador.digital.exception.AssinadorException;

import java.security.PublicKey;

import org.junit.Test;

@SuppressWarnings("deprecation")
public class AssinadorNFSeTest {

	/**
	 * Lot with XML declaration, comments, indentation, a default namespace, non-ASCII text and
	 * three Rps whose InfRps carry Id r1 to r3; the lot's own Id is lote1.
	 */
	static final String LOTE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- lote -->\n<EnviarLoteRpsEnvio xmlns=\"http://www.abrasf.org.br/nfse.xsd\">\n"
			+ " <LoteRps Id=\"lote1\">\n  <ListaRps>\n"
			+ "   <Rps><InfRps Id=\"r1\"><Discriminacao>Serviço em São Paulo</Discriminacao></InfRps></Rps>\n   <!-- segundo -->\n"
			+ "   <Rps><InfRps Id=\"r2\"><Discriminacao>Manutenção</Discriminacao></InfRps></Rps>\n"
			+ "   <Rps><InfRps Id=\"r3\"><Discriminacao>Instalação</Discriminacao></InfRps></Rps>\n"
			+ "  </ListaRps>\n </LoteRps>\n</EnviarLoteRpsEnvio>";
	/**
	 * Query and cancellation have no namespace and no declaration.
	 */
	static final String CONSULTA = "<ConsultarNfseEnvio><Consulta Id=\"c1\"><Protocolo>123</Protocolo></Consulta></ConsultarNfseEnvio>";
	static final String CANCELAMENTO = "<CancelarNfseEnvio><Pedido><InfPedidoCancelamento Id=\"p1\"><Numero>7</Numero></InfPedidoCancelamento></Pedido></CancelarNfseEnvio>";

	/**
	 * JUnit makes a new test instance for each method, so every test gets its own signer and
	 * repository.
	 */
	private final AssinadorNFSe assinador = new AssinadorNFSe(Certificados.repositorio());

	private PublicKey chave() throws Exception {
		return assinador.getAssinador().getCertificado(Certificados.ALIAS).getPublicKey();
	}

	@Test
	public void assinaCadaRpsEDepoisOLote() throws Exception {
		String assinado = assinador.assinarLoteRps(LOTE, "EnviarLoteRpsEnvio", "LoteRps", "Id", "Rps", "InfRps", "Id", Certificados.ALIAS);
		// Three InfRps signatures plus the one over LoteRps.
		assertEquals(4, Certificados.validarAssinaturas(assinado, chave()));
		// The lot signature goes right after the closing LoteRps tag, and its reference is "#"
		// followed by the Id value.
		assertTrue(assinado.contains("</LoteRps><Signature") && assinado.contains("<Reference URI=\"#lote1\">"));
	}

	@Test
	public void assinaConsultaECancelamento() throws Exception {
		String consulta = assinador.assinarConsulta(CONSULTA, "ConsultarNfseEnvio", "Consulta", "Id", Certificados.ALIAS);
		assertTrue(consulta.contains("<Reference URI=\"#c1\">"));
		assertEquals(1, Certificados.validarAssinaturas(consulta, chave()));
		String cancelamento = assinador.assinarCancelamento(CANCELAMENTO, "Pedido", "InfPedidoCancelamento", "Id", Certificados.ALIAS);
		// The signature lands after InfPedidoCancelamento, inside Pedido.
		assertTrue(cancelamento.contains("</InfPedidoCancelamento><Signature"));
		assertEquals(1, Certificados.validarAssinaturas(cancelamento, chave()));
	}

	@Test
	public void dadosDoCertificado() throws Exception {
		assertEquals(assinador.getAssinador().getDadosCertificado(Certificados.ALIAS), assinador.getDadosCertificado(Certificados.ALIAS));
	}

	@Test
	public void falhas() throws Exception {
		// assertFalha always passes a root tag "Lote" that LOTE lacks, so these cases show the
		// check order: a missing RPS parent tag (Lista), signed tag (Inf) or attribute (Codigo) is
		// reported first, and only when all three exist (286) does the missing root tag surface.
		assertFalha("Tag 'Lista' não encontrada.", LOTE, "Lista", "InfRps", "Id");
		assertFalha("Tag 'Lote' não encontrada.", LOTE, "Rps", "InfRps", "Id");
		assertFalha("Tag 'Inf' não encontrada.", LOTE, "Rps", "Inf", "Id");
		assertFalha("Atributo 'Codigo' não encontrado.", LOTE, "Rps", "InfRps", "Codigo");
	}

	private void assertFalha(String mensagem, String xml, String tagPai, String tagReferencia, String atributo) throws Exception {
		try {
			assinador.assinarLoteRps(xml, "Lote", "LoteRps", "Id", tagPai, tagReferencia, atributo, Certificados.ALIAS);
			fail();
		} catch (AssinadorException e) {
			assertEquals(mensagem, e.getMessage());
		}
	}
}
