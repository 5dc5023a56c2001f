/*
 * The shared on-screen list menu used by every mode: a centred column of text items (plain items
 * and two-state toggles) or the main menu's row of icons, its cursor, the confirm and
 * value-changed pulses read after update(), and its drawing.
 */
import javax.microedition.lcdui.Graphics;

public class MenuList
{
	/** Cursor, 0..count-1; callers may preselect it after setup. */
	public static int selected;
	/** Pulse: a plain item was confirmed in the last update(). */
	public static boolean confirmed;
	/** Pulse: the cursor item's toggle value changed in the last update(). */
	public static boolean changed;
	/** Toggle values: item i shows the text entries[i][values[i]]. */
	public static int[] values = new int[0];
	/** Reveal count passed to draw by DartGame.drawMenu. */
	public static int revealCount = -1;
	/** Half the height of the panel around the rows, and the full panel height (2 * offsetY). */
	public static int offsetY;
	public static int height;
	/** Optional title drawn above the first row. */
	public static String title;
	/** The items given to setup, or the icon labels of the icon row. */
	public static short[][] entries;
	/** First visible row when there are more items than visible rows. */
	public static int scroll;
	/** Sprite ids of the main menu icons. */
	public static short[] itemIcons;
	/** True once setupIcons has built the main menu; setup clears it. */
	public static boolean menuBuilt;
	public static boolean showArrows;
	/** The cursor wraps from the last item to the first and back. */
	public static boolean wrapAround;
	public static boolean locked;

	private static int count;
	private static int posX;
	private static int posY;
	private static int pitch;
	private static int visible;
	private static int font = 1;
	/** True for the main menu's horizontal icon row. */
	private static boolean iconRow;
	/** Size of the highlight box behind the selected icon. */
	private static int iconBox;

	public static void setValue(int i, int v)
	{
		if ((i >= 0) && (i < values.length))
		{
			values[i] = v;
		}
	}

	/**
	 * Builds a text list: items[i] holds one text id (plain item) or two (toggle); x is the centre,
	 * y the baseline of the first row, rowPitch the distance between rows, count the items used,
	 * visibleRows how many rows show at once, font the text font; wrap makes the
	 * cursor wrap.
	 */
	public static void setup(short[][] items, int x, int y, int rowPitch, int unused5, int count, int visibleRows, int unused8, int font, int unused10, int unused11, int unused12, boolean wrap)
	{
		entries = items;
		MenuList.count = Math.min(count, items.length);
		posX = x;
		posY = y;
		pitch = rowPitch;
		visible = visibleRows > 0 ? visibleRows : MenuList.count;
		MenuList.font = font;
		wrapAround = wrap;
		iconRow = false;
		menuBuilt = false;
		selected = 0;
		scroll = 0;
		confirmed = false;
		changed = false;
		title = null;
		values = new int[items.length];
		int rows = Math.min(MenuList.count, visible);
		if (rows < 1)
		{
			rows = 1;
		}
		offsetY = (pitch * (rows - 1) + Gfx.fontHeights[font]) / 2 + pitch / 2;
		height = 2 * offsetY;
	}

	/**
	 * Builds the main menu's row of icons: icons are sprite ids, labels the text ids shown under
	 * the selected icon; centred at x, on y, pitch pixels apart. labelFont is the font of the labels
	 * and boxSize the size of the highlight box.
	 */
	public static void setupIcons(short[] icons, short[] labels, int x, int y, int pitch, int unused6, int labelFont, int unused8, int unused9, int boxSize)
	{
		itemIcons = icons;
		entries = new short[labels.length][];
		for (int i = 0; i < labels.length; i++)
		{
			entries[i] = new short[] { labels[i] };
		}
		count = Math.min(icons.length, labels.length);
		posX = x;
		posY = y;
		MenuList.pitch = pitch;
		visible = count;
		iconBox = boxSize;
		font = labelFont;
		iconRow = true;
		values = new int[count];
		title = null;
		scroll = 0;
		confirmed = false;
		changed = false;
		// The cursor stays on the item last chosen when the menu is rebuilt.
		if ((selected < 0) || (selected >= count))
		{
			selected = 0;
		}
		offsetY = boxSize / 2;
		height = boxSize;
		menuBuilt = true;
	}

