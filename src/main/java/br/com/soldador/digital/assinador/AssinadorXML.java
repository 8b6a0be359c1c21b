package br.com.soldador.digital.assinador;

import br.com.soldador.digital.exception.AssinadorException;
import br.com.soldador.digital.exception.CertificadoException;
import br.com.soldador.digital.exception.RepositorioException;
import br.com.soldador.digital.repositorio.Repositorio;
import br.com.soldador.digital.repositorio.RepositorioWindows;
import br.com.soldador.digital.util.CertificadoUtil;
import br.com.soldador.digital.util.DOMUtil;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Signs XML with an enveloped XML-DSig signature (SHA-1 digest, RSA-SHA1) using a certificate and
 * private key taken from a Repositorio looked up by alias; can also check every signature in a
 * document.
 */
public class AssinadorXML {

	private Repositorio repositorio;

	/**
	 * Transform URIs are applied in list order: the enveloped-signature transform first, so the
	 * Signature element is left out of its own digest, then inclusive C14N. Setting either to null
	 * drops it from the Reference.
	 */
	private String formatTransformAlgorithm = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
	private String c14NTransformAlgorithm = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	/**
	 * Used as the SignedInfo canonicalization method; unlike the transforms above it is never
	 * skipped when null.
	 */
	private String c14nMethodAlgorithm = "http://www.w3.org/2001/10/xml-exc-c14n#";

	/**
	 * Cria o assinador de XML utilizando como repositório '{@link RepositorioWindows}'
	 */
	public AssinadorXML() {
		this(new RepositorioWindows());
	}

	/**
	 * @param repositorio repositório de certificados
	 */
	public AssinadorXML(Repositorio repositorio) {
		// Fails at construction so later calls never meet a null repository.
		if (repositorio == null) {
			throw new IllegalArgumentException("O reposit\u00f3rio de certificados n\u00e3o pode ser nulo.");
		}
		this.repositorio = repositorio;
	}

	/**
	 * Retorna um certificado do repositório a partir do alias.
	 * @param alias texto correspondente ao certificado no repositório.
	 * @return certificado X509 correspondente ao alias.
	 * @throws RepositorioException caso ocorra algum erro ao recuperar o certificado no
	 *         repositório.
	 */
	public X509Certificate getCertificado(String alias) throws RepositorioException {
		return repositorio.getCertificado(alias);
	}

	/**
	 * Retorna os dados do certificado do repositório a partir do alias.
	 * @param alias texto correspondente ao certificado no repositório.
	 * @return emissor, titular, início e fim da validade, separados por '|'.
	 * @throws RepositorioException caso ocorra algum erro ao recuperar o certificado no
	 *         repositório.
	 */
	public String getDadosCertificado(String alias) throws RepositorioException {
		StringBuilder builder = new StringBuilder();
		// Dates come out as, for example, 2024-03-01; the time of day is dropped and the default
		// time zone decides the day.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");

		try {
			X509Certificate x509Certificate = getCertificado(alias);

			// Fields are joined with '|', so a '|' inside a DN would shift the split positions for
			// a reader of this string.
			builder.append(x509Certificate.getIssuerDN().getName());
			builder.append("|");
			builder.append(x509Certificate.getSubjectDN().getName());
			builder.append("|");
			builder.append(format.format(x509Certificate.getNotBefore()));
			builder.append("|");
			builder.append(format.format(x509Certificate.getNotAfter()));

			return builder.toString();

		} catch (RepositorioException e) {
			// Only repository failures are rewrapped here; the original is kept as the cause.
			throw new RepositorioException("Falha ao ler reposit\u00f3rio de certificados.", e);
		}
	}

