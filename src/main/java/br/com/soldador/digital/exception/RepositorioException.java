package br.com.soldador.digital.exception;

/**
 * Exceção que indica erro ao tentar buscar certificado digital.
 *
 */
public class RepositorioException extends Exception {

	public RepositorioException(String message, Throwable cause) {
        super(message, cause);
    }
	
	public RepositorioException(String message) {
        super(message);
    }
	
	public RepositorioException() {
        super();
    }
	
}
