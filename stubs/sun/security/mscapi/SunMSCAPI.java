/*
 * Substituto (stand-in) do provedor SunMSCAPI, que só existe nos JDKs para Windows. Serve apenas
 * para os testes e para rodar o repositório do Windows fora dele; não entra no jar da biblioteca.
 * Registra o KeyStore "Windows-MY", que serve as entradas do arquivo PKCS12 indicado pela
 * propriedade de sistema "windows-my.arquivo", aberto com a senha da propriedade
 * "windows-my.senha"; o trabalho fica com o KeyStore PKCS12 do próprio Java. Como o repositório
 * real, ignora a senha informada para a chave.
 */
package sun.security.mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public final class SunMSCAPI extends Provider {

	public SunMSCAPI() {
		super("SunMSCAPI", 1.0, "Substituto do repositório Windows-MY sobre um arquivo PKCS12");
		put("KeyStore.Windows-MY", RepositorioPessoal.class.getName());
	}

	public static final class RepositorioPessoal extends KeyStoreSpi {

		private KeyStore arquivo;

		/** Uma consulta ao KeyStore PKCS12, que só falha antes de ele ser carregado. */
		private interface Consulta<T> {
			T executar() throws KeyStoreException;
		}

		private static <T> T consultar(Consulta<T> consulta) {
			try {
				return consulta.executar();
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		private static char[] senha() {
			String senha = System.getProperty("windows-my.senha");
			return senha == null ? null : senha.toCharArray();
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
			String caminho = System.getProperty("windows-my.arquivo");
			if (caminho == null) {
				throw new IOException("Propriedade windows-my.arquivo não definida.");
			}
			try (InputStream entrada = new FileInputStream(caminho)) {
				arquivo = KeyStore.getInstance("PKCS12");
				arquivo.load(entrada, senha());
			} catch (KeyStoreException e) {
				throw new IOException(e);
			}
		}

		@Override
		public Enumeration<String> engineAliases() {
			return consultar(() -> arquivo.aliases());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return consultar(() -> arquivo.containsAlias(alias));
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return consultar(() -> arquivo.isKeyEntry(alias));
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return consultar(() -> arquivo.getCertificate(alias));
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return consultar(() -> arquivo.getCertificateAlias(cert));
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return consultar(() -> arquivo.getCertificateChain(alias));
		}

		@Override
		public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
			try {
				return arquivo.getKey(alias, senha());
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int engineSize() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}
}
