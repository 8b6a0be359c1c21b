package br.com.soldador.digital.exception;

/**
 * Exceção que indica erro ao manipular certificado digital.
 *
 */
public class CertificadoException extends Exception {

	public CertificadoException(String message, Throwable cause) {
        super(message, cause);
    }
	
	public CertificadoException(String message) {
        super(message);
    }
	
	public CertificadoException() {
        super();
    }
	
}
