/*
 * Tests Conv's binary PPM reader and converter against one 2x2 image built in memory.
 * Conv.parsePPM must return each pixel's colour, ignore bytes after the last pixel, and throw
 * IOException on a truncated body or a non-P6 header. Conv.main, given an input and an output
 * path, must write a PNG that ImageIO reads back with the same pixels.
 */
package cat.gencat.justicia.doc.util;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 2x2 image: red, green / blue, white. */
	private static byte[] ppm(String magic) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header gives the magic, width 2, height 2 and a maximum sample value of 255, each
		// followed by a newline.
		out.write((magic + "\n2 2\n255\n").getBytes("US-ASCII"));
		// The body holds 2*2 pixels times 3 samples, so 12 bytes in rows, left to right.
		out.write(new byte[] { (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255 });
		return out.toByteArray();
	}

	private static void assertPixels(BufferedImage image) {
		assertEquals(2, image.getWidth());
		assertEquals(2, image.getHeight());
		// The mask drops the top byte that getRGB fills with alpha, so only the colour is
		// compared.
		assertEquals(0xFF0000, image.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0x00FF00, image.getRGB(1, 0) & 0xFFFFFF);
		assertEquals(0x0000FF, image.getRGB(0, 1) & 0xFFFFFF);
		assertEquals(0xFFFFFF, image.getRGB(1, 1) & 0xFFFFFF);
	}

	@Test
	public void parsePPMLlegeixElsPixels() throws IOException {
		assertPixels(Conv.parsePPM(new ByteArrayInputStream(ppm("P6"))));
	}

	@Test
	public void parsePPMIgnoraElsBytesDespresDelDarrerPixel() throws IOException {
		byte[] dades = ppm("P6");
		// copyOf pads the array with three zero bytes, one extra pixel's worth of data.
		byte[] amb = Arrays.copyOf(dades, dades.length + 3);
		assertPixels(Conv.parsePPM(new ByteArrayInputStream(amb)));
	}

	/**
	 * The stream is one byte short (11 of 12 body bytes), and the timeout also fails the test if
	 * the parser waits instead of throwing.
	 */
	@Test(expected = IOException.class, timeout = 5000)
	public void parsePPMRefusaDadesTallades() throws IOException {
		byte[] dades = ppm("P6");
		Conv.parsePPM(new ByteArrayInputStream(Arrays.copyOf(dades, dades.length - 1)));
	}

	@Test(expected = IOException.class)
	public void parsePPMRefusaAltresFormats() throws IOException {
		Conv.parsePPM(new ByteArrayInputStream(ppm("P3")));
	}

	@Test
	public void mainConverteixAPng() throws IOException {
		File in = tmp.newFile("in.ppm");
		// The output file is not created beforehand, so main has to create it.
		File out = new File(tmp.getRoot(), "out.png");
		Files.write(in.toPath(), ppm("P6"));
		Conv.main(new String[] { in.getPath(), out.getPath() });
		assertPixels(ImageIO.read(out));
	}
}
