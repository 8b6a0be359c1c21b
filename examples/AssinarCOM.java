import br.com.soldador.digital.assinador.AssinadorNFSeCOM;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Exemplo: faz a parte de um chamador COM. Lista os certificados do repositório do Windows,
 * assina um arquivo XML com validação e imprime o XML assinado, ou os erros.
 * Uso: AssinarCOM arquivo.xml tag referenceURI alias
 */
public class AssinarCOM {

	/**
	 * Each failure returns null instead of throwing; getErros then holds the message of that call
	 * and is null after a successful one.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("Uso: AssinarCOM arquivo.xml tag referenceURI alias");
			System.exit(2);
		}
		String aliases = AssinadorNFSeCOM.getAliases();
		System.out.println("Certificados: " + (aliases != null ? aliases : AssinadorNFSeCOM.getErros()));

		String xml = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		// The last argument asks for validation of the signature just made.
		String assinado = AssinadorNFSeCOM.assinarXML(xml, args[1], args[2], args[3], true);
		System.out.println(assinado != null ? assinado : "Erros: " + AssinadorNFSeCOM.getErros());
	}
}
