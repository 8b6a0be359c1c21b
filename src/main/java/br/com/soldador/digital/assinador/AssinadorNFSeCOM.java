package br.com.soldador.digital.assinador;

import br.com.soldador.digital.exception.AssinadorException;
import br.com.soldador.digital.exception.CertificadoException;
import br.com.soldador.digital.exception.RepositorioException;
import br.com.soldador.digital.repositorio.RepositorioWindows;
import br.com.soldador.digital.util.HashUtil;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

/**
 * Classe designada para comunicação entre bibliotecas COM com a biblioteca de
 * assinatura.
 * 
 */
public class AssinadorNFSeCOM {

    /**
     * Erros gerados no momento da assinatura.
     */
    private static StringBuilder erros = null;

    /**
     * Recupera os aliases de todos os certificados do computador.
     * 
     * @return Aliases de todos os certificados cadastrados no repositório de certificados do Windows.
     * 
     * @see #getErros()
     * @see RepositorioWindows#getAliases()
     */
    public static String getAliases() {
        // Aliases are joined with " | ". Example: "a", "b" gives "a | b".
        StringBuilder aliases = new StringBuilder();
        // Every COM entry point first replaces the shared error buffer, so getErros() describes
        // only the most recent call.
        erros = new StringBuilder();
        try {
            // A new Windows repository is opened on each call. Nothing is cached between calls.
            for (String alias : new RepositorioWindows().getAliases()) {
                if (aliases.length() > 0) {
                    aliases.append(" | ");
                }
                aliases.append(alias);
            }
            return aliases.toString();
        } catch (RepositorioException ex) {
            erros.append(ex.getMessage());
        }
        // null is returned only on failure. An empty store returns an empty string.
        return null;
    }

    /**
     * Recupera informações básicas do certificado informado pelo parâmetro
     * <code>alias</code>.
     * 
     * @param alias
     *            Alias de um certificado.
     * 
     * @return Informações básicas do certificado.
     * 
     * @see AssinadorNFSe#getDadosCertificado(String)
     * 
     * @deprecated Descontinuado, utilize: {@link AssinadorNFSe#getDadosCertificado(String)}.
     */
    @Deprecated
    public static String getDadosCertificado(String alias) {
        // The Windows store is always used here.
        AssinadorNFSe assinador = new AssinadorNFSe();
        erros = new StringBuilder();
        try {
            return assinador.getDadosCertificado(alias);
        } catch (RepositorioException ex) {
            // The failure reason is kept for getErros(), as in the other entry points.
            erros.append(ex.getMessage());
            return null;
        }
    }

    /**
     * Assina um XML via COM.<br>
     * <br>
     * @param xml
     *            XML para assinatura.
     * @param tagAssinada
     *            Tag que deve ser assinada ("" para assinar Bloco Principal).
     * @param referenceURI
     *            URI de referência da assinatura ("" para o documento inteiro).
     * @param aliasCertificado
     *            Alias do certificado utilizado para assinatura.
     * @param alias
     *            Alias do certificado. Não é repassado à assinatura.
     * @param validar
     *            Valida a assinatura após gera-la.
     * 
     * @return XML assinado, ou <i>null</i> caso ocorra alguma falha.
     * 
     * @see #assinarXML(String, String, String, String, boolean)
     * @see #getErros()
     */
    public static String assinarXML(String xml, String tagAssinada, String referenceURI, String aliasCertificado, String alias, boolean validar) {
        try {
            // The buffer is reset inside the try block, before signing, so errors from an earlier
            // call never leak into this result.
            erros = new StringBuilder();
            // As documented, the alias argument is not passed on; aliasCertificado is, with a null
            // key password. The flags follow assinar's order (validar, omitirDeclaracaoXml), so the
            // XML declaration is kept.
            return new AssinadorXML().assinar(xml, tagAssinada, referenceURI, aliasCertificado, null, validar, false);
        } catch (AssinadorException ex) {
            erros.append(ex.getMessage());
        } catch (CertificadoException ex) {
            erros.append(ex.getMessage());
        } catch (RepositorioException ex) {
            erros.append(ex.getMessage());
        }
        // null indicates failure, and the message is then available from getErros().
        return null;
    }

