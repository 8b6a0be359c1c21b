/*
 * Tests Assinador.assinarString: a Base64 signature that the JDK verifies over the UTF-8 bytes
 * with the certificate's public key, and an AssinadorException with a fixed message when the
 * algorithm name is not known.
 */
package br.com.soldador.digital.assinador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.soldador.digital.Certificados;
import br.com.soldador.digital.exception.AssinadorException;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;

public class AssinadorTest {

	@Test
	public void assinaTextoVerificavelComAChavePublica() throws Exception {
		Assinador assinador = new Assinador(Certificados.repositorio());
		String assinatura = assinador.assinarString("Serviço prestado", "SHA1withRSA", Certificados.ALIAS);

		Signature verificador = Signature.getInstance("SHA1withRSA");
		verificador.initVerify(Certificados.repositorio().getPublicKey(Certificados.ALIAS));
		verificador.update("Serviço prestado".getBytes(StandardCharsets.UTF_8));
		assertTrue(verificador.verify(Base64.getDecoder().decode(assinatura)));

		try {
			// "XYZwithRSA" names no digest the JDK knows, so signing is refused.
			assinador.assinarString("texto", "XYZwithRSA", Certificados.ALIAS);
			fail();
		} catch (AssinadorException e) {
			assertEquals("Algoritmo de Criptografia e Digest não suportados.", e.getMessage());
		}
	}
}
