package br.com.soldador.digital.assinador;

import br.com.soldador.digital.exception.AssinadorException;
import br.com.soldador.digital.exception.CertificadoException;
import br.com.soldador.digital.exception.RepositorioException;
import br.com.soldador.digital.repositorio.Repositorio;
import br.com.soldador.digital.repositorio.RepositorioWindows;
import br.com.soldador.digital.util.DOMUtil;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <b>Classe descontinuada.</b><br>
 * Classe para assinatura de XML utilizada para assinar mensagens comunicadas
 * com sistemas de Nota Fiscal de Serviço Eletrônica.
 * 
 * @deprecated Descontinuada, utilize {@link AssinadorXML}.
 * 
 */
@Deprecated
public class AssinadorNFSe {

    /**
     * Objeto assinador.
     */
    private AssinadorXML assinador;

    /**
     * Inicia um objeto <code>AssinadorNFSe</code> utilizando o repositório de
     * certificados do Windows.
     */
    public AssinadorNFSe() {
        // This delegates to the repository constructor, so the Windows store is used and the null
        // check happens in AssinadorXML's constructor.
        this(new RepositorioWindows());
    }

    /**
     * Inicia um objeto <code>AssinadorNFSe</code> utilizando o repositório de
     * certificados informado.
     * 
     * @param repositorio
     *            Implementação da classe <code>Repositorio</code>.
     */
    public AssinadorNFSe(Repositorio repositorio) {
        // Every signing operation in this class goes through this AssinadorXML instance. Settings
        // applied to it through getAssinador(), such as the canonicalization method, affect all
        // later calls.
        this.assinador = new AssinadorXML(repositorio);
    }

