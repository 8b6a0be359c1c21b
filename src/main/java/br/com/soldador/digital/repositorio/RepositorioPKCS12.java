/*
 * Loads a PKCS#12 (.pfx) file for the Repositorio lookups, from a path or from a caller's stream,
 * using one password both to open the file and as the default key password. The stream is opened
 * or taken at construction but read only when the first lookup calls carregarRepositorio, and it
 * is closed there whatever the outcome. The getKeyPair override fills in that password so callers
 * can pass null.
 */
package br.com.soldador.digital.repositorio;

import br.com.soldador.digital.exception.CertificadoException;
import br.com.soldador.digital.exception.RepositorioException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Classe responsável pelo carregamento do certificado com suas informações
 * a partir de um arquivo PKCS12 (pfx).
 */

public class RepositorioPKCS12 extends Repositorio{
	
	/**
	 * Read once by carregarRepositorio and closed afterwards; the base class caches the loaded
	 * store, so the stream is not needed again.
	 */
	private InputStream arquivoPfx;
	private String senhaCertificado;
	
	
	/**
	 * The file is opened here, so a missing path fails at construction, while a wrong password
	 * only shows when the store is first used.
	 */
	public RepositorioPKCS12(String caminhoArquivoPfx, String senhaCertificado) throws RepositorioException{
		this.senhaCertificado = senhaCertificado;
		
		try {
			File pfxFile = new File(caminhoArquivoPfx);
			this.arquivoPfx = new FileInputStream(pfxFile);
		} catch (FileNotFoundException e) {
			throw new RepositorioException("Arquivo do certificado A1 não encontrado.", e);
		}
	}
	
	/**
	 * The stream stays open until the first lookup, and this class, not the caller, closes it.
	 */
	public RepositorioPKCS12(InputStream arquivoPfx, String senhaCertificado){
		this.arquivoPfx = arquivoPfx;
		this.senhaCertificado = senhaCertificado;
	}
	
	@Override
	protected void carregarRepositorio() throws RepositorioException{
		try{
			// An IOException from load covers both a damaged file and a wrong password, hence the
			// message asking to check both the path and the password.
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			// The same password opens the file and, when getKeyPair is given none, the key entry.
			keyStore.load(arquivoPfx, senhaCertificado == null ? null : senhaCertificado.toCharArray());
			setKeyStore(keyStore);
		} catch (NoSuchAlgorithmException e) {
			throw new RepositorioException("Falha ao carregar repositório de certificados #pkcs12.", e);
		} catch (CertificateException e) {
			throw new RepositorioException("Falha ao carregar repositório de certificados #pkcs12.", e);
		} catch (KeyStoreException e) {
			throw new RepositorioException("Falha ao carregar repositório de certificados #pkcs12.", e);
		} catch (IOException e) {
			throw new RepositorioException("Falha ao carregar repositório de certificados #pkcs12. Verifique o caminho e a senha do arquivo e tente novamente.", e);
		}finally {
			try {
				// The close sits in finally so the stream is released on success and on every
				// failure; an exception thrown by close replaces any earlier one.
				if(arquivoPfx != null)
					arquivoPfx.close();
			} catch (IOException e) {
				throw new RepositorioException("Falha ao fechar arquivo #pkcs12.", e);
			}
		}

	}

	/**
	 * Sem senha própria para a chave, usa a senha do arquivo.
	 */
	@Override
	public KeyPair getKeyPair(String alias, String password) throws CertificadoException{
		// E.g. getKeyPair(alias, null) tries the key with senhaCertificado, while an explicit
		// password, even an empty one, is used as given.
		return super.getKeyPair(alias, password == null ? senhaCertificado : password);
	}
}
