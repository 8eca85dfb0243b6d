/*
 * Gzip helpers that move data through a fixed 4 KiB buffer. One decompressor returns the inflated
 * bytes and another streams them into a named file. Two compressors produce gzip bytes, one from
 * an input stream and one from an in-memory buffer. The main method compresses one hard-coded file
 * as a manual run.
 */
package cat.gencat.justicia.doc.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class IOUtils {

	/**
	 * The default buffer size ({@value}) to use
	 */
	public static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

	public static void main(String[] args) throws IOException {
		InputStream is = new FileInputStream("D:/Work/2015-05-20-T103432/TRA_signatura_0f4241802a42a4.xml");
		byte[] res = compressGzipFile(is);
		FileOutputStream os = new FileOutputStream("D:/Work/2015-05-20-T103432/TRA_signatura_0f4241802a42a4.gz");
		os.write(res);
		os.close();
	}

	public static byte[] decompressGzipFile(InputStream instream) throws IOException {
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		ByteArrayOutputStream outstream = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
		int len;
		GZIPInputStream gis = new GZIPInputStream(instream);
		try {
			while ((len = gis.read(buffer)) != -1) {
				outstream.write(buffer, 0, len);
			}
		} finally {
			// Closing the gzip stream also closes the caller's input stream.
			gis.close();
		}
		return outstream.toByteArray();
	}

	public static void decompressGzipFile(InputStream gzipFile, String newFile) throws IOException {

		FileOutputStream fos = null;
		GZIPInputStream gis = null;
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		int len;
		try {
			// The gzip header is read when the stream is constructed, so invalid input fails
			// before the output file is created.
			gis = new GZIPInputStream(gzipFile);
			fos = new FileOutputStream(newFile);
			while ((len = gis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
		} finally {
			if (gis != null) {
				gis.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}

	public static byte[] compressGzipFile(InputStream instream) throws IOException {
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		ByteArrayOutputStream outstream = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
		GZIPOutputStream gzipOS = new GZIPOutputStream(outstream);
		int len;
		while ((len = instream.read(buffer)) != -1) {
			gzipOS.write(buffer, 0, len);
		}
		// finish writes the gzip trailer without closing the byte stream; without it the returned
		// array would be truncated. The input stream is left open for the caller.
		gzipOS.finish();
		return outstream.toByteArray();
	}


	public static ByteArrayOutputStream compressGzipFile(ByteArrayOutputStream instream) throws IOException {
		ByteArrayOutputStream outstream = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
		GZIPOutputStream gzipOS = new GZIPOutputStream(outstream, DEFAULT_BUFFER_SIZE);
		instream.writeTo(gzipOS);
		gzipOS.finish();
		return outstream;
	}
}
