/*
 * Opens the current user's personal certificate store through the SunMSCAPI provider and exposes
 * it through the Repositorio lookups. Loading happens on the first lookup: the operating system
 * check, then provider registration, then a "Windows-MY" KeyStore loaded with no stream or
 * password, since the operating system holds the entries. Every checked failure in those steps is
 * wrapped into a RepositorioException.
 */
package br.com.soldador.digital.repositorio;

import br.com.soldador.digital.exception.RepositorioException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;

/**
 * Classe responsável pelo carregamento do certificado instalado no windows com suas informações.
 */

public class RepositorioWindows extends Repositorio {

	/**
	 * Default provider class name, and the only one carregarRepositorio accepts.
	 */
	public static final String PROVIDER_SunMSCAPI = "sun.security.mscapi.SunMSCAPI";

	/**
	 * KeyStore type of the personal store.
	 */
	private static final String RepositorioPessoal = "Windows-MY";

	private String provider;

	public RepositorioWindows() {
		this(PROVIDER_SunMSCAPI);
	}

	/**
	 * Any other value is kept but rejected when the store loads.
	 */
	public RepositorioWindows(String provider) {
		this.provider = provider;
	}

	@Override
	protected void carregarRepositorio() throws RepositorioException {
		try {
			// Checked first, so other systems fail with a clear message instead of a class or
			// algorithm error.
			if (!isWindows()) {
				throw new RepositorioException("Repositório não suportado pelo sistema operacional.");
			}

			if (PROVIDER_SunMSCAPI.equals(provider)) {
				// The provider is created by reflection from its class name and registered; if a
				// provider with the same name is already installed, addProvider leaves the list
				// unchanged.
				Security.addProvider((Provider) Class.forName(PROVIDER_SunMSCAPI).newInstance());
			} else {
				throw new RepositorioException("Provedor não suportado: " + provider);
			}

			KeyStore keyStore = KeyStore.getInstance(RepositorioPessoal);
			// Null stream and password, because the entries come from the operating system, not
			// from a file.
			keyStore.load(null, null);
			setKeyStore(keyStore);
		} catch (IOException e) {
			throw new RepositorioException("Falha ao carregar repositório de certificados do windows.", e);
		} catch (NoSuchAlgorithmException e) {
			throw new RepositorioException("Falha ao carregar repositório de certificados do windows.", e);
		} catch (CertificateException e) {
			throw new RepositorioException("Falha ao carregar repositório de certificados do windows.", e);
		} catch (KeyStoreException e) {
			throw new RepositorioException("Falha ao carregar repositório de certificados do windows.", e);
		} catch (InstantiationException e) {
			throw new RepositorioException("Falha ao carregar repositório de certificados do windows.", e);
		} catch (IllegalAccessException e) {
			throw new RepositorioException("Falha ao carregar repositório de certificados do windows.", e);
		} catch (ClassNotFoundException e) {
			throw new RepositorioException("Falha ao carregar repositório de certificados do windows.", e);
		}

	}

	private boolean isWindows() {
		// Case-insensitive substring test, e.g. "Windows 10" becomes "windows 10", which contains
		// "win".
		return System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
	}

}