    /**
     * Assina um lote de RPSs, assinando separadamente os elementos irmãos da
     * tag informada no parâmetro <code>tagPai</code> e depois assinando a tag
     * de lote.
     * 
     * @param xml
     *            XML para assinatura.
     * @param tagLote
     *            Tag que deve ser assinada <b>por último</b>.
     * @param tagRps
     *            Tag que referencia o atributo a ser assinado como
     *            <code>URI</code> na assinatura da tag de lote.
     * @param atributoReferenciaTagAssinada
     *            Atributo referenciado pela tag informada no parâmetro
     *            <code>tagRps</code>.
     * @param tagPai
     *            Tag cujo elemento pai possui todos os elementos a serem
     *            assinados separadamente.
     * @param tagReferencia
     *            Tag que referencia o atributo a ser assinado como
     *            <code>URI</code> no <code>Reference</code> de assinatura.
     * @param atributoReferencia
     *            Atributo referenciado pela tag a ser assinada no parâmetro
     *            <code>tagReferencia</code>.
     * @param alias
     *            Alias do certificado utilizado para assinatura digital.
     * @param validar
     *            Valida o XML após efetuar a assinatura.
     * @return XML contendo a assinatura.
     * @throws RepositorioException
     *             Caso ocorra uma falha ao acessar o repositório de
     *             certificados.
     * @throws CertificadoException
     *             Caso ocorra alguma falha com o certificado.
     * @throws AssinadorException
     *             Caso ocorra uma falha ao assinar o documento.
     * 
     * @deprecated Descontinuado, utilize {@link AssinadorXML}.
     * 
     * @see #getAssinador()
     */
    @Deprecated
    public String assinarLoteRps(String xml, String tagLote, String tagRps, String atributoReferenciaTagAssinada, String tagPai, String tagReferencia, String atributoReferencia, String alias,
            boolean validar) throws RepositorioException, CertificadoException, AssinadorException {

        // Parsing, canonicalization and I/O failures are all converted to AssinadorException
        // below. Repository and certificate exceptions pass through unchanged.
        try {

            // The second argument is passed as true here, but not in the re-parse further down,
            // which uses the one-argument overload.
            Document document = DOMUtil.getDocument(xml, true);

            // assina todos os filhos do pai da primeira tag informada em tagPai.
            if (tagPai != null) {
                // The tag is looked up anywhere in the document. Only its first occurrence is used
                // to find the parent whose children are signed.
                if (document.getElementsByTagName(tagPai).getLength() == 0) {
                    throw new AssinadorException("Tag '" + tagPai + "' não encontrada.");
                }
                NodeList nodes;
                // Every child element of that parent is signed, not only elements named tagPai.
                // Each sibling gets its own signature, in document order; comments are skipped.
                if (document.getElementsByTagName(tagPai).item(0).getParentNode() != null) {
                    nodes = document.getElementsByTagName(tagPai).item(0).getParentNode().getChildNodes();
                } else {
                    nodes = document.getElementsByTagName(tagPai);
                }
                // An empty child list is treated the same as a missing tag.
                if (nodes == null || nodes.getLength() == 0) {
                    throw new AssinadorException("Tag '" + tagPai + "' não encontrada.");
                }
                // nodes is a live NodeList. Each call to assinarElemento may add a signature node
                // under the element it signs, but not under this parent, so the count stays stable
                // while looping.
                for (int i = 0; i < nodes.getLength(); i++) {
                    // Each sibling is signed with the same reference tag, reference attribute and
                    // certificate alias.
                    if (nodes.item(i) instanceof Element) {
                        assinarElemento((Element) nodes.item(i), tagReferencia, atributoReferencia, alias);
                    }
                }
            }

            // canonicaliza o XML com as tags assinadas, exceto a tag de lote.
            String xmlAssinado = DOMUtil.getCanonicalizedXml(document);

            // When tagLote is null, only the individual siblings are signed and the canonicalized
            // result from the step above is returned.
            if (tagLote != null) {
                // reinicia o documento do novo XML assinado.
                document = DOMUtil.getDocument(xmlAssinado);

                // An absent lot tag is reported before any signing of the lot is attempted.
                if (document.getElementsByTagName(tagLote).getLength() == 0) {
                    throw new AssinadorException("Tag '" + tagLote + "' não encontrada.");
                }
                Element tagLoteElement = (Element) document.getElementsByTagName(tagLote).item(0);

                // A null element here means the lot could not be resolved, and the method stops
                // before any lot signature is written.
                if (tagLoteElement == null) {
                    throw new AssinadorException("Tag '" + tagLote + "' não encontrada.");
                }

                // The lot signature URI comes from tagRps and atributoReferenciaTagAssinada, not
                // from the reference parameters used for the individual siblings.
                assinarElemento(tagLoteElement, tagRps, atributoReferenciaTagAssinada, alias);

                // define o XML final já canonicalizado (todos os RPS assinados
                // + o Lote assinado).
                xmlAssinado = DOMUtil.getCanonicalizedXml(document);
            }

            // validação do XML.
            if (validar) {
                // Validation runs on the final string, so it checks the signatures exactly as they
                // will be returned. A failure is reported by AssinadorXML.
                assinador.validarAssinaturaXML(xmlAssinado);
            }

            // retorna a String canonicalizada.
            return xmlAssinado;

        } catch (TransformerException e) {
            // Each checked failure keeps the original exception as its cause, unlike in Assinador.
            throw new AssinadorException("Falha ao gerar assinatura do XML.", e);
        } catch (ParserConfigurationException e) {
            throw new AssinadorException("Erro de configuração do parser XML.", e);
        } catch (SAXException e) {
            throw new AssinadorException("Falha ao parsear XML.", e);
        } catch (IOException e) {
            throw new AssinadorException("Falha ao assinar XML.", e);
        }
    }

