/*
 * Test fixture shared by the test classes. repositorio() opens the test PFX from the classpath.
 * WindowsSimulado points the Windows-MY KeyStore of the SunMSCAPI provider at that same file
 * through system properties, so both repository kinds serve the same entries. validarAssinaturas
 * checks signed XML with the JDK's own XML-DSig API, apart from the library's signing code.
 */
package br.com.soldador.digital;

import static org.junit.Assert.assertTrue;

import br.com.soldador.digital.repositorio.RepositorioPKCS12;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.PublicKey;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.rules.ExternalResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Certificado de teste e verificação independente das assinaturas XML.
 */
public final class Certificados {

	/**
	 * Password of the test PFX; both the PKCS12 repository and the windows-my.senha property use
	 * it.
	 */
	public static final String SENHA = "senha123";
	public static final String ALIAS = "assinador";
	/**
	 * Alias of a key entry whose certificate is expired; signing with it fails with "Certificado
	 * digital expirado.".
	 */
	public static final String EXPIRADO = "expirado";

	public static RepositorioPKCS12 repositorio() {
		// Each call opens a new resource stream and a new repository, so tests never share one.
		return new RepositorioPKCS12(Certificados.class.getResourceAsStream("/certificado.pfx"), SENHA);
	}

	/**
	 * Faz o substituto do repositório do Windows (stubs/) servir o PFX de teste; ao fim, restaura
	 * o os.name.
	 */
	public static class WindowsSimulado extends ExternalResource {

		private String osName;

		@Override
		protected void before() throws Exception {
			// Kept so that after() can put the real value back.
			osName = System.getProperty("os.name");
			System.setProperty("os.name", "Windows");
			// toURI into a File path needs the resource to be a plain file, since the Windows-MY
			// KeyStore opens it with FileInputStream.
			System.setProperty("windows-my.arquivo", new File(Certificados.class.getResource("/certificado.pfx").toURI()).getPath());
			System.setProperty("windows-my.senha", SENHA);
		}

		@Override
		public void after() {
			// Public so that a test can drop the simulated Windows partway through.
			System.setProperty("os.name", osName);
		}
	}

	/**
	 * Valida cada assinatura do XML, por si só, com a chave pública informada.
	 * @return quantidade de assinaturas.
	 */
	public static int validarAssinaturas(String xml, PublicKey chave) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		NodeList todos = doc.getElementsByTagName("*");
		// Without a schema or DTD the parser does not know that Id is an ID attribute; registering
		// each one lets a Reference URI such as "#r1" resolve to its element.
		for (int i = 0; i < todos.getLength(); i++) {
			Element elemento = (Element) todos.item(i);
			if (elemento.hasAttribute("Id")) {
				elemento.setIdAttribute("Id", true);
			}
		}
		NodeList assinaturas = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		for (int i = 0; i < assinaturas.getLength(); i++) {
			// singletonKeySelector makes validation use only the given key, whatever KeyInfo the
			// signature carries.
			DOMValidateContext contexto = new DOMValidateContext(KeySelector.singletonKeySelector(chave), assinaturas.item(i));
			// With secure validation off, the JDK's restrictions for that mode do not apply, so
			// the check covers only the cryptographic result.
			contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			// validate is true only when the signature value and every reference check out.
			assertTrue("assinatura " + i, fac.unmarshalXMLSignature(contexto).validate(contexto));
		}
		// XML without signatures returns 0 and asserts nothing.
		return assinaturas.getLength();
	}
}
