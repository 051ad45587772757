/*
 * A J2ME game canvas for a box-pushing puzzle on a 10 by 8 grid of Tile cells. loadLevel fills the
 * grid from hard-coded layouts for levels 1 to 10. keyPressed moves the player and pushes boxes by
 * rewriting cell kinds, then calls checkWin and repaints. checkWin counts marked cells that hold
 * kind 3; on a win it stores a better move count in a record store and hands the screen to a form
 * owned by the JokoSoko object. paint draws through an off-screen buffer. The canvas also receives
 * progress events from a shared static DataDownloader and shows alerts chosen by loadState;
 * wrapText and decodeUtf8 are static text helpers.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * One instance is the listener of the static netClient, registered in the constructor, so download
 * events are routed to onProgress here.
 */
public class SokobanCanvas extends GameCanvas implements Runnable, CommandListener, ProgressListener {
	SoundPlayer stepSound;
	SoundPlayer winSound;
	SoundPlayer pushSound;
	/**
	 * Alert and label texts; onProgress picks among the download, sending, receiving and failure
	 * messages according to loadState.
	 */
	static final String maintenanceMsg = "论坛正在维护中，暂时不能发言！";
	static final String downloadPromptMsg = "游戏需要下载10K左右场景数据，这需要30秒左右。正在连接网络，请稍候...";
	static final String disconnectMsg = "正在断开网络.";
	static final String downloadProgressLabel = "下载进度：";
	static final String downloadDoneMsg = "下载完成，保存数据！";
	static final String connectFailedMsg = "连接失败，请重试！";
	static final String deleteSceneLabel = "删除已下载场景";
	static final String storageFullMsg = "存储器满，下载失败，请清理存储器文件后重试！";
	static final String[] postLabels = {"作者名字：", "发言内容："};
	static final String readLabel = "读取";
	static final String forumName = "江湖论坛";
	static final String[] forumMenuItems = {"论坛告示", "游戏论坛", "发表言论", "论坛精华"};
	static final String backLabel = "返回";
	static final String sendLabel = "发送";
	static final String nextPageLabel = "下一页";
	static final String prevPageLabel = "上一页";
	static final String fillInFullMsg = "请将内容填写完整！";
	static final String noticeTitle = "注意";
	static final String sendingMsg = "正在发送消息...";
	static final String sentMsg = "消息发送成功！";
	static final String receivingMsg = "正在接收数据...";
	/**
	 * Static, so every SokobanCanvas shares one downloader; the listener it reports to is
	 * whichever instance's constructor ran last.
	 */
	static DataDownloader netClient = new DataDownloader();
	/**
	 * Selects which messages onProgress shows; one of the four state constants below, set outside
	 * this class.
	 */
	static byte loadState;
	static final byte stateDownloading = 0;
	static final byte stateReading = 1;
	static final byte stateSending = 2;
	static final byte stateReceiving = 3;
	public static final byte modeOn = 1;
	public static final byte modeOff = 0;
	/**
	 * Passed to every Tile.paint call. keyPressed sets it to 0..7: one of two values per
	 * direction, chosen by toggle.
	 */
	private int facing;
	static final int dirNone = 0;
	static final int dirLeft = 1;
	static final int dirRight = 2;
	static final int dirUp = 3;
	static final int dirDown = 4;
	static final int dirWait = 5;
	static final int dirPush = 6;
	static final int dirCancel = 7;
	/**
	 * Flipped after each handled key in play, so repeated moves alternate between the two facing
	 * values of a direction.
	 */
	private boolean toggle;
	/**
	 * Grid is 10 columns by 8 rows; loadLevel's wall ring tests x == 9 and y == 7, which are these
	 * sizes minus one.
	 */
	private final int boardCols = 10;
	private final int boardRows = 8;
	/**
	 * Board size in pixels: 17 * 10 = 170 wide, 17 * 8 = 136 high.
	 */
	private int boardPixelW;
	private int boardPixelH;
	private int screenW;
	private int screenH;
	private int cellSize;
	private int counter;
	private int cellInset;
	private int tick;
	private int spareI;
	private int frameCount;
	private int levelCount;
	/**
	 * Column and row of the player. keyPressed indexes neighbours from here, so they must always
	 * name the cell whose kind is 1.
	 */
	private int playerX;
	private int playerY;
	private int curX;
	private int curY;
	/**
	 * Indexed [column][row], the reverse of the usual row-major order; every loop here uses
	 * cells[x][y].
	 */
	private Tile[][] cells;
	/**
	 * Number of marked cells that must hold kind 3 for checkWin to declare a win; in every layout
	 * it equals both the number of Tile(3) cells and the number of Tile(true) cells.
	 */
	private int targetCount;
	/**
	 * 0 while playing; checkWin sets 1 on a win, and keyPressed ignores movement keys unless it is
	 * 0. loadLevel resets it to 0.
	 */
	int gameState;
	/**
	 * 1-based level number. checkWin uses level - 1 to index JokoSoko.bestSteps and level itself
	 * as the record id.
	 */
	int level;
	/**
	 * Incremented by checkWin once per handled key, whether or not anything moved.
	 */
	public int moveCount;
	private boolean levelLoaded;
	private String winMessage;
	private JokoSoko game;
	boolean soundOn;
	boolean paused;
	/**
	 * Draws into bufferImage; paint composes the whole frame here before copying it to the screen
	 * in one drawImage.
	 */
	private Graphics backGraphics;
	private Image bufferImage;
	private Image backgroundImage;
	/**
	 * Pixel origin of cell (0,0): 3 across and 46 down for the fixed 176 by 208 layout.
	 */
	private int boardOffsetX;
	private int boardOffsetY;
	private Display display;

