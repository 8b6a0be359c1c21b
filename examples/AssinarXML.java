import br.com.soldador.digital.assinador.AssinadorXML;
import br.com.soldador.digital.repositorio.RepositorioPKCS12;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Exemplo: assina um arquivo XML com um certificado PFX, valida a assinatura e imprime o XML
 * assinado.
 * Uso: AssinarXML arquivo.xml certificado.pfx senha alias tag referenceURI
 */
public class AssinarXML {

	/**
	 * The PFX password is also passed as the key password.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 6) {
			System.err.println("Uso: AssinarXML arquivo.xml certificado.pfx senha alias tag referenceURI");
			System.exit(2);
		}
		String xml = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		AssinadorXML assinador = new AssinadorXML(new RepositorioPKCS12(args[1], args[2]));
		// True asks for validation; false keeps the XML declaration, which true in the last
		// position would drop.
		System.out.println(assinador.assinar(xml, args[4], args[5], args[3], args[2], true, false));
	}
}
