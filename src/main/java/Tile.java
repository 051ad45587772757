import javax.microedition.lcdui.Graphics;

/**
 * One grid cell, drawn by kind. The target flag only changes how FLOOR (outlined) and CRATE
 * (hollow with a cross) are drawn.
 */
class Tile {
	static final int KIND_FLOOR = 0;
	static final int KIND_PLAYER = 1;
	static final int KIND_WALL = 2;
	static final int KIND_CRATE = 3;
	static final int KIND_SPACE = 4;
	static final int KIND_PINK_CRATE = 5;

	int kind;

	boolean target;

	Tile(int kind) {
		this.kind = kind;
		this.target = false;
	}

	/**
	 * The argument is ignored, so this always builds a target floor tile.
	 */
	Tile(boolean target) {
		this.target = true;
		this.kind = KIND_FLOOR;
	}

	public void paint(int x, int y, int size, int xOffset, int yOffset, Graphics g, int facing) {
		// The cell keeps a 2-pixel margin. For example, size 20 gives len 16, with px = xOffset +
		// x*20 + 2.
		int len = size - 4;
		int px = xOffset + x * size + 2;
		int py = yOffset + y * size + 2;

		g.setColor(255, 200, 0);
		// Every kind is painted over this orange base. SPACE and non-target FLOOR show only the
		// base.
		g.fillRect(px - 1, py - 1, len + 3, len + 3);
		switch (kind) {
		case KIND_FLOOR:
			if (target) {
				g.setColor(100, 0, 0);
				g.drawRect(px, py, len, len);
				g.drawRect(px + 2, py + 2, len - 4, len - 4);
			}
			break;
		case KIND_PLAYER:
			g.drawImage(JokoSoko.smileyImages[facing], px + 1, py + 1,
					Graphics.TOP | Graphics.LEFT);
			break;
		case KIND_WALL:
			g.setColor(0, 160, 0);
			g.fillRect(px - 1, py - 1, len + 3, len + 3);
			g.setColor(0, 240, 0);
			g.drawLine(px, py - 1, px + len + 1, py - 1);
			g.drawLine(px - 2, py - 2, px - 2, py + len + 2);
			g.setColor(0, 0, 0);
			g.drawLine(px + len + 2, py - 2, px + len + 2, py + len + 2);
			g.drawLine(px - 2, py + len + 2, px + len + 2, py + len + 2);
			break;
		case KIND_CRATE:
			g.setColor(170, 170, 200);
			if (target) {
				g.drawRect(px, py, len, len);
				g.drawLine(px + 1, py + 1, px + len, py + len);
				g.drawLine(px + 1, py + len - 1, px + len - 1, py + 1);
			} else {
				g.fillRect(px - 1, py - 1, len + 2, len + 2);
				g.setColor(200, 200, 240);
				g.drawLine(px - 1, py - 1, px + len + 1, py - 1);
				g.drawLine(px - 1, py - 1, px - 1, py + len + 1);

				g.setColor(70, 70, 100);
				g.drawLine(px + len + 1, py - 1, px + len + 1, py + len
						+ 1);
				g.drawLine(px - 1, py + len + 1, px + len + 1, py + len
						+ 1);
			}

			break;
		case KIND_SPACE:

			break;
		case KIND_PINK_CRATE:
			g.setColor(255, 155, 255);
			// Unlike the other kinds, the pink crate fill covers the whole cell, margins included.
			g.fillRect(px - 2, py - 2, size, size);
			g.setColor(255, 204, 255);

			g.drawLine(px - 1, py - 1, px + len + 2, py - 1);
			g.drawLine(px - 1, py - 1, px - 1, py + len + 1);
			g.setColor(155, 100, 155);
			g.drawLine(px + len + 1, py - 1, px + len + 1, py + len + 1);
			g.drawLine(px - 1, py + len + 1, px + len + 1, py + len + 1);
			break;
		}
	}
}
