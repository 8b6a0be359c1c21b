/*
 * Tests RepositorioWindows against the Windows-MY KeyStore that the WindowsSimulado rule points at
 * the test PFX, expecting the same aliases, certificates and keys as the PKCS12 repository, and a
 * refusal once the real os.name is back.
 */
package br.com.soldador.digital.repositorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.soldador.digital.Certificados;
import br.com.soldador.digital.exception.RepositorioException;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class RepositorioWindowsTest {

	@Rule
	public final Certificados.WindowsSimulado windows = new Certificados.WindowsSimulado();

	@Test
	public void leCertificadosEChavesDoRepositorio() throws Exception {
		Repositorio repositorio = new RepositorioWindows();
		List<String> aliases = repositorio.getAliases();
		// Sorted because a KeyStore gives no fixed alias order.
		Collections.sort(aliases);
		assertEquals(Arrays.asList("assinador", "expirado"), aliases);
		X509Certificate certificado = repositorio.getCertificado(Certificados.ALIAS);
		assertEquals(Certificados.ALIAS, repositorio.getCertificadoAlias(certificado));
		assertEquals(certificado, repositorio.getCadeiaCertificacao(Certificados.ALIAS).get(0));
		assertEquals(certificado.getPublicKey(), repositorio.getPublicKey(Certificados.ALIAS));
		// With a null key password, the key pair still matches the certificate.
		assertEquals(certificado.getPublicKey(), repositorio.getKeyPair(Certificados.ALIAS, null).getPublic());
	}

	@Test
	public void recusaForaDoWindows() throws Exception {
		// With os.name restored, the repository is built without error but refuses at getAliases.
		windows.after();
		try {
			new RepositorioWindows().getAliases();
			fail();
		} catch (RepositorioException e) {
			assertEquals("Repositório não suportado pelo sistema operacional.", e.getMessage());
		}
	}
}
