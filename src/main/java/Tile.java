import javax.microedition.lcdui.Graphics;

/**
 * One grid cell, drawn by kind. The selected flag only changes how FLOOR (outlined) and CRATE
 * (hollow with a cross) are drawn.
 */
class Tile {
	static final int KIND_FLOOR = 0;
	static final int KIND_IMAGE = 1;
	static final int KIND_WALL = 2;
	static final int KIND_CRATE = 3;
	static final int KIND_SPACE = 4;
	static final int KIND_TARGET = 5;

	int kind;

	boolean selected;

	Tile(int kind) {
		this.kind = kind;
		this.selected = false;
	}

	/**
	 * The argument is ignored, so this always builds a selected floor tile.
	 */
	Tile(boolean selected) {
		this.selected = true;
		this.kind = KIND_FLOOR;
	}

	public void paint(int x, int y, int size, int xOffset, int yOffset, Graphics IoModule ,int hero) {
		// The cell keeps a 2-pixel margin. For example, size 20 gives len 16, with px = xOffset +
		// x*20 + 2.
		int len = size - 4;
		int px = xOffset + x * size + 2;
		int py = yOffset + y * size + 2;

		IoModule.setColor(255, 200, 0);
		// Every kind is painted over this orange base. SPACE and unselected FLOOR show only the
		// base.
		IoModule.fillRect(px - 1, py - 1, len + 3, len + 3);
		switch (kind) {
		case KIND_FLOOR:
			if (selected) {
				IoModule.setColor(100, 0, 0);
				IoModule.drawRect(px, py, len, len);
				IoModule.drawRect(px + 2, py + 2, len - 4, len - 4);
			}
			break;
		case KIND_IMAGE:
			// anchor 20 = TOP | LEFT
			IoModule.drawImage(JokoSoko.smileyImages[hero], px + 1, py + 1,
					20);
			break;
		case KIND_WALL:
			IoModule.setColor(0, 160, 0);
			IoModule.fillRect(px - 1, py - 1, len + 3, len + 3);
			IoModule.setColor(0, 240, 0);
			IoModule.drawLine(px, py - 1, px + len + 1, py - 1);
			IoModule.drawLine(px - 2, py - 2, px - 2, py + len + 2);
			IoModule.setColor(0, 0, 0);
			IoModule.drawLine(px + len + 2, py - 2, px + len + 2, py + len + 2);
			IoModule.drawLine(px - 2, py + len + 2, px + len + 2, py + len + 2);
			break;
		case KIND_CRATE:
			IoModule.setColor(170, 170, 200);
			if (selected) {
				IoModule.drawRect(px, py, len, len);
				IoModule.drawLine(px + 1, py + 1, px + len, py + len);
				IoModule.drawLine(px + 1, py + len - 1, px + len - 1, py + 1);
			} else {
				IoModule.fillRect(px - 1, py - 1, len + 2, len + 2);
				IoModule.setColor(200, 200, 240);
				IoModule.drawLine(px - 1, py - 1, px + len + 1, py - 1);
				IoModule.drawLine(px - 1, py - 1, px - 1, py + len + 1);

				IoModule.setColor(70, 70, 100);
				IoModule.drawLine(px + len + 1, py - 1, px + len + 1, py + len
						+ 1);
				IoModule.drawLine(px - 1, py + len + 1, px + len + 1, py + len
						+ 1);
			}

			break;
		case KIND_SPACE:

			break;
		case KIND_TARGET:
			IoModule.setColor(255, 155, 255);
			// Unlike the other kinds, the target fill covers the whole cell, margins included.
			IoModule.fillRect(px - 2, py - 2, size, size);
			IoModule.setColor(255, 204, 255);

			IoModule.drawLine(px - 1, py - 1, px + len + 2, py - 1);
			IoModule.drawLine(px - 1, py - 1, px - 1, py + len + 1);
			IoModule.setColor(155, 100, 155);
			IoModule.drawLine(px + len + 1, py - 1, px + len + 1, py + len + 1);
			IoModule.drawLine(px - 1, py + len + 1, px + len + 1, py + len + 1);
			break;
		}
	}
}
