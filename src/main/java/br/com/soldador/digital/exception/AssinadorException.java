package br.com.soldador.digital.exception;

/**
 * Exceção que indica erro ao assinar XML.
 *
 */
public class AssinadorException extends Exception {

	public AssinadorException(String message, Throwable cause) {
        super(message, cause);
    }
	
	public AssinadorException(String message) {
        super(message);
    }
	
	public AssinadorException() {
        super();
    }
	
}