    /**
     * Assina um XML via <b>COM</b>.<br>
     * <br>
     * @param xml
     *            XML para assinatura.
     * @param tagAssinada
     *            Tag que deve ser assinada ("" para assinar Bloco Principal).
     * @param referenceURI
     *            URI de referência da assinatura ("" para o documento inteiro).
     * @param aliasCertificado
     *            Alias do certificado utilizado para assinatura.
     * @param validar
     *            Valida a assinatura após gera-la.
     * 
     * @return XML assinado, ou <i>null</i> caso ocorra alguma falha.
     * 
     * @see #assinarXML(String, String, String, String, String, boolean)
     */
    public static String assinarXML(String xml, String tagAssinada, String referenceURI, String aliasCertificado, boolean validar) {
        // This overload passes a null alias, which has the same effect as the six-argument form
        // because the alias is unused there.
        return assinarXML(xml, tagAssinada, referenceURI, aliasCertificado, null, validar);
    }

    /**
     * Assina uma cadeia de caracteres via <b>COM</b> através do algoritmo
     * informado.
     * 
     * @param texto
     *            Cadeia de caracteres para assinatura.
     * @param algoritmoDigest 
     *            Algoritmo de Criptografia e Digest (MessageDigest).<br>
     *            Exemplo: <i>"MD5withRSA"</i>, <i>"SHA1withRSA"</i>.
     * @param alias
     *            Alias do certificado utilizado para assinatura.
     * 
     * @return Cadeia assinada em Base 64, ou <i>null</i> caso ocorra alguma
     *         falha.
     * 
     * @see Assinador#assinarString(String, String, String)
     * @see #getErros()
     */
    public static String assinarString(String texto, String algoritmoDigest, String alias) {
        try {
            erros = new StringBuilder();
            // The Windows store is used, and the text is signed as UTF-8 bytes inside
            // assinarString.
            return new Assinador().assinarString(texto, algoritmoDigest, alias);
        } catch (RepositorioException ex) {
            erros.append(ex.getMessage());
        } catch (CertificadoException ex) {
            erros.append(ex.getMessage());
        } catch (AssinadorException ex) {
            erros.append(ex.getMessage());
        }
        return null;
    }

    /**
     * Efetua um Digest MD5 da entrada e retorna o resultado em Base 64.
     * 
     * @param entrada
     *            Cadeia de caracteres para execução de hash MD5.
     * 
     * @return Cadeia de caracteres calculada com hashMD5 em Base64, ou <i>null</i>
     *         caso ocorra alguma falha.
     * 
     * @see #getErros()
     */
    public static String md5ToBase64(String entrada) {
        // The buffer is reset before validation so an empty-input message replaces any older
        // error.
        erros = new StringBuilder();
        try {
            // Input made only of whitespace is rejected as well as null or empty input.
            if (entrada == null || entrada.trim().length() == 0) {
                throw new IllegalArgumentException("A cadeia de caracteres informada não pode ser nula ou vazia.");
            }
            // The input is hashed as UTF-8 bytes, so the hash is the same on every machine.
            return HashUtil.toBase64(HashUtil.md5(entrada.getBytes(StandardCharsets.UTF_8)));
        } catch (IllegalArgumentException ex) {
            erros.append(ex.getMessage());
        } catch (NoSuchAlgorithmException ex) {
            // A fixed message is recorded instead of the exception text.
            erros.append("Algoritmo de Hash MD5 não disponível.");
        }
        return null;
    }

    /**
     * Efetua um Digest SHA-1 da entrada e retorna o resultado em Base 64.
     * 
     * @param entrada
     *            Cadeia de caracteres para execução de hash SHA1.
     * 
     * @return Cadeia de caracteres calculada com hash SHA1 em Base 64, ou
     *         <i>null</i> caso ocorra alguma falha.
     * 
     * @see #getErros()
     */
    public static String sha1ToBase64(String entrada) {
        erros = new StringBuilder();
        try {
            // Input made only of whitespace is rejected as well as null or empty input.
            if (entrada == null || entrada.trim().length() == 0) {
                throw new IllegalArgumentException("A cadeia de caracteres informada não pode ser nula ou vazia.");
            }
            // The input is hashed as UTF-8 bytes, so the hash is the same on every machine.
            return HashUtil.toBase64(HashUtil.sha1(entrada.getBytes(StandardCharsets.UTF_8)));
        } catch (IllegalArgumentException ex) {
            erros.append(ex.getMessage());
        } catch (NoSuchAlgorithmException ex) {
            erros.append("Algoritmo de Hash SHA1 não disponível.");
        }
        return null;
    }