    /**
     * Assina um lote de RPSs validando a assinatura gerada.
     * 
     * @param xml
     *            XML para assinatura.
     * @param tagLote
     *            Tag que deve ser assinada <b>por último</b>.
     * @param tagRps
     *            Tag que referencia o atributo a ser assinado como
     *            <code>URI</code> na assinatura da tag de lote.
     * @param atributoTagAssinada
     *            Atributo referenciado pela tag informada no parâmetro
     *            <code>tagRps</code>.
     * @param tagPai
     *            Tag cujo elemento pai possui todos os elementos a serem
     *            assinados separadamente.
     * @param tagReferencia
     *            Tag que referencia o atributo a ser assinado como
     *            <code>URI</code> no <code>Reference</code> de assinatura.
     * @param atributoReferencia
     *            Atributo referenciado pela tag a ser assinada no parâmetro
     *            <code>tagReferencia</code>.
     * @param alias
     *            Alias do certificado utilizado para assinatura digital.
     * @return XML contendo a assinatura.
     * @throws RepositorioException
     *             Caso ocorra uma falha ao acessar o repositório de
     *             certificados.
     * @throws CertificadoException
     *             Caso ocorra alguma falha com o certificado.
     * @throws AssinadorException
     *             Caso ocorra uma falha ao assinar o documento.
     * 
     * @deprecated Descontinuado, utilize {@link AssinadorXML}.
     */
    @Deprecated
    public String assinarLoteRps(String xml, String tagLote, String tagRps, String atributoTagAssinada, String tagPai, String tagReferencia, String atributoReferencia, String alias)
            throws RepositorioException, CertificadoException, AssinadorException {

        // chama o método assinarLoteRps validando a assinatura gerada.
        return this.assinarLoteRps(xml, tagLote, tagRps, atributoTagAssinada, tagPai, tagReferencia, atributoReferencia, alias, true);
    }

    /**
     * Define tag a qual elemento que será assinado, qual tag leva o elemento até
     * o atributo ID, qual é o atributo e em qual certificado será assinado o
     * documento.
     * 
     * @param elemento
     *            Elemento a ser assinado dentro do XML.
     * @param tag
     *            Tag que possui o atributo 'ID' do elemento.
     * @param atributo
     *            Atributo que identifica o elemento (Define valor para a tag
     *            'URI'). A assinatura será feita apartir do alias especificado
     *            no repositório de certificados.
     * @param alias
     *            Alias do certificado utilizado para assinatura digital.
     * 
     * @throws AssinadorException
     *             Caso ocorra uma falha ao assinar o documento.
     * @throws RepositorioException
     *             Caso ocorra uma falha ao acessar o repositório de
     *             certificados.
     * @throws CertificadoException
     *             Caso ocorra alguma falha com o certificado.
     * 
     * @deprecated Descontinuado, utilize {@link AssinadorXML}.
     */
    @Deprecated
    public void assinarElemento(Element elemento, String tag, String atributo, String alias) throws AssinadorException, RepositorioException, CertificadoException {
        // A null element is a programming error and is raised unchecked, outside the documented
        // AssinadorException.
        if (elemento == null) {
            throw new IllegalArgumentException("O elemento a ser assinado não pode ser nulo.");
        }

        // An empty URI is used when no tag or attribute is given. In XML Signature an empty URI
        // refers to the whole document containing the signature.
        String uri = "";
        // The reference is resolved only when both tag and attribute are given. If only one is
        // supplied, it is silently ignored.
        if (tag != null && atributo != null) {
            // Only the first matching descendant of the element is used. Matches elsewhere in the
            // document are not considered.
            Element elemAssinatura = (Element) elemento.getElementsByTagName(tag).item(0);
            if (elemAssinatura == null) {
                throw new AssinadorException("Tag '" + tag + "' não encontrada.");
            }
            // getAttribute returns an empty string for an absent attribute, so the emptiness check
            // is what rejects a missing ID.
            if (elemAssinatura.getAttribute(atributo) == null || elemAssinatura.getAttribute(atributo).isEmpty()) {
                throw new AssinadorException("Atributo '" + atributo + "' não encontrado.");
            }
            // Example: attribute value "rps1" gives URI "#rps1", a same-document reference to the
            // element carrying that ID.
            uri = "#" + elemAssinatura.getAttribute(atributo);
        }

        // The last argument is passed as null. Its meaning is defined by AssinadorXML.
        assinador.assinar(elemento, uri, alias, null);
    }

