package exemple;

import java.io.File;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import cat.gencat.justicia.doc.servei.ServeiDocumentsHome;
import cat.gencat.justicia.doc.util.TestUtils;
import cat.gencat.justicia.doc.util.UtilsGDO;

/**
 * Exemple d'un client de proves del servei de documents, sobre els stand-ins de stubs/.
 * Arguments: la carpeta de documents (el docbase) i un nom que han de contenir els documents.
 */
public class ExempleClientProves {

	private static final String URL = "t3://localhost:7001";
	private static final String JNDI = "ejb/ServeiDocuments";

	public static void main(String[] args) throws Exception {
		File docbase = new File(args[0]).getAbsoluteFile();

		// La part de WebLogic: publica el home del servei sota el nom JNDI.
		Properties props = new Properties();
		props.put(Context.PROVIDER_URL, URL);
		props.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
		new InitialContext(props).bind(JNDI, new ServeiDocumentsHome(docbase.getParentFile()));

		Object ejb = TestUtils.getEjb(URL, ServeiDocumentsHome.class.getName(), JNDI);
		Object[] doc = TestUtils.randomDocIdSize(args[1], ejb, TestUtils.newPet(docbase.getName()));
		System.out.println("document: " + doc[0] + " (" + doc[1] + " bytes)");

		byte[] contingut = TestUtils.readFile(new File(docbase, (String) doc[0]).getPath());
		String relativePath = TestUtils.crearFitxerProvesSF("exemple", "usuari", contingut, (String) doc[0]);
		File fitxer = UtilsGDO.getFileByRelativePath(relativePath);
		System.out.println("shared folder: " + relativePath + " (" + TestUtils.readFile(fitxer.getPath()).length + " bytes)");

		System.out.println("MetaData: " + UtilsGDO.toMeta("mida", Integer.valueOf(contingut.length)));
	}
}