    /**
     * Recupera os erros gerados pelo método de assinatura.
     * 
     * @return <i>String</i> caso tenha ocorrido algum erro no momento da assinatura, <i>null</i> caso não tiver erro.
     */
    public static String getErros() {
        // An empty buffer means the last call succeeded, so null is returned rather than an empty
        // string.
        if (erros == null || erros.length() == 0) {
            return null;
        }
        return erros.toString();
    }

    // ********** Métodos Antigos ********** //

    /**
     * <b>Mantida para compatibilidade.</b>
     * 
     * @see AssinadorNFSe#assinarLoteRps(String, String, String, String, String, String, String, String, boolean)
     * 
     * @deprecated Descontinuado, utilize {@link AssinadorXML}.
     */
    @Deprecated
    public static String assinarLoteRps(String xml, String tagLote, String tagRps, String atributoTagAssinada, String tagPai, String tagReferencia, String atributoReferencia, String alias,
            boolean validar, String metodoCanonicalizacao) {
        // The buffer is reset before the signer is built, so even a failure in setup starts from a
        // clean error state.
        erros = new StringBuilder();
        AssinadorNFSe assinador = new AssinadorNFSe();
        // The canonicalization method is set on the underlying AssinadorXML before signing, so it
        // applies to every signature in the lot.
        assinador.getAssinador().setC14nMethodAlgorithm(metodoCanonicalizacao);
        try {
            return assinador.assinarLoteRps(xml, tagLote, tagRps, atributoTagAssinada, tagPai, tagReferencia, atributoReferencia, alias, validar);
        } catch (AssinadorException ex) {
            erros.append(ex.getMessage());
        } catch (CertificadoException ex) {
            erros.append(ex.getMessage());
        } catch (RepositorioException ex) {
            erros.append(ex.getMessage());
        }
        return null;
    }

    /**
     * <b>Mantida para compatibilidade.</b>
     * 
     * @see AssinadorNFSe#assinarLoteRps(String, String, String, String, String, String, String, String, boolean)
     * 
     * @deprecated Descontinuado, utilize {@link AssinadorXML}.
     */
    @Deprecated
    public static String assinarLoteRps(String xml, String tagLote, String tagRps, String atributoTagAssinada, String tagPai, String tagReferencia, String atributoReferencia, String alias,
            boolean validar) {
        // Exclusive XML canonicalization is the default for legacy callers that give no method.
        return assinarLoteRps(xml, tagLote, tagRps, atributoTagAssinada, tagPai, tagReferencia, atributoReferencia, alias, validar, "http://www.w3.org/2001/10/xml-exc-c14n#");
    }

    /**
     * <b>Mantida para compatibilidade.</b>
     * 
     * @see AssinadorNFSe#assinarLoteRps(String, String, String, String, String, String, String, String, boolean)
     * 
     * @deprecated Descontinuado, utilize {@link AssinadorXML}.
     */
    @Deprecated
    public static String assinarLoteRps(String xml, String tagLote, String tagRps, String atributoTagAssinada, String tagPai, String tagReferencia, String atributoReferencia, String alias) {
        // This legacy form always validates the result.
        return assinarLoteRps(xml, tagLote, tagRps, atributoTagAssinada, tagPai, tagReferencia, atributoReferencia, alias, true);
    }

    /**
     * <b>Mantida para compatibilidade.</b>
     * 
     * @see AssinadorNFSe#assinarConsulta(String, String, String, String, String, boolean)
     * 
     * @deprecated Descontinuado, utilize {@link AssinadorXML}.
     */
    @Deprecated
    public static String assinarConsulta(String xml, String tagAssinada, String tagReferencia, String atributoReferencia, String alias) {
        // This legacy form always validates the result.
        return assinarConsulta(xml, tagAssinada, tagReferencia, atributoReferencia, alias, true);
    }