	public void commandAction(Command command, Displayable displayable) {
	}

	public void run() {
	}

	/**
	 * Only prepares resources and layout; loadLevel must run before the first paint, because
	 * drawBoard calls paint on every cell and the cells array starts out empty.
	 */
	SokobanCanvas(JokoSoko game) {
		// Passing false keeps key events flowing to keyPressed, which drives all movement here.
		super(false);
		this.setFullScreenMode(true);
		// Makes this canvas the target of all DataDownloader callbacks; see onProgress.
		netClient.setListener(this);
		this.facing = 3;
		this.toggle = true;
		if (this.stepSound == null) {
			this.stepSound = new SoundPlayer("/s1.wav", 0);
		}

		if (this.winSound == null) {
			this.winSound = new SoundPlayer("/s2.wav", 0);
		}

		if (this.pushSound == null) {
			this.pushSound = new SoundPlayer("/s3.wav", 0);
		}

		try {
			this.backgroundImage = Image.createImage("/background.png");
		} catch (IOException e) {
		}

		this.game = game;
		this.paused = false;
		this.soundOn = true;
		// Layout uses this fixed 176 by 208 size rather than the canvas's reported size, so the
		// buffer and the offsets below do not follow the real screen size.
		this.screenW = 176;
		this.screenH = 208;
		this.bufferImage = Image.createImage(this.screenW, this.screenH);
		this.backGraphics = this.bufferImage.getGraphics();
		this.cellSize = 17;
		System.out.println("cellWidth = " + this.cellSize);
		// With cellSize 17 this gives 136; the next line gives 170.
		this.boardPixelH = this.cellSize * boardRows;
		this.boardPixelW = this.cellSize * boardCols;
		this.cellInset = this.cellSize - 2;
		this.cells = new Tile[boardCols][boardRows];
		// (176 - 170) / 2 = 3, which centres the board horizontally.
		this.boardOffsetX = (this.screenW - this.boardPixelW) / 2;
		// (208 - 136) / 2 + 10 = 46, which puts the board 10 pixels below the vertical centre.
		this.boardOffsetY = (this.screenH - this.boardPixelH) / 2 + 10;
	}

