/*
 * Round-trip tests for the gzip helpers in IOUtils on 10000 random bytes. The helpers are tested
 * in memory, with an output-stream source decompressed to a file, and through main, which takes no
 * arguments and is expected to write a .gz next to a fixed XML path.
 */
package cat.gencat.justicia.doc.util;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit creates a new instance for each test, so each test gets its own random data.
	 */
	private final byte[] dades = TestUtils.randomData(10000);

	@Test
	public void comprimeixIDescomprimeixEnMemoria() throws IOException {
		byte[] gz = IOUtils.compressGzipFile(new ByteArrayInputStream(dades));
		assertArrayEquals(dades, IOUtils.decompressGzipFile(new ByteArrayInputStream(gz)));
	}

	@Test
	public void comprimeixUnStreamIDescomprimeixAFitxer() throws IOException {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		in.write(dades);
		// This overload takes and returns a ByteArrayOutputStream, so the compressed bytes are
		// read back with toByteArray.
		ByteArrayOutputStream gz = IOUtils.compressGzipFile(in);
		File out = new File(tmp.getRoot(), "out.bin");
		IOUtils.decompressGzipFile(new ByteArrayInputStream(gz.toByteArray()), out.getPath());
		assertArrayEquals(dades, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void mainComprimeixElFitxerFix() throws IOException {
		File arrel = new File("D:");
		File xml = new File("D:/Work/2015-05-20-T103432/TRA_signatura_0f4241802a42a4.xml");
		try {
			// main reads a fixed path, so the input is written there first, and the finally block
			// removes that tree whether or not the check passes.
			FileUtils.writeByteArrayToFile(xml, dades);
			IOUtils.main(new String[0]);
			try (FileInputStream gz = new FileInputStream("D:/Work/2015-05-20-T103432/TRA_signatura_0f4241802a42a4.gz")) {
				assertArrayEquals(dades, IOUtils.decompressGzipFile(gz));
			}
		} finally {
			FileUtils.deleteDirectory(arrel);
		}
	}
}
