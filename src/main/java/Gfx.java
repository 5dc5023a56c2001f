/*
 * Graphics and resource helper shared by every mode: the sprite table and images read from the
 * jar (/sprites.txt, /img/<id>.png), sprite drawing through target, text in two system fonts with
 * word-wrapped blocks, translucent fills, a sine table and a small particle pool. Everything is
 * static and set up by the class initialiser, so the other classes can read the table while they
 * initialise.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

public class Gfx
{
	/**
	 * Sprite rows: [id][0 image id, 1 x, 2 y, 3 w, 4 h, 5 anchorX, 6 anchorY]. A sprite drawn at
	 * (x, y) puts its region's top-left at (x - anchorX, y - anchorY).
	 */
	public static short[][] spriteInfo;
	/** Loaded images, [imageId][variant]; a slot stays null until the image is first needed. */
	public static Image[][] images;
	/** Line height of font 0 (bold, titles) and font 1 (plain, body text). */
	public static byte[] fontHeights;
	/** Baseline offset from the line top, per font. */
	public static byte[] fontTop;
	/** Added to y by callers for centred text: fontHeight / 2 + 1 - fontTop. */
	public static byte[] fontBase;
	/** 16384 * sin(2 * pi * i / 512); 640 entries so that cosine can be read at 128 + angle. */
	public static int[] sinTable;
	/** Where drawSprite draws; the canvas sets it to the screen's Graphics every paint. */
	public static Graphics target;
	/** Wrapped lines of the last text block; callers set it to null to force a new layout. */
	public static String[] textLines;
	/** Number of lines of the last laid-out text block. */
	public static int lineCount;
	/** Set by callers before a load; finishLoading and flushLoad clear it. */
	public static boolean loading;
	/** Written by DartGame next to loading; nothing reads it. */
	public static boolean fillRight;
	/** Sets the colour of the current target from an ARGB value (the alpha is dropped). */
	public static DirectGraphics directGraphics = new DirectGraphics()
	{
		public void setARGBColor(int argb)
		{
			if (target == null)
				return;
			if (boundTarget != target)
			{
				boundTarget = target;
				boundDirect = DirectUtils.getDirectGraphics(target);
			}
			boundDirect.setARGBColor(argb);
		}
	};

	private static Graphics boundTarget;
	private static DirectGraphics boundDirect;

	/** Image sizes from the data file, used when an image file is missing. */
	private static short[] imageWidths;
	private static short[] imageHeights;
	/** Image ids of the current load list, and the palette per variant set by setCell. */
	private static short[] requested;
	private static byte[][] cellPalettes;
	/** Palettes the loaded variants were made with, [imageId][variant] (-1 = original). */
	private static byte[][] loadedPalettes;

	private static Font[] fonts;
	private static int[] fallbackCharWidths = { 7, 6 };

	/** Layout key of textLines (a copy of the ids, compared by content). */
	private static short[] layoutIds;
	private static int layoutWidth;
	private static int layoutFont;

	/** Translucent 32x32 tiles by ARGB colour, for fillAlphaRect. */
	private static java.util.Hashtable alphaTiles = new java.util.Hashtable();

	private static final int PARTICLES = 128;
	private static int[] particleX = new int[PARTICLES];
	private static int[] particleY = new int[PARTICLES];
	private static byte[] particleVX = new byte[PARTICLES];
	private static byte[] particleVY = new byte[PARTICLES];
	private static byte[] particleW = new byte[PARTICLES];
	private static byte[] particleH = new byte[PARTICLES];
	private static int[] particleLife = new int[PARTICLES];
	private static int[] particleColor = new int[PARTICLES];

	static
	{
		loadTable();
		sinTable = new int[640];
		for (int i = 0; i < 640; i++)
			sinTable[i] = (int) Math.floor(16384.0 * Math.sin(2.0 * Math.PI * i / 512.0) + 0.5);
		fontHeights = new byte[] { 14, 12 };
		fontTop = new byte[] { 11, 9 };
		fontBase = new byte[2];
		try
		{
			fonts = new Font[] { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
			byte[] heights = new byte[2];
			byte[] tops = new byte[2];
			for (int f = 0; f < 2; f++)
			{
				heights[f] = (byte) fonts[f].getHeight();
				tops[f] = (byte) fonts[f].getBaselinePosition();
			}
			fontHeights = heights;
			fontTop = tops;
		}
		catch (Throwable t)
		{
			// Font metrics need a running device (not there in unit tests): keep the fallbacks.
			fonts = null;
		}
		for (int f = 0; f < 2; f++)
			fontBase[f] = (byte) (fontHeights[f] / 2 + 1 - fontTop[f]);
	}

	/** Reads /sprites.txt into spriteInfo and the image size tables. */
	private static void loadTable()
	{
		String text = "";
		try
		{
			InputStream in = Gfx.class.getResourceAsStream("/sprites.txt");
			if (in != null)
			{
				StringBuffer sb = new StringBuffer();
				int c;
				while ((c = in.read()) != -1)
					sb.append((char) c);
				in.close();
				text = sb.toString();
			}
		}
		catch (Exception e)
		{
		}
		short[] def = { 0, 0, 0, 16, 16, 0, 0 };
		int rows = 243;
		int maxImage = 81;
		// First pass: sizes; second pass: contents.
		for (int pass = 0; pass < 2; pass++)
		{
			if (pass == 1)
			{
				spriteInfo = new short[rows][];
				imageWidths = new short[maxImage + 1];
				imageHeights = new short[maxImage + 1];
			}
			int pos = 0;
			while (pos < text.length())
			{
				int end = text.indexOf('\n', pos);
				if (end < 0)
					end = text.length();
				String[] t = split(text.substring(pos, end));
				pos = end + 1;
				if (t.length == 0 || t[0].startsWith("#"))
					continue;
				if (t[0].equals("rows"))
				{
					rows = Math.max(rows, Integer.parseInt(t[1]));
				} else
				if (t[0].equals("img"))
				{
					int id = Integer.parseInt(t[1]);
					if (pass == 0)
						maxImage = Math.max(maxImage, id);
					else
					{
						imageWidths[id] = (short) Integer.parseInt(t[2]);
						imageHeights[id] = (short) Integer.parseInt(t[3]);
					}
				} else
				if (t[0].equals("spr") || t[0].equals("def"))
				{
					int first = t[0].equals("spr") ? 2 : 1;
					short[] row = new short[7];
					for (int k = 0; k < 7; k++)
						row[k] = (short) Integer.parseInt(t[first + k]);
					if (t[0].equals("def"))
						def = row;
					else
					if (pass == 0)
					{
						rows = Math.max(rows, Integer.parseInt(t[1]) + 1);
						maxImage = Math.max(maxImage, row[0]);
					} else
					{
						spriteInfo[Integer.parseInt(t[1])] = row;
					}
				}
			}
		}
		for (int i = 0; i < rows; i++)
			if (spriteInfo[i] == null)
			{
				spriteInfo[i] = new short[7];
				System.arraycopy(def, 0, spriteInfo[i], 0, 7);
			}
		images = new Image[maxImage + 1][];
		loadedPalettes = new byte[maxImage + 1][];
		cellPalettes = new byte[maxImage + 1][];
	}

	/** Splits a line at spaces and tabs. */
	private static String[] split(String line)
	{
		String[] parts = new String[16];
		int n = 0;
		int i = 0;
		int len = line.length();
		while (i < len && n < parts.length)
		{
			while (i < len && line.charAt(i) <= ' ')
				i++;
			int start = i;
			while (i < len && line.charAt(i) > ' ')
				i++;
			if (i > start)
				parts[n++] = line.substring(start, i);
		}
		String[] out = new String[n];
		System.arraycopy(parts, 0, out, 0, n);
		return out;
	}

	/** Draws sprite id through target; variant picks a palette copy, transform is 0 or TRANS_MIRROR (2). */
	public static void drawSprite(int id, int x, int y, int variant, int transform)
	{
		if (target == null || id < 0 || id >= spriteInfo.length)
			return;
		short[] row = spriteInfo[id];
		Image im = image(row[0], variant);
		if (im == null)
			return;
		int sx = Math.max(0, row[1]);
		int sy = Math.max(0, row[2]);
		int w = Math.min(row[3], im.getWidth() - sx);
		int h = Math.min(row[4], im.getHeight() - sy);
		if (w <= 0 || h <= 0)
			return;
		target.drawRegion(im, sx, sy, w, h, transform, x - row[5], y - row[6], Graphics.TOP | Graphics.LEFT);
	}

	/** Draws s in font 0 or 1 at (x, y) by the MIDP anchor bits, white over a dark shadow. */
	public static void drawText(Graphics g, int font, String s, int x, int y, int anchor)
	{
		if (s == null || s.length() == 0)
			return;
		if ((anchor & Graphics.HCENTER) != 0)
			x -= stringWidth(font, s) / 2;
		else
		if ((anchor & Graphics.RIGHT) != 0)
			x -= stringWidth(font, s);
		if ((anchor & Graphics.VCENTER) != 0)
			y -= fontHeights[font] / 2;
		else
		if ((anchor & Graphics.BASELINE) != 0)
			y -= fontTop[font];
		else
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= fontHeights[font];
		int color = g.getColor();
		Font oldFont = g.getFont();
		if (fonts != null)
			g.setFont(fonts[font]);
		g.setColor(0x101010);
		g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFFFFFF);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		g.setFont(oldFont);
		g.setColor(color);
	}

	public static int stringWidth(int font, String s)
	{
		if (s == null)
			return 0;
		if (fonts == null)
			return s.length() * fallbackCharWidths[font];
		return fonts[font].stringWidth(s);
	}

	/**
	 * Draws the texts Main.strings[textIds[i]], each a paragraph word-wrapped to width, line i at
	 * (x, y + i * lineStep) by anchor. At most maxChars characters are shown (typewriter effect).
	 * Text id 1 is an empty spacer line.
	 */
	public static void drawTextBlock(Graphics g, short[] textIds, int x, int y, int width, int font, int lineStep, int anchor, int maxChars)
	{
		layout(textIds, width, font);
		int left = maxChars;
		for (int i = 0; i < textLines.length && left > 0; i++)
		{
			String line = textLines[i];
			if (line.length() > left)
				line = line.substring(0, left);
			left -= line.length();
			drawText(g, font, line, x, y + i * lineStep, anchor);
		}
	}

	/** Lays out a text block as drawTextBlock would, without drawing; returns its line count. */
	public static int prepareTextBlock(short[] textIds, int width, int font, int flags)
	{
		layout(textIds, width, font);
		return lineCount;
	}

	/** Fills textLines and lineCount unless they already hold this layout. */
	private static void layout(short[] textIds, int width, int font)
	{
		if (textLines != null && sameIds(layoutIds, textIds) && layoutWidth == width && layoutFont == font)
			return;
		java.util.Vector lines = new java.util.Vector();
		for (int p = 0; textIds != null && p < textIds.length; p++)
		{
			String s = textIds[p] == 1 || textIds[p] < 0 || textIds[p] >= Main.strings.length ? null : Main.strings[textIds[p]];
			if (s == null || s.length() == 0)
			{
				lines.addElement("");
				continue;
			}
			int start = 0;
			while (start <= s.length())
			{
				int nl = s.indexOf('\n', start);
				if (nl < 0)
					nl = s.length();
				wrap(s.substring(start, nl), width, font, lines);
				start = nl + 1;
			}
		}
		textLines = new String[lines.size()];
		lines.copyInto(textLines);
		lineCount = textLines.length;
		layoutIds = textIds == null ? null : new short[textIds.length];
		if (textIds != null)
			System.arraycopy(textIds, 0, layoutIds, 0, textIds.length);
		layoutWidth = width;
		layoutFont = font;
	}

	private static boolean sameIds(short[] a, short[] b)
	{
		if (a == null || b == null)
			return a == b;
		if (a.length != b.length)
			return false;
		for (int i = 0; i < a.length; i++)
			if (a[i] != b[i])
				return false;
		return true;
	}

	/** Greedy word wrap of one paragraph; words wider than width are split by characters. */
	private static void wrap(String s, int width, int font, java.util.Vector lines)
	{
		if (s.length() == 0)
		{
			lines.addElement("");
			return;
		}
		String line = "";
		int i = 0;
		while (i < s.length())
		{
			int sp = s.indexOf(' ', i);
			if (sp < 0)
				sp = s.length();
			String word = s.substring(i, sp);
			i = sp + 1;
			String tried = line.length() == 0 ? word : line + " " + word;
			if (stringWidth(font, tried) <= width)
			{
				line = tried;
				continue;
			}
			if (line.length() > 0)
				lines.addElement(line);
			line = word;
			while (line.length() > 1 && stringWidth(font, line) > width)
			{
				int n = line.length() - 1;
				while (n > 1 && stringWidth(font, line.substring(0, n)) > width)
					n--;
				lines.addElement(line.substring(0, n));
				line = line.substring(n);
			}
		}
		lines.addElement(line);
	}

	/**
	 * Fills a rectangle with an ARGB colour (alpha 255 = opaque fillRect, 0 = nothing). The
	 * translucent case tiles a cached 32x32 image of that colour: MicroEmulator's drawRGB stores
	 * pixels without blending, while drawImage blends.
	 */
	public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb)
	{
		int alpha = argb >>> 24;
		if (w <= 0 || h <= 0 || alpha == 0)
			return;
		if (alpha == 255)
		{
			int color = g.getColor();
			g.setColor(argb & 0xFFFFFF);
			g.fillRect(x, y, w, h);
			g.setColor(color);
			return;
		}
		Integer key = new Integer(argb);
		Image tile = (Image) alphaTiles.get(key);
		if (tile == null)
		{
			int[] pixels = new int[32 * 32];
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = argb;
			tile = Image.createRGBImage(pixels, 32, 32, true);
			alphaTiles.put(key, tile);
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += 32)
			for (int tx = x; tx < x + w; tx += 32)
				g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** Opaque black panel; style is always 0. */
	public static void drawPanel(Graphics g, int style, int x, int y, int w, int h)
	{
		int color = g.getColor();
		g.setColor(0);
		g.fillRect(x, y, w, h);
		g.setColor(color);
	}

	/** count faint vertical stripes, spacing apart, across the band y..y+h, drifting right with the frame counter. */
	public static void drawStripes(Graphics g, int y, int h, int rgb, int count, int spacing)
	{
		if (spacing <= 0)
			return;
		int offset = Main.ms_iFrame % spacing;
		for (int i = -1; i < count; i++)
			fillAlphaRect(g, offset + i * spacing, y, spacing / 2, h, 0x40000000 | (rgb & 0xFFFFFF));
	}

	/** A line thickness pixels wide in the current colour. */
	public static void drawRay(Graphics g, int x0, int y0, int x1, int y1, int thickness)
	{
		boolean flat = Math.abs(x1 - x0) >= Math.abs(y1 - y0);
		for (int i = 0; i < thickness; i++)
		{
			int d = i - thickness / 2;
			if (flat)
				g.drawLine(x0, y0 + d, x1, y1 + d);
			else
				g.drawLine(x0 + d, y0, x1 + d, y1);
		}
	}

	/** Mixes two RGB colours: t 0 gives rgbA, 256 gives rgbB. */
	public static int blendColor(int rgbA, int rgbB, int t)
	{
		if (t < 0)
			t = 0;
		if (t > 256)
			t = 256;
		int out = 0;
		for (int shift = 0; shift <= 16; shift += 8)
		{
			int a = rgbA >> shift & 0xFF;
			int b = rgbB >> shift & 0xFF;
			out |= (a + (b - a) * t / 256) << shift;
		}
		return out;
	}

	/** Nearest-neighbour copy of src at w x h, as ARGB pixels. */
	public static int[] scaleImage(Image src, int w, int h)
	{
		int sw = src.getWidth();
		int sh = src.getHeight();
		int[] in = new int[sw * sh];
		src.getRGB(in, 0, sw, 0, 0, sw, sh);
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				out[y * w + x] = in[(y * sh / h) * sw + x * sw / w];
		return out;
	}

	/** Starts a particle moving vx, vy per step for life steps; dropped when the pool is full. */
	public static void spawnParticle(int x, int y, byte vx, byte vy, byte w, byte h, byte life, int rgb)
	{
		for (int i = 0; i < PARTICLES; i++)
			if (particleLife[i] <= 0)
			{
				particleX[i] = x;
				particleY[i] = y;
				particleVX[i] = vx;
				particleVY[i] = vy;
				particleW[i] = w;
				particleH[i] = h;
				particleLife[i] = life;
				particleColor[i] = rgb;
				return;
			}
	}

	/** Moves every live particle by steps and draws it as a filled rectangle. */
	public static void drawParticles(Graphics g, int steps)
	{
		int color = g.getColor();
		for (int i = 0; i < PARTICLES; i++)
		{
			if (particleLife[i] <= 0)
				continue;
			particleX[i] += particleVX[i] * steps;
			particleY[i] += particleVY[i] * steps;
			particleLife[i] -= steps;
			if (particleLife[i] <= 0)
				continue;
			g.setColor(particleColor[i]);
			g.fillRect(particleX[i], particleY[i], particleW[i], particleH[i]);
		}
		g.setColor(color);
	}

	/** Sets the load list (entries < 0 are skipped) and forgets the palettes of the previous one. */
	public static void requestImages(short[] imageIds)
	{
		requested = imageIds;
		for (int i = 0; i < cellPalettes.length; i++)
			cellPalettes[i] = null;
	}

	/** Palette per variant of one image in the load list (-1 = original colours). */
	public static void setCell(int imageId, byte[] paletteVariants)
	{
		if (imageId >= 0 && imageId < cellPalettes.length)
			cellPalettes[imageId] = paletteVariants;
	}

	/** Loads every image of the load list with its variants, then clears loading. */
	public static void finishLoading()
	{
		for (int i = 0; requested != null && i < requested.length; i++)
		{
			int id = requested[i];
			if (id < 0 || id >= images.length)
				continue;
			byte[] pal = cellPalettes[id];
			if (pal == null)
				pal = new byte[] { -1 };
			if (images[id] == null || !samePalettes(loadedPalettes[id], pal))
				makeVariants(id, pal);
		}
		loading = false;
	}

	public static void flushLoad()
	{
		loading = false;
	}

	/** The image's original colours, loaded when first asked for. */
	public static Image getImage(int imageId)
	{
		return image(imageId, 0);
	}

	/** images[id][variant], loading the image on demand; an unknown variant gives variant 0. */
	private static Image image(int id, int variant)
	{
		if (id < 0 || id >= images.length)
			return null;
		if (images[id] == null)
			makeVariants(id, new byte[] { -1 });
		Image[] v = images[id];
		return v[variant >= 0 && variant < v.length ? variant : 0];
	}

	private static boolean samePalettes(byte[] a, byte[] b)
	{
		if (a == null || a.length != b.length)
			return false;
		for (int i = 0; i < a.length; i++)
			if (a[i] != b[i])
				return false;
		return true;
	}

	/** Fills images[id] with one image per palette entry; images are never freed. */
	private static void makeVariants(int id, byte[] pal)
	{
		Image base = null;
		if (images[id] != null && loadedPalettes[id] != null)
			for (int k = 0; k < loadedPalettes[id].length; k++)
				if (loadedPalettes[id][k] == -1)
					base = images[id][k];
		if (base == null)
			base = readImage(id);
		Image[] v = new Image[Math.max(1, pal.length)];
		for (int k = 0; k < v.length; k++)
			v[k] = k < pal.length && pal[k] >= 0 ? tint(base, pal[k]) : base;
		images[id] = v;
		byte[] used = new byte[v.length];
		for (int k = 0; k < v.length; k++)
			used[k] = k < pal.length ? pal[k] : -1;
		loadedPalettes[id] = used;
	}

	/** /img/<id>.png, or a flat translucent stand-in of the table's size when that is missing. */
	private static Image readImage(int id)
	{
		try
		{
			InputStream in = Gfx.class.getResourceAsStream("/img/" + id + ".png");
			if (in != null)
			{
				Image im = Image.createImage(in);
				in.close();
				return im;
			}
		}
		catch (Exception e)
		{
		}
		int w = imageWidths[id] > 0 ? imageWidths[id] : 16;
		int h = imageHeights[id] > 0 ? imageHeights[id] : 16;
		for (int i = 0; i < spriteInfo.length; i++)
			if (spriteInfo[i][0] == id)
			{
				w = Math.max(w, spriteInfo[i][1] + spriteInfo[i][3]);
				h = Math.max(h, spriteInfo[i][2] + spriteInfo[i][4]);
			}
		int[] argb = new int[w * h];
		for (int i = 0; i < argb.length; i++)
			argb[i] = 0x80808080;
		return Image.createRGBImage(argb, w, h, true);
	}

	/** A copy of base with its colour channels rotated by palette number, so each palette looks different. */
	private static Image tint(Image base, int palette)
	{
		int w = base.getWidth();
		int h = base.getHeight();
		int[] argb = new int[w * h];
		base.getRGB(argb, 0, w, 0, 0, w, h);
		for (int i = 0; i < argb.length; i++)
		{
			int p = argb[i];
			int r = p >> 16 & 0xFF;
			int gr = p >> 8 & 0xFF;
			int b = p & 0xFF;
			switch (palette % 3)
			{
			case 0:
				p = p & 0xFF000000 | b << 16 | r << 8 | gr;
				break;
			case 1:
				p = p & 0xFF000000 | gr << 16 | b << 8 | r;
				break;
			default:
				p = p & 0xFF000000 | (255 - r) << 16 | (255 - gr) << 8 | 255 - b;
				break;
			}
			argb[i] = p;
		}
		return Image.createRGBImage(argb, w, h, true);
	}
}
