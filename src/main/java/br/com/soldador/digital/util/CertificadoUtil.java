/*
 * Checks that an X.509 certificate is within its validity period at a given moment, turning the
 * standard expired and not-yet-valid exceptions into CertificadoException with distinct messages.
 */
package br.com.soldador.digital.util;

import br.com.soldador.digital.exception.CertificadoException;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

public final class CertificadoUtil {
	
	public static void validarCertificado(X509Certificate x509Certificado, Date referencia) throws CertificadoException{		
		try {
			if(x509Certificado == null){
				// Unchecked and outside the catch clauses, so a missing certificate escapes as
				// IllegalArgumentException, not as CertificadoException.
				throw new IllegalArgumentException("Certificado digital não encontrato.");
			}
			
			if(referencia == null){
				// A null reference date means the current moment.
				referencia = new Date();
			}

			// Passes only if notBefore <= referencia <= notAfter.
			x509Certificado.checkValidity(referencia);

		} catch (CertificateExpiredException e) {
			throw new CertificadoException("Certificado digital expirado.", e);
		} catch (CertificateNotYetValidException e) {
			throw new CertificadoException("Certificado digital ainda não válido.", e);
		}		
	}
	
	public static void validarCertificado(X509Certificate x509Certificado) throws CertificadoException{
		validarCertificado(x509Certificado, new Date());
	}
}