	/**
	 * Este método assina um XML gerando uma assinatura enveloped; depois de assinado o XML
	 * poderá ser validado caso o parametro validar seja verdadeiro e no final do processo será
	 * retornada uma String correspondente ao XML
	 * @param xml Documento XML que será assinado
	 * @param tagAssinatura Informar o nome da TAG onde a assinatura será anexada
	 * @param referenceURI Informar o id de referência, caso necessário
	 * @param alias Alias do certificado
	 * @param senha Senha do Certificado
	 * @param validar Permitir a validação da assinatura
	 * @param omitirDeclaracaoXml Omitir a declaração XML do resultado
	 * @return Retorna uma String correspondente ao XML assinado
	 * @throws CertificadoException caso o certificado seja inválido ou não encontrado.
	 * @throws RepositorioException caso ocorra algum erro ao tentar pegar certificado do
	 * 		   repositório.
	 * @throws AssinadorException caso ocorra algum problema ao assinar o XML.
	 */
	public String assinar(String xml, String tagAssinatura, String referenceURI, String alias, String senha, boolean validar, boolean omitirDeclaracaoXml) throws CertificadoException, RepositorioException, AssinadorException {

		try {

			Document doc = DOMUtil.stringToDocument(xml);					

			// Only the first element with this tag name is signed; any later matches are ignored.
			Element signatureNode = (Element) doc.getElementsByTagName(tagAssinatura).item(0);
			
			if(signatureNode == null)
			{
				throw new AssinadorException("Tag '" + tagAssinatura + "' n\u00e3o encontrada.");
			}
									
			// Signs the DOM in place, so the Signature element ends up inside signatureNode before
			// the document is serialized.
			assinar(signatureNode, referenceURI, alias, senha);

			String xmlAssinado = DOMUtil.documentToString(doc,omitirDeclaracaoXml);
			
			// Remove as quebras de linha de dentro das assinaturas
			Pattern r = Pattern.compile("(?si)<Signature[^>]*>(.*?)<\\/Signature>");
			
			// The pattern is case-insensitive and spans lines, and each match is non-greedy, so it
			// covers one Signature block at a time. Only CRLF pairs are removed; a lone LF stays.
			Matcher m = r.matcher(xmlAssinado);
			
			while (m.find( )) 
			{
				// Replaces every occurrence of the matched text in the whole string. The matcher
				// still walks the original string, which works because the matched blocks are only
				// shortened.
				xmlAssinado = xmlAssinado.replace(m.group(), m.group().replaceAll("\r\n", ""));							
			}
			
			// Validates the final serialized text rather than the DOM, so the removal of line
			// breaks above is covered by the check.
			if(validar)
			{
				validarAssinaturaXML(xmlAssinado);
			}						
			
			return xmlAssinado;
			
		} catch (TransformerException ex) {
		      throw new AssinadorException("Falha ao gerar assinatura do XML." , ex);
		} catch (ParserConfigurationException ex) {
			  throw new AssinadorException("Erro de configura\u00e7\u00e3o do parser XML." , ex);			  
		} catch (SAXException ex) {
			  throw new AssinadorException("Falha ao parsear XML." , ex);			  
		} catch (IOException ex) {
			  throw new AssinadorException("Falha ao assinar XML." , ex);	
		}					
	}