	/**
	 * Reads the keys once per frame: up/down (left/right in the icon row) move the cursor,
	 * left/right and confirm step a toggle (changed), confirm on a plain item sets confirmed.
	 * Key 5 is left to the caller. Both pulses are cleared first.
	 */
	public static void update()
	{
		confirmed = false;
		changed = false;
		if (count <= 0)
		{
			return;
		}
		boolean prev;
		boolean next;
		if (iconRow)
		{
			prev = Main.checkInput(2, true) || Main.checkInput(0, true);
			next = Main.checkInput(3, true) || Main.checkInput(1, true);
		}
		else
		{
			prev = Main.checkInput(0, true);
			next = Main.checkInput(1, true);
		}
		if (prev)
		{
			moveCursor(-1);
			return;
		}
		if (next)
		{
			moveCursor(1);
			return;
		}
		boolean toggle = !iconRow && (entries[selected] != null) && (entries[selected].length > 1);
		if (toggle)
		{
			int n = entries[selected].length;
			if (Main.checkInput(2, true))
			{
				values[selected] = (values[selected] + n - 1) % n;
				changed = true;
				return;
			}
			if (Main.checkInput(3, true) || Main.checkInput(4, true))
			{
				values[selected] = (values[selected] + 1) % n;
				changed = true;
			}
			return;
		}
		if (Main.checkInput(4, true))
		{
			confirmed = true;
		}
	}

	private static void moveCursor(int step)
	{
		int s = selected + step;
		if (s < 0)
		{
			s = wrapAround || iconRow ? count - 1 : 0;
		}
		else if (s >= count)
		{
			s = wrapAround || iconRow ? 0 : count - 1;
		}
		selected = s;
	}

	/** Draws the list; n is how many items are revealed (-1 all, 0 none). */
	public static void draw(Graphics g, int n)
	{
		if (count <= 0)
		{
			return;
		}
		if (iconRow)
		{
			drawIcons(g, n);
			return;
		}
		if ((n < 0) || (n > count))
		{
			n = count;
		}
		// Keeps the cursor inside the visible window.
		if (selected < scroll)
		{
			scroll = selected;
		}
		if (selected >= scroll + visible)
		{
			scroll = selected - visible + 1;
		}
		if (scroll > count - visible)
		{
			scroll = Math.max(0, count - visible);
		}
		if (title != null)
		{
			Gfx.drawText(g, 0, title, posX, posY - pitch, 65);
		}
		int last = Math.min(count, scroll + visible);
		for (int i = scroll; (i < last) && (i < n); i++)
		{
			int y = posY + (i - scroll) * pitch;
			short[] item = entries[i];
			if (item == null)
			{
				continue;
			}
			int v = values[i];
			if ((v < 0) || (v >= item.length))
			{
				v = 0;
			}
			if (i == selected)
			{
				paintCursor(g, y - Gfx.fontTop[font] + Gfx.fontHeights[font] / 2);
			}
			String s = Main.strings[item[v]];
			Gfx.drawText(g, font, s, posX, y, 65);
			if ((i == selected) && (item.length > 1))
			{
				// Toggle arrows either side of the value.
				int half = Gfx.stringWidth(font, s) / 2 + 6;
				int cy = y - Gfx.fontTop[font] + Gfx.fontHeights[font] / 2;
				g.setColor(0xFFFFFF);
				g.fillTriangle(posX - half - 5, cy, posX - half, cy - 4, posX - half, cy + 4);
				g.fillTriangle(posX + half + 5, cy, posX + half, cy - 4, posX + half, cy + 4);
			}
		}
		if (showArrows && (count > visible))
		{
			g.setColor(0xFFFFFF);
			int top = posY - Gfx.fontTop[font] - 4;
			int bottom = posY + (visible - 1) * pitch - Gfx.fontTop[font] + Gfx.fontHeights[font] + 4;
			if (scroll > 0)
			{
				g.fillTriangle(posX, top - 5, posX - 5, top, posX + 5, top);
			}
			if (scroll + visible < count)
			{
				g.fillTriangle(posX, bottom + 5, posX - 5, bottom, posX + 5, bottom);
			}
		}
	}

	/** The icon row: every icon, the selected one boxed and its label under the row. */
	private static void drawIcons(Graphics g, int n)
	{
		int x0 = posX - (count - 1) * pitch / 2;
		if (n != 0)
		{
			int x = x0 + selected * pitch;
			g.setColor(0x003DFF);
			g.fillRect(x - iconBox / 2, posY - iconBox / 2, iconBox, iconBox);
			g.setColor(0x00D4FF);
			g.drawRect(x - iconBox / 2, posY - iconBox / 2, iconBox - 1, iconBox - 1);
		}
		for (int i = 0; i < count; i++)
		{
			Gfx.drawSprite(itemIcons[i], x0 + i * pitch, posY, 0, 0);
		}
		if (n != 0)
		{
			Gfx.drawText(g, font, Main.strings[entries[selected][0]], posX, posY + iconBox / 2 + 2, 17);
		}
	}

	/** Paints the highlight bar across the screen, centred on y. */
	public static void paintCursor(Graphics g, int y)
	{
		int h = Gfx.fontHeights[font] + 4;
		int top = y - h / 2;
		g.setColor(0x003DFF);
		g.fillRect(0, top, 320, h);
		g.setColor(0x00D4FF);
		g.fillRect(0, top - 1, 320, 1);
		g.fillRect(0, top + h, 320, 1);
	}
}