    /**
     * Assina um XML com tag de consulta.
     * 
     * @param xml
     *            XML para assinatura.
     * @param tagAssinada
     *            Tag que deve ser assinada.
     * @param tagReferencia
     *            Tag que referencia o atributo a ser assinado na tag
     *            <code>tagAssinada</code>.
     * @param atributoReferencia
     *            Atributo referenciado pela tag a ser assinada no parâmetro
     *            <code>tagReferencia</code>.
     * @param alias
     *            Alias do certificado utilizado para assinatura digital.
     * @param validar
     *            Valida o XML após efetuar a assinatura.
     * 
     * @return XML contendo a assinatura.
     * @throws AssinadorException
     *             Caso ocorra uma falha ao assinar o documento.
     * @throws RepositorioException
     *             Caso ocorra uma falha ao acessar o repositório de
     *             certificados.
     * @throws CertificadoException
     *             Caso ocorra alguma falha com o certificado.
     * 
     * @deprecated Descontinuado, utilize {@link AssinadorXML}.
     * 
     * @see DOMUtil#getDocument(String, boolean)
     * @see DOMUtil#getCanonicalizedXml(Document)
     */
    @Deprecated
    public String assinarConsulta(String xml, String tagAssinada, String tagReferencia, String atributoReferencia, String alias, boolean validar) throws AssinadorException, RepositorioException,
            CertificadoException {
        try {
            Document document = DOMUtil.getDocument(xml, true);

            // Only the first element with this tag is signed, even when the document has several.
            Element tagAssinadaElement = (Element) document.getElementsByTagName(tagAssinada).item(0);
            if (tagAssinadaElement == null) {
                throw new AssinadorException("Tag '" + tagAssinada + "' não encontrada.");
            }

            // The signature is inserted into the parsed DOM, so canonicalization must come after
            // this call to include it.
            assinarElemento(tagAssinadaElement, tagReferencia, atributoReferencia, alias);

            // canonicaliza o XML assinado.
            String xmlAssinado = DOMUtil.getCanonicalizedXml(document);

            // validação do XML.
            if (validar) {
                // When validation is requested and fails, no XML is returned.
                assinador.validarAssinaturaXML(xmlAssinado);
            }

            // retorna a String canonicalizada.
            return xmlAssinado;
        } catch (TransformerException e) {
            throw new AssinadorException("Falha ao gerar assinatura do XML.", e);
        } catch (ParserConfigurationException e) {
            throw new AssinadorException("Erro de configuração do parser XML.", e);
        } catch (SAXException e) {
            throw new AssinadorException("Falha ao parsear XML.", e);
        } catch (IOException e) {
            throw new AssinadorException("Falha ao assinar XML.", e);
        }
    }

    /**
     * Assina um XML com tag de consulta validando a assinatura gerada.
     * 
     * @param xml
     *            XML para assinatura.
     * @param tagAssinada
     *            Tag que deve ser assinada.
     * @param tagReferencia
     *            Tag que referencia o atributo a ser assinado na tag
     *            <code>tagAssinada</code>.
     * @param atributoReferencia
     *            Atributo referenciado pela tag a ser assinada no parâmetro
     *            <code>tagReferencia</code>.
     * @param alias
     *            Alias do certificado utilizado para assinatura digital.
     * 
     * @return XML contendo a assinatura.
     * @throws AssinadorException
     *             Caso ocorra uma falha ao assinar o documento.
     * @throws RepositorioException
     *             Caso ocorra uma falha ao acessar o repositório de
     *             certificados.
     * @throws CertificadoException
     *             Caso ocorra alguma falha com o certificado.
     * 
     * @deprecated Descontinuado, utilize {@link AssinadorXML}.
     * 
     * @see #assinarConsulta(String, String, String, String, String, boolean)
     */
    @Deprecated
    public String assinarConsulta(String xml, String tagAssinada, String tagReferencia, String atributoReferencia, String alias) throws AssinadorException, RepositorioException, CertificadoException {
        // chama o método assinarConsulta validando a assinatura gerada
        return this.assinarConsulta(xml, tagAssinada, tagReferencia, atributoReferencia, alias, true);
    }

