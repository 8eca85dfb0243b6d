package cat.gencat.justicia.doc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cat.gencat.justicia.doc.model.xmlbeans.Doc;
import cat.gencat.justicia.doc.model.xmlbeans.DocTFNillable;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioWrapper;
import cat.gencat.justicia.doc.model.xmlbeans.Resposta;

public class TestUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void randomDocIRandomTFNillableDoc() {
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
		PeticioWrapper p = TestUtils.newPet("ALTRA");
		assertEquals("REG", p.getCodiAplicacioEJusticiaCat());
		assertTrue(p.isNilIdUnitat());
		assertEquals("ALTRA", p.getNomDocbase());
		assertEquals("nom usuari", p.getNomUsuari());
		assertEquals("GDO", TestUtils.newPet().getNomDocbase());
	}

	private static Resposta resposta(int codiRetorn) {
		Resposta r = Resposta.Factory.newInstance();
		r.addNewDadesError().setCodiRetorn(codiRetorn);
		r.getDadesError().setExecTime(42);
		return r;
	}

	@Test
	public void responseTimeIAssertResult() throws Exception {
		assertEquals("42", TestUtils.responseTime(resposta(0)));
		assertEquals("bean returned error 3", TestUtils.responseTime(resposta(3)));
		TestUtils.assertResult(resposta(0));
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
		String rel = TestUtils.crearFitxerProves(3, "proves.bin", (byte) 1);
		assertArrayEquals(new byte[] { 1, 1, 1 }, Files.readAllBytes(UtilsGDO.getFileByRelativePath(rel).toPath()));
		byte[] contingut = TestUtils.randomData(100);
		rel = TestUtils.crearFitxerProvesSF("app", "usuari", contingut, "proves.bin");
		assertTrue(rel, rel.startsWith("pujardoc" + File.separator + "app" + File.separator + "usuari"));
		assertArrayEquals(contingut, Files.readAllBytes(UtilsGDO.getFileByRelativePath(rel).toPath()));
	}
}