	/**
	 * Assina um elemento "modificando" esse elemento.
	 * @param elemento elemento a ser assinado.
	 * @param referenceURI URI de referência; vazia caso seja nula.
	 * @param alias alias do certificado
	 * @param senha senha que libera acesso ao certificado.
	 * @throws CertificadoException caso o certificado seja inválido ou não encontrado.
	 * @throws RepositorioException caso ocorra algum erro ao tentar pegar certificado do
	 * 		   repositório.
	 * @throws AssinadorException caso ocorra algum problema ao assinar o XML.
	 */
	public void assinar(Element elemento, String referenceURI, String alias, String senha) throws CertificadoException, RepositorioException, AssinadorException {
		if (elemento == null) {
			throw new IllegalArgumentException("O elemento a ser assinado n\u00e3o pode ser nulo.");
		}

		// The certificate is checked before anything is built, so an invalid certificate stops
		// signing before the private key is requested.
		X509Certificate x509Cert = getCertificado(alias);
		CertificadoUtil.validarCertificado(x509Cert);

		try {
			// A fábrica de assinaturas
			XMLSignatureFactory fac =
				XMLSignatureFactory.getInstance("DOM");

			// A lista de "Transform"s
			List<Transform> transformList = new ArrayList<Transform>();
			// Both transforms take no parameters, so a null spec is passed.
			TransformParameterSpec trfSpec = null;
			if (getFormatTransformAlgorithm() != null) {
				transformList.add (
					fac.newTransform(getFormatTransformAlgorithm(), trfSpec));
			}
			if (getC14NTransformAlgorithm() != null) {
				transformList.add (
					fac.newTransform(getC14NTransformAlgorithm(), trfSpec));
			}

			// O "Reference"
			DigestMethod digestMethod = fac.newDigestMethod(DigestMethod.SHA1, null);
			// A null URI becomes "", which refers to the whole document containing the signature.
			Reference ref = fac.newReference(referenceURI == null ? "" : referenceURI, digestMethod, transformList, null, null);

			// Métodos de canonicalização e de assinatura
			CanonicalizationMethod canonMethod = fac.newCanonicalizationMethod(getC14nMethodAlgorithm(), (C14NMethodParameterSpec) null);
			// The signature method is fixed at RSA-SHA1 whatever the key type, and X509KeySelector
			// only accepts an RSA key for this URI.
			SignatureMethod signatureMethod = fac.newSignatureMethod("http://www.w3.org/2000/09/xmldsig#rsa-sha1", null);

			// O conteúdo da assinatura
			SignedInfo si = fac.newSignedInfo(canonMethod, signatureMethod, Collections.singletonList(ref));

			// A fábrica de informações sobre a chave
			KeyInfoFactory kif = fac.getKeyInfoFactory();

			// KeyInfo carries only the signing certificate, not its chain; validation reads its
			// public key from here.
			List<X509Certificate> x509Content = new ArrayList<X509Certificate>();
			x509Content.add(x509Cert);
			X509Data x509Data = kif.newX509Data(x509Content);
			KeyInfo ki = kif.newKeyInfo(Collections.singletonList(x509Data));

			// Cria a assinatura
			XMLSignature sig = fac.newXMLSignature(si, ki);
			PrivateKey privateKey = repositorio.getPrivateKey(alias, senha);

			// The signature is appended as the last child of elemento.
			DOMSignContext dsc = new DOMSignContext(privateKey , elemento);
			registrarAtributosId(elemento.getOwnerDocument());

			sig.sign(dsc);

		} catch (MarshalException e) {
			throw new AssinadorException("Falha inesperada ao assinar XML." ,e);
		} catch (XMLSignatureException e) {
			throw new AssinadorException("Falha inesperada ao assinar XML." ,e);
		} catch (NoSuchAlgorithmException e) {
			throw new AssinadorException("Falha inesperada ao assinar XML." ,e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new AssinadorException("Falha inesperada ao assinar XML." ,e);
		}
	}

	/**
	 * Valida todas as assinaturas do documento.
	 * @param strXMLOriginal documento XML assinado
	 * @return true caso todas as assinaturas sejam válidas
	 * @throws AssinadorException caso alguma assinatura seja inválida ou não seja encontrada
	 */
	protected boolean validarAssinaturaXML(String strXMLOriginal) throws AssinadorException {

		// Every failure, including an invalid signature, becomes an AssinadorException, so this
		// method never returns false.
		try {

			// A fábrica de assinaturas
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

			// Pegar a assinatura do documento
			Document doc = DOMUtil.getDocument(strXMLOriginal);
			registrarAtributosId(doc);
			NodeList listaAssinatura = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");

			// A document with no Signature in the XML-DSig namespace is rejected rather than
			// passing as valid.
			if (listaAssinatura.getLength() != 0) {
				// Verificar todas as assinaturas
				for (int i = 0; i < listaAssinatura.getLength(); i++) {

                    // Each signature gets its own context, so the key is resolved from that
                    // signature's own KeyInfo.
                    DOMValidateContext valContext = new DOMValidateContext(new X509KeySelector(), listaAssinatura.item(i));
                    // Desde o Java 17 a validação segura recusa RSA-SHA1, o algoritmo que esta
                    // classe usa ao assinar.
                    valContext.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);

                    // Vamos ter de localizar a assinatura no elemento de assinatura
                    XMLSignature signature = fac.unmarshalXMLSignature(valContext);

                    // Se nao estiver valido, descobrir quais os elementos que estao falhando
                    if (!signature.validate(valContext)) {

                        StringBuilder s = new StringBuilder();
                        s.append("\nAssinatura [").append(i).append("] inv\u00e1lida.");
                        // Only checked for the report: the per-reference status is listed only
                        // when the signature value itself fails.
                        boolean sv = signature.getSignatureValue().validate(valContext);
                        s.append("\nStatus da valida\u00e7\u00e3o: ").append(sv);

                        if (!sv) {
                        	Iterator<?> i2 = signature.getSignedInfo().getReferences().iterator();
                            for (int k = 0; i2.hasNext(); k++) {

                            	boolean refValid = ((Reference) i2.next()).validate(valContext);
                            	s.append("\nReferencia[").append(k).append("] Status: ").append(refValid);

                            }

                        }

                        // Stops at the first invalid signature; the ones after it are not checked.
                        throw new AssinadorException(s.toString());
                    }

				}

			} else {
				throw new AssinadorException("N\u00e3o foi poss\u00edvel encontrar a assinatura do documento.");
			}

		} catch (XMLSignatureException e) {
			throw new AssinadorException("Falha ao validar assinatura do documento.", e);
		} catch (MarshalException e) {
			throw new AssinadorException("Falha ao validar assinatura do documento.", e);
		} catch (ParserConfigurationException e) {
			throw new AssinadorException("Falha ao validar assinatura do documento.", e);
		} catch (SAXException e) {
			throw new AssinadorException("Falha ao validar assinatura do documento.", e);
		} catch (IOException e) {
			throw new AssinadorException("Falha ao validar assinatura do documento.", e);
		} catch (TransformerException e) {
			throw new AssinadorException("Falha ao validar assinatura do documento.", e);
		}

		return true;
	}

