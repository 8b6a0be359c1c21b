/*
 * Wraps a lazily loaded KeyStore and answers lookups on it: aliases of key entries, their X.509
 * certificates and chains, public keys and password-protected private keys. Subclasses supply
 * carregarRepositorio, which must build the store and hand it over through setKeyStore.
 * getKeyStore calls it only while the field is null, so the first lookup triggers loading and
 * later lookups reuse the same store. KeyStoreException is rewrapped as RepositorioException for
 * certificate lookups and as CertificadoException for key lookups, with the cause kept.
 */
package br.com.soldador.digital.repositorio;

import br.com.soldador.digital.exception.CertificadoException;
import br.com.soldador.digital.exception.RepositorioException;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * Classe responsável por retornar o certificado e suas informações.
 */

public abstract class Repositorio {
	
	/**
	 * Null until loaded or set; setKeyStore(null) makes the next getKeyStore call load again.
	 */
	private KeyStore keyStore;
	
	/**
	 * Must end by calling setKeyStore with a loaded store, or getKeyStore returns null and every
	 * lookup fails on it.
	 */
	protected abstract void carregarRepositorio() throws RepositorioException;
	
	public KeyStore getKeyStore() throws RepositorioException{	
	  if(keyStore == null) {	  
		  carregarRepositorio();
	  }
	  return keyStore;
	}

	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}
			
	
	public boolean containsAlias(String alias) throws RepositorioException{
		try {
			return getKeyStore().containsAlias(alias);
		} catch (KeyStoreException e) {
			throw new RepositorioException("Falha ao pesquisar por '"+ alias +"' no repositório.", e);
		}
	}
	
	public List<String> getAliases() throws RepositorioException{	
		
		List<String> aliases = new ArrayList<String>();
		
		try {
			// Only key entries are listed, so trusted-certificate entries are skipped, and a store
			// with none gives an empty list, not null. The loop reads the field directly, which
			// works because getKeyStore above has already filled it.
			Enumeration<String> enumeration = getKeyStore().aliases();
			
			while (enumeration.hasMoreElements()){   
				String alias = enumeration.nextElement();   
				if (keyStore.isKeyEntry(alias))   
					aliases.add(alias);   
			}
			return aliases;
		} catch (KeyStoreException e) {
			throw new RepositorioException("Falha ao ler repositório de certificados.", e);
		}
	}
	
	public String getCertificadoAlias(X509Certificate certificado) throws RepositorioException{
		try {
			return getKeyStore().getCertificateAlias(certificado);
		} catch (KeyStoreException e) {
			throw new RepositorioException("Falha ao ler repositório de certificados.", e);
		}
	}
	
	public List<X509Certificate> getCertificados() throws RepositorioException{
		
		List<X509Certificate> certificados = new ArrayList<X509Certificate>();
		
		// Each alias comes from getAliases, so the list holds one certificate per key entry, in
		// the store's enumeration order; the cast assumes every such certificate is X.509.
		for(String alias: getAliases()){
			try {
				certificados.add((X509Certificate) getKeyStore().getCertificate(alias));
			} catch (KeyStoreException e) {
				throw new RepositorioException("Falha ao ler repositório de certificados.", e);
			}
		}			
		
		return certificados;
	}
	
	public X509Certificate getCertificado(String alias) throws RepositorioException{
		try {
			// An absent alias gives null, as KeyStore.getCertificate does.
			return (X509Certificate)getKeyStore().getCertificate(alias);
		} catch (KeyStoreException e) {
			throw new RepositorioException("Falha ao ler repositório de certificados.", e);
		}
	}
	
	public List<Certificate> getCadeiaCertificacao(String alias) throws RepositorioException{	
		
		try {
			// An unknown alias returns null rather than throwing.
			if(!getKeyStore().containsAlias(alias)){ //TODO: Colocar uma exceção indicando que o certificado não existe
				return null;
			}
			Certificate[] certs = getKeyStore().getCertificateChain(alias);
			// A certificate-only entry has no chain and, like an absent alias, yields null.
			return certs == null ? null : Arrays.asList(certs);

		} catch (KeyStoreException e) {
			throw new RepositorioException("Falha ao obter cadeia de certificação.", e);
		}
	}
	
	public PublicKey getPublicKey(String alias) throws CertificadoException{
		try {
			// The public key is read from the entry's certificate, not from the key entry, so no
			// password is needed.
			return getKeyStore().getCertificate(alias).getPublicKey();
		} catch (RepositorioException e) {
			throw new CertificadoException("Falha ao obter chave pública do certificado.",e);
		} catch (KeyStoreException e) {
			throw new CertificadoException("Falha ao obter chave pública do certificado.",e);
		}
	}
	
	/**
	 * Returns the private key only when getKeyPair finds one; a null pair here means a
	 * CertificadoException.
	 */
	public PrivateKey getPrivateKey(String alias, String password) throws CertificadoException{
		
		KeyPair keyPair = getKeyPair(alias, password);
		if (keyPair == null) {
			throw new CertificadoException("Falha ao obter chave privada do certificado.");
		}
		
		return keyPair.getPrivate();	
	}
	
	public KeyPair getKeyPair(String alias, String password) throws CertificadoException{
		
		// Stays null when the entry has no key or its key is not private, e.g. a secret key;
		// getPrivateKey turns that null into an exception.
		KeyPair keyPair = null;
		Key key;
		
		try {
			// An absent alias fails here, so a null pair at the end can only mean the entry holds
			// no private key.
			if(!getKeyStore().containsAlias(alias)){
				throw new CertificadoException("Certificado não encontrado no repositório.");
			}
			
			// A null password is passed on as a null char array; a wrong one raises
			// UnrecoverableKeyException, which is reported with a hint to check the password.
			key = getKeyStore().getKey(alias,password == null? null:password.toCharArray());
			
			if(key instanceof PrivateKey) {
				// The public half comes from the certificate stored under the same alias.
				PublicKey publicKey = getKeyStore().getCertificate(alias).getPublicKey();
				PrivateKey privateKey = (PrivateKey)key;
					
				keyPair = new KeyPair(publicKey,privateKey);
			}
		} catch (RepositorioException e) {
			throw new CertificadoException("Falha ao obter par de chaves do certificado.", e);
		} catch (NoSuchAlgorithmException e) {
			throw new CertificadoException("Falha ao obter par de chaves do certificado.", e);
		} catch (UnrecoverableKeyException e) {
			throw new CertificadoException("Falha ao obter par de chaves do certificado. Verifique se a senha digitada está correta.", e);
		} catch (KeyStoreException e) {
			throw new CertificadoException("Falha ao obter par de chaves do certificado.", e);
		}
		
		return keyPair;
	}
	
}