    /**
     * <b>Mantida para compatibilidade.</b>
     * 
     * @see AssinadorNFSe#assinarConsulta(String, String, String, String, String, boolean)
     * 
     * @deprecated Descontinuado, utilize {@link AssinadorXML}.
     */
    @Deprecated
    public static String assinarConsulta(String xml, String tagAssinada, String tagReferencia, String atributoReferencia, String alias, boolean validar) {
        // Exclusive XML canonicalization is the default when no method is given.
        return assinarConsulta(xml, tagAssinada, tagReferencia, atributoReferencia, alias, validar, "http://www.w3.org/2001/10/xml-exc-c14n#");
    }

    /**
     * <b>Mantida para compatibilidade.</b>
     * 
     * @see AssinadorNFSe#assinarConsulta(String, String, String, String, String, boolean)
     * 
     * @deprecated Descontinuado, utilize {@link AssinadorXML}.
     */
    @Deprecated
    public static String assinarConsulta(String xml, String tagAssinada, String tagReferencia, String atributoReferencia, String alias, boolean validar, String metodoCanonicalizacao) {
        erros = new StringBuilder();
        AssinadorNFSe assinador = new AssinadorNFSe();
        // The canonicalization method must be set before signing, because the signer reads it when
        // building the signature.
        assinador.getAssinador().setC14nMethodAlgorithm(metodoCanonicalizacao);
        try {
            return assinador.assinarConsulta(xml, tagAssinada, tagReferencia, atributoReferencia, alias, validar);
        } catch (AssinadorException ex) {
            erros.append(ex.getMessage());
        } catch (CertificadoException ex) {
            erros.append(ex.getMessage());
        } catch (RepositorioException ex) {
            erros.append(ex.getMessage());
        }
        return null;
    }

    /**
     * <b>Mantida para compatibilidade.</b>
     * 
     * @see AssinadorNFSe#assinarCancelamento(String, String, String, String, String, boolean)
     * 
     * @deprecated Descontinuado, utilize {@link AssinadorXML}.
     */
    @Deprecated
    public static String assinarCancelamento(String xml, String tagAssinada, String tagReferencia, String atributoReferencia, String alias) {
        return assinarCancelamento(xml, tagAssinada, tagReferencia, atributoReferencia, alias, true);
    }

    /**
     * <b>Mantida para compatibilidade.</b>
     * 
     * @see AssinadorNFSe#assinarCancelamento(String, String, String, String, String, boolean)
     * 
     * @deprecated Descontinuado, utilize {@link AssinadorXML}.
     */
    @Deprecated
    public static String assinarCancelamento(String xml, String tagAssinada, String tagReferencia, String atributoReferencia, String alias, boolean validar) {
        // Exclusive XML canonicalization is the default when no method is given.
        return assinarCancelamento(xml, tagAssinada, tagReferencia, atributoReferencia, alias, validar, "http://www.w3.org/2001/10/xml-exc-c14n#");
    }

    /**
     * <b>Mantida para compatibilidade.</b>
     * 
     * @see AssinadorNFSe#assinarCancelamento(String, String, String, String, String, boolean)
     * 
     * @deprecated Descontinuado, utilize {@link AssinadorXML}.
     */
    @Deprecated
    public static String assinarCancelamento(String xml, String tagAssinada, String tagReferencia, String atributoReferencia, String alias, boolean validar, String metodoCanonicalizacao) {
        erros = new StringBuilder();
        AssinadorNFSe assinador = new AssinadorNFSe();
        // The canonicalization method must be set before signing, because the signer reads it when
        // building the signature.
        assinador.getAssinador().setC14nMethodAlgorithm(metodoCanonicalizacao);
        try {
            return assinador.assinarCancelamento(xml, tagAssinada, tagReferencia, atributoReferencia, alias, validar);
        } catch (AssinadorException ex) {
            erros.append(ex.getMessage());
        } catch (CertificadoException ex) {
            erros.append(ex.getMessage());
        } catch (RepositorioException ex) {
            erros.append(ex.getMessage());
        }
        return null;
    }
}
