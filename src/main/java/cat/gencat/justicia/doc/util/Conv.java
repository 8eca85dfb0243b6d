/*
 * Converts a binary P6 PPM image to PNG. parsePPM checks the two-byte magic and reads width,
 * height and maximum value as whitespace-separated decimal tokens. decode255 then fills an RGB
 * BufferedImage from the raw bytes, and main writes that image with ImageIO. Every reader consumes
 * the same stream, so the header must be read in this order before the pixels.
 */
package cat.gencat.justicia.doc.util;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class Conv {
 
    public static void main(String[] args) {
        String in = "heat.ppm";
        String out = "heat.png";
        if (args != null && args.length>1) {
            in = args[0];
            out = args[1];
        }
        try {
            File file = new File(in);
            BufferedImage image;
            try (InputStream is = new FileInputStream(file)) {
                image = parsePPM(is);
            }
            ImageIO.write(image, "png", new File(out));
            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
 
    public static BufferedImage parsePPM(InputStream in) throws IOException {
    	
        String type = getType(in);
        if (!"P6".equals(type))
            throw new IOException("can only read P6 files");
        // Each getNumber call also consumes the whitespace byte after its token, so after the
        // third call the stream sits at the first pixel byte.
        int w = getNumber(in);
        int h = getNumber(in);
        int up = getNumber(in);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        decode255(in, w, h, up, image.getRaster());
        return image;
    }
 
    private static void decode255(InputStream in , int width, int height, int up, WritableRaster r) throws IOException {
       
        int[] rgb = new int[3];
        int cnt = 0;
        int val ;
        while (cnt < width * height * 3 && (val = in.read()) > -1) {
        	
            // Every third byte completes a pixel, and pixel np = cnt/3 maps to column np%width,
            // row np/width; with width 4, cnt 14 gives pixel 4 at (0,1).
            rgb[cnt % 3] = val;
            
            if (cnt % 3 == 2) {
                int np = cnt / 3;
                r.setPixel(np % width, np / width, rgb);
            }
            cnt++;
            
        }
        if (cnt < width * height * 3)
            throw new IOException("unexpected end of PPM data");
       
       
    }
 
    private static int getNumber(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder(64);
        // Starting as whitespace means leading whitespace is skipped; 0 is returned if the stream
        // ends before a token is terminated.
        char lastLetter = '\n';
        int val;
        while ((val = in.read()) > -1) {
            char letter = (char) val;
            if (!Character.isWhitespace(letter))
                sb.append(letter);
            else if (!Character.isWhitespace(lastLetter))
                return Integer.parseInt(sb.toString());
            lastLetter = letter;
        }
        return 0;
    }
 
    private static String getType(InputStream in) throws IOException {
        return "" + ((char) in.read()) + ((char) in.read());
       
    }
}
