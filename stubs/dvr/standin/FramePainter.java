// Stand-in for a DVR camera: paints the pictures the stand-in DVR sends (no fonts needed).
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * A 320x240 picture for a channel: a colour per channel, "CH n" (n = ch + 1) big at the top and
 * the text lines ('\n' between them) below, drawn with a built-in 5x7 pixel font.
 */
public class FramePainter {

	public static final int WIDTH = 320, HEIGHT = 240;

	private static final String CHARS = "0123456789:-./ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/** 5 columns per glyph, 2 hex digits each, bit 0 = top row. */
	private static final String GLYPHS =
			"3E5149453E" + "00427F4000" + "4261514946" + "2141454B31" + "1814127F10"
			+ "2745454539" + "3C4A494930" + "0171090503" + "3649494936" + "064949291E"
			+ "0036360000" + "0808080808" + "0060600000" + "2010080402"
			+ "7E1111117E" + "7F49494936" + "3E41414122" + "7F4141221C" + "7F49494941"
			+ "7F09090101" + "3E41415132" + "7F0808087F" + "00417F4100" + "2040413F01"
			+ "7F08142241" + "7F40404040" + "7F0204027F" + "7F0408107F" + "3E4141413E"
			+ "7F09090906" + "3E4151215E" + "7F09192946" + "4649494931" + "01017F0101"
			+ "3F4040403F" + "1F2040201F" + "7F2018207F" + "6314081463" + "0304780403"
			+ "6151494543";

	public static byte[] jpeg(int ch, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(paint(ch, text), "jpg", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** u16 width, u16 height, then RGB565 pixels, all big-endian. */
	public static byte[] rgb565(int ch, String text) {
		BufferedImage img = paint(ch, text);
		int[] px = img.getRGB(0, 0, WIDTH, HEIGHT, null, 0, WIDTH);
		ByteBuffer b = ByteBuffer.allocate(4 + px.length * 2).putShort((short) WIDTH).putShort((short) HEIGHT);
		for (int p : px)
			b.putShort((short) (((p >> 8) & 0xF800) | ((p >> 5) & 0x07E0) | ((p >> 3) & 0x001F)));
		return b.array();
	}

	/** The channel's background colour (RGB). */
	public static int color(int ch) {
		return Color.HSBtoRGB((ch * 7 % 16) / 16f, 0.7f, 0.75f) & 0xFFFFFF;
	}

	private static BufferedImage paint(int ch, String text) {
		BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(color(ch)));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.WHITE);
		drawLine(g, "CH " + (ch + 1), 16, 12, 9);
		int y = 100;
		for (String line : text.split("\n")) {
			drawLine(g, line, 16, y, 3);
			y += 26;
		}
		g.dispose();
		return img;
	}

	private static void drawLine(Graphics2D g, String s, int x, int y, int scale) {
		for (char c : s.toUpperCase().toCharArray()) {
			int i = CHARS.indexOf(c);
			for (int col = 0; i >= 0 && col < 5; col++) {
				int bits = Integer.parseInt(GLYPHS.substring(i * 10 + col * 2, i * 10 + col * 2 + 2), 16);
				for (int row = 0; row < 7; row++)
					if ((bits & (1 << row)) != 0)
						g.fillRect(x + col * scale, y + row * scale, scale, scale);
			}
			x += 6 * scale;
		}
	}
}
