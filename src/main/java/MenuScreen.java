/*
 * Runs the game's menus as a stack of numbered screens. pushScreen records an id and calls its
 * init method, reloadCurrentScreen feeds input to the top screen, and drawScreenStack paints the
 * stack bottom up, all through the three dispatch switches at the end. initUi must run first,
 * since buildFrameIndex turns marker parts of the loaded sprite data into the screen rectangles
 * that getFrameRects hands to draw methods; loadUiResources loads the images drawFrame paints.
 * Lists keep byte cursor arrays that the paging helpers update, returning -1 and -2 for the two
 * action keys. Player, scroll, message and buy or sell state is static and shared between screens.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {
	private static String[][] itemHeaders = { { "名称", "价格", "数量" }, { "名称", "熟练度", "消耗MP" } };
	private static final int margin;
	private static int[] tabBuffer;
	private static int[] tabHeights;
	/**
	 * Scratch rectangle for drawPageIndicator. Rectangles here hold five ints: [0] a marker id or
	 * -1, [1] x, [2] y, [3] width, [4] height. This is the layout buildFrameIndex stores and the
	 * draw methods read.
	 */
	private static final int[] rectBuffer;
	private static String[] tabTitles;
	private static int[] slotCounts;
	private static Image[] images;
	/**
	 * Sub-image records from the sprite file: [0] index into images, negative for a layout marker,
	 * [1] and [2] source x and y, [3] and [4] width and height, and an optional [5] transform
	 * passed to drawImageRegion. For marker records buildFrameIndex reads the size from [4] and
	 * [5] instead.
	 */
	public static short[][] spriteSizes;
	/**
	 * Frames indexed [id][state][frame], each a flat run of triples: a sub-image record index,
	 * then the x and y offsets of that piece's center from the target rectangle's center.
	 */
	public static short[][][][] spriteFrames;
	/**
	 * Marker rectangles per frame, keyed by the decimal string of id<<16|state<<8|frame, the same
	 * packing drawFrame decodes; frames without markers have no entry.
	 */
	private static Hashtable frameCache;
	/**
	 * Zero-size rectangle reused by drawBlock so that a frame is centered exactly on the given
	 * point.
	 */
	private static int[] lineBuffer;
	/**
	 * The 240 by 320 screen. Drawing against it centers a frame at (120,160), the same origin
	 * buildFrameIndex adds to marker offsets, so marker rectangles and whole-screen frames line
	 * up.
	 */
	private static final int[] fullScreenRect;
	/**
	 * prevSelected, selectedIndex and stackTop mirror historyStack: selectedIndex is the id at
	 * stackTop and prevSelected the id just below it, or -1 when there is none.
	 */
	private static int prevSelected;
	private static int selectedIndex;
	private static int lastIndex;
	/**
	 * Screen ids from the bottom (index 0) up to stackTop, which is -1 for an empty stack. It
	 * holds 15 screens.
	 */
	private static int[] historyStack;
	private static int stackTop;
	/**
	 * Hero read by the status, equipment, skill and battle skill screens; the party screens
	 * refresh it from tabIndex before using it.
	 */
	private static Hero player;
	private static final String[] keyNames;
	private static byte[] tabCursors;
	/**
	 * Order matches the cases of handleMainMenu, which acts on mainMenuCursor[0].
	 */
	public static final String[] mainMenuItems;
	private static byte[] mainMenuCursor;
	/**
	 * Modal confirm flags for the main menu: while one is set, handleMainMenu waits only for the
	 * two action keys and drawMainMenu adds the prompt.
	 */
	private static boolean exitConfirm;
	private static boolean deleteConfirm;
	/**
	 * Set by a successful save and cleared by the delete prompt. When set, choosing the first main
	 * menu entry asks to delete the save before a new game starts.
	 */
	public static boolean saveLoaded;
	/**
	 * Cleared by handleMainMenu once the top screen is no longer screen 0.
	 */
	public static Image cachedImage;
	public static int[] screenRects;
	/**
	 * Vertical text offset for the help and credits screens; their draw methods lower it by 3 per
	 * frame and restart it at screenRects[4].
	 */
	private static int scrollOffset;
	public static byte[] infoMenuCursor;
	public static final String[] infoMenuItems;
	/**
	 * Message overlay state set by showMessageAt. While messageShown is true, several handlers
	 * swallow input until a key clears it, and draw methods paint the overlay last.
	 */
	private static boolean messageShown;
	private static String message;
	private static int messageX;
	private static int messageY;
	/**
	 * Scroll offset for overlay text too long for one line, advanced by drawTextAt.
	 */
	private static int messageScroll;
	/**
	 * Horizontal cursor over party members in the three-byte layout of resetPaging, shared by the
	 * status, equipment and skill screens.
	 */
	public static byte[] tabIndex;
	/**
	 * Equipment category names; their count sets how many categories each member's equipment
	 * screen has.
	 */
	private static String[] tabNames;
	/**
	 * Equipment screen state: tabSelections holds one vertical category cursor per member,
	 * subSelections one horizontal item cursor per member and category, and categoryLists the
	 * matching equipBag keys. currentTab, subTab, currentSelection and currentSub point at the
	 * member and category in use.
	 */
	public static byte[][] tabSelections;
	public static byte[][][] subSelections;
	public static Vector[][] categoryLists;
	public static byte[] currentSelection;
	public static byte[] currentSub;
	public static byte currentTab;
	public static byte subTab;
	/**
	 * Value scrollX restarts from whenever a paged list cursor moves; buildEquipmentList sets it
	 * to 2.
	 */
	private static int keyTick;
	/**
	 * Vertical offset of the description text in list screens, lowered by 3 per frame while the
	 * text is taller than its box.
	 */
	private static int scrollX;
	/**
	 * Animation counter that offsets arrow pieces by a few pixels so they bob.
	 */
	private static int blinkFrame;
	/**
	 * Sell dialog state: sellTarget is the item and sellCount the amount, kept between 0 and
	 * sellTarget.getCount().
	 */
	private static Item sellTarget;
	private static boolean sellMode;
	private static int sellCount;
	/**
	 * Eight-byte paging cursor over inventoryList, the item keys shown in the inventory grid.
	 */
	public static byte[] inventoryCursor;
	public static Vector inventoryList;
	/**
	 * True while the inventory's use-or-sell popup is open.
	 */
	public static boolean equipMode;
	/**
	 * Popup cursor, labels and layout: equipRects has one row rectangle per option plus a last
	 * entry for the surrounding frame.
	 */
	private static byte[] equipCursor;
	private static String[] equipOptions;
	private static int[][] equipRects;
	/**
	 * Skill screen state: one skill index list and one vertical cursor per party member;
	 * skillCursor is the current member's cursor.
	 */
	public static byte[][] skillSelections;
	public static Vector[] skillLists;
	public static byte[] skillCursor;
	/**
	 * Quest cursor and rows. Each row is [0] the list position, a space, the quest name and its
	 * state suffix, [1] the description and [2] the suffix alone.
	 */
	public static byte[] questCursor;
	public static String[][] questList;
	/**
	 * Town shop rows from buildShopList, [0] item id and name, [1] price, [2] summary, and their
	 * cursor.
	 */
	private static String[][] shopList;
	private static byte[] shopCursor;
	/**
	 * System menu labels; their order matches the cases of handleSystemMenu.
	 */
	private static final String[] gameMenuItems;
	public static byte[] gameMenuCursor;
	/**
	 * True while the system menu's exit prompt is shown.
	 */
	private static boolean saveConfirm;
	/**
	 * Battle action chosen from the menus, null until one is picked. Skills store {1, template id,
	 * attributes 3 to 5, skill index}, items {2, item id, attributes 2, 4 and 5, 0}; commands 0, 3
	 * and 4 use BattleScene templates.
	 */
	public static int[] pickedItem;
	/**
	 * Only its length, six, is read: it sizes commandCursor.
	 */
	private static final String[] commandLabels;
	private static byte[] commandCursor;
	/**
	 * Result of the last skill check; drawSkillPanel shows a shortage text while it is false.
	 */
	private static boolean canCast;
	/**
	 * Battle-time lists for skills, consumables and the battle shop, each paired with an
	 * eight-byte paging cursor.
	 */
	private static String[][] battleSkillList;
	private static byte[] battleSkillCursor;
	private static String[][] consumableList;
	private static byte[] consumeCursor;
	private static String[][] battleShopList;
	private static byte[] battleShopCursor;
	/**
	 * Items behind whichever shop list was built last; the town shop and battle shop both fill it,
	 * and drawList reads it for shopCursor icons.
	 */
	private static Item[] shopItems;
	/**
	 * Buy dialog state shared by both shops: the item, the open flag and a count kept between 0
	 * and 99.
	 */
	private static Item selectedItem;
	private static boolean buyConfirm;
	private static int buyCount;
	/**
	 * True while a purchase or gamble result message waits for a key.
	 */
	public static boolean resultShown;
	/**
	 * Gamble rows, their two-per-page cursor and the items they were built from.
	 */
	private static String[][] gambleList;
	private static byte[] gambleCursor;
	private static Item[] gambleItems;
	private static final short[] shortBuf;
	/**
	 * Guard values. Nearly every method starts by comparing one of them with the matching
	 * Guard.keys entry and does nothing, or returns 0, false or null, when they differ.
	 */
	public static int guard8 = 50555;
	public static int guard9 = 41168;
	public static int guard10 = 45914;
	public static int guard11 = 23456;
	public static int guard12 = 58654;
	public static int guard13 = 26500;

	/**
	 * Same as setupPaging but also stores the column count used for grid navigation.
	 */
	private static void setupPagedRange(byte[] cursor, int count, int pageSize, byte b1, byte b2, int columns) {
		if (guard12 != Guard.keys[12])
			return;
		// setupPaging writes 1 into [7], so the column count must be stored after it.
		setupPaging(cursor, count, pageSize, b1, b2);
		cursor[7] = ((byte) columns);
	}

	// cursor: [0] row on page, [1] page, [2] page count, [3] page size, [4] items on last page, [7] columns
	private static void setupPaging(byte[] cursor, int count, int pageSize, byte b1, byte b2) {
		if (guard13 != Guard.keys[13])
			return;
		cursor[0] = 0;
		cursor[1] = 0;
		// Page count rounds up: 10 entries at 4 per page give 2, then 3 after the remainder check;
		// 0 entries give 0 pages.
		byte pages = (byte) (count / pageSize);
		if (count % pageSize != 0)
			pages++;
		cursor[2] = pages;
		cursor[3] = (byte) pageSize;
		// Entries on the last page: 10 at 4 per page leave 2. An exact multiple such as 8 leaves 0
		// here, so the next check sets a full page of 4; an empty list keeps 0.
		byte lastCount = (byte) (count % pageSize);
		if (count != 0 && count % pageSize == 0)
			lastCount = cursor[3];
		cursor[4] = lastCount;
		// Bytes 5 and 6 are kept so updatePaging can rebuild the cursor with the same values; [7]
		// resets to one column.
		cursor[5] = b1;
		cursor[6] = b2;
		cursor[7] = 1;
	}

	/**
	 * Refits a cursor to a list that grew or shrank, trying to keep the selection in place.
	 * Example at 4 per page: 9 entries with the selection on page 2 row 0, the last entry. After
	 * one removal the size is 8, the row wraps to 3, the page drops to 1 because pages fell from 3
	 * to 2, and the last page holds 4, so the selection lands on entry 7, the new last.
	 */
	private static void updatePaging(byte[] cursor, int size) {
		if (guard10 != Guard.keys[10])
			return;
		// An empty list zeroes position, page count and last-page size but keeps the page size in
		// [3].
		if (size == 0) {
			cursor[0] = 0;
			cursor[1] = 0;
			cursor[2] = 0;
			cursor[4] = 0;
			return;
		}
		byte oldPages = cursor[2];
		// Only when the selection is the last entry and the list shrank does the row step back; a
		// row of -1 (last page held one entry) becomes the last row of a full page.
		if (cursor[1] == cursor[2] - 1 && size < (cursor[2] - 1) * cursor[3] + cursor[4] && cursor[0] == cursor[4] - 1)
			cursor[0] = --cursor[0] >= 0 ? cursor[0] : (byte) (cursor[3] - 1);
		byte newPages = (byte) (size / cursor[3]);
		if (size % cursor[3] != 0)
			newPages++;
		cursor[2] = newPages;
		// When the page count fell and the list shrank, the page index steps back, not below 0.
		if (newPages < oldPages && size < (oldPages - 1) * cursor[3] + cursor[4])
			cursor[1] = --cursor[1] >= 0 ? cursor[1] : (byte) 0;
		byte remainder = (byte) (size % cursor[3]);
		if (size % cursor[3] == 0)
			remainder = cursor[3];
		cursor[4] = remainder;
		// If the position still lies past the total entry count, the cursor restarts at the first
		// entry.
		if (currentPageIndex(cursor) > (cursor[2] - 1) * cursor[3] + cursor[4])
			setupPaging(cursor, size, cursor[3], cursor[5], cursor[6]);
	}

	/**
	 * Moves a paged cursor and reports the action keys: 0 for none, -1 for key 327680, -2 for key
	 * 131072. With more than one column (cursor[7]) keys 8, 4, 2 and 1 move right, left, down and
	 * up in the page grid, and a grid move returns at once, so action keys are not seen in that
	 * frame. A one-column cursor treats 2 or 8 as next and 1 or 4 as previous. Any move sets
	 * scrollX to keyTick so the description restarts.
	 */
	private static int navigatePage(byte[] cursor) {
		if (guard13 != Guard.keys[13])
			return 0;
		int result = 0;
		if (cursor[7] > 1) {
			if (Input.isKeyPressed(8)) {
				scrollX = keyTick;
				// A list with no pages ignores the key.
				if (cursor[2] <= 0)
					return 0;
				// Right wraps within the row: with 6 columns, position 5 gives row 0 and column 6
				// % 6 = 0, so it returns to 0; position 11 goes to 6.
				int row = cursor[0] / cursor[7];
				int column = ++cursor[0] % cursor[7];
				cursor[0] = (byte) (row * cursor[7] + column);
				// A position beyond the page's entries moves to the first entry of the next page,
				// wrapping from the last page to page 0.
				if (cursor[0] > pageItemCount(cursor) - 1) {
					cursor[0] = 0;
					cursor[1]++;
					if (cursor[1] > cursor[2] - 1)
						cursor[1] = 0;
				}
				return 0;
			}
			if (Input.isKeyPressed(4)) {
				keyTickToScroll();
				if (cursor[2] <= 0)
					return 0;
				// Left decrements, so from column 0 it lands on the end of the previous row:
				// position 6 becomes 5. At -1 the column is forced to -1, keeping the position
				// negative so the page change below runs.
				cursor[0]--;
				int row = cursor[0] / cursor[7];
				int column = cursor[0] % cursor[7];
				column = cursor[0] >= 0 ? column : -1;
				cursor[0] = (byte) (row * cursor[7] + column);
				// Before the first entry it goes to the last entry of the previous page, or from
				// page 0 to the last entry of the last page.
				if (cursor[0] < 0) {
					cursor[1]--;
					if (cursor[1] < 0) {
						cursor[1] = (byte) (cursor[2] - 1);
						cursor[0] = (byte) (cursor[4] - 1);
					} else {
						cursor[0] = (byte) (cursor[3] - 1);
					}
				}
				return 0;
			}
			if (Input.isKeyPressed(2)) {
				scrollX = keyTick;
				if (cursor[2] <= 0)
					return 0;
				// Down adds one row and keeps the column: with 6 columns, 3 becomes 9. A position
				// past the page's entries goes to the first entry of the next page.
				int column = cursor[0] % cursor[7];
				cursor[0] += cursor[7];
				cursor[0] = (byte) (cursor[0] / cursor[7] * cursor[7] + column);
				if (cursor[0] > pageItemCount(cursor) - 1) {
					cursor[0] = 0;
					cursor[1]++;
					if (cursor[1] > cursor[2] - 1)
						cursor[1] = 0;
				}
				return 0;
			}
			if (Input.isKeyPressed(1)) {
				scrollX = keyTick;
				if (cursor[2] <= 0)
					return 0;
				// Up subtracts a row and keeps the column: 9 becomes 3. From the top row the
				// position goes negative and the row is forced to -1 so it stays negative (3
				// becomes -3), and the page steps back as with left.
				int column = cursor[0] % cursor[7];
				cursor[0] -= cursor[7];
				int row = cursor[0] / cursor[7];
				row = cursor[0] >= 0 ? row : -1;
				cursor[0] = (byte) (row * cursor[7] + column);
				if (cursor[0] < 0) {
					cursor[1]--;
					if (cursor[1] < 0) {
						cursor[1] = (byte) (cursor[2] - 1);
						cursor[0] = (byte) (cursor[4] - 1);
					} else {
						cursor[0] = (byte) (cursor[3] - 1);
					}
				}
				return 0;
			}
		} else if (Input.isKeyPressed(2) || Input.isKeyPressed(8)) {
			scrollX = keyTick;
			// Single-column lists move through movePageDown and movePageUp, which also cross page
			// borders.
			result = movePageDown(cursor);
		} else if (Input.isKeyPressed(1) || Input.isKeyPressed(4)) {
			scrollX = keyTick;
			result = movePageUp(cursor);
		}
		// Action keys are checked after movement and replace its result.
		if (Input.isKeyPressed(327680))
			return -1;
		if (Input.isKeyPressed(131072))
			return -2;
		else
			return result;
	}

	/**
	 * Restarts description scrolling by setting scrollX to keyTick.
	 */
	private static void keyTickToScroll() {
		scrollX = keyTick;
	}

	/**
	 * Steps back one entry. Before the first entry of a page it moves to the last entry of the
	 * previous page. Before page 0 it wraps to the last entry of the last page (cursor[4]-1).
	 */
	private static int movePageUp(byte[] cursor) {
		if (guard10 != Guard.keys[10])
			return 0;
		if (cursor[2] <= 0)
			return 0;
		cursor[0]--;
		if (cursor[0] < 0) {
			cursor[1]--;
			if (cursor[1] < 0) {
				cursor[1] = (byte) (cursor[2] - 1);
				cursor[0] = (byte) (cursor[4] - 1);
			} else {
				cursor[0] = (byte) (cursor[3] - 1);
			}
		}
		return 0;
	}

	/**
	 * Steps forward one entry; past the last entry of a page it moves to the first entry of the
	 * next page, and past the last page back to page 0.
	 */
	private static int movePageDown(byte[] cursor) {
		if (guard11 != Guard.keys[11])
			return 0;
		if (cursor[2] <= 0)
			return 0;
		cursor[0]++;
		if (cursor[0] > pageItemCount(cursor) - 1) {
			cursor[0] = 0;
			cursor[1]++;
			if (cursor[1] > cursor[2] - 1)
				cursor[1] = 0;
		}
		return 0;
	}

	/**
	 * Entries on the current page: the last page holds cursor[4], every other page holds cursor[3].
	 */
	private static byte pageItemCount(byte[] cursor) {
		if (guard12 != Guard.keys[12])
			return 0;
		byte count;
		if (cursor[1] == cursor[2] - 1)
			count = cursor[4];
		else
			count = cursor[3];
		return count;
	}

	/**
	 * Absolute list index of the selection, page times page size plus row: page 2, row 1 at 4 per
	 * page gives 9. The byte result wraps for indexes above 127.
	 */
	private static byte currentPageIndex(byte[] cursor) {
		if (guard8 != Guard.keys[8])
			return 0;
		return (byte) (cursor[1] * cursor[3] + cursor[0]);
	}

	/**
	 * Draws a scroll thumb inside the right edge of rect, size pixels wide. The thumb is
	 * (h-2)/total high, and each entry moves it (h-2-thumb)/(total-1) down. Example: with h 102
	 * and 10 entries the thumb is 10 high and entry 4 sits 40 down. An empty list draws a fixed
	 * 10-pixel thumb at the top.
	 */
	private static final void drawPageIndicator(Graphics g, int[] rect, byte[] cursor, int size) {
		if (guard8 != Guard.keys[8])
			return;
		int x = (rect[1] + rect[3]) - size;
		int y = rect[2];
		int height = rect[4];
		int total;
		if (cursor[2] <= 0)
			total = 1;
		else
			total = (cursor[2] - 1) * cursor[3] + cursor[4];
		rectBuffer[1] = x;
		rectBuffer[2] = y;
		rectBuffer[3] = size;
		rectBuffer[4] = height;
		int thumbHeight = (rect[4] - 2) / total;
		int step = total <= 1 ? thumbHeight : (rect[4] - 2 - thumbHeight) / (total - 1);
		int thumbX = x + 2;
		int thumbY = y + 1;
		int offset = currentPageIndex(cursor) * step;
		int innerSize = (size - 1) - 1;
		rectBuffer[1] = thumbX;
		rectBuffer[2] = thumbY;
		rectBuffer[3] = innerSize - 1;
		if (cursor[2] <= 0) {
			rectBuffer[3] = innerSize - 1;
			rectBuffer[4] = 10;
		} else {
			rectBuffer[2] += offset;
			rectBuffer[4] = thumbHeight;
		}
		drawPanel(g, rectBuffer, 16101389, null, false, false, false, false, 0);
	}

	// cursor: [0] selection, [1] item count, [2] orientation (0 horizontal, 1 vertical)
	private static void resetPaging(byte[] cursor, int size, int orientation) {
		if (guard8 != Guard.keys[8])
			return;
		cursor[0] = 0;
		cursor[1] = (byte) size;
		cursor[2] = (byte) orientation;
	}

	/**
	 * Moves a simple three-byte cursor (see resetPaging) and reports the action keys as -1 and -2,
	 * even for an empty list. Orientation 0 uses keys 4 and 8, orientation 1 keys 1 and 2; both
	 * wrap at the ends. A move records its direction in GameCanvas.menuDirection, 2 for back and 1
	 * for forward, and restarts GameCanvas.menuTimer.
	 */
	private static int handlePagedInput(byte[] cursor) {
		if (guard10 != Guard.keys[10])
			return 0;
		int result = 0;
		if (cursor[1] > 0) {
			if (cursor[2] == 0 && Input.isKeyPressed(4) || cursor[2] == 1 && Input.isKeyPressed(1)) {
				scrollX = keyTick;
				cursor[0] = --cursor[0] >= 0 ? cursor[0] : (byte) (cursor[1] - 1);
				// While GameCanvas.state is 2, entry 3 is skipped: stepping back lands on 2,
				// stepping forward on 4.
				if (GameCanvas.state == 2 && cursor[0] == 3)
					cursor[0] = 2;
				GameCanvas.menuDirection = 2;
				GameCanvas.menuTimer = 0;
			}
			if (cursor[2] == 0 && Input.isKeyPressed(8) || cursor[2] == 1 && Input.isKeyPressed(2)) {
				scrollX = keyTick;
				cursor[0] = ++cursor[0] <= cursor[1] - 1 ? cursor[0] : 0;
				if (GameCanvas.state == 2 && cursor[0] == 3)
					cursor[0] = 4;
				GameCanvas.menuDirection = 1;
				GameCanvas.menuTimer = 0;
			}
		}
		if (Input.isKeyPressed(327680))
			result = -1;
		else if (Input.isKeyPressed(131072))
			result = -2;
		return result;
	}

	/**
	 * Loads the layout data and indexes marker rectangles; must run before getFrameRects, whose
	 * cache is null until buildFrameIndex creates it. It also clears the screen history.
	 */
	public static void initUi() {
		if (guard8 != Guard.keys[8])
			return;
		loadSpriteData("uidata_ns60.bin");
		lastIndex = -1;
		selectedIndex = -1;
		prevSelected = -1;
		// Clears the stored ids; stackTop keeps its value, -1 from the static initializer.
		for (int i = historyStack.length - 1; i >= 0; i--)
			historyStack[i] = -1;

		// Must follow loadSpriteData, since it walks spriteSizes and spriteFrames.
		buildFrameIndex();
	}

	/**
	 * Loads the UI images once; later calls return early because images is already set.
	 */
	public static void loadUiResources() {
		if (guard8 != Guard.keys[8])
			return;
		loadImages("ui_res.bin");
	}

	/**
	 * Reads big-endian shorts through DataInputStream: a record count, then per record its length
	 * and values into spriteSizes; then a frame-set count and, nested, state counts, frame counts
	 * and part values into spriteFrames. Any exception prints a tag and leaves the arrays as far
	 * as they were filled.
	 */
	private static void loadSpriteData(String name) {
		if (guard9 != Guard.keys[9])
			return;
		try {
			DataInputStream dis = GameCanvas.openStream(name);
			spriteSizes = new short[dis.readShort()][];
			for (int i = 0; i < spriteSizes.length; i++) {
				spriteSizes[i] = new short[dis.readShort()];
				for (int j = 0; j < spriteSizes[i].length; j++)
					spriteSizes[i][j] = dis.readShort();

			}

			spriteFrames = new short[dis.readShort()][][][];
			for (int i = 0; i < spriteFrames.length; i++) {
				spriteFrames[i] = new short[dis.readShort()][][];
				for (int state = 0; state < spriteFrames[i].length; state++) {
					spriteFrames[i][state] = new short[dis.readShort()][];
					for (int frame = 0; frame < spriteFrames[i][state].length; frame++) {
						spriteFrames[i][state][frame] = new short[dis.readShort()];
						for (int part = 0; part < spriteFrames[i][state][frame].length; part++)
							spriteFrames[i][state][frame][part] = dis.readShort();
					}

				}
			}
			dis.close();
		} catch (Exception exception) {
			System.out.println("readDataInfo()");
		}
	}

	/**
	 * Reads an array size, an entry count, then per entry a short id, an int byte length and that
	 * many bytes decoded by Image.createImage. Ids not listed stay null, which drawFrame reports
	 * when a frame uses one.
	 */
	private static void loadImages(String name) {
		if (guard11 != Guard.keys[11])
			return;
		if (images != null)
			return;
		try {
			DataInputStream dis = GameCanvas.openStream(name);
			images = new Image[dis.readShort()];
			for (short remaining = dis.readShort(); remaining > 0; remaining--) {
				short id = dis.readShort();
				byte buf[] = new byte[dis.readInt()];
				dis.readFully(buf);
				images[id] = Image.createImage(buf, 0, buf.length);
				System.out.println((new StringBuffer()).append("drawImg[id]= ").append(images[id].getHeight()).toString());
			}

			dis.close();
		} catch (Exception exception) {
			System.out.println("readPicInfo()");
		}
	}

	/**
	 * Marker rectangles of the packed frame id, or null when the frame has none; callers index the
	 * result directly.
	 */
	public static int[][] getFrameRects(int frameId) {
		if (guard9 != Guard.keys[9])
			return null;
		else
			return (int[][]) frameCache.get(String.valueOf(frameId));
	}

	// Collects the rectangles of marker sub-images (negative image id) per frame, keyed by id<<16|state<<8|frame
	private static void buildFrameIndex() {
		if (guard12 != Guard.keys[12])
			return;
		frameCache = new Hashtable();
		Hashtable markers = new Hashtable();
		// Marker records are the sub-image records whose image index is negative.
		for (int i = 0; i < spriteSizes.length; i++)
			if (spriteSizes[i][0] < 0)
				markers.put(String.valueOf(i), spriteSizes[i]);

		// With no markers nothing is indexed and frameCache stays empty.
		if (markers.size() == 0)
			return;
		for (int i = 0; i < spriteFrames.length; i++) {
			for (int state = 0; state < spriteFrames[i].length; state++) {
				for (int frame = 0; frame < spriteFrames[i][state].length; frame++) {
					Vector found = new Vector();
					int partCount = spriteFrames[i][state][frame].length / 3;
					// A frame with fewer than three values still has its first value checked.
					int count = partCount != 0 ? partCount : 1;
					for (int part = 0; part < count; part++) {
						String key = String.valueOf(spriteFrames[i][state][frame][part * 3]);
						if (markers.containsKey(key)) {
							short marker[] = (short[]) markers.get(key);
							short markerId = marker[0];
							short width = marker[4];
							short height = marker[5];
							short dx = spriteFrames[i][state][frame][part * 3 + 1];
							short dy = spriteFrames[i][state][frame][part * 3 + 2];
							// Turns the marker's center offset into a top-left screen rectangle
							// around (120,160). Example: size 40 by 20 at offset (-30, 50) gives x
							// = -30 - 20 + 120 = 70 and y = 50 - 10 + 160 = 200. Rectangles keep
							// part order, which screens rely on when they use rects[0], rects[1]
							// and so on.
							found.addElement(new int[] { markerId, (dx - (width >> 1)) + 120, (dy - (height >> 1)) + 160, width, height });
						}
					}

					if (found.size() == 0)
						continue;
					// Draw code shares the arrays stored here, so writing into one changes that
					// layout for later frames.
					int rects[][] = new int[found.size()][5];
					for (int r = 0; r < rects.length; r++) {
						rects[r] = (int[]) found.elementAt(r);
					}

					frameCache.put(String.valueOf((i << 16) | (state << 8) | frame), rects);
				}

			}

		}

	}

	/**
	 * Draws a frame centered on (x, y) by giving drawFrame a zero-size rectangle at that point.
	 */
	private static void drawBlock(Graphics g, int frameId, int x, int y) {
		if (guard8 != Guard.keys[8])
			return;
		lineBuffer[1] = x;
		lineBuffer[2] = y;
		lineBuffer[3] = 0;
		lineBuffer[4] = 0;
		drawFrame(g, frameId, lineBuffer);
	}

	/**
	 * Unpacks id, state and frame from bits 16-23, 8-15 and 0-7, so 65792 (0x10100) is id 1, state
	 * 1, frame 0, and draws each piece centered at the rectangle's center plus its offset. The
	 * anchor 20 passed on is Graphics.TOP | Graphics.LEFT, so the center is first turned into a
	 * top-left corner.
	 */
	private static void drawFrame(Graphics g, int frameId, int rect[]) {
		if (guard10 != Guard.keys[10])
			return;
		int id = (frameId >> 16) & 0xff;
		int state = (frameId >> 8) & 0xff;
		int frame = (frameId >> 0) & 0xff;
		int cx = rect[1] + (rect[3] >> 1);
		int cy = rect[2] + (rect[4] >> 1);
		short parts[] = spriteFrames[id][state][frame];
		int length = parts.length;
		int pos = 0;
		while (pos < length) {
			short subId = parts[pos++];
			short sub[] = spriteSizes[subId];
			// Marker pieces only carry layout; their two offsets are skipped and nothing is drawn.
			if (sub[0] < 0) {
				pos++;
				pos++;
				continue;
			}
			short transform;
			if (sub.length > 5)
				transform = sub[5];
			else
				transform = 0;
			short dx = parts[pos++];
			short dy = parts[pos++];
			// A missing image is only logged; the draw call still runs with it.
			if (images[sub[0]] == null) {
				System.out.println((new StringBuffer()).append("UI image=null! subImgID=").append(subId).toString());
				System.out.println((new StringBuffer()).append("\tid=").append(id).append("  state=").append(state).append("  frameID=").append(frame).toString());
			}
			GameCanvas.drawImageRegion(g, images[sub[0]], sub[1], sub[2], sub[3], sub[4], (cx + dx) - (sub[3] >> 1), (cy + dy) - (sub[4] >> 1), 20, transform);
		}

	}

	private static void drawFrameAt(Graphics g, int frameId) {
		if (guard13 != Guard.keys[13])
			return;
		drawFrame(g, frameId, fullScreenRect);
	}

	/**
	 * Point on a rectangle for a MIDP Graphics anchor: 3 is the center, 6 and 10 the left and
	 * right middle, 17, 20 and 24 the top edge, 33, 36 and 40 the bottom edge, and 65 (HCENTER |
	 * BASELINE) the center lowered by FontInfo.textOffset. Other anchors give (0, 0). A new array
	 * is returned per call.
	 */
	private static int[] computeAnchor(int[] rect, int anchor) {
		if (guard13 != Guard.keys[13])
			return null;
		int point[] = new int[2];
		switch (anchor) {
		default:
			break;

		case 3:
			point[0] = rect[1] + (rect[3] >> 1);
			point[1] = rect[2] + (rect[4] >> 1);
			break;

		case 6:
			point[0] = rect[1];
			point[1] = rect[2] + (rect[4] >> 1);
			break;

		case 10:
			point[0] = rect[1] + rect[3];
			point[1] = rect[2] + (rect[4] >> 1);
			break;

		case 17:
			point[0] = rect[1] + (rect[3] >> 1);
			point[1] = rect[2];
			break;

		case 20:
			point[0] = rect[1];
			point[1] = rect[2];
			break;

		case 24:
			point[0] = rect[1] + rect[3];
			point[1] = rect[2];
			break;

		case 33:
			point[0] = rect[1] + (rect[3] >> 1);
			point[1] = rect[2] + rect[4];
			break;

		case 36:
			point[0] = rect[1];
			point[1] = rect[2] + rect[4];
			break;

		case 40:
			point[0] = rect[1] + rect[3];
			point[1] = rect[2] + rect[4];
			break;

		case 65:
			point[0] = rect[1] + (rect[3] >> 1);
			point[1] = rect[2] + (rect[4] >> 1) + FontInfo.textOffset;
			break;
		}
		return point;
	}

	/**
	 * Draws text at rect's anchor point, 2 pixels lower, with the same anchor passed to
	 * drawString; null text draws nothing.
	 */
	public static void drawAnchoredText(Graphics g, String text, int rect[], int anchor) {
		if (guard11 != Guard.keys[11])
			return;
		if (text != null) {
			int point[] = computeAnchor(rect, anchor);
			g.drawString(text, point[0], point[1] + 2, anchor);
		}
	}

	// Draws text wrapped to the width, '&' forces a line break; returns the height used
	public static int drawWrappedText(Graphics g, String s, int scroll, int x, int y, int width, int height, int anchor) {
		if (guard9 != Guard.keys[9])
			return 0;
		int separator = 38;
		String line = null;
		int lineWidth = 0;
		int drawX = x;
		int drawY = y;
		int maxWidth = width;
		int bottom = 0;
		int spacing = 1;
		int start = 0;
		// Each character's width is added before it is tested, so a line breaks at the first
		// character that would overflow.
		for (int idx = 0; idx < s.length(); idx++) {
			lineWidth += g.getFont().charWidth(s.charAt(idx));
			// At '&' (char 38) the text before it becomes a line and the separator itself is
			// dropped.
			if (s.charAt(idx) == separator) {
				line = s.substring(start, (idx - 1) + 1);
				start = idx + 1;
				lineWidth = 0;
			} else if (lineWidth > maxWidth) {
				// On overflow idx steps back one so the overflowing character starts the next
				// line. Example: width 50 with 12-pixel characters: the fifth character brings the
				// total to 60, so characters 0-3 form the line and the loop resumes at character
				// 4.
				idx--;
				line = s.substring(start, idx + 1);
				lineWidth = 0;
				start = idx + 1;
			} else if (idx == s.length() - 1) {
				// The final character flushes whatever text remains.
				line = s.substring(start, idx + 1);
				lineWidth = 0;
			}
			if (line != null) {
				// Each line is clipped to the box, drawn white and advanced by the font height
				// plus 1; only anchors 17 and 20 draw, other anchors still advance. The clip is
				// then reset to the full 240 by 320 screen.
				g.setClip(x, y, width, height);
				g.setColor(0xffffff);
				switch (anchor) {
				default:
					break;

				case 17:
					drawX = x + width / 2;
					g.drawString(line, drawX, drawY + scroll, anchor);
					break;

				case 20:
					g.drawString(line, drawX, drawY + scroll, anchor);
					break;
				}
				drawY += g.getFont().getHeight() + spacing;
				bottom = drawY;
				line = null;
				g.setClip(0, 0, 240, 320);
			}
		}

		// Height of all lines, which callers compare with the box height to decide whether to
		// scroll.
		return bottom - y;
	}

	public static int drawTextInRect(Graphics g, String text, int scroll, int rect[], int anchor) {
		if (guard13 != Guard.keys[13])
			return 0;
		else
			return drawWrappedText(g, text, scroll, rect[1], rect[2], rect[3], rect[4], anchor);
	}

	public static void setGameState(Hero hero) {
		if (guard13 != Guard.keys[13])
			return;
		player = hero;
	}

	/**
	 * Runs input handling for the top screen only, while drawScreenStack draws the whole stack.
	 */
	public static void reloadCurrentScreen() {
		if (guard12 != Guard.keys[12])
			return;
		dispatchUpdate(selectedIndex);
	}

	/**
	 * Draws bottom to top so upper screens paint over the ones below.
	 */
	public static void drawScreenStack(Graphics g) {
		if (guard10 != Guard.keys[10])
			return;
		for (int i = 0; i <= stackTop; i++)
			dispatchDraw(g, historyStack[i]);

	}

	/**
	 * Shows screen id. If the id is already in the history, entries above it are dropped and it
	 * becomes the top again; otherwise it is pushed. Either way its init method runs. Example:
	 * stack [0, 101, 103] and a push of 101 give top index 1, selected 101, previous 0, and 101's
	 * init runs again.
	 */
	public static void pushScreen(int id) {
		if (guard11 != Guard.keys[11])
			return;
		boolean found = false;
		for (int j = 0; j <= stackTop; j++) {
			if (historyStack[j] != id)
				continue;
			found = true;
			stackTop = j;
			selectedIndex = historyStack[stackTop];
			if (stackTop > 0)
				prevSelected = historyStack[stackTop - 1];
			else
				prevSelected = -1;
			break;
		}

		if (!found) {
			prevSelected = selectedIndex;
			selectedIndex = id;
			stackTop++;
			historyStack[stackTop] = selectedIndex;
		}
		dispatchInit(selectedIndex);
	}

	/**
	 * Re-shows the screen below the top by pushing its id, which truncates the stack back to it.
	 */
	public static void returnToPrevious() {
		if (guard12 != Guard.keys[12])
			return;
		pushScreen(prevSelected);
	}

	/**
	 * Removes the top screen without running any init; the index does not go below -1, and at -1
	 * selectedIndex is -1.
	 */
	private static void popScreen() {
		if (guard8 != Guard.keys[8])
			return;
		prevSelected = selectedIndex;
		stackTop--;
		if (stackTop >= 0)
			selectedIndex = historyStack[stackTop];
		else {
			selectedIndex = -1;
			if (stackTop < -1)
				stackTop = -1;
		}
	}

	private static final void initMainMenu() {
		if (guard12 != Guard.keys[12])
			return;
	}

	/**
	 * Main menu input. A pending delete or exit prompt takes the two action keys first; otherwise
	 * handlePagedInput moves the horizontal cursor and -1 acts on mainMenuCursor[0].
	 */
	private static final void handleMainMenu() {
		if (guard11 != Guard.keys[11])
			return;
		if (deleteConfirm) {
			// Confirming the delete prompt pops the menu, deletes the save record, clears
			// saveLoaded and starts a new game.
			if (Input.isKeyPressed(327680)) {
				popScreen();
				GameCanvas.deleteSave("RMS_GAME_XJ");
				saveLoaded = false;
				GameCanvas.startNewGame(0);
				deleteConfirm = false;
			} else if (Input.isKeyPressed(131072)) {
				deleteConfirm = false;
			}
			return;
		}
		if (exitConfirm) {
			if (Input.isKeyPressed(327680)) {
				popScreen();
				GameCanvas.exitGame();
			} else if (Input.isKeyPressed(131072)) {
				exitConfirm = false;
			}
			return;
		}
		GameCanvas.hintId = 6;
		switch (handlePagedInput(mainMenuCursor)) {
		default:
			break;

		case -1:
			switch (mainMenuCursor[0]) {
			default:
				break;

			// Entry 0 starts a new game directly, or first raises the delete prompt when
			// saveLoaded is set.
			case 0:
				if (saveLoaded) {
					deleteConfirm = true;
					break;
				}
				popScreen();
				GameCanvas.startNewGame(0);
				break;

			// Entry 1 loads the save and enters its scene, falling back to a new game when loading
			// fails.
			case 1:
				popScreen();
				if (GameCanvas.loadGame("RMS_GAME_XJ", 1))
					GameCanvas.enterScene(GameCanvas.savedScene);
				else
					GameCanvas.startNewGame(0);
				break;

			// Entries 2, 4 and 5 replace the menu with screens 126, 1 and 3.
			case 2:
				popScreen();
				pushScreen(126);
				break;

			// Entry 3 asks the platform to open Config.moreGamesUrl; a ConnectionNotFoundException
			// is ignored and the menu stays.
			case 3:
				try {
					CMIDlet.instance.platformRequest(Config.moreGamesUrl);
				} catch (ConnectionNotFoundException e) {
				}
				break;

			case 4:
				popScreen();
				GameCanvas.hintId = 48;
				pushScreen(1);
				break;

			case 5:
				popScreen();
				GameCanvas.hintId = 48;
				pushScreen(3);
				break;

			case 6:
				exitConfirm = true;
				break;
			}
			break;
		}
		// Releases cachedImage once another screen is on top.
		if (selectedIndex != 0)
			cachedImage = null;
	}

	/**
	 * Draws only the highlighted entry's label, centered at the bottom (anchor 33), plus any
	 * prompt with its two answers in the bottom corners (anchors 36 and 40).
	 */
	private static final void drawMainMenu(Graphics g) {
		if (guard8 != Guard.keys[8])
			return;
		g.setColor(0x000000);
		g.drawString(mainMenuItems[mainMenuCursor[0]], 120, 290, 33);
		if (exitConfirm) {
			g.setColor(0x000000);
			g.drawString("\u9000\u51FA\u6E38\u620F\u5417\uFF1F", 120, 160, 65);
			g.drawString("\u662F", 4, 316, 36);
			g.drawString("\u5426", 236, 316, 40);
		}
		if (deleteConfirm) {
			GameCanvas.fillScreen(g, 0);
			g.setColor(0xffffff);
			g.drawString("\u70B9\u51FB\u5220\u9664\u8BB0\u5F55\uFF1F", 120, 140, 17);
			g.drawString("\u786E\u5B9A", 4, 316, 36);
			g.drawString("\u8FD4\u56DE", 236, 316, 40);
		}
	}

	/**
	 * Init for screen 126: starts the background sound if music is on.
	 */
	private static final void resumeMusic() {
		if (guard10 != Guard.keys[10])
			return;
		if (GameCanvas.musicOn)
			Utils.playSound(GameCanvas.bgm);
	}

	/**
	 * Screen 126 input: key 131072 goes back to the main menu; key 65536 starts or stops the
	 * background sound to match the new setting, then flips musicOn.
	 */
	private static final void toggleMusicKey() {
		if (guard11 != Guard.keys[11])
			return;
		if (Input.isKeyPressed(131072)) {
			popScreen();
			pushScreen(0);
		}
		if (Input.isKeyPressed(65536)) {
			if (!GameCanvas.musicOn)
				Utils.playSound(GameCanvas.bgm);
			else
				Utils.stopSound(GameCanvas.bgm);
			GameCanvas.musicOn = !GameCanvas.musicOn;
		}
	}

	/**
	 * The centered line shows the current music state and the bottom-left label the opposite
	 * choice.
	 */
	private static final void drawMusicOptions(Graphics g) {
		if (guard13 != Guard.keys[13])
			return;
		GameCanvas.fillScreen(g, 0);
		g.setColor(0xffffff);
		if (GameCanvas.musicOn) {
			g.drawString("\u97F3\u4E50\u5F00\u542F", 120, 160, 17);
			g.drawString("\u5173\u95ED", 0, 320, 36);
		} else {
			g.drawString("\u97F3\u4E50\u5173\u95ED", 120, 160, 17);
			g.drawString("\u5F00\u542F", 0, 320, 36);
		}
		g.drawString("\u8FD4\u56DE", 240, 320, 40);
	}

	/**
	 * Starts the help text at the bottom of its box, 280 pixels below the box top.
	 */
	private static final void resetScrollOffset() {
		if (guard13 != Guard.keys[13])
			return;
		scrollOffset = screenRects[4];
	}

	/**
	 * Help screen input: key 131072 leaves. Opened while GameCanvas.state is 7, it pops a second
	 * time and sets state 4; otherwise it returns to the main menu.
	 */
	private static final void handleBackOrExit() {
		if (guard10 != Guard.keys[10])
			return;
		if (Input.isKeyPressed(131072)) {
			popScreen();
			if (GameCanvas.state == 7) {
				popScreen();
				GameCanvas.setState((byte) 4);
			} else {
				pushScreen(0);
			}
		}
	}

	private static final void drawHelp(Graphics g) {
		if (guard13 != Guard.keys[13])
			return;
		GameCanvas.fillScreen(g, 0);
		g.setColor(0xffffff);
		// scrollOffset drops by 3 before each draw, moving the text up; once -scrollOffset exceeds
		// the text height it restarts at the bottom. Example: 400 pixels of text restart after 227
		// frames, when the offset has fallen from 280 to 280 - 681 = -401.
		int height = drawTextInRect(g, "\u4e00\u672c\u6b63\u9b54\u4e24\u9053\u8ffd\u7d22\u7684&\u300a\u6653\u5bd2\u6625\u5c71\u56fe\u300b\uff0c&\u4e00\u62db\u68a6\u5bd0\u4ee5\u6c42\u7684 & \u7fe0\u5fae\u4e5d\u6b4c\uff0c\u4e00\u573a\u5c11\u5e74&\u4e0d\u51e1\u7684\u4fee\u771f\u4e4b\u8def\uff0c&\u4e00\u6bb5\u523b\u82e6\u94ed\u5fc3\u7684\u7231\u6068&\u60c5\u4ec7\u3002& &\u3000\u3000\u3000\u4e3b\u83dc\u5355\u64cd\u4f5c&\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u9009\u9879&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&\u3000\u3000\u3000\u6218\u6597\u83dc\u5355\u64cd\u4f5c&\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u9009\u9879&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&\u3000\u3000\u3000\u6e38\u620f\u64cd\u4f5c&2,4,6,8\u952e\u53ca\u65b9\u5411\u952e\uff1a&\u56db\u65b9\u5411\u79fb\u52a8&5\u952e\u53ca\u4e2d\u95f4\u952e\uff1a\u653b\u51fb\u548c\u5bf9\u8bdd&\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u4fe1\u606f\u83dc\u5355&\u53f3\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355&", scrollOffset -= 3, screenRects, 20);
		if (-scrollOffset > height)
			scrollOffset = screenRects[4];
	}

	/**
	 * Init for screen 3: starts the credits text at the bottom of its box.
	 */
	private static final void resetAboutScroll() {
		if (guard11 != Guard.keys[11])
			return;
		scrollOffset = screenRects[4];
	}

	/**
	 * Credits input: key 131072 returns to the main menu.
	 */
	private static final void handleBack() {
		if (guard12 != Guard.keys[12])
			return;
		if (Input.isKeyPressed(131072)) {
			popScreen();
			pushScreen(0);
		}
	}

	private static final void drawCredits(Graphics g) {
		if (guard9 != Guard.keys[9])
			return;
		GameCanvas.fillScreen(g, 0);
		g.setColor(0xffffff);
		// Scrolls the same way as drawHelp, but centered (anchor 17).
		int height = drawTextInRect(g, "\u793a\u4f8b\u5de5\u4f5c\u5ba4\u7248\u6743\u6240\u6709&\u5ba2\u670d\u7535\u8bdd\uff1a&000-00000000&\u90ae\u7bb1\uff1a&service@studio.example&\u66f4\u591a\u8be6\u60c5\u8bf7\u8bbf\u95ee&www.studio.example", scrollOffset -= 3, screenRects, 17);
		if (-scrollOffset > height)
			scrollOffset = screenRects[4];
	}

	private static final void initInfoMenu() {
		if (guard12 != Guard.keys[12])
			return;
	}

	/**
	 * In-game info menu. -2 pops it and sets GameCanvas.state 4; -1 pops it before pushing the
	 * chosen screen (102 to 106), so the chosen screen replaces it on the stack.
	 */
	private static final void handleInfoMenu() {
		if (guard9 != Guard.keys[9])
			return;
		GameCanvas.hintId = 5;
		switch (handlePagedInput(infoMenuCursor)) {
		default:
			break;

		case -2:
			popScreen();
			GameCanvas.setState((byte) 4);
			break;

		case -1:
			popScreen();
			switch (infoMenuCursor[0]) {
			default:
				break;

			case 0:
				System.out.println(" cur_screen_id = 7");
				GameCanvas.hintId = 7;
				pushScreen(102);
				break;

			case 1:
				pushScreen(104);
				break;

			case 2:
				pushScreen(103);
				break;

			case 3:
				pushScreen(105);
				break;

			case 4:
				GameCanvas.hintId = 12;
				pushScreen(106);
				break;
			}
			break;
		}
	}

	/**
	 * Draws the info and party panels, then frame 66816 (id 1, state 5, frame 0): rects[0] is the
	 * menu panel and rects[1] to rects[5] its buttons, whose icons are frames 1280 + i.
	 */
	private static final void drawInfoMenu(Graphics g) {
		if (guard8 != Guard.keys[8])
			return;
		drawInfoPanel(g);
		drawPartyStatus(g);
		int rects[][] = getFrameRects(66816);
		drawPanel(g, rects[0], 16121684, new int[] { 143185, 12506624, 15466281, 16383942 }, false, false, false, false, 0);
		for (int i = 0; i < 5; i++) {
			int rect[] = rects[1 + i];
			if (i == infoMenuCursor[0]) {
				drawPanel(g, rect, 10092543, new int[] { 1012142, 0xffffff, 11886857, 15111481 }, false, false, false, false, 0);
				// The selected icon is drawn 2 pixels higher from a copied rectangle, so the
				// cached layout array stays unchanged.
				drawFrame(g, 1280 + i, new int[] { rect[0], rect[1], rect[2] - 2, rect[3], rect[4] });
			} else {
				drawFrame(g, 1280 + i, rect);
			}
		}

	}

	/**
	 * Opens the overlay at the screen center, which drawTextAt renders inside a dialog frame.
	 */
	public static final void showMessage(String s) {
		if (guard13 != Guard.keys[13])
			return;
		else
			showMessageAt(s, 120, 160);
	}

	/**
	 * Stores the overlay text and position and restarts its scroll; the screen's draw method
	 * paints it while messageShown is set.
	 */
	public static final void showMessageAt(String text, int x, int y) {
		if (guard9 != Guard.keys[9])
			return;
		message = text;
		messageShown = true;
		messageX = x;
		messageY = y;
		messageScroll = 0;
	}

	public static final void drawMessage(Graphics g) {
		if (guard9 != Guard.keys[9])
			return;
		drawTextAt(g, message, messageX, messageY);
	}

	public static final void drawCenteredText(Graphics g, String s) {
		if (guard11 != Guard.keys[11])
			return;
		else
			drawTextAt(g, s, 120, 160);
	}

	/**
	 * At exactly (120,160) the text goes in dialog frame 196610 (id 3, state 0, frame 2): one line
	 * when narrower than the box, otherwise wrapped and scrolled 3 pixels per draw while taller
	 * than the box, restarting at the box height once scrolled past. Any other point draws one
	 * white line there.
	 */
	public static final void drawTextAt(Graphics g, String text, int x, int y) {
		if (guard9 != Guard.keys[9])
			return;
		if (x == 120 && y == 160) {
			int rect[] = getFrameRects(196610)[0];
			drawFrameAt(g, 196610);
			drawPanel(g, rect, 41421, new int[] { 604242, 10878975, 4414433 }, false, false, false, false, 0);
			if (FontInfo.font.stringWidth(text) < rect[3]) {
				g.drawString(text, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1) + FontInfo.textOffset, 65);
			} else {
				int height = drawTextInRect(g, text, messageScroll, rect, 17);
				if (height > rect[4])
					messageScroll -= 3;
				if (-messageScroll > height)
					messageScroll = rect[4];
			}
		} else {
			g.setColor(0xffffff);
			g.drawString(text, x, y + FontInfo.textOffset, 65);
		}
	}

	/**
	 * Status screen init: horizontal cursor over the party.
	 */
	private static final void initStatus() {
		if (guard11 != Guard.keys[11])
			return;
		resetPaging(tabIndex, GameCanvas.partySize, 0);
	}

	/**
	 * Selects the hero under tabIndex each frame, so the number block follows the cursor; -2
	 * returns to the info menu (101).
	 */
	private static final void handleStatus() {
		if (guard11 != Guard.keys[11])
			return;
		int result = handlePagedInput(tabIndex);
		setPlayer((Hero) GameCanvas.getActor(GameCanvas.partyIds[tabIndex[0]]));
		switch (result) {
		default:
			break;

		case -2:
			popScreen();
			pushScreen(101);
			break;
		}
	}

	/**
	 * Frame 65536 (id 1, state 0, frame 0) lays out the screen: rects 4-6 hold member portraits,
	 * 7-9 the selected member's second portrait, 20-22 and 23-25 the two gauge rows, 10-19 the
	 * selected hero's numbers. Gauges and fractions show stats[1] over stats[2] and stats[3] over
	 * stats[4].
	 */
	private static final void drawStatus(Graphics g) {
		if (guard11 != Guard.keys[11])
			return;
		drawFrame(g, 65536, fullScreenRect);
		int rects[][] = getFrameRects(65536);
		drawPanel(g, rects[0], 41421, new int[] { 604242, 10878975, 4414433 }, false, false, false, false, 0);
		drawPanel(g, rects[1], 41421, new int[] { 604242, 10878975, 4414433 }, false, false, false, false, 0);
		drawFrame(g, 65536, fullScreenRect);
		for (int i = 0; i < GameCanvas.partySize; i++) {
			Hero hero = (Hero) GameCanvas.getActor(GameCanvas.partyIds[i]);
			short portrait = hero.portrait[1];
			// Frame portrait + 3 (id 0, state 0) is drawn for each member; the selected one also
			// gets frame portrait and frame 256 + portrait (state 1).
			drawFrame(g, 0 + portrait + 3, rects[4 + i]);
			if (tabIndex[0] == i) {
				drawFrame(g, 0 + portrait, rects[4 + i]);
				drawFrame(g, 256 + portrait, rects[7 + i]);
			}
			drawStatBar(g, rects[20 + i], hero, 1, 16484488, 16711680, 16711680);
			drawStatBar(g, rects[23 + i], hero, 3, 5169916, 255, 255);
			Utils.drawNumber(g, images[9], (new StringBuffer()).append("").append(hero.stats[1]).append('/').append(hero.stats[2]).toString(), rects[20 + i]);
			Utils.drawNumber(g, images[9], (new StringBuffer()).append("").append(hero.stats[3]).append('/').append(hero.stats[4]).toString(), rects[23 + i]);
		}
		Actor actor = player;
		Utils.drawNumber(g, images[9], (new StringBuffer()).append("").append(actor.stats[16]).toString(), rects[10]);
		Utils.drawNumber(g, images[9], (new StringBuffer()).append("").append(GameCanvas.parties[0].getMoney()).toString(), rects[11]);
		// When stats[16] is at least stats[34], dashes replace the stats[31]/stats[11] pair.
		if (actor.stats[16] >= actor.stats[34]) {
			Utils.drawNumber(g, images[9], "----/----", rects[12]);
		} else {
			Utils.drawNumber(g, images[9], (new StringBuffer()).append("").append(actor.stats[31]).append('/').append(actor.stats[11]).toString(), rects[12]);
		}
		Utils.drawNumber(g, images[9], (new StringBuffer()).append("").append(actor.stats[1]).append('/').append(actor.stats[2]).toString(), rects[13]);
		Utils.drawNumber(g, images[9], (new StringBuffer()).append("").append(actor.stats[3]).append('/').append(actor.stats[4]).toString(), rects[14]);
		Utils.drawNumber(g, images[9], (new StringBuffer()).append("").append(actor.stats[5]).toString(), rects[15]);
		Utils.drawNumber(g, images[9], (new StringBuffer()).append("").append(actor.stats[6]).toString(), rects[16]);
		Utils.drawNumber(g, images[9], (new StringBuffer()).append("").append(actor.stats[0]).toString(), rects[17]);
		Utils.drawNumber(g, images[9], (new StringBuffer()).append("").append(actor.stats[10]).toString(), rects[18]);
		Utils.drawNumber(g, images[9], (new StringBuffer()).append("").append(actor.stats[9]).toString(), rects[19]);
		drawHudTop(g, rects[2]);
		drawHudBottom(g, rects[3]);
	}

	/**
	 * buildCategoryLists must fill categoryLists before the sizing loop reads each list's size. Only
	 * category columns 0-4 receive a list, so tabNames must not have more than five entries.
	 */
	public static final void buildEquipmentList() {
		if (guard12 != Guard.keys[12])
			return;
		resetPaging(tabIndex, GameCanvas.partySize, 0);
		// One vertical cursor per member over the equipment categories.
		tabSelections = new byte[GameCanvas.partySize][3];
		for (int i = 0; i < tabSelections.length; i++)
			resetPaging(tabSelections[i], tabNames.length, 1);

		// One horizontal cursor per member and category, sized once buildCategoryLists has filled
		// categoryLists.
		subSelections = new byte[GameCanvas.partySize][tabNames.length][3];
		categoryLists = new Vector[GameCanvas.partySize][tabNames.length];
		buildCategoryLists();
		for (int i = 0; i < subSelections.length; i++)
			for (int k = 0; k < subSelections[i].length; k++)
				resetPaging(subSelections[i][k], categoryLists[i][k].size(), 0);

		currentTab = 0;
		subTab = 0;
		tabIndex[0] = currentTab;
		setPlayer((Hero) GameCanvas.getActor(GameCanvas.partyIds[tabIndex[0]]));
		currentSelection = tabSelections[currentTab];
		currentSelection[0] = 0;
		currentSub = subSelections[currentTab][subTab];
		currentSub[0] = 0;
		// Description text starts 2 pixels down, and keyTick makes later cursor moves restart it
		// there.
		scrollX = 2;
		keyTick = 2;
		// Starts the item cursor on the last listed entry the member wears (canEquip), or on entry
		// 0 when none is worn.
		for (int i = 0; i < categoryLists[currentTab][subTab].size(); i++) {
			String key = (String) categoryLists[currentTab][subTab].elementAt(i);
			Item item = (Item) Hero.equipBag.get(key);
			if (canEquip(player, item))
				currentSub[0] = (byte) i;
		}
	}

	/**
	 * Equipment screen input, in order: a shown message waits for any key; key 16384 switches
	 * member; then the category cursor, the item cursor and the action keys.
	 */
	public static final void handleEquipment() {
		if (guard10 != Guard.keys[10])
			return;
		if (messageShown) {
			if (Input.anyKeyPressed())
				messageShown = false;
			return;
		}
		if (Input.isKeyPressed(16384)) {
			// Cycles to the next member, wrapping after the last, and resets that member's item
			// cursors in every category.
			tabIndex[0]++;
			if (tabIndex[0] >= tabIndex[1])
				tabIndex[0] = 0;
			setPlayer((Hero) GameCanvas.getActor(GameCanvas.partyIds[tabIndex[0]]));
			currentTab = tabIndex[0];
			currentSelection = tabSelections[currentTab];
			for (int i = 0; i < subSelections[currentTab].length; i++)
				subSelections[currentTab][i][0] = 0;
			currentSub = subSelections[currentTab][subTab];
			currentSub[0] = 0;
			// The category comes from the new member's own category cursor, and the item cursor
			// then starts on the worn entry.
			subTab = currentSelection[0];
			currentSub = subSelections[currentTab][subTab];
			currentSub[0] = 0;
			for (int i = 0; i < categoryLists[currentTab][subTab].size(); i++) {
				String key = (String) categoryLists[currentTab][subTab].elementAt(i);
				Item item = (Item) Hero.equipBag.get(key);
				if (canEquip(player, item))
					currentSub[0] = (byte) i;
			}
			return;
		}
		byte previous = currentSelection[0];
		handlePagedInput(currentSelection);
		// Changing category restarts the item cursor at entry 0.
		if (currentSelection[0] != previous) {
			subTab = currentSelection[0];
			currentSub = subSelections[currentTab][subTab];
			currentSub[0] = 0;
		}
		// Any direction key restarts the description at offset 0.
		if (Input.isKeyPressed(4) || Input.isKeyPressed(8) || Input.isKeyPressed(1) || Input.isKeyPressed(2))
			scrollX = 0;
		// The same frame's keys also reach the item cursor; being horizontal it reacts to 4 and 8,
		// while the vertical category cursor took 1 and 2.
		int result = handlePagedInput(currentSub);
		// After key 1 or 2 the item cursor jumps to the worn entry, if any.
		if (Input.isKeyPressed(1) || Input.isKeyPressed(2)) {
			for (int i = 0; i < categoryLists[currentTab][subTab].size(); i++) {
				String key = (String) categoryLists[currentTab][subTab].elementAt(i);
				Item item = (Item) Hero.equipBag.get(key);
				if (canEquip(player, item))
					currentSub[0] = (byte) i;
			}
		}
		switch (result) {
		default:
			break;

		case -2:
			popScreen();
			pushScreen(101);
			break;

		case -1:
			// Selecting an entry: one this member wears gives a message; otherwise countEquipped
			// must be below item.getCount(), and player.equip may still refuse, giving a message
			// built from the item's attribute 2.
			if (categoryLists[currentTab][subTab].size() > 0) {
				String key = (String) categoryLists[currentTab][subTab].elementAt(currentSub[0]);
				Item item = (Item) Hero.equipBag.get(key);
				if (canEquip(player, item)) {
					showMessage("\u6B64\u88C5\u5907\u5DF2\u7ECF\u7A7F\u4E0A\u4E86\uFF01");
					break;
				}
				if (countEquipped(item) < item.getCount()) {
					if (!player.equip(item)) {
						short level = item.getAttribute(2);
						showMessage((new StringBuffer()).append("\u7B49\u7EA7\u4E0D\u591F\uFF0C").append(level).append("\u7B49\u7EA7\u53EF\u7A7F").toString());
						break;
					}
					showMessage("\u6210\u529F\u7A7F\u4E0A\u88C5\u5907\uFF01");
					break;
				}
				showMessage("\u6B64\u88C5\u5907\u5DF2\u88AB\u4F7F\u7528\uFF01");
			}
			break;
		}
	}

	/**
	 * Frame 65792 (id 1, state 1, frame 0) lays out the screen: rects 4 and 5 hold the member's
	 * portraits, rects 6 onward one slot per category, rects[11] the description and rects[3] the
	 * hint line.
	 */
	public static final void drawEquipment(Graphics g) {
		if (guard12 != Guard.keys[12])
			return;
		GameCanvas.hintId = 93;
		int rects[][] = getFrameRects(65792);
		Item selected = null;
		if (categoryLists[currentTab][subTab].size() > 0) {
			String key = (String) categoryLists[currentTab][subTab].elementAt(currentSub[0]);
			selected = (Item) Hero.equipBag.get(key);
		}
		drawPanel(g, rects[0], 41421, new int[] { 604242, 10878975, 4414433 }, false, false, false, false, 0);
		drawFrame(g, 65792, fullScreenRect);
		short portrait = ((Hero) GameCanvas.getActor(GameCanvas.partyIds[currentTab])).portrait[1];
		drawFrame(g, 0 + portrait, rects[4]);
		drawFrame(g, 256 + portrait, rects[5]);
		for (int i = 0; i < currentSelection[1]; i++) {
			int slot[] = rects[6 + i];
			if (i == currentSelection[0]) {
				// The selected slot shows the highlighted list entry, crossed out in red when
				// player.stats[16] is below its attribute 2, with arrows 518 and 519 moving inward
				// by blinkFrame.
				if (selected != null) {
					GameCanvas.drawIcon(g, (byte) 2, selected.getIconId(), slot[1] + (slot[3] >> 1), slot[2] + (slot[4] >> 1));
					blinkFrame++;
					if (blinkFrame > 3)
						blinkFrame = 0;
					if (player.stats[16] < selected.getAttribute(2)) {
						g.setColor(16711680);
						g.drawLine(slot[1], slot[2], slot[1] + slot[3], slot[2] + slot[4]);
						g.drawLine(slot[1] + slot[3], slot[2], slot[1], slot[2] + slot[4]);
					}
				} else {
					blinkFrame = 0;
				}
				int left[] = computeAnchor(slot, 6);
				drawBlock(g, 518, left[0] + blinkFrame, left[1]);
				int right[] = computeAnchor(slot, 10);
				drawBlock(g, 519, right[0] - blinkFrame, right[1]);
			} else {
				int slotIndex = -1;
				// Other slots show the item in the matching equipSlots entry; slot indexes past 4
				// show nothing.
				switch (i) {
				case 0:
					slotIndex = 0;
					break;

				case 1:
					slotIndex = 1;
					break;

				case 2:
					slotIndex = 2;
					break;

				case 3:
					slotIndex = 3;
					break;

				case 4:
					slotIndex = 4;
					break;

				default:
					break;
				}
				if (slotIndex != -1) {
					String key = String.valueOf(player.equipSlots[slotIndex]);
					Item worn = (Item) Hero.equipBag.get(key);
					if (worn != null)
						GameCanvas.drawIcon(g, (byte) 2, worn.getIconId(), slot[1] + (slot[3] >> 1), slot[2] + (slot[4] >> 1));
				}
			}
		}
		int textRect[] = rects[11];
		drawPanel(g, textRect, 22916, new int[] { 10878975 }, false, false, false, false, 0);
		g.setColor(0xffffff);
		if (selected != null) {
			// Name and description are joined by '&' so they wrap on separate lines; text taller
			// than the box scrolls up 3 pixels per frame and restarts at the box height.
			int height = drawTextInRect(g, (new StringBuffer()).append(selected.getName()).append('&').append(selected.getDescription()).toString(), scrollX, textRect, 20);
			if (height > textRect[4])
				scrollX -= 3;
			if (-scrollX > height)
				scrollX = textRect[4];
		} else {
			g.setColor(0xffffff);
			drawAnchoredText(g, "\u7A7A", textRect, 65);
		}
		int hintRect[] = rects[3];
		g.setColor(0xffffff);
		drawAnchoredText(g, "*\u952e\u5207\u6362\u4eba\u7269", hintRect, 65);
		drawHudTop(g, rects[1]);
		drawHudBottom(g, rects[2]);
		if (messageShown)
			drawMessage(g);
	}

	public static final void setPlayer(Hero hero) {
		if (guard13 != Guard.keys[13])
			return;
		player = hero;
	}

	/**
	 * True when one of hero's five equipSlots holds item's id, that is, when hero wears it;
	 * callers use it to find worn entries.
	 */
	public static final boolean canEquip(Hero hero, Item item) {
		if (guard12 != Guard.keys[12])
			return false;
		int id = item.getId();
		if (hero.equipSlots[0] != id && hero.equipSlots[1] != id && hero.equipSlots[2] != id && hero.equipSlots[3] != id && hero.equipSlots[4] != id)
			return false;
		return true;
	}

	/**
	 * Number of party members wearing item's id, each counted once even if it fills several slots.
	 */
	public static final int countEquipped(Item item) {
		if (guard10 != Guard.keys[10])
			return 0;
		int count = 0;
		int id = item.getId();
		for (int k = 0; k < GameCanvas.partySize; k++) {
			Hero hero = (Hero) GameCanvas.getActor(GameCanvas.partyIds[k]);
			if (hero.equipSlots[0] == id || hero.equipSlots[1] == id || hero.equipSlots[2] == id || hero.equipSlots[3] == id || hero.equipSlots[4] == id)
				count++;
		}

		return count;
	}

	private static final void initInventory() {
		if (guard8 != Guard.keys[8])
			return;
		rebuildInventory();
	}

	/**
	 * Inventory input, in priority order: a shown message waits for any key, then the sell dialog,
	 * then the use-or-sell popup, then grid navigation.
	 */
	private static final void handleInventory() {
		if (guard8 != Guard.keys[8])
			return;
		if (messageShown) {
			if (Input.anyKeyPressed())
				messageShown = false;
			return;
		}
		if (sellMode) {
			// The sell amount rises with 2 or 8 up to sellTarget.getCount() and falls with 1 or 4
			// down to 0.
			if (Input.isKeyPressed(2) || Input.isKeyPressed(8)) {
				sellCount++;
				if (sellCount > sellTarget.getCount())
					sellCount = sellTarget.getCount();
			} else if (Input.isKeyPressed(1) || Input.isKeyPressed(4)) {
				sellCount--;
				if (sellCount < 0)
					sellCount = 0;
			} else if (Input.isKeyPressed(327680) && sellCount > 0) {
				Item item = Hero.findItem((String) inventoryList.elementAt(currentPageIndex(inventoryCursor)));
				if (countEquipped(item) + sellCount <= item.getCount()) {
					int money = (sellTarget.getPrice() * sellCount) / 2;
					Hero.removeItem(sellTarget, sellCount);
					rebuildInventory();
					GameCanvas.parties[0].addMoney(money);
					equipMode = false;
				} else {
					showMessage("\u4E0D\u53EF\u5356\uFF0C\u5DF2\u7ECF\u88AB\u4F7F\u7528\u4E86\uFF01");
				}
				sellMode = false;
				equipMode = false;
			} else if (Input.isKeyPressed(131072)) {
				sellMode = false;
			}
			return;
		}
		if (equipMode) {
			switch (handlePagedInput(equipCursor)) {
			default:
				break;

			case -2:
				equipMode = false;
				break;

			case -1:
				if (inventoryList.size() > 0) {
					Item item = Hero.findItem((String) inventoryList.elementAt(currentPageIndex(inventoryCursor)));
					// The last popup option sells; the others are party members in order.
					if (equipCursor[0] == equipOptions.length - 1) {
						sellMode = true;
						sellCount = 1;
						sellTarget = item;
					} else {
						Hero hero = (Hero) GameCanvas.getActor(GameCanvas.partyIds[equipCursor[0]]);
						// Type 0 items are equipment: the member's job (stats[32]) must fit, the
						// member must not already wear it, countEquipped must be below getCount,
						// and equip can still refuse with the level message.
						if (item.getType() == 0) {
							if (item.fitsJob(hero.stats[32])) {
								if (canEquip(hero, item)) {
									showMessage("\u6B64\u88C5\u5907\u5DF2\u7ECF\u7A7F\u4E0A\u4E86\uFF01");
								} else {
									if (countEquipped(item) < item.getCount()) {
										if (hero.equip(item)) {
											showMessage("\u6210\u529F\u7A7F\u4E0A\u88C5\u5907\uFF01");
											equipMode = false;
										} else {
											short level = item.getAttribute(2);
											showMessage((new StringBuffer()).append("\u7B49\u7EA7\u4E0D\u591F\uFF0C").append(level).append("\u7B49\u7EA7\u53EF\u7A7F").toString());
										}
									} else {
										showMessage("\u6B64\u88C5\u5907\u5DF2\u88AB\u4F7F\u7528\uFF01");
									}
								}
							} else {
								showMessage("\u804C\u4E1A\u4E0D\u5339\u914D");
							}
						} else if (item.getType() == 1 && item.getCategory() != 1) {
							// Type 1 items outside category 1 are used on the member at once and
							// the list is rebuilt.
							hero.useItem(item, 1);
							rebuildInventory();
							equipMode = false;
						}
					}
				}
				break;
			}
			return;
		}
		switch (navigatePage(inventoryCursor)) {
		default:
			break;

		case -2:
			popScreen();
			pushScreen(101);
			break;

		case -1:
			if (inventoryList.size() > 0) {
				Item item = Hero.findItem((String) inventoryList.elementAt(currentPageIndex(inventoryCursor)));
				// Only equipment and type 1 items outside category 1 open the popup.
				if (item != null && (item.getType() == 0 || item.getType() == 1 && item.getCategory() != 1)) {
					equipMode = true;
					int optionCount = GameCanvas.partySize + 1;
					resetPaging(equipCursor, optionCount, 1);
					equipOptions = new String[optionCount];
					for (int k = 0; k < GameCanvas.partySize; k++) {
						Hero member = (Hero) GameCanvas.getActor(GameCanvas.partyIds[k]);
						equipOptions[k] = (new StringBuffer()).append("\u7ED9[").append(member.getName()).append("]\u4F7F\u7528").toString();
					}

					equipOptions[equipOptions.length - 1] = "\u5356\u6389";
					equipRects = new int[equipOptions.length + 1][5];
					int maxWidth = -1;
					for (int option = 0; option < equipOptions.length; option++) {
						int width = FontInfo.font.stringWidth(equipOptions[option]);
						if (width > maxWidth)
							maxWidth = width;
					}

					// Rows are lineHeight + 1 high and centered on (120,160); the frame adds one
					// character width on each side and one line height above and below. Example: 3
					// options with lineHeight 16 give rows 51 high from y 135, and a frame from y
					// 119 that is 83 high.
					int rowsHeight = equipOptions.length * (FontInfo.lineHeight + 1);
					int rowX = 120 - maxWidth / 2;
					int rowY = 160 - rowsHeight / 2;
					for (int row = 0; row < equipOptions.length; row++) {
						equipRects[row][0] = -1;
						equipRects[row][1] = rowX;
						equipRects[row][2] = rowY + (FontInfo.lineHeight + 1) * row;
						equipRects[row][3] = maxWidth;
						equipRects[row][4] = FontInfo.lineHeight + 1;
					}

					int frameX = rowX - FontInfo.charWidth;
					int frameY = rowY - FontInfo.lineHeight;
					int frameWidth = maxWidth + FontInfo.charWidth * 2;
					int frameHeight = rowsHeight + FontInfo.lineHeight * 2;
					equipRects[equipRects.length - 1][0] = -1;
					equipRects[equipRects.length - 1][1] = frameX;
					equipRects[equipRects.length - 1][2] = frameY;
					equipRects[equipRects.length - 1][3] = frameWidth;
					equipRects[equipRects.length - 1][4] = frameHeight;
				}
			}
			break;
		}
	}

	/**
	 * Frame 66048 (id 1, state 2, frame 0) lays out the grid: rects[3] the grid panel, rects[4]
	 * the description, rects[29] the page thumb and rects[30] the money.
	 */
	private static final void drawInventory(Graphics g) {
		if (guard11 != Guard.keys[11])
			return;
		GameCanvas.hintId = 91;
		Item item = null;
		if (inventoryList.size() > 0)
			item = Hero.findItem((String) inventoryList.elementAt(currentPageIndex(inventoryCursor)));
		int rects[][] = getFrameRects(66048);
		drawPanel(g, rects[0], 41421, new int[] { 604242, 10878975, 4414433 }, false, false, false, false, 0);
		drawPanel(g, rects[3], 22916, null, false, false, false, false, 0);
		// 24 item slots (rects 5-28) match inventoryCursor's page size of 24 in 6 columns.
		int slots[][] = {rects[5], rects[6], rects[7], rects[8], rects[9], rects[10], rects[11], rects[12], rects[13], rects[14], rects[15], rects[16], rects[17], rects[18], rects[19], rects[20], rects[21], rects[22], rects[23], rects[24], rects[25], rects[26], rects[27], rects[28]};
		drawFrameAt(g, 66048);
		int scrollRect[] = rects[29];
		drawList(g, inventoryCursor, null, null, slots, scrollRect);
		int textRect[] = rects[4];
		drawPanel(g, textRect, 22916, new int[] { 10515277 }, false, false, false, false, 0);
		g.setColor(0xffffff);
		if (item != null) {
			// The first line shows the name, an X and values[2] before the description.
			int height = drawTextInRect(g, new StringBuffer().append(item.getName()).append("X").append(item.values[2]).append('&').append(item.getDescription()).toString(), scrollX, textRect, 20);
			if (height > textRect[4])
				scrollX -= 3;
			if (-scrollX > height)
				scrollX = textRect[4];
		} else {
			g.setColor(0xffffff);
			drawAnchoredText(g, "\u7A7A", textRect, 65);
		}
		int moneyRect[] = rects[30];
		Utils.drawNumber(g, images[9], (new StringBuffer()).append("").append(GameCanvas.parties[0].getMoney()).toString(), moneyRect);
		drawHudTop(g, rects[1]);
		drawHudBottom(g, rects[2]);
		if (equipMode) {
			drawPanel(g, equipRects[equipRects.length - 1], 41421, new int[] { 604242, 10878975, 4414433 }, false, false, false, false, 0);
			for (int i = 0; i < equipOptions.length; i++) {
				int rect[] = equipRects[i];
				if (equipCursor[0] == i) {
					g.setColor(10878975);
					g.drawRect(rect[1], rect[2], rect[3], rect[4]);
				}
				g.setColor(0xffffff);
				drawAnchoredText(g, equipOptions[i], rect, 65);
			}
		}
		// Overlays are drawn last, in order popup, message, then the sell dialog on top.
		if (messageShown)
			drawMessage(g);
		if (sellMode)
			drawSellDetails(g);
	}

	/**
	 * Sell dialog on frame 131077 (id 2, state 0, frame 5). The total uses the same half price as
	 * handleInventory, and arrows 516 and 517 show only while the count can still fall or rise.
	 */
	public static final void drawSellDetails(Graphics g) {
		if (guard12 != Guard.keys[12])
			return;
		int rects[][] = getFrameRects(131077);
		Item item = sellTarget;
		drawPanel(g, rects[0], 41421, new int[] { 604242, 10878975, 4414433 }, false, true, false, true, 0);
		int rect[] = rects[1];
		drawPanel(g, rect, 4177119, null, false, false, false, false, 0);
		g.setColor(0xffffff);
		drawAnchoredText(g, "\u51FA\u552E", rect, 20);
		drawAnchoredText(g, item.getName(), rect, 24);
		rect = rects[2];
		drawPanel(g, rect, 4177119, null, false, false, false, false, 0);
		g.setColor(0xffffff);
		drawAnchoredText(g, "\u4E2A", rect, 24);
		rect = rects[3];
		drawPanel(g, rect, 4177119, null, false, false, false, false, 0);
		g.setColor(0xffffff);
		drawAnchoredText(g, (new StringBuffer()).append("\u603B\u4EF7:").append(sellCount * item.getPrice() / 2).toString(), rect, 20);
		rect = rects[4];
		drawPanel(g, rect, 4177119, null, false, false, false, false, 0);
		int count = 0;
		g.setColor(0xffffff);
		Item owned = Hero.findItem(String.valueOf(item.getId()));
		if (owned != null)
			count = owned.getCount();
		drawAnchoredText(g, (new StringBuffer()).append("\u73B0\u6709:").append(count).toString(), rect, 20);
		rect = rects[5];
		drawAnchoredText(g, String.valueOf(sellCount), rect, 20);
		rect = rects[9];
		if (sellCount > 0)
			drawFrame(g, 516, rect);
		rect = rects[10];
		if (sellCount < item.getCount())
			drawFrame(g, 517, rect);
		rect = rects[6];
		drawPanel(g, rect, 4177119, null, false, false, false, false, 0);
		g.setColor(0xffffff);
		drawAnchoredText(g, String.valueOf(GameCanvas.parties[0].getMoney()), rect, 17);
		drawHudTop(g, rects[7]);
		drawHudBottom(g, rects[8]);
	}

	/**
	 * For each party member, files equipBag keys whose item fits that member's job (stats[32])
	 * under categories 0-4; other categories are dropped. Order follows the Hashtable's key
	 * enumeration, which is unspecified.
	 */
	private static final void buildCategoryLists() {
		if (guard10 != Guard.keys[10])
			return;
		Vector category0[] = new Vector[GameCanvas.partySize];
		Vector category1[] = new Vector[GameCanvas.partySize];
		Vector category2[] = new Vector[GameCanvas.partySize];
		Vector category3[] = new Vector[GameCanvas.partySize];
		Vector category4[] = new Vector[GameCanvas.partySize];
		for (int i = 0; i < category0.length; i++)
			category0[i] = new Vector();

		for (int j = 0; j < category1.length; j++)
			category1[j] = new Vector();

		for (int k = 0; k < category2.length; k++)
			category2[k] = new Vector();

		for (int l = 0; l < category3.length; l++)
			category3[l] = new Vector();

		for (int i1 = 0; i1 < category4.length; i1++)
			category4[i1] = new Vector();

		Enumeration keys = Hero.equipBag.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			Item item = (Item) Hero.equipBag.get(key);
			for (int member = 0; member < GameCanvas.partySize; member++) {
				if (item.fitsJob(GameCanvas.getActor(GameCanvas.partyIds[member]).stats[32]))
					switch (item.getCategory()) {
					case 0:
						category0[member].addElement(key);
						break;

					case 1:
						category1[member].addElement(key);
						break;

					case 2:
						category2[member].addElement(key);
						break;

					case 3:
						category3[member].addElement(key);
						break;

					case 4:
						category4[member].addElement(key);
						break;
					}
			}

		}
		// Hands each member's five buckets to categoryLists by column index; columns past 4 stay
		// null.
		for (int member = 0; member < categoryLists.length; member++)
			for (int category = 0; category < categoryLists[member].length; category++)
				switch (category) {
				case 0:
					categoryLists[member][category] = category0[member];
					break;

				case 1:
					categoryLists[member][category] = category1[member];
					break;

				case 2:
					categoryLists[member][category] = category2[member];
					break;

				case 3:
					categoryLists[member][category] = category3[member];
					break;

				case 4:
					categoryLists[member][category] = category4[member];
					break;
				}

	}

	/**
	 * Rebuilds inventoryList as itemBag category 0, then equipBag categories 0-4, then itemBag
	 * category 1, and refits inventoryCursor to the new length so the selection stays near its
	 * place.
	 */
	private static final void rebuildInventory() {
		if (guard12 != Guard.keys[12])
			return;
		Vector category0 = new Vector();
		Vector category1 = new Vector();
		Vector category2 = new Vector();
		Vector category3 = new Vector();
		Vector category4 = new Vector();
		Vector usable = new Vector();
		Vector others = new Vector();
		for (Enumeration keys = Hero.equipBag.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			Item item = (Item) Hero.equipBag.get(key);
			switch (item.getCategory()) {
			case 0:
				category0.addElement(key);
				break;

			case 1:
				category1.addElement(key);
				break;

			case 2:
				category2.addElement(key);
				break;

			case 3:
				category3.addElement(key);
				break;

			case 4:
				category4.addElement(key);
				break;
			}
		}

		for (Enumeration keys = Hero.itemBag.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			short category = ((Item) Hero.itemBag.get(key)).getCategory();
			if (category == 0)
				usable.addElement(key);
			else if (category == 1)
				others.addElement(key);
		}

		inventoryList = new Vector();
		Vector groups[] = { usable, category0, category1, category2, category3, category4, others };
		for (int i = 0; i < groups.length; i++) {
			Vector group = groups[i];
			for (int j = 0; j < group.size(); j++)
				inventoryList.addElement(group.elementAt(j));

		}

		updatePaging(inventoryCursor, inventoryList.size());
	}

	/**
	 * Skill screen init: per member, lists the indexes of skills whose values[2] is positive under
	 * a vertical cursor, then selects member 0.
	 */
	private static final void initSkills() {
		if (guard12 != Guard.keys[12])
			return;
		skillLists = new Vector[GameCanvas.partySize];
		skillSelections = new byte[GameCanvas.partySize][3];
		for (int i = 0; i < GameCanvas.partySize; i++) {
			int count = 0;
			skillLists[i] = new Vector();
			Hero hero = (Hero) GameCanvas.getActor(GameCanvas.partyIds[i]);
			for (int k = 0; k < hero.skills.length; k++)
				if (hero.skills[k] != null && hero.skills[k].values[2] > 0) {
					count++;
					skillLists[i].addElement(String.valueOf(k));
				}

			resetPaging(skillSelections[i], count, 1);
		}

		resetPaging(tabIndex, GameCanvas.partySize, 0);
		tabIndex[0] = 0;
		skillCursor = skillSelections[tabIndex[0]];
		setPlayer((Hero) GameCanvas.getActor(GameCanvas.partyIds[tabIndex[0]]));
	}

	/**
	 * tabIndex takes keys 4 and 8 to switch member and the member's skill cursor takes 1 and 2; -2
	 * returns to the info menu.
	 */
	private static final void handleSkills() {
		if (guard11 != Guard.keys[11])
			return;
		handlePagedInput(tabIndex);
		setPlayer((Hero) GameCanvas.getActor(GameCanvas.partyIds[tabIndex[0]]));
		skillCursor = skillSelections[tabIndex[0]];
		switch (handlePagedInput(skillCursor)) {
		default:
			break;

		case -2:
			popScreen();
			pushScreen(101);
			break;

		case -1:
			Vector list = skillLists[tabIndex[0]];
			if (list.size() > 0)
				Integer.parseInt((String) list.elementAt(skillCursor[0]));
			break;
		}
	}

	/**
	 * Frame 66304 (id 1, state 3, frame 0): six skill slots in rects 10-15 and the description in
	 * rects[16]. Only the first six skills get slots.
	 */
	private static final void drawSkills(Graphics g) {
		if (guard8 != Guard.keys[8])
			return;
		GameCanvas.hintId = 11;
		int rects[][] = getFrameRects(66304);
		drawPanel(g, rects[0], 41421, new int[] { 604242, 10878975, 4414433 }, false, false, false, false, 0);
		drawPanel(g, rects[1], 41421, new int[] { 604242, 10878975, 4414433 }, false, false, false, false, 0);
		drawFrameAt(g, 66304);
		for (int i = 0; i < GameCanvas.partySize; i++) {
			short portrait = ((Hero) GameCanvas.getActor(GameCanvas.partyIds[i])).portrait[1];
			drawFrame(g, 0 + portrait + 3, rects[4 + i]);
			if (tabIndex[0] == i) {
				drawFrame(g, 256 + portrait, rects[7 + i]);
				drawFrame(g, 0 + portrait, rects[4 + i]);
			}
		}

		Vector list = skillLists[tabIndex[0]];
		for (int j = 0; j < 6; j++) {
			int slot[] = rects[10 + j];
			drawPanel(g, slot, 22916, null, false, false, false, false, 0);
			if (j < list.size()) {
				if (skillCursor[0] == j) {
					g.setColor(10878975);
					g.drawRect(slot[1], slot[2], slot[3], slot[4]);
				}
				Item skill = player.skills[Integer.parseInt((String) list.elementAt(j))];
				int center[] = computeAnchor(slot, 3);
				GameCanvas.drawIcon(g, (byte) 2, skill.getIconId(), center[0], center[1]);
			}
		}

		int textRect[] = rects[16];
		drawPanel(g, textRect, 22916, null, false, false, false, false, 0);
		g.setColor(0xffffff);
		Item selected = null;
		if (list.size() > 0)
			selected = player.skills[Integer.parseInt((String) list.elementAt(skillCursor[0]))];
		if (selected != null) {
			// Level line from getCount, prefixed once it has reached getMaxLevel.
			String level = (new StringBuffer()).append("\u7B49\u7EA7").append(selected.getCount()).append('&').toString();
			if (selected.getCount() >= selected.getMaxLevel())
				level = (new StringBuffer()).append("\u5DF2\u8FBE\u6700\u9AD8").append(level).toString();
			int height = drawTextInRect(g, (new StringBuffer()).append(selected.getName()).append('&').append(level).append(selected.getDescription()).toString(), scrollX, textRect, 20);
			if (height > textRect[4])
				scrollX -= 3;
			if (-scrollX > height)
				scrollX = textRect[4];
		} else {
			drawAnchoredText(g, "\u7A7A", textRect, 65);
		}
		drawHudTop(g, rects[2]);
		drawHudBottom(g, rects[3]);
	}

	/**
	 * Builds quest rows from Hero.questIds: GameCanvas.questStates 99, 100 and 10 add a state
	 * suffix, and questTexts holds the name at 2 * id and the description at 2 * id + 1.
	 */
	private static final void buildQuestList() {
		if (guard11 != Guard.keys[11])
			return;
		Vector rows = new Vector();
		for (int i = 0; i < Hero.questIds.size(); i++) {
			int questId = Integer.parseInt((String) Hero.questIds.elementAt(i));
			Vector row = new Vector();
			String suffix = "";
			switch (GameCanvas.questStates[questId]) {
			case 99:
				suffix = (new StringBuffer()).append(suffix).append("(\u672A\u63D0\u4EA4)").toString();
				break;

			case 100:
				suffix = (new StringBuffer()).append(suffix).append("(\u5DF2\u63D0\u4EA4)").toString();
				break;

			case 10:
				suffix = (new StringBuffer()).append(suffix).append("(\u672A\u5B8C\u6210)").toString();
				break;
			}
			// The label starts with the list position and a space; drawList cuts off the text
			// before the first space.
			row.addElement((new StringBuffer()).append(String.valueOf(i)).append(" ").append(GameCanvas.questTexts[questId << 1]).append(suffix).toString());
			row.addElement(GameCanvas.questTexts[(questId << 1) + 1]);
			row.addElement(suffix);
			rows.addElement(row);
		}

		questList = toTable(rows);
		updatePaging(questCursor, questList.length);
	}

	/**
	 * Either action key returns to the info menu.
	 */
	private static final void handleQuests() {
		if (guard12 != Guard.keys[12])
			return;
		switch (navigatePage(questCursor)) {
		default:
			break;

		case -2:
		case -1:
			popScreen();
			pushScreen(101);
			break;
		}
	}

	/**
	 * Frame 66560 (id 1, state 4, frame 0); the cursor pages by 4, so at most four of the five
	 * text rectangles are used.
	 */
	private static final void drawQuests(Graphics g) {
		if (guard13 != Guard.keys[13])
			return;
		int rects[][] = getFrameRects(66560);
		drawPanel(g, rects[0], 41421, new int[] { 604242, 10878975, 4414433 }, false, false, false, false, 0);
		drawFrameAt(g, 66560);
		int textRects[][] = {rects[4], rects[5], rects[6], rects[7], rects[8]};
		int scrollRect[] = rects[9];
		drawList(g, questCursor, questList, textRects, null, scrollRect);
		int textRect[] = rects[10];
		drawPanel(g, textRect, 22916, null, false, false, false, false, 0);
		if (questList.length > 0) {
			g.setColor(0xffffff);
			byte index = currentPageIndex(questCursor);
			int height = drawTextInRect(g, questList[index][1], scrollX, textRect, 20);
			if (height > textRect[4])
				scrollX -= 3;
			if (-scrollX > height)
				scrollX = textRect[4];
		} else {
			g.setColor(0xffffff);
			drawAnchoredText(g, "\u7A7A", textRect, 65);
		}
		drawHudTop(g, rects[1]);
		drawHudBottom(g, rects[2]);
	}

	private static final void initShop() {
		if (guard9 != Guard.keys[9])
			return;
		buildShopList();
	}

	/**
	 * Rows come from the shop selected by GameCanvas.shopId; toTable empties rows as it converts
	 * them.
	 */
	private static void buildShopList() {
		if (guard9 != Guard.keys[9])
			return;
		Vector rows = new Vector();
		shopItems = Item.getShopItems(GameCanvas.shopId);
		for (int i = 0; i < shopItems.length; i++) {
			Item item = shopItems[i];
			Vector row = new Vector();
			row.addElement((new StringBuffer()).append(String.valueOf(item.getId())).append(" ").append(item.getName()).toString());
			row.addElement((new StringBuffer()).append(" ").append(String.valueOf(item.getPrice())).toString());
			row.addElement((new StringBuffer()).append(" ").append(item.getSummary()).toString());
			rows.addElement(row);
		}

		shopList = toTable(rows);
		updatePaging(shopCursor, shopList.length);
	}

	/**
	 * Town shop input, in priority order: a result message, the buy dialog, then the list. -2 pops
	 * the shop and sets GameCanvas.state 8.
	 */
	private static final void handleShop() {
		if (guard10 != Guard.keys[10])
			return;
		if (resultShown) {
			if (Input.anyKeyPressed()) {
				resultShown = false;
				messageShown = false;
			}
			return;
		}
		if (buyConfirm) {
			// The buy count rises with 2 or 8 up to 99 and falls with 1 or 4 down to 0.
			if (Input.isKeyPressed(2) || Input.isKeyPressed(8)) {
				buyCount++;
				if (buyCount > 99)
					buyCount = 99;
			} else if (Input.isKeyPressed(1) || Input.isKeyPressed(4)) {
				buyCount--;
				if (buyCount < 0)
					buyCount = 0;
			} else if (Input.isKeyPressed(327680) && buyCount > 0) {
				// The whole cost must be affordable. Equipment gets a newly created Item per unit;
				// type 1 items add the shop's item object once per unit.
				int cost = selectedItem.getPrice() * buyCount;
				if (cost <= GameCanvas.parties[0].getMoney()) {
					GameCanvas.parties[0].addMoney(-cost);
					for (int k = 0; k < buyCount; k++) {
						if (selectedItem.getType() == 0)
							Hero.addEquipment(Item.create(selectedItem.getType(), selectedItem.getTemplateId()));
						else if (selectedItem.getType() == 1)
							Hero.addItem(selectedItem);
					}
					buyConfirm = false;
				} else {
					// Too little money closes the dialog and shows a message that waits for a key.
					buyConfirm = false;
					showMessage("\u5F88\u62B1\u6B49\uFF0C\u60A8\u91D1\u94B1\u4E0D\u8DB3!");
					resultShown = true;
				}
			} else if (Input.isKeyPressed(131072)) {
				buyConfirm = false;
			}
			return;
		}
		switch (navigatePage(shopCursor)) {
		default:
			break;

		case -2:
			popScreen();
			GameCanvas.setState((byte) 8);
			break;

		case -1:
			if (shopList.length > 0) {
				buyCount = 1;
				buyConfirm = true;
				selectedItem = shopItems[currentPageIndex(shopCursor)];
			}
			break;
		}
	}

	/**
	 * Frame 67072 (id 1, state 6, frame 0): the cursor pages by 5, so text rects 3-7 and icon
	 * rects 9-13 are used, and rects[8] holds the money.
	 */
	private static final void drawShop(Graphics g) {
		if (guard11 != Guard.keys[11])
			return;
		GameCanvas.hintId = 73;
		int rects[][] = getFrameRects(67072);
		drawPanel(g, rects[0], 41421, new int[] { 604242, 10878975, 4414433 }, false, false, false, false, 0);
		drawFrameAt(g, 67072);
		int textRects[][] = {rects[3], rects[4], rects[5], rects[6], rects[7], rects[8]};
		int iconRects[][] = {rects[9], rects[10], rects[11], rects[12], rects[13], rects[14]};
		int scrollRect[] = rects[15];
		drawList(g, shopCursor, shopList, textRects, iconRects, scrollRect);
		int textRect[] = rects[16];
		drawPanel(g, textRect, 22916, new int[] { 10878975 }, false, false, false, false, 0);
		g.setColor(0xffffff);
		Item item = null;
		if (shopItems.length > 0)
			item = shopItems[currentPageIndex(shopCursor)];
		if (item != null) {
			int height = drawTextInRect(g, (new StringBuffer()).append(item.getName()).append('&').append(item.getDescription()).toString(), scrollX, textRect, 20);
			if (height > textRect[4])
				scrollX -= 3;
			if (-scrollX > height)
				scrollX = textRect[4];
		} else {
			g.setColor(0xffffff);
			drawAnchoredText(g, "\u7A7A", textRect, 65);
		}
		int moneyRect[] = rects[8];
		Utils.drawNumber(g, images[9], (new StringBuffer()).append("").append(GameCanvas.parties[0].getMoney()).toString(), moneyRect);
		drawHudTop(g, rects[1]);
		drawHudBottom(g, rects[2]);
		if (buyConfirm)
			drawBuyConfirm(g);
		if (resultShown)
			drawMessage(g);
	}

	private static final void resetGameMenuCursor() {
		if (guard12 != Guard.keys[12])
			return;
		gameMenuCursor[0] = 0;
	}

	/**
	 * System menu input after any message or exit prompt. Entry 0 flips musicOn and reloads the
	 * current scene's track, playing it when on; 1 resumes with state 4; 2 opens help; 3 saves and
	 * reports; 4 asks before setting state 2.
	 */
	private static final void handleSystemMenu() {
		if (guard11 != Guard.keys[11])
			return;
		if (messageShown) {
			if (Input.anyKeyPressed())
				messageShown = false;
			return;
		}
		if (saveConfirm) {
			if (Input.isKeyPressed(327680)) {
				popScreen();
				GameCanvas.setState((byte) 2);
				saveConfirm = false;
			} else if (Input.isKeyPressed(131072)) {
				saveConfirm = false;
			}
			return;
		}
		switch (handlePagedInput(gameMenuCursor)) {
		default:
			break;

		case -2:
			popScreen();
			GameCanvas.setState((byte) 4);
			break;

		case -1:
			switch (gameMenuCursor[0]) {
			default:
				break;

			case 0:
				GameCanvas.musicOn = !GameCanvas.musicOn;
				Utils.stopSound(GameCanvas.bgm);
				GameCanvas.bgm = Utils.loadSound(GameCanvas.sceneMusic[GameCanvas.sceneIndex]);
				if (GameCanvas.musicOn)
					Utils.playSound(GameCanvas.bgm);
				break;

			case 1:
				popScreen();
				GameCanvas.setState((byte) 4);
				break;

			case 2:
				GameCanvas.hintId = 48;
				popScreen();
				pushScreen(1);
				break;

			case 3:
				if (GameCanvas.saveGame("RMS_GAME_XJ", 1)) {
					saveLoaded = true;
					showMessage("\u5b58\u50a8\u6210\u529f");
					break;
				}
				showMessage("\u5b58\u50a8\u5931\u8d25");
				break;

			case 4:
				saveConfirm = true;
				break;
			}
			break;
		}
	}

	/**
	 * Frame 67328 (id 1, state 7, frame 0); entry 0 is prefixed with the opposite of the current
	 * music state.
	 */
	private static final void drawSystemMenu(Graphics g) {
		if (guard11 != Guard.keys[11])
			return;
		GameCanvas.hintId = 105;
		int rects[][] = getFrameRects(67328);
		drawPanel(g, rects[0], 41421, new int[] { 10515277 }, false, false, false, false, 0);
		for (int i = 0; i < gameMenuItems.length; i++) {
			if (i == gameMenuCursor[0])
				g.setColor(10878975);
			else
				g.setColor(0xffffff);
			String label = gameMenuItems[i];
			if (i == 0)
				label = (new StringBuffer()).append(GameCanvas.musicOn ? "\u5173\u95ed" : "\u5f00\u542f").append(label).toString();
			drawAnchoredText(g, label, rects[1 + i], 65);
		}
		if (messageShown)
			drawMessage(g);
		if (saveConfirm) {
			drawCenteredText(g, "\u786e\u8ba4\u9000\u51fa\u6e38\u620f\u5417\uff1f");
			g.setColor(0x000000);
			g.drawString("\u662f", 4, 316, 36);
			g.drawString("\u5426", 236, 316, 40);
		}
	}

	/**
	 * Battle command init: no action chosen yet and the cursor on the first command.
	 */
	private static final void clearPickedItem() {
		if (guard13 != Guard.keys[13])
			return;
		pickedItem = null;
		commandCursor[0] = 0;
	}

	/**
	 * Commands 0, 3 and 4 set a BattleScene template as pickedItem and close the menu; 1, 2 and 5
	 * replace it with the skill, item and shop screens (121, 122, 123).
	 */
	private static final void handleBattleMenu() {
		if (guard9 != Guard.keys[9])
			return;
		GameCanvas.hintId = 8;
		switch (handlePagedInput(commandCursor)) {
		default:
			break;

		case -1:
			switch (commandCursor[0]) {
			default:
				break;

			case 0:
				pickedItem = BattleScene.slotTemplateA;
				popScreen();
				GameCanvas.hintId = 13;
				break;

			case 1:
				popScreen();
				pushScreen(121);
				GameCanvas.hintId = 14;
				break;

			case 2:
				GameCanvas.hintId = 10;
				popScreen();
				pushScreen(122);
				GameCanvas.hintId = 15;
				break;

			case 3:
				pickedItem = BattleScene.slotTemplateB;
				popScreen();
				GameCanvas.hintId = 16;
				break;

			case 4:
				pickedItem = BattleScene.slotTemplateC;
				popScreen();
				GameCanvas.hintId = 17;
				break;

			case 5:
				popScreen();
				pushScreen(123);
				break;
			}
			break;
		}
	}

	private static final void drawBattleMenuScreen(Graphics g) {
		if (guard13 != Guard.keys[13])
			return;
		drawBattleCommands(g);
	}

	/**
	 * Fills rect, optionally paints a band over its middle half (style 1: band = height / 4, so
	 * height 40 is filled from y + 10 for 20 pixels), draws border rings outward one pixel apart
	 * with the last color innermost, and adds corner pieces 512-515 (id 0, state 2). The caller's
	 * color is restored.
	 */
	public static final void drawPanel(Graphics g, int[] rect, int fillColor, int[] borderColors, boolean topLeft, boolean bottomLeft, boolean topRight, boolean bottomRight, int style) {
		if (guard11 != Guard.keys[11])
			return;
		int color = g.getColor();
		g.setColor(fillColor);
		g.fillRect(rect[1], rect[2], rect[3], rect[4]);
		if (style == 1) {
			g.setColor(2176408);
			int band = rect[4] / 4;
			g.fillRect(rect[1], rect[2] + band, rect[3], rect[4] - band * 2);
		}
		if (borderColors != null) {
			int length = borderColors.length;
			for (int i = 0; i < length; i++) {
				g.setColor(borderColors[length - i - 1]);
				g.drawRect(rect[1] - i, rect[2] - i, rect[3] + i * 2, rect[4] + i * 2);
			}
		}
		if (topLeft)
			drawBlock(g, 512, rect[1], rect[2]);
		if (bottomLeft)
			drawBlock(g, 513, rect[1], rect[2] + rect[4]);
		if (topRight)
			drawBlock(g, 514, rect[1] + rect[3], rect[2]);
		if (bottomRight)
			drawBlock(g, 515, rect[1] + rect[3], rect[2] + rect[4]);
		g.setColor(color);
	}

	/**
	 * Right-aligned at the bottom of rects[8] of frame 131075.
	 */
	public static final void drawCostText(Graphics g, String s) {
		if (guard11 != Guard.keys[11])
			return;
		int rect[] = getFrameRects(131075)[8];
		g.setColor(0xffffff);
		drawAnchoredText(g, s, rect, 40);
	}

	/**
	 * HUD pieces 768 and 769 are id 0, state 3, frames 0 and 1.
	 */
	public static final void drawHudTop(Graphics g, int[] rect) {
		if (guard13 != Guard.keys[13])
			return;
		drawFrame(g, 768, rect);
	}

	public static final void drawHudBottom(Graphics g, int[] rect) {
		if (guard13 != Guard.keys[13])
			return;
		drawFrame(g, 769, rect);
	}

	/**
	 * Message panel: rects[0] of frame 131072 (id 2, state 0, frame 0), with a black outline.
	 */
	private static final void drawMessagePanel(Graphics g) {
		if (guard8 != Guard.keys[8])
			return;
		int rect[] = getFrameRects(131072)[0];
		drawPanel(g, rect, 41421, new int[] { 604242, 10878975, 4414433 }, false, false, false, false, 0);
		g.setColor(0x000000);
		g.drawRect(rect[1], rect[2], rect[3], rect[4]);
	}

	private static final void drawInfoPanel(Graphics g) {
		if (guard9 != Guard.keys[9])
			return;
		drawPanel(g, getFrameRects(131072)[1], 41421, new int[] { 604242, 10878975, 4414433 }, false, true, false, true, 0);
	}

	public static final void drawBattlePanels(Graphics g) {
		if (guard11 != Guard.keys[11])
			return;
		drawMessagePanel(g);
		drawInfoPanel(g);
	}

	/**
	 * Frame 131073: per member, portraits in rects 0-2 and 3-5, gauges in 6-8 and 9-11, fractions
	 * in 15-17 and 18-20.
	 */
	public static final void drawPartyStatus(Graphics g) {
		if (guard10 != Guard.keys[10])
			return;
		int rects[][] = getFrameRects(131073);
		for (int i = 0; i < GameCanvas.partySize; i++) {
			Hero hero = (Hero) GameCanvas.getActor(GameCanvas.partyIds[i]);
			short portrait = hero.portrait[1];
			drawFrame(g, 0 + portrait, rects[0 + i]);
			drawFrame(g, 256 + portrait, rects[3 + i]);
			drawStatBar(g, rects[6 + i], hero, 1, 16484488, 16711680, 4064259);
			drawStatBar(g, rects[9 + i], hero, 3, 5169916, 255, 152674);
			Utils.drawNumber(g, images[9], (new StringBuffer()).append("").append(hero.stats[1]).append('/').append(hero.stats[2]).toString(), rects[15 + i]);
			Utils.drawNumber(g, images[9], (new StringBuffer()).append("").append(hero.stats[3]).append('/').append(hero.stats[4]).toString(), rects[18 + i]);
		}
	}

	/**
	 * Six buttons on frame 131074 with icons frameBase + i; the selected one gets a highlight
	 * panel and its icon 2 pixels higher from a copied rectangle.
	 */
	public static final void drawSelector(Graphics g, byte[] cursor, int frameBase) {
		if (guard10 != Guard.keys[10])
			return;
		int rects[][] = getFrameRects(131074);
		drawPanel(g, rects[0], 16698459, new int[] { 604244, 10092543, 11886857, 15111481 }, false, false, false, false, 0);
		for (int i = 0; i < 6; i++) {
			int rect[] = rects[1 + i];
			if (i == cursor[0]) {
				drawPanel(g, rect, 10092543, new int[] { 1012142, 0xffffff, 11886857, 15111481 }, false, false, false, false, 0);
				drawFrame(g, frameBase + i, new int[] { rect[0], rect[1], rect[2] - 2, rect[3], rect[4] });
			} else {
				drawFrame(g, frameBase + i, rect);
			}
		}
	}

	/**
	 * Battle skill list on frame 131075. With four per page only text rects 0-3 are used, while
	 * rects 4-7 carry icons. The cost line shows row[1] and the text row[2], replaced by the
	 * shortage text while canCast is false.
	 */
	public static final void drawSkillPanel(Graphics g) {
		if (guard9 != Guard.keys[9])
			return;
		int rects[][] = getFrameRects(131075);
		drawFrame(g, 131075, fullScreenRect);
		int textRects[][] = {rects[0], rects[1], rects[2], rects[3], rects[4], rects[5], rects[6], rects[7]};
		int iconRects[][] = {rects[4], rects[5], rects[6], rects[7]};
		drawList(g, battleSkillCursor, battleSkillList, textRects, iconRects, null);
		if (battleSkillList.length > 0) {
			String row[] = battleSkillList[currentPageIndex(battleSkillCursor)];
			String cost = row[1];
			drawCostText(g, (new StringBuffer()).append("\u8017\u6c14\uff1a").append(cost).toString());
			String text;
			if (!canCast)
				text = "\u5f53\u524d\u6c14\u529b\u4e0d\u8db3\uff01";
			else
				text = row[2];
			drawDescription(g, text);
		}
	}

	public static final void drawItemPanel(Graphics g) {
		if (guard10 != Guard.keys[10])
			return;
		int rects[][] = getFrameRects(131075);
		drawFrame(g, 131075, fullScreenRect);
		int textRects[][] = {rects[0], rects[1], rects[2], rects[3]};
		int iconRects[][] = {rects[4], rects[5], rects[6], rects[7]};
		drawList(g, consumeCursor, consumableList, textRects, iconRects, null);
		if (consumableList.length > 0) {
			String row[] = consumableList[currentPageIndex(consumeCursor)];
			String count = row[1];
			drawCostText(g, (new StringBuffer()).append("\u6570\u91cf\uff1a").append(count).toString());
			drawDescription(g, row[2]);
		}
	}

	/**
	 * Battle shop list on frame 131076; the selected row's summary goes in rects[6] and the money
	 * in rects[7].
	 */
	public static final void drawShopPanel(Graphics g) {
		if (guard9 != Guard.keys[9])
			return;
		int rects[][] = getFrameRects(131076);
		drawPanel(g, rects[0], 41421, new int[] { 604242, 10878975, 4414433 }, false, true, false, true, 0);
		drawFrame(g, 131076, fullScreenRect);
		int textRects[][] = {rects[1], rects[2], rects[3], rects[4]};
		drawList(g, battleShopCursor, battleShopList, textRects, null, null);
		drawFrame(g, 517, rects[5]);
		int textRect[] = rects[6];
		if (battleShopList.length > 0) {
			drawPanel(g, textRect, 26743, null, false, false, false, false, 0);
			String s = battleShopList[currentPageIndex(battleShopCursor)][2];
			g.setColor(0xffffff);
			Utils.drawParagraph(g, s, textRect[1], textRect[2], textRect[3], FontInfo.lineHeight);
		}
		int moneyRect[] = rects[7];
		Utils.drawNumber(g, images[9], (new StringBuffer()).append("").append(GameCanvas.parties[0].getMoney()).toString(), moneyRect);
	}

	/**
	 * Buy dialog on frame 131077, showing price times count and the owned amount; arrows mark
	 * whether the count can still fall or rise below the 99 cap.
	 */
	public static final void drawBuyConfirm(Graphics g) {
		if (guard11 != Guard.keys[11])
			return;
		GameCanvas.hintId = 19;
		int rects[][] = getFrameRects(131077);
		Item item = selectedItem;
		drawPanel(g, rects[0], 41421, new int[] { 604242, 10878975, 4414433 }, false, true, false, true, 0);
		drawFrame(g, 131077, fullScreenRect);
		int nameRect[] = rects[1];
		drawPanel(g, nameRect, 4177119, null, false, false, false, false, 0);
		g.setColor(0xffffff);
		drawAnchoredText(g, "\u8d2d\u4e70", nameRect, 20);
		drawAnchoredText(g, item.getName(), nameRect, 24);
		int unitRect[] = rects[2];
		drawPanel(g, unitRect, 4177119, null, false, false, false, false, 0);
		g.setColor(0xffffff);
		drawAnchoredText(g, "\u4e2a", unitRect, 24);
		int totalRect[] = rects[3];
		drawPanel(g, totalRect, 4177119, null, false, false, false, false, 0);
		g.setColor(0xffffff);
		drawAnchoredText(g, (new StringBuffer()).append("\u603b\u4ef7:").append(buyCount * item.getPrice()).toString(), totalRect, 20);
		int ownedRect[] = rects[4];
		drawPanel(g, ownedRect, 4177119, null, false, false, false, false, 0);
		int count = 0;
		g.setColor(0xffffff);
		Item owned = Hero.findItem(String.valueOf(item.getId()));
		if (owned != null)
			count = owned.getCount();
		drawAnchoredText(g, (new StringBuffer()).append("\u73b0\u6709:").append(count).toString(), ownedRect, 20);
		int countRect[] = rects[5];
		drawAnchoredText(g, String.valueOf(buyCount), countRect, 20);
		int lessRect[] = rects[9];
		if (buyCount > 0)
			drawFrame(g, 516, lessRect);
		int moreRect[] = rects[10];
		if (buyCount < 99)
			drawFrame(g, 517, moreRect);
		int moneyRect[] = rects[6];
		g.setColor(0xffffff);
		Utils.drawNumber(g, images[9], (new StringBuffer()).append("").append(GameCanvas.parties[0].getMoney()).toString(), moneyRect);
		drawHudTop(g, rects[7]);
		drawHudBottom(g, rects[8]);
	}

	// Draws one page of a paged list; rows hold "id name" in column 0, textRects get labels, iconRects get icons
	private static void drawList(Graphics g, byte[] cursor, String[][] rows, int[][] textRects, int[][] iconRects, int[] scrollRect) {
		if (guard13 != Guard.keys[13])
			return;
		int color = g.getColor();
		if (cursor == questCursor && textRects != null) {
			for (int i = 0; i < textRects.length; i++) {
				int rect[] = textRects[i];
			}
		}
		// No pages means an empty list: one label in the first text rectangle.
		if (cursor[2] <= 0) {
			if (textRects != null) {
				g.setColor(0xffffff);
				drawAnchoredText(g, "\u7a7a", textRects[0], 20);
			}
		} else {
			// Walks the current page from page times page size to the page's last entry, pairing
			// entries with slots 0, 1, 2 and so on.
			int first = cursor[1] * cursor[3];
			int last = first + pageItemCount(cursor) - 1;
			int slot = 0;
			int index = first;
			while (index <= last) {
				// The selected slot gets an outline; inventory slots get a fill and a double frame
				// instead.
				if (currentPageIndex(cursor) == index) {
					g.setColor(10878975);
					if (textRects != null) {
						int rect[] = textRects[slot];
						g.drawRect(rect[1], rect[2], rect[3], rect[4]);
					} else if (iconRects != null) {
						int rect[] = iconRects[slot];
						if (cursor == inventoryCursor) {
							g.setColor(2854105);
							g.fillRect(rect[1], rect[2], rect[3], rect[4]);
							g.setColor(10675500);
							g.drawRect(rect[1], rect[2], rect[3], rect[4]);
							g.drawRect(rect[1] - 1, rect[2] - 1, rect[3] + 2, rect[4] + 2);
						} else {
							g.drawRect(rect[1], rect[2], rect[3], rect[4]);
						}
					}
				}
				if (iconRects != null) {
					int anchor[] = computeAnchor(iconRects[slot], 3);
					short icon = -1;
					// Icons are found by which cursor this is: battle skills and consumables parse
					// the id from the row label, while inventory, gamble and shop use the list
					// index.
					if (cursor == battleSkillCursor) {
						int id = parseLeadingInt(rows[index][0]);
						icon = player.skills[id].getIconId();
					} else if (cursor == consumeCursor) {
						int id = parseLeadingInt(rows[index][0]);
						icon = ((Item) Hero.itemBag.get(String.valueOf(id))).getIconId();
					} else if (cursor == inventoryCursor) {
						icon = Hero.findItem((String) inventoryList.elementAt(index)).getIconId();
					} else if (cursor == gambleCursor) {
						icon = gambleItems[index].getIconId();
					} else if (cursor == shopCursor) {
						if (shopItems.length > 0)
							icon = shopItems[index].getIconId();
					}
					GameCanvas.drawIcon(g, (byte) 2, icon, anchor[0], anchor[1]);
				}
				if (textRects != null) {
					int rect[] = textRects[slot];
					String label = rows[index][0];
					// Keeps the label from its first space on, dropping the leading id; shop lists
					// add the price right-aligned.
					String name = label.substring(label.indexOf(" "));
					g.setColor(0xffffff);
					drawAnchoredText(g, name, rect, 20);
					if (cursor == shopCursor || cursor == battleShopCursor)
						drawAnchoredText(g, rows[index][1], rect, 24);
				}
				index++;
				slot++;
			}
			// A scroll rectangle shorter than two lines gets arrow pieces driven by buyCount
			// instead of a thumb.
			if (scrollRect != null && scrollRect[4] < FontInfo.lineHeight * 2) {
				if (buyCount > 0)
					drawFrame(g, 516, scrollRect);
				if (buyCount >= 99)
					drawFrame(g, 517, scrollRect);
			}
		}
		// Only the shop, quest and inventory cursors get a page thumb.
		if (scrollRect != null && scrollRect[4] >= FontInfo.lineHeight * 2 && (cursor == shopCursor || cursor == questCursor || cursor == inventoryCursor))
			drawPageIndicator(g, scrollRect, cursor, 6);
		g.setColor(color);
	}

	/**
	 * Fills a gauge: filled = value * width / max + 1, so 30 of 120 across 60 pixels fills 16.
	 * Stat 1 uses max stats[2], stat 3 stats[4], stat 20 a fixed 500; other stats draw a
	 * one-pixel-free bar. A max of 0 throws ArithmeticException.
	 */
	public static final void drawStatBar(Graphics g, int[] rect, Hero hero, int stat, int backColor, int fillColor, int borderColor) {
		if (guard8 != Guard.keys[8])
			return;
		int x = rect[1];
		int y = rect[2];
		int width = rect[3];
		int height = rect[4];
		int filled = 0;
		switch (stat) {
		case 1:
			filled = hero.stats[stat] * width / hero.stats[2] + 1;
			break;

		case 3:
			filled = hero.stats[stat] * width / hero.stats[4] + 1;
			break;

		case 20:
			filled = hero.stats[stat] * width / 500 + 1;
			break;

		default:
			break;
		}
		g.setColor(backColor);
		g.fillRect(x, y, width, height);
		g.setColor(fillColor);
		g.fillRect(x, y, filled, height);
		g.setColor(borderColor);
		g.drawRect(x, y, width, height);
	}

	/**
	 * White paragraph in the message panel's rectangle; drawDarkDescription draws the same in
	 * black.
	 */
	public static final void drawDescription(Graphics g, String s) {
		if (guard11 != Guard.keys[11])
			return;
		int rect[] = getFrameRects(131072)[0];
		g.setColor(0xffffff);
		Utils.drawParagraph(g, s, rect[1], rect[2], rect[3], FontInfo.lineHeight);
	}

	public static final void drawDarkDescription(Graphics g, String s) {
		if (guard12 != Guard.keys[12])
			return;
		int rect[] = getFrameRects(131072)[0];
		g.setColor(0x000000);
		Utils.drawParagraph(g, s, rect[1], rect[2], rect[3], FontInfo.lineHeight);
	}

	/**
	 * Common battle backdrop: message, info and party panels.
	 */
	public static final void drawBattleBase(Graphics g) {
		if (guard10 != Guard.keys[10])
			return;
		drawBattlePanels(g);
		drawPartyStatus(g);
	}

	public static final void drawBattleCommands(Graphics g) {
		if (guard13 != Guard.keys[13])
			return;
		drawBattleBase(g);
		drawSelector(g, commandCursor, 1536);
	}

	public static final void drawSkillScreen(Graphics g) {
		if (guard8 != Guard.keys[8])
			return;
		drawBattlePanels(g);
		drawSkillPanel(g);
	}

	public static final void drawItemScreen(Graphics g) {
		if (guard11 != Guard.keys[11])
			return;
		drawBattlePanels(g);
		drawItemPanel(g);
	}

	public static final void drawBattleShopScreen(Graphics g) {
		if (guard8 != Guard.keys[8])
			return;
		drawBattleBase(g);
		drawShopPanel(g);
		if (buyConfirm)
			drawBuyConfirm(g);
		if (resultShown)
			drawMessage(g);
	}

	/**
	 * Skill pick init: clears the last choice and the shortage text, then lists the current
	 * player's skills.
	 */
	private static final void initSkillSelect() {
		if (guard12 != Guard.keys[12])
			return;
		canCast = true;
		pickedItem = null;
		buildSkillList();
	}

	/**
	 * Lists skills with a positive count. Row [0] is the skill's index in player.skills, a space
	 * and its name, which parseLeadingInt reads back; [1] is attribute 9, shown as the cost.
	 */
	private static void buildSkillList() {
		if (guard10 != Guard.keys[10])
			return;
		Vector rows = new Vector();
		Item skills[] = player.skills;
		for (int i = 0; i < skills.length; i++) {
			Item skill = skills[i];
			if (skill != null && skill.getCount() > 0) {
				Vector row = new Vector();
				row.addElement((new StringBuffer()).append(i).append(" ").append(skill.getName()).toString());
				row.addElement((new StringBuffer()).append(" ").append(skill.getAttribute(9)).toString());
				row.addElement((new StringBuffer()).append(" ").append(skill.getSummary()).toString());
				rows.addElement(row);
			}
		}
		battleSkillList = toTable(rows);
		updatePaging(battleSkillCursor, battleSkillList.length);
	}

	/**
	 * -2 returns to the command menu; -1 checks the skill and, when castable, stores the choice
	 * and pops back to the screen below.
	 */
	private static final void handleSkillSelect() {
		if (guard8 != Guard.keys[8])
			return;
		switch (navigatePage(battleSkillCursor)) {
		default:
			break;

		case -2:
			popScreen();
			pushScreen(120);
			break;

		case -1:
			if (battleSkillList.length > 0) {
				byte index = currentPageIndex(battleSkillCursor);
				short skillId = (short) parseLeadingInt(battleSkillList[index][0]);
				// canCast also drives the description panel, which shows the shortage text while
				// it is false.
				canCast = player.canCastSkill(skillId);
				if (canCast) {
					Item skill = player.skills[skillId];
					pickedItem = new int[] { 1, skill.getTemplateId(), skill.getAttribute(3), skill.getAttribute(4), skill.getAttribute(5), skillId };
					popScreen();
				}
			}
			break;
		}
	}

	private static final void drawSkillSelect(Graphics g) {
		if (guard13 != Guard.keys[13])
			return;
		drawSkillScreen(g);
	}

	private static final void initItemSelect() {
		if (guard9 != Guard.keys[9])
			return;
		pickedItem = null;
		buildConsumableList();
	}

	/**
	 * Lists itemBag entries of category 0, each labelled with its bag key, count and summary.
	 */
	private static void buildConsumableList() {
		if (guard9 != Guard.keys[9])
			return;
		Vector usable = new Vector();
		Vector others = new Vector();
		Enumeration enumeration = Hero.itemBag.keys();
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			Item item = (Item) Hero.itemBag.get(key);
			Vector row = new Vector();
			row.addElement((new StringBuffer()).append(key).append(" ").append(item.getName()).toString());
			row.addElement((new StringBuffer()).append(" ").append(String.valueOf(item.getCount())).toString());
			row.addElement((new StringBuffer()).append(" ").append(item.getSummary()).toString());
			short category = item.getCategory();
			if (category == 0) {
				usable.addElement(row);
				continue;
			}
			if (category == 1)
				others.addElement(row);
		}
		consumableList = toTable(usable);
		updatePaging(consumeCursor, consumableList.length);
	}

	/**
	 * -1 looks the item up by the key at the start of its label and stores {2, id, attributes 2, 4
	 * and 5, 0} as pickedItem before closing.
	 */
	private static final void handleItemSelect() {
		if (guard12 != Guard.keys[12])
			return;
		switch (navigatePage(consumeCursor)) {
		default:
			break;

		case -2:
			popScreen();
			pushScreen(120);
			break;

		case -1:
			if (consumableList.length > 0) {
				byte index = currentPageIndex(consumeCursor);
				Item item = (Item) Hero.itemBag.get(String.valueOf(parseLeadingInt(consumableList[index][0])));
				pickedItem = new int[] { 2, item.getId(), item.getAttribute(2), item.getAttribute(4), item.getAttribute(5), 0 };
				popScreen();
			}
			break;
		}
	}

	private static final void drawItemSelect(Graphics g) {
		if (guard12 != Guard.keys[12])
			return;
		drawItemScreen(g);
	}

	private static final void initBattleShop() {
		if (guard8 != Guard.keys[8])
			return;
		buildBattleShopList();
	}

	/**
	 * Fills shopItems and the battle shop rows from shop 0.
	 */
	private static void buildBattleShopList() {
		if (guard11 != Guard.keys[11])
			return;
		Vector rows = new Vector();
		shopItems = Item.getShopItems(0);
		for (int i = 0; i < shopItems.length; i++) {
			Item item = shopItems[i];
			Vector row = new Vector();
			row.addElement((new StringBuffer()).append(String.valueOf(item.getId())).append(" ").append(item.getName()).toString());
			row.addElement((new StringBuffer()).append(" ").append(String.valueOf(item.getPrice())).toString());
			row.addElement((new StringBuffer()).append(" ").append(item.getSummary()).toString());
			rows.addElement(row);
		}
		battleShopList = toTable(rows);
		updatePaging(battleShopCursor, battleShopList.length);
	}

	/**
	 * Battle shop input mirrors handleShop, but only keys 2 and 1 change the count, a confirm
	 * resets GameCanvas.idleTicks, and too little money leaves the dialog open beneath the
	 * message.
	 */
	private static final void handleBattleShop() {
		if (guard8 != Guard.keys[8])
			return;
		GameCanvas.hintId = 18;
		if (resultShown) {
			if (Input.anyKeyPressed()) {
				resultShown = false;
				messageShown = false;
			}
			return;
		}
		if (buyConfirm) {
			if (Input.isKeyPressed(2)) {
				buyCount++;
				if (buyCount > 99)
					buyCount = 99;
			} else if (Input.isKeyPressed(1)) {
				buyCount--;
				if (buyCount < 0)
					buyCount = 0;
			} else if (Input.isKeyPressed(327680) && buyCount > 0) {
				GameCanvas.idleTicks = 0;
				int cost = selectedItem.getPrice() * buyCount;
				if (cost <= GameCanvas.parties[0].getMoney()) {
					GameCanvas.parties[0].addMoney(-cost);
					for (int k = 0; k < buyCount; k++) {
						if (selectedItem.getType() == 0)
							Hero.addEquipment(Item.create(selectedItem.getType(), selectedItem.getTemplateId()));
						else if (selectedItem.getType() == 1)
							Hero.addItem(selectedItem);
					}
					buyConfirm = false;
				} else {
					showMessage("\u5f88\u62b1\u6b49\uff0c\u60a8\u91d1\u94b1\u4e0d\u8db3!");
					resultShown = true;
				}
			} else if (Input.isKeyPressed(131072)) {
				buyConfirm = false;
			}
			return;
		}
		switch (navigatePage(battleShopCursor)) {
		default:
			break;

		case -2:
			popScreen();
			pushScreen(120);
			break;

		case -1:
			if (battleShopList.length > 0) {
				buyCount = 1;
				buyConfirm = true;
				selectedItem = shopItems[currentPageIndex(battleShopCursor)];
			}
			break;
		}
	}

	private static final void drawBattleShop(Graphics g) {
		if (guard10 != Guard.keys[10])
			return;
		drawBattleShopScreen(g);
	}

	/**
	 * Gamble init: resets the text offset and lists the current shop's items.
	 */
	private static final void initGamble() {
		if (guard13 != Guard.keys[13])
			return;
		scrollX = 0;
		buildGambleList();
	}

	private static void buildGambleList() {
		if (guard8 != Guard.keys[8])
			return;
		Vector rows = new Vector();
		gambleItems = Item.getShopItems(GameCanvas.shopId);
		for (int i = 0; i < gambleItems.length; i++) {
			Item item = gambleItems[i];
			Vector row = new Vector();
			row.addElement((new StringBuffer()).append(String.valueOf(item.getId())).append(" ").append(item.getName()).toString());
			row.addElement((new StringBuffer()).append(" ").append(String.valueOf(item.getPrice())).toString());
			row.addElement((new StringBuffer()).append(" ").append(item.getSummary()).toString());
			rows.addElement(row);
		}
		gambleList = toTable(rows);
		updatePaging(gambleCursor, gambleList.length);
	}

	/**
	 * A stake needs 1000 money: a Utils.random(4) draw above 2 adds 2000, otherwise 1000 is taken.
	 * Too little money only shows a message.
	 */
	private static final void handleGamble() {
		if (guard11 != Guard.keys[11])
			return;
		if (messageShown) {
			if (Input.anyKeyPressed())
				messageShown = false;
			return;
		}
		if (resultShown) {
			if (Input.isKeyPressed(327680))
				resultShown = false;
			else if (Input.isKeyPressed(131072))
				resultShown = false;
			return;
		}
		if (buyConfirm) {
		}
		switch (navigatePage(gambleCursor)) {
		default:
			break;

		case -2:
			popScreen();
			GameCanvas.setState((byte) 8);
			break;

		case -1:
			if (gambleList.length > 0) {
				selectedItem = gambleItems[currentPageIndex(gambleCursor)];
				if (1000 <= GameCanvas.parties[0].getMoney()) {
					if (Utils.random(4) > 2) {
						showMessage("\u606D\u559C\u60A8\uFF0C\u60A8\u62BC\u4E2D\u4E86!");
						GameCanvas.parties[0].addMoney(2000);
					} else {
						GameCanvas.parties[0].addMoney(-1000);
						showMessage("\u5F88\u62B1\u6B49\uFF0C\u60A8\u62BC\u9519\u4E86!");
					}
				} else {
					showMessage("\u5F88\u62B1\u6B49\uFF0C\u60A8\u91D1\u94B1\u4E0D\u8DB3!");
				}
			}
			break;
		}
	}

	/**
	 * Frame 131078: the list is drawn twice over rects 3 and 4, once with labels and once with
	 * icons and arrows in rects[5].
	 */
	private static final void drawGamble(Graphics g) {
		if (guard11 != Guard.keys[11])
			return;
		int rects[][] = getFrameRects(131078);
		drawPanel(g, rects[0], 41421, new int[] { 604242, 10878975, 4414433 }, true, true, true, true, 0);
		drawFrameAt(g, 131078);
		int slots[][] = {rects[3], rects[4]};
		drawList(g, gambleCursor, gambleList, slots, null, null);
		slots = (new int[][] { rects[3], rects[4] });
		int scrollRect[] = rects[5];
		drawList(g, gambleCursor, null, null, slots, scrollRect);
		if (messageShown)
			drawMessage(g);
		int moneyRect[] = rects[6];
		drawPanel(g, moneyRect, 26486, null, false, false, false, false, 0);
		Utils.drawNumber(g, images[9], (new StringBuffer()).append("").append(GameCanvas.parties[0].getMoney()).toString(), moneyRect);
		drawHudTop(g, rects[1]);
		drawHudBottom(g, rects[2]);
	}

	/**
	 * Copies a Vector of Strings into a new array in the same order.
	 */
	public static final String[] toStringArray(Vector vector) {
		if (guard8 != Guard.keys[8])
			return null;
		String strings[] = new String[vector.size()];
		for (int i = 0; i < strings.length; i++)
			strings[i] = (String) vector.elementAt(i);

		return strings;
	}

	/**
	 * Turns a Vector of row Vectors into a String table, then empties the input Vector.
	 */
	public static final String[][] toTable(Vector vector) {
		if (guard10 != Guard.keys[10])
			return null;
		String rows[][] = new String[vector.size()][];
		for (int i = 0; i < rows.length; i++)
			rows[i] = toStringArray((Vector) vector.elementAt(i));

		vector.removeAllElements();
		return rows;
	}

	/**
	 * Reads the decimal number before the first space; a NumberFormatException is printed and
	 * gives 0.
	 */
	private static int parseLeadingInt(String s) {
		if (guard10 != Guard.keys[10])
			return 0;
		try {
			return Integer.parseInt(s.substring(0, s.indexOf(" ")), 10);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Corner pieces 2048-2051 are id 0, state 8, frames 0-3. When the frame has more than one
	 * rect, icon iconId is drawn at rect 1. With showArrow set, piece 517 bobs below rect 2 as
	 * blinkFrame cycles 0-4.
	 */
	public static final void drawRelicPanel(Graphics g, int frameId, Actor actor, int iconId, boolean showArrow) {
		if (guard11 != Guard.keys[11])
			return;
		int color = g.getColor();
		int rects[][] = getFrameRectsChecked(frameId);
		int rect[] = rects[0];
		drawPanel(g, rect, 16180407, new int[] { 12648191, 212291 }, false, false, false, false, 0);
		drawBlock(g, 2048, rect[1], rect[2]);
		drawBlock(g, 2049, rect[1], rect[2] + rect[4]);
		drawBlock(g, 2050, rect[1] + rect[3], rect[2]);
		drawBlock(g, 2051, rect[1] + rect[3], rect[2] + rect[4]);
		if (rects.length > 1) {
			int center[] = computeAnchor(rects[1], 65);
			GameCanvas.drawIcon(g, (byte) 1, iconId, center[0], center[1]);
			if (showArrow) {
				rect = rects[2];
				drawBlock(g, 517, rect[1], rect[2] + blinkFrame);
				if (blinkFrame++ > 3)
					blinkFrame = 0;
			}
		}
		g.setColor(color);
	}

	/**
	 * Same result as getFrameRects.
	 */
	public static final int[][] getFrameRectsChecked(int frameId) {
		if (guard8 != Guard.keys[8])
			return null;
		return getFrameRects(frameId);
	}

	/**
	 * Init per screen id: 0 main menu, 1 help, 3 credits, 101-108 the info, status, inventory,
	 * equipment, skill, quest, shop and system screens, 120-124 battle commands, skill pick, item
	 * pick, battle shop and gamble, 126 music. Other ids do nothing.
	 */
	private static void dispatchInit(int i) {
		if (guard8 != Guard.keys[8])
			return;
		switch (i) {
		case 0:
			initMainMenu();
			break;

		case 1:
			resetScrollOffset();
			break;

		case 3:
			resetAboutScroll();
			break;

		case 101:
			initInfoMenu();
			break;

		case 102:
			initStatus();
			break;

		case 103:
			initInventory();
			break;

		case 104:
			buildEquipmentList();
			break;

		case 105:
			initSkills();
			break;

		case 106:
			buildQuestList();
			break;

		case 107:
			initShop();
			break;

		case 108:
			resetGameMenuCursor();
			break;

		case 120:
			clearPickedItem();
			break;

		case 121:
			initSkillSelect();
			break;

		case 122:
			initItemSelect();
			break;

		case 123:
			initBattleShop();
			break;

		case 124:
			initGamble();
			break;

		case 126:
			resumeMusic();
			break;

		default:
			break;
		}
	}

	/**
	 * Input handling per screen id, with the same ids as dispatchInit.
	 */
	private static void dispatchUpdate(int i) {
		if (guard8 != Guard.keys[8])
			return;
		switch (i) {
		case 0:
			handleMainMenu();
			break;

		case 1:
			handleBackOrExit();
			break;

		case 3:
			handleBack();
			break;

		case 101:
			handleInfoMenu();
			break;

		case 102:
			handleStatus();
			break;

		case 103:
			handleInventory();
			break;

		case 104:
			handleEquipment();
			break;

		case 105:
			handleSkills();
			break;

		case 106:
			handleQuests();
			break;

		case 107:
			handleShop();
			break;

		case 108:
			handleSystemMenu();
			break;

		case 120:
			handleBattleMenu();
			break;

		case 121:
			handleSkillSelect();
			break;

		case 122:
			handleItemSelect();
			break;

		case 123:
			handleBattleShop();
			break;

		case 124:
			handleGamble();
			break;

		case 126:
			toggleMusicKey();
			break;

		default:
			break;
		}
	}

	/**
	 * Drawing per screen id, with the same ids as dispatchInit.
	 */
	private static void dispatchDraw(Graphics g, int i) {
		if (guard9 != Guard.keys[9])
			return;
		switch (i) {
		case 0:
			drawMainMenu(g);
			break;

		case 1:
			drawHelp(g);
			break;

		case 3:
			drawCredits(g);
			break;

		case 101:
			drawInfoMenu(g);
			break;

		case 102:
			drawStatus(g);
			break;

		case 103:
			drawInventory(g);
			break;

		case 104:
			drawEquipment(g);
			break;

		case 105:
			drawSkills(g);
			break;

		case 106:
			drawQuests(g);
			break;

		case 107:
			drawShop(g);
			break;

		case 108:
			drawSystemMenu(g);
			break;

		case 120:
			drawBattleMenuScreen(g);
			break;

		case 121:
			drawSkillSelect(g);
			break;

		case 122:
			drawItemSelect(g);
			break;

		case 123:
			drawBattleShop(g);
			break;

		case 124:
			drawGamble(g);
			break;

		case 126:
			drawMusicOptions(g);
			break;

		default:
			break;
		}
	}

	static {
		// Static initializers run in textual order, so the guard fields above are set before the
		// paging helpers called here check them.
		margin = 3 * FontInfo.charWidth;
		tabBuffer = new int[5];
		tabHeights = new int[5];
		rectBuffer = new int[5];
		tabTitles = new String[4];
		slotCounts = new int[5];
		lineBuffer = new int[5];
		fullScreenRect = (new int[] { 0, 0, 0, 240, 320 });
		historyStack = new int[15];
		// -1 marks an empty screen stack.
		stackTop = -1;
		keyNames = (new String[] { "xx", "yy" });
		tabCursors = new byte[3];
		resetPaging(tabCursors, keyNames.length, 0);
		mainMenuItems = (new String[] { "新游戏", "继续", "设置", "更多游戏", "帮助", "关于", "退出" });
		mainMenuCursor = new byte[3];
		resetPaging(mainMenuCursor, mainMenuItems.length, 0);
		// Scroll box for the help and credits text; [4] (280) is also where their scroll
		// restarts.
		screenRects = (new int[] { -1, 20, 20, 200, 280 });
		infoMenuItems = (new String[] { "属性", "装备", "物品", "技能", "任务" });
		infoMenuCursor = new byte[3];
		resetPaging(infoMenuCursor, infoMenuItems.length, 0);
		tabIndex = new byte[3];
		tabNames = Texts.equipTypeNames;
		equipOptions = (new String[] { "某主角使用", "卖掉" });
		inventoryCursor = new byte[8];
		// Inventory grid: 24 per page in 6 columns. The other list cursors page by 2, 4 or 5 in one
		// column, or 2 columns for skills and consumables.
		setupPagedRange(inventoryCursor, 0, 24, (byte) -1, (byte) 2, 6);
		equipCursor = new byte[3];
		// No options until the inventory popup sizes it.
		resetPaging(equipCursor, 0, 1);
		questCursor = new byte[8];
		setupPaging(questCursor, 0, 4, (byte) -1, (byte) 2);
		shopCursor = new byte[8];
		setupPaging(shopCursor, 0, 5, (byte) -1, (byte) 2);
		gameMenuItems = (new String[] { "音乐", "继续游戏", "游戏帮助", "存储游戏", "退出" });
		gameMenuCursor = new byte[3];
		resetPaging(gameMenuCursor, gameMenuItems.length, 1);
		commandLabels = new String[] { "\u653B","\u6280", "\u7269","\u9632", "\u9003", "\u5546"};
		commandCursor = new byte[3];
		resetPaging(commandCursor, commandLabels.length, 0);
		canCast = true;
		battleSkillCursor = new byte[8];
		setupPagedRange(battleSkillCursor, 0, 4, (byte) -1, (byte) 2, 2);
		consumeCursor = new byte[8];
		setupPagedRange(consumeCursor, 0, 4, (byte) -1, (byte) 2, 2);
		battleShopCursor = new byte[8];
		setupPaging(battleShopCursor, 0, 4, (byte) -1, (byte) 2);
		gambleCursor = new byte[8];
		setupPaging(gambleCursor, 0, 2, (byte) -1, (byte) 2);
		shortBuf = new short[2];
	}
}
