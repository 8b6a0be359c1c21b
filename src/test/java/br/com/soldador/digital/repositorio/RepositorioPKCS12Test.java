/*
 * Tests RepositorioPKCS12 over the test PFX: listing aliases, finding certificates both ways,
 * reading the chain and keys, and the failures for a missing file, a wrong file password, a wrong
 * key password and an unknown alias.
 */
package br.com.soldador.digital.repositorio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.soldador.digital.Certificados;
import br.com.soldador.digital.exception.CertificadoException;
import br.com.soldador.digital.exception.RepositorioException;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RepositorioPKCS12Test {

	@Test
	public void leCertificadosEChavesDoArquivo() throws Exception {
		Repositorio repositorio = Certificados.repositorio();
		// a entrada só de certificado ("confiavel") fica de fora
		List<String> aliases = repositorio.getAliases();
		// Sorted because a KeyStore gives no fixed alias order.
		Collections.sort(aliases);
		assertEquals(Arrays.asList("assinador", "expirado"), aliases);
		X509Certificate certificado = repositorio.getCertificado(Certificados.ALIAS);
		assertTrue(certificado.getSubjectDN().getName().contains("Assinador Teste"));
		// The reverse lookup from certificate to alias returns the same alias.
		assertEquals(Certificados.ALIAS, repositorio.getCertificadoAlias(certificado));
		// The chain starts with the entry's own certificate.
		assertEquals(certificado, repositorio.getCadeiaCertificacao(Certificados.ALIAS).get(0));
		assertEquals(certificado.getPublicKey(), repositorio.getPublicKey(Certificados.ALIAS));
		// sem senha da chave, vale a senha do arquivo
		KeyPair par = repositorio.getKeyPair(Certificados.ALIAS, null);
		assertEquals(certificado.getPublicKey(), par.getPublic());
		// The same private key comes back when the file password is given directly.
		assertArrayEquals(par.getPrivate().getEncoded(), repositorio.getPrivateKey(Certificados.ALIAS, Certificados.SENHA).getEncoded());
	}

	@Test
	public void falhas() throws Exception {
		try {
			// A missing path fails right in the constructor, while a wrong password (468) fails
			// only at the first read.
			new RepositorioPKCS12("/nao/existe.pfx", Certificados.SENHA);
			fail();
		} catch (RepositorioException e) {
			assertEquals("Arquivo do certificado A1 não encontrado.", e.getMessage());
		}
		try {
			new RepositorioPKCS12(getClass().getResourceAsStream("/certificado.pfx"), "errada").getAliases();
			fail();
		} catch (RepositorioException e) {
			assertTrue(e.getMessage().contains("Verifique o caminho e a senha"));
		}
		try {
			// A wrong key password raises CertificadoException, not RepositorioException.
			Certificados.repositorio().getKeyPair(Certificados.ALIAS, "errada");
			fail();
		} catch (CertificadoException e) {
			assertTrue(e.getMessage().contains("Verifique se a senha"));
		}
		try {
			Certificados.repositorio().getKeyPair("desconhecido", null);
			fail();
		} catch (CertificadoException e) {
			assertEquals("Certificado não encontrado no repositório.", e.getMessage());
		}
	}
}
