/*
 * Tests the TestUtils helpers that build requests and random documents, read and create test
 * files, find the document service and pick a random document. The JNDI tests bind a
 * ServeiDocumentsHome under a name through an InitialContext built from the provider URL and the
 * weblogic factory. TestUtils.getEjb then resolves that name to a ServeiDocuments. randomDocIdSize
 * asks that service which files of a temporary docbase folder match a name.
 */
package cat.gencat.justicia.doc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cat.gencat.justicia.doc.model.xmlbeans.Doc;
import cat.gencat.justicia.doc.model.xmlbeans.DocTFNillable;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioWrapper;
import cat.gencat.justicia.doc.model.xmlbeans.Resposta;
import cat.gencat.justicia.doc.servei.ServeiDocuments;
import cat.gencat.justicia.doc.servei.ServeiDocumentsHome;

public class TestUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void randomDocIRandomTFNillableDoc() {
		// The string argument is the data size: "5" gives 5 bytes, a nil name and file type
		// "text"; the TFNillable variant also leaves the file type nil.
		Doc doc = TestUtils.randomDoc("5");
		assertEquals(5, doc.getDades().length);
		assertTrue(doc.isNilNom());
		assertEquals("text", doc.getTipusFitxer());
		DocTFNillable tf = TestUtils.randomTFNillableDoc("7");
		assertEquals(7, tf.getDades().length);
		assertTrue(tf.isNilNom());
		assertTrue(tf.isNilTipusFitxer());
	}

	@Test
	public void newPet() {
		// The docbase comes from the argument, while the application code and user name are fixed
		// and the unit is left nil; the overload without arguments uses docbase "GDO".
		PeticioWrapper p = TestUtils.newPet("ALTRA");
		assertEquals("REG", p.getCodiAplicacioEJusticiaCat());
		assertTrue(p.isNilIdUnitat());
		assertEquals("ALTRA", p.getNomDocbase());
		assertEquals("nom usuari", p.getNomUsuari());
		assertEquals("GDO", TestUtils.newPet().getNomDocbase());
	}

	private static Resposta resposta(int codiRetorn) {
		Resposta r = Resposta.Factory.newInstance();
		// addNewDadesError creates the error element that getDadesError returns on the next line;
		// 42 is the exec time that responseTime reports.
		r.addNewDadesError().setCodiRetorn(codiRetorn);
		r.getDadesError().setExecTime(42);
		return r;
	}

	@Test
	public void responseTimeIAssertResult() throws Exception {
		// With return code 0 the exec time comes back as text; any other code gives an error
		// message that carries that code.
		assertEquals("42", TestUtils.responseTime(resposta(0)));
		assertEquals("bean returned error 3", TestUtils.responseTime(resposta(3)));
		TestUtils.assertResult(resposta(0));
		// assertResult accepts a Resposta with code 0 or the string "N"; a nonzero code or "S"
		// must raise a RuntimeException.
		TestUtils.assertResult("N");
		for (Object fallada : new Object[] { resposta(3), "S" }) {
			try {
				TestUtils.assertResult(fallada);
				fail("acceptat: " + fallada);
			} catch (RuntimeException e) {
				// esperat
			}
		}
	}

	@Test
	public void readFile() throws Exception {
		File f = tmp.newFile();
		byte[] dades = TestUtils.randomData(5000);
		Files.write(f.toPath(), dades);
		assertArrayEquals(dades, TestUtils.readFile(f.getPath()));
	}

	@Test
	public void crearFitxerProves() throws Exception {
		// This creates a 3-byte file filled with byte 1 and returns its path relative to the
		// shared folder.
		String rel = TestUtils.crearFitxerProves(3, "proves.bin", (byte) 1);
		assertArrayEquals(new byte[] { 1, 1, 1 }, Files.readAllBytes(UtilsGDO.getFileByRelativePath(rel).toPath()));
		byte[] contingut = TestUtils.randomData(100);
		rel = TestUtils.crearFitxerProvesSF("app", "usuari", contingut, "proves.bin");
		// The SF variant places the file under pujardoc, then the application, then the user.
		assertTrue(rel, rel.startsWith("pujardoc" + File.separator + "app" + File.separator + "usuari"));
		assertArrayEquals(contingut, Files.readAllBytes(UtilsGDO.getFileByRelativePath(rel).toPath()));
	}

	/**
	 * The factory keeps one in-memory context per provider URL string, so bind and getEjb must use
	 * the same URL to see the same names.
	 */
	private static final String URL = "t3://localhost:7001";

	/** La part de WebLogic: publica un home sota un nom JNDI. */
	private static void bind(String jndi, Object home) throws Exception {
		Properties props = new Properties();
		props.put(Context.PROVIDER_URL, URL);
		props.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
		// That context is static and shared by every InitialContext with this URL in the JVM, so
		// names stay bound across tests; each test therefore uses its own names.
		new InitialContext(props).bind(jndi, home);
	}

	@Test
	public void getEjb() throws Exception {
		String cls = ServeiDocumentsHome.class.getName();
		bind("ejb/getEjb", new ServeiDocumentsHome(tmp.getRoot()));
		Object ejb = TestUtils.getEjb(URL, cls, "ejb/getEjb");
		assertTrue(ejb instanceof ServeiDocuments);
		// A second lookup of the same name returns the same instance, so getEjb caches by name.
		assertSame(ejb, TestUtils.getEjb(URL, cls, "ejb/getEjb"));

		// An unbound name yields null and is not cached, so binding it later lets the same name
		// resolve.
		assertNull(TestUtils.getEjb(URL, cls, "ejb/despres"));
		bind("ejb/despres", new ServeiDocumentsHome(tmp.getRoot()));
		assertTrue(TestUtils.getEjb(URL, cls, "ejb/despres") instanceof ServeiDocuments);
	}

	@Test
	public void randomDocIdSize() throws Exception {
		File docbase = tmp.newFolder("GDO");
		Files.write(new File(docbase, "acta1.pdf").toPath(), new byte[10]);
		Files.write(new File(docbase, "acta2.pdf").toPath(), new byte[20]);
		Files.write(new File(docbase, "altre.pdf").toPath(), new byte[30]);
		// The home is rooted at the temporary folder, and newPet() selects docbase "GDO", so the
		// service lists the three files written above.
		Object ejb = new ServeiDocumentsHome(tmp.getRoot()).create();

		// Two files contain "acta"; the result is {name, size} for one of them, and its size must
		// equal that file's length.
		Object[] doc = TestUtils.randomDocIdSize("acta", ejb, TestUtils.newPet());
		assertTrue(String.valueOf(doc[0]), String.valueOf(doc[0]).startsWith("acta"));
		assertEquals(new File(docbase, (String) doc[0]).length(), doc[1]);
		// A la memòria cau per nom: no es torna a preguntar al servei.
		assertTrue(TestUtils.randomDocIdSize("acta", null, null) != null);

		try {
			// Here only one file matches, and the test expects NumberFormatException instead of a
			// result.
			TestUtils.randomDocIdSize("altre", ejb, TestUtils.newPet());
			fail("un sol document acceptat");
		} catch (NumberFormatException e) {
			// esperat
		}
	}
}