	/**
	 * Rebuilds every cell with a new Tile and resets state to play, so a restart is just another
	 * call with the same number. Any number other than 1 to 10 matches no case: the ring is
	 * rebuilt, but interior cells, player position and targetCount keep their previous values.
	 */
	public void loadLevel(int levelNumber) {
		this.gameState = 0;
		this.levelLoaded = true;
		this.level = levelNumber;
		this.moveCount = 0;

		// curX and curY are fields, not locals; after the loops they hold boardCols and boardRows,
		// and checkWin reuses them the same way.
		for(this.curY = 0; this.curY < boardRows; ++this.curY) {
			for(this.curX = 0; this.curX < boardCols; ++this.curX) {
				// the outer ring of the board is always wall
				if (this.curX == 0 || this.curY == 0 || this.curX == 9 || this.curY == 7) {
					this.cells[this.curX][this.curY] = new Tile(2);
					continue;
				}

				// Each case assigns playerX, playerY and targetCount again on every interior cell;
				// the values are constant, so the result is the same as assigning them once.
				switch(levelNumber) {
					case 1:
						this.playerX = 1;
						this.playerY = 3;
						this.targetCount = 1;
						if (this.curX == this.playerX && this.curY == this.playerY) {
							this.cells[this.curX][this.curY] = new Tile(1);
							continue;
						} else if (this.curX == 5 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(3);
							continue;
						} else if (this.curX == 2 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(true);
							continue;
						} else if (this.curX != 2 || this.curY != 3) {
							if (this.curX != 3 || this.curY != 1) {
								if (this.curX != 3 || this.curY != 3) {
									if (this.curX != 3 || this.curY != 4) {
										if (this.curX != 6 || this.curY != 1) {
											if (this.curX != 6 || this.curY != 2) {
												if (this.curX != 6 || this.curY != 3) {
													if (this.curX == 5 && this.curY == 5) {
														this.cells[this.curX][this.curY] = new Tile(2);
													} else if (this.curX == 5 && this.curY == 6) {
														this.cells[this.curX][this.curY] = new Tile(2);
													} else {
														this.cells[this.curX][this.curY] = new Tile(0);
													}
													continue;
												}
											}
										}
									}
								}
							}
						}

						// Only the six cells that failed the nested tests get here; continue, not
						// break, ends case 1.
						this.cells[this.curX][this.curY] = new Tile(2);
						continue;
					case 2:
						this.playerX = 1;
						this.playerY = 3;
						this.targetCount = 2;
						if (this.curX == this.playerX && this.curY == this.playerY) {
							this.cells[this.curX][this.curY] = new Tile(1);
							continue;
						} else if (this.curX == 4 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(3);
							continue;
						} else if (this.curX == 5 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(3);
							continue;
						} else if (this.curX == 7 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(true);
							continue;
						} else if (this.curX == 7 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(true);
							continue;
						} else if (this.curX == 6 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(5);
							continue;
						} else if (this.curX != 2 || this.curY != 3) {
							if (this.curX != 3 || this.curY != 1) {
								if (this.curX != 3 || this.curY != 3) {
									if (this.curX != 3 || this.curY != 4) {
										if (this.curX == 6 && this.curY == 2) {
											this.cells[this.curX][this.curY] = new Tile(2);
										} else if (this.curX == 6 && this.curY == 3) {
											this.cells[this.curX][this.curY] = new Tile(2);
										} else if (this.curX == 6 && this.curY == 5) {
											this.cells[this.curX][this.curY] = new Tile(2);
										} else if (this.curX == 6 && this.curY == 6) {
											this.cells[this.curX][this.curY] = new Tile(2);
										} else {
											this.cells[this.curX][this.curY] = new Tile(0);
										}
										continue;
									}
								}
							}
						}

						// Level 2 walls are thus (2,3), (3,1), (3,3), (3,4) from here and (6,2),
						// (6,3), (6,5), (6,6) from the inner branch.
						this.cells[this.curX][this.curY] = new Tile(2);
						break;
					// Levels 3 to 10 use a flat chain: the first matching branch wins, so a
					// coordinate listed twice keeps the kind from its first match.
					case 3:
						this.playerX = 2;
						this.playerY = 4;
						this.targetCount = 3;
						if (this.curX == this.playerX && this.curY == this.playerY) {
							this.cells[this.curX][this.curY] = new Tile(1);
						} else if (this.curX == 4 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 4 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 4 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 6 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 6 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 6 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 1 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 2 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 2 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 3 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 5 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 5 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 5 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 5 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 7 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else {
							this.cells[this.curX][this.curY] = new Tile(0);
						}
						break;
					case 4:
						this.playerX = 2;
						this.playerY = 3;
						this.targetCount = 3;
						if (this.curX == this.playerX && this.curY == this.playerY) {
							this.cells[this.curX][this.curY] = new Tile(1);
						} else if (this.curX == 2 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 2 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 7 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 2 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 6 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 8 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 1 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(5);
						} else if (this.curX == 3 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(5);
						} else if (this.curX == 4 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(5);
						} else if (this.curX == 5 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(5);
						} else if (this.curX == 7 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(5);
						} else if (this.curX == 2 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 1 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 2 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 2 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 5 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 6 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 5 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 6 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 8 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 8 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else {
							this.cells[this.curX][this.curY] = new Tile(0);
						}
						break;
					case 5:
						this.playerX = 3;
						this.playerY = 5;
						this.targetCount = 3;
						if (this.curX == this.playerX && this.curY == this.playerY) {
							this.cells[this.curX][this.curY] = new Tile(1);
						} else if (this.curX == 3 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 5 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 7 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 5 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 6 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 6 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 1 || this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(5);
						} else if (this.curX == 4 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(5);
						} else if (this.curX == 2 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 2 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 4 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 4 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 6 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 6 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 7 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 7 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 7 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 8 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 8 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else {
							this.cells[this.curX][this.curY] = new Tile(0);
						}
						break;
					case 6:
						this.playerX = 5;
						this.playerY = 5;
						this.targetCount = 3;
						if (this.curX == this.playerX && this.curY == this.playerY) {
							this.cells[this.curX][this.curY] = new Tile(1);
						} else if (this.curX == 2 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 3 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 5 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 5 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(5);
						} else if (this.curX == 5 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(5);
						} else if (this.curX == 6 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(5);
						} else if (this.curX == 6 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(5);
						} else if (this.curX == 7 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(5);
						} else if (this.curX == 1 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 8 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 5 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 2 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 1 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 8 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 5 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 1 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 8 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 4 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 4 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 4 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 1 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 2 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 7 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 8 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else {
							this.cells[this.curX][this.curY] = new Tile(0);
						}
						break;
					case 7:
						this.playerX = 1;
						this.playerY = 4;
						this.targetCount = 4;
						if (this.curX == this.playerX && this.curY == this.playerY) {
							this.cells[this.curX][this.curY] = new Tile(1);
						} else if (this.curX == 2 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 4 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 6 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 7 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 2 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 2 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 3 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 3 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 2 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(5);
						} else if (this.curX == 1 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 1 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 1 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 1 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 3 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 4 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 5 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 4 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 4 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 4 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 7 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 8 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 8 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 8 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 8 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else {
							this.cells[this.curX][this.curY] = new Tile(0);
						}
						break;
					case 8:
						this.playerX = 8;
						this.playerY = 2;
						this.targetCount = 3;
						if (this.curX == this.playerX && this.curY == this.playerY) {
							this.cells[this.curX][this.curY] = new Tile(1);
						} else if (this.curX == 3 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 4 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 6 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 2 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 2 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 2 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 7 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(5);
						} else if (this.curX == 5 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(5);
						} else if (this.curX == 4 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(5);
						} else if (this.curX == 1 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 1 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 1 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 1 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 2 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 2 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 2 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 3 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 3 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 3 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 4 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 4 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 5 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 5 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 5 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 6 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 6 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 7 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 8 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 8 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 8 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 8 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else {
							this.cells[this.curX][this.curY] = new Tile(0);
						}
						break;
					case 9:
						this.playerX = 1;
						this.playerY = 2;
						this.targetCount = 5;
						if (this.curX == this.playerX && this.curY == this.playerY) {
							this.cells[this.curX][this.curY] = new Tile(1);
						} else if (this.curX == 2 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 4 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 5 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 6 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 7 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 1 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 2 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 3 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 5 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 6 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 5 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 1 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 2 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 3 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 4 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 6 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 7 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 1 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 2 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 3 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 7 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 8 && this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else {
							this.cells[this.curX][this.curY] = new Tile(0);
						}
						break;
					case 10:
						this.playerX = 7;
						this.playerY = 2;
						this.targetCount = 5;
						if (this.curX == this.playerX && this.curY == this.playerY) {
							this.cells[this.curX][this.curY] = new Tile(1);
						} else if (this.curX == 2 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 5 && this.curY == 2) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 2 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 4 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 6 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(3);
						} else if (this.curX == 7 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 7 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 3 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 3 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curX == 3 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(true);
						} else if (this.curY == 6) {
							this.cells[this.curX][this.curY] = new Tile(5);
						} else if (this.curX == 1 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 2 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 3 && this.curY == 1) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 4 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 5 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 6 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 6 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 7 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 8 && this.curY == 3) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 8 && this.curY == 4) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else if (this.curX == 8 && this.curY == 5) {
							this.cells[this.curX][this.curY] = new Tile(2);
						} else {
							this.cells[this.curX][this.curY] = new Tile(0);
						}
				}
			}
		}

		// Asks for a redraw of the rebuilt board.
		this.repaint();
	}

	/**
	 * Counts cells that have the target flag and hold kind 3. When that count equals the level's
	 * targetCount, the level is won. It reuses curX and curY as loop counters, the same fields
	 * loadLevel uses.
	 */
	private void checkWin() {
		// Runs before the count, so the winning key press is included in the stored move count.
		++this.moveCount;
		int placed = 0;

		for(this.curY = 0; this.curY < boardRows; ++this.curY) {
			for(this.curX = 0; this.curX < boardCols; ++this.curX) {
				if (this.cells[this.curX][this.curY].target && this.cells[this.curX][this.curY].kind == 3) {
					++placed;
				}
			}
		}

		// Example: level 3 has targetCount 3, so three marked cells holding kind 3 win it. Fewer
		// does nothing, and the method returns with moveCount already raised.
		if (placed == this.targetCount) {
			this.repaint();
			// Forces the final board to be drawn before the sleep, so the last push can be seen.
			this.serviceRepaints();

			try {
				// Blocks the calling thread for 800 ms; keyPressed calls this, so input stalls
				// during that pause.
				Thread.sleep(800L);
			} catch (InterruptedException e) {
			}

			// Stops further movement: keyPressed handles moves only when gameState is 0.
			this.gameState = 1;
			// Only a strictly smaller count is saved; an equal count leaves the record untouched.
			if (this.moveCount < JokoSoko.bestSteps[this.level - 1]) {
				JokoSoko.bestSteps[this.level - 1] = this.moveCount;
				RecordStore store = null;

				try {
					// false means the store is only opened if it already exists; every open
					// failure is ignored.
					store = RecordStore.openRecordStore("高分榜", false);
				} catch (RecordStoreFullException e) {
				} catch (RecordStoreNotFoundException e) {
				} catch (RecordStoreException e) {
				}

				// Only the first 2 bytes of this array are written below, so encodeScore must
				// return at least two bytes.
				byte[] record = JokoSoko.encodeScore(this.moveCount);

				try {
					// Record id equals the level number, so the store holds one record per level
					// starting at id 1.
					store.setRecord(this.level, record, 0, 2);
				} catch (RecordStoreFullException e) {
				} catch (RecordStoreException e) {
				}

				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
				}

				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
				}

				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}

			this.winMessage = "恭喜你！\n 你玩到了第 " + this.level + "个难度！\n 你只用了 " + this.moveCount + " 步就搞定了！\n 想挑战下一难度吗？\n 按右软件（确定）得到下一关的通行证。\n 资费标准：1元/条。 ";
			if (this.level == 10) {
				this.winMessage = this.winMessage + "\n.游戏结束.";
			}

			this.winMessage = " 恭喜你！\n 你只用了 " + this.moveCount + " 步就搞定了！\n 想挑战下一难度吗？\n 按右软键（继续）可发送短信\n 得到下一关的通行证。\n 短信资费标准：1元/条。 ";
			if (this.level == 10) {
				this.winMessage = this.winMessage + "\n.游戏结束.";
			}

			// Hands the screen to the submit form. Removing item 0 before appending keeps the win
			// text from piling up when the form already held one item from an earlier win.
			this.game.currentScreen = this.game.submitForm;
			if (this.game.submitForm.size() > 0) {
				this.game.submitForm.delete(0);
			}

			this.game.submitForm.append(this.winMessage);
			// Level 10 offers only the back command; lower levels also get the continue command.
			if (this.level == 10) {
				this.game.submitForm.addCommand(this.game.backCommand);
			} else {
				this.game.submitForm.addCommand(this.game.continueCommand);
				this.game.submitForm.addCommand(this.game.backCommand);
			}

			if (this.soundOn) {
				this.winSound.playPlayer(false);
			}

			this.game.submitForm.setTitle(" 挑战第 " + this.level + " 关成功！");
			// Switches the display to the form; this canvas stays hidden until something sets it
			// current again.
			JokoSoko.display.setCurrent(this.game.submitForm);
		}

	}

	/**
	 * Background, board and counters go into the buffer, which is then copied centred.
	 */
	public void paint(Graphics graphics) {
		// The background is drawn centred and the buffer is never cleared, so anything it does not
		// cover keeps pixels from earlier frames.
		this.backGraphics.drawImage(this.backgroundImage, (this.screenW - this.backgroundImage.getWidth()) / 2, (this.screenH - this.backgroundImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		this.drawBoard(this.backGraphics);
		this.backGraphics.setColor(255, 200, 0);
		this.backGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// Level number right-aligned 4 pixels from the right edge; the move count below it starts
		// at x = 47, both 15 pixels above the bottom.
		this.backGraphics.drawString(String.valueOf(this.level), this.screenW - 4, this.screenH - 15, Graphics.TOP | Graphics.RIGHT);
		this.backGraphics.drawString(String.valueOf(this.moveCount), 47, this.screenH - 15, Graphics.TOP | Graphics.LEFT);
		// The buffer is the same 176 by 208 size as the layout, so both offsets work out to 0.
		graphics.drawImage(this.bufferImage, (this.screenW - this.bufferImage.getWidth()) / 2, (this.screenH - this.bufferImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Grid lines first, then each cell paints over its own square, so cells decide what shows
	 * inside the lines.
	 */
	public void drawBoard(Graphics graphics) {
		graphics.setColor(170, 170, 220);

		// grid lines
		for (int col = 1; col < boardCols; ++col) {
			// Vertical line for column col at x = 3 + col * 17, for example x = 20 for col 1. Each
			// line stops 5 pixels short of the board's lower edge, at y = 46 + 136 - 5 = 177.
			graphics.drawLine(this.boardOffsetX + col * this.cellSize, this.boardOffsetY, this.boardOffsetX + col * this.cellSize, this.boardOffsetY + this.boardPixelH - 5);
		}

		for (int row = 1; row < boardRows; ++row) {
			// Horizontal lines likewise stop at x = 3 + 170 - 5 = 168 instead of reaching the
			// right edge.
			graphics.drawLine(this.boardOffsetX, this.boardOffsetY + row * this.cellSize, this.boardOffsetX + this.boardPixelW - 5, this.boardOffsetY + row * this.cellSize);
		}

		for (int row = 0; row < boardRows; ++row) {
			for (int col = 0; col < boardCols; ++col) {
				// Each cell receives its grid position, cell size and board origin, plus the
				// current facing.
				this.cells[col][row].paint(col, row, this.cellSize, this.boardOffsetX, this.boardOffsetY, graphics, this.facing);
			}
		}

	}

	/**
	 * All moves follow one pattern: a kind-0 neighbour is stepped into. A kind 3 or kind 5
	 * neighbour is pushed one cell further only if the cell beyond it is kind 0. Anything else
	 * blocks the move, though facing still changes and checkWin still counts the key.
	 */
	protected void keyPressed(int keyCode) {
		// These two key codes leave the board and show the main menu without touching game state.
		if (keyCode != -6 && keyCode != -7) {
			// After a win gameState is 1, so movement keys are ignored until loadLevel runs again.
			if (this.gameState == 0) {
				// A key maps to one game action, so at most one of the two chains moves the player.
				if (this.getGameAction(keyCode) == Canvas.RIGHT) {
					// The direction fixes the pair of facing values, and toggle picks one: 1 on
					// one press, 5 on the next.
					this.facing = 5;
					if (this.toggle) {
						this.facing = 1;
					}

					// Indexing x + 1 and later x + 2 cannot go out of range: the kind-2 ring is
					// never rewritten and blocks before any index leaves 0..9. For example, with
					// the player at x = 7 and a box at x = 8, the test reads x = 9, which is the
					// ring.
					if (this.cells[this.playerX + 1][this.playerY].kind == 0) {
						this.cells[this.playerX + 1][this.playerY].kind = 1;
						this.cells[this.playerX][this.playerY].kind = 0;
						++this.playerX;
						if (this.soundOn) {
							this.stepSound.playPlayer(false);
						}
					} else if (this.cells[this.playerX + 1][this.playerY].kind == 3 || this.cells[this.playerX + 1][this.playerY].kind == 5) {
						if (this.cells[this.playerX + 2][this.playerY].kind == 0) {
							if (this.soundOn) {
								this.pushSound.playPlayer(false);
							}

							// Only kind is copied between cells. A cell's target flag stays
							// where it is, so marked cells keep their mark as boxes and the player
							// pass over them.
							if (this.cells[this.playerX + 1][this.playerY].kind == 3) {
								this.cells[this.playerX + 2][this.playerY].kind = 3;
							} else if (this.cells[this.playerX + 1][this.playerY].kind == 5) {
								this.cells[this.playerX + 2][this.playerY].kind = 5;
							}

							// The old box cell becomes the player cell and the old player cell
							// becomes kind 0, so exactly one cell keeps kind 1.
							this.cells[this.playerX + 1][this.playerY].kind = 1;
							// Clearing the old cell must come after the new cell is written;
							// playerX moves only after both.
							this.cells[this.playerX][this.playerY].kind = 0;
							++this.playerX;
						}
					}
				} else if (this.getGameAction(keyCode) == Canvas.LEFT) {
					// Left uses facing 6 or 2 and mirrors the right branch with x - 1 and x - 2.
					this.facing = 6;
					if (this.toggle) {
						this.facing = 2;
					}

					if (this.cells[this.playerX - 1][this.playerY].kind == 0) {
						this.cells[this.playerX - 1][this.playerY].kind = 1;
						this.cells[this.playerX][this.playerY].kind = 0;
						--this.playerX;
						if (this.soundOn) {
							this.stepSound.playPlayer(false);
						}
					} else if (this.cells[this.playerX - 1][this.playerY].kind == 3 || this.cells[this.playerX - 1][this.playerY].kind == 5) {
						if (this.cells[this.playerX - 2][this.playerY].kind == 0) {
							if (this.soundOn) {
								this.pushSound.playPlayer(false);
							}

							if (this.cells[this.playerX - 1][this.playerY].kind == 3) {
								this.cells[this.playerX - 2][this.playerY].kind = 3;
							} else if (this.cells[this.playerX - 1][this.playerY].kind == 5) {
								this.cells[this.playerX - 2][this.playerY].kind = 5;
							}

							this.cells[this.playerX - 1][this.playerY].kind = 1;
							this.cells[this.playerX][this.playerY].kind = 0;
							--this.playerX;
						}
					}
				}

				// Up uses facing 4 or 0 and moves along rows, so y - 1 and y - 2 stay within 0..7
				// for the same ring reason.
				if (this.getGameAction(keyCode) == Canvas.UP) {
					this.facing = 4;
					if (this.toggle) {
						this.facing = 0;
					}

					if (this.cells[this.playerX][this.playerY - 1].kind == 0) {
						this.cells[this.playerX][this.playerY - 1].kind = 1;
						this.cells[this.playerX][this.playerY].kind = 0;
						--this.playerY;
						if (this.soundOn) {
							this.stepSound.playPlayer(false);
						}
					} else if (this.cells[this.playerX][this.playerY - 1].kind == 3 || this.cells[this.playerX][this.playerY - 1].kind == 5) {
						if (this.cells[this.playerX][this.playerY - 2].kind == 0) {
							if (this.soundOn) {
								this.pushSound.playPlayer(false);
							}

							if (this.cells[this.playerX][this.playerY - 1].kind == 3) {
								this.cells[this.playerX][this.playerY - 2].kind = 3;
							} else if (this.cells[this.playerX][this.playerY - 1].kind == 5) {
								this.cells[this.playerX][this.playerY - 2].kind = 5;
							}

							this.cells[this.playerX][this.playerY - 1].kind = 1;
							this.cells[this.playerX][this.playerY].kind = 0;
							--this.playerY;
						}
					}
				} else if (this.getGameAction(keyCode) == Canvas.DOWN) {
					// Down uses facing 7 or 3; 3 is also the facing set in the constructor while
					// toggle is true.
					this.facing = 7;
					if (this.toggle) {
						this.facing = 3;
					}

					if (this.cells[this.playerX][this.playerY + 1].kind == 0) {
						this.cells[this.playerX][this.playerY + 1].kind = 1;
						this.cells[this.playerX][this.playerY].kind = 0;
						++this.playerY;
						if (this.soundOn) {
							this.stepSound.playPlayer(false);
						}
					} else if (this.cells[this.playerX][this.playerY + 1].kind == 3 || this.cells[this.playerX][this.playerY + 1].kind == 5) {
						if (this.cells[this.playerX][this.playerY + 2].kind == 0) {
							if (this.soundOn) {
								this.pushSound.playPlayer(false);
							}

							if (this.cells[this.playerX][this.playerY + 1].kind == 3) {
								this.cells[this.playerX][this.playerY + 2].kind = 3;
							} else if (this.cells[this.playerX][this.playerY + 1].kind == 5) {
								this.cells[this.playerX][this.playerY + 2].kind = 5;
							}

							this.cells[this.playerX][this.playerY + 1].kind = 1;
							this.cells[this.playerX][this.playerY].kind = 0;
							++this.playerY;
						}
					}
				}

				// Called for every non-soft key while playing, before the repaint below, so the
				// win check and the move count run even when the key moved nothing.
				this.checkWin();
				this.repaint();
				// Flipped after the move, so the next key picks the other facing value.
				this.toggle = !this.toggle;
			}
		} else {
			// Reached for the two codes tested at the top, in any gameState.
			JokoSoko.display.setCurrent(this.game.mainMenu);
		}
	}

	/**
	 * Decodes UTF-8 style bytes from data[offset] onward into chars, with one-, two- and
	 * three-byte forms picked by the lead byte's bits. Decoding stops quietly at the first read
	 * past the end of data, returning what was decoded so far.
	 */
	public static String decodeUtf8(byte[] data, int offset, int length) {
		// At most one char is produced per byte, so length chars would be enough; the doubled size
		// only leaves spare room.
		char[] chars = new char[length * 2];
		int pos = 0;
		int count = 0;

		// Only the start of each sequence is checked against length. A multi-byte sequence that
		// starts inside the range is read in full even when it runs past offset + length, as long
		// as data holds those bytes.
		while (pos < length) {
			try {
				char ch;
				// Bit 0x80 clear means a single byte, used as the char directly.
				if ((data[pos + offset] & 128) != 0) {
					// With 0x80 set, bit 0x20 picks the three-byte form; if it is clear, the
					// two-byte form is used.
					if ((data[pos + offset] & 32) != 0) {
						// Example: E4 B8 AD gives (0x4<<12) + (0x38<<6) + 0x2D = 0x4000 + 0xE00 +
						// 0x2D = 0x4E2D.
						ch = (char)(((data[pos + offset] & 15) << 12) + ((data[pos + 1 + offset] & 63) << 6) + (data[pos + 2 + offset] & 63));
						pos += 3;
					} else {
						// Example: C3 A9 gives (0x03 << 6) + 0x29 = 0xC0 + 0x29 = 0xE9.
						ch = (char)(((data[pos + offset] & 31) << 6) + (data[pos + 1 + offset] & 63));
						pos += 2;
					}
				} else {
					ch = (char)data[pos + offset];
					++pos;
				}

				chars[count++] = ch;
			} catch (Exception e) {
				// An out-of-range read throws inside the try, and the loop ends here instead of
				// passing the exception on.
				break;
			}
		}

		// Only the first count chars are used, so the spare capacity never shows up in the result.
		return new String(chars, 0, count);
	}

	/**
	 * serviceRepaints waits for the pending paint to finish, so the canvas is redrawn before this
	 * returns.
	 */
	public void repaintNow() {
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * The alert text is picked by loadState: downloading, reading, sending or receiving.
	 */
	public void onProgress(int event, int value) {
		// Each event type leads to a timed alert through the JokoSoko object, and the wording
		// depends on loadState.
		switch (event) {
			case DataDownloader.TYPE_INIT:
				String message = null;
				switch (loadState) {
					case stateDownloading:
						message = downloadPromptMsg;
						break;
					case stateReading:
						message = readLabel + forumMenuItems[0] + "...";
						break;
					case stateSending:
						message = sendingMsg;
						break;
					case stateReceiving:
						message = receivingMsg;
					default:
						break;
				}

				// 600000 ms is ten minutes, so this alert stays up until a later alert from the
				// events below replaces it. If loadState is outside 0..3, message stays null.
				this.game.showTimedAlert(message, 600000);
				this.repaintNow();
				break;
			case DataDownloader.TYPE_DONE:
				switch (loadState) {
					case stateDownloading:
						this.repaintNow();
						this.game.showTimedAlert(downloadDoneMsg, 1000);
						break;
					case stateReading:
						System.out.println("script_systemMessage() ");
						// In the reading state the text the downloader received is itself shown as
						// the alert, for 2 seconds.
						this.game.showTimedAlert(netClient.getText(), 2000);
						break;
					case stateSending:
						this.game.showTimedAlert(sentMsg, 500);
						break;
					case stateReceiving:
						this.game.showTimedAlert(disconnectMsg, 500);
						// The received text goes to showPosts right after the short disconnect
						// alert.
						this.game.showPosts(netClient.getText());
				}

				this.repaintNow();
				break;
			case DataDownloader.TYPE_PROGRESS:
				// Progress percentages are shown only while downloading; the other states get no
				// progress alerts.
				if (loadState == stateDownloading) {
					this.game.showTimedAlert(downloadProgressLabel + netClient.getProgress() + "%", 1000);
				}
				break;
			// Events TYPE_ERROR and ERROR_HTTP both show the connection-failed alert for 2 seconds,
			// whatever loadState is.
			case DataDownloader.TYPE_ERROR:
			case DataDownloader.ERROR_HTTP:
				this.game.showTimedAlert(connectFailedMsg, 2000);
		}

	}

	/**
	 * Splits text into lines no wider than maxWidth, measured in the small bold system font, and
	 * also breaks at each newline, which is dropped from the output. Empty text gives an empty
	 * array.
	 */
	public static String[] wrapText(String text, int maxWidth) {
		int lineStart = 0;
		int lastBreak = 0;
		int lineWidth = 0;
		int lineCount = 0;
		Vector lines = new Vector();
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

		int index;
		for(index = 0; index < text.length(); ++index) {
			// The width includes the character just added, so the break happens on the first
			// character that would reach maxWidth.
			lineWidth += font.charWidth(text.charAt(index));
			// Example: maxWidth 10 and 4-pixel characters "abcd". At 'c' the width reaches 12, so
			// "ab" is emitted and 'c' starts the next line with width 4. After 'd' the tail "cd"
			// is added, giving ["ab", "cd"].
			if (lineWidth >= maxWidth || text.charAt(index) == '\n') {
				lastBreak = index;
				// The character at index is excluded, so a width-broken line stays narrower than
				// maxWidth; a single character wider than maxWidth still gets a line of its own.
				lines.addElement(text.substring(lineStart, index));
				// For a width break the overflowing character starts the next line; for a newline
				// the next line starts after it.
				lineStart = index;
				if (text.charAt(index) == '\n') {
					lineStart = index + 1;
				}

				++lineCount;
				// After a width break the carried character's width is counted; after a newline
				// the count starts from 0.
				lineWidth = lineStart == index ? font.charWidth(text.charAt(index)) : 0;
			}
		}

		// lastBreak is where the last break happened, so the tail from there is the final line. A
		// newline break is skipped by one, and when there was no break the whole text, minus a
		// leading newline, becomes the only line.
		if (lastBreak < text.length()) {
			// Text ending in a newline therefore adds an empty last line; "\n" alone gives ["",
			// ""].
			if (text.charAt(lastBreak) == '\n') {
				++lastBreak;
			}

			// A width break on the last character makes that character the whole tail line.
			lines.addElement(text.substring(lastBreak, text.length()));
		}

		// Copies the Vector into a String array.
		String[] result = new String[lines.size()];

		for(index = 0; index < lines.size(); ++index) {
			result[index] = (String)lines.elementAt(index);
		}

		return result;
	}
}