	/**
	 * Registra como ID os atributos 'Id', 'ID' e 'id' dos elementos do documento, para que as
	 * referências "#id" da assinatura sejam resolvidas.
	 */
	private static void registrarAtributosId(Document doc) {
		NodeList elementos = doc.getElementsByTagName("*");
		for (int i = 0; i < elementos.getLength(); i++) {
			Element elemento = (Element) elementos.item(i);
			for (String atributo : new String[] { "Id", "ID", "id" }) {
				if (elemento.hasAttribute(atributo)) {
					elemento.setIdAttribute(atributo, true);
				}
			}
		}
	}

	/**
	 * KeySelector que recebe a chave pública para realizar as validacoes.
	 */
	private class X509KeySelector extends KeySelector {

		public KeySelectorResult select(KeyInfo ki, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {

			Iterator<?> ki2 = ki.getContent().iterator();
			while (ki2.hasNext()) {
				XMLStructure info = (XMLStructure) ki2.next();
				if (!(info instanceof X509Data)) {
					continue;
				}

				X509Data x509Data = (X509Data) info;
				Iterator<?> x = x509Data.getContent().iterator();
				while (x.hasNext()) {
					Object o = x.next();
					if (!(o instanceof X509Certificate)) {
						continue;
					}

					final PublicKey key = ((X509Certificate) o).getPublicKey();
					if (algoritmoEquals(method.getAlgorithm(), key.getAlgorithm())) {

						return new KeySelectorResult() {
							@Override
							public Key getKey() {
								return key;
							}
						};
					}
				}
			}

			// Reached when KeyInfo has no certificate with a matching key type, for example a DSA
			// key under rsa-sha1.
			throw new KeySelectorException("Chave n\u00e3o encontrada.");
		}

		/**
		 * Only DSA with dsa-sha1 and RSA with rsa-sha1 match; any other signature URI is rejected
		 * even when the key type is the same.
		 */
		private boolean algoritmoEquals(String algAssinatura, String algChave) {
			if (algChave.equalsIgnoreCase("DSA") && algAssinatura.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#dsa-sha1")) {
				return true;
			} else if (algChave.equalsIgnoreCase("RSA") && algAssinatura.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#rsa-sha1")) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Pega o URI que especifica o algoritmo de transformacao de formato a ser
	 * utilizado durante a assinatura.
	 * Por padrao eh "http://www.w3.org/2000/09/xmldsig#enveloped-signature".
	 */
	public String getFormatTransformAlgorithm() {
		return formatTransformAlgorithm;
	}

	/**
	 * Define o URI que especifica o algoritmo de transformacao de formato a ser
	 * utilizado durante a assinatura, ou null caso nao seja necessario
	 * transformar o formato.
	 */
	public void setFormatTransformAlgorithm(String formatTransformAlgorithm) {
		this.formatTransformAlgorithm = formatTransformAlgorithm;
	}

	/**
	 * Pega o URI que especifica o algoritmo de transformacao que deve ser
	 * utilizado antes de assinar o documento.
	 * Por padrao eh "http://www.w3.org/TR/2001/REC-xml-c14n-20010315".
	 */
	public String getC14NTransformAlgorithm() {
		return c14NTransformAlgorithm;
	}

	/**
	 * Define o URI que especifica o algoritmo de transformacao que deve ser
	 * utilizado antes de assinar o documento, ou null para nao aplica-lo.
	 */
	public void setC14NTransformAlgorithm(String c14NTransformAlgorithm) {
		this.c14NTransformAlgorithm = c14NTransformAlgorithm;
	}

	/**
	 * Pega o URI que especifica o algoritmo de metodo de C14N. Como default eh
	 * utilizado "http://www.w3.org/2001/10/xml-exc-c14n#".
	 */
	public String getC14nMethodAlgorithm() {
		return c14nMethodAlgorithm;
	}

	/**
	 * Define o URI que especifica o algoritmo de metodo de C14N a ser utilizado
	 * durante a assinatura.
	 */
	public void setC14nMethodAlgorithm(String c14nMethodAlgorithm) {
		this.c14nMethodAlgorithm = c14nMethodAlgorithm;
	}

}
