package br.com.soldador.digital.assinador;

import br.com.soldador.digital.exception.AssinadorException;
import br.com.soldador.digital.exception.CertificadoException;
import br.com.soldador.digital.exception.RepositorioException;
import br.com.soldador.digital.repositorio.Repositorio;
import br.com.soldador.digital.repositorio.RepositorioWindows;
import br.com.soldador.digital.util.HashUtil;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Classe para assinatura de cadeias de caracteres com a chave privada de um
 * certificado digital.
 * 
 * @see AssinadorXML
 * 
 */
public class Assinador {

    /**
     * Repositório de certificados.
     */
    private Repositorio repositorio;

    /**
     * Instancia um objeto <code>Assinador</code> utilizando o repositório de
     * certificados do Windows.
     */

    public Assinador() {
        // The no-argument form always reads keys from the Windows certificate store. Callers that
        // need another store must use the constructor that takes a repository.
        this(new RepositorioWindows());
    }

    /**
     * Inicia um objeto <code>Assinador</code> utilizando o repositório de
     * certificados informado.
     * 
     * @param repositorio
     *            Implementação da classe <code>Repositorio</code>.
     */
    public Assinador(Repositorio repositorio) {
        // The null check runs at construction so a missing repository fails here, not later on the
        // first signing call.
        if (repositorio == null) {
            throw new IllegalArgumentException("O repositório de certificados não pode ser nulo.");
        }
        this.repositorio = repositorio;
    }

    /**
     * Assina uma cadeia de caracteres através de um algoritmo de encriptação.
     * 
     * @param texto
     *            Cadeia de caracteres para assinatura.
     * @param algoritmo
     *            Algoritmo de Criptografia e Digest (MessageDigest).<br>
     *            Exemplos: "SHA1withRSA", "MD5withRSA", etc.
     * @param alias
     *            Alias do certificado utilizado para assinatura digital.
     * @return Cadeia assinada em Base 64.
     * @throws RepositorioException
     *             Caso ocorra uma falha ao acessar o repositório de
     *             certificados.
     * @throws CertificadoException
     *             Caso ocorra alguma falha com o certificado.
     * @throws AssinadorException
     *             Caso ocorra uma falha ao assinar a cadeia.
     */
    public String assinarString(String texto, String algoritmo, String alias) throws RepositorioException, CertificadoException, AssinadorException {

        // The key is looked up before the try block, so repository and certificate failures reach
        // the caller as their own checked exceptions instead of being wrapped in
        // AssinadorException.
        PrivateKey chavePrivada = repositorio.getPrivateKey(alias, null);

        try {
            // The algorithm name is resolved by the JCA providers at call time. An unknown name
            // surfaces as NoSuchAlgorithmException and is reported as an unsupported algorithm.
            Signature assinatura = Signature.getInstance(algoritmo);
            assinatura.initSign(chavePrivada);
            // The text is signed as UTF-8 bytes, so the signature is the same on every machine.
            assinatura.update(texto.getBytes(StandardCharsets.UTF_8));
            // The raw signature bytes are Base64-encoded so the result can travel as plain text.
            return HashUtil.toBase64(assinatura.sign());
        } catch (SignatureException ex) {
            // Only the message is kept here. The original exception is not attached as a cause.
            throw new AssinadorException("Falha ao assinar cadeia de caracteres.");
        } catch (InvalidKeyException ex) {
            throw new AssinadorException("Chave privada inválida.");
        } catch (NoSuchAlgorithmException ex) {
            throw new AssinadorException("Algoritmo de Criptografia e Digest não suportados.");
        }
    }
}
