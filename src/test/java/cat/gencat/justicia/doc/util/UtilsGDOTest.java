/*
 * Tests UtilsGDO. The checks cover conversion of values to MetaData, and upload and download paths
 * under the shared folder, with cleaned name parts and empty placeholder files. They also cover
 * POSIX permissions when system properties select the DES/FMO environment, resolution of relative
 * paths that refuses missing or escaping paths, and the audit line logged for large files,
 * captured through a log4j appender.
 */
package cat.gencat.justicia.doc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import cat.gencat.justicia.doc.model.xmlbeans.MetaData;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioWrapper;

public class UtilsGDOTest {

	@Test
	public void toMetaConverteixElsTipusAcceptats() {
		// Integer, Double, Boolean, String and Date values are accepted and stored as text; a
		// Date's text starts with the yyyy-MM-dd form.
		MetaData m = UtilsGDO.toMeta("mida", Integer.valueOf(42));
		assertEquals("mida", m.getKey());
		assertEquals("42", m.getValue().getStringValue());
		assertEquals("1.5", UtilsGDO.toMeta("k", Double.valueOf(1.5)).getValue().getStringValue());
		assertEquals("true", UtilsGDO.toMeta("k", Boolean.TRUE).getValue().getStringValue());
		assertEquals("text", UtilsGDO.toMeta("k", "text").getValue().getStringValue());
		Calendar c = new GregorianCalendar(2015, Calendar.MAY, 20);
		assertEquals("2015-05-20", UtilsGDO.toMeta("k", c.getTime()).getValue().getStringValue().substring(0, 10));
	}

	@Test
	public void toMetaRefusaNulBuitIAltresTipus() {
		// Null, the empty string and a Long each must raise IllegalArgumentException, so Long is
		// not among the accepted types.
		for (Object valor : new Object[] { null, "", Long.valueOf(1) }) {
			try {
				UtilsGDO.toMeta("k", valor);
				fail("acceptat: " + valor);
			} catch (IllegalArgumentException e) {
				// esperat
			}
		}
	}

	private static File fitxer(String relativePath) {
		return new File(UtilsGDO.SHARED_FOLDER, relativePath);
	}

	@Test
	public void getRelativePathPujarIBaixarCreenUnFitxerBuit() {
		// The application subpath keeps its separator, slashes and backslashes in the user become
		// underscores ("dom/usu\\ari" becomes "dom_usu_ari"), and the file name is cut to
		// "informe.pdf" after an underscore.
		String pujar = UtilsGDO.getRelativePathPujar("app/sub", "dom/usu\\ari", "a/../informe.pdf");
		File f = fitxer(pujar);
		assertTrue(pujar, pujar.startsWith("pujardoc" + File.separator + "app" + File.separator + "sub" + File.separator + "dom_usu_ari"));
		assertTrue(pujar, pujar.endsWith("_informe.pdf"));
		assertTrue(f.isFile());
		assertEquals(0, f.length());

		// With nulls the defaults apply: application "EJCAT", user "anonymous" and file name
		// "document".
		String baixar = UtilsGDO.getRelativePathBaixar(null, null, null);
		assertTrue(baixar, baixar.startsWith("baixardoc" + File.separator + "EJCAT" + File.separator + "anonymous"));
		assertTrue(baixar, baixar.endsWith("_document"));
		assertTrue(fitxer(baixar).isFile());

		// An application path with ".." is dropped in favour of "EJCAT", so the file stays inside
		// baixardoc.
		String fora = UtilsGDO.getRelativePathBaixar("../../fora", "u", "x.txt");
		assertTrue(fora, fora.startsWith("baixardoc" + File.separator + "EJCAT" + File.separator + "u"));
	}

	@Test
	public void getRelativePathAmbPermisosDesFmo() throws Exception {
		// The properties are cleared in finally so other tests run with the defaults; the nanoTime
		// subfolder makes sure this call creates the directory.
		System.setProperty("entornFMO", "S");
		System.setProperty("entorn", "DES");
		try {
			String sub = "des" + System.nanoTime();
			File f = fitxer(UtilsGDO.getRelativePathPujar(sub, "u", "x.txt"));
			// In this environment the directory is expected to be rwx for everyone and the file
			// read-write for everyone.
			assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.getParentFile().toPath())));
			assertEquals("rw-rw-rw-", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
		} finally {
			System.clearProperty("entornFMO");
			System.clearProperty("entorn");
		}
	}

	@Test
	public void getFileByRelativePath() {
		String rel = UtilsGDO.getRelativePathPujar(null, "u", "x.txt");
		// Both sides are made absolute, so the check doesn't depend on whether SHARED_FOLDER is
		// relative.
		assertEquals(fitxer(rel).getAbsoluteFile(), UtilsGDO.getFileByRelativePath(rel).getAbsoluteFile());

		String inexistent = "pujardoc/EJCAT/inexistent.txt";
		// Passing false skips the existence check; the one-argument form refuses missing files and
		// any path that climbs out with "..".
		assertFalse(UtilsGDO.getFileByRelativePath(inexistent, false).exists());
		for (String refusat : new String[] { inexistent, "../fora.txt", "../../../fora.txt" }) {
			try {
				UtilsGDO.getFileByRelativePath(refusat);
				fail("acceptat: " + refusat);
			} catch (IllegalArgumentException e) {
				// esperat
			}
		}
	}

	private static String logDe(Runnable accio) {
		StringWriter out = new StringWriter();
		// The "%m%n" layout keeps only the message plus a newline; the appender goes on the logger
		// for this class, which the calls below pass to UtilsGDO.
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
		Logger logger = Logger.getLogger(UtilsGDOTest.class);
		logger.addAppender(appender);
		try {
			accio.run();
		} finally {
			logger.removeAppender(appender);
		}
		return out.toString();
	}

	@Test
	public void logMidaFitxerSegur() {
		PeticioWrapper pet = TestUtils.newPet();
		pet.setIdUnitat("U1");
		// 15000000 bytes is 14.3 MiB, reported as 14, so the size is truncated; the audit fields
		// come from the request.
		assertEquals("aplicacio=REG||idUnitat=U1||MIDA_FITXER_SEGUR a desar||S'ha tractat un fitxer de: 14 MB.||usuari=nom usuari\n",
				logDe(() -> UtilsGDO.logMidaFitxerSegur(UtilsGDOTest.class, "desar", pet, 15000000L)));
		// Exactly 10485760 bytes (10 MiB) is not logged, and neither is a null array, while
		// 10485761 bytes is, so the limit is strictly above 10 MiB.
		assertEquals("", logDe(() -> UtilsGDO.logMidaFitxerSegur(UtilsGDOTest.class, "desar", pet, 10485760L)));
		assertEquals("", logDe(() -> UtilsGDO.logMidaFitxerSegur(UtilsGDOTest.class, null)));
		// Without a request the audit fields are empty and the user prints as null.
		assertEquals("aplicacio=||idUnitat=||MIDA_FITXER_SEGUR a ||S'ha tractat un fitxer de: 10 MB.||usuari=null\n",
				logDe(() -> UtilsGDO.logMidaFitxerSegur(UtilsGDOTest.class, new byte[10485761])));
	}

	@Test
	public void extreureAuditWrapperSenseValors() {
		// A null request and an empty one give the same empty audit fields.
		assertEquals("aplicacio=||idUnitat=||", UtilsGDO.extreureAuditWrapper(null));
		assertEquals("aplicacio=||idUnitat=||", UtilsGDO.extreureAuditWrapper(PeticioWrapper.Factory.newInstance()));
	}
}
