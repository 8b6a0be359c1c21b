/*
 * Tests CertificadoUtil.validarCertificado on the test certificates: the valid one passes at the
 * current time, and each side of the validity period fails with its own CertificadoException
 * message.
 */
package br.com.soldador.digital.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.soldador.digital.Certificados;
import br.com.soldador.digital.exception.CertificadoException;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.Test;

public class CertificadoUtilTest {

	@Test
	public void validaPeriodoDoCertificado() throws Exception {
		X509Certificate certificado = Certificados.repositorio().getCertificado(Certificados.ALIAS);
		CertificadoUtil.validarCertificado(certificado);
		// One second before notBefore, the certificate is not yet valid.
		assertFalha("Certificado digital ainda não válido.", certificado, new Date(certificado.getNotBefore().getTime() - 1000));
		// A null reference date still reports the expired certificate as expired.
		assertFalha("Certificado digital expirado.", Certificados.repositorio().getCertificado(Certificados.EXPIRADO), null);
	}

	private static void assertFalha(String mensagem, X509Certificate certificado, Date referencia) {
		try {
			CertificadoUtil.validarCertificado(certificado, referencia);
			fail();
		} catch (CertificadoException e) {
			assertEquals(mensagem, e.getMessage());
		}
	}
}