    /**
     * Assina um XML de cancelamento.
     * 
     * @param xml
     *            String com o XML a ser assinado.
     * @param tagAssinada
     *            Tag que deve ser assinada.
     * @param tagReferencia
     *            Tag que referencia o atributo a ser assinado na tag
     *            <code>tagAssinada</code>.
     * @param atributoReferencia
     *            Atributo referenciado pela tag a ser assinada no parâmetro
     *            <code>tagReferencia</code>.
     * @param alias
     *            Alias do certificado utilizado para assinatura digital.
     * @param validar
     *            Valida o XML após efetuar a assinatura.
     * 
     * @return String com o XML assinado.
     * @throws AssinadorException
     *             Caso ocorra uma falha ao assinar o documento.
     * @throws RepositorioException
     *             Caso ocorra uma falha ao acessar o repositório de
     *             certificados.
     * @throws CertificadoException
     *             Caso ocorra alguma falha com o certificado.
     * 
     * @deprecated Descontinuado, utilize {@link AssinadorXML}.
     */
    @Deprecated
    public String assinarCancelamento(String xml, String tagAssinada, String tagReferencia, String atributoReferencia, String alias, boolean validar) throws AssinadorException, RepositorioException,
            CertificadoException {

        try {
            Document document = DOMUtil.getDocument(xml, true);

            // Only the first element with this tag is signed, even when the document has several.
            Element tagAssinadaElement = (Element) document.getElementsByTagName(tagAssinada).item(0);
            if (tagAssinadaElement == null) {
                throw new AssinadorException("Tag '" + tagAssinada + "' não encontrada.");
            }

            // The signature is inserted into the parsed DOM, so canonicalization must come after
            // this call to include it.
            assinarElemento(tagAssinadaElement, tagReferencia, atributoReferencia, alias);

            // canonicaliza o XML assinado.
            String xmlAssinado = DOMUtil.getCanonicalizedXml(document);

            // validação do XML.
            if (validar) {
                // When validation is requested and fails, no XML is returned.
                assinador.validarAssinaturaXML(xmlAssinado);
            }

            // retorna a String canonicalizada.
            return xmlAssinado;
        } catch (TransformerException e) {
            throw new AssinadorException("Falha ao gerar assinatura do XML.", e);
        } catch (ParserConfigurationException e) {
            throw new AssinadorException("Erro de configuração do parser XML.", e);
        } catch (SAXException e) {
            throw new AssinadorException("Falha ao parsear XML.", e);
        } catch (IOException e) {
            throw new AssinadorException("Falha ao assinar XML.", e);
        }
    }

    /**
     * Assina um XML de cancelamento validando a assinatura gerada.
     * 
     * @param xml
     *            String com o XML a ser assinado.
     * @param tagAssinada
     *            Tag que deve ser assinada.
     * @param tagReferencia
     *            Tag que referencia o atributo a ser assinado na tag
     *            <code>tagAssinada</code>.
     * @param atributoReferencia
     *            Atributo referenciado pela tag a ser assinada no parâmetro
     *            <code>tagReferencia</code>.
     * @param alias
     *            Alias do certificado utilizado para assinatura digital.
     * 
     * @return String com o XML assinado.
     * @throws AssinadorException
     *             Caso ocorra uma falha ao assinar o documento.
     * @throws RepositorioException
     *             Caso ocorra uma falha ao acessar o repositório de
     *             certificados.
     * @throws CertificadoException
     *             Caso ocorra alguma falha com o certificado.
     * 
     * @deprecated Descontinuado, utilize {@link AssinadorXML}.
     * 
     * @see #assinarCancelamento(String, String, String, String, String, boolean)
     */
    @Deprecated
    public String assinarCancelamento(String xml, String tagAssinada, String tagReferencia, String atributoReferencia, String alias) throws AssinadorException, RepositorioException,
            CertificadoException {
        // This overload always validates the generated signature.
        return this.assinarCancelamento(xml, tagAssinada, tagReferencia, atributoReferencia, alias, true);
    }

    /**
     * Recupera o objeto assinador instânciado no construtor da classe.
     * 
     * @see AssinadorXML#AssinadorXML(Repositorio)
     * 
     * @return Assinador.
     */
    public AssinadorXML getAssinador() {
        // The instance is returned directly, so changes made by the caller apply to this signer.
        return this.assinador;
    }

    /**
     * Recupera informações básicas do certificado.
     * 
     * @param alias
     *            Alias do certificado cujas informações serão recuperadas.
     * 
     * @return Cadeia de caracteres contendo os dados básicos do certificado.
     * @throws RepositorioException
     *             Caso ocorra uma falha ao acessar o repositório de
     *             certificados.
     * 
     * @deprecated Descontinuado.
     */
    @Deprecated
    public String getDadosCertificado(String alias) throws RepositorioException {
        // This only delegates to AssinadorXML. A failure to read the repository propagates to the
        // caller.
        return this.assinador.getDadosCertificado(alias);
    }
}
