/*
 * Serves as the abstract base for the game's screen states and as a shared static hub those states
 * draw on. Each instance keeps a stack of PagedGrid screens: paintScreens draws them bottom to
 * top, input goes only to currentScreen, and commitState moves targetState into currentState.
 * Subclasses supply update and drawContent. The static side holds the cached Animation panels, the
 * item and equipment tables, the options menu, the help pages, the save-slot dialog, a sound layer
 * over two code banks, and a paged text reveal, where loadTextPages must run before advanceReveal,
 * nextPage or drawRevealText. Save records are written and read field by field in one fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public abstract class GameState {
	/**
	 * Two-entry int pairs handed to Resources.open as its third argument. Of these, only
	 * RANGE_EFFECTS and RANGE_PRESETS are used here, and each is passed next to a count equal to
	 * its second entry.
	 */
	public static final int RANGE_SPRITE[]    = {0, 28};
	public static final int RANGE_TILESETS[]      = {0, 20};
	
	public static final int RANGE_EFFECTS[]       = {0, 80};
	public static final int RANGE_DIALOG[]    = {0, 116};
	public static final int RANGE_CLASSES[]      = {0, 48};
	public static final int RANGE_NPCS[]     = {0, 58};
	public static final int RANGE_FIGHTS[]      = {0, 26};
	public static final int RANGE_UI[]    = {0, 28};
	public static final int RANGE_TABLES[]     = {0, 30};
	public static final int RANGE_MAPS[]      = {0, 69};
	public static final int RANGE_PRESETS[]      = {0, 49};

	static {
		int[] defaultRange = {0, 3};
		int[] listRange = {0, 1, 2, 3, 4, 5, 6, 7, 23, 24, 60, 61, 62, 63, 64, 39, 40, 46, 56, 71};
	}

	/**
	 * Set by addScreen and bringToFront. currentScreenIndex polls only this screen, so other
	 * screens in the stack get no input from there.
	 */
	public PagedGrid currentScreen; // 현재 포커스된 스크린
	/**
	 * Fixed room for ten screens. addScreen does not check the bound, so adding an eleventh
	 * without clearScreens throws ArrayIndexOutOfBoundsException.
	 */
	public PagedGrid[] screens = new PagedGrid[10];
	public int screenCount; // 스크린 카운트
	public boolean visible; // 스크린 그리기 여부

	/**
	 * Seventy-two-slot cache that loadPanel fills after initPanelCache. For each slot, the three
	 * parallel arrays record the frame entry, the image entry and the pack tag the panel came
	 * from, so an identical request is served without reloading.
	 */
	public static Animation[] panelCache;
	public static int[] panelFrameEntries;
	public static int[] panelImageEntries;
	public static String[] panelTags;
	/**
	 * Seeded with the current time, so sequences differ between runs.
	 */
	public static Random random = new Random(System.currentTimeMillis());
	public static int tickCount;

	public int currentState, targetState;

	public static boolean redrawPending;
	public static boolean dirty; // 다시 그리기 필요
	public static int gameTick;

	/**
	 * The active party. The inventory helpers and the get/compute stat methods read and change
	 * this object, while loadSaveData returns separate PartyData objects.
	 */
	public static PartyData playerData = new PartyData(); // 데이터 정보 등록

	public static byte[] encounterTable;
	public static byte[] extraBytes;
	public static char[][] itemTable;
	public static char[][] spellTable;
	public static short[][] weaponTable;
	public static short[][] armorTable;
	public static short[][][] shopLists = new short[6][][];
	public static short[][] innPrices = new short[7][2];
	public static int[] expTable;
	public static short[][] zoneRects;
	public static int statNumber;

	public static Animation borderPanel;
	public static Animation titlePanel;
	public static Animation iconPanel;
	public static Animation cursorPanel;
	public static Animation smallFont;
	public static Animation unitPanel;
	public static Animation[] npcPanels;
	public static Animation effectPanel;

	public boolean timing; // 처리중
	public long startMillis, carryMillis; // 밀리세컨즈

	public static byte[][] mapInfo;
	public static byte[] unitData;
	public static PartyData[] savedParties;

	public int selectedIndex;
	
	public static int leftKeyLabel, rightKeyLabel;
	
	public static char[] toastText;
	public static int toastTimer;
	
	public static int chosenSpell;
	public static int fadeFrames;
	public static int reviveCursor;
	public static int shopMember;
	
	public static PagedGrid helpMenu; // help topic menu
	public static int loadingStep = 0; // field load step 0..15
	public static Animation loadingSprite = null;
	
	public static PagedGrid yesNoMenu = null; // "Yes" / "No" choice
	
	/**
	 * Text ids of the ten help topics. The same index selects the topic's row in helpPageTexts and
	 * its title in drawListPage.
	 */
	public static final int[] helpTopicIds = {206,207,208,209,210,211,212,213,214,215};
	
	public static int listPage = 0;
	public static int listScroll = 0;
	public static int listHeight = 0;
	/**
	 * Up to 18 laid-out rows for the open help page, filled by openListPage. Each row is {text id,
	 * top offset, bottom offset}, in pixels from the start of the page.
	 */
	public static int[][] listRows = new int[18][3];
	public static int listCount = 0;
	
	/**
	 * One row per help topic, parallel to helpTopicIds. Each row lists the text ids drawn in order
	 * on that topic's page, and an id that repeats is drawn again each time it appears.
	 */
	public static final int[][] helpPageTexts = {
            {216},
            {217},
            {218},
            {219},
            {220},
            {221},
            {233,236},
            {247,313,248,313,249,250,251,252,253,313,254,313,255},
            {258},
            {259},
    };

	/**
	 * Per-record cache for save records 0..3, indexed by recordId. blobLoaded marks that a record
	 * was read once, even when it came back missing and cachedBlobs stays null.
	 */
	public static byte[][] cachedBlobs = new byte[4][];
	public static boolean[] blobLoaded = new boolean[4];

	public static int savedSelections[] = new int[10];

	public static int optionCursor;
	public static int optionRows;
	public static int optionScroll;

	public int[] cursorCell = new int[2];
	public static int menuFrame;
	public int frameCounter;

	public short[][] tileGrid; // 타일 그리드
	public short[][] tileShadow; // 타일 섀도
	
	public int spriteCount;
	
	public static final int OPT_COUNT = 7;
	/**
	 * handleOptionInput, toggleAudio and toggleVibration treat index 3 as the audio mode (0..3)
	 * and index 4 as vibration (0 or 1). optionMax gives each option's highest value, and changes
	 * wrap between 0 and that value.
	 */
	public static int[] optionValues = new int[OPT_COUNT]; // 옵션 값
	public static int[] optionMax = {1, 1, 1, 3, 1, 1, 1}; // 옵션 최대
	/**
	 * Maps each options-menu row to an option index. drawOptions and handleOptionInput read
	 * optionOrder only for rows below optionCount, which decrementOptionCount lowers.
	 */
	public static int[] optionOrder = {0, 1, 2, 3, 4, 5}; // 옵션 순서
	public static int optionCount = OPT_COUNT; // 옵션 개수

	/**
	 * One row per option. Entry 0 is the option's title text id, then each value has a pair: its
	 * label at 1 + 2*value and its description at 2 + 2*value. Rows of five entries therefore
	 * cover values 0..1, and the nine-entry row for option 3 covers 0..3, matching optionMax.
	 */
	public static int[][] optionLabels = {
        {265, 270, 274, 269, 273},
        {266, 272, 276, 271, 275},
        {319, 320, 321, 322, 323},
        {290, 284, 288, 282, 286, 283, 287, 272, 289},
        {267, 272, 278, 271, 277},
        {268, 272, 280, 271, 279},
	};

	/**
	 * Computed by layoutPanel from MainCanvas.lineHeight and read by drawSlotPanel,
	 * drawHeaderScreen and drawSaveDialog, so layoutPanel has to run again whenever the line
	 * height differs.
	 */
	public static int panelTop;
	public static int panelBottom;
	public static int memberColumnWidth;

	static final int MAX_SLOTS = 3;
	static final int MAX_MESSAGES = 10;

	/**
	 * Lines of the save dialog's message box, filled by pushMessage and drawn in order by
	 * drawSaveDialog. messageCount says how many are valid.
	 */
	public static char[][] messageLines = new char[MAX_MESSAGES][];
	public static int messageCount;
	/**
	 * Parties shown in the save dialog's slots, each with a number beside it. A slotNumbers entry
	 * of -1 suppresses that number.
	 */
	public static PartyData[] slotParties = new PartyData[MAX_SLOTS];
	public static int[] slotNumbers = new int[MAX_SLOTS];
	public static int slotCount;

	public static char[] titleText = null;
	public static boolean yesNoMode = false; // save dialog shows yesNoMenu
	public static boolean compactView = false;
	public static PagedGrid saveSlotMenu = null; // 저장 스크린

	public static int pendingSaveId = -1; // -1이 아니면 팩에서 세이브 데이터를 읽는다

	public static int dialogChoice; // the save dialog's yes/no or slot choice
	public static int lastSaveSlot; // the slot the inn's save prompt preselects
	public static int markedSlot = -1; // the inventory slot marked in the party menu, -1 = none
	public static int lastIndex = -1; // -1 = message box open/close sounds play
	public static int nextTrack;
	public static int patrolDirIdx;
	public static boolean slicesStale;
	public static Animation statusIcons, badgeSprite, transitionSprite, screenFader;

	public static void collectGarbage() {
		System.gc();
	}

	// 사인 테이블 (x1000, 0~90도)
	private static short[] sinTable = {
		0, 17, 34, 52, 69, 87, 104, 121, 139, 156, 173, 190, 207,
		225, 241, 258, 275, 292, 309, 325, 342, 358, 374, 390,
		406, 422, 438, 454, 469, 484, 500, 515, 529, 544, 559,
		573, 587, 601, 615, 629, 642, 656, 669, 682, 694, 707,
		719, 731, 743, 754, 766, 777, 788, 798, 809, 819, 829,
		838, 848, 857, 866, 874, 882, 891, 898, 906, 913, 920,
		927, 933, 939, 945, 951, 956, 961, 965, 970, 974, 978,
		981, 984, 987, 990, 992, 994, 996, 997, 998, 999, 999, 1000
	};
	
	public static boolean soundToggle, musicToggle;

	public static int[] musicCodes = {
		32768, 32769, 32770, 32771, 32772, 32773, 32774, 32775, 32776, 32777, 32778, 32779, 32780,
		32781, 32782, 32783, 32784, 32785, 32786, 32787, 32788, 32789
	};

	public static int[] effectCodes = {
		8214, 8215, 8216, 8217, -1, -1, 8218, 8219, 8220, 8221, 8222, 8223, 8224, -1, 8226, 8227, 8228,
		8229, -1, 8230, 8231, 8232, 8233, -1, 8234, 8235, 8236, 8237, 8238, 8239, 8240, 8241, 8242, 8243, 8244,
		8245, 8246, 8247, 8248, 8249, 8250, 8251, -1, 8252, 8253, 8254, 8255, -1, -1, 8256, 8257, -1, -1, 8258,
		8259, -1, 8260, 8261, 8262, 8263
	};

	/**
	 * State of the paged text reveal. textSource is wrapped into lines, and lines are grouped into
	 * pages of linesPerPage. revealLine is the line being revealed, and revealLimitCurrent is the
	 * textSource offset up to which its characters are shown.
	 */
	private static int linesPerPage = 0; // 페이지 당 라인
	private static int totalLines = 0; // 라인 개수
	private static int revealLine = 0; // 라인 인덱스
	private static int pageIndex = 0; // 페이지 인덱스
	private static int pageTotal = 0; // 페이지 총계
	private static long lastTickMillis = 0; // 마지막 타이머 밀리세컨즈

	private static int revealLimitCurrent = 0; // 현재 공개 제한
	/**
	 * Box size that the current lineBreaks were built for. loadTextPages rebuilds the layout only
	 * when the size differs or lineBreaks is null.
	 */
	private static int cachedWidth = 0, cachedHeight = 0;
	public static char[] textSource = null; // 텍스트 소스
	public static boolean awaitingDraw = false;
	
	/**
	 * Layout from MainCanvas.buildLineBreaks. After a 3-entry header, line i uses entry 2*i + 3
	 * for its end offset in textSource and entry 2*i + 4 for its pixel width, which drawRevealText
	 * uses to centre the line. The next line starts one past that end offset.
	 */
	public static short[] lineBreaks = null;
	/**
	 * pageStarts[p] is the first line of page p, and pageStarts[pageTotal] equals totalLines, so
	 * pageStarts[p + 1] bounds every page p, including the last.
	 */
	public static int[] pageStarts = null; // 페이지 시작 라인

	/**
	 * Empties the screen stack and makes it visible again. The dropped screens keep their active
	 * flags as they were.
	 */
	public final void clearScreens() {
		currentScreen = null;
		for(int i=0; i<screens.length; i++)
			screens[i] = null; // 스크린 초기화
		screenCount = 0; // 스크린 카운트 초기화
		visible = true; // 스크린 가시화 활성
	}
	
	/**
	 * Pushes a screen on top and gives it focus. There is no duplicate check, so adding the same
	 * grid twice paints it twice.
	 */
	public final void addScreen(PagedGrid screen) // 스크린 추가
	{
		screens[screenCount] = screen; // 스크린 등록
		currentScreen = screen; // 현재 항목으로 지정
		screenCount++; // 스크린 카운트 추가
	}
	
	/**
	 * Draws in stack order, so the screen added last lands on top of the others.
	 */
	public final void paintScreens(Graphics g) {
		if(!visible)
			return; // 가시화 비활성화시 그대로 탈출
		for(int i=0; i<screenCount; i++)
			screens[i].paint(g); // 스크린을 등록 횟수만큼 그리기
	}
	
	/**
	 * Returns the focused screen's pollInput result, or -1 when no screen has focus.
	 */
	public final int currentScreenIndex() {
		if(currentScreen == null)
			return -1; // 비어 있음, 그대로 탈출
		// 입력 처리
		return currentScreen.pollInput();
	}
	
	/**
	 * Moves screen to the top of the stack and shifts the ones above it down one place, so [A, B,
	 * C] with A becomes [B, C, A]. When the stack is empty, or screen is already on top, it
	 * returns before updating currentScreen. A screen not in the stack becomes currentScreen
	 * without being added.
	 */
	public final void bringToFront(PagedGrid screen) { // screens 내부 순서 정렬
		screen.active = true;
		if(screenCount == 0 || screens[screenCount-1] == screen)
			return; // 이미 맨 앞임
		for(int i=0; i<screenCount; i++)
		{
			if(screens[i] == screen)
			{
				// After the shift the loop keeps scanning and meets the moved screen again in the
				// last place. Rewriting it there leaves the order unchanged.
				for(int j=i+1; j<screenCount; j++)
					screens[j-1] = screens[j];
				screens[screenCount-1] = screen;
			}
		}
		currentScreen = screen;
	}
	
	/**
	 * Only clears the active flag. The screen stays in the stack.
	 */
	public static void releaseScreen(PagedGrid screen) {
		screen.active = false;
	}

	/**
	 * Allocates empty caches and drops any earlier panels. loadPanel needs this to have run.
	 */
	public static void initPanelCache() {
		panelCache = new Animation[72];
		panelFrameEntries = new int[72];
		panelImageEntries = new int[72];
		panelTags = new String[72];
	}

	public static Animation loadPanel(int slot, int frames, int images) {
		return loadPanel(slot, frames, images, -1);
	}

	/**
	 * A slot is reused without reading when its recorded frame entry, image entry and pack tag all
	 * match. The tag is compared by reference, so it must be the very String object held in
	 * Resources.currentPack. The loads seek into whatever pack Resources has open, which is why
	 * loadEffectAnimation opens one around its call.
	 */
	public static Animation loadPanel(int slot, int frames, int images, int paletteIndex) {
		if (panelCache[slot] != null && panelFrameEntries[slot] == frames && panelImageEntries[slot] == images && panelTags[slot] == Resources.currentPack)
			return panelCache[slot];
		// A panel flagged keepLoaded keeps its Animation object and only has its playback reset.
		// Any other panel is discarded and garbage-collected first, so its old memory can be
		// reclaimed before the new data is read.
		if (panelCache[slot] == null || !panelCache[slot].keepLoaded) {
			panelCache[slot] = null;
			System.gc();
			panelCache[slot] = new Animation();
		}
		if (panelCache[slot].keepLoaded) {
			panelCache[slot].animIndex = -1;
			panelCache[slot].frameIndex = 0;
		}
		// Frames are read before the image, and each seek positions Resources at the entry the
		// following load reads.
		Resources.seek(frames);
		panelCache[slot].loadFrames();
		Resources.seek(images);
		panelCache[slot].loadImage(false);
		panelFrameEntries[slot] = frames;
		panelImageEntries[slot] = images;
		panelTags[slot] = Resources.currentPack;
		// An optional palette index selects that palette and then calls dispose on the palette
		// object.
		if (paletteIndex != -1) {
			panelCache[slot].palette.selectPalette(paletteIndex);
			panelCache[slot].palette.dispose();
		}
		return panelCache[slot];
	}

	/**
	 * Releases the twenty-nine sprite slots 30..58, then runs one garbage collection.
	 */
	public static void releaseSpritePanels() {
		for (int i = 0; i < 29; i++)
			releasePanel(30 + i);
		System.gc();
	}

	/**
	 * Releases the effect slots 61..64.
	 */
	public static void releaseEffectPanels() {
		for (int i = 0; i < 4; i++)
			releasePanel(61 + i);
		System.gc();
	}

	/**
	 * Releases the UI slots 10..21.
	 */
	public static void releaseUiPanels() {
		for (int i = 0; i < 12; i++)
			releasePanel(10 + i);
		System.gc();
	}

	/**
	 * Clearing the entries forces the next loadPanel to reload, even for keepLoaded panels, which are
	 * otherwise left in place.
	 */
	public static void releasePanel(int slot) {
		if (panelCache[slot] != null) {
			// Resetting both entries to -1 makes the next loadPanel for this slot miss the cache.
			panelFrameEntries[slot] = -1;
			panelImageEntries[slot] = -1;
			if (panelCache[slot].keepLoaded)
				return; // 유지되는 패널은 해제하지 않는다
			panelCache[slot] = null;
			System.gc();
		}
	}

	/**
	 * Converts a text id to a String by joining its characters.
	 */
	public static String getText(int id) {
		return MainCanvas.joinChars(MainCanvas.getTextChars(id));
	}
	
	/**
	 * While toastTimer is positive, draws the toast as a 120 px wide box at the top-left, two
	 * lines tall plus padding, in the default frame colour.
	 */
	public static void drawToast(Graphics g)
	{
		if (toastTimer > 0) 
			drawTextBox(g, 0, 0, 120, 2 * MainCanvas.lineHeight + 10, toastText, -1);
	}
	
	/**
	 * Counts toastTimer down by one per call. On reaching zero it clears the text and requests a
	 * repaint so the box disappears, so a toast shown with timer 10 stays for ten calls.
	 */
	public static void tickToast()
	{
		if (toastTimer > 0) {
			toastTimer--;
			if (toastTimer == 0) {
				toastText = null;
				dirty = true;
				MainCanvas.needsRepaint = true;
			}
		}
	}
	
	/**
	 * Replaces any current toast at once. A timer of 0 or less is never drawn.
	 */
	public static void showToast(char[] text, int timer) {
		toastText = text;
		toastTimer = timer;
	}

	/**
	 * Cycles the audio mode 0..3. The chosen label id decides whether music and sound stay on.
	 * Sounds of a bank being turned off are stopped first, so nothing keeps playing.
	 */
	public static void toggleAudio() {
		// The mode wraps after 3, so 3 goes back to 0. The toast text is the option title, a colon
		// and a line break, then the label of the new value.
		int value = (optionValues[3] + 1) % 4;
		optionValues[3] = value;
		showToast(new StringBuffer().append(getText(optionLabels[3][0])).append(":\n").append(getText(optionLabels[3][1 + 2 * value])).toString()
				.toCharArray(), 10);
		// With the labels in optionLabels[3], value 0 (284) turns both on, 1 (282) music only, 2
		// (283) sound only, and 3 (272) neither.
		int label = optionLabels[3][1 + value * 2];
		boolean music = label == 284 || label == 282;
		boolean sound = label == 284 || label == 283;
		// Bank 0 holds the music codes and bank 1 the sound codes. Both are stopped while their
		// toggle is still on.
		if (!music)
			stopSoundBank(0);
		if (!sound)
			stopSoundBank(1);
		if (!music)
			MainCanvas.stopMusic();
		musicToggle = music;
		soundToggle = sound;
		// Unlike toggleVibration this does not call saveOptions, and loadOptions skips option 3
		// when it reads the record.
		MainCanvas.setAudio(musicToggle, soundToggle, false);
	}

	/**
	 * Flips option 4 between 0 and 1 and shows its new label in a toast. It then applies the
	 * setting, calls MainCanvas.vibrate(66) when switching on, and saves all options.
	 */
	public static void toggleVibration() {
		int value = 1 - optionValues[4];
		optionValues[4] = value;
		showToast(new StringBuffer().append(getText(optionLabels[4][0])).append(":\n").append(getText(optionLabels[4][1 + 2 * value])).toString()
				.toCharArray(), 10);
		MainCanvas.setVibration(value == 1);
		if (value == 1)
			MainCanvas.vibrate(66);
		saveOptions();
	}

	/**
	 * Hook for subclasses, empty by default.
	 */
	public void onShow() {}

	public abstract int update();
	
	public abstract void drawContent(Graphics g);

	/**
	 * Copies the requested state into the current one. The comparison only avoids a needless
	 * write.
	 */
	public void commitState() {
		if(currentState != targetState) currentState = targetState;
	}

	public static void drawTextId(Graphics g, int textId, int x, int y, int anchor) {
		MainCanvas.drawTextBox(g, textId, x, y, anchor);
	}
	
	/**
	 * Looks at no more than the first three characters. If any of them is above 0xFF, the String
	 * is drawn with MainCanvas.drawString; otherwise it is converted with toChars and drawn with
	 * drawText. A wide character after the third position does not switch the path, and an empty
	 * string takes the drawText path.
	 */
	public static void drawTextString(Graphics g, String text, int x, int y, int alignment)
	{
		if (text.length() > 0) {
			for (int i=0; i < text.length() && i<3; i++) {
				if ((text.charAt(i) & 0xFF00) > 0) {
					MainCanvas.drawString(g, text, x, y, alignment);
					return;
				}
			}
		}
		MainCanvas.drawText(g, MainCanvas.toChars(text), x, y, alignment);
	}
	
	public static void drawTextString(Graphics g, String text, int x, int y)
	{
		drawTextString(g, text, x, y, Graphics.LEFT | Graphics.TOP);
	}

	public static void drawTextId(Graphics g, int textId, int x, int y) {
		drawTextId(g, textId, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Sets the caption for the party's location. It shows the map zone on the field (mapId 0),
	 * or the floor text for other pages. It returns early when mapId is -1.
	 */
	public static void refreshLocationCaption(PartyData party) // sets party.caption
	{
		if(party.mapId == -1) // 위치 정보가 없으면 스킵한다
			return;

		// Block 14 is loaded for the lookup and unloaded before either return.
		Resources.loadBlock(14);

		short mapIndex = party.mapId;
		int x = party.position[0]; // 위치 X
		int y = party.position[1]; // 위치 Y
		short locationId = party.locationId;
		int zone = 0;

		if(mapIndex == 0) // 필드 지도
		{
			// Every rectangle is tested, and the last one containing (x, y) wins; zone stays 0
			// when none does. A rectangle is {minX, minY, maxX, maxY}, with the bounds inclusive.
			for(int i = 0; i < zoneRects.length; i++) {
				if(zoneRects[i][0] <= x &&
					zoneRects[i][1] <= y &&
					zoneRects[i][2] >= x &&
					zoneRects[i][3] >= y) // 지역 사각형 비교
					zone = i;

				// Both overrides sit inside the loop, so they are re-applied after each rectangle,
				// and a later matching rectangle can still replace them. The final zone therefore
				// depends on the order of the rectangles.
				if(locationId >= 61 && locationId <= 65)
					zone = zoneRects.length-1;

				// Inside x 170..220 and y 35..90, with locationId 29..33 and the zone not 23, the
				// zone becomes 24.
				if(170 <= x
					&& 35 <= y
					&& 220 >= x
					&& 90 >= y
					&& zone != 23
					&& locationId >= 29
					&& locationId <= 33)
					zone = 24;
			}

			// Field captions are text ids starting at 1263, one per zone index.
			party.caption = MainCanvas.getTextChars(1263 + zone);
			Resources.unloadBlock(14);
			return;
		}
		// In a mapInfo row, entry 0 is a zone index into the same 1263-based names and entry 1 is
		// a signed floor number. Parameter 8 becomes text 1293, a space, the absolute floor and
		// "F", so floor -3 ends in "3F".
		MainCanvas.setTextParam(7, 1263 + mapInfo[mapIndex][0]); // 지역 이름
		MainCanvas.setTextParam(8, new StringBuffer().append(new String(MainCanvas.getTextChars(1293))).append(" ")
				.append(mapInfo[mapIndex][1] > 0 ? mapInfo[mapIndex][1] : -mapInfo[mapIndex][1]).append("F").toString());

		// A negative floor uses text 1293, a positive one 1294, and floor 0 falls back to the zone
		// name.
		if(mapInfo[mapIndex][1] < 0)
			party.caption = MainCanvas.getTextChars(1293);
		else if (mapInfo[mapIndex][1] > 0)
			party.caption = MainCanvas.getTextChars(1294);
		else
			party.caption = MainCanvas.getTextChars(1263 + mapInfo[mapIndex][0]);

		Resources.unloadBlock(14);
	}

	/**
	 * Starts a fresh measurement. carryMillis is cleared, so any sub-second remainder from before
	 * is dropped.
	 */
	public final void startTimer(boolean enabled) {
		timing = enabled;
		startMillis = System.currentTimeMillis();
		carryMillis = 0;
	}

	/**
	 * Adds the whole seconds elapsed since the last call to playerData.playSeconds and keeps the
	 * leftover milliseconds in carryMillis. For example, 2500 ms with no carry adds 2 s and keeps
	 * 500; a following 700 ms adds 1 s and keeps 200.
	 */
	public final void accumulatePlayTime() {
		if(timing) {
			long timeDiff = System.currentTimeMillis() - startMillis;
			// Gaps of 0 ms or less, or of 30 s or more, add nothing, so a long pause or a backward
			// clock step does not change play time. startMillis is reset in every case.
			if(0 < timeDiff && timeDiff < 30000) {
				int secondsPassed = (int)((timeDiff + carryMillis)/1000);
				playerData.playSeconds += secondsPassed;
				if(playerData.playSeconds > 359940) playerData.playSeconds = 359940; // 99:59 상한
				carryMillis += timeDiff - 1000 * secondsPassed;
			}
			startMillis = System.currentTimeMillis();
		}
	}

	/**
	 * Formats seconds as hours:minutes with two minute digits and no seconds, so 3725 gives "1:02"
	 * and 359940 gives "99:59".
	 */
	public static String formatTime(int seconds) {
		int hours = seconds/3600;
		int minutes = seconds/60-(hours*60);
		int minuteTens = minutes/10;
		return new StringBuffer().append(hours).append(":").append(minuteTens).append(minutes%10).toString();
	}

	/**
	 * Returns true when the item was stored or the gold added, and false when there was no room.
	 */
	public final boolean addItem(int itemId, int amount) {
		if (isConsumable(itemId)) {
			int slot;
			if ((slot = findItemSlot(itemId)) != INVALID_INDEX) {
				// The limit is checked before adding: a stack whose count plus equipped copies
				// exceeds 98 is refused. Otherwise the amount is added and the stack is clamped to
				// 99, so 97 held, none equipped, plus 5 gives 99.
				if (playerData.itemSlots[slot][1] + countEquipped(itemId) > 98)
					return false;
				playerData.itemSlots[slot][1] += amount;
				if (playerData.itemSlots[slot][1] > 99)
					playerData.itemSlots[slot][1] = 99;
				return true;
			}
			int emptySlot;
			// A new item takes the first slot whose id is 0, and its count is the raw amount, not
			// clamped.
			if ((emptySlot = findItemSlot(0)) != INVALID_INDEX) {
				playerData.itemSlots[emptySlot][0] = (short) itemId;
				playerData.itemSlots[emptySlot][1] = (short) amount;
				return true;
			}
		} else {
			// Ids that are neither consumables (0..88) nor key items (89..105) add gold. An amount
			// of -1 means 45000 and -2 means 65000, and the total is capped at 999999.
			if (!isKeyItem(itemId)) {
				// 골드 (-1, -2는 고정 금액)
				int add;
				if (amount == -1)
					add = 45000;
				else if (amount == -2)
					add = 65000;
				else
					add = amount;
				playerData.gold = playerData.gold + add;
				if (999999 < playerData.gold)
					playerData.gold = 999999;
				return true;
			}
			// Each key item is held at most once, and owning it already still counts as success.
			if (findKeyItemSlot(itemId) != INVALID_INDEX)
				return true;
			int emptySlot;
			if ((emptySlot = findKeyItemSlot(0)) != INVALID_INDEX) {
				playerData.keyItemSlots[emptySlot] = (short) itemId;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true only when a consumable or key-item slot holding the id was found.
	 */
	public final boolean removeItem(int itemId, int amount) {
		if (isConsumable(itemId)) {
			int slot;
			if ((slot = findItemSlot(itemId)) != INVALID_INDEX) {
				playerData.itemSlots[slot][1] -= amount;
				// A stack at or below zero frees its slot by setting the id to 0. The count field
				// keeps the computed value.
				if (playerData.itemSlots[slot][1] < 1)
					playerData.itemSlots[slot][0] = 0;
				return true;
			}
		} else if (isKeyItem(itemId)) {
			int slot;
			if ((slot = findKeyItemSlot(itemId)) != INVALID_INDEX) {
				playerData.keyItemSlots[slot] = 0;
				return true;
			}
		} else {
			// Gold is reduced with no lower bound, and the method then returns false.
			playerData.gold -= amount;
		}
		return false;
	}

	/**
	 * Returns the first slot holding itemId. Passing 0 finds the first free slot.
	 */
	public static int findItemSlot(int itemId) {
		for (int i = 0; i < playerData.itemSlots.length; i++) {
			if (playerData.itemSlots[i][0] == itemId)
				return i;
		}
		return INVALID_INDEX;
	}

	/**
	 * Same search over keyItemSlots, where 0 finds a free slot.
	 */
	public static int findKeyItemSlot(int itemId) {
		for (int i = 0; i < playerData.keyItemSlots.length; i++) {
			if (playerData.keyItemSlots[i] == itemId)
				return i;
		}
		return INVALID_INDEX;
	}

	public static boolean isKeyItem(int itemId) {
		if (89 <= itemId && itemId <= 105)
			return true;
		return false;
	}

	public static boolean isConsumable(int itemId) {
		if (0 <= itemId && itemId <= 88)
			return true;
		return false;
	}

	/**
	 * Loads the effect into effectPanel and sets it to loop from frame 0, with -1 as both its
	 * current and its next animation index.
	 */
	public static void loadEffectPanel(int index) {
		effectPanel = loadEffectAnimation(index);
		effectPanel.frameIndex = 0;
		effectPanel.looping = true;
		effectPanel.animIndex = -1;
		effectPanel.nextAnim = -1;
	}

	public static Animation loadEffectAnimation(int index) {
		// Effect panels always use cache slot 23, so loading one effect replaces the previous
		// one. Entry 2*index holds frames and 2*index + 1 holds the image.
		Resources.open("mg", 80, RANGE_EFFECTS);
		Animation anim = loadPanel(23, 2 * index, 2 * index + 1);
		Resources.close();
		System.gc();
		return anim;
	}

	/**
	 * Draws the soft-key bar as a 21 px frame along the bottom of the 240x320 screen. Nothing is
	 * drawn when both labels are -1, and a label below 0 leaves its side blank. Anchors 6 and 10
	 * are the Graphics bits LEFT|VCENTER and RIGHT|VCENTER.
	 */
	public static void drawKeyLabels(Graphics g) {
		if (leftKeyLabel == -1 && rightKeyLabel == -1)
			return;
		drawFrame(g, 0, 299, 240, 21);
		if (leftKeyLabel >= 0)
			drawTextId(g, leftKeyLabel, 5, 310, 6);
		if (rightKeyLabel >= 0)
			drawTextId(g, rightKeyLabel, 235, 310, 10);
	}
	
	/**
	 * The net effect is a plain assignment of both labels, since the comparisons change nothing.
	 */
	public static void setKeyLabels(int left, int right) {
		if(GameState.rightKeyLabel != right || GameState.leftKeyLabel != left) {
			if(GameState.rightKeyLabel != right) {
				GameState.rightKeyLabel = right;
			}
			if(GameState.leftKeyLabel != left) {
				GameState.leftKeyLabel = left;
			}
		}
	}

	public static void drawTextBox(Graphics g, int x, int y, int w, int h, int textId, int rgb) {
		drawTextBox(g, x, y, w, h, MainCanvas.getTextChars(textId), rgb);
	}

	/**
	 * An h of -1 sizes the box to the wrapped text: lines are counted at width w - 10, at least
	 * one, and 10 px of padding is added. With lineHeight 16 and 3 lines, h becomes 58. An rgb of
	 * -1 uses the default frame fill.
	 */
	public static void drawTextBox(Graphics g, int x, int y, int w, int h, char[] text, int rgb) {
		if (h == -1) {
			// 높이를 줄 수에 맞춘다
			int lines;
			if ((lines = MainCanvas.wrapCount(text, w - 10)) == 0)
				lines = 1;
			h = 10 + MainCanvas.lineHeight * lines;
		}
		if (rgb == -1)
			drawFrame(g, x, y, w, h);
		else
			drawFrame(g, x, y, w, h, rgb);
		MainCanvas.drawText(g, text, x + 5, y + 5, w - 10, h - 10, 0, 3);
	}

	/**
	 * An h of -1 gives a one-line box. The text is centred, and the icon's right edge sits 2 px
	 * left of the centred text, vertically centred. In (h - height >> 1), >> binds looser than
	 * minus, so the spare height is halved.
	 */
	public static void drawIconLabel(Graphics g, int x, int y, int w, int h, int textId, int icon) {
		if (h == -1)
			h = 10 + MainCanvas.lineHeight;
		drawFrame(g, x, y, w, h);
		int textWidth = MainCanvas.getTextWidth(textId);
		MainCanvas.drawTextBox(g, textId, x + w / 2, y + h / 2, 3);
		if (icon != -1)
			iconPanel.draw(g, icon, x + (w - textWidth) / 2 - iconPanel.frameWidth(icon) - 2, y + (h - iconPanel.frameHeight(icon) >> 1));
	}

	/**
	 * Clears the whole 240x320 screen to black and draws the loading text followed by dots taken
	 * from the low two bits of frameTick: 0 gives one dot, 1 gives two, and 2 or 3 give three.
	 */
	public static void drawLoading(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(16777215);
		String dots = ".";
		if ((MainCanvas.frameTick & 3) >= 1)
			dots = new StringBuffer().append(dots).append(".").toString();
		if ((MainCanvas.frameTick & 3) >= 2)
			dots = new StringBuffer().append(dots).append(".").toString();
		drawTextString(g, new StringBuffer().append(getText(32)).append(dots).toString(), 10, 320 - 2 * MainCanvas.lineHeight, 16);
		// The sprite is placed 4 px further right for each loadingStep, and the parity of
		// loadingStep is passed along, so consecutive steps alternate between two values.
		if (loadingSprite != null)
			loadingSprite.drawAnimFrame(g, 3, loadingStep & 1, 10 + loadingStep * 4, 320 - 4 * MainCanvas.lineHeight);
	}

	/**
	 * Creates the menu once, then on every call refills it with the topic labels. It is placed
	 * between a one-line header and y 299, above the key-label bar.
	 */
	public static void initHelpMenu() {
		if (helpMenu == null)
			helpMenu = new PagedGrid();
		char[][] labels = new char[helpTopicIds.length][];
		for (int i = 0; i < helpTopicIds.length; i++)
			labels[i] = MainCanvas.getTextChars(helpTopicIds[i]);
		helpMenu.setContent(0, 10 + 1 * MainCanvas.lineHeight, 240, 299 - (10 + 1 * MainCanvas.lineHeight), true, labels, null);
		helpMenu.rowHeight = MainCanvas.lineHeight;
		helpMenu.visibleRows = 0;
		helpMenu.focused = true;
		helpMenu.relayout();
		helpMenu.centerContent(true, true);
	}

	/**
	 * Re-applies the same lineHeight-based bounds. Does nothing before initHelpMenu has run.
	 */
	public static void relayoutHelpMenu() {
		if (helpMenu != null) {
			helpMenu.setBoundsAndLayout(0, 10 + 1 * MainCanvas.lineHeight, 240, 299 - (10 + 1 * MainCanvas.lineHeight));
			helpMenu.centerContent(true, true);
		}
	}

	/**
	 * Header row: a 180 px title frame on the left, and a 60 px frame on the right holding text
	 * 262 centred at x 210.
	 */
	public static void drawHelpMenu(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		drawFrame(g, 180, 0, 60, 10 + 1 * MainCanvas.lineHeight);
		drawFrame(g, 0, 0, 180, 10 + 1 * MainCanvas.lineHeight);
		MainCanvas.drawTextBox(g, 262, 210, (10 + 1 * MainCanvas.lineHeight) / 2, 3);
		helpMenu.paint(g);
	}

	/**
	 * Rebuilds the row offsets for a topic and resets the scroll. Each row's height is its wrapped
	 * line count at 190 px (the clip width drawListPage uses) times lineHeight. Rows of 3 and 1
	 * lines at lineHeight 16 give spans 0..48 and 48..64, and listHeight 64. Pages with more than
	 * 18 entries are cut to 18.
	 */
	public static void openListPage(int page) {
		listPage = page;
		listScroll = 0;
		listHeight = 0;
		listCount = helpPageTexts[listPage].length;
		if (listCount > 18)
			listCount = 18;
		for (int i = 0; i < listCount; i++) {
			listRows[i][0] = helpPageTexts[listPage][i];
			listRows[i][1] = listHeight;
			listHeight += MainCanvas.wrapCountId(listRows[i][0], 190) * MainCanvas.lineHeight;
			listRows[i][2] = listHeight;
		}
	}

	/**
	 * The text area lies inside the body frame, with one line plus 5 px kept free above and below
	 * it for the scroll arrows.
	 */
	public static void drawListPage(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		drawFrame(g, 0, 10 + 1 * MainCanvas.lineHeight, 240, 299 - (10 + 1 * MainCanvas.lineHeight));
		drawFrame(g, 180, 0, 60, 10 + 1 * MainCanvas.lineHeight);
		drawFrame(g, 0, 0, 180, 10 + 1 * MainCanvas.lineHeight);
		MainCanvas.drawTextBox(g, 262, 210, (10 + 1 * MainCanvas.lineHeight) / 2, 3);
		MainCanvas.drawTextBox(g, helpTopicIds[listPage], 90, (10 + 1 * MainCanvas.lineHeight) / 2, 3);
		int top = 10 + 1 * MainCanvas.lineHeight + (MainCanvas.lineHeight + 5);
		int height = 299 - (10 + 1 * MainCanvas.lineHeight) - (MainCanvas.lineHeight + 5) - (MainCanvas.lineHeight + 5);
		g.setClip(25, top, 190, height);
		// listScroll is added to y, so a negative value moves the text up. Content shorter than
		// the area is centred instead.
		int y = listScroll + top;
		if (listHeight < height)
			y += (height - listHeight) / 2; // 짧은 글은 세로 중앙 정렬
		for (int i = 0; i < listCount; i++) {
			int rowTop = listRows[i][1] + y;
			int rowBottom = listRows[i][2] + y;
			// Only rows overlapping the visible area are drawn, each given the height from its top
			// to the area's bottom.
			if (rowBottom > top && rowTop < top + height)
				MainCanvas.drawTextBox(g, listRows[i][0], 25, rowTop, 190, top + height - rowTop, 0, 20);
		}
		g.setClip(0, 0, 240, 320);
		if (iconPanel != null) {
			// The up arrow shows when listScroll is negative, and the down arrow when the content
			// still extends below the area.
			if (listScroll < 0)
				iconPanel.draw(g, 16, 116, top - 6, 0, false);
			if (listScroll + listHeight > height)
				iconPanel.draw(g, 15, 116, top + height, 0, false);
		}
	}

	/**
	 * Up and down move the cursor with wraparound (0 goes to optionCount - 1 and back) and keep it
	 * in view. The first change key steps the current option's value down and the second steps it
	 * up, wrapping between 0 and optionMax. Audio and vibration are applied at once, but nothing
	 * is saved here.
	 */
	public static void handleOptionInput() {
		if (MainCanvas.isKeyPressed(131076L, 131136L)) { // 위
			int next;
			if (optionCursor > 0) {
				playSound(1, 0);
				next = optionCursor;
			} else {
				playSound(1, 0);
				next = optionCount;
			}
			optionCursor = next - 1;
			clampOptionScroll();
			return;
		}
		if (MainCanvas.isKeyPressed(262400L, 262160L)) { // 아래
			int next;
			if (optionCursor < optionCount - 1) {
				playSound(1, 0);
				next = optionCursor + 1;
			} else {
				playSound(1, 0);
				next = 0;
			}
			optionCursor = next;
			clampOptionScroll();
			return;
		}
		if (MainCanvas.isKeyPressed(32784L, 32772L)) {
			int option = optionOrder[optionCursor];
			optionValues[option]--;
			if (optionValues[option] < 0)
				optionValues[option] = optionMax[option];
			if (option == 3) {
				int label = optionLabels[3][1 + optionValues[3] * 2];
				musicToggle = label == 284 || label == 282;
				soundToggle = label == 284 || label == 283;
				MainCanvas.setAudio(musicToggle, soundToggle);
			}
			if (optionOrder[optionCursor] == 4) {
				int value = optionValues[4];
				MainCanvas.setVibration(value == 1);
				if (value == 1)
					MainCanvas.vibrate(66);
			}
		} else {
			// When no recognised key is pressed, it returns without a sound.
			if (!MainCanvas.isKeyPressed(65600L, 65792L))
				return;
			int option = optionOrder[optionCursor];
			optionValues[option]++;
			if (optionValues[option] > optionMax[option])
				optionValues[option] = 0;
			if (option == 3) {
				int label = optionLabels[3][1 + optionValues[3] * 2];
				musicToggle = label == 284 || label == 282;
				soundToggle = label == 284 || label == 283;
				MainCanvas.setAudio(musicToggle, soundToggle);
			}
			if (optionOrder[optionCursor] == 4) {
				int value = optionValues[4];
				MainCanvas.setVibration(value == 1);
				if (value == 1)
					MainCanvas.vibrate(66);
			}
		}
		// The feedback sound plays after the new audio toggles are set, so it stays silent when
		// sound was just turned off.
		playSound(1, 0);
	}

	/**
	 * Fits as many rows as 207 px allows at 2.5 lines per row, capped at optionCount. With
	 * lineHeight 16 each row is 40 px, so 5 rows fit.
	 */
	public static void initOptions() {
		optionScroll = 0;
		optionRows = 207 / (5 * MainCanvas.lineHeight / 2);
		optionRows = optionRows <= optionCount ? optionRows : optionCount;
		clampOptionScroll();
	}

	/**
	 * When all rows fit, the scroll is left unchanged. Otherwise the scroll is first kept from
	 * running past the last row, then moved just enough to show the cursor: cursor 6 with 5 rows
	 * and 7 options gives scroll 2.
	 */
	public static void clampOptionScroll() {
		if (optionRows < optionCount) {
			if (optionScroll + optionRows > optionCount)
				optionScroll = optionCount - optionRows;
			if (optionCursor < optionScroll)
				optionScroll = optionCursor;
			else if (optionCursor > optionScroll + (optionRows - 1))
				optionScroll = optionCursor - (optionRows - 1);
		}
	}

	/**
	 * Draws the header frames and the visible option rows, and in the bottom frame the description
	 * of the value under the cursor.
	 */
	public static void drawOptions(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		drawFrame(g, 0, 0, 160, 30);
		drawFrame(g, 160, 0, 80, 30);
		drawFrame(g, 0, 30, 240, 229);
		drawFrame(g, 0, 259, 240, 40);
		drawTextId(g, 119, 80, 15, 3);
		drawTextId(g, 92, 200, 15, 3);
		// Centres the rows vertically in the body frame. Each row is 2.5 lines tall, with the
		// label on top and the value one line below.
		int labelY = 41 + (219 - optionRows * (5 * MainCanvas.lineHeight / 2) - 6 - 6) / 2;
		int valueY = labelY + MainCanvas.lineHeight;
		int index = optionScroll;
		for (int row = 0; row < optionRows; row++, index++) {
			int option = optionOrder[index];
			drawTextId(g, optionLabels[option][0], 120, labelY + row * (5 * MainCanvas.lineHeight / 2), 17);
			// The value label is read at 1 + 2*value, and the cursor row's description at 2 +
			// 2*value.
			String value = getText(optionLabels[option][1 + (optionValues[option] << 1)]);
			if (index == optionCursor) {
				// The cursor sprite goes 16 px left of the centred value text.
				cursorPanel.draw(g, 0, 120 - (MainCanvas.textWidth(MainCanvas.toChars(value)) >> 1) - 16, valueY + row * (5 * MainCanvas.lineHeight / 2));
				MainCanvas.drawTextBox(g, optionLabels[option][2 + (optionValues[option] << 1)], 5, 264, 230, 30, 0, 6);
			}
			drawTextString(g, value, 120, valueY + row * (5 * MainCanvas.lineHeight / 2), 17);
		}
		// The scroll arrows at the top and bottom of the body appear whenever not all rows fit,
		// whatever the scroll position.
		if (optionRows < optionCount && iconPanel != null) {
			iconPanel.draw(g, 16, 116, 35, 0, false);
			iconPanel.draw(g, 15, 116, 248, 0, false);
		}
	}

	/**
	 * Creates the two-cell yes/no menu only once, with zero bounds, and layoutPanel later gives it
	 * its real position.
	 */
	public static void ensureYesNoMenu() {
		if (yesNoMenu == null) {
			yesNoMenu = new PagedGrid();
			yesNoMenu.setContent(0, 0, 0, 0, true, null, null);
			yesNoMenu.cells = new char[2][];
			yesNoMenu.cells[0] = MainCanvas.getTextChars(19);
			yesNoMenu.cells[1] = MainCanvas.getTextChars(20);
			yesNoMenu.visibleRows = 2;
			yesNoMenu.columns = 1;
			yesNoMenu.focused = true;
		}
	}

	public static int lineSpacing() { return MainCanvas.lineHeight + MainCanvas.getLeading(); }

	public static final int getEvasion(int unit) {
		return computeEvasion(unit, 0, (byte) 0);
	}

	// slot 1~4: 해당 부위 장비를 equipId로 바꾼 것으로 계산
	public static int computeEvasion(int unit, int slot, byte equipId) {
		// Slot 0 uses the unit's current gear. Slots 1..4 (shield, helm, armor, gloves) put
		// equipId in place of that piece, so the result shows the value with the piece swapped.
		// Column 2 of each armor row is subtracted from base evasion: base 20 with pieces worth 3,
		// 0, 2 and 1 gives 14.
		short base = playerData.units[unit].baseEvasion;
		byte shield = slot == 1 ? equipId : playerData.units[unit].shieldIndex;
		byte helm = slot == 2 ? equipId : playerData.units[unit].helmIndex;
		byte armor = slot == 3 ? equipId : playerData.units[unit].armorIndex;
		byte gloves = slot == 4 ? equipId : playerData.units[unit].glovesIndex;
		return base - (armorTable[armor][2] + armorTable[shield][2] + armorTable[helm][2] + armorTable[gloves][2]);
	}

	public static final int getDefence(int unit) {
		return computeDefence(unit, 0, (byte) 0);
	}

	/**
	 * Same slot rule as computeEvasion.
	 */
	public static int computeDefence(int unit, int slot, byte equipId) {
		byte shield = slot == 1 ? equipId : playerData.units[unit].shieldIndex;
		byte helm = slot == 2 ? equipId : playerData.units[unit].helmIndex;
		byte armor = slot == 3 ? equipId : playerData.units[unit].armorIndex;
		byte gloves = slot == 4 ? equipId : playerData.units[unit].glovesIndex;
		// A unit with classId 2 or 8 wearing nothing uses its memberLevel. Every other case
		// sums column 1 of the four equipment rows.
		if (playerData.units[unit].classId != 2 && playerData.units[unit].classId != 8 || armor != 0 || shield != 0 || helm != 0 || gloves != 0)
			return armorTable[armor][1] + armorTable[shield][1] + armorTable[helm][1] + armorTable[gloves][1];
		return playerData.units[unit].memberLevel;
	}

	public static final int getAccuracy(int unit) {
		return computeAccuracy(unit, playerData.units[unit].weaponIndex);
	}

	/**
	 * Adds column 4 of the weapon row to the unit's base accuracy.
	 */
	public static int computeAccuracy(int unit, byte weapon) {
		return playerData.units[unit].baseAccuracy + weaponTable[weapon][4];
	}

	public static final int getAttack(int unit) {
		return computeAttack(unit, playerData.units[unit].weaponIndex);
	}

	/**
	 * With strength 1 the half is 0 and is raised to 1, while strength 9 gives 4 plus the weapon's
	 * column 3.
	 */
	public static int computeAttack(int unit, byte weapon) {
		int result;
		// Unarmed units with classId 2 or 8 get twice their memberLevel. Others get half their
		// strengthStat, at least 1, plus column 3 of the weapon row.
		if (playerData.units[unit].classId != 2 && playerData.units[unit].classId != 8 || weapon != 0) {
			int half;
			if ((half = playerData.units[unit].strengthStat / 2) <= 0)
				half = 1;
			result = half + weaponTable[weapon][3];
		} else {
			result = playerData.units[unit].memberLevel * 2;
		}
		return result;
	}

	/**
	 * ORs column 4 of the four worn armor rows, so a bit set on any piece is set in the result.
	 */
	public static int getCombinedFlags(int unitSlot) {
		return armorTable[playerData.units[unitSlot].armorIndex][4] |
				armorTable[playerData.units[unitSlot].shieldIndex][4] |
				armorTable[playerData.units[unitSlot].helmIndex][4] |
				armorTable[playerData.units[unitSlot].glovesIndex][4];
	}

	/**
	 * Each unit record is 10 bytes starting at 10*dataId. The last byte seeds both
	 * spellCharges[0] and maxSpellCharges[0], and maxHitPoints is copied from hitPoints.
	 */
	public static TileInfo loadUnitData(int dataId)
	{
		// unitData must hold at least 10 * (dataId + 1) bytes.
		TileInfo unit = new TileInfo();
		int index = 10 * dataId;
		unit.hitPoints = unitData[index++];
		unit.strengthStat = unitData[index++];
		unit.agilityStat = unitData[index++];
		unit.intelligenceStat = unitData[index++];
		unit.vitalityStat = unitData[index++];
		unit.luckStat = unitData[index++];
		unit.baseAccuracy = unitData[index++];
		unit.baseEvasion = unitData[index++];
		unit.range = unitData[index++];
		unit.spellCharges[0] = unitData[index];
		
		unit.maxHitPoints = unit.hitPoints;
		unit.maxSpellCharges[0] = unit.spellCharges[0];
		return unit;
	}
	
	public static final int INVALID_INDEX = -1;

	/**
	 * Same search as findItemSlot.
	 */
	public static int findSlotIndex(int itemId) {
		for (int i = 0; i < playerData.itemSlots.length; i++)
			if (playerData.itemSlots[i][0] == itemId)
				return i;
		return INVALID_INDEX;
	}

	// 파티원이 장비 중인 같은 아이템 수
	public static int countEquipped(int itemId) {
		int kind = -1;
		int count = 0;
		// Maps an item id to an equipment kind and to the index stored on units. Weapons 8..47 are
		// weaponIndex + 7; armor 49..64, shields 65..73, helms 74..80 and gloves 81..88 are the
		// index + 48. Item 10 matches weaponIndex 3, and ids outside these ranges count 0.
		if	   (7 + 1 <= itemId && itemId <= 7 + 40) kind = 0;
		else if(48 + 17 <= itemId && itemId <= 48 + 25) kind = 1;
		else if(48 + 26 <= itemId && itemId <= 48 + 32) kind = 2;
		else if(48 + 1 <= itemId && itemId <= 48 + 16) kind = 3;
		else if(48 + 33 <= itemId && itemId <= 48 + 40) kind = 4;

		// Only the first four units are checked.
		for (int i = 0; i < 4; i++) {
			switch (kind) {
			case 0: if (GameState.playerData.units[i].weaponIndex + 7 == itemId)        count++; break;
			case 1: if (GameState.playerData.units[i].shieldIndex + 48 == itemId) count++; break;
			case 2: if (GameState.playerData.units[i].helmIndex + 48 == itemId)    count++; break;
			case 3: if (GameState.playerData.units[i].armorIndex + 48 == itemId)   count++; break;
			case 4: if (GameState.playerData.units[i].glovesIndex + 48 == itemId)      count++; break;
			}
		}
		return count;
	}

	/**
	 * Fills only the interior, inset 4 px on every side (w - 8 by h - 8), and leaves the border to
	 * drawFrame.
	 */
	public static void drawFillRect(Graphics g, int rx, int ry, int w, int h, int rgb)
	{
		g.setColor(rgb);
		int borderWidth = 5;
		g.fillRect(rx+borderWidth-1,ry+borderWidth-1,w-8,h-8);//inside
	}

	public static void drawFillRect(Graphics g, int rx, int ry, int w, int h) {
		drawFillRect(g, rx, ry, w, h, 658100);
	}
	
	public static void drawFrame(Graphics g, int x, int y, int w, int h) {
		drawFrame(g, x, y, w, h, 658100);
	}

	public static void drawFrameTinted(Graphics g, int rx, int ry, int w, int h, int red, int green, int blue) {
		drawFrame(g, rx, ry, w, h, packColor(red, green, blue));
	}

	/**
	 * BORDER_THICKNESS - 1 is the 3 px inset of the black inner outline, BORDER_RADIUS the 4 px by
	 * which straight edges stop short of each corner, and BORDER_LEN the 2 px outer corner
	 * diagonal.
	 */
	static final int BORDER_THICKNESS = 4;
	static final int BORDER_RADIUS = 4;
	static final int BORDER_LEN = 2;

	/**
	 * Fills the interior with rgb, then draws a bevelled border in fixed colours: a black outline
	 * with cut corners, grey corner accents, a dark outer edge, a light inner edge, and a white
	 * rectangle 2 px inside the bounds.
	 */
	public static void drawFrame(Graphics g, int rx, int ry, int w, int h, int rgb) {
		drawFillRect(g, rx, ry, w, h, rgb);
		int x1 = rx;
		int x2 = rx+w-1;
		int y1 = ry;
		int y2 = ry+h-1;
		g.setColor(0x000000);
		//diagonals
		g.drawLine(x1,y1+BORDER_LEN,x1+BORDER_LEN,y1);//top left
		g.drawLine(x1,y1+BORDER_THICKNESS-1,x1+BORDER_THICKNESS-1,y1);//top left2
		g.drawLine(x2,y1+BORDER_LEN,x2-BORDER_LEN,y1);//top right
		g.drawLine(x2,y1+BORDER_THICKNESS-1,x2-BORDER_THICKNESS+1,y1);//top right2
		g.drawLine(x2,y2-BORDER_LEN,x2-BORDER_LEN,y2);//bottom right
		g.drawLine(x2,y2-BORDER_THICKNESS+1,x2-BORDER_THICKNESS+1,y2);//bottom right2
		g.drawLine(x1,y2-BORDER_LEN,x1+BORDER_LEN,y2);//bottom left
		g.drawLine(x1,y2-BORDER_THICKNESS+1,x1+BORDER_THICKNESS-1,y2);//bottom left2
		//straights
		g.drawLine(x1+BORDER_RADIUS,y1+BORDER_THICKNESS-1,x2-BORDER_RADIUS,y1+BORDER_THICKNESS-1);//top
		g.drawLine(x1+BORDER_RADIUS,y2-BORDER_THICKNESS+1,x2-BORDER_RADIUS,y2-BORDER_THICKNESS+1);//bottom
		g.drawLine(x1+BORDER_THICKNESS-1,y1+BORDER_RADIUS,x1+BORDER_THICKNESS-1,y2-BORDER_RADIUS);//left
		g.drawLine(x2-BORDER_THICKNESS+1,y1+BORDER_RADIUS,x2-BORDER_THICKNESS+1,y2-BORDER_RADIUS);//right
		
		// accent 1
		g.setColor(0x808080);
		g.drawLine(x1+1,y1+2,x1+2,y1+1);//top left
		g.fillRect(x1+3,y1+3,1,1);
		g.drawLine(x2-1,y1+2,x2-2,y1+1);//top right
		g.fillRect(x2-3,y1+3,1,1);
		g.drawLine(x2-1,y2-2,x2-2,y2-1);//bottom right
		g.fillRect(x2-3,y2-3,1,1);
		g.drawLine(x1+1,y2-2,x1+2,y2-1);//bottom left
		g.fillRect(x1+3,y2-3,1,1);
		
		// shadow 1
		g.setColor(0x282828);
		g.drawLine(x1+BORDER_RADIUS,y1,x2-BORDER_RADIUS,y1);//top
		g.drawLine(x1+BORDER_RADIUS,y2,x2-BORDER_RADIUS,y2);//bottom
		g.drawLine(x1,y1+BORDER_RADIUS,x1,y2-BORDER_RADIUS);//left
		g.drawLine(x2,y1+BORDER_RADIUS,x2,y2-BORDER_RADIUS);//right
		
		// accent 2
		g.setColor(0xC4C4C4);
		g.drawLine(x1+BORDER_THICKNESS-1,y1+1,x2-BORDER_THICKNESS+1,y1+1);//top
		g.drawLine(x1+BORDER_THICKNESS-1,y2-1,x2-BORDER_THICKNESS+1,y2-1);//bottom
		g.drawLine(x1+1,y1+BORDER_THICKNESS-1,x1+1,y2-BORDER_THICKNESS+1);//left
		g.drawLine(x2-1,y1+BORDER_THICKNESS-1,x2-1,y2-BORDER_THICKNESS+1);//right
		
		// highlight
		g.setColor(0xFFFFFF);
		g.drawRect(x1+2,y1+2,(w-1)-4,(h-1)-4);
	}
	
	/**
	 * Packs 0..255 components into 0xRRGGBB. Values outside that range are not masked and spill
	 * into the neighbouring bytes.
	 */
	public static final int packColor(int r, int g, int b)
	{
		return (r<<16) | (g<<8) | b;
	}

	/**
	 * Lowers optionCount by one per call. The rows at or past it are then skipped by drawOptions
	 * and handleOptionInput once initOptions recomputes the rows.
	 */
	public static void decrementOptionCount() {
		optionCount--;
	}

	/**
	 * Builds a party from save record recordId. When pendingSaveId is not -1 the bytes come
	 * from that entry of the "ss" pack instead, and pendingSaveId is reset to -1 at the end. With
	 * no data the result is a fresh PartyData that still goes through refreshLocationCaption.
	 */
	public static PartyData loadSaveData(int recordId)
	{
		// recordId must be 0..3 to index the caches, since record 4 holds the options.
		ByteArrayInputStream is = null;

		// A pending "ss" entry is read straight from the pack and bypasses the record cache, which
		// it leaves untouched.
		if(pendingSaveId != -1)
		{
			Resources.open("ss", 49, RANGE_PRESETS);
			is = new ByteArrayInputStream(Resources.readEntry(pendingSaveId));
			Resources.close();
		}
		else if(blobLoaded[recordId]) // 이미 읽은 레코드는 캐시에서 가져온다
		{
			if(cachedBlobs[recordId] != null) 
				is = new ByteArrayInputStream(cachedBlobs[recordId]);
		} 
		else 
		{
			// A record is copied byte by byte into cachedBlobs once. A missing or empty record
			// leaves the cache null but still sets blobLoaded, so later loads return an empty
			// party without opening storage again until saveSaveData writes that record.
			if(((is = Resources.openRecord(recordId)) != null) && (is.available() > 0)) 
			{
				int available = is.available();
				cachedBlobs[recordId] = new byte[available];
				for(int i = 0; i < available; i++)
				{
					cachedBlobs[recordId][i] = (byte) (is.read() & 0xFF);
				}
				is = new ByteArrayInputStream(cachedBlobs[recordId]);
			}
			blobLoaded[recordId] = true;
		}

		PartyData party = new PartyData();

		// Fields are read in exactly the order saveSaveData writes them, so any change to one side
		// must be mirrored in the other.
		if(is != null && is.available() > 0)
		{
			TileInfo units[] = party.units;
			for(int i = 0; i < units.length; i++)
			{
				// Per unit the order is: name index, class, status, level, experience, hit points
				// and their maximum, name, eight spell entries of five bytes each, five stats,
				// three shorts, then five equipment indexes.
				int nameIndex = readInt(is);
				units[i].classId = readShort(is);
				units[i].statusBits  = (byte) (is.read() & 0xFF);
				units[i].memberLevel  = (byte) (is.read() & 0xFF);
				units[i].experiencePoints = readInt(is);
				units[i].hitPoints  = readShort(is);
				units[i].maxHitPoints = readShort(is);
				// A name index of -1 means the name is stored inline as a one-byte length followed
				// by UTF-8 bytes. Any other value selects text id nameIndex + 137. saveSaveData always
				// writes -1.
				if(nameIndex != -1)
					units[i].nameChars = MainCanvas.getTextChars(nameIndex + 137); 
				else 
				{
					// The inline name can be at most 255 bytes because its length is a single
					// byte.
					byte[] nameBytes = new byte[is.read()];
					try { is.read(nameBytes); units[i].nameChars = new String(nameBytes, "UTF-8").toCharArray(); }
					catch(Throwable ioe) { units[i].nameChars = "error".toCharArray(); }
				}
				for(int j = 0; j < 8; j++) 
				{
					units[i].spellCharges[j] = (byte) (is.read() & 0xFF);
					units[i].maxSpellCharges[j] = (byte) (is.read() & 0xFF);
					units[i].knownSpells[j][0] = (byte) (is.read() & 0xFF);
					units[i].knownSpells[j][1] = (byte) (is.read() & 0xFF);
					units[i].knownSpells[j][2] = (byte) (is.read() & 0xFF);
				}
				units[i].strengthStat   = (byte) (is.read() & 0xFF);
				units[i].agilityStat   = (byte) (is.read() & 0xFF);
				units[i].intelligenceStat = (byte) (is.read() & 0xFF);
				units[i].vitalityStat = (byte) (is.read() & 0xFF);
				units[i].luckStat  = (byte) (is.read() & 0xFF);
				units[i].baseAccuracy  = readShort(is);
				units[i].baseEvasion  = readShort(is);
				units[i].range  = readShort(is);

				units[i].weaponIndex = (byte) (is.read() & 0xFF);
				units[i].shieldIndex = (byte) (is.read() & 0xFF);
				units[i].helmIndex = (byte) (is.read() & 0xFF);
				units[i].armorIndex = (byte) (is.read() & 0xFF);
				units[i].glovesIndex = (byte) (is.read() & 0xFF);
			}

			short[][] items = party.itemSlots;
			for(int i = 0; i < items.length; i++)
			{
				items[i][0] = (short) (is.read() & 0xFF);
				items[i][1] = (short) (is.read() & 0xFF);
			}

			short[] keyItems = party.keyItemSlots;
			for(int i = 0; i < keyItems.length; i++)
			{
				keyItems[i] = (short) (is.read() & 0xFF);
			}

			// The (byte) cast sign-extends, so a stored 0xFF reads back as -1. That is how a
			// mapId of -1 ("no position") survives a round trip.
			party.locationId = (byte) is.read();
			// gold, playSeconds and stepCount are four-byte big-endian ints. The position triples
			// are unsigned single bytes.
			party.gold = readInt(is);
			party.playSeconds = readInt(is);
			party.stepCount = readInt(is);
			party.mapId = (byte) is.read();
			party.position[0] = (is.read() & 0xFF);
			party.position[1] = (is.read() & 0xFF);
			party.position[2] = (is.read() & 0xFF);
			party.shipPosition[0] = (is.read() & 0xFF);
			party.shipPosition[1] = (is.read() & 0xFF);
			// shipPosition[2] is not stored. It is rebuilt from position[2], which is why saveSaveData
			// writes only shipPosition[0] and [1].
			party.shipPosition[2] = party.position[2];
			party.localPosition[0] = (is.read() & 0xFF);
			party.localPosition[1] = (is.read() & 0xFF);
			party.localPosition[2] = (is.read() & 0xFF);
			party.flyingShipPosition[0] = (is.read() & 0xFF);
			party.flyingShipPosition[1] = (is.read() & 0xFF);
			party.flyingShipPosition[2] = (is.read() & 0xFF);
			party.travelMode = (short) is.read();
			// Only a byte equal to 1 sets a flag; any other value leaves the flag as PartyData
			// created it.
			boolean[] flags = party.storyFlags;
			for(int i = 0; i < flags.length; i++)
			{
				if(is.read() == 1)
					flags[i] = true;
			}
			boolean[] progress = party.cleared;
			for(int i = 0; i < progress.length; i++)
			{
				if(is.read() == 1)
					progress[i] = true;
			}
			party.floorLayer = (short) (is.read() & 0xFF);
			party.turn = (short) (is.read() & 0xFF);

			// warpHistory entries are two-byte shorts, followed by warpHistoryTop as a signed
			// byte.
			for(int i = 0; i < party.warpHistory.length; i++)
			{
				party.warpHistory[i] = readShort(is);
			}
			party.warpHistoryTop = (byte) is.read();
		}
		// The caption is rebuilt from the loaded position rather than stored, and an empty party
		// also goes through refreshLocationCaption. Clearing pendingSaveId makes the next load use
		// the records again.
		System.gc();
		refreshLocationCaption(party);
		pendingSaveId = -1;
		return party;
	}

	public static void loadOptions()
	{
		ByteArrayInputStream is;
		// Record 4 holds the options and must be exactly OPT_COUNT bytes long. A missing, empty or
		// differently sized record keeps the current values and sets option 5 to 1. Option 3 is
		// read but not applied.
		if(((is = Resources.openRecord(4)) != null) && (is.available() != 0))
		{
			if (is.available() != OPT_COUNT) { optionValues[5] = 1; return; }
			for(int option = 0; option < OPT_COUNT; option++)
			{
				int value = is.read();
				if (option != 3)
					optionValues[option] = value;
			}
			System.gc();
			return;
		}
		optionValues[5] = 1;
	}

	/**
	 * Serializes data into record recordId in the same order loadSaveData reads it. A null
	 * data writes an empty record and caches null, which loads back as an empty party.
	 */
	public static void saveSaveData(PartyData data, int recordId)
	{
		// The buffer starts at 1000 bytes and grows as needed.
		ByteArrayOutputStream os = new ByteArrayOutputStream(1000);

		if(data != null)
		{
			// Keeps data's caption current. The caption itself is not written to the record.
			refreshLocationCaption(data);

			TileInfo[] units = data.units;
			for(int i = 0; i < units.length; i++)
			{
				writeInt(-1, os);
				writeShort(units[i].classId, os);
				os.write(units[i].statusBits);
				os.write(units[i].memberLevel);
				writeInt(units[i].experiencePoints, os);
				writeShort(units[i].hitPoints, os);
				writeShort(units[i].maxHitPoints, os);
				String name = MainCanvas.joinChars(units[i].nameChars);
				byte[] nameBytes;
				try
				{
					nameBytes = name.getBytes("UTF-8");
				}
				catch(Throwable ioe)
				{
					nameBytes = "error".getBytes();
				}
				// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so byte fields
				// round-trip through the masked reads and signed casts in loadSaveData.
				os.write(nameBytes.length);
				try
				{
					os.write(nameBytes);
				}
				catch(Throwable ioe)
				{}
				for(int j = 0; j < 8; j++)
				{
					os.write(units[i].spellCharges[j]);
					os.write(units[i].maxSpellCharges[j]);
					os.write(units[i].knownSpells[j][0]);
					os.write(units[i].knownSpells[j][1]);
					os.write(units[i].knownSpells[j][2]);
				}
				os.write(units[i].strengthStat);
				os.write(units[i].agilityStat);
				os.write(units[i].intelligenceStat);
				os.write(units[i].vitalityStat);
				os.write(units[i].luckStat);
				writeShort(units[i].baseAccuracy, os);
				writeShort(units[i].baseEvasion, os);
				writeShort(units[i].range, os);
				os.write(units[i].weaponIndex);
				os.write(units[i].shieldIndex);
				os.write(units[i].helmIndex);
				os.write(units[i].armorIndex);
				os.write(units[i].glovesIndex);
			}

			short[][] items = data.itemSlots;
			for(int i = 0; i < items.length; i++)
			{
				os.write(items[i][0]);
				os.write(items[i][1]);
			}

			short[] keyItems = data.keyItemSlots;
			for(int i = 0; i < keyItems.length; i++)
			{
				os.write(keyItems[i]);
			}

			// locationId, mapId, travelMode, floorLayer and turn are single bytes, in the same
			// positions loadSaveData reads them from.
			os.write(data.locationId);
			writeInt(data.gold, os);
			writeInt(data.playSeconds, os);
			writeInt(data.stepCount, os);
			os.write(data.mapId);
			os.write(data.position[0]);
			os.write(data.position[1]);
			os.write(data.position[2]);
			os.write(data.shipPosition[0]);
			os.write(data.shipPosition[1]);
			os.write(data.localPosition[0]);
			os.write(data.localPosition[1]);
			os.write(data.localPosition[2]);
			os.write(data.flyingShipPosition[0]);
			os.write(data.flyingShipPosition[1]);
			os.write(data.flyingShipPosition[2]);
			os.write(data.travelMode);
			boolean[] flags = data.storyFlags;
			for(int i = 0; i < flags.length; i++)
			{
				os.write(flags[i] ? 1 : 0); // 플래그를 등록한다
			}
			boolean[] progress = data.cleared;
			for(int i = 0; i < progress.length; i++)
			{
				os.write(progress[i] ? 1 : 0); // 플래그를 등록한다
			}
			os.write(data.floorLayer);
			os.write(data.turn);
			for(int i = 0; i < data.warpHistory.length; i++)
			{
				writeShort(data.warpHistory[i], os);
			}
			os.write(data.warpHistoryTop);
		}

		// The record is written even when data is null, which leaves it empty.
		Resources.saveBlob(recordId, os);

		System.gc();
		// Caching the same bytes lets the next loadSaveData for this record read from memory
		// instead of storage.
		blobLoaded[recordId] = true;
		cachedBlobs[recordId] = data == null ? null : os.toByteArray();
	}
    
	/**
	 * Writes all seven option values as one byte each, the exact length loadOptions checks for.
	 */
	public static void saveOptions()
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream(OPT_COUNT);
		for (int i = 0; i < OPT_COUNT; i++ ) os.write((byte) optionValues[i]);
		Resources.saveBlob(4, os);
		System.gc();
	}
	
	/**
	 * With add, the party is appended, and the call is ignored once three slots are used. Without
	 * add, the list is replaced by this single party at index 0.
	 */
	public static void setSlotParty(PartyData party, int number, boolean add)
	{
		// clearSlots only nulls the parties, so slotNumbers from earlier entries remain until they
		// are overwritten.
		int index = 0;
		if(add) 
		{ 
			if(slotCount == MAX_SLOTS) return;
			index = slotCount++; 
		}
		else 
		{ 
			clearSlots();
			slotCount = 1;
		}
		slotParties[index] = party;
		slotNumbers[index] = number;
	}
	
	/**
	 * Leaves slotCount and slotNumbers unchanged, because setSlotParty sets slotCount itself.
	 */
	public static void clearSlots()
	{
		for(int i = 0; i < MAX_SLOTS; i++)
			slotParties[i] = null;
	}
	
	/**
	 * The same append or replace rule as setSlotParty, with up to 10 lines.
	 */
	public static void pushMessage(char[] text, boolean add) 
	{
		// When add is false the earlier lines are cleared and text becomes the only line.
		int index = 0;
		if(add) 
		{ 
			if(messageCount == MAX_MESSAGES) 
				return;
			index = messageCount++; 
		}
		else 
		{ 
			clearMessages();
			messageCount = 1;
		}
		messageLines[index] = text;
	}
	
	public static void clearMessages() {
		for(int i = 0; i < MAX_MESSAGES; i++) messageLines[i] = null;
		messageCount = 0;
	}
	
	/**
	 * The 180 px row is split into four 45 px columns, one per unit. yesNoMode lays out
	 * yesNoMenu, otherwise saveSlotMenu is laid out.
	 */
	public static void layoutPanel() {
		// memberColumnWidth ends as 45. panelTop is ten pixels plus seven lines, which
		// drawHeaderScreen uses as the slot panel's height.
		panelTop    = 10 + 7*MainCanvas.lineHeight;
		memberColumnWidth    = 180;
		memberColumnWidth   /= 4;
		
		// In compact view the yes/no menu spans the full width below the slot panel. Otherwise it
		// sits in an 80 px column on the right, under the title box, down to panelBottom.
		if(yesNoMode) {
			panelBottom = 299 - (10 + 7*MainCanvas.lineHeight);
			if(yesNoMenu == null) return;
			yesNoMenu.titleTextId = -1;
			if(compactView) {
				yesNoMenu.visibleRows = 2;
				yesNoMenu.columns = 1;
				yesNoMenu.setBoundsAndLayout(0, MainCanvas.lineHeight + 8 + panelTop, 240, 299 - (MainCanvas.lineHeight + 8 + panelTop));
			} else {
				yesNoMenu.visibleRows = 2;
				yesNoMenu.columns = 1;
				yesNoMenu.setBoundsAndLayout(160, MainCanvas.lineHeight + 8, 80, panelBottom - (MainCanvas.lineHeight + 8));
			}
			yesNoMenu.centerContent(true, true);
		} else {
			// Without the yes/no menu, the message box is only as tall as the title row, and the
			// slot selector takes a row two lines plus 10 px tall just below it.
			panelBottom = MainCanvas.lineHeight + 8;
			
			if(saveSlotMenu == null) return;
			saveSlotMenu.setBoundsAndLayout(0, MainCanvas.lineHeight + 8,  240, 10 + 2 * MainCanvas.lineHeight);
			saveSlotMenu.centerContent(true, false);
		}
	}

	/**
	 * A slot whose first unit has maxHitPoints 0 is drawn as empty. The location and gold line
	 * and the record line are drawn only when they fit inside h.
	 */
	public static void drawSlotPanel(Graphics g, int slot, int rx, int ry, int w, int h)
	{
		// Slots at or past slotCount return before any drawing. The four units are laid out in
		// columns memberColumnWidth wide, 10 px apart, starting 15 px in.
		if (slot >= slotCount) return;
		drawFrame(g, rx, ry, w, h);
		PartyData party = slotParties[slot];
		int py = ry+5;
		int px = rx+15;
		int colWidth = memberColumnWidth + 10;
		if(party.units[0].maxHitPoints != 0) {
			for(int i = 0; i < 4; i++) {
				int cx = px+i*colWidth;
				unitPanel.draw(g, party.units[i].classId, cx+(memberColumnWidth-unitPanel.frameWidth(party.units[i].classId))/2, py+1*MainCanvas.lineHeight+4);
				MainCanvas.drawText(g, party.units[i].nameChars, cx+memberColumnWidth/2, py+0*MainCanvas.lineHeight, Graphics.HCENTER);
				drawTextId(g, 21, cx, py+3*MainCanvas.lineHeight, Graphics.TOP|Graphics.LEFT);
				MainCanvas.drawNumber(g, party.units[i].hitPoints, cx+memberColumnWidth, py+3*MainCanvas.lineHeight, Graphics.RIGHT);
				drawTextId(g, 22, cx, py+4*MainCanvas.lineHeight, Graphics.TOP|Graphics.LEFT);
				MainCanvas.drawNumber(g, party.units[i].memberLevel, cx+memberColumnWidth, py+4*MainCanvas.lineHeight, Graphics.RIGHT);
			}
			// Each extra line is drawn only if it fits. With lineHeight 16 the location line needs
			// h of at least 101, because py is ry + 5.
			if(py+6*MainCanvas.lineHeight <= ry+h) {
				MainCanvas.drawText(g, party.caption, px, py+5*MainCanvas.lineHeight, Graphics.TOP|Graphics.LEFT);
				drawTextString(g, new StringBuffer().append(getText(25)).append("   ").append(party.gold).toString(), w-15, py+5*MainCanvas.lineHeight, Graphics.RIGHT);
			}
			if(py+7*MainCanvas.lineHeight <= ry+h) {
				drawTextString(g, new StringBuffer().append(party.stepCount).append(" ").append(getText(26)).append("  ").append(getText(24)).append(" ").append(formatTime(party.playSeconds)).toString(), w-15, py+6*MainCanvas.lineHeight, Graphics.RIGHT);
				return;
			}
		} else { // 빈 슬롯
			drawTextId(g, 28, rx + w / 2, ry + h / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	
	/**
	 * Compact layout: the title row, then slot 0's panel with height panelTop, then its number
	 * unless that is -1.
	 */
	public static void drawHeaderScreen(Graphics g) {
		drawFrame(g, 0, 0, 240, MainCanvas.lineHeight + 8);
		MainCanvas.drawText(g, titleText, 120, (MainCanvas.lineHeight + 8) / 2, Graphics.HCENTER | Graphics.VCENTER);
		drawSlotPanel(g, 0, 0, MainCanvas.lineHeight + 8, 240, panelTop);
		if (slotNumbers[0] != -1) drawTextString(g, "" + slotNumbers[0], 5, MainCanvas.lineHeight + 8 + 5);
	}
	
	/**
	 * Full layout: the title box on the right, the message box on the left down to panelBottom,
	 * then the selected slot's panel reaching to y 299.
	 */
	public static void drawSaveDialog(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		if(compactView) {
			drawHeaderScreen(g);
			return;
		}
		
		drawFrame(g, 160, 0, 240-160, MainCanvas.lineHeight + 8);
		if(titleText != null)
			MainCanvas.drawText(g, titleText, 200, (MainCanvas.lineHeight + 8) / 2, Graphics.HCENTER | Graphics.VCENTER);
		
		drawFrame(g, 0, 0, 160, panelBottom, 658100); // 메시지 박스
		
		int sy = 5;
		// Each message starts below the previous one by that message's wrapped line count at 150
		// px.
		for(int i=0; i<messageCount; i++) {
			MainCanvas.drawText(g, messageLines[i], 5, sy, 150, 320, 0, 20);
			sy += MainCanvas.wrapCount(messageLines[i], 150) * MainCanvas.lineHeight;
		}
		
		// Without yesNoMode, the slot panel starts below the save-slot selector row.
		int slotY = panelBottom;
		if(!yesNoMode) slotY += 10 + 2 * MainCanvas.lineHeight; // 슬롯 선택 줄 아래
		int slotHeight = 299 - slotY;
			
		// The panel shown follows saveSlotMenu.selected, so initSaveScreen must have run first.
		int slot = saveSlotMenu.selected;
		drawSlotPanel(g, slot, 0, slotY, 240, slotHeight);
		if(slotNumbers[slot] != -1) drawTextString(g, "" + slotNumbers[slot], 5, slotY+5);
	}
	
	/**
	 * Paints whichever menu belongs to the current mode.
	 */
	public static void drawSaveMenu(Graphics g) {
		(yesNoMode ? yesNoMenu : saveSlotMenu).paint(g);
	}

	public static void setTitle(char[] title) {
		titleText = title;
	}

	/**
	 * Builds the yes/no menu and a one-row, three-column slot menu whose cells are text 66
	 * followed by the numbers 1 to 3. Each menu is built only once and then kept.
	 */
	public static void initSaveScreen()
	{
		ensureYesNoMenu();

		if(saveSlotMenu == null)
		{
			saveSlotMenu = new PagedGrid();
			saveSlotMenu.setContent(0, 0, 0, 0, true, null, null);
			saveSlotMenu.cells = new char[3][];
			saveSlotMenu.cells[0] = MainCanvas.toChars(new StringBuffer().append(getText(66)).append(" 1").toString()); 
			saveSlotMenu.cells[1] = MainCanvas.toChars(new StringBuffer().append(getText(66)).append(" 2").toString());
			saveSlotMenu.cells[2] = MainCanvas.toChars(new StringBuffer().append(getText(66)).append(" 3").toString());
			saveSlotMenu.visibleRows = 1; 
			saveSlotMenu.columns = 3;
			saveSlotMenu.focused = true;
		}
	}
	
	/**
	 * Ignores slots that have no party, so the selection stays below slotCount.
	 */
	public static void setSaveSlot(int slot)
	{
		if(slot >= slotCount) return;
		saveSlotMenu.selected = slot;
	}
	
	public static int getSaveSlot()
	{
		return saveSlotMenu.selected;
	}
	
	/**
	 * Save input is read only when yesNoMode is off. Otherwise the result is -1.
	 */
	public static int pollSaveSlot()
	{
		int result = -1;
		if(!yesNoMode) 
		{
			result = saveSlotMenu.pollInput();
		}
		return result;
	}
	
	/**
	 * Big-endian: 300 is written as 0, 0, 1, 44, and readInt restores it by shifting each byte
	 * back into place.
	 */
	public static void writeInt(int value, ByteArrayOutputStream out) { out.write((value >>> 24) & 0xFF); out.write((value >>> 16) & 0xFF); out.write((value >>>  8) & 0xFF); out.write((value >>>  0) & 0xFF); }

	public static int readInt(ByteArrayInputStream in) { return (in.read() << 24) + (in.read() << 16) + (in.read() << 8) + (in.read() << 0); }	
	
	/**
	 * Two bytes, high byte first. readShort's cast restores the sign, so the bytes FF FE read back
	 * as -2.
	 */
	public static void writeShort(short value, ByteArrayOutputStream out) { out.write((value >>>  8) & 0xFF); out.write((value >>>  0) & 0xFF); }

	public static short readShort(ByteArrayInputStream in) { return (short) ((in.read() << 8) + (in.read() << 0)); }

	/**
	 * Uses the 0..90 degree table in thousandths. Negative angles are raised by 360 until
	 * non-negative, the angle within its half turn is folded onto 0..90 with 90 - |90 - x|, and
	 * the second half turn is negated. So 135 folds to 45 and gives 707, while 200 folds to 20 and
	 * gives -342.
	 */
	public static int sinDegrees(int deg) {
		while (deg < 0) deg += 360;
		if (180 > deg % 360)
			return sinTable[90 - Math.abs(90 - deg % 180)];
		return -sinTable[90 - Math.abs(90 - deg % 180)];
	}

	/**
	 * Reads the table at |90 - x|, with x the angle within its half turn, and negates from 90
	 * through 270. So 60 gives table[30] = 500, and 120 gives -500.
	 */
	public static int cosDegrees(int deg) {
		while (deg < 0) deg += 360;
		if (!(deg % 360 < 90 || 270 < deg % 360)) return -sinTable[Math.abs(90 - deg % 180)];
		return sinTable[Math.abs(90 - deg % 180)];
	}
	
	/**
	 * Bank 0 indexes musicCodes and any other bank indexes effectCodes. The index is not
	 * range-checked.
	 */
	public static int getSoundCode(int bank, int sound)
	{
		if(bank == 0) return musicCodes[sound];
		return effectCodes[sound];
	}
	
	/**
	 * Preloads the sound of the given bank unless that bank's audio toggle is off. A code of -1
	 * marks an unused entry and is skipped.
	 */
	public static void preloadSound(int bank, int sound){
		if(bank == 0 && !musicToggle ||  
					bank == 1 && !soundToggle) return;
		int code = 0;
		if ((code = getSoundCode(bank, sound)) != -1)
			MainCanvas.prefetchSound(code);
	}
	
	/**
	 * Like preloadSound, but ignores the audio toggles.
	 */
	public static void forcePreloadSound(int bank, int sound){
		int code;
		if ((code = getSoundCode(bank, sound)) != -1)
			MainCanvas.prefetchSound(code);
	}
	
	/**
	 * Plays the entry only if it is not already playing. Bank 0 first stops all playing bank-0
	 * sounds, so only one runs at a time. Bank 0 entries other than 0, 16, 18 and 19 are
	 * started with a loop count of -1 (endless) and the rest with 1.
	 */
	public static void playSound(int bank, int sound){
		if(bank == 0 && !musicToggle ||  
					bank == 1 && !soundToggle) return;
		int code = getSoundCode(bank, sound);
		int loopCount=1;
		if (bank==0 && sound!=0 && sound!=19 && sound!=16 && sound != 18) loopCount = -1;
		if (isSoundPlaying(bank, sound)) return;
		if (bank==0){
			stopSoundBank(0);
		}
			
		if(bank==0 && sound == 0)
			MainCanvas.playerTimer = 10;
		
		// A code of -1 skips both the prefetch and the start, but for bank 0 the running sounds
		// have already been stopped by then.
		if (code != -1)
			MainCanvas.prefetchSound(code);
		if (code != -1)
			MainCanvas.startSound(code, loopCount);
	}
	
	public static boolean isSoundPlaying(int bank, int sound){
		int code;
		if ((code = getSoundCode(bank, sound)) != -1)
			return MainCanvas.isSoundStarted(code);
		return false;
	}
	
	/**
	 * Stops every playing sound of one bank.
	 */
	public static void stopSoundBank(int bank){
		if (bank == 0){
			for (int i = 0 ; i < musicCodes.length ; i++)
			{
				if (musicCodes[i] != -1 && MainCanvas.isSoundStarted(musicCodes[i]))
					MainCanvas.stopSound(musicCodes[i]);
			}
		}
		else	{
			for (int i = 0 ; i < effectCodes.length ; i++)
			{
				if (effectCodes[i] != -1 && MainCanvas.isSoundStarted(effectCodes[i]))
					MainCanvas.stopSound(effectCodes[i]);
			}
		}		
	}

	/**
	 * Resets the reveal to the start of the first page and requests a redraw. The layout is cached
	 * by box size alone, so new text in a box of the same size needs resetText first, which nulls
	 * lineBreaks and forces a rebuild.
	 */
	public static void loadTextPages(int boxWidth, int boxHeight) {
		
		if(textSource == null) return;
		awaitingDraw = true;
		
		dirty = true;
		revealLine = 0;
		pageIndex = 0; // 페이지 인덱스
		revealLimitCurrent = 0;
		if (cachedWidth != boxWidth || cachedHeight != boxHeight || lineBreaks == null) {
			cachedWidth = boxWidth;
			cachedHeight = boxHeight;
			lineBreaks = MainCanvas.buildLineBreaks(textSource, boxWidth); // 줄바꿈 정보를 만든다
			// lineBreaks holds a 3-entry header and then 2 entries per line, so this is the line
			// count.
			totalLines = (lineBreaks.length - 3) / 2; // 라인 총계
			linesPerPage = boxHeight / MainCanvas.lineHeight;
			// With 7 lines, a 50 px box and lineHeight 16, 3 lines fit per page, giving 3 pages
			// and pageStarts {0, 3, 6, 7}.
			pageTotal = (totalLines + linesPerPage - 1) / linesPerPage; // 페이지 총계
			pageStarts = new int[pageTotal + 1];
			pageStarts[pageTotal] = totalLines;
			for (int i = 0; i < pageTotal; i++) pageStarts[i] = i * linesPerPage; // 페이지 위치 설정
		}
	}
	
	public static void advanceReveal()
	{
		// While awaitingDraw is set the reveal waits, so it advances at most one step between
		// draws.
		if(awaitingDraw) return;
		
		if(!isPageDone())
		{
			long nowtime = System.currentTimeMillis();
			long delta = nowtime - lastTickMillis;
			if(delta < 0) delta = -delta;
			// Taking |delta| also covers a clock that moved backwards. The very first call steps
			// at once, because lastTickMillis starts at 0.
			if(delta > 100) // 100ms마다 2글자씩 공개
			{
				revealLimitCurrent += 2;
				lastTickMillis = nowtime;
			}
			// Once the limit passes the current line's end offset, it is reset to one past that
			// end, which is the start of the next line, and revealLine moves on.
			if(revealLimitCurrent > lineBreaks[2 + 2 * revealLine + 1]) // 현재 라인이 다 공개되면 다음 라인으로
			{
				revealLimitCurrent = lineBreaks[2 + 2 * revealLine + 1] + 1;
				revealLine++;
			}
			awaitingDraw = true;
		}
		// Keeps revealLine from passing totalLines, the value isAllRevealed tests.
		if(revealLine >= totalLines) revealLine = totalLines;
	}
	
	/**
	 * The first call on an unfinished page reveals the rest of it at once. A call on a finished
	 * page moves to the next page, and on the last page once finished the line stays put.
	 */
	public static void nextPage()
	{
		if(pageIndex >= pageTotal) return;
		if(!isPageDone()) revealLine = pageStarts[pageIndex + 1]; // 현재 페이지를 모두 공개
		else if(pageIndex < pageTotal-1) revealLine = pageStarts[++pageIndex]; // 다음 페이지
		// Sets the limit one past the end of the line before revealLine, so that line and the
		// earlier ones show fully and revealLine starts hidden.
		revealLimitCurrent = lineBreaks[2 + 2 * (revealLine-1) + 1] + 1;
		dirty = true; awaitingDraw = true;
	}
	
	/**
	 * With fromPageStart every line from the page start through revealLine is drawn. Otherwise
	 * only revealLine is drawn, placed at its own row on the page.
	 */
	public static void drawRevealText(Graphics g, boolean fromPageStart, int rx, int ry)
	{
		int start = revealLine;
		int end = revealLine;
		int lineStart = 0;
		if(fromPageStart) start = pageStarts[pageIndex];
		// Caps the last drawn line at the page's final line once the reveal has moved past the
		// page.
		if(end >= pageStarts[pageIndex+1]) end = pageStarts[pageIndex+1] - 1;
		if(totalLines < linesPerPage) ry += (cachedHeight - totalLines * MainCanvas.lineHeight) / 2; // 세로 중앙 정렬
		if (end >= start)
		{
			if (!fromPageStart) ry += MainCanvas.lineHeight * (start-pageStarts[pageIndex]);
			// lineStart is the offset in textSource where line start begins, one past the end of the
			// previous line.
			if (start != 0) lineStart = lineBreaks[2 * (start - 1) + 3] + 1;
			int py = ry;
			g.setClip(0, 0, 240, 320);
			for (int i = start; i <= end; i++) 
			{
				int entry = 2 * i + 3;
				int lineX = rx + (cachedWidth-lineBreaks[entry + 1]) / 2; // 라인 가운데 정렬
				int lineEnd = lineBreaks[entry];
				if (i == end && lineEnd > revealLimitCurrent) lineEnd = revealLimitCurrent; // 공개된 글자까지만
				MainCanvas.drawText(g, textSource, lineX, py, lineStart, lineEnd, 20);
				py += MainCanvas.lineHeight;
				lineStart = lineBreaks[entry] + 1;
			}
			awaitingDraw = false;
			return;
		}
		awaitingDraw = false;
	}
	
	/**
	 * True once revealLine reaches the first line of the next page.
	 */
	public static boolean isPageDone()
	{
		if(revealLine >= pageStarts[pageIndex+1]) return true;
		return false;
	}
	
	public static boolean isAllRevealed()
	{
		if(revealLine >= totalLines) return true; // 모든 글자 표시됨
		return false;
	}
	
	/**
	 * Clearing cachedWidth along with lineBreaks makes the next loadTextPages rebuild the layout.
	 */
	public static void resetText()
	{
		pageStarts = null;
		lineBreaks = null;
		textSource = null;
		cachedWidth = 0;
	}
}
