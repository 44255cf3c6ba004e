/*
 * Runs the game's screens on a Java ME canvas. It builds every menu and in-game view as a
 * MenuItem, keeps shown items on a history stack, advances the current one each frame in update,
 * draws it in paint, and turns keys and pointer events into the numbered actions that
 * handleMenuAction carries out. startLevel builds a case: a board of Cells with hidden values and
 * five candidate lists of Trackers from buildCandidates. The whiteboard view researches trackers
 * through three slots over game time, and finished ones appear as cards on the board view and as
 * tiles on the chart view. Closing a cell popup runs evaluateBoard, and a solved board leads to
 * the solution replay, the story outro and the results page. saveProgress and the non-fresh path
 * of startLevel write and read the same layout in the savedata.dat record store, and the
 * constructor, loadData and refreshTexts must run in that order before any showMenu call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameLogic implements ScreenCallback
{
	public GameCanvas game;
	public MenuItem currentItem;
	public MenuItem previousItem;
	/**
	 * Items left behind by showItem, which pushes the previous currentItem each time another item
	 * is shown. popStateAndRestore and goToState pop from it to go back, and both expect an item
	 * to remain below the one they return to.
	 */
	public Stack history;
	/**
	 * Background file name of the last item shown. showItem compares a new item's name with it and
	 * loads the image again only when the names differ or the item holds no image.
	 */
	public String lastBackgroundName;
	/**
	 * Path text built by generateSolution. Hex digits pick cells and 'J', 'K' and 'L' step right,
	 * down and left; "PX" closes it. readNextChar hands it out one character at a time and
	 * drawSolutionPath draws the part read so far.
	 */
	public String solutionPath;
	public int screenWidth;
	public int contentHeight;
	public int screenHeight;
	public int titleBarHeight;
	public int softKeyBarHeight;
	public int lineSpacing;
	public int boxMargin;
	public int checkboxSize;
	/**
	 * First visible line of a scrolling text body. onKey keeps it within 0..maxScrollLine and
	 * pointer drags keep it within 0..lineCount - visibleLines.
	 */
	public int scrollLine;
	public int visibleLines;
	public int lineCount;
	/**
	 * Set by layoutText: -1 when the body fits without scrolling, otherwise the number of lines it
	 * can scroll. paintItem draws plain centred text while it is negative.
	 */
	public int maxScrollLine;
	/**
	 * Scroll position in pixels when a press or drag began, so a drag can be applied as an offset
	 * from it. On the chart view it holds a scrollY value instead.
	 */
	public int dragStartScroll;
	/**
	 * Vertical pixel offset of the chart list. It is 0 or negative, and the header image and every
	 * entry row are drawn shifted by it.
	 */
	public int scrollY;
	public int scrollPixelOffset;
	/**
	 * Board size from difficultyTable; cells holds boardRows * boardColumns entries in row-major
	 * order.
	 */
	public int boardRows;
	public int boardColumns;
	/**
	 * How many characters of text are on screen. -1 means no message is showing. showMessage sets
	 * it to 0, and while it is 0 or more a queued showMessage call goes into eventQueue instead.
	 */
	public int revealedChars;
	/**
	 * speakerSprite frame drawn beside the message box, or -1 for none.
	 */
	public int speakerId;
	public int textX;
	public int textY;
	public int textWidth;
	public int boxHeight;
	/**
	 * Index of the checkpoint highlighted inside the open cell popup; -1 until a key first moves
	 * into the popup.
	 */
	public int selectedPiece;
	/**
	 * Index into activeCards of the card with focus, limited to the first three. -1 means the
	 * board has focus.
	 */
	public int selectedCard;
	/**
	 * Horizontal pixel scroll of the type 11 slot strip. update moves it 8 pixels per frame toward
	 * scrollTarget.
	 */
	public int scrollX;
	public int scrollTarget;
	/**
	 * Search position inside the current story string for applyToken, left just past the last "$n"
	 * token, or -1 when none was found.
	 */
	public int storyPos;
	/**
	 * Index of the current tutorial script line, counted from string 139. parseKeyPair reads it
	 * and moves it on.
	 */
	public int scriptLine;
	public int tutorialResultCount;
	public int scriptOptionKey;
	/**
	 * Action number taken from a script line whose column character is 'Z', or -1 for none. update
	 * calls handleMenuAction with it once the message has been read.
	 */
	public int actionType;
	/**
	 * Tutorial prompt state: -1 for none, and 3 while the board is being solved, which hides the
	 * message. update clears 2 back to -1.
	 */
	public int promptState;
	/**
	 * Keys the current tutorial line waits for. 0 means nothing is awaited. The alt fields hold
	 * the keypad twin of each key.
	 */
	public int awaitedKeyA;
	public int awaitedKeyB;
	public int altKeyA;
	public int altKeyB;
	/**
	 * 1 when the second awaited key only counts after the first, 0 when the two may come in any
	 * order (see onKey).
	 */
	public int keysInOrder;
	public int resultCount;
	public int storyId;
	public int shineX;
	/**
	 * Number of solutionPath characters read so far; drawSolutionPath draws solutionPath up to
	 * this position.
	 */
	public int pathPos;
	public int pressedCard;
	public int dragStartY;
	public int kInput;
	public int rowSpacing;
	public int whiteboardBarWidth;
	public int introState;
	public int introStep;
	public int pressNudgeStep;
	public int menuSlideStep;
	public int titleSlideStep;
	public int ekgOffset;
	/**
	 * Three small numbers chosen for each case. applyToken reads entries 1 and 2 to pick
	 * replacement strings, and drawSolutionPath overwrites all three from the cells on the path.
	 */
	public int[] argIndices;
	/**
	 * Board column of the path in its first, middle and last row, chosen by generateSolution.
	 */
	public int[] pathColumns;
	/**
	 * For each of the five candidate lists, the slot (0 to 2) currently researching it, or -1.
	 */
	public int[] listSlots;
	/**
	 * The three research slot sprites, moved between their rest positions and the whiteboard rows.
	 */
	public Slot[] slots;
	/**
	 * Width of one percent of the whiteboard bar in 8-bit fixed point, used to clip the progress
	 * bar.
	 */
	public int barWidthPerPercent;
	public String text;
	/**
	 * For each of the five candidate lists, the tracker being researched from it, or null.
	 */
	public Tracker[] cards;
	/**
	 * slotFree marks which of the three slots can take new research. slotBusy marks lists whose
	 * finished research has already been handled, so the completion step runs once per tracker.
	 */
	public boolean[] slotFree;
	public boolean[] slotBusy;
	/**
	 * Story digits already played, so startLevel prefers an unused one for a new case.
	 */
	public boolean[] digitUsed;
	public boolean inTutorial;
	public boolean cardsMoving;
	public boolean animating;
	public boolean cellPopupOpen;
	public boolean panelsShown;
	public boolean whiteboardMessageShown;
	public boolean autoPaused;
	public boolean messageOverflow;
	public boolean heartVisible;
	public boolean endReached;
	public boolean hideCards;
	/**
	 * Wall-clock time of the previous update, used for the frame delta. Setting it to -1 makes the
	 * next delta 0.
	 */
	public long lastUpdateTime;
	public long lastTick;
	public long deadline;
	/**
	 * Game clock in milliseconds. It advances by the capped frame delta only on views 7 to 9 and
	 * not while a view transition animates. startLevel restarts it or loads it from the save.
	 */
	public long currentTime;
	/**
	 * These timers use -1 (or 0 for wrongFlashTime and panelPickTime) for "not armed". Except
	 * nextCharTime and blinkTime, they are compared with the game clock currentTime.
	 */
	public long solveDeadline;
	public long panelPickTime;
	public long wrongFlashTime;
	public long idleHintTime;
	public long stuckHintTime;
	public long blinkTime;
	public long nextCharTime;
	public long introStepTime;
	public BitmapFont font;
	public BitmapFont menuFont;
	public BitmapFont activeFont;
	public BitmapFont bodyFont;
	public BitmapFont clockFont;
	public BitmapFont captionFont;
	public BitmapFont whiteboardFont;
	public BitmapFont ekgFont;
	public MenuItem mainMenu;
	public MenuItem tMenuSGame;
	public MenuItem tMenuStart;
	public MenuItem playMenu;
	public MenuItem newGameConfirm;
	public MenuItem pauseMenu;
	public MenuItem bestTimesMenu;
	public MenuItem soundPrompt;
	public MenuItem optionsMenu;
	public MenuItem pauseOptionsMenu;
	public MenuItem startLanguageMenu;
	public MenuItem languageSelectMenu;
	public MenuItem tMenuSaved;
	public MenuItem exitItem;
	public MenuItem quitCaseConfirm;
	public MenuItem resetItem;
	public MenuItem tMenuConfirm;
	public MenuItem aboutMenu;
	public MenuItem helpPage1;
	public MenuItem helpPage2;
	public MenuItem helpPage3;
	public MenuItem helpPage4;
	public MenuItem helpPage5;
	public MenuItem replayScreen;
	public MenuItem outroScreen;
	public MenuItem resultsScreen;
	public MenuItem introScreen;
	public MenuItem whiteboardScreen;
	public MenuItem xrayScreen;
	public MenuItem chartScreen;
	public Marker leftPanel;
	public Marker topPanel;
	public Marker rightPanel;
	public Image teamPinImage;
	public Image backgroundImage;
	public Image flashImage;
	public Image chartHighlightImage;
	public Image fillImage;
	public Image clockImage;
	public Image ekgLineImage;
	public Image ekgBaseImage;
	public Image chartEdgeImage;
	public Image titleImage;
	public Image titleShineImage;
	public Image logoImage;
	public Image footerImage;
	/**
	 * Static so the static drawTiledImage can reach it; loadData fills it with transbox.png.
	 */
	public static Image tileImage;
	public Image[] tileImages;
	public Image[] cardImages;
	public SoftKeys[] borderSprites;
	public SoftKeys ekgHeartSprite;
	public SoftKeys checkboxSprite;
	public SoftKeys textBoxSprite;
	public SoftKeys speakerSprite;
	public SoftKeys highlightSprite;
	public SoftKeys miniscreenSprite;
	public SoftKeys piecesSprite;
	public SoftKeys piecesAltSprite;
	public SoftKeys pieceHighlightSprite;
	public SoftKeys pieceHighlightBarSprite;
	public SoftKeys piecesTransitionSprite;
	public SoftKeys clueIconSprite;
	public SoftKeys arrowSprite;
	public SoftKeys tabArrowSprite;
	public SoftKeys difficultySprite;
	public SoftKeys fileSprite;
	public SoftKeys whiteboardBarSprite;
	public SoftKeys teamSprite;
	public SoftKeys whiteboardStarSprite;
	public SoftKeys chartStarSprite;
	// game objects and tables
	public Random random;
	/**
	 * Five lists of trackers not yet used, one per kind, built by buildCandidates. pickCandidate
	 * draws from them and canClearList empties lists that have nothing usable left.
	 */
	public Vector[] candidateLists;
	/**
	 * Trackers placed in the case: pre-placed ones and researched ones. placeMove removes the ones
	 * a new tracker supersedes, and the chart view shows them two per row.
	 */
	public Vector entries;
	/**
	 * Trackers shown as cards on the board view; only the first three are placed on screen.
	 */
	public Vector activeCards;
	/**
	 * Copies of the active cards for the strip at the left of the chart view. placeMove and the
	 * chart's fire key find them by level.
	 */
	public Vector allMoves;
	/**
	 * PendingCall messages waiting while another message shows. update takes them one at a time in
	 * states 7 and 12 outside the tutorial.
	 */
	public Vector eventQueue;
	public Cell[] cells;
	/**
	 * Zoomed copy of the cell whose popup is open or closing, or null. It is only cleared once the
	 * board has been checked in update.
	 */
	public Cell selectedCell;
	/**
	 * Marker drawn inside the message box at the "%1" position that updatePopup found.
	 */
	public Checkpoint tooltip;
	/**
	 * Rows are indexed by difficulty: board size and pre-placed counts in difficultyTable, time
	 * limits per grade in gradesTable, and research times per list in researchTable.
	 */
	public int[][] difficultyTable;
	public int[][] gradesTable;
	public int[][] researchTable;
	// static configuration
	public static boolean linkEnabled = false;
	public static String buyUrl = null;
	public static boolean linkDisabled = false;
	public static boolean demoMode = false;
	public static short unlockedScreenId = -1;
	public static boolean buyMoreOnMenu = false;
	public static String demoUrl = null;
	public static boolean quitOnBack = false;
	public static boolean efigsEnabled = false;
	// intro animation states
	private static final int STATE_INIT = 0;
	private static final int STATE_DEMO = 1;
	private static final int STATE_SCAN = 2;
	private static final int STATE_FILL = 3;
	private static final int STATE_RUN = 4;
  
	private void readBuyConfig()
	{
		if (demoMode) return; /* Can't have a buy button if we're playing the demo! */
		
		String tmpBuyButtonPos = null;
		
		// Both properties are needed before buy entries are set up. HO-BuySetup is matched
		// case-insensitively for "menu" and "exit".
		tmpBuyButtonPos = AppManager.getAppProperty("HO-BuySetup");
		buyUrl = AppManager.getAppProperty("HO-URL");
		
		// Both properties are required. If either is missing, buyMoreOnMenu, linkEnabled and
		// unlockedScreenId keep their previous values (false, false and -1 unless set before).
		if (tmpBuyButtonPos != null && buyUrl != null)
		{
			tmpBuyButtonPos = tmpBuyButtonPos.toLowerCase();
			
			if (tmpBuyButtonPos.indexOf("menu") >= 0) buyMoreOnMenu = true;
			if (tmpBuyButtonPos.indexOf("exit") >= 0) linkEnabled = true;
			
			// refreshTexts appends this id as an extra main-menu entry when buyMoreOnMenu is set.
			unlockedScreenId = 167;
		}
		
		String labelText = null;
		
		labelText= AppManager.getAppProperty("HO-Label-en-GB");
		
		// A label property containing this digit run turns the menu buy entry back off.
		if (labelText != null && labelText.indexOf("2345678901234567890") != -1)
		{
			buyMoreOnMenu = false;
		}
	}
	
	private void readDemoConfig()
	{
		String tmpDemoFlag = null;
		
		// Only the exact value "true", in any case, enables demo mode.
		tmpDemoFlag = AppManager.getAppProperty("HO-Demo");
		
		if (tmpDemoFlag != null && tmpDemoFlag.toLowerCase().equals("true"))
		{
			demoMode = true;
		}
		
		if (demoMode)
		{
			// In demo mode the same HO-URL property becomes the demo link, and the extra main-menu
			// entry uses id 169 instead of 167.
			demoUrl = AppManager.getAppProperty("HO-URL");
			
			if (demoUrl != null)
			{
				buyMoreOnMenu = true;
				unlockedScreenId = 169;
			}
		}
	}
	
	private void showStartMenu(boolean savedGame)
	{
		// quitOnBack makes the back key on the start screen end the application instead of
		// returning.
		quitOnBack = savedGame;
		showMenu(tMenuStart);
	}
	
	public GameLogic(GameCanvas canvas)
	{
		game = canvas;
		
		// The canvas owns the random generator, so the game and the canvas share one sequence.
		random = canvas.random;
		screenWidth = canvas.width;
		screenHeight = canvas.height;
		
		history = new Stack();
		solutionPath = "temp";
		boxMargin = 1;
		
		// Demo mode must be known first, because readBuyConfig returns at once when it is set.
		readDemoConfig();          
		readBuyConfig();
		
		new StringBuffer().append("bBuyMoreOnMenu=").append(buyMoreOnMenu);
		new StringBuffer().append("bDemoMode=").append(demoMode);
	}
  
	/**
	 * Load the images.
	 */
	public final void loadData()
	{
		// Fonts are taken from the canvas or recoloured from it with numbered palettes: bodyFont
		// from menuFont with palette 7, and captionFont from the numbers font with palette 8.
		menuFont = game.menuFont;
		bodyFont = new BitmapFont(menuFont, GameCanvas.loadPalette(7));
		activeFont = bodyFont;
    
		font = game.font;
    
		clockFont = game.numbersFont;
    
		captionFont = new BitmapFont(clockFont, GameCanvas.loadPalette(8));
    
		whiteboardFont = game.whiteboardFont;
    
		// Menu rows are 3 pixels taller than a menu font line; showItem lays rows out at this
		// pitch.
		lineSpacing = menuFont.lineHeight + 3;

		// Fonts are set up before any sprite loads because lineSpacing depends on menuFont. tickLoadingAnimation
		// is called between batches of loads throughout this method.
		game.tickLoadingAnimation();
    
		piecesSprite = new SoftKeys("pieces");
		piecesAltSprite = new SoftKeys("pieces", 6);
		
		game.tickLoadingAnimation();
    
		pieceHighlightSprite = new SoftKeys("piece_highlights");
		pieceHighlightBarSprite = new SoftKeys("piece_highlights_bar");
		
		game.tickLoadingAnimation();
    
		piecesTransitionSprite = new SoftKeys("pieces_transition");
		tileImage = GameCanvas.loadImage("transbox.png");
		clockImage = GameCanvas.loadImage("clock.png");
		
		game.tickLoadingAnimation();
    
		// Three card tab images: index 0 is the file as stored and 1 and 2 are recoloured with
		// palettes 9 and 10.
		cardImages = new Image[3];

		for (int i = 0; i < 3; i++)
		{
			if ( i == 0 )
			{
				cardImages[0] = GameCanvas.loadImage("xray_tab.png");
			}
			else
			{
				cardImages[i] = GameCanvas.loadRecoloredImage("xray_tab.png", GameCanvas.loadPalette(9 + i - 1));
			}
		}
		
		game.tickLoadingAnimation();
    
		ekgLineImage = GameCanvas.loadImage("ekg_line.png");
		ekgBaseImage = GameCanvas.loadImage("ekg_base.png");
		
		game.tickLoadingAnimation();
		
		ekgHeartSprite = new SoftKeys("ekg_heart");
    
		ekgFont = new BitmapFont("font_ekg", 0);
		ekgOffset = 0;
		
		tabArrowSprite = new SoftKeys("xray_tab_arrows");

		game.tickLoadingAnimation();

		// Six frame sprites indexed by border mode. drawCell and drawCard pick one by mode: 1 for
		// highlight, 2 for the wrong-answer flash, and 3 to 5 for the three slot colours.
		borderSprites = new SoftKeys[6];
		for (int i = 0; i < 6; i++)
		{
			borderSprites[i] = new SoftKeys("borders", 0 + i);
		}
    
		// Chart tiles: index 0 as stored, and 1 to 3 recoloured with palettes 11 to 13. drawChart
		// uses 1 for enabled, 2 for finished and 3 for still researching.
		tileImages = new Image[4];
		for (int i = 0; i < 4; i++)
		{
			if ( i == 0 )
			{
				tileImages[0] = GameCanvas.loadImage("chart_squares.png");
			}
			else
			{
				tileImages[i] = GameCanvas.loadRecoloredImage("chart_squares.png", GameCanvas.loadPalette(11 + i - 1));
			}
			
			game.tickLoadingAnimation();
		}
		
		fillImage = GameCanvas.loadImage("chart_reveal.png");
		clueIconSprite = new SoftKeys("clue_icons");
		
		game.tickLoadingAnimation();
    
		chartEdgeImage = GameCanvas.loadImage("bg_chartedge.png");
		chartHighlightImage = GameCanvas.loadImage("chart_highlight.png");
		
		game.tickLoadingAnimation();
    
		flashImage = GameCanvas.loadImage("new.png");
		
		arrowSprite = new SoftKeys("arrows");   
		
		game.tickLoadingAnimation();
    
		logoImage = GameCanvas.loadImage("menu_house.png");
		footerImage = GameCanvas.loadImage("menu_13.png");            
		
		game.tickLoadingAnimation();        
    
		difficultySprite = new SoftKeys("menu_difficulty");
		fileSprite = new SoftKeys("menu_file");
		
		game.tickLoadingAnimation();
    
		highlightSprite = new SoftKeys("menu_highlight");
		checkboxSprite = new SoftKeys("menu_checkbox");
		// The checkbox's first frame size is used as the spacing value checkboxSize.
		checkboxSize = checkboxSprite.frameHeights[0];
		
		game.tickLoadingAnimation();
    
		new SoftKeys("whiteboard_cursor");
		whiteboardBarSprite = new SoftKeys("whiteboard_bar");
		
		game.tickLoadingAnimation();
    
		teamSprite = new SoftKeys("team");
		whiteboardStarSprite = new SoftKeys("whiteboard_stars");
		chartStarSprite = new SoftKeys("chart_stars");
		teamPinImage = GameCanvas.loadImage("team_pin.png");
		
		game.tickLoadingAnimation();
    
		// Whiteboard rows are spaced by the bar height. For example, a 10-pixel bar gives rows 25
		// pixels apart (2.5 × 10) in drawWhiteboard and onKey.
		rowSpacing = whiteboardBarSprite.getHeight(0, 0);
		whiteboardBarWidth = whiteboardBarSprite.width(0, 0);
		
		/* fixed-point width of one percent of the whiteboard bar */
		barWidthPerPercent = GameCanvas.divFixed(GameCanvas.toFixed8(whiteboardBarWidth), GameCanvas.toFixed8(100));
    
		speakerSprite = new SoftKeys("textbox_house");
		
		game.tickLoadingAnimation();
    
		textBoxSprite = new SoftKeys("textbox");
		// The measured bar heights are replaced by fixed values just below. drawBars paints its
		// bars at exactly 89 and 41 pixels, so these two must match it.
		softKeyBarHeight = game.softKeys.frameHeights[0];
		softKeyBarHeight = Math.max(softKeyBarHeight, game.softKeys.frameHeights[0] + 4);
		titleBarHeight = menuFont.lineHeight + 8;
		titleBarHeight += 0;

		softKeyBarHeight = 41;
		titleBarHeight = 89;

		game.tickLoadingAnimation();
      
		// This must follow the final softKeyBarHeight. For example, a 320-pixel screen gives 320 - 41
		// - 2 = 277.
		contentHeight = screenHeight - softKeyBarHeight - 2;
    
		miniscreenSprite = new SoftKeys("miniscreens");
    
		game.tickLoadingAnimation();
		game.tickLoadingAnimation();    
	}
  
	/**
	* Create the menus.
	*/
	public final void refreshTexts()
	{
		// This must run after loadData and after the constructor. It uses menuFont, titleBarHeight
		// and screenWidth, and the buy and demo flags read from properties.
		pathColumns = new int[3];
		// Per-case tables sized for three slots, five lists and ten story digits; startLevel fills
		// them for each case.
		listSlots = new int[5];
		cards = new Tracker[5];
		slotFree = new boolean[3];
		slotBusy = new boolean[5];
		digitUsed = new boolean[10];

		for (int i = 0; i < 9; i++)
		{
			digitUsed[i] = false;
		}
		
		// The exit entry is last: index 6 with the extra buy entry or 5 without, which is the
		// keyIndex handleMenuAction checks.
		if (buyMoreOnMenu && unlockedScreenId > 0)
		{
			mainMenu = new MenuItem(6, new short[] { 22, 23, 25, 33, 34, unlockedScreenId, 39 }, 5, -1, 0);
		}
		else
		{
			mainMenu = new MenuItem(6, new short[] { 22, 23, 25, 33, 34, 39 }, 5, -1, 0);
		}
    
		mainMenu.selected = 2;

		game.tickLoadingAnimation();

		if (efigsEnabled)
		{
			// One row per enabled language, in the order of languageEnabled. langMap gives each
			// language's string id, and languageIndices records which language each row stands
			// for, so a chosen row can be turned back into a language.
			short menuItemOrder[] = new short[ game.languageCount ];
			short langMap[] = { 1, 2, 3, 5, 4 };
			int outIdx = 0;
      
			for (int inIdx = 0; inIdx < game.languageEnabled.length; inIdx++)
			{
				if (game.languageEnabled[inIdx])
				{
					menuItemOrder[outIdx] = langMap[inIdx];
					
					game.languageIndices[outIdx] = inIdx;
					
					outIdx++;
				}
			}
      
			startLanguageMenu = new MenuItem(6, menuItemOrder, -1, -1, 0);
			
			languageSelectMenu = new MenuItem(29, menuItemOrder, 2, -1, 0);
		}
    
		// Entry 0 continues the saved case and entries 1 to 4 start difficulties 0 to 3, as
		// handleMenuAction reads them.
		playMenu = new MenuItem(22, new short[] { 35, 61, 62, 63, 64 }, 2, -1, 11);

		// The order matters: handleMenuAction toggles settings by entry index 0 to 6, and showItem
		// writes the on/off values into entries 0 to 4.
		short[] configItems = new short[] { 28, 26, 27, 31, 32, 29, 30 };
		
		optionsMenu = new MenuItem(25, configItems, 2, -1, 0);	
		// Config entry 2 can only be chosen while auto-scroll is on. The flag is read once here,
		// so later changes to vibrationSupported do not update it.
		optionsMenu.items[2].disabled = !game.vibrationSupported;

		// The language entry is hidden when only one language is available.
		if (!efigsEnabled || game.languageCount == 1)
		{
			optionsMenu.items[5].disabled = true;
		}
    
		// The pause copy hides the tutorial, language and reset entries, which handleMenuAction
		// handles only from the main options.
		pauseOptionsMenu = new MenuItem(25, configItems, 2, -1, 0);	
		pauseOptionsMenu.items[2].disabled = !game.vibrationSupported;
		pauseOptionsMenu.items[0].disabled = true;
		pauseOptionsMenu.items[5].disabled = true;
		pauseOptionsMenu.items[6].disabled = true;
    
		pauseMenu = new MenuItem(36, new short[] { 35, 25, 33, 38 }, 2, -1, 0);
		
		// In demo mode both the start screen and the buy screen point to the demo prompt. Without
		// a link the right soft-key icon is -1, so no button is drawn.
		if (demoMode)
		{
			if (buyMoreOnMenu)
			{
				tMenuStart = new MenuItem(169, 170, 5, 0);
				tMenuSGame = new MenuItem(169, 170, 1, 0);
			}
			else
			{
				tMenuStart = new MenuItem(169, 171, 5, -1);
				tMenuSGame = new MenuItem(169, 171, 1, -1);
			}
		}
		else if (buyMoreOnMenu)
		{
			tMenuSGame = new MenuItem(167, 168, 1, 0);
		}

		// Type 4 pages through four difficulties; showItem fills one label per difficulty with its
		// best times.
		bestTimesMenu = new MenuItem(23, 6, 2, -1);
		bestTimesMenu.type = 4;
		bestTimesMenu.labels = new String[4];
		bestTimesMenu.font = menuFont;
    
		// Type 5 is the results page; showItem composes its body from the finished case.
		resultsScreen = new MenuItem(59, 6, -1, 0);
		resultsScreen.type = 5;

		soundPrompt = new MenuItem(26, 53, 1, 0);
		exitItem = new MenuItem(39, 47, 1, 0);
		quitCaseConfirm = new MenuItem(38, 48, 1, 0);
		resetItem = new MenuItem(30, 50, 1, 0);
		tMenuConfirm = new MenuItem(37, 51, 1, 0);
		newGameConfirm = new MenuItem(21, 52, 1, 0);
		aboutMenu = new MenuItem(34, 54, 2, -1);
		// The help pages are type 10 pages with a centred caption label under the title bar;
		// handleMenuAction cycles them left and right.
		helpPage1 = new MenuItem(33, 166, 2, -1);
		helpPage1.type = 10;
		helpPage1.font = menuFont;
		// Labels are centred horizontally. Their y is titleBarHeight plus one font line: with
		// titleBarHeight 89 and a 12-pixel font, that is y 101.
		helpPage1.addLabel(165, screenWidth >> 1, titleBarHeight + menuFont.lineHeight, 3);
		helpPage2 = new MenuItem(33, 55, 2, -1);
		helpPage2.type = 10;
		helpPage2.font = menuFont;    
		helpPage2.addLabel(40, screenWidth >> 1, titleBarHeight + menuFont.lineHeight, 3);
		helpPage3 = new MenuItem(33, 56, 2, -1);
		helpPage3.type = 10;
		helpPage3.font = menuFont;
		helpPage3.addLabel(41, screenWidth >> 1, titleBarHeight + menuFont.lineHeight, 3);
		helpPage4 = new MenuItem(33, 57, 2, -1);
		helpPage4.type = 10;
		helpPage4.font = menuFont;
		helpPage4.addLabel(42, screenWidth >> 1, titleBarHeight + menuFont.lineHeight, 3);
		helpPage5 = new MenuItem(33, 164, 2, -1);
		helpPage5.type = 10;
		helpPage5.font = menuFont;
		helpPage5.addLabel(163, screenWidth >> 1, titleBarHeight + menuFont.lineHeight, 3);
    
		/* Background screens */
		replayScreen = new MenuItem(12, 4, 0);
		replayScreen.backgroundImage = "bg_xray.png";
    
		outroScreen = new MenuItem(6, 4, 0);
		outroScreen.backgroundImage = "bg_story.png";
   
		introScreen = new MenuItem(6, 4, 0);
		introScreen.backgroundImage = "bg_story.png";
   
		// The three in-game views share type numbers with paintItem and update: 9 whiteboard, 7
		// board and 8 chart.
		whiteboardScreen = new MenuItem(9, 4, 6);
		whiteboardScreen.backgroundStyle = 5;
		whiteboardScreen.backgroundImage = "bg_whiteboard.png";
		// its five rows (strings 78-82, one per candidate list), for the down key
		whiteboardScreen.itemCount = 5;
   
		xrayScreen = new MenuItem(7, 4, 6);
		xrayScreen.backgroundImage = "bg_xray.png";
    
		chartScreen = new MenuItem(8, 4, 6);
		// A backgroundFlag of 1 keeps paintItem from drawing the image as a full background;
		// drawChart draws it itself, shifted by scrollY.
		chartScreen.backgroundFlag = 1;
		chartScreen.backgroundImage = "bg_chart.png";
		
		// startLevel clears eventQueue and update adds to allMoves, so both must exist before the
		// first case.
		eventQueue = new Vector();
		allMoves = new Vector();
    
		kInput = -1;
	}
  
	/**
	 * Show a menu item.
	 */
	public final void showMenu(MenuItem menuItem)
	{
		// Shows the item with its selection reset; popStateAndRestore calls showItem directly to
		// keep a type 11 selection.
		showItem(menuItem, true);
	}


    // Makes the given item the current one and lays it out for display
    private void showItem(MenuItem menuItem, boolean resetSelection) {
        // The item being left is saved before currentItem changes, so the back key can return to
        // it.
        if (this.currentItem != null) {
            this.history.push(this.currentItem);
        }

        // set up the timer
        this.game.timeoutAt = System.currentTimeMillis() + 0L;

        if (this.currentItem != null) {
            // drop the previous item's background
            this.currentItem.image = null;
        }

        // this is the new focused item
        this.currentItem = menuItem;

        if (this.currentItem.equals(this.xrayScreen)) {
        } else if (this.currentItem.equals(this.replayScreen)) {
        }

        // clear the selection
        if (resetSelection) {
            this.currentItem.selected = -1;
        }

        // only items of type 11 keep their selection
        if (menuItem.type != 11) {
            this.currentItem.selected = -1;
        }

        // titles are uppercase, except for this one
        if (this.currentItem.label != null && !this.currentItem.label.equals(GameCanvas.strings[6])) {
            this.currentItem.label = this.currentItem.label.toUpperCase();
        }

        // reset values for the item
        this.scrollY = 0;
        this.scrollPixelOffset = 0;
        this.game.pointerActive = false;

        // update the background image
        if (menuItem.backgroundImage == null) {
            menuItem.image = this.backgroundImage;

        } else if (menuItem.backgroundImage != null) {
            // this.lastBackgroundName holds the background name of the last item shown, so an image is loaded
            // when the name changes or the item holds none; the null check keeps compareTo off a
            // null receiver.
            if (menuItem.image == null || this.lastBackgroundName == null || menuItem.backgroundImage.compareTo(this.lastBackgroundName) != 0) {
                menuItem.image = GameCanvas.loadImage(menuItem.backgroundImage);
            }
        }

        // cache the background image name
        this.lastBackgroundName = menuItem.backgroundImage;

        // update some menus
        if (menuItem.equals(this.optionsMenu) || menuItem.equals(this.pauseOptionsMenu)) {
            // Each on/off setting is mirrored as 1 or 0 into both menus; pauseOptionsMenu starts at index
            // 1, so its first entry is left as it is.
            this.optionsMenu.items[0].value = this.game.tutorialOnPlay ? 1 : 0;
            this.optionsMenu.items[1].value = this.game.soundEnabled ? 1 : 0;
            this.optionsMenu.items[2].value = this.game.vibrationEnabled ? 1 : 0;
            this.optionsMenu.items[3].value = this.game.autoAddClues ? 1 : 0;
            this.optionsMenu.items[4].value = this.game.showHints ? 1 : 0;
            this.pauseOptionsMenu.items[1].value = this.game.soundEnabled ? 1 : 0;
            this.pauseOptionsMenu.items[2].value = this.game.vibrationEnabled ? 1 : 0;
            this.pauseOptionsMenu.items[3].value = this.game.autoAddClues ? 1 : 0;
            this.pauseOptionsMenu.items[4].value = this.game.showHints ? 1 : 0;

        } else if (menuItem.equals(this.quitCaseConfirm)) {
            // The quit prompt uses a different text when nothing is saved or the tutorial is
            // running.
            if (!this.game.caseSaved || this.inTutorial) {
                this.quitCaseConfirm.labels[0] = GameCanvas.strings[49];

            } else {
                this.quitCaseConfirm.labels[0] = GameCanvas.strings[48];
            }

        } else if (menuItem.equals(this.pauseMenu)) {
            this.game.timeoutAt = System.currentTimeMillis() + 0L;

        } else if (menuItem.equals(this.introScreen) || menuItem.equals(this.replayScreen)) {
            // In the tutorial the left soft key is hidden on the story and replay screens; paint
            // draws a soft key only when its icon is not -1.
            menuItem.leftIcon = this.inTutorial ? -1 : 0;
        }

        // fit the title to the screen width
        if (menuItem.label != null) {
            // The title is wrapped to the screen width less a 2-pixel margin on each side every
            // time the item is shown.
            char[] wrapped = this.menuFont.wrap(menuItem.label, this.screenWidth - 4);
            menuItem.label = new String(wrapped);
        }

        // prepare the caption
        if (menuItem.caption != null) {
            char[] wrapped = menuItem.font.wrap(menuItem.caption, this.screenWidth - 4);
            menuItem.caption = new String(wrapped);
        }

        // prepare the menu
        if (menuItem.type == 0) {
            int maxWidth = 0;
            // update the menu item
            menuItem.itemCount = 0;
            // measure the inner labels
            for (int index = 0; index < menuItem.labels.length; index++) {
                // Width leaves out the first character, which drawLabel draws centred inside the
                // highlight frame, and adds that frame's width. For example, "PLAY" measured as
                // "LAY" at 30 pixels plus a 14-pixel frame gives 44.
                menuItem.items[index].width =
                        this.activeFont.stringWidth(menuItem.items[index].label.toUpperCase().substring(1));
                menuItem.items[index].width += this.highlightSprite.frameWidths[0];
                menuItem.items[index].height = this.activeFont.lineHeight;
                // Hidden items are still measured but count toward neither itemCount nor
                // maxWidth.
                if (!menuItem.items[index].disabled) {
                    menuItem.itemCount++;
                    // room for the value indicator
                    if (menuItem.items[index].value >= 0) {
                        menuItem.items[index].width += this.checkboxSize + 4;
                    }
                    maxWidth = Math.max(menuItem.items[index].width, maxWidth);
                }
            }
            menuItem.columnWidth = maxWidth;

            // Rows start below the title bar. The main menu also loads the title images and
            // restarts the intro counters, and other menus clear the images so paintItem draws no
            // title.
            int top = this.titleBarHeight;
            // update some menus' data
            if (menuItem.equals(this.mainMenu)) {
                this.titleImage = GameCanvas.loadImage("title.png");
                this.titleShineImage = GameCanvas.loadImage("title_shing.png");
                this.resetCounters();
                this.messageOverflow = false;
            } else {
                this.titleImage = null;
                this.titleShineImage = null;
            }
            // fit the rows into the available height and position them
            this.visibleLines = (this.contentHeight - top - 4) / this.lineSpacing;
            int rowCount = menuItem.itemCount;
            int availableHeight = this.contentHeight - top;
            if (rowCount > this.visibleLines) {
                this.visibleLines = (this.contentHeight - top) / this.lineSpacing;
                rowCount = this.visibleLines;
            }

            // update the item environment
            menuItem.topY = top +
                                 (availableHeight >> 1) -
                                 ((0 + rowCount * this.lineSpacing) >> 1) +
                                 (this.lineSpacing >> 1);

            menuItem.centerX = this.screenWidth / 2;
            if (menuItem.equals(this.mainMenu)) {
                // The main menu column sits at 90% of the screen width; other menus are centred.
                menuItem.centerX = this.screenWidth - this.screenWidth / 10;
            }
            for (int itemY = menuItem.topY, index = 0; index < menuItem.items.length;
                 index++) {
                menuItem.items[index].y = itemY;
                // Alignment 0 centres each row, except that rows with a checkbox share the
                // column's left edge so their boxes line up. 1 starts rows at centerX and 2 ends
                // them there.
                switch (menuItem.alignment) {
                case 0:
                    if (menuItem.items[index].value >= 0) {
                        menuItem.items[index].x = menuItem.centerX - menuItem.columnWidth / 2;
                    } else {
                        menuItem.items[index].x = menuItem.centerX - menuItem.items[index].width / 2;
                    }
                    break;
                case 1:
                    menuItem.items[index].x = menuItem.centerX;
                    break;
                case 2:
                    menuItem.items[index].x = menuItem.centerX - menuItem.items[index].width;
                    break;
                }
                // Disabled rows get a y value but take no vertical space, so the rows shown stay
                // evenly spaced.
                if (!menuItem.items[index].disabled) {
                    itemY += this.lineSpacing;
                }
            }

        } else if (menuItem.type == 1 || menuItem.type == 4 || menuItem.type == 5 ||
                   menuItem.type == 10) {
            // Text pages start at the top. maxScrollLine is -1 until layoutText decides whether
            // the body scrolls.
            this.scrollLine = 0;
            this.maxScrollLine = -1;
            int difficulty = this.game.difficultyIndex;

            if (menuItem.type == 4) {
                // Difficulty index 4 is the one the tutorial starts with (startLevel(4, true)); it
                // is set back to 0 before the best-times page is built.
                if (this.game.difficultyIndex == 4) {
                    this.game.difficultyIndex = 0;
                }
                // One label per difficulty with four ranks from the ascending score list. Missing
                // ranks show 00:00:00, and seconds are split into hours, minutes and seconds, so
                // 3725 shows as 01:02:05. The first rank is wrapped in brackets and the rest are
                // numbered from 2, separated by '|'.
                for (int level = 0; level < 4; level++) {
                    int hours = 0;
                    int seconds = 0;
                    int minutes = 0;
                    int total = 0;
                    String line = "";

                    for (int rank = 0; rank < 4; rank++) {
                        total = 0;
                        if (rank < this.game.diffScores[level].size()) {
                            total = ((Integer)this.game.diffScores[level].elementAt(rank))
                                             .intValue();
                        }
                        seconds = total % 60;
                        minutes = (total / 60) % 60;
                        hours = (total / 60) / 60;
                        if (rank == 0) {
                            line = line + "[";
                        } else {
                            line = line + Integer.toString(rank + 1) + ". ";
                        }
                        line = line + padNumber(hours, 2) + ":";
                        line = line + padNumber(minutes, 2) + ":";
                        line = line + padNumber(seconds, 2);
                        if (rank == 0) {
                            line = line + "]||";
                        } else if (rank < 3) {
                            line = line + "|";
                        }
                    }
                    menuItem.labels[level] = line;
                }
                // The page shown first is difficulty 0, so left and right page on from there.
                menuItem.selected = 0;
                // The caption names difficulty 0 (string 61); handleMenuAction pages through
                // strings 61 to 64.
                menuItem.caption = GameCanvas.strings[61];
                menuItem.body = menuItem.labels[0];
            } else if (menuItem.type == 5) {
                // The result text gets three placeholders filled in order: difficulty name,
                // elapsed time and grade.
                String result = GameCanvas.strings[60];
                result = GameCanvas.formatPlaceholder(result, GameCanvas.strings[61 + difficulty]);
                result = GameCanvas.formatPlaceholder(result, formatTime((int)this.currentTime));
                int grade = 0;
                int seconds = (int)(this.currentTime / 1000L);
                // The grade is the last row whose limit for this difficulty is at least the
                // elapsed seconds. For example, limits 600, 300 and 120 with 200 seconds match
                // rows 1 and 2, giving grade 2; with no match the grade stays 0.
                for (int row = 1; row < this.gradesTable.length; row++) {
                    if (this.gradesTable[row][difficulty] >= seconds) {
                        grade = row;
                    }
                }
                result = GameCanvas.formatPlaceholder(result,
                                                      GameCanvas.strings[73 + grade]);
                menuItem.body = result;
            } else {
                menuItem.body = menuItem.labels[0];
            }
            // The box leaves boxMargin on both sides plus 12 pixels, and the wrap width takes off
            // another 12.
            int itemWidth = this.screenWidth - (this.boxMargin << 1) - 8 - 4;
            int itemHeight = this.contentHeight - this.menuFont.lineHeight - 4 -
                         this.game.softKeys.frameHeights[0];
            char[] wrapped = this.bodyFont.wrap(menuItem.body, itemWidth - 4 - 8);
            this.game.tickLoadingAnimation();

            menuItem.body = new String(wrapped);
            if (menuItem.type == 2) {
                itemWidth = this.bodyFont.measure(menuItem.body) + (0) + 4 + 4;
                itemHeight = this.bodyFont.textHeight(wrapped) + (0) + 4 + 4;
            }
            menuItem.boxWidth = itemWidth;
            menuItem.boxHeight = itemHeight;
            this.game.tickLoadingAnimation();
            this.bodyFont.measure(menuItem.body);
            this.game.tickLoadingAnimation();

            // Pages of type 10 and 4 lose two menu-font lines to the caption row. layoutText then
            // sets visibleLines, lineCount and maxScrollLine for the body.
            int top = this.titleBarHeight;
            int textHeight = this.contentHeight - top - 4;
            if (menuItem.type == 10 || menuItem.type == 4) {
                textHeight -= this.menuFont.lineHeight * 2;
            }
            layoutText(this.bodyFont, menuItem.body, textHeight);
            this.game.tickLoadingAnimation();

        } else if (menuItem.type == 7) {
            this.currentItem.selected = -1;

            // Cards are stacked from just below the tab arrows, each overlapping the one above by
            // 2 pixels.
            int rowHeight = cardImages[0].getHeight();
            int rowY = 4 + this.tabArrowSprite.frameHeights[0];
            // order the list by place
            if (this.inTutorial) {
                Tracker tracker1 = (Tracker)this.activeCards.elementAt(0);
                Tracker tracker2 = (Tracker)this.activeCards.elementAt(1);
                Tracker tracker3 = (Tracker)this.activeCards.elementAt(2);
                this.activeCards.removeAllElements();
                if (tracker1.kind == 0) {
                    this.activeCards.addElement(tracker1);
                    if (tracker2.kind == 1) {
                        this.activeCards.addElement(tracker2);
                        this.activeCards.addElement(tracker3);
                    } else {
                        this.activeCards.addElement(tracker3);
                        this.activeCards.addElement(tracker2);
                    }
                } else if (tracker2.kind == 0) {
                    this.activeCards.addElement(tracker2);
                    if (tracker1.kind == 1) {
                        this.activeCards.addElement(tracker1);
                        this.activeCards.addElement(tracker3);
                    } else {
                        this.activeCards.addElement(tracker3);
                        this.activeCards.addElement(tracker1);
                    }
                } else if (tracker3.kind == 0) {
                    this.activeCards.addElement(tracker3);
                    if (tracker1.kind == 1) {
                        this.activeCards.addElement(tracker1);
                        this.activeCards.addElement(tracker2);
                    } else {
                        this.activeCards.addElement(tracker2);
                        this.activeCards.addElement(tracker1);
                    }
                }
            }
            // position player stats
            for (int index = 0; index < this.activeCards.size(); index++) {
                Tracker tracker = (Tracker)this.activeCards.elementAt(index);
                tracker.column = this.screenWidth;
                tracker.row = rowY;
                rowY += (rowHeight - 2);
            }
            // position board
            for (int index = 0; index < this.boardColumns * this.boardRows; index++) {
                this.cells[index].layout();
            }
            // Mode 2 clears every card's slot number and assigns slots to the first three cards
            // again.
            this.layoutCards(2);

        } else if (menuItem.type == 8) {
            // move finished entries to the end
            for (int index = this.entries.size() - 1; index >= 0; index--) {
                Tracker entry = (Tracker)this.entries.elementAt(index);
                entry.reset();
                if (entry.finished) {
                    this.entries.removeElementAt(index);
                    this.entries.addElement(entry);
                }
            }
            // scroll the content
            int selectedRow = menuItem.selected >> 1;
            int tileHeight = this.tileImages[0].getHeight();
            int headerHeight = menuItem.image.getHeight();
            int listHeight = (this.entries.size() >> 1) * tileHeight;
            int visibleRows = (this.screenHeight - headerHeight) / tileHeight;

            if (listHeight + headerHeight + tileHeight > this.screenHeight) {
                if (selectedRow > (visibleRows >> 1)) {
                    this.scrollY = -((selectedRow - (visibleRows >> 1)) * tileHeight);
                    this.scrollY =
                            Math.max(this.scrollY,
                                     -(listHeight + headerHeight - this.screenHeight + (tileHeight << 1)));
                } else {
                    this.scrollY = 0;
                }
            } else {
                this.scrollY = 0;
            }
            // bullets
            this.allMoves.removeAllElements();
            for (int index = 0; index < this.activeCards.size(); index++) {
                Tracker move = (Tracker)this.activeCards.elementAt(index);
                move = move.copy();
                move.visible = false;
                move.slot = cardImages[0].getWidth();
                move.count = cardImages[0].getHeight();
                this.allMoves.addElement(move);
            }

        } else {
            if (menuItem.type == 9) {
            } else if (menuItem.type == 11) {
                // Entry 0 (continue) is disabled without a saved case, and the selection then
                // starts at entry 1. scrollX jumps straight to the selected slot, so there is no
                // slide on entry.
                menuItem.items[0].disabled = !this.game.caseSaved;
                menuItem.selected = 0;
                if (menuItem.items[0].disabled) {
                    menuItem.selected = 1;
                }
                if (menuItem.selected > 0) {
                    menuItem.body = GameCanvas.strings[65 + menuItem.selected - 1];
                } else {
                    menuItem.body = GameCanvas.strings[65 + this.game.difficultyIndex];
                }
                this.scrollX = this.currentItem.selected * (this.screenWidth >> 1);
                this.scrollTarget = this.scrollX;
            }
        }
    }

    /**
     * Runs an extra update pass at once after a view switch, timed from the last frame.
     */
    private void resetTimer() {
        update(System.currentTimeMillis());
    }

    // mode 0: box across the bottom of the screen, mode 1: line beside the icon
    private void showMessage(String message, int id, int mode, boolean queue) {
        // queue the message while another one is shown
        if (this.revealedChars >= 0 && queue) {
            // A queued message is dropped when a message with the same speaker id is already
            // waiting.
            for (int index = 0; index < this.eventQueue.size(); index++) {
                PendingCall pending = (PendingCall)this.eventQueue.elementAt(index);
                if (pending.id == id) {
                    return;
                }
            }
            this.eventQueue.addElement(new PendingCall(message, id, mode));
            return;
        }
        // revealedChars 0 marks a message as showing, which sends later queued calls to the queue;
        // lastTick -1 marks that no tick has passed yet.
        this.revealedChars = 0;
        this.lastTick = -1L;
        this.speakerId = id;

        // Mode 0 is a full-width box three text lines tall, sitting on the bottom of the content
        // area.
        int padding = this.textBoxSprite.frameWidths[0] >> 1;
        int wrapWidth = 0;
        switch (mode) {
        case 0:
            this.textWidth = this.screenWidth - 4;
            wrapWidth = this.textWidth - (this.textBoxSprite.frameHeights[0] << 1);
            this.boxHeight = this.font.lineHeight * 3 + (padding << 1);
            this.textX = (this.screenWidth >> 1) - (this.textWidth >> 1);
            this.textY = this.contentHeight - this.boxHeight;
            break;
        case 1:
            // Mode 1 makes room for the speaker portrait on the left. For example, screenWidth
            // 240, a 50-pixel portrait and a 10-pixel box frame give textWidth 236 - 55 - 3 = 178,
            // wrap width 164 and textX 54.
            this.textWidth = this.screenWidth - 4;
            if (id >= 0) {
                this.textWidth -= (this.speakerSprite.frameWidths[0] + (this.textBoxSprite.frameHeights[0] >> 1));
            }
            this.textWidth -= 3;
            wrapWidth = this.textWidth - this.textBoxSprite.frameHeights[0] - 4;
            this.boxHeight = this.speakerSprite.frameHeights[0];
            this.textX = 2;
            if (id >= 0) {
                this.textX += (this.speakerSprite.frameWidths[0] + 2);
            }
            this.textY = this.contentHeight - this.boxHeight + 0;
            break;
        }
        this.text = new String(this.font.wrap(message, wrapWidth));

        this.font.measure(this.text);
        // A new message starts without the overflow state left by the previous one.
        this.messageOverflow = false;
    }


    public final void update(long timeMillis) {
        // Any exception ends this frame's update silently, skipping the remaining steps. lastUpdateTime
        // may already have moved on.
        try {
            int deltaTime = 0;

            // frame delta, capped at 200 ms and frozen while paused
            if (this.lastUpdateTime > 0L && timeMillis > this.lastUpdateTime) {
                // For example, a previous frame at 1000 ms and this one at 1350 ms give 350,
                // capped to 200.
                deltaTime = (int) (timeMillis - this.lastUpdateTime);
                if (deltaTime > 200) {
                    deltaTime = 200;
                }

                if (deltaTime < 0 || this.game.paused) {
                    deltaTime = 0;
                }
            }

            // lastUpdateTime is taken every frame, even when time went backwards, so the next delta is
            // measured from here.
            this.lastUpdateTime = timeMillis;

            // During a view slide, currentItem animates its own scroll and previousItem follows
            // one image width behind it; the slide ends when both have reached their initial
            // scroll.
            if (this.animating) {
                this.currentItem.animate();

                if (this.previousItem.scroll != this.previousItem.initialScroll) {
                    // previousItem trails currentItem by its own image width, converted with
                    // toFixed8, until it reaches its target.
                    this.previousItem.scroll = this.currentItem.scroll + GameCanvas.toFixed8(-this.previousItem.image.getWidth());
                }

                if (this.previousItem.scroll == this.previousItem.initialScroll && this.currentItem.scroll == this.currentItem.initialScroll) {
                    this.previousItem.image = null;
                    this.animating = false;
                }
            }

            int state;
            switch (state = this.currentItem.type) {
                case 0:
                    // Once the intro animation started by resetState finishes, advanceIntro
                    // returns false and the play menu is shown.
                    if (this.currentItem.equals(this.mainMenu) && this.introState != STATE_INIT && !this.advanceIntro(timeMillis)) {
                        this.showMenu(this.playMenu);
                    }
                    break;

                case 6:
                    // Story screens jump straight to the whole text on their first tick unless it
                    // overflows the box. In the tutorial, once a shown line has no key awaited,
                    // its action runs and the next script line is parsed.
                    if (this.revealedChars >= 0 && timeMillis > this.lastTick) {
                        if (this.revealedChars < this.text.length()) {
                            if (!this.messageOverflow) {
                                this.revealedChars = this.text.length();
                                this.deadline = timeMillis + 4000L;
                                this.lastTick = 0L;
                            }
                        } else if (this.inTutorial && this.awaitedKeyA == 0 && this.awaitedKeyB == 0) {
                            if (this.actionType != -1) {
                                this.handleMenuAction(this.currentItem, this.actionType);
                            }

                            this.parseKeyPair();
                        }
                    }
                    break;

                case 7: {
                    // The heart on the board view blinks every 400 ms of wall-clock time.
                    if (timeMillis > this.blinkTime) {
                        this.heartVisible = !this.heartVisible;
                        this.blinkTime = timeMillis + 400L;
                    }

                    if (this.inTutorial) {
                        // solveDeadline and the reminder timers use -1 for "not armed" and fire once
                        // against the game clock.
                        if (this.solveDeadline != -1L && this.currentTime >= this.solveDeadline) {
                            this.solveDeadline = -1L;
                            this.promptState = -1;
                            this.parseKeyPair();
                        }

                        // Prompt state 3 keeps the tutorial message hidden while the solve
                        // deadline runs.
                        if (this.promptState == 2) {
                            this.promptState = -1;
                        } else if (this.promptState == 3) {
                            this.revealedChars = -1;
                        }

                        // The message shows in full at once, then stays up for 4000 ms measured
                        // against game time. After that, a pending action runs, and the next
                        // script line follows only when no key or prompt is pending.
                        if (this.revealedChars >= 0 && this.currentTime > this.lastTick) {
                            if (this.revealedChars < this.text.length()) {
                                if (!this.messageOverflow) {
                                    this.revealedChars = this.text.length();
                                    this.deadline = timeMillis + 4000L;
                                    this.lastTick = 0L;
                                }
                            } else if (this.currentTime > this.deadline) {
                                if (this.actionType != -1) {
                                    this.handleMenuAction(this.currentItem, this.actionType);
                                }

                                if (this.awaitedKeyA == 0 && this.awaitedKeyB == 0 && this.promptState == -1) {
                                    this.parseKeyPair();
                                }
                            }
                        }
                    } else if (this.game.showHints) {
                        if (this.idleHintTime != -1L && this.currentTime >= this.idleHintTime) {
                            // The first hint reminder re-arms itself every 30000 ms. The
                            // second is one-shot.
                            this.showMessage(GameCanvas.strings[159], 2, 1, true);
                            this.idleHintTime = this.currentTime + 30000L;
                        }

                        if (this.stuckHintTime != -1L && this.currentTime >= this.stuckHintTime) {
                            this.showMessage(GameCanvas.strings[160], 2, 1, true);
                            this.stuckHintTime = -1L;
                        }
                    }

                    // The selected card sits fully out at baseX and the others are tucked 7 pixels
                    // further right. Cards from index 3 on are parked off the right edge.
                    int cardWidth = this.cardImages[0].getWidth();
                    int cardHeight = this.cardImages[0].getHeight();
                    int baseX = this.screenWidth - cardWidth;
                    int cardY = 4 + this.tabArrowSprite.frameHeights[0];
                    this.cardsMoving = false;

                    for (int index = 0; index < this.activeCards.size(); ++index) {
                        Tracker card;
                        (card = (Tracker) this.activeCards.elementAt(index)).update(this.currentTime);
                        int targetX = baseX;
                        int targetY = cardY;

                        if (index >= 3) {
                            targetX = this.screenWidth;
                        } else if (index != this.selectedCard) {
                            targetX = baseX + 7;
                        }

                        // Cards already at their target, or still moving, are not given a new
                        // slide. A parked card that has stopped off screen is hidden.
                        if (card.column == targetX && card.row == targetY || card.wasActive) {
                            if (!card.wasActive && index >= 3) {
                                card.visible = false;
                            }
                        } else {
                            card.setPosition(targetX, targetY, 300L);
                        }

                        // cardsMoving is set while any card is still sliding; onKey and
                        // handlePointer do not rotate the list then.
                        if (card.wasActive) {
                            card.visible = true;
                            this.cardsMoving = true;
                        }

                        // slot and count hold the card's width and height for hit tests.
                        card.slot = cardWidth;
                        card.count = cardHeight;
                        cardY += cardHeight - 2;
                    }

                    // Removal runs backwards so indices stay valid. selectedCard becomes -1 once
                    // the list is empty.
                    for (int index = this.activeCards.size() - 1; index >= 0; --index) {
                        Tracker card;
                        // A dismissed card first slides off with finished set, and is removed here
                        // once it has stopped.
                        if (!(card = (Tracker) this.activeCards.elementAt(index)).wasActive && card.finished) {
                            this.activeCards.removeElementAt(index);
                        }

                        this.selectedCard = Math.min(this.activeCards.size() - 1, this.selectedCard);
                    }

                    for (int index = 0; index < this.boardColumns * this.boardRows; ++index) {
                        this.cells[index].refresh(false, this.currentTime);
                    }
                    break;
                }

                case 8: {
                    if (this.inTutorial && this.revealedChars >= 0 && this.currentTime > this.lastTick) {
                        if (this.revealedChars < this.text.length()) {
                            if (!this.messageOverflow) {
                                this.revealedChars = this.text.length();
                                this.deadline = timeMillis + 4000L;
                                this.lastTick = 0L;
                            }
                        } else if (this.currentTime > this.deadline) {
                            if (this.actionType != -1) {
                                this.handleMenuAction(this.currentItem, this.actionType);
                            }

                            if (this.awaitedKeyA == 0 && this.awaitedKeyB == 0 && this.promptState == -1) {
                                this.parseKeyPair();
                            }
                        }
                    }

                    // Cards turned off from the chart drop out of the board's card list here.
                    for (int index = this.activeCards.size() - 1; index >= 0; --index) {
                        if (!((Tracker) this.activeCards.elementAt(index)).enabled) {
                            this.activeCards.removeElementAt(index);
                        }
                    }

                    int tileHeight = this.tileImages[0].getHeight();
                    int tileWidth = this.tileImages[0].getWidth();
                    this.chartEdgeImage.getWidth();
                    int moveY = 0;

                    // The strip is walked from the end, so the newest copy gets y 0 and older ones
                    // sit 20 pixels further down each. A copy not yet shown is placed at the chart
                    // edge and slides in left by its own width.
                    for (int index = this.allMoves.size() - 1; index >= 0; --index) {
                        Tracker move;
                        (move = (Tracker) this.allMoves.elementAt(index)).update(this.currentTime);
                        if (move.visible) {
                            if (!move.wasActive && !move.enabled) {
                                this.allMoves.removeElementAt(index);
                            } else if (!move.wasActive && move.row != moveY) {
                                move.setPosition(move.column, moveY, 300L);
                            }
                        } else {
                            move.visible = true;
                            move.column = this.chartEdgeImage.getWidth();
                            move.row = moveY;
                            move.slot = this.cardImages[0].getWidth();
                            move.count = this.cardImages[0].getHeight();
                            move.setPosition(move.column - move.slot, move.row, 300L);
                        }

                        moveY += 20;
                    }

                    // Entries start below the header image at the current scroll: even indexes at
                    // x 24 and odd ones one tile to the right, with the row advancing after each
                    // odd index.
                    int entryY = this.scrollY + this.currentItem.image.getHeight();

                    // entries are laid out two per row
                    for (int index = 0; index < this.entries.size(); ++index) {
                        int entryX = 24;
                        if (index % 2 != 0) {
                            entryX = 24 + tileWidth;
                        }

                        Tracker entry;
                        (entry = (Tracker) this.entries.elementAt(index)).column = entryX;
                        entry.row = entryY;
                        entry.slot = tileWidth;
                        entry.count = tileHeight;
                        entry.visible = true;

                        if (index % 2 != 0) {
                            entryY += tileHeight;
                        }

                        // Entries are always repositioned but only updated while inside
                        // screenWidth by screenHeight.
                        if (entryX >= 0 && entryX <= this.screenWidth && entryY >= 0 && entryY <= this.screenHeight) {
                            entry.update(this.currentTime);
                        }
                    }
                    break;
                }

                case 9:
                    for (int index = 0; index < 3; ++index) {
                        // The three research slots animate on the whiteboard view.
                        this.slots[index].update(this.currentTime);
                    }

                    if (this.inTutorial && this.revealedChars >= 0 && this.currentTime > this.lastTick) {
                        if (this.revealedChars < this.text.length()) {
                            if (!this.messageOverflow) {
                                this.revealedChars = this.text.length();
                                this.deadline = timeMillis + 4000L;
                                this.lastTick = 0L;
                            }
                        } else if (this.currentTime > this.deadline) {
                            if (this.actionType != -1) {
                                this.handleMenuAction(this.currentItem, this.actionType);
                            }

                            if (this.awaitedKeyA == 0 && this.awaitedKeyB == 0 && this.promptState == -1) {
                                this.parseKeyPair();
                            }
                        }
                    }
                    break;

                case 11:
                    // The slot strip eases toward scrollTarget 8 pixels per update and snaps onto
                    // it. For example, going from 0 to 120 takes 15 updates.
                    if (this.scrollX != this.scrollTarget) {
                        int distance;
                        if ((distance = this.scrollTarget - this.scrollX) < 0) {
                            this.scrollX -= 8;
                            if (this.scrollX <= this.scrollTarget) {
                                this.scrollX = this.scrollTarget;
                            }
                        } else if (distance > 0) {
                            this.scrollX += 8;
                            if (this.scrollX >= this.scrollTarget) {
                                this.scrollX = this.scrollTarget;
                            }
                        }
                    }
                    break;

                case 12:
                    // The solution replay animates cells with the wall clock, as the game clock is
                    // not advanced in this state.
                    for (int index = 0; index < this.boardColumns * this.boardRows; ++index) {
                        this.cells[index].refresh(false, timeMillis);
                    }

                    if (this.inTutorial) {
                        if (this.revealedChars >= 0 && timeMillis > this.lastTick) {
                            if (this.revealedChars < this.text.length()) {
                                if (!this.messageOverflow) {
                                    this.revealedChars = this.text.length();
                                    this.deadline = timeMillis + 4000L;
                                    this.lastTick = 0L;
                                }
                            } else if (timeMillis > this.deadline) {
                                if (this.actionType != -1) {
                                    this.handleMenuAction(this.currentItem, this.actionType);
                                }

                                // A true parseKeyPair ends the game: the history is cleared,
                                // mainMenu and then playMenu are shown, and the rest of update is
                                // skipped.
                                if (this.awaitedKeyA == 0 && this.awaitedKeyB == 0 && this.promptState == -1 && this.parseKeyPair()) {
                                    this.inTutorial = false;
                                    this.game.loopSound = false;
                                    this.history.removeAllElements();
                                    this.showMenu(this.mainMenu);
                                    this.showMenu(this.playMenu);
                                    this.game.playSound(0);
                                    return;
                                }
                            }
                        } else if (this.revealedChars == -1 && this.promptState == -1 && this.readNextChar() == 'X') {
                            this.parseKeyPair();
                        }
                    }

                    // readNextChar schedules the next character 1000 ms ahead, so the path grows
                    // one step per second. Reaching the end moves on to the story.
                    if (timeMillis >= this.nextCharTime && this.readNextChar() == 'X') {
                        if (this.inTutorial) {
                            if (this.promptState == 3) {
                                this.promptState = -1;
                                this.solveDeadline = -1L;
                                if (this.scriptLine != 17) {
                                    this.scriptLine = 17;
                                }
                            }
                        } else {
                            // The two char constants net to adding 12 to storyId before
                            // applyToken.
                            this.storyId -= '[';
                            this.storyId += 'g';
                            this.storyPos = 0;
                            this.applyToken(this.storyId, this.argIndices, 0);
                            this.showMenu(this.outroScreen);
                        }
                    }
                    break;

                default:
                    break;
            }

            if (state == 7 || state == 8 || state == 9) {
                if (this.wrongFlashTime > 0L) {
                    // The wrong-answer flash runs down with the frame delta and stops once it
                    // reaches 0 or less.
                    this.wrongFlashTime -= deltaTime;
                }

                for (int cardIndex = 0; cardIndex < 5; ++cardIndex) {
                    // A list's research completes when its tracker reaches 100 percent. slotBusy
                    // makes sure this block runs once for it.
                    if (this.cards[cardIndex] != null && !this.slotBusy[cardIndex] && this.cards[cardIndex].percentDone(this.currentTime) >= 100) {
                        this.slotBusy[cardIndex] = true;
                        // In the tutorial the finished tracker becomes a card at once and its slot
                        // stays taken; the third result moves the script on.
                        if (this.inTutorial) {
                            this.cards[cardIndex].enabled = true;
                            this.activeCards.addElement(this.cards[cardIndex]);
                            Tracker moveCopy = this.cards[cardIndex].copy();
                            moveCopy.visible = false;
                            this.allMoves.addElement(moveCopy);
                            ++this.tutorialResultCount;
                            if (this.tutorialResultCount == 3) {
                                this.promptState = -1;
                                this.parseKeyPair();
                            }
                        } else {
                            int[] colors;
                            (colors = new int[3])[0] = 3;
                            colors[1] = 4;
                            colors[2] = 5;
                            if (this.currentItem.type == 7) {
                                // listSlots[cardIndex] must be 0 to 2 here: it indexes colors,
                                // slotXs, slots and slotFree, and is reset to -1 once used.
                                this.showMessage(GameCanvas.strings[102], colors[this.listSlots[cardIndex]], 1, false);
                            }

                            // The popup marker shows the finished tracker's piece at the "%1"
                            // position of the message just shown, and placeMove then retires the
                            // entries the new tracker supersedes.
                            this.updatePopup(this.cards[cardIndex].index, this.text);
                            this.placeMove(this.cards[cardIndex]);
                            int[] slotXs = new int[3];
                            // Slots sit left to right from x 39, each one its width plus 24 px after
                            // the previous. For example, widths of 50 give x 39, 113 and 187.
                            int slotX = 39;

                            for (int column = 0; column < 3; ++column) {
                                slotXs[column] = slotX;
                                slotX += this.teamSprite.width(0, column) + 24;
                            }

                            // The slot returns to its rest position beside the team row: animated
                            // over 150 ms on the whiteboard, and at once (1) on the other views.
                            if (state != 9) {
                                this.slots[this.listSlots[cardIndex]].start(slotXs[this.listSlots[cardIndex]], 65, 1);
                            } else {
                                this.slots[this.listSlots[cardIndex]].start(slotXs[this.listSlots[cardIndex]], 65, 150L);
                            }

                            // remaining above 0 marks the tracker as new: the board and chart
                            // views draw flashImage over it while it lasts.
                            this.cards[cardIndex].remaining = 10000L;
                            this.slotFree[this.listSlots[cardIndex]] = true;
                            this.listSlots[cardIndex] = -1;
                            this.slotBusy[cardIndex] = false;
                            // With the auto-add setting on, a finished tracker goes straight onto
                            // the board's card list and the chart strip.
                            if (this.game.autoAddClues) {
                                this.cards[cardIndex].enabled = true;
                                this.activeCards.addElement(this.cards[cardIndex]);
                                Tracker moveCopy = this.cards[cardIndex].copy();
                                moveCopy.visible = false;
                                this.allMoves.addElement(moveCopy);
                                this.layoutCards(2);
                            }

                            if (this.game.showHints) {
                                if (this.slotFree[0] && this.slotFree[1] && this.slotFree[2]) {
                                    // The hint reminder restarts 30000 ms out only when all
                                    // three slots are free.
                                    this.idleHintTime = this.currentTime + 30000L;
                                }

                                ++this.resultCount;
                                // The tip fires exactly once, on the tenth
                                // completion.
                                if (this.resultCount == 10) {
                                    this.showMessage(GameCanvas.strings[161], 2, 1, true);
                                }
                            }
                        }

                        this.cards[cardIndex] = null;
                        // The chart selection is clamped because placeMove may have shortened the
                        // entry list.
                        this.chartScreen.selected = Math.min(this.chartScreen.selected, this.entries.size() - 1);
                        this.saveProgress();
                    }
                }

                // The game clock stands still while the view slide animates.
                if (!this.animating) {
                    this.currentTime += deltaTime;
                }

                // Outside the tutorial, a message on the board or replay view stays for 4000 ms of
                // game time. When it clears, the next queued message is shown.
                if ((state == 7 || state == 12) && this.revealedChars >= 0 && this.currentTime > this.lastTick) {
                    if (this.revealedChars < this.text.length()) {
                        if (!this.messageOverflow) {
                            this.revealedChars = this.text.length();
                            this.deadline = this.currentTime + 4000L;
                            this.lastTick = 0L;
                        }
                    } else if (this.currentTime > this.deadline && !this.inTutorial) {
                        this.revealedChars = -1;
                        this.tooltip = null;
                        if (this.eventQueue.size() > 0) {
                            PendingCall pending = (PendingCall) this.eventQueue.elementAt(0);
                            this.eventQueue.removeElementAt(0);
                            this.showMessage(pending.message, pending.id, pending.duration, false);
                        }
                    }
                }

                // A state-9 bonus message only clears the caret and whiteboardMessageShown; nothing is
                // dequeued.
                if (state == 9 && this.revealedChars >= 0 && this.currentTime > this.lastTick && !this.inTutorial && this.whiteboardMessageShown) {
                    if (this.revealedChars < this.text.length()) {
                        if (!this.messageOverflow) {
                            this.revealedChars = this.text.length();
                            this.deadline = this.currentTime + 4000L;
                            this.lastTick = 0L;
                        }
                    } else if (this.currentTime > this.deadline) {
                        this.revealedChars = -1;
                        this.whiteboardMessageShown = false;
                    }
                }

                boolean singleLeft = false;
                if (this.selectedCell != null) {
                    this.selectedCell.update(this.currentTime);
                    // This runs once, on the first frame after closeCellPopup clears cellPopupOpen, while
                    // the zoom-out may still be running. selectedCell is nulled at the end, so the
                    // board is not evaluated twice.
                    if (!this.selectedCell.locked && !this.cellPopupOpen) {
                        int cellIndex = this.selectedCell.index;

                        // Every cell is reset and refreshed before the check. evaluateBoard
                        // returns -1 while any cell's key is negative, 1 when every key equals its
                        // value, and 0 when all keys are set but some differ.
                        for (int index = 0; index < this.boardColumns * this.boardRows; ++index) {
                            this.cells[index].reset();
                            this.cells[index].refresh(false, this.currentTime);
                        }

                        int result;
                        if ((result = this.evaluateBoard()) == -1) {
                            int key;
                            // Only when the board is still undecided does the closed cell's chosen
                            // key get struck from the rest of its row.
                            if ((key = this.cells[cellIndex].key) >= 0) {
                                // Cells are stored row-major with boardColumns cells per row. For
                                // example, with boardColumns 4, cell 9 is row 2, column 1, and the
                                // other cells of that row are 8, 10 and 11.
                                int row = cellIndex / this.boardColumns;
                                int column = cellIndex % this.boardColumns;

                                // strike the chosen key from the other cells of the same row
                                for (int other = 0; other < this.boardColumns; ++other) {
                                    if (other != column) {
                                        int target = other + row * this.boardColumns;

                                        for (int mark = 0; mark < this.cells[target].checkpoints.length; ++mark) {
                                            if (this.cells[target].checkpoints[mark].key == key) {
                                                // A mark that is on becomes dirty, which drawCell
                                                // shows with the transition sprite, and saveProgress
                                                // stores it as off.
                                                if (!this.cells[target].checkpoints[mark].enabled) {
                                                    this.cells[target].checkpoints[mark].enabled = false;
                                                } else {
                                                    this.cells[target].checkpoints[mark].dirty = true;
                                                }

                                                // singleLeft is only tracked outside the tutorial with
                                                // the tutorial option off. It is set when a struck cell is left
                                                // with exactly one checkpoint that is enabled and
                                                // not dirty.
                                                if (!this.inTutorial && !this.game.tutorialOnPlay) {
                                                    int remaining = 0;

                                                    for (int otherMark = 0; otherMark < this.cells[target].checkpoints.length; ++otherMark) {
                                                        if (this.cells[target].checkpoints[otherMark].enabled && !this.cells[target].checkpoints[otherMark].dirty) {
                                                            ++remaining;
                                                        }
                                                    }

                                                    if (remaining == 1) {
                                                        singleLeft = true;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            for (int index = 0; index < this.boardColumns * this.boardRows; ++index) {
                                this.cells[index].reset();
                                this.cells[index].refresh(false, this.currentTime);
                            }

                            result = this.evaluateBoard();
                            // When striking leaves a cell with a single option and the board is
                            // not wrong, a hint message from a random speaker (0 to 2) is shown.
                            if (singleLeft && result != 0) {
                                this.showMessage(GameCanvas.strings[162], Math.abs(this.random.nextInt()) % 3, 1, false);
                                this.updatePopup(key, this.text);
                            }
                        }

                        switch (result) {
                            // A wrong board clears waiting messages and flashes red borders for
                            // 2500 ms of game time with a sound and a 400 ms vibration. At
                            // difficulty 2 and below, each wrong cell gets all its marks back and
                            // its key cleared.
                            case 0:
                                this.eventQueue.removeAllElements();
                                this.wrongFlashTime = 2500L;
                                this.game.playSound(3);
                                this.game.playEffect(400);
                                this.showMessage(GameCanvas.strings[101], 0, 1, false);
                                this.tooltip = null;
                                if (this.game.difficultyIndex <= 2) {
                                    for (int index = 0; index < this.boardColumns * this.boardRows; ++index) {
                                        if (this.cells[index].key != this.cells[index].value) {
                                            for (int mark = 0; mark < this.cells[index].checkpoints.length; ++mark) {
                                                this.cells[index].checkpoints[mark].enabled = true;
                                                this.cells[index].checkpoints[mark].dirty = false;
                                            }

                                            this.cells[index].key = -1;
                                            this.cells[index].refresh(false, this.currentTime);
                                        }
                                    }
                                }
                                break;
                            case 1:
                                // A solved board drops pending messages. Outside the tutorial it
                                // records the time, and it then moves to the replay of the
                                // solution path.
                                this.eventQueue.removeAllElements();
                                if (!this.game.tutorialOnPlay) {
                                    this.game.caseSaved = false;
                                }

                                if (this.inTutorial) {
                                    this.game.tutorialOnPlay = false;
                                } else {
                                    int level = this.game.difficultyIndex;
                                    int seconds = (int) (this.currentTime / 1000L);
                                    int position = 0;

                                    // keep the score list sorted ascending
                                    while (position < this.game.diffScores[level].size() && seconds >= ((Integer) this.game.diffScores[level].elementAt(position)).intValue()) {
                                        ++position;
                                    }

                                    this.game.diffScores[level].insertElementAt(new Integer(seconds), position);
                                    // unlockedDifficulty only ever grows here, to at least one above the
                                    // finished difficulty index.
                                    this.game.unlockedDifficulty = Math.max(this.game.unlockedDifficulty, level + 1);
                                }

                                this.game.savePrefs();
                                // The history is cut back to the main menu before the replay is
                                // shown, so back from the replay goes to the main menu.
                                this.goToState(this.mainMenu);
                                this.showMenu(this.replayScreen);
                                // generateSolution builds the path and readNextChar shows its
                                // first character at once.
                                this.generateSolution();
                                this.readNextChar();
                                break;
                            default:
                                break;
                        }

                        // Clearing selectedCell stops this check from running again, and
                        // saveProgress stores the board as it now stands.
                        this.selectedCell = null;
                        this.saveProgress();
                    }
                }

                if (this.panelsShown) {
                    this.leftPanel.update(this.currentTime);
                    this.topPanel.update(this.currentTime);
                    this.rightPanel.update(this.currentTime);
                    // The panels start sliding out 400 ms of game time after panelPickTime is
                    // set.
                    if (this.panelPickTime > 0L && this.currentTime - this.panelPickTime >= 400L) {
                        this.slideOutPanels();
                    }

                    // Panel animation stops only when all three are hidden and the left and right
                    // panels are fully off screen.
                    if (!this.leftPanel.visible && !this.rightPanel.visible && !this.topPanel.visible && this.leftPanel.x + this.leftPanel.width <= 0 && this.rightPanel.x >= this.screenWidth) {
                        this.panelsShown = false;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void openCellPopup(int cellIndex) {
        if (this.selectedCell == null) {
            // The popup copy grows to twice the cell size, centred in the content area, over 140
            // ms. The real cell stays in place on the board.
            this.selectedCell = this.cells[cellIndex].copy();
            int zoomWidth = this.selectedCell.width << 1;
            int zoomHeight = this.selectedCell.height << 1;
            this.selectedCell.animateTo((this.screenWidth >> 1) - (zoomWidth >> 1), (this.contentHeight >> 1) - (zoomHeight >> 1), zoomWidth, zoomHeight, 140L);
            this.cellPopupOpen = true;
            this.selectedPiece = -1;
        }

        // Every call replays dirty checkpoints on the zoomed copy, on row 6, at lastUpdateTime.
        for (int mark = 0; mark < this.selectedCell.checkpoints.length; ++mark) {
            if (this.selectedCell.checkpoints[mark].dirty) {
                this.selectedCell.checkpoints[mark].row = 6;
                this.selectedCell.startStrike(mark, this.lastUpdateTime);
            }
        }

    }

    /**
     * This does nothing unless a cell is open. It animates the copy back onto its cell's
     * rectangle, and the board check in update runs once cellPopupOpen is false.
     */
    private void closeCellPopup() {
        if (this.cellPopupOpen) {
            this.game.playSound(1);
            int cellIndex = this.selectedCell.index;
            this.selectedCell.animateTo(this.cells[cellIndex].x, this.cells[cellIndex].y, this.cells[cellIndex].width, this.cells[cellIndex].height, 140L);
            // The board cell is reset as the copy starts back toward it.
            this.cells[cellIndex].reset();
            this.cellPopupOpen = false;
            this.xrayScreen.selected = -1;
        }
    }

    private void layoutCards(int mode) {
        Tracker card;
        // Mode 0 moves the last card to the front and puts it above the top-right corner, from
        // where update slides it down. Mode 1 moves the first card to the back and slides it off
        // the top over 300 ms.
        if (mode == 0) {
            card = (Tracker) this.activeCards.elementAt(this.activeCards.size() - 1);
            this.activeCards.removeElementAt(this.activeCards.size() - 1);
            this.activeCards.insertElementAt(card, 0);
            card.column = this.screenWidth;
            card.row = -this.cardImages[0].getHeight();
        } else if (mode == 1) {
            this.cardImages[0].getWidth();
            card = (Tracker) this.activeCards.elementAt(0);
            this.activeCards.removeElementAt(0);
            this.activeCards.addElement(card);
            card.setPosition(this.screenWidth, -this.cardImages[0].getHeight(), 300L);
        } else if (mode == 2) {
            for (int index = 0; index < this.activeCards.size(); ++index) {
                ((Tracker) this.activeCards.elementAt(index)).pending = -1;
            }
        }

        int shown = 0;

        // give each of the first three unfinished cards of type 8 or 9 a free slot
        for (int index = 0; index < this.activeCards.size(); ++index) {
            // Among the first three unfinished cards of type 8 or 9, each card without a slot
            // takes the lowest slot number that none of the first three unfinished cards holds.
            // drawXray draws border mode 3 + slot.
            if (!(card = (Tracker) this.activeCards.elementAt(index)).finished && shown < 3 && (card.type == 8 || card.type == 9) && card.pending < 0) {
                for (int slot = 0; slot < 3; ++slot) {
                    boolean free = true;
                    int counted = 0;

                    for (int other = 0; counted < 3 && other < this.activeCards.size(); ++other) {
                        Tracker otherCard;
                        if (!(otherCard = (Tracker) this.activeCards.elementAt(other)).finished) {
                            ++counted;
                            if (otherCard.pending == slot) {
                                free = false;
                                break;
                            }
                        }
                    }

                    if (free) {
                        card.pending = slot;
                        break;
                    }
                }
            } else if (index >= 3) {
                card.pending = -1;
            }

            if (!card.finished) {
                ++shown;
            }
        }

    }



	/**
	 * Each difficultyTable row holds boardColumns, boardRows and then the number of trackers to pre-place
	 * from each of the five candidate lists.
	 */
	private void startLevel(int index, boolean fresh)
	{
		// Any exception ends setup silently and leaves the case partly built.
		try
		{
			boardColumns = difficultyTable[index][0];
			boardRows = difficultyTable[index][1];
			whiteboardMessageShown = false;
			autoPaused = false;
			idleHintTime = -1L;
			resultCount = 0;
			endReached = false;
			eventQueue.removeAllElements();
			tooltip = null;

			selectedCard = -1;

			// Cells are two piece-widths plus 6 pixels, rounded up to even, with an 8-pixel gap.
			// For example, 12-pixel pieces give cellSize 30 and pitch 38.
			int cellSize = 6 + (piecesSprite.width(1, 0) << 1);
			if (cellSize % 2 != 0)
			{
				cellSize++;
			}
			int pitch = cellSize + 8;
			// The board is centred in the area left of the tucked card tabs. For example,
			// screenWidth 240 and imageWidth 40 centre it around x 100.
			int imageWidth = cardImages[0].getWidth() - 7;
			// Total row width is the cells plus 8-pixel gaps. Example: boardColumns 3, cellSize 16
			// gives 48 + 16 = 64.
			int width = boardColumns * cellSize + 8 * (boardColumns - 1);
			int offX = ((screenWidth - imageWidth) >> 1) - (width >> 1);

			// The board is centred vertically in the space above the soft-key bar and the speaker
			// portrait, moved down 2 pixels.
			int y = 2 + ((screenHeight - game.softKeys.frameHeights[0] - speakerSprite.frameHeights[0] + 4) >> 1) - boardRows * pitch / 2 + 0;

			int pieceCount = piecesSprite.itemCounts[0];
			selectedCard = -1;
			revealedChars = -1;
			animating = false;
			// A new case's clock starts at 1 ms; a saved case overwrites it with the stored clock
			// below.
			currentTime = 1L;
			xrayScreen.scroll = 0;
			chartScreen.scroll = 0;
			whiteboardScreen.scroll = 0;
			wrongFlashTime = 0L;
			game.loopSound = true;
			game.stopSounds();

			argIndices = new int[3];

			DataInputStream input = null;

			RecordStore recordStore = null;
			if (!fresh)
			{
				try
				{
					recordStore = RecordStore.openRecordStore("savedata.dat", false);
					byte[] record = recordStore.getRecord(1);
					ByteArrayInputStream bstream = new ByteArrayInputStream(record);
					input = new DataInputStream(bstream);
				}
				catch (Exception e)
				{
				}
			}
			if (selectedCell != null)
			{
				selectedCell = null;
			}
			// The three panels start off screen: left past the left edge, top above the top edge
			// and right past the right edge, with the side ones centred vertically.
			leftPanel = new Marker(miniscreenSprite, 0);
			leftPanel.setPosition(-leftPanel.width, (contentHeight >> 1) - (leftPanel.height >> 1));
			topPanel = new Marker(miniscreenSprite, 1);
			topPanel.setPosition((screenWidth >> 1) - (topPanel.width >> 1), -topPanel.height - 2);
			rightPanel = new Marker(miniscreenSprite, 2);
			rightPanel.setPosition(screenWidth, (contentHeight >> 1) - (rightPanel.height >> 1));
			if (fresh)
			{
				// new game: pick a digit that has not been used yet
				int tries = 0;
				do
				{

					storyId = (Math.abs(random.nextInt()) % 10);
					tries++;
				}
				while (digitUsed[storyId] && tries < 4);
				// After four random misses the scan keeps the highest unused digit. For example,
				// with 0 to 8 used it finds 9.
				if (tries == 4)
				{
					// loop through to find a digit that isn't used yet
					storyId = -1;
					for (int i = 0; i < 10; i++)
					{
						if (!digitUsed[i])
						{
							storyId = i;
						}
					}
					if (storyId == -1)
					{
						// all digits used: reset them
						for (int i = 0; i < 10; i++)
						{
							digitUsed[i] = false;
						}
						storyId = (Math.abs(random.nextInt()) % 10);
					}
				}
				digitUsed[storyId] = true;
				// Ranges 0-9, 0-5 and 0-9; applyToken adds entries 1 and 2 to string ids 123 and
				// 129.
				argIndices[0] = (Math.abs(random.nextInt()) % 10);
				argIndices[1] = (Math.abs(random.nextInt()) % 6);
				argIndices[2] = (Math.abs(random.nextInt()) % 10);

				// A new case starts with every slot free and no research running on any list.
				for (int i = 0; i < 3; i++)
				{
					slotFree[i] = true;
				}
				for (int i = 0; i < 5; i++)
				{
					listSlots[i] = -1;
					cards[i] = null;
					slotBusy[i] = false;
				}
			}
			else
			{
				// The reads below must follow the exact order saveProgress writes: clock,
				// storyId, three arg bytes, then for each cell its value and boardColumns option
				// flags, then five (slot byte, level short) pairs, then the tracker count and
				// records. If the record could not be opened, input stays null and each read
				// throws into its own catch, leaving defaults in place.
				try
				{
					// saved clock
					currentTime = input.readLong();
					storyId = input.readUnsignedByte();
					argIndices[0] = input.readUnsignedByte();
					argIndices[1] = input.readUnsignedByte();
					argIndices[2] = input.readUnsignedByte();
				} catch (Exception e){new StringBuffer().append("MenuSystem initCase() error - ").append(e.toString());}
			}

			// initialize the cells
			cells = new Cell[boardRows * boardColumns];

			// Each group of cells gets the values k to k + boardColumns - 1 in shuffled order.
			// Example: pieceCount 8, row 2 gives k 4 and values 4, 5, 6 when boardColumns is 3.
			for (int row = 0; row < boardRows; row++)
			{
				// values available to this row start at k
				int k = pieceCount * row / 4;
				// Values not yet placed in this row; each cell takes one, so a row holds each of
				// its values once.
				Vector values = new Vector();
				for (int i = 0; i < boardColumns; i++)
				{
					values.addElement(new Integer(k + i));
				}
				for (int column = 0; column < boardColumns; column++)
				{
					int cellIndex = column + row * boardColumns;
					// kind holds the piece sprite's item count for every cell.
					cells[cellIndex] = new Cell(cellIndex, offX + pitch * column, y + pitch * row, cellSize, cellSize, boardColumns);
					cells[cellIndex].kind = piecesSprite.itemCounts[0];
					try
					{
						if (fresh)
						{
							// new game
							int valueIndex = Math.abs(random.nextInt()) % values.size();

							// In the tutorial the first remaining value is always taken, so values
							// are laid out in ascending order.
							if (inTutorial)
							{
								valueIndex = 0;
							}
							cells[cellIndex].value = ((Integer) values.elementAt(valueIndex)).intValue();
							values.removeElementAt(valueIndex);
						}
						else
						{
							// game in progress
							cells[cellIndex].value = input.readUnsignedByte();
						}

						// set options that can be chosen for this cell
						for (int i = 0; i < boardColumns; i++)
						{
							// The load reads one flag for each of the boardColumns options, so the
							// saved option count has to equal boardColumns.
							cells[cellIndex].setOption(i, k + i);
							if (!fresh)
							{
								cells[cellIndex].checkpoints[i].enabled = input.readBoolean();
							}
						}
					}
					catch (Exception e)
					{
					}

					cells[cellIndex].refresh(false, currentTime);
				}
			}

			// Slots rest side by side from x 39 at y 65, each the team frame's width plus 24
			// pixels after the previous one, matching where drawWhiteboard draws the team row.
			int slotX = 39;
			slots = new Slot[3];
			for (int i = 0; i < 3; i++)
			{
				slots[i] = new Slot(slotX, 65);
				slotX += teamSprite.width(0, i) + 24;
			}
			// The candidate lists need the cell values and options set above, and buildCandidates
			// also starts a new empty entry list.
			buildCandidates();

			if (fresh)
			{
				for (int i = 0; i < 5; i++)
				{
					// Each pre-placed tracker is made complete at once (start 0, duration 1,
					// nothing remaining), and placeMove prunes what it supersedes. A null from
					// pickCandidate means the list has run dry and stops that list.
					int count = difficultyTable[index][2 + i];
					for (int n = 0; n < count; n++)
					{
						Tracker tracker = pickCandidate(i);
						if (tracker != null)
						{
							tracker.remaining = 0L;
							tracker.startOffset = 0L;
							tracker.duration = 1L;
							placeMove(tracker);
						}
						else
						{
							break;
						}
					}
				}
			}
			else
			{
				// The same row positions as drawWhiteboard: 132 plus half the bar height, then 2.5
				// bar heights apart. For example, rowSpacing 10 gives 137, 162, 187, 212 and 237.
				// A busy slot is placed beside its row.
				int xPos = 132 + (rowSpacing >> 1);
				int[] xPos2 = new int[5];
				for (int i = 0; i < 5; i++)
				{
					xPos2[i] = xPos;
					xPos += (rowSpacing << 1) + (rowSpacing >> 1);
				}
				// assume the algo slots were emptied
				for (int i = 0; i < 3; i++)
				{
					slotFree[i] = true;
				}
				int[] cardLevels = new int[5];
				for (int i = 0; i < 5; i++)
				{
					try
					{
						cards[i] = null;
						// readByte is signed, so a stored -1 comes back as -1, meaning no slot.
						byte slot = input.readByte();
						listSlots[i] = slot;
						cardLevels[i] = input.readShort();
						if (slot >= 0)
						{
							slotFree[slot] = false;
							slotBusy[i] = false;
							slots[slot].start(39, xPos2[i] - rowSpacing, 1);
						}
					} catch (Exception e){new StringBuffer().append("MenuSystem initCase() error # 3 - ").append(e.toString());}
				}

				// read the saved trackers
				try
				{
					// Each saved tracker is matched by kind and level against the freshly built
					// lists and moved into entries. Levels come from the build counter, so the
					// match holds only when the board is rebuilt with the same values.
					short trackerCount = input.readShort();
					for (int i = 0; i < trackerCount; i++)
					{
						byte kind = (byte) input.readUnsignedByte();
						short level = input.readShort();
						boolean finished = input.readBoolean();
						boolean enabled = input.readBoolean();
						long startOffset = input.readLong();
						long duration = input.readLong();
						for (int j = 0; j < candidateLists[kind].size(); j++)
						{
							Tracker tracker = (Tracker) candidateLists[kind].elementAt(j);
							if (tracker.level == level)
							{
								candidateLists[kind].removeElementAt(j);
								tracker.finished = finished;
								tracker.enabled = enabled;
								// remaining -1 keeps loaded trackers from flashing as new.
								tracker.remaining = -1L;
								tracker.startOffset = startOffset;
								tracker.duration = duration;
								entries.addElement(tracker);
								break;
							}
						}
					}
				} catch (Exception e){new StringBuffer().append("MenuSystem initCase() error # 4 - ").append(e.toString());}

				// Researching lists are tied back to their trackers by level.
				for (int i = 0; i < cardLevels.length; i++)
				{
					int level = cardLevels[i];
					if (level >= 0)
					{
						for (int j = 0; j < entries.size(); j++)
						{
							Tracker tracker = (Tracker) entries.elementAt(j);
							if (tracker.level == level)
							{
								cards[i] = tracker;
								break;
							}
						}
					}
				}
			}
			// In the tutorial the moves from lists 3 and 4 are never offered.
			if (inTutorial)
			{
				// Lists 3 and 4 are emptied in the tutorial, so the whiteboard skips them and
				// pickCandidate returns null for them.
				candidateLists[3].removeAllElements();
				candidateLists[4].removeAllElements();
			}
			activeCards = new Vector();
			// Only trackers already at 100 percent can be cards. A saved case also needs the
			// tracker's enabled flag from the save.
			if (fresh)
			{
				// make all currently valid moves available
				for (int i = 0; i < entries.size(); i++)
				{
					Tracker tracker = (Tracker) entries.elementAt(i);
					if (tracker.percentDone(currentTime) >= 100)
					{
						tracker.enabled = true;
						activeCards.addElement(tracker);
					}
				}
			}
			else
			{
				// only enable the ones that were enabled in the save file
				for (int i = 0; i < entries.size(); i++)
				{
					Tracker tracker = (Tracker) entries.elementAt(i);
					if (tracker.percentDone(currentTime) >= 100)
					{
						if (tracker.enabled)
						{
							activeCards.addElement(tracker);
						}
					}
				}

				// drop candidate lists that no longer hold a usable move
				for (int i = 0; i < 5; i++)
				{
					if (canClearList(i))
					{
						candidateLists[i].removeAllElements();
					}
				}
			}

			if (!fresh)
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch (Exception e)
				{
				}
			}
			// The two-minute reminder is armed from the case's own clock, set or loaded above.
			stuckHintTime = currentTime + 120000L;
			// The idle hint is armed only when no slot is researching.
			if (slotFree[0] && slotFree[1] && slotFree[2])
			{
				idleHintTime = currentTime + 30000L;
			}
			if (fresh)
			{
				if (!inTutorial)
				{
					// storyPos 0 makes applyToken start from the first '$' token of the story
					// string.
					storyPos = 0;
					// token ids for the digit start at 91
					storyId += 91;
					applyToken(storyId, argIndices, 0);
				}
				// This runs after the 91 offset, so the stored storyId already includes it and a
				// loaded game does not add it again.
				saveProgress();
			}
		}
		catch (Exception e)
		{
		}
	}

	private void saveProgress()
	{
		// Nothing is saved in the tutorial or while the tutorial option is on.
		if (!inTutorial && !game.tutorialOnPlay)
		{
			RecordStore recordStore = null;
			try
			{
				ByteArrayOutputStream bstream = new ByteArrayOutputStream();
				DataOutputStream output = new DataOutputStream(bstream);
				output.writeLong(currentTime);
				// storyId holds 91 plus the digit, up to 100, so it fits the unsigned byte
				// startLevel reads back. Cell values are read back the same way and must stay
				// within 0 to 255.
				output.writeByte(storyId);
				for (int i = 0; i < 3; i++)
				{
					if (argIndices == null)
					{
						output.writeByte(0);
					}
					else
					{
						output.writeByte(argIndices[i]);
					}
				}
				for (int cellIndex = 0, size = boardRows * boardColumns; cellIndex < size; cellIndex++)
				{
					// One byte for the value, then one flag per option. startLevel reads
					// boardColumns flags per cell, so the option count must equal boardColumns.
					output.writeByte(cells[cellIndex].value);
					// write off options; one still being struck (dirty) is saved as off, as it ends
					for (int i = 0; i < cells[cellIndex].checkpoints.length; i++)
					{
						output.writeBoolean(cells[cellIndex].checkpoints[i].enabled && !cells[cellIndex].checkpoints[i].dirty);
					}
				}
				// Five pairs of slot byte and tracker level, with -1 for an empty list, followed
				// by the entry count and one record per entry.
				for (int i = 0; i < 5; i++)
				{
					output.writeByte(listSlots[i]);
					int level = -1;
					if (cards[i] != null)
					{
						level = cards[i].level;
					}
					output.writeShort(level);
				}

				// write out the trackers currently available
				output.writeShort(entries.size());
				for (int i = 0; i < entries.size(); i++)
				{
					Tracker tracker = (Tracker) entries.elementAt(i);
					output.writeByte(tracker.kind);
					output.writeShort(tracker.level);
					output.writeBoolean(tracker.finished);
					output.writeBoolean(tracker.enabled);
					output.writeLong(tracker.startOffset);
					output.writeLong(tracker.duration);
				}

				byte[] record = bstream.toByteArray();
				recordStore = RecordStore.openRecordStore("savedata.dat", true);
				// The save lives in record 1: it is added the first time and overwritten after
				// that.
				if (recordStore.getNumRecords() == 0)
				{
					recordStore.addRecord(record, 0, record.length);
				}
				else
				{
					recordStore.setRecord(1, record, 0, record.length);
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				// When opening the store failed, recordStore is still null and the failing close
				// is caught here.
				try
				{
					recordStore.closeRecordStore();
				}
				catch (Exception e)
				{
				}
			}
			game.savePrefs();
		}
	}

	private void buildCandidates()
	{
		// nextLevel numbers every tracker across all five lists in build order; saves identify
		// trackers by this number.
		int nextLevel, kind, distance;
		nextLevel = 0;
		int size = boardRows * boardColumns;
		entries = new Vector();
		candidateLists = new Vector[5];

		for (kind = 0; kind < 5; kind++)
		{
			candidateLists[kind] = new Vector();
			for (int cellIndex = 0; cellIndex < size; cellIndex++)
			{
				int col = cellIndex % boardColumns;
				int row = cellIndex / boardColumns;
				Cell cell = cells[cellIndex];
				switch (kind)
				{
					// Kind 0: one type 9 tracker per cell, tying the cell's value to its cell
					// index.
					case 0 :
						candidateLists[kind].addElement(new Tracker(kind, cell.value, cellIndex, 9, nextLevel++));
						break;
					case 1 :
					case 2 :
					case 4 :
					{
						// pairs along the row
						for (int col2 = col + 1; col2 < boardColumns; col2++)
						{
							distance = -1;
							if (kind == 1)
							{
								// distance between horizontal cells
								distance = col2 - col;
							}

							Cell cell2 = cells[col2 + row * boardColumns];
							int first = cell.value;
							int second = cell2.value;
							if (kind == 4)
							{
								first = second;
								second = cell.value;
							}
							candidateLists[kind].addElement(new Tracker(kind, first, second, (kind == 4 ? 6 : 2), distance, nextLevel++));
						}
					}
					{
						// pairs down the column
						for (int row2 = row + 1; row2 < boardRows; row2++)
						{
							distance = -1;
							if (kind == 1)
							{
								// distance between vertical cells
								distance = row2 - row;
							}

							Cell cell2 = cells[col + row2 * boardColumns];
							int first = cell.value;
							int second = cell2.value;

							if (kind == 4)
							{
								for (int k = 0; k < cell2.checkpoints.length; k++)
								{
									int val = cell2.checkpoints[k].key;
									if (val != cell2.value)
									{
										candidateLists[kind].addElement(new Tracker(kind, first, val, 4, distance, nextLevel++));
									}
								}
							}
							else
							{
								candidateLists[kind].addElement(new Tracker(kind, first, second, 0, distance, nextLevel++));
							}
						}
					}
					break;
					// options of the cell other than its value
					case 3 :
						// Kind 3: one type 8 tracker for each option of the cell other than its
						// value. For example, a 3-column board gives two per cell.
						for (int k = 0; k < cell.checkpoints.length; k++)
						{
							if (cell.checkpoints[k].key != cell.value)
							{
								candidateLists[kind].addElement(new Tracker(kind, cell.checkpoints[k].key, cellIndex, 8, nextLevel++));
							}
						}
						break;
					default :
						break;
				}
			}
			candidateLists[kind].size();
		}
	}

	// -1 if a cell has a negative count, 1 if every count matches its value, else 0
	private int evaluateBoard()
	{
		boolean clearBoard = true;
		for (int i = 0, size = boardColumns * boardRows; i < size; i++)
		{
			int count = cells[i].key;
			int target = cells[i].value;
			// The first negative key returns -1 at once, whatever the other cells hold.
			if (count < 0)
			{
				return -1;
			}
			if (count != target)
			{
				clearBoard = false;
			}
		}
		if (clearBoard)
		{
			return 1;
		}
		return 0;
	}

	// true when no tracker left in the list can be used with the current entries
	private boolean canClearList(int i)
	{
		boolean usable = false;
		int usableCount = 0;
		for (int n = 0; n < candidateLists[i].size(); n++)
		{
			Tracker tracker = (Tracker) candidateLists[i].elementAt(n);
			usable = true;
			for (int j = entries.size() - 1; j >= 0; j--)
			{
				Tracker other = (Tracker) entries.elementAt(j);
				// These are the same two conflict tests pickCandidate uses. compareWith below 0
				// rejects a tracker that conflicts with an existing entry.
				int comp = tracker.compareWith(other);
				if (comp < 0)
				{
					usable = false;
					break;
				}
				// A non-8/9 tracker that touches a value placed by a type 9 entry also conflicts
				// when its other value is placed by a type 9 entry as well.
				if (other.type == 9 && tracker.type != 9 && tracker.type != 8 && (tracker.index == other.index || tracker.start == other.index))
				{
					int valueTest = tracker.start;
					if (other.index == tracker.start)
					{
						valueTest = tracker.index;
					}
					for (int k = 0; k < entries.size(); k++)
					{
						Tracker other2 = (Tracker) entries.elementAt(k);
						if (other2.type == 9 && other2.index == valueTest)
						{
							usable = false;
							break;
						}
					}
				}
			}
			if (usable)
			{
				usableCount++;
			}
		}
		if (usableCount == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Every draw is removed from the list whether it is accepted or not, so a rejected tracker is
	 * gone for good. Returns null once the list is empty. An accepted tracker is appended, because
	 * pos is reset to entries.size() after the draw. The conflict tests must match
	 * canClearList.
	 */
	private Tracker pickCandidate(int index)
	{
		boolean valid = false;
		Tracker validToUse = null;
		int pos = 0;
		while (!valid && candidateLists[index].size() > 0)
		{
			valid = true;
			pos = Math.abs(random.nextInt()) % candidateLists[index].size();
			// The tutorial draws a fixed tracker: the first one, or the second-to-last for list 2.
			if (inTutorial)
			{
				pos = 0;
				if (index == 2)
				{
					pos = candidateLists[index].size() - 2;
				}
			}

			// scan to see if it's in conflict with a current set algo
			validToUse = (Tracker) candidateLists[index].elementAt(pos);

			candidateLists[index].removeElementAt(pos);

			pos = entries.size();
			for (int n = entries.size() - 1; n >= 0; n--)
			{
				Tracker other = (Tracker) entries.elementAt(n);
				int comp = validToUse.compareWith(other);
				if (comp < 0)
				{
					valid = false;
					break;
				}
				if (other.type == 9 && validToUse.type != 9 && validToUse.type != 8 && (validToUse.index == other.index || validToUse.start == other.index))
				{
					int valueTest = validToUse.start;
					if (other.index == validToUse.start)
					{
						valueTest = validToUse.index;
					}
					for (int i = 0; i < entries.size(); i++)
					{
						Tracker other2 = (Tracker) entries.elementAt(i);
						if (other2.type == 9 && other2.index == valueTest)
						{
							valid = false;
							break;
						}
					}
				}
			}
		}
		if (valid)
		{
			entries.insertElementAt(validToUse, pos);
			return validToUse;
		}
		return null;
	}

	private void placeMove(Tracker tracker)
	{
		// Removes from entries every entry that the new tracker supersedes: compareWith above 0,
		// or the new type 9 tracker places one value of a relation whose other value is already
		// placed. Each removed entry is marked finished and disabled.
		for (int n = entries.size() - 1; n >= 0; n--)
		{
			boolean match = false;
			Tracker other = (Tracker) entries.elementAt(n);
			int comp = tracker.compareWith(other);
			if (comp > 0)
			{
				match = true;
			}

			if (tracker.type == 9 && other.type != 9 && other.type != 8 && (other.index == tracker.index || other.start == tracker.index))
			{
				// value being set in cell, look for a match
				int valueTest = other.start;
				if (tracker.index == other.start)
				{
					valueTest = other.index;
				}
				for (int i = 0; i < entries.size(); i++)
				{
					Tracker other2 = (Tracker) entries.elementAt(i);
					if (other2.type == 9 && other2.index == valueTest)
					{
						match = true;
						break;
					}
				}
			}
			if (match)
			{
				other.enabled = false;
				other.finished = true;
				entries.removeElementAt(n);

				// also disable its copy in the complete list
				for (int i = 0; i < allMoves.size(); i++)
				{
					Tracker copy = (Tracker) allMoves.elementAt(i);
					if (copy.level == other.level)
					{
						copy.finished = true;
						copy.enabled = false;
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns -1 when all three slots are taken; in the tutorial this also changes a pending action
	 * of 0 to -1.
	 */
	private int findFirstFreeSlot()
	{
		// Returns the lowest free slot index.
		int index = 0;
		while (index < 3)
		{
			if (slotFree[index])
			{
				break;
			}
			else
			{
				index++;
			}
		}
		if (index == 3)
		{
			index = -1;
			if (inTutorial)
			{
				if (actionType == 0)
				{
					actionType = -1;
				}
			}
		}
		return index;
	}

	/**
	 * pathColumns[1] and [2] each shift the previous position by -1, 0 or +1, clamped to
	 * 0..boardColumns-1.
	 */
	private void generateSolution()
	{
		if (inTutorial || boardColumns == 2)
		{
			// The tutorial and 2-column boards use a fixed path: cell 0, down, cell 2, right, cell
			// 3.
			pathColumns[0] = 0;
			pathColumns[1] = 2;
			pathColumns[2] = 3;
			solutionPath = "0K2J3PX";
		}
		else
		{
			// Each later row's column is the previous one moved by -1, 0 or +1 at random and
			// clamped to the board.
			pathColumns[0] = Math.abs(random.nextInt()) % boardColumns;
			pathColumns[1] = pathColumns[0] - 1;
			pathColumns[1] += (Math.abs(random.nextInt()) % 3);
			if (pathColumns[1] >= boardColumns)
			{
				pathColumns[1] = boardColumns - 1;
			}
			else
			{
				if (pathColumns[1] < 0)
				{
					pathColumns[1] = 0;
				}
			}
			pathColumns[2] = pathColumns[1] - 1;
			pathColumns[2] += (Math.abs(random.nextInt()) % 3);
			if (pathColumns[2] >= boardColumns)
			{
				pathColumns[2] = boardColumns - 1;
			}
			else
			{
				if (pathColumns[2] < 0)
				{
					pathColumns[2] = 0;
				}
			}

			// Cell indexes are written as one hex digit, so this works up to cell 15.
			String letterPool = "0123456789ABCDEF";
			int index = pathColumns[0];
			if (index < 0)
			{
				index = 0;
			}
			char digit = letterPool.charAt(index);
			solutionPath = digit + "";
			// The bar toward the next column comes before the step down. For example, columns 1,
			// 2, 2 on a 3 by 3 board give "1JK5K8PX".
			if (pathColumns[1] < pathColumns[0])
			{
				solutionPath += "LK";
			}
			else if (pathColumns[1] > pathColumns[0])
			{
				solutionPath += "JK";
			}
			else
			{
				solutionPath += "K";
			} // same column
			// second row
			index = boardColumns;
			boolean middleShifted = false;
			// On 4-row boards one extra step down is added. When the clock is odd it comes before
			// the middle digit, which then names a cell in row 2; otherwise it comes after, and
			// the middle digit stays in row 1.
			if (boardRows == 4)
			{
				if ((currentTime & 1) != 0)
				{
					solutionPath += "K";
					middleShifted = true;
					index += boardColumns;
				}
			}
			index += pathColumns[1];
			if (index < 0)
			{
				index = 0;
			}
			digit = letterPool.charAt(index);

			solutionPath += digit;
			if (pathColumns[2] < pathColumns[1])
			{
				solutionPath += "KL";
			}
			else if (pathColumns[2] > pathColumns[1])
			{
				solutionPath += "KJ";
			}
			else
			{
				solutionPath += "K";
			} // same column
			// last row
			if (boardRows == 4 && !middleShifted)
			{
				solutionPath += "K";
			}
			// The last digit is always in the bottom row.
			index = boardColumns * (boardRows - 1);
			index += pathColumns[2];

			if (index < 0)
			{
				index = 0;
			}
			digit = letterPool.charAt(index);
			solutionPath += digit;
			solutionPath += "PX";
		}

		// reset drag X
		pathPos = 0;
	}



    /**
     * Reads the next character from the input sequence.
     * Plays a sound the first time the terminator ('X') is reached.
     */
    private char readNextChar() {
        // In the tutorial the read index is held at 6, so each call reads solutionPath.charAt(6) again and never
        // passes it. A solutionPath of 6 or fewer characters returns 'X'.
        if (inTutorial && pathPos > 8 - 2) {
            pathPos = 8 - 2;
        }
        if (pathPos >= solutionPath.length()) {
            // At the end, 'X' is returned without moving nextCharTime, so update keeps seeing the
            // end on every frame until the view changes.
            return 'X';
        } else {
            if (pathPos < 0) {
                pathPos = 0;
            }
            char ch = solutionPath.charAt(pathPos);
            pathPos++;
            // The next character is due 1000 ms after this one; update's replay step waits for it.
            nextCharTime = System.currentTimeMillis() + 1000L;
            if (ch == 'X') {
                if (!endReached) {
                    game.playSound(2);
                    endReached = true;
                }
            }
            return ch;
        }
    }

    /**
     * Expands format specifiers in a template string, up to the next '$'.
     *
     * Specifiers:
     *   %1 - marker position (splits string)
     *   %2 - first argument
     *   %3 - second argument
     *
     * @param template format string
     * @param arg1 first replacement value
     * @param arg2 second replacement value
     * @param pos starting position in format string
     * @return formatted string with %1 inserted at marker position
     */
    private static String expandTemplate(String template, String arg1, String arg2, int pos) {
        int len = template.length();
        String result = template;
        boolean started = false;
        int markerPos = -1;
        boolean dollarFirst;
        boolean neitherFound;
        do {
            dollarFirst = false;
            neitherFound = false;
            // Each pass copies from pos up to the next '%' or '$'. Both searches map "not found"
            // to the string length, so equal positions mean neither was found.
            int dollarPos = template.indexOf('$', pos);
            int percentPos = template.indexOf('%', pos);
            if (dollarPos < 0) {
                dollarPos = len;
            }
            if (percentPos < 0) {
                percentPos = len;
            }
            if (dollarPos < percentPos) {
                dollarFirst = true;
            }
            if (dollarPos >= 0 && percentPos < 0) {
                dollarFirst = true;
            }
            if (dollarPos == percentPos) {
                neitherFound = true;
            }
            // A '$' first, or the end, copies the rest of the segment and ends the loop, so only
            // the text up to the next token is returned.
            if (dollarFirst || neitherFound) {
                int chunkEnd = dollarFirst ? dollarPos : len;
                String chunk = template.substring(pos, chunkEnd);
                if (!started) {
                    result = chunk;
                } else {
                    result = new StringBuffer().append(result).append(chunk).toString();
                }
            } else {
                String prefix = template.substring(pos, percentPos);
                if (!started) {
                    result = prefix;
                    started = true;
                } else {
                    result = new StringBuffer().append(result).append(prefix).toString();
                }
                if (percentPos + 1 < 0) {
                    percentPos = -1;
                }
                // "%2" and "%3" put in the two arguments, and "%1" is only remembered by position.
                // pos then skips the two specifier characters. For example, "Hi %2!" with "Bob"
                // gives "Hi Bob!".
                char spec = template.charAt(percentPos + 1);
                if (spec == '1') {
                    markerPos = percentPos - pos;
                } else if (spec == '2') {
                    result = new StringBuffer().append(result).append(arg1).toString();
                } else if (spec == '3') {
                    result = new StringBuffer().append(result).append(arg2).toString();
                }
                pos = percentPos + 2;
            }
        } while (!dollarFirst && !neitherFound);
        // The remembered "%1" is put back where it was, so updatePopup can find it in the message.
        if (markerPos > 0) {
            String left = result.substring(0, markerPos);
            String right = result.substring(markerPos);
            result = new StringBuffer().append(left).append("%1").append(right).toString();
        }
        return result;
    }

    /**
     * Shows the message for the next '$' token of a string, starting at storyPos.
     *
     * @param id index of the string
     * @param argIdx values selecting the two replacement strings
     * @param param passed on to showMessage
     * @return true when no token is left
     */
    private boolean applyToken(int id, int[] argIdx, int param) {
        String val = GameCanvas.strings[id];
        boolean done = false;
        // argIdx[1] and argIdx[2] offset into the strings from 123 and 129; argIdx[0] is not read.
        String arg1 = GameCanvas.strings[123 + argIdx[1]];
        String arg2 = GameCanvas.strings[129 + argIdx[2]];
        // The search starts at storyPos, which is left just past the previous "$n". When no '$' is
        // found storyPos becomes -1. String.indexOf treats a negative start as 0, so a later call
        // starts over from the beginning.
        int idx = val.indexOf('$', storyPos);
        if (idx >= 0) {
            // The digit after '$' chooses the speaker, one lower. For example, "$2" gives speaker
            // 1 and prefixes string 86.
            char kindChar = val.charAt((idx) + 1);
            int ind = Character.digit(kindChar, 10) - 1;
            idx += 2;
            val = expandTemplate(val, arg1, arg2, idx);
            val = new StringBuffer().append(GameCanvas.strings[85 + ind]).append(val).toString();
            showMessage(val, ind, param, false);
            // The popup marker shows the first entry's piece where "%1" sits in the new message.
            updatePopup((((Tracker) entries.elementAt(0))).index, text);
        } else {
            done = true;
        }
        storyPos = idx;
        return done;
    }

    private boolean parseKeyPair() {
        // scriptLine is both the script line index (strings from 139 on) and the step counter that
        // slideOutPanels and the soft-key blink compare with 9 and 8. Lines without '%' are
        // skipped and still advance it.
        String line = GameCanvas.strings[139 + scriptLine];
        boolean done = false;
        int ind = line.indexOf('%');
        while (ind == -1) {
            scriptLine++;
            line = GameCanvas.strings[139 + scriptLine];
            ind = line.indexOf('%');
        }
        // Each line is message text followed by '%' and two characters: the column character, then
        // the row character. An optional second '%' carries an option digit two characters after
        // it.
        char chrR = line.charAt(ind + 2);
        char chrC = line.charAt(ind + 1);
        int rowDigit = Character.digit(chrR, 16);
        int colDigit = Character.digit(chrC, 16);
        int optionPos = line.indexOf('%', ind + 3);
        scriptOptionKey = -1;
        if (optionPos >= 0) {
            char optionChar = line.charAt(optionPos + 2);
            // A non-digit gives -1, which matches no case, so scriptOptionKey stays -1.
            int option = Character.digit(optionChar, 10);
            // 1 and 2 leave the default
            if (option == 1) {
            } else if (option == 2) {
            } else if (option == 3) {
                scriptOptionKey = -5;
            } else if (option == 4) {
                scriptOptionKey = -6;
            } else if (option == 5) {
                scriptOptionKey = -1;
            } else if (option == 6) {
                scriptOptionKey = -2;
            } else if (option == 7) {
                scriptOptionKey = -4;
            }
        }
        line = line.substring(0, ind);
        // The first two lines use the full-width bottom box; later lines use the box beside the
        // speaker portrait. Both use speaker frame 6.
        if (scriptLine < 2) {
            showMessage(line, 6, 0, false);
        } else {
            showMessage(line, 6, 1, false);
        }
        actionType = -1;
        // "XX" ends the script; scriptLine still advances past that line.
        if (chrR == 'X' && chrC == 'X') {
            done = true;
        } else {
            // A 'Z' column makes the row digit an action number instead of keys. Action 3 sets
            // solveDeadline 17000 ms (6200 + 5800 + 5000) after currentTime and promptState 3, so the
            // script waits while the board is solved, and paintScreen hides the text box while
            // actionType is 3.
            if (chrC == 'Z') {
                actionType = rowDigit;
                if (actionType == 3) {
                    solveDeadline = currentTime + (6200L + 5800L + 5000L);
                    promptState = 3;
                }
            } else {
                // Row digits 8 and up clear keysInOrder and reuse the 0-7 table. The column digit has
                // no such offset, so colDigit above 7 or -1 leaves awaitedKeyB and altKeyB unchanged,
                // as rowDigit of -1 does for its pair.
                if (rowDigit >= 8) {
                    keysInOrder = 0;
                    rowDigit -= 8;
                } else {
                    keysInOrder = 1;
                }
                // Table of awaited keys: 1 up (1/50), 2 down (6/56), 3 left (2/52), 4 right
                // (5/54), 5 the right soft key (-6), 6 the left soft key (-7), 7 fire (8/53). 0
                // awaits nothing.
                if (rowDigit == 0) {
                    awaitedKeyA = 0;
                    altKeyA = 0;
                } else if (rowDigit == 1) {
                    awaitedKeyA = 1;
                    altKeyA = 50;
                } else if (rowDigit == 2) {
                    awaitedKeyA = 6;
                    altKeyA = 56;
                } else if (rowDigit == 3) {
                    awaitedKeyA = 2;
                    altKeyA = 52;
                } else if (rowDigit == 4) {
                    awaitedKeyA = 5;
                    altKeyA = 54;
                } else if (rowDigit == 5) {
                    awaitedKeyA = -6;
                    altKeyA = -6;
                } else if (rowDigit == 6) {
                    awaitedKeyA = -7;
                    altKeyA = -7;
                } else if (rowDigit == 7) {
                    awaitedKeyA = 8;
                    altKeyA = 53;
                }
                // Same table as the row digit, written to awaitedKeyB and altKeyB.
                if (colDigit == 0) {
                    awaitedKeyB = 0;
                    altKeyB = 0;
                } else if (colDigit == 1) {
                    awaitedKeyB = 1;
                    altKeyB = 50;
                } else if (colDigit == 2) {
                    awaitedKeyB = 6;
                    altKeyB = 56;
                } else if (colDigit == 3) {
                    awaitedKeyB = 2;
                    altKeyB = 52;
                } else if (colDigit == 4) {
                    awaitedKeyB = 5;
                    altKeyB = 54;
                } else if (colDigit == 5) {
                    awaitedKeyB = -6;
                    altKeyB = -6;
                } else if (colDigit == 6) {
                    awaitedKeyB = -7;
                    altKeyB = -7;
                } else if (colDigit == 7) {
                    awaitedKeyB = 8;
                    altKeyB = 53;
                }
            }
        }
        // The counter moves past this line whatever it held, so the next call reads the line after
        // it.
        scriptLine++;
        return done;
    }

    /**
     * The first call slides the three panels over 200 ms to 3 px beyond the left, top and right
     * edges. Later calls slide them out only once neither leftPanel nor rightPanel is visible.
     * panelsShown is not cleared here.
     */
    private void slideInPanels() {
        if (!panelsShown) {
            panelsShown = true;
            leftPanel.start(-3, leftPanel.y, 200L);
            topPanel.start(topPanel.x, -3, 200L);
            rightPanel.start(screenWidth - rightPanel.width + 3, rightPanel.y, 200L);
        } else {
            if (!leftPanel.visible && !rightPanel.visible) {
                slideOutPanels();
            }
        }
        // Clearing panelPickTime stops update's 400 ms auto slide-out.
        panelPickTime = -1;
    }

    private void slideOutPanels() {
        // Panels move fully off screen, 2 px past their edges. In the tutorial this is skipped while the
        // script step scriptLine is 9. panelPickTime is reset either way.
        int slide = 1;
        if (inTutorial) {
            if (scriptLine == 9) {
                slide = 0;
            }
        }
        if (slide == 1) {
            leftPanel.start(-leftPanel.width - 2, leftPanel.y, 200L);
            topPanel.start(topPanel.x, -topPanel.height - 2, 200L);
            rightPanel.start(screenWidth + 2, rightPanel.y, 200L);
        }
        panelPickTime = -1;
    }

    private void popStateAndRestore() {
        // Leaving the board view drops the cell popup at once, without the closing animation.
        if (currentItem.type == 7) {
            cellPopupOpen = false;
            if (selectedCell != null) {
                selectedCell = null;
            }
        }
        if (((history.size() > 0))) {
            // The selection to restore comes from the item being returned to. The new-game prompt
            // always goes back with entry 0.
            int oldId = (((MenuItem) history.peek())).selected;
            if (currentItem.equals(newGameConfirm)) {
                oldId = 0;
            }
            // showItem pushes the item being left onto the history, and the second pop removes it
            // again, so only the returned-to item is taken off the stack.
            showItem((MenuItem) history.pop(), false);
            history.pop();
            if (currentItem != null) {
                // The skip-forward search wraps to 0 when no selectable entry lies at or after the
                // saved index. Only state 11 keeps the result; any other state ends with
                // selected -1.
                if ((((currentItem.type == 0) || (currentItem.type == 11)))) {
                    if (oldId >= 0) {
                        // skip hidden and unselectable entries
                        while (oldId < currentItem.items.length) {
                            if ((((currentItem.items[oldId].disabled) || (!currentItem.items[oldId].selectable)))) {
                                oldId++;
                            } else {
                                break;
                            }
                        }
                        if (oldId >= currentItem.items.length) {
                            oldId = 0;
                        }
                    }
                }
            }
            if (currentItem.type != 11) {
                oldId = -1;
            }
            currentItem.selected = oldId;
        }
    }

    private static String formatTime(int millis) {
        // Minutes are not wrapped into hours. For example, 3725000 ms gives "62:05".
        millis /= 1000;
        int seconds = millis % 60;
        int minutes = millis / 60;
        String time = new StringBuffer().append(GameLogic.padNumber(minutes, 2)).append(":").toString();
        return new StringBuffer().append(time).append(GameLogic.padNumber(seconds, 2)).toString();
    }

    public final void goToState(MenuItem state) {
        // History items are popped until state is on top, and the ones skipped lose their
        // selection. When the history runs out first, currentItem stays where the loop stopped.
        while (!currentItem.equals(state)) {
            if ((((history.size() > 0)))) {
                currentItem = (MenuItem) history.pop();
                if (!currentItem.equals(state)) {
                    currentItem.selected = -1;
                }
            } else {
                break;
            }
        }
        // peek needs an item left below state in the history.
        int oldId = (((MenuItem) history.peek())).selected;
        if (currentItem.equals(newGameConfirm)) {
            oldId = 0;
        }
        // showMenu pushes currentItem, which is state here, and the pop takes it straight off
        // again.
        showMenu(state);
        history.pop();
        if ((((currentItem != null) && (currentItem.type == 0)) && (oldId >= 0))) {
            while (oldId < currentItem.items.length) {
                if ((((currentItem.items[oldId].disabled) || (!currentItem.items[oldId].selectable)))) {
                    oldId++;
                } else {
                    break;
                }
            }
            if (oldId >= currentItem.items.length) {
                oldId = 0;
            }
        }
        if (currentItem.type != 11) {
            oldId = -1;
        }
        currentItem.selected = oldId;
    }

    public final void paint(Graphics g) {
        try {
            try {
                if (currentItem == null) {
                    return;
                }
                // During a slide both items are drawn at their fixed-point scroll positions, each
                // guarded so one failure does not hide the other.
                if (animating) {
                    // during a transition both the previous and the current item are painted
                    try {
                        paintItem(g, previousItem, GameCanvas.fromFixed8(previousItem.scroll), 0);
                    } catch (Exception e) {
                    }
                    try {
                        paintItem(g, currentItem, GameCanvas.fromFixed8(currentItem.scroll), 0);
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        paintItem(g, currentItem, 0, 0);
                        if (demoMode) {
                            if (currentItem.equals(mainMenu)) {
                                font.drawString(g, "Demo", 0, 0, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
            // Overlays use the full area up to screenHeight, whatever clip the item painting
            // left.
            g.setClip(0, 0, screenWidth, screenHeight);
            // The board, chart and whiteboard views get a clock at the top left showing game time.
            switch (currentItem.type) {
                case 7:
                case 8:
                case 9:
                    try {
                        g.drawImage(clockImage, 2, 2, Graphics.TOP | Graphics.LEFT);
                        clockFont.drawString(g, formatTime((int) currentTime),
                                4 + clockImage.getWidth() + 0, 2 + (clockImage.getHeight() >> 1),
                                Graphics.VCENTER | Graphics.LEFT);
                        // Open panels dim the screen with the tiled translucent image. Each panel
                        // then gets a black backing, a frame and its caption underneath; the side
                        // captions hug their inner edge when they are too wide to centre.
                        if (panelsShown) {
                            g.setColor(0);
                            drawTiledImage(g, 0, 0, screenWidth, screenHeight);
                            g.fillRect(leftPanel.x - 4, leftPanel.y - 2, leftPanel.width + 4 + 2, leftPanel.height + 4);
                            drawFrame(g, borderSprites[1], leftPanel.x - 4, leftPanel.y - 2, leftPanel.width + 4 + 2, leftPanel.height + 4, true);
                            leftPanel.owner.draw(g, leftPanel.x, leftPanel.y, leftPanel.index, Graphics.TOP | Graphics.LEFT);
                            if ((((font.stringWidth(GameCanvas.strings[43 + leftPanel.index])) > leftPanel.width - 4 - 3))) {
                                font.drawString(g, GameCanvas.strings[43 + leftPanel.index], leftPanel.x + 2 + 3, leftPanel.y + leftPanel.height + 4, Graphics.TOP | Graphics.LEFT);
                            } else {
                                font.drawString(g, GameCanvas.strings[43 + leftPanel.index], leftPanel.x + ((leftPanel.width - 3) >> 1), leftPanel.y + leftPanel.height + 4, Graphics.TOP | Graphics.HCENTER);
                            }
                            g.fillRect(topPanel.x - 4, topPanel.y - 2, topPanel.width + 4 + 2, topPanel.height + 4);
                            drawFrame(g, borderSprites[1], topPanel.x - 4, topPanel.y - 2, topPanel.width + 4 + 2, topPanel.height + 4, true);
                            topPanel.owner.draw(g, topPanel.x, topPanel.y, topPanel.index, Graphics.TOP | Graphics.LEFT);
                            font.drawString(g, GameCanvas.strings[43 + topPanel.index], topPanel.x + (topPanel.width >> 1), topPanel.y + topPanel.height + 4, Graphics.TOP | Graphics.HCENTER);
                            g.fillRect(rightPanel.x - 2, rightPanel.y - 2, rightPanel.width + 4, rightPanel.height + 4);
                            drawFrame(g, borderSprites[1], rightPanel.x - 2, rightPanel.y - 2, rightPanel.width + 4, rightPanel.height + 4, true);
                            rightPanel.owner.draw(g, rightPanel.x, rightPanel.y, rightPanel.index, Graphics.TOP | Graphics.LEFT);
                            if ((((font.stringWidth(GameCanvas.strings[43 + rightPanel.index])) > rightPanel.width - 4 - 3))) {
                                font.drawString(g, GameCanvas.strings[43 + rightPanel.index], rightPanel.x + rightPanel.width - 2 - 3, rightPanel.y + rightPanel.height + 4, Graphics.TOP | Graphics.RIGHT);
                            } else {
                                font.drawString(g, GameCanvas.strings[43 + rightPanel.index], rightPanel.x + ((rightPanel.width - 3) >> 1), rightPanel.y + rightPanel.height + 4, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        if (inTutorial) {
                            if (actionType != 3) {
                                drawFrame(g, textBoxSprite, textX, textY, textWidth, boxHeight, false);
                                // Only the first revealedChars characters are drawn, so the text
                                // appears as revealedChars grows. revealedChars > 0 keeps charAt(revealedChars -
                                // 1) in range.
                                if (revealedChars > 0) {
                                    String t = text;
                                    if (revealedChars < text.length()) {
                                        t = text.substring(0, revealedChars);
                                    }
                                    int inset = textBoxSprite.frameWidths[0] >> 1;
                                    g.setClip(textX, textY + inset, textWidth, boxHeight - (inset << 1));
                                    boolean inText = font.drawString(g, t, textX + inset, textY + inset, Graphics.TOP | Graphics.LEFT);
                                    // messageOverflow latches: once drawString returns true it stays
                                    // true.
                                    if (messageOverflow) {
                                        inText = true;
                                    }
                                    messageOverflow = inText;
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    if (messageOverflow) {
                                        // A '|' just before the caret steps it back, so the reveal
                                        // holds at that character while messageOverflow is set.
                                        if (((t.charAt(revealedChars - 1)) == '|')) {
                                            revealedChars--;
                                        }
                                        // blinking "more" marker
                                        if (((System.currentTimeMillis() / 200) & 1) == 0) {
                                            font.drawString(g, "~", textX + textWidth - inset + 0, textY + boxHeight - inset + 0, Graphics.BOTTOM | Graphics.RIGHT);
                                        }
                                    }
                                }
                                if (speakerId >= 0) {
                                    // The portrait sits at the bottom left of the content area,
                                    // beside the box.
                                    speakerSprite.draw(g, 2, contentHeight, speakerId, Graphics.BOTTOM | Graphics.LEFT);
                                }
                            }
                            // In the tutorial, states 7 to 9 end here, so the state 7 and 9 boxes below
                            // show only outside the tutorial.
                            break;
                        }
                        if (currentItem.type == 7 && revealedChars > 0) {
                            try {
                                drawFrame(g, textBoxSprite, textX, textY, textWidth, boxHeight, false);
                                String t = text;
                                if (revealedChars < text.length()) {
                                    t = text.substring(0, revealedChars);
                                }
                                int inset = textBoxSprite.frameWidths[0] >> 1;
                                g.setClip(textX, textY + inset, textWidth, boxHeight - (inset << 1));
                                boolean inText = font.drawString(g, t, textX + inset, textY + inset, Graphics.TOP | Graphics.LEFT);
                                if (messageOverflow) {
                                    inText = true;
                                }
                                messageOverflow = inText;
                                g.setClip(0, 0, screenWidth, screenHeight);
                                if (messageOverflow) {
                                    if (((t.charAt(revealedChars - 1)) == '|')) {
                                        revealedChars--;
                                    }
                                    if (((System.currentTimeMillis() / 200) & 1) == 0) {
                                        font.drawString(g, "~", textX + textWidth - inset + 0, textY + boxHeight - inset + 0, Graphics.BOTTOM | Graphics.RIGHT);
                                    }
                                }
                                if (speakerId >= 0) {
                                    speakerSprite.draw(g, 2, contentHeight, speakerId, Graphics.BOTTOM | Graphics.LEFT);
                                }
                                // the tooltip marker is only drawn inside the text box
                                if (tooltip != null && tooltip.y > textY && tooltip.y < textY + boxHeight) {
                                    piecesSprite.draw(g, tooltip.x, tooltip.y, 1, tooltip.key, Graphics.HCENTER | Graphics.VCENTER);
                                }
                                break;
                            } catch (Exception e) {
                                break;
                            }
                        }
                        // State 9 shows its box only while whiteboardMessageShown is set.
                        if (currentItem.type == 9 && revealedChars > 0 && whiteboardMessageShown) {
                            drawFrame(g, textBoxSprite, textX, textY, textWidth, boxHeight, false);
                            String t = text;
                            if (revealedChars < text.length()) {
                                t = text.substring(0, revealedChars);
                            }
                            int inset = textBoxSprite.frameWidths[0] >> 1;
                            g.setClip(textX, textY + inset, textWidth, boxHeight - (inset << 1));
                            boolean inText = font.drawString(g, t, textX + inset, textY + inset, Graphics.TOP | Graphics.LEFT);
                            if (messageOverflow) {
                                inText = true;
                            }
                            messageOverflow = inText;
                            g.setClip(0, 0, screenWidth, screenHeight);
                            if (messageOverflow) {
                                if (((t.charAt(revealedChars - 1)) == '|')) {
                                    revealedChars--;
                                }
                                if (((System.currentTimeMillis() / 200) & 1) == 0) {
                                    font.drawString(g, "~", textX + textWidth - inset + 0, textY + boxHeight - inset + 0, Graphics.BOTTOM | Graphics.RIGHT);
                                }
                            }
                            if (speakerId >= 0) {
                                speakerSprite.draw(g, 2, contentHeight, speakerId, Graphics.BOTTOM | Graphics.LEFT);
                            }
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 12:
                    // State 12 shows the box only in the tutorial.
                    if (inTutorial && revealedChars > 0) {
                        drawFrame(g, textBoxSprite, textX, textY, textWidth, boxHeight, false);
                        String t = text;
                        if (revealedChars < text.length()) {
                            t = text.substring(0, revealedChars);
                        }
                        int inset = textBoxSprite.frameWidths[0] >> 1;
                        g.setClip(textX, textY + inset, textWidth, boxHeight - (inset << 1));
                        boolean inText = font.drawString(g, t, textX + inset, textY + inset, Graphics.TOP | Graphics.LEFT);
                        if (messageOverflow) {
                            inText = true;
                        }
                        messageOverflow = inText;
                        g.setClip(0, 0, screenWidth, screenHeight);
                        if (messageOverflow) {
                            if (((t.charAt(revealedChars - 1)) == '|')) {
                                revealedChars--;
                            }
                            if (((System.currentTimeMillis() / 200) & 1) == 0) {
                                font.drawString(g, "~", textX + textWidth - inset + 0, textY + boxHeight - inset + 0, Graphics.BOTTOM | Graphics.RIGHT);
                            }
                        }
                        if (speakerId >= 0) {
                            speakerSprite.draw(g, 2, contentHeight, speakerId, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }
                    break;
                default:
                    break;
            }
            try {
                g.setClip(0, 0, screenWidth, screenHeight);
                // The soft-key icons are drawn last, over every view, as frames of the canvas's
                // softKeys sprite.
                int rightIcon = currentItem.rightIcon;
                int leftIcon;
                if ((leftIcon = currentItem.leftIcon) != -1) {
                    boolean drawSoft = true;
                    // the left soft key blinks at this step
                    if (inTutorial) {
                        if (currentItem.equals(whiteboardScreen)) {
                            if (scriptLine == 8) {
                                if (((currentTime / 200) & 1) == 0) {
                                    drawSoft = false;
                                }
                            }
                        }
                    }
                    if (drawSoft) {
                        // Soft-key icons are vertically centred half a softKeyBarHeight above
                        // screenHeight.
                        game.softKeys.draw(g, 2, screenHeight - (softKeyBarHeight >> 1), leftIcon, Graphics.VCENTER | Graphics.LEFT);
                    }
                }
                if (rightIcon != -1) {
                    game.softKeys.draw(g, screenWidth - 2 - 0, screenHeight - (softKeyBarHeight >> 1), rightIcon, Graphics.VCENTER | Graphics.RIGHT);
                }
                return;
            } catch (Exception e) {
            }
            return;
        } catch (Exception e) {
            new StringBuffer().append("E 00 state=").append(currentItem.type);
            return;
        }
    }

    private void drawBars(Graphics g) {
        g.setColor(0x000000);
        // Black bars, 89 px at the top and 41 px at the bottom. Each has a light line (0x959595)
        // on its inner edge and a darker line (0x7e7e7e) one pixel further into the bar. E.g. with
        // screenHeight 320 the bottom bar starts at 279.
        g.fillRect(0, 0, screenWidth, 89);
        g.fillRect(0, screenHeight - 41, screenWidth, 41);
        g.setColor(0x959595);
        g.fillRect(0, 88, screenWidth, 1);
        g.fillRect(0, screenHeight - 41, screenWidth, 1);
        g.setColor(0x7e7e7e);
        g.fillRect(0, 87, screenWidth, 1);
        g.fillRect(0, screenHeight - 41 + 1, screenWidth, 1);
    }


	private void paintItem(Graphics g, MenuItem menuItem, int xOffset, int yOffset) {

		// The whole item is drawn shifted by the slide offset and the shift is undone at the end.
		g.translate(xOffset, yOffset);

		// Layout 0 with an image fills the panel black and draws the image clipped to its own
		// size; otherwise a header band of height titleBarHeight is drawn.
		if (menuItem.image != null && menuItem.backgroundFlag == 0) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (!currentItem.equals(xrayScreen)) {
				currentItem.equals(replayScreen);
			}
			g.setClip(0, 0, menuItem.image.getWidth(), menuItem.image.getHeight());
			g.drawImage(menuItem.image, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, titleBarHeight);
			if (!currentItem.equals(xrayScreen) && !currentItem.equals(replayScreen)) {
				// Other items get a grey line under the title bar and a white gradient below it.
				// The board and replay views stay black.
				g.setColor(6710886);
				g.fillRect(0, titleBarHeight - 1, screenWidth, titleBarHeight);
				GameCanvas.drawGradient(g, 0, titleBarHeight, screenWidth, screenHeight, 16777215, 16777215);
			} else {
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (!currentItem.equals(xrayScreen)) {
			currentItem.equals(replayScreen);
		}

		int slot = menuItem.selected;

		if (menuItem.type == 0) {
			drawBars(g);

			if (menuItem.equals(mainMenu)) {

				// fixed-point slide of the logo, driven by titleSlideStep
				int translation = GameCanvas.fromFixed8(GameCanvas.mulFixed(GameCanvas.divFixed(GameCanvas.toFixed8(logoImage.getHeight() - (screenHeight - contentHeight)), GameCanvas.toFixed8(32)), GameCanvas.toFixed8(titleSlideStep)));

				int logoX = (screenWidth >> 1) + (logoImage.getWidth() >> 2);
				// translation grows linearly with titleSlideStep in 8-bit fixed point, by (logo height
				// - (screenHeight - contentHeight)) / 32 per unit; e.g. a 100-pixel logo with heights
				// differing by 20 and titleSlideStep = 16 gives 80 / 32 * 16 = 40 pixels.
				int logoY = screenHeight - logoImage.getHeight() + translation;

				// For any logo of positive width this test holds, so the logo's right edge is
				// placed at its own width, flush with the left screen edge.
				if (logoX + logoImage.getWidth() > 0) {
					logoX = logoImage.getWidth();
				}
				// The logo is kept at least half its height above the bottom of the content area.
				if (logoY > contentHeight - (logoImage.getHeight() >> 1)) {
					logoY = contentHeight - (logoImage.getHeight() >> 1);
				}
				g.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.RIGHT);

				if (titleImage != null) {

					// The header rises by twice its height over 32 steps of titleSlideStep; e.g. a
					// 30-pixel header at titleSlideStep 16 gives 60 / 32 * 16 = 30, just above the top.
					int fadeTranslation = GameCanvas.fromFixed8(GameCanvas.mulFixed(GameCanvas.divFixed(GameCanvas.toFixed8(titleImage.getHeight() * 2), GameCanvas.toFixed8(32)), GameCanvas.toFixed8(titleSlideStep)));

					g.drawImage(titleImage, screenWidth >> 1, -fadeTranslation, Graphics.TOP | Graphics.HCENTER);

					if (titleShineImage != null) {
						// A strip w = width/30 wide sweeps right by width/40 per paint; once past
						// the screen shineX goes negative and stays idle until nextInt() % 100 is
						// exactly 0, about one paint in a hundred.
						if (shineX >= 0) {
							int xStep = titleShineImage.getWidth() / 40;
							int w = titleShineImage.getWidth() / 30;
							int clipX = g.getClipX();
							int clipY = g.getClipY();
							int clipW = g.getClipWidth();
							int clipH = g.getClipHeight();
							g.setClip(shineX, 0, w, titleShineImage.getHeight());
							g.drawImage(titleShineImage, screenWidth >> 1, -fadeTranslation, Graphics.TOP | Graphics.HCENTER);
							g.setClip(clipX, clipY, clipW, clipH);
							shineX += xStep;
							if (shineX > screenWidth) {
								shineX = -w;
							}
						} else if (game.random.nextInt() % 100 == 0) {
							shineX = 0;
						}
					}
				}
			} else if (menuItem.label.length() > 0 && !menuItem.label.equals(GameCanvas.strings[6])) {
				drawLabel(g, menuItem.label, screenWidth >> 1, titleBarHeight >> 1, 0, false, Graphics.VCENTER | Graphics.HCENTER);
			}
			int numItems;
			if ((numItems = menuItem.itemCount) > 0) {
				int i = 0;
				// i becomes the index of the first entry that is not disabled; the drawing loop
				// below starts from it.
				while (menuItem.items[i].disabled) {
					i++;
				}
				int itemOffset = 0;
				// itemOffset counts entries not disabled before the selected slot, i.e. the
				// selection's position among shown rows.
				for (int n = 0; n < slot; n++) {
					if (!menuItem.items[n].disabled) {
						itemOffset++;
					}
				}

				int targetOffset = 0;
				int targetEndOffset = numItems;
				// Shows a window of visibleLines rows centred on the selection; e.g. 10 items,
				// visibleLines 4, itemOffset 7 gives start max(7 - 2, 0) = 5, end 9; itemOffset 9
				// gives 7, capped to 6, end 10.
				if (numItems > visibleLines) {
					targetOffset = Math.max(itemOffset - (visibleLines >> 1), 0);
					if (targetOffset > numItems - visibleLines) {
						targetOffset = numItems - visibleLines;
					}
					targetEndOffset = Math.min(targetOffset + visibleLines, numItems);
				}

				int fadePos = 0;
				int textOffset = 0;

				if (menuItem.equals(mainMenu)) {
					// pressNudgeStep 1 uses a fixed indent of 1/32 of the width; otherwise rows slide
					// by screenWidth / 16 per unit of menuSlideStep, e.g. 240 wide at menuSlideStep 4
					// gives 60.
					if (pressNudgeStep == 1) {
						textOffset = screenWidth >> 5;
					} else {
						fadePos = GameCanvas.fromFixed8(GameCanvas.mulFixed(GameCanvas.divFixed(GameCanvas.toFixed8(screenWidth), GameCanvas.toFixed8(16)), GameCanvas.toFixed8(menuSlideStep)));
					}
				}

				for (int n = targetOffset + i; n < targetEndOffset + i; n++) {
					MenuEntry entry;
					if ((entry = menuItem.items[n]).disabled) {
						// A disabled entry inside the window pushes the end out by one, so the
						// window still holds visibleLines shown rows.
						targetEndOffset++;
					} else {
						int xOff = entry.x;
						int yOff = entry.y + (entry.height / 2);
						int x = fadePos;
						// Rows are shifted up by targetOffset row pitches (lineSpacing) so the
						// window's first row lands where row 0 would be.
						int y = yOff - (targetOffset * lineSpacing + 4);
						if (!menuItem.items[n].disabled) {
							if (menuItem.equals(mainMenu)) {
								// The selected row is drawn by drawLabel as a highlight box. The
								// inset centres the first letter in the box's first frame, as it
								// is drawn outside it.
								if (n == slot) {
									String firstChar = menuItem.labels[n].substring(0, 1);
									int firstCharWidth = menuFont.stringWidth(firstChar);
									int inset = (highlightSprite.frameWidths[0] >> 1) - (firstCharWidth >> 1);
									drawLabel(g, menuItem.labels[n].toUpperCase(), xOff + x + textOffset - inset, y, screenWidth, true, Graphics.VCENTER | Graphics.LEFT);
								} else {
									// Unselected main-menu rows are right-aligned 27 pixels from
									// the right edge and slid by fadePos during the intro.
									activeFont.drawString(g, menuItem.labels[n].toUpperCase(), screenWidth - 27 + x, y, Graphics.VCENTER | Graphics.RIGHT);
								}
							} else {
								if (n == slot) {
									String firstChar = menuItem.labels[n].substring(0, 1);
									int firstCharWidth = menuFont.stringWidth(firstChar);
									int inset = (highlightSprite.frameWidths[0] >> 1) - (firstCharWidth >> 1);
									drawLabel(g, menuItem.labels[n].toUpperCase(), xOff + x + textOffset - inset, y, screenWidth, true, Graphics.VCENTER | Graphics.LEFT);
								} else if (menuItem.equals(mainMenu) || entry.value >= 0) {
									activeFont.drawString(g, menuItem.labels[n].toUpperCase(), xOff + x, y, Graphics.VCENTER | Graphics.LEFT);
								} else {
									activeFont.drawString(g, menuItem.labels[n].toUpperCase(), screenWidth >> 1, y, Graphics.VCENTER | Graphics.HCENTER);
								}
							}
						}
						// The checkbox sits at the right end of the column; frame 1 when the row
						// is selected, and the entry's value picks the item.
						if (entry.value >= 0) {
							x = xOff + (menuItem.columnWidth - checkboxSize + 2);
							checkboxSprite.draw(g, x, y, (n == slot) ? 1 : 0, entry.value, Graphics.VCENTER | Graphics.LEFT);
						}
					}
				}

				// The arrows are placed from the first row's position: one above the list when the
				// selection is past 0, one below the window when it is not on the last entry.
				if (numItems > visibleLines) {
					if (slot > 0) {
						arrowSprite.draw(g, menuItem.items[0].x + (menuItem.columnWidth >> 1) + 0, menuItem.items[0].y - 2, 0, 0, Graphics.BOTTOM | Graphics.HCENTER);
					}
					if (slot < numItems - 1) {
						arrowSprite.draw(g, menuItem.items[0].x + (menuItem.columnWidth >> 1) + 0, menuItem.items[0].y + (visibleLines * lineSpacing) - 3, 0, 1, Graphics.TOP | Graphics.HCENTER);
					}
				}
			}
		} else if (menuItem.type != 1 && menuItem.type != 2 && menuItem.type != 5) {

			// Types 10 and 4 have a caption row with left and right arrows for paging, and their
			// body starts two menu lines under the title bar.
			if (menuItem.type == 10 || menuItem.type == 4) {
				drawBars(g);
				if (menuItem.label.length() > 0 && !menuItem.label.equals(GameCanvas.strings[6])) {
					drawLabel(g, menuItem.label, screenWidth >> 1, titleBarHeight >> 1, -1, false, Graphics.VCENTER | Graphics.HCENTER);
				}
				if (menuItem.caption.length() > 0 && !menuItem.caption.equals(GameCanvas.strings[6])) {
					int captionY = titleBarHeight + menuFont.lineHeight;
					drawLabel(g, menuItem.caption.toUpperCase(), screenWidth >> 1, captionY, -1, true, Graphics.VCENTER | Graphics.HCENTER);

					arrowSprite.draw(g, 2, captionY, 2, Graphics.VCENTER | Graphics.LEFT);
					arrowSprite.draw(g, screenWidth - 2, captionY, 3, Graphics.VCENTER | Graphics.RIGHT);
				}
				if (menuItem.body.trim().length() > 0) {
					int top = titleBarHeight + menuFont.lineHeight * 2;
					int h = contentHeight - top - 4;
					int y = top + 2;
					int w = screenWidth - 4;
					g.setClip(2, y, w, h);
					if (maxScrollLine < 0) {
						bodyFont.drawString(g, menuItem.body, screenWidth >> 1, y + (h >> 1), Graphics.VCENTER | Graphics.HCENTER);
					} else {
						// Centres a block of visibleLines lines vertically in the body area.
						y = y + (h >> 1) - ((visibleLines * bodyFont.lineHeight) >> 1);
						drawScrollableText(g, bodyFont, menuItem.body, screenWidth >> 1, y, w - 4 - 4, (visibleLines * bodyFont.lineHeight), visibleLines, lineCount, scrollLine, scrollPixelOffset, Graphics.TOP | Graphics.HCENTER);
						// Up arrow when scrolled down or scrollPixelOffset is non-zero; down arrow when
						// rows remain past scrollLine + visibleLines.
						if (scrollLine > 0 || scrollPixelOffset != 0) {
							int arrowOffset = arrowSprite.offsetsX[0] + arrowSprite.offsetsY[0];
							arrowSprite.draw(g, screenWidth >> 1, (y - 2) - (arrowSprite.getHeight(0, 0) - arrowOffset) + 0, 0, 0, Graphics.BOTTOM | Graphics.HCENTER);
						}
						if (scrollLine + visibleLines < lineCount) {
							arrowSprite.draw(g, screenWidth >> 1, screenHeight - 2, 0, 1, Graphics.BOTTOM | Graphics.HCENTER);
						}
					}
				}
			} else if (menuItem.type == 11) {
				drawBars(g);

				int x = screenWidth >> 1;
				if (menuItem.label.length() > 0 && !menuItem.label.equals(GameCanvas.strings[6])) {
					int y = titleBarHeight >> 1;
					drawLabel(g, menuItem.label, x, y, 0, false, Graphics.VCENTER | Graphics.HCENTER);
				}

				int rowY = titleBarHeight + 2;

				String slotName;

				// The slot name only shows once the strip has stopped sliding: string 35 for slot
				// 0 and strings 69 onward for the others.
				if (scrollX == scrollTarget) {
					if (slot == 0) {
						slotName = GameCanvas.strings[35];
					} else {
						slotName = GameCanvas.strings[69 + slot - 1];
					}
					bodyFont.drawString(g, slotName, x, rowY, Graphics.TOP | Graphics.HCENTER);
				}
				rowY += bodyFont.lineHeight + 2;
				// scrollX acts as a horizontal pixel scroll; slots are laid out half a screen
				// apart starting at the centre.
				int fx = (screenWidth >> 1) - scrollX;

				// The first slot shows the saved case with its difficulty icon; the four after it
				// are difficulties 0 to 3.
				if (!menuItem.items[0].disabled) {
					fileSprite.draw(g, fx, rowY, 0, Graphics.TOP | Graphics.HCENTER);
					difficultySprite.draw(g, fx, rowY + difficultySprite.getHeight(0, 0), game.difficultyIndex, Graphics.TOP | Graphics.HCENTER);
				}

				fx += (screenWidth >> 1);
				// Four further slots follow; frame 0 and a difficulty icon mark those with index
				// up to game.unlockedDifficulty, frame 1 the rest.
				for (int i = 0; i < 4; ++i) {
					fileSprite.draw(g, fx, rowY, game.unlockedDifficulty >= i ? 0 : 1, Graphics.TOP | Graphics.HCENTER);
					if (game.unlockedDifficulty >= i) {
						difficultySprite.draw(g, fx, rowY + difficultySprite.getHeight(0, 0), i, Graphics.TOP | Graphics.HCENTER);
					}
					fx += (screenWidth >> 1);
				}

				if (scrollX == scrollTarget) {
					int fy = rowY + (fileSprite.frameHeights[0] >> 1);
					// Left and right arrows mark neighbouring slots: the left one only when the
					// slot before is enabled.
					if (slot > 0 && !currentItem.items[slot - 1].disabled) {
						arrowSprite.draw(g, x - (fileSprite.frameWidths[0] >> 1) - 5, fy, 2, Graphics.VCENTER | Graphics.RIGHT);
					}
					if (slot < menuItem.itemCount - 1) {
						arrowSprite.draw(g, x + (fileSprite.frameWidths[0] >> 1) + 5, fy, 3, Graphics.VCENTER | Graphics.LEFT);
					}
					if (menuItem.body.length() > 0 && !menuItem.body.equals(GameCanvas.strings[6])) {
						int px = x - (fileSprite.frameWidths[0] >> 1) + 2;
						int py = rowY + fileSprite.frameHeights[0] + 2;
						bodyFont.drawString(g, menuItem.body, px, py, 148);
					}
				}

				// The logo is drawn with half its height below contentHeight, at the same x as on
				// the main menu.
				int logoX = (screenWidth >> 1) + (logoImage.getWidth() >> 2);
				int logoY = contentHeight - (logoImage.getHeight() >> 1);
				if (logoX + logoImage.getWidth() > 0) {
					logoX = logoImage.getWidth();
				}
				g.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.RIGHT);

			} else if (menuItem.type == 6) {
				// Story screens show their box unless the tutorial is in a slide.
				if (revealedChars >= 0 && (!inTutorial || !animating)) {
					drawFrame(g, textBoxSprite, textX, textY, textWidth, boxHeight, false);

					String s = text;
					if (revealedChars < text.length()) {
						s = text.substring(0, revealedChars);
					}

					int rectOffset = textBoxSprite.frameWidths[0] >> 1;
					int lineY = textY + rectOffset;
					g.setClip(textX, textY + rectOffset, textWidth, boxHeight - (rectOffset << 1));
					// messageOverflow is sticky: once true it stays true whatever drawString returns.
					boolean overflow = font.drawString(g, s, textX + rectOffset + 2, lineY, Graphics.TOP | Graphics.LEFT);
					if (messageOverflow) {
						overflow = true;
					}

					messageOverflow = overflow;
					g.setClip(0, 0, screenWidth, screenHeight);
					if (messageOverflow) {

						if (s.charAt(revealedChars - 1) == '|') {
							revealedChars--;
						}

						// blinking continuation marker
						if ((System.currentTimeMillis() / 200L & 1L) == 0L) {
							font.drawString(g, "~", textX + textWidth - rectOffset - 3 + 0, textY + boxHeight - rectOffset + 0, Graphics.BOTTOM | Graphics.RIGHT);
						}
					}
					if (speakerId >= 0) {
						// Here the portrait sits on top of the box at its left edge, rather than
						// at the screen corner as on the board views.
						speakerSprite.draw(g, textX, textY, speakerId, Graphics.BOTTOM | Graphics.LEFT);
					}
					if (tooltip != null && tooltip.y > textY && tooltip.y < textY + boxHeight) {
						piecesSprite.draw(g, tooltip.x, tooltip.y, 1, tooltip.key, Graphics.VCENTER | Graphics.HCENTER);
					}
				}
			} else {
				try {
					// The board, chart, whiteboard and replay views draw themselves; the board
					// view's failures are swallowed separately so the rest of the frame still
					// paints.
					switch (menuItem.type) {

						case 7: {
							try {
								drawXray(g);
							} catch (Exception e) {}
							break;
						}
						case 8: {
							drawChart(g, menuItem);
							break;
						}
						case 9: {
							drawWhiteboard(g, menuItem);
							break;
						}
						case 12: {
							drawSolutionPath(g);
							break;
						}
						default:
							break;
					}
				} catch (Exception e) {}
			}
		} else {
			drawBars(g);
			if (menuItem.label.length() > 0 && !menuItem.label.equals(GameCanvas.strings[6])) {
				drawLabel(g, menuItem.label, screenWidth >> 1, titleBarHeight >> 1, 0, false, Graphics.VCENTER | Graphics.HCENTER);
			}

			if (menuItem.type == 5) {
				// Anchored at the bottom, so the footer sits on the bottom edge.
				g.drawImage(footerImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			}

			if (menuItem.body.trim().length() > 0) {
				int h = contentHeight - titleBarHeight - 4;
				int x = 2;
				int y = titleBarHeight + 2;
				int w = screenWidth - 4;
				if (menuItem.type == 2) {
					w = menuItem.boxWidth;
					h = menuItem.boxHeight;
					x = (screenWidth >> 1) - (w >> 1);
					y = (contentHeight >> 1) - (h >> 1);
				}
				g.setClip(x, y, w, h);
				int type = menuItem.type;
				// A body that fits is drawn centred, except the results page, which is
				// right-aligned at seven eighths of the width.
				if (maxScrollLine < 0) {
					if (type == 5) {
						bodyFont.drawString(g, menuItem.body, screenWidth - (screenWidth >> 3), y + (h >> 1), Graphics.VCENTER | Graphics.RIGHT);
					} else {
						bodyFont.drawString(g, menuItem.body, screenWidth >> 1, y + (h >> 1), Graphics.VCENTER | Graphics.HCENTER);
					}
				} else {
					// The visible block of lines is centred vertically in the body area.
					int textTop = y + (h >> 1) - ((visibleLines * bodyFont.lineHeight) >> 1);
					if (type == 4) {
						drawScrollableText(g, bodyFont, menuItem.body, x + (w >> 1) - 4, textTop, (w >> 1) - 4, (visibleLines * bodyFont.lineHeight), visibleLines, lineCount, scrollLine, scrollPixelOffset, Graphics.TOP | Graphics.HCENTER);
					} else if (type == 5) {
						int right = screenWidth - 8 - 4;
						drawScrollableText(g, bodyFont, menuItem.body, right, textTop, 12, (visibleLines * bodyFont.lineHeight), visibleLines, lineCount, scrollLine, scrollPixelOffset, Graphics.TOP | Graphics.RIGHT);
					} else {
						drawScrollableText(g, bodyFont, menuItem.body, screenWidth >> 1, textTop + (arrowSprite.getHeight(0, 0) >> 1), w - 4 - 4, (visibleLines * bodyFont.lineHeight), visibleLines, lineCount, scrollLine, scrollPixelOffset, Graphics.TOP | Graphics.HCENTER);
					}
					if (scrollLine > 0 || scrollPixelOffset != 0) {
						int arrowOffset = arrowSprite.offsetsX[0] + arrowSprite.offsetsY[0];
						arrowSprite.draw(g, screenWidth >> 1, (textTop - 2) - ((arrowSprite.getHeight(0, 0) >> 1) - arrowOffset), 0, 0, Graphics.BOTTOM | Graphics.HCENTER);
					}
					if (scrollLine + visibleLines < lineCount) {
						arrowSprite.draw(g, screenWidth >> 1, screenHeight - 2, 0, 1, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
			}
		}
		g.translate(-xOffset, -yOffset);
	}

	private void drawSolutionPath(Graphics graphics) {

		for (int n = 0; n < cells.length; n++) {
			// Every cell is drawn as a black square with a white outline, and the path bars go on
			// top of the squares.
			graphics.setColor(0);
			graphics.fillRect(cells[n].x, cells[n].y, cells[n].width, cells[n].height);

			graphics.setColor(16777215);
			graphics.drawLine(cells[n].x, cells[n].y, cells[n].x + cells[n].width, cells[n].y);
			graphics.drawLine(cells[n].x + cells[n].width, cells[n].y, cells[n].x + cells[n].width, cells[n].y + cells[n].height);
			graphics.drawLine(cells[n].x + cells[n].width, cells[n].y + cells[n].height, cells[n].x, cells[n].y + cells[n].height);
			graphics.drawLine(cells[n].x, cells[n].y, cells[n].x, cells[n].y + cells[n].height);
		}

		// hex digits select a cell, 'J'/'K'/'L' draw a bar to the right/down/left neighbour
		String solution = solutionPath.substring(0, pathPos);
		// Horizontal pitch from the first two cells; the vertical pitch takes cells[4] as the cell
		// below cells[0], or cells[2] when inTutorial or boardColumns is 2.
		int cellDistX = cells[1].x - cells[0].x;
		int cellDistY;
		if (!inTutorial && boardColumns != 2) {
			cellDistY = cells[4].y - cells[0].y;
		} else {
			cellDistY = cells[2].y - cells[0].y;
		}
		int i = -1;
		int digitCount = 0;
		int prevX = 0;
		int prevY = 0;
		for (int n = 0; n < solution.length(); n++) {
			char ch;
			if ((ch = solution.charAt(n)) != 'P' && ch != 'X') {
				if (ch == 'J') {
					// 'J' draws two half-bars, one from the current cell's centre and one ending
					// in the next cell's centre, then moves prevX one pitch right. 'L' mirrors it
					// to the left and 'K' steps down by cellDistY.
					int x = prevX + (cells[i].width >> 1);
					pieceHighlightBarSprite.draw(graphics, x, prevY + (cells[i].height >> 1), 1, Graphics.VCENTER | Graphics.LEFT);
					x = x - (cells[i].width >> 1) + cellDistX + (cells[i].width >> 1);
					pieceHighlightBarSprite.draw(graphics, x, prevY + (cells[i].height >> 1), 1, Graphics.VCENTER | Graphics.RIGHT);
					prevX = x - (cells[i].width >> 1);
				} else if (ch == 'K') {
					int y = prevY + (cells[i].height >> 1);
					pieceHighlightBarSprite.draw(graphics, prevX + (cells[i].width >> 1), y, 0, Graphics.TOP | Graphics.HCENTER);
					y = y - (cells[i].height >> 1) + cellDistY + (cells[i].height >> 1);
					pieceHighlightBarSprite.draw(graphics, prevX + (cells[i].width >> 1), y, 0, Graphics.BOTTOM | Graphics.HCENTER);
					prevY = y - (cells[i].height >> 1);
				} else if (ch == 'L') {
					int x = prevX + (cells[i].width >> 1);
					pieceHighlightBarSprite.draw(graphics, x, prevY + (cells[i].height >> 1), 1, Graphics.VCENTER | Graphics.RIGHT);
					x = x - (cells[i].width >> 1) - cellDistX + (cells[i].width >> 1);
					pieceHighlightBarSprite.draw(graphics, x, prevY + (cells[i].height >> 1), 1, Graphics.VCENTER | Graphics.LEFT);
					prevX = x - (cells[i].width >> 1);
				} else {
					// A hex digit selects the cell and highlights its piece. Later 'J', 'K' and
					// 'L' steps start from this cell.
					i = Character.digit(ch, 16);
					prevX = cells[i].x;
					prevY = cells[i].y;
					pieceHighlightSprite.draw(graphics, prevX + (cells[i].width >> 1), prevY + (cells[i].height >> 1), 0, cells[i].value, Graphics.VCENTER | Graphics.HCENTER);
					// Records each selected cell's value in order; the first three are reduced mod
					// 9, 5 and 9, e.g. 12 becomes 3, 2, 3. argIndices must hold one slot per hex
					// digit drawn.
					argIndices[digitCount] = cells[i].value;
					if (digitCount == 0) {
						argIndices[digitCount] %= 9;
					} else if (digitCount == 1) {
						argIndices[digitCount] %= 5;
					} else if (digitCount == 2) {
						argIndices[digitCount] %= 9;
					}
					digitCount++;
				}
			}
		}
		// Pieces are drawn last, over the bars, with no tracker and no border.
		for (int n = 0; n < cells.length; n++) {
			drawCell(graphics, cells[n], null, -1, false);
		}
	}



    /**
     * Draws the palette cells, the active trackers and the timer banner.
     */
    private void drawXray(Graphics g) {
        Tracker tracker = null;
        // Only a card among the first three on screen can highlight matching pieces.
        if (selectedCard >= 0 && selectedCard < activeCards.size() && selectedCard < 3) {
            tracker = (Tracker)(activeCards.elementAt(selectedCard));
        }

        for (int n = 0; n < cells.length; n++) {
            int borderMode = -1;
            // Trackers of type 8 or 9 starting at this cell share one border mode.
            for (int j = 0; j < activeCards.size() && j < 3; j++) {
                Tracker current;
                if ((((current = (Tracker)activeCards.elementAt(j)).type == 8) || (current.type == 9)) && (current.start == n)) {
                    if (borderMode == -1) {
                        // Border modes 3 to 5 are the slot colours. A second card on the same cell
                        // takes the first card's slot number so the two match.
                        borderMode = 3 + current.pending;
                        (new StringBuffer()).append(">>>>PALETTE_case1: ").append(borderMode);
                    } else {
                        current.pending = borderMode - 3;
                        (new StringBuffer()).append(">>>>PALETTE_case2: ").append(borderMode);
                    }
                }
            }

            // The wrong-answer flash overrides every cell's border with mode 2.
            if (wrongFlashTime > 0L) {
                borderMode = 2;
                (new StringBuffer()).append(">>>>PALETTE_case3: ").append(2);
            }

            g.setColor(0x000000);
            g.fillRect(cells[n].x, cells[n].y, cells[n].width, cells[n].height);
            g.setColor(0xFFFFFF);
            g.drawLine(cells[n].x, cells[n].y, cells[n].x + cells[n].width, cells[n].y);
            g.drawLine(cells[n].x + cells[n].width, cells[n].y, cells[n].x + cells[n].width, cells[n].y + cells[n].height);
            g.drawLine(cells[n].x + cells[n].width, cells[n].y + cells[n].height, cells[n].x, cells[n].y + cells[n].height);
            g.drawLine(cells[n].x, cells[n].y, cells[n].x, cells[n].y + cells[n].height);

            // The board highlight shows only while the board has focus and no card is selected.
            if ((xrayScreen.selected == n) && (selectedCard < 0)) {
                drawFrame(g, borderSprites[1], cells[n].x - (borderSprites[1].frameWidths[0] >> 1), cells[n].y
                    - (borderSprites[1].frameWidths[0] >> 1), cells[n].width + borderSprites[1].frameWidths[0] - 1,
                    cells[n].height + borderSprites[1].frameWidths[0] - 1, true);
            }
            (new StringBuffer()).append(">>>>PALETTE: ").append(borderMode);
            drawCell(g, cells[n], tracker, borderMode, false);

        }

        if (!hideCards) {
            for (int idx = 0; idx < activeCards.size(); idx++) {
                Tracker current;
                if ((current = (Tracker)activeCards.elementAt(idx)).visible) {
                    g.drawImage(cardImages[0], current.column, current.row + 0, Graphics.TOP | Graphics.LEFT);
                    // The card's icons are drawn 16 pixels in from its left edge, vertically
                    // centred on its first icon row.
                    drawCard(g, current, 3 + current.pending, current.column + 16,
                        current.row + 3 + (piecesSprite.frameWidths[clueIconSprite.firstFrames[1]] >> 1) + 0, false);
                    // Flash during the second half of each remaining second.
                    if ((current.remaining > 0L) && ((current.remaining % 1000L) > 500L)) {
                        g.drawImage(flashImage, current.column, current.row + 0, Graphics.VCENTER
                            | Graphics.HCENTER);
                    }
                }
            }

            // Scroll arrows when more than three trackers are active.
            if (activeCards.size() > 3) {
                tabArrowSprite.draw(g, screenWidth - 2, 2, 0, Graphics.TOP | Graphics.RIGHT);
                tabArrowSprite.draw(g, screenWidth - 2, 6 + ((Tracker)activeCards.elementAt(0)).count * 3
                    + tabArrowSprite.frameHeights[0] - 4, 1, Graphics.TOP | Graphics.RIGHT);
            }
        }

        // Banner at the bottom with a moving highlight.
        try {
            // The banner's line image is shown through a window one eighth of its width, moving 2
            // pixels per paint and wrapping after the image width plus the window. For example, a
            // 160-pixel line gives a 20-pixel window and offsets 0 to 178.
            g.drawImage(ekgBaseImage, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
            int ekgFillWidth = (ekgLineImage.getWidth() >> 3);
            // The window starts at the banner's left edge and slides right by ekgOffset.
            g.setClip((screenWidth >> 1) - (ekgLineImage.getWidth() >> 1) + ekgOffset, 0, ekgFillWidth,
                screenHeight);
            g.drawImage(ekgLineImage, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);

            ekgOffset += 2;
            ekgOffset %= ekgLineImage.getWidth() + ekgFillWidth;

            g.setClip(0, 0, screenWidth, contentHeight);
            if (heartVisible) {
                ekgHeartSprite.draw(g, screenWidth >> 1, screenHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
            }

            // The banner clock is drawn at fixed coordinates.
            ekgFont.drawString(g, formatTime((int)currentTime), 100, 323, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }

        // The popup copy is drawn last, on top of the board, in the large view with border mode 1.
        if (selectedCell != null) {
            g.setColor(0x000000);
            g.fillRect(selectedCell.x, selectedCell.y, selectedCell.width, selectedCell.height);
            drawCell(g, selectedCell, tracker, 1, true);

        }

    }

    private void drawCell(Graphics g, Cell cell, Tracker tracker, int borderMode, boolean largeView) {
        // Mode 1 is only drawn around the popup cell itself; other modes are drawn on any cell.
        if ((borderMode >= 0) && (cell.equals(selectedCell) || (borderMode != 1))) {
            drawFrame(g, borderSprites[borderMode], cell.x, cell.y, cell.width, cell.height,
                true);
        }

        for (int i = 0; i < cell.checkpoints.length; i++) {
            // Checkpoints with a negative row are not drawn.
            if (cell.checkpoints[i].row >= 0) {
                int x = cell.checkpoints[i].x;
                int y = cell.checkpoints[i].y;
                int cardtype = cell.checkpoints[i].key;
                int row = cell.checkpoints[i].row;
                boolean matchesTracker = false;

                if (tracker != null) {
                    // Pieces matching the selected tracker get highlighted.
                    if ((cell.checkpoints[i].enabled || largeView)
                        && ((cardtype == tracker.index) || ((tracker.type != 9) && (tracker.type != 8) && (cardtype == tracker.start)))) {
                        matchesTracker = true;
                    }
                }

                // A transitioning piece takes precedence. A timed piece needs a frame below
                // itemCounts[0]. Other pieces appear only in the large view.
                if (cell.checkpoints[i].dirty) {
                    piecesTransitionSprite.draw(g, x, y, row, cardtype, Graphics.VCENTER | Graphics.HCENTER);
                } else if (cell.checkpoints[i].enabled && (row < piecesSprite.itemCounts[0])) {
                    piecesSprite.draw(g, x, y, row, cardtype, Graphics.VCENTER | Graphics.HCENTER);
                } else if (largeView) {
                    piecesAltSprite.draw(g, x, y, row, cardtype, Graphics.VCENTER | Graphics.HCENTER);
                }

                // Highlights show on pieces matching the selected card, or on the highlighted
                // piece in the popup, but not while a piece is being struck.
                if ((cell.checkpoints[i].dirty == false)
                    && ((matchesTracker == true) || (largeView
                        && (xrayScreen.selected == cell.index && selectedPiece == i)))) {
                    pieceHighlightSprite.draw(g, x, y, row, cardtype, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }

    private void drawWhiteboard(Graphics g, MenuItem p) {
        int selection = p.selected;

        // A background shorter than the screen is filled white below.
        if (p.image != null) {
            if (p.image.getHeight() < screenHeight) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, p.image.getHeight(), screenWidth, screenHeight - p.image.getHeight());
            }
        }

        // Team frames sit from x 39 at y 65, each one's width plus 24 pixels after the previous.
        int x = 39;
        for (int i = 0; i < 3; i++) {
            teamSprite.draw(g, x, 65, 1, i, Graphics.TOP | Graphics.LEFT);
            x += (teamSprite.width(0, i)) + 24;
        }

        int area_label_left = 39 + teamSprite.width(0, 0);
        int _status_left = 132 + (rowSpacing >> 1);
        int barX[] = new int[5];
        for (int i = 0; i < 5; i++) {
            barX[i] = _status_left;
            _status_left += (rowSpacing << 1) + (rowSpacing >> 1);
        }

        // Status bars
        int y = 132 + (rowSpacing >> 1);
        for (int i = 0; i < 5; i++) {
            whiteboardFont.drawString(g, GameCanvas.strings[78 + i],
                area_label_left,
                y,
                Graphics.LEFT | Graphics.VCENTER);
            // Underline labels with an empty list.
            if (candidateLists[i].size() == 0) {
                g.setColor(0x000000);
                g.fillRect(area_label_left, y + 0, whiteboardFont.measure(GameCanvas.strings[78 + i]), 2);
            }
            int barY = y + rowSpacing;
            // The bar is hidden only when the list is empty and nothing is researching from it.
            if (!((cards[i] == null) && (candidateLists[i].size() == 0))) {
                // background bar
                whiteboardBarSprite.draw(g,
                    area_label_left, barY + 0,
                    0,
                    Graphics.LEFT | Graphics.VCENTER);

                int tx = area_label_left + (whiteboardBarSprite.width(0, 0) >> 1)
                    - ((whiteboardStarSprite.width(0, 0) * 5 + 8) >> 1);

                // Row i shows 5 - i filled stars out of five, centred on the bar.
                for (int k = 0; k < 5; k++) {
                    if (k < (5 - i))
                    {
                        whiteboardStarSprite.draw(g, tx, barY + 0, 1, Graphics.LEFT | Graphics.VCENTER);
                    } else {
                        whiteboardStarSprite.draw(g, tx, barY + 0, 0, Graphics.LEFT | Graphics.VCENTER);
                    }
                    tx += whiteboardStarSprite.width(0, 0) + 2;
                }

                // Foreground bar clipped to the card's progress, with its remaining time.
                if (cards[i] != null) {
                    int percent = cards[i].percentDone(currentTime);
                    // The foreground width is barWidthPerPercent scaled by the card's
                    // percentage through the fixed-point helpers.
                    g.setClip(area_label_left, 0, GameCanvas.fromFixed8(GameCanvas.mulFixed(barWidthPerPercent,
                        GameCanvas.toFixed8(percent))),
                        screenHeight);
                    whiteboardBarSprite.draw(g, area_label_left, barY + 0, 1, Graphics.LEFT | Graphics.VCENTER);
                    g.setClip(0, 0, screenWidth, screenHeight);

                    // duration holds the end time on the game clock, so this shows the time left.
                    captionFont.drawString(g, formatTime((int)(cards[i].duration - currentTime)),
                        area_label_left + (whiteboardBarWidth >> 1), barY + 0, Graphics.VCENTER
                        | Graphics.HCENTER);
                }
            }
            y = barY + (rowSpacing + ((whiteboardBarSprite.getHeight(0, 0)) >> 1));
        }

        for (int i = 0; i < 3; i++) {
            // Slots are drawn at their animated positions. The selected row's slot is drawn again
            // on top, and a pin covers any slot that is not moving.
            teamSprite.draw(g, slots[i].getX(), slots[i].getY(), i, Graphics.TOP | Graphics.LEFT);
        }
        // Redraw the selected tab on top.
        if (selection != -1 && listSlots[selection] != -1) {
            teamSprite.draw(g, slots[listSlots[selection]].getX(), slots[listSlots[selection]].getY(), listSlots[selection],
                Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < 3; i++) {
            if (!slots[i].active) {
                g.drawImage(teamPinImage, slots[i].getX(), slots[i].getY(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the scrolling list of trackers.
     */
    private void drawChart(Graphics g, MenuItem p) {
        int selection = p.selected;

        int tileWidth = tileImages[0].getWidth();
        chartEdgeImage.getWidth();

        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // The header image scrolls with the list, and the edge image is tiled below it down the
        // left side.
        g.drawImage(p.image, 0, scrollY, Graphics.TOP | Graphics.LEFT);

        for (int y = scrollY + p.image.getHeight(); y < screenHeight; y += chartEdgeImage.getHeight()) {
            g.drawImage(chartEdgeImage, 0, y, Graphics.TOP | Graphics.LEFT);
        }

        // The strip is clipped to the edge width, so copies sliding in from the edge appear
        // gradually. Only the newest copy shows its icons.
        g.setClip(0, 0, chartEdgeImage.getWidth() + 0, screenHeight);
        int y = scrollY + 4;
        for (int i = 0; i < allMoves.size(); i++) {
            Tracker tracker = (Tracker)allMoves.elementAt(i);
            g.drawImage(cardImages[0], tracker.column + 0, tracker.row + y, Graphics.TOP | Graphics.LEFT);
            if (i == allMoves.size() - 1) {
                drawCard(
                    g,
                    tracker,
                    3,
                    tracker.column + 16 + 0,
                    tracker.row + 3 + (piecesSprite.frameWidths[clueIconSprite.firstFrames[1]] >> 1) + y,
                    false);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight); // reset clip
        for (int i = scrollY + p.image.getHeight(); i < screenHeight; i += tileImages[0].getHeight()) {
            g.drawImage(tileImages[0], 24, i, Graphics.TOP | Graphics.LEFT);
            g.drawImage(tileImages[0], 24 + tileWidth + 0, i, Graphics.TOP | Graphics.LEFT);
        }

        // Set when a tracker reaches below the visible area.
        int moreBelow = 0;
        int onRows = 0;
        for (int i = 0; i < entries.size(); i++) {
            Tracker t;
            if ((t = (Tracker)entries.elementAt(i)).visible) {
                // The tile shows the entry's state: still researching, enabled as a card, or
                // finished.
                if (t.percentDone(currentTime) < 100) {
                    g.drawImage(tileImages[3], t.column + 0, t.row, Graphics.TOP | Graphics.LEFT);
                } else if (t.enabled) {
                    g.drawImage(tileImages[1], t.column + 0, t.row, Graphics.TOP
                        | Graphics.LEFT);
                } else if (t.finished) {
                    g.drawImage(tileImages[2], t.column + 0, t.row, Graphics.TOP
                        | Graphics.LEFT);
                }
                // Stars count down with kind: kind 0 gets five and kind 4 gets one.
                for (int j = 0; j < 5 - t.kind; j++) {
                    chartStarSprite.draw(g, t.column + 0,
                        t.row, j, Graphics.TOP | Graphics.LEFT);
                }

                drawCard(
                    g,
                    t,
                    3,
                    t.column + 8 + (t.count >> 1) + 0,
                    t.row + (t.count >> 1),
                    true);
                // An entry reaching past the bottom of the screen turns on the down arrow.
                if (t.row + t.count > screenHeight) {
                    moreBelow = 1;
                }
            }
        }

        // The selection indexes trackers directly and must be below entries.size().
        if (selection >= 0) {
            Tracker tracker = (Tracker)entries.elementAt(selection);
            g.drawImage(
                chartHighlightImage,
                tracker.column + (tracker.slot >> 1) + 0,
                tracker.row + (tracker.count >> 1),
                Graphics.VCENTER | Graphics.HCENTER);
        }

        if (!inTutorial) {
            for (int i = 0; i < entries.size(); i++) {
                Tracker t;
                if ((t = (Tracker)entries.elementAt(i)).percentDone(currentTime) >= 100) {
                    if (t.remaining > 0) {
                        g.drawImage(flashImage, t.column + 0, t.row, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            }
        }

        // draw ^
        if (scrollY != 0) {
            arrowSprite.draw(g, screenWidth - 2, 2, 0, 0, Graphics.TOP | Graphics.RIGHT);
        }
        // draw v
        {
            if (moreBelow != 0) {
                int arrY = screenHeight - 2;
                // The down arrow is raised by a soft-key height when a right soft key is shown.
                if (p.rightIcon != -1) {
                    arrY -= game.softKeys.frameHeights[0];
                }
                arrowSprite.draw(g, screenWidth - 2, arrY, 0, 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    /**
     * Draws a tracker's three icons, each revealed once its progress passes 33, 66 and 100.
     */
    private void drawCard(Graphics g, Tracker t, int borderMode, int column, int row, boolean progBar) {
        int moveCol = column;
        int moveRow = row;

        // Icons are laid out left to right with a progress bar, otherwise top to bottom.
        int step = 0;
        int stage = 0;
        int percent = t.percentDone(currentTime);

        // With a progress bar, icons go left to right a third of the tile width apart, and a fill
        // image covers the part still to come. For example, fill width 50 gives z 60, and at 50%
        // the right 30 pixels are covered.
        if (progBar) {
            step = (tileImages[0].getWidth() - 8) / 3;
            if (percent < 100) {
                int x = g.getClipX();
                int y = g.getClipY();
                int w = g.getClipWidth();
                int h = g.getClipHeight();
                int z = fillImage.getWidth() + 10;
                int e = z - (percent * z) / 100;
                g.clipRect(t.column + z - e, t.row, e, fillImage.getHeight());
                g.drawImage(fillImage, t.column, t.row, Graphics.TOP | Graphics.LEFT);
                g.setClip(x, y, w, h);
            }
        } else {
            // Without a bar, icons go top to bottom 21 pixels apart using stage 1 frames.
            stage = 1;
            step = 21;
        }

        // Each of the three icons is hidden behind icon 4 until progress passes 33, 66 and 100
        // percent.
        if (percent >= 33)
        {
            piecesSprite.draw(g, moveCol, moveRow, stage, t.index, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            clueIconSprite.drawIcon(g, moveCol, moveRow, stage, 0, 4, Graphics.VCENTER | Graphics.HCENTER);
        }

        if (progBar) {
            moveCol += step;
        } else {
            moveRow += step;
        }

        if (percent >= 66) {
            int icon = 4;
            // The middle icon depends on the tracker type. Types 4 to 8 add overlay 3, and types 0
            // to 3 also print the distance value, or "?" when it is 0 or less.
            switch (t.type) {
            case 0:
            case 1:
            case 4:
            case 5:
                icon = 0;
                break;
            case 2:
            case 3:
            case 6:
            case 7:
                icon = 1;
                break;
            case 8:
            case 9:
                icon = 2;
                break;
            }
            clueIconSprite.drawIcon(g, moveCol, moveRow, stage, 0, icon, Graphics.VCENTER | Graphics.HCENTER);
            if ((t.type >= 4 && t.type <= 7) || t.type == 8) {
                clueIconSprite.drawIcon(g, moveCol, moveRow, stage, 0, 3, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (t.type >= 0 && t.type <= 3) {
                String s = "?";
                if (t.lap > 0) {
                    s = Integer.toString(t.lap);
                }
                captionFont.drawString(g, s, moveCol, moveRow, Graphics.VCENTER | Graphics.HCENTER);
            }
        } else {
            clueIconSprite.drawIcon(g, moveCol, moveRow, stage, 0, 4, Graphics.VCENTER | Graphics.HCENTER);
        }

        if (progBar) {
            moveCol += step;
        } else {
            moveRow += step;
        }

        if (percent >= 100) {
            switch (t.type) {
            default:
                piecesSprite.draw(g, moveCol, moveRow, stage, t.start, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 8:
            case 9:
                // Types 8 and 9 show a frame in the given border mode, sized to the marker frame,
                // instead of a marker. borderSprites must hold that mode.
                int size = piecesSprite.width(stage, t.start);
                drawFrame(g, borderSprites[borderMode],
                    moveCol - (size >> 1), moveRow - (size >> 1), size, size, false);
                break;
            }
        } else {
            clueIconSprite.drawIcon(g, moveCol, moveRow, stage, 0, 4, Graphics.VCENTER | Graphics.HCENTER);
        }
    }


    // Keys arrive as game actions or their keypad twins:
    // 1/50 up, 6/56 down, 2/52 left, 5/54 right, 8/53 fire.
    public final void onKey(int key)
    {
        // Fire during text entry ends it, unless one of the listed menu items is current. It drops
        // the font prefix from the text, moves the tooltip up by three line heights and
        // rewinds the caret.
        if(messageOverflow && (
            !(currentItem.equals(pauseMenu) 
                || currentItem.equals(quitCaseConfirm) 
                || currentItem.equals(pauseOptionsMenu) 
                || currentItem.equals(aboutMenu) 
                || currentItem.equals(helpPage1) 
                || currentItem.equals(helpPage2) 
                || currentItem.equals(helpPage3) 
                || currentItem.equals(helpPage4) 
                || currentItem.equals(helpPage5)) 
            )
            && (
                key == 8 
                || key == 53
                )
            )
        {
            if (tooltip != null)
                tooltip.y -= (font.lineHeight * 3);

            // Text before the font's prefix length is dropped, so the next part of the message is
            // shown from its start.
            text = text.substring(font.prefixLength, text.length());
            messageOverflow = false;
            revealedChars = 0;
            return;
        }

        if(inTutorial && (
            !(currentItem.equals(pauseMenu) 
                || currentItem.equals(quitCaseConfirm) 
                || currentItem.equals(pauseOptionsMenu) 
                || currentItem.equals(aboutMenu) 
                || currentItem.equals(helpPage1) 
                || currentItem.equals(helpPage2) 
                || currentItem.equals(helpPage3)  
                || currentItem.equals(helpPage4) 
                || currentItem.equals(helpPage5)) 
            )
        )
        {
            // 1 while the key is swallowed here, 0 when normal handling goes on
            int swallowKey = 1;
            if(revealedChars >= 0 && revealedChars < text.length())
            {
                int skipText = 0;
                if(key != 8 && key != 53)
                {
                    if(key == -7 && (scriptLine < 3 || scriptLine > 14))
                    {
                        skipText = 1;
                    }
                } else
                {
                    skipText = 1;
                }
                if(key == -6 || key == 997)
                {
                    swallowKey = 0;
                }
                if(skipText == 1)
                {
                    revealedChars = text.length();
                }
            } else
            {
                // With keysInOrder 0 either awaited key counts on its own. Setting deadline just
                // before currentTime lets update move the script on at its next frame.
                if(keysInOrder == 0)
                {
                    if(awaitedKeyA != 0 && (awaitedKeyA == key || altKeyA == key))
                    {
                        if(scriptLine == 8 && messageOverflow && key == -7)
                        {
                            swallowKey = 1;
                        } else
                        {
                            deadline = currentTime - 1L;
                            awaitedKeyA = 0;
                            swallowKey = 0;
                        }
                    }
                    if(awaitedKeyB != 0 && (awaitedKeyB == key || altKeyB == key))
                    {
                        deadline = currentTime - 1L;
                        awaitedKeyB = 0;
                        swallowKey = 0;
                    }
                } else
                {
                    // With keysInOrder 1 the second key only counts after the first. Fire that
                    // clears a lone awaited fire is still swallowed, so it only moves the script
                    // on.
                    if(awaitedKeyA != 0 && (awaitedKeyA == key || altKeyA == key))
                    {
                        deadline = currentTime - 1L;
                        if(awaitedKeyA == 8 && awaitedKeyB == 0)
                        {
                            awaitedKeyA = 0;
                        } else
                        {
                            awaitedKeyA = 0;
                            swallowKey = 0;
                        }
                    }
                    if(awaitedKeyA == 0 && awaitedKeyB != 0 && (awaitedKeyB == key || altKeyB == key))
                    {
                        deadline = currentTime - 1L;
                        awaitedKeyB = 0;
                        swallowKey = 0;
                    }
                }
                // Action 0 and 1 lines accept any key but the left soft key. Action 2 accepts the
                // left soft key or up. Action 3 accepts any key but the left soft key, except on
                // the replay view.
                if(actionType >= 0)
                {
                    if(actionType == 0)
                    {
                        if(key != -7)
                        {
                            deadline = currentTime - 1L;
                            swallowKey = 0;
                        }
                    } else
                    if(actionType == 1)
                    {
                        if(key != -7)
                        {
                            deadline = currentTime - 1L;
                            swallowKey = 0;
                        }
                    } else
                    if(actionType == 2)
                    {
                        if(key == -7 || key == 1 || key == 50)
                        {
                            deadline = currentTime - 1L;
                            swallowKey = 0;
                        }
                    } else
                    if(actionType == 3 && key != -7 && currentItem.type != 12)
                    {
                        deadline = currentTime - 1L;
                        swallowKey = 0;
                    }
                }
                // Pause, option, help, exit, reset and quit screens always get the key, so the
                // tutorial cannot lock them.
                if(key == 997 || key == -6 || currentItem.equals(pauseMenu) || currentItem.equals(pauseOptionsMenu) || currentItem.equals(exitItem) || currentItem.equals(helpPage1) || currentItem.equals(helpPage2) || currentItem.equals(helpPage3) ||
                    currentItem.equals(helpPage4) || currentItem.equals(resetItem) || currentItem.equals(quitCaseConfirm))
                {
                    swallowKey = 0;
                }
                if (currentItem.equals(helpPage5))
                {
                    swallowKey = 0;
                }
            }
            if(swallowKey == 1)
            {
                if(scriptLine == 17 && (key == 8 || key == 53))
                {
                    scriptLine = 13;
                    parseKeyPair();
                }
                return;
            }
        }
        if(animating)
        {
            // Only the right soft key cuts a slide short: both items snap to place, the panels
            // close, and an update pass runs at once.
            if(key != -6)
            {
                return;
            }
            previousItem.scroll = previousItem.initialScroll;
            currentItem.scroll = currentItem.initialScroll;
            previousItem.image = null;
            animating = false;
            panelsShown = false;
            slideOutPanels();
            update(currentTime);
        }
        // The main menu ignores keys until its intro animation is back at STATE_INIT.
        if(currentItem.equals(mainMenu) && introState != STATE_INIT)
        {
            return;
        }

        // The soft keys map to commands: right soft -1, left soft -2, 997 -3. Left and right also
        // send paging commands -5 and -6 before normal handling goes on.
        if(key == -6)
        {
            handleMenuAction(currentItem, -1);
            return;
        }
        if(key == -7)
        {
            handleMenuAction(currentItem, -2);
            return;
        }
        if(key == 997)
        {
            handleMenuAction(currentItem, -3);
            return;
        }
        if(key == 2 || key == 52)
            handleMenuAction(currentItem, -5);
        else if (key == 5 || key == 54)
            handleMenuAction(currentItem, -6);
        
        // While panels are open on an in-game view, fire closes them, and left, right and up pick
        // the whiteboard, chart or board view. panelPickTime starts the 400 ms close.
        if(panelsShown && (currentItem.type == 9 || currentItem.type == 7 || currentItem.type == 8))
        {
            if(!(leftPanel.visible || rightPanel.visible))
            {
                if(key == 8 || key == 53)
                {
                    slideOutPanels();
                    return;
                }
                // In the tutorial, with action type 3, only fire may close the panels here.
                if(inTutorial && actionType == 3)
                {
                    return;
                }
                if(key == 2 || key == 52)
                {
                    handleMenuAction(currentItem, -7);
                    panelPickTime = currentTime;
                    return;
                }
                if(key == 5 || key == 54)
                {
                    handleMenuAction(currentItem, -8);
                    panelPickTime = currentTime;
                    return;
                }
                if(key == 1 || key == 50)
                {
                    handleMenuAction(currentItem, -9);
                    panelPickTime = currentTime;
                }
            }
            return;
        }
        // Branches that return skip the write-back of newIndex at the end, so currentItem.selected
        // stays unchanged for them.
        int newIndex = currentItem.selected;
        switch(currentItem.type)
        {
        // Fire activates the row. Up and down move to the nearest enabled row and stay put when
        // there is none.
        case 0:
            if(key == 8 || key == 53)
            {
                handleMenuAction(currentItem, newIndex);
                return;
            }
            if(key == 1 || key == 50)
            {
                if(currentItem.items.length > 1)
                {
                    int i;
                    for(i = newIndex - 1; i >= 0 && currentItem.items[i].disabled; i--);
                    if(i >= 0)
                    {
                        newIndex = i;
                    }
                }
                break;
            }
            if((key == 6 || key == 56) && currentItem.labels.length > 1)
            {
                int j;
                for(j = newIndex + 1; j < currentItem.items.length && currentItem.items[j].disabled; j++);
                if(j < currentItem.items.length)
                {
                    newIndex = j;
                }
            }
            break;

        case 1:
        case 2:
        case 4:
        case 5:
        case 10:
            // Fire on a text page sends -4, which handleMenuAction treats as confirm.
            if(key == 8 || key == 53)
            {
                handleMenuAction(currentItem, -4);
                return;
            }
            // Paging only happens when there is more than one page, and scrollLine is clamped to
            // 0..maxScrollLine.
            if(maxScrollLine > 0)
                if(key == 1 || key == 50)
                {
                    scrollLine--;
                    if(scrollLine < 0)
                    {
                        scrollLine = 0;
                    }
                } else
                if((key == 6 || key == 56) && ++scrollLine > maxScrollLine)
                {
                    scrollLine = maxScrollLine;
                }
            break;

        case 6:
            if(key == 8 || key == 53)
            {
                // Fire first shows the whole message, then the next story token. When no token is
                // left it acts like the left soft key.
                if(revealedChars < text.length())
                {
                    revealedChars = text.length();
                } else
                if(applyToken(storyId, argIndices, 0))
                    onKey(-7);
            }
            break;

        case 7:
            if(key == 8 || key == 53)
            {
                game.playSound(1);
                // Fire on a selected card dismisses it outside the tutorial: it slides off, is
                // marked finished, and the case is saved.
                if(selectedCard >= 0)
                {
                    if(!inTutorial)
                    {
                        Tracker tracker = (Tracker)activeCards.elementAt(selectedCard);
                        tracker.setPosition(screenWidth, tracker.row, 200L);
                        tracker.finished = true;
                        tracker.enabled = false;
                        game.timeoutAt = System.currentTimeMillis() + 200L;
                        layoutCards(-1);
                        saveProgress();
                    }
                    break;
                }
                if(selectedCell == null)
                {
                    if(xrayScreen.selected != -1)
                    {
                        openCellPopup(xrayScreen.selected);
                    }
                    break;
                }
                // Fire in the open popup toggles the highlighted piece in both the copy and the
                // board cell.
                if(!selectedCell.locked && selectedPiece != -1)
                {
                    selectedCell.checkpoints[selectedPiece].enabled = !selectedCell.checkpoints[selectedPiece].enabled;
                    cells[currentItem.selected].checkpoints[selectedPiece].enabled = selectedCell.checkpoints[selectedPiece].enabled;
                }
                break;
            }
            if(selectedCard >= 0)
            {
                // At most three slots are shown. At either end, more than three cards scroll the
                // list instead, unless cardsMoving is set.
                int slotCount = Math.min(activeCards.size(), 3);
                if(key == 1 || key == 50)
                {
                    if(selectedCard > 0)
                    {
                        selectedCard--;
                        break;
                    }
                    if(activeCards.size() > 3 && !cardsMoving)
                    {
                        layoutCards(0);
                    }
                    break;
                }
                if(key == 6 || key == 56)
                {
                    if(selectedCard < slotCount - 1)
                    {
                        selectedCard++;
                        break;
                    }
                    if(activeCards.size() > 3 && !cardsMoving)
                    {
                        layoutCards(1);
                    }
                    break;
                }
                if(key == 2 || key == 52)
                {
                    selectedCard = -1;
                    break;
                }
                break;
            }
            // Without an open cell, newIndex is laid out row-major with boardColumns columns. For
            // example, with boardColumns 3, index 7 is column 1, row 2.
            int currentCol = -1;
            int currentRow = -1;
            int maxCol = -1;
            int maxRow = -1;
            if(selectedCell == null)
            {
                // With no cell highlighted (-1, as a new view, closeCellPopup and a tap beside the
                // board leave it), the first key highlights cell 0.
                if(newIndex < 0)
                {
                    newIndex = 0;
                    break;
                }
                currentCol = newIndex % boardColumns;
                currentRow = newIndex / boardColumns;
            } else
            if(!selectedCell.locked)
            {
                // Likewise piece 0 of a cell just opened (openCellPopup leaves selectedPiece -1).
                if(selectedPiece < 0)
                {
                    selectedPiece = 0;
                    break;
                }
                // In an open cell, selectedPiece is mapped onto at most two rows. With two or fewer
                // cells there is a single column. With three cells, row 0 holds one item and row 1
                // holds two, so selectedPiece 1 and 2 become columns 0 and 1 of row 1.
                maxRow = 2;
                maxCol = 2;
                if(boardColumns <= 2)
                {
                    maxCol = 1;
                    currentCol = 0;
                    currentRow = selectedPiece;
                } else
                if(boardColumns <= 3)
                {
                    if(selectedPiece == 0)
                    {
                        maxCol = 1;
                        currentCol = 0;
                        currentRow = 0;
                    } else
                    {
                        currentCol = (selectedPiece - 1) % 2;
                        currentRow = 1;
                    }
                } else
                {
                    currentCol = selectedPiece % 2;
                    currentRow = selectedPiece / 2;
                }
            }
            if(currentCol < 0 || currentRow < 0)
            {
                break;
            }
            // In a three-piece cell, left and right from the top piece jump to the first or second
            // piece of row 1.
            if(key == 2 || key == 52)
            {
                if(selectedCell != null && selectedCell.checkpoints.length == 3 && currentRow == 0)
                {
                    currentCol = 0;
                    currentRow = 1;
                } else
                {
                    currentCol--;
                }
            } else
            if(key == 5 || key == 54)
            {
                if(selectedCell != null && selectedCell.checkpoints.length == 3 && currentRow == 0)
                {
                    maxCol++;
                    currentCol = 1;
                    currentRow = 1;
                } else
                {
                    currentCol++;
                }
            } else
            if(key == 1 || key == 50)
            {
                currentRow--;
            } else
            if(key == 6 || key == 56)
            {
                currentRow++;
            }
            // Moving inside the board selects the new cell; moving off the board leaves the
            // selection alone.
            if(selectedCell == null && currentCol >= 0 && currentCol < boardColumns && currentRow >= 0 && currentRow < boardRows)
            {
                newIndex = currentCol + currentRow * boardColumns;
                break;
            }
            if(selectedCell != null && !selectedCell.locked)
            {
                // Inside the popup the highlight moves within its grid and stepping out closes the
                // popup. For example, on a 4-column board piece 3 is column 1 of row 1, and up
                // gives piece 1.
                if(currentCol >= 0 && currentCol < maxCol && currentRow >= 0 && currentRow < maxRow)
                {
                    if(boardColumns <= 3)
                    {
                        maxCol = 1;
                        if(currentRow == 0)
                        {
                            currentCol = 0;
                        }
                    }
                    selectedPiece = currentCol + maxCol * currentRow;
                    break;
                }
                closeCellPopup();
                break;
            }
            // Stepping right past the last column gives focus to the first card.
            if(currentCol >= boardColumns && activeCards.size() > 0)
            {
                selectedCard = 0;
            }
            break;

        case 8:
            // Fire cycles the entry: finished becomes unfinished, enabled is switched off and its
            // strip copy slides out, and complete but unused is switched on as a card with a new
            // strip copy.
            if((key == 8 || key == 53) && newIndex >= 0)
            {
                Tracker entry = (Tracker)entries.elementAt(newIndex);
                if(entry.finished)
                {
                    game.playSound(1);
                    entry.finished = false;
                } else
                if(entry.enabled)
                {
                    game.playSound(1);
                    entry.enabled = false;
                    for(int l = 0; l < allMoves.size(); l++)
                    {
                        Tracker move = (Tracker)allMoves.elementAt(l);
                        if(move.level == entry.level)
                        {
                            move.enabled = false;
                            move.setPosition(chartEdgeImage.getWidth(), move.row, 300L);
                        }
                    }

                } else
                if(entry.percentDone(currentTime) >= 100)
                {
                    entry.enabled = true;
                    activeCards.addElement(entry);
                    Tracker hiddenCopy = entry.copy();
                    hiddenCopy.visible = false;
                    allMoves.addElement(hiddenCopy);
                }
                game.timeoutAt = System.currentTimeMillis() + 200L;
                break;
            }
            // Entries form a two-column grid. A move below the last full row steps back two, so an
            // odd last entry can still be reached.
            int count = entries.size() >> 1;
            int x = newIndex % 2;
            int y = newIndex / 2;
            if(key == 2 || key == 52)
            {
                x--;
            } else
            if(key == 5 || key == 54)
            {
                x++;
            } else
            if(key == 1 || key == 50)
            {
                y--;
            } else
            if(key == 6 || key == 56)
            {
                y++;
            }
            int nextIndex = x + y * 2;
            if(nextIndex >= entries.size())
            {
                nextIndex -= 2;
            }
            if(x >= 0 && x < 2 && y >= 0 && y <= count && nextIndex >= 0 && nextIndex < entries.size())
            {
                newIndex = nextIndex;
                int tileHeight = tileImages[0].getHeight();
                int imageHeight = currentItem.image.getHeight();
                int totalContentHeight = (entries.size() >> 1) * tileHeight;
                int visibleCount = (screenHeight - imageHeight) / tileHeight;
                // The list scrolls to keep the selected row near the middle, clamped as in
                // showItem.
                if(totalContentHeight + imageHeight + tileHeight > screenHeight && y > visibleCount >> 1)
                {
                    scrollY = -((y - (visibleCount >> 1)) * tileHeight);
                    int maxScroll = -(totalContentHeight + imageHeight - screenHeight + (tileHeight << 1));
                    scrollY = Math.max(scrollY, maxScroll);
                } else
                {
                    scrollY = 0;
                }
            }
            break;

        case 9:
            // Up and down skip lists with nothing left and stay put when no such list remains.
            if(key == 1 || key == 50)
            {
                int prevIndex = newIndex;
                if(newIndex > 0)
                {
                    for(newIndex--; newIndex >= 0 && candidateLists[newIndex].size() == 0; newIndex--);
                    if(newIndex < 0)
                    {
                        newIndex = prevIndex;
                    }
                }
                break;
            }
            if(key == 6 || key == 56)
            {
                // In the tutorial, down stops at index 2.
                if(inTutorial)
                {
                    if(newIndex < 2)
                    {
                        newIndex++;
                    }
                    break;
                }
                int prevIndex = newIndex;
                if(newIndex < currentItem.itemCount - 1)
                {
                    for(newIndex++; newIndex < currentItem.itemCount && candidateLists[newIndex].size() == 0; newIndex++);
                    if(newIndex >= currentItem.itemCount)
                    {
                        newIndex = prevIndex;
                    }
                }
                break;
            }
            int freeSlotIndex;
            // Fire starts research only on a list not already researching and while a slot is
            // free.
            if(key != 8 && key != 53 || newIndex == -1 || listSlots[newIndex] != -1 || (freeSlotIndex = findFirstFreeSlot()) == -1)
            {
                break;
            }
            cards[newIndex] = pickCandidate(newIndex);
            if(cards[newIndex] != null)
            {
                idleHintTime = -1L;
                game.playSound(1);
                listSlots[newIndex] = freeSlotIndex;
                slotFree[freeSlotIndex] = false;
                int yOffset = 132 + (rowSpacing >> 1);
                int[] yPositions = new int[5];
                for(int i = 0; i < 5; i++)
                {
                    yPositions[i] = yOffset;
                    yOffset += (rowSpacing << 1) + (rowSpacing >> 1);
                }

                Slot freeSlot = slots[freeSlotIndex];
                // The slot slides to beside the chosen row over 300 ms.
                freeSlot.start(39, yPositions[newIndex] - rowSpacing, 300L);
                if(inTutorial)
                {
                    findFirstFreeSlot();
                }
                // The difficulty table gives the time allowed. In the tutorial it is fixed per row at
                // 2000, 1750 or 1500 ms.
                long duration = researchTable[newIndex][game.difficultyIndex];
                if(inTutorial)
                {
                    if(newIndex == 0)
                    {
                        duration = 2000L;
                    } else if(newIndex == 1)
                    {
                        duration = 1750L;
                    } else
                    {
                        duration = 1500L;
                    }
                }
                // startOffset and duration hold the start and end times on the game clock.
                cards[newIndex].startOffset = currentTime;
                cards[newIndex].duration = currentTime + duration;
            } else
            {
                int frameIds[] = new int[3];
                frameIds[0] = 3;
                frameIds[1] = 4;
                frameIds[2] = 5;
                // An empty pick shows a message from a random speaker among frames 3 to 5, and
                // update clears it through whiteboardMessageShown.
                whiteboardMessageShown = true;
                showMessage(GameCanvas.strings[58], frameIds[Math.abs(random.nextInt()) % 3], 1, false);
            }
            break;

        case 11:
            if(key == 8 || key == 53)
            {
                handleMenuAction(currentItem, newIndex);
                break;
            }
            if(key == 2 || key == 52)
            {
                int prevIndex;
                for(prevIndex = newIndex - 1; prevIndex >= 0 && currentItem.items[prevIndex].disabled; prevIndex--);
                if(prevIndex >= 0)
                {
                    newIndex = prevIndex;
                    if(prevIndex > 0)
                    {
                        currentItem.body = GameCanvas.strings[65 + newIndex - 1];
                    } else
                    {
                        currentItem.body = GameCanvas.strings[65 + game.difficultyIndex];
                    }
                    scrollTarget = newIndex * (screenWidth >> 1);
                }
                break;
            }
            if(key == 5 || key == 54)
            {
                int nextItemIndex;
                for(nextItemIndex = newIndex + 1; nextItemIndex < currentItem.items.length && currentItem.items[nextItemIndex].disabled; nextItemIndex++);
                if(nextItemIndex < currentItem.items.length)
                {
                    newIndex = nextItemIndex;
                    if(nextItemIndex > 0)
                    {
                        currentItem.body = GameCanvas.strings[65 + newIndex - 1];
                    } else
                    {
                        currentItem.body = GameCanvas.strings[65 + game.difficultyIndex];
                    }
                    scrollTarget = newIndex * (screenWidth >> 1);
                }
                break;
            }
            break;

        default:
            break;
        }
        if(currentItem != null)
        {
            currentItem.selected = newIndex;
        }
    }


	/**
	 * Handles a pointer event at the given position.
	 * eventType: 0 = pressed, 1 = dragged, 2 = released.
	 */
	public final void handlePointer(int sourceX, int sourceY, int eventType) {
		// Touches are ignored while any panel is still visible.
		if (panelsShown) {
			if (this.leftPanel.visible || this.rightPanel.visible || this.topPanel.visible) return;
		}

		// The main menu ignores touches until introState returns to STATE_INIT.
		if (this.currentItem.equals(this.mainMenu) && this.introState != STATE_INIT) {
			return;
		}

		if (eventType == 0) {
			// Presses below contentHeight land on the soft-key bar. Both corners use frameWidths[0]
			// as their width. In the tutorial they become key codes -6 and -7; elsewhere they become
			// commands -1 and -2.
			if (sourceY > this.contentHeight) {
				if (sourceX > this.screenWidth - this.game.softKeys.frameWidths[0]) {
					if (this.currentItem.rightIcon != -1) {
						if (this.inTutorial) {
							onKey(-6);
						} else {
							handleMenuAction(this.currentItem, -1);
						}
					}

					return;
				}

				if (sourceX < this.game.softKeys.frameWidths[0]) {
					if (this.currentItem.leftIcon != -1) {
						if (this.inTutorial) {
							onKey(-7);
						} else {
							handleMenuAction(this.currentItem, -2);
						}
					}

					return;
				}
			}
		}

		if (this.animating) {
			return;
		} else {
			if (panelsShown) {
				if (this.currentItem.type == 9 || this.currentItem.type == 7 || this.currentItem.type == 8) {
					// In the tutorial a press inside the message box acts as fire.
					if (this.inTutorial && eventType == 0 && sourceX >= this.textX && sourceX <= this.textX + this.textWidth && sourceY >= this.textY && sourceY <= this.textY + this.boxHeight) {
						onKey(8);
						return;
					}

					// A release on a panel switches views, except that in the tutorial the side
					// panels only start the close and the top one sends the up key. A release
					// elsewhere closes the panels.
					if (eventType == 2) {
						// Marker hit tests use width as the horizontal extent and height as the
						// vertical extent.
						if (sourceX >= this.leftPanel.x && sourceX <= this.leftPanel.x + this.leftPanel.width && sourceY >= this.leftPanel.y && sourceY <= this.leftPanel.y + this.leftPanel.height) {
							this.panelPickTime = this.currentTime;
							if (!this.inTutorial) handleMenuAction(this.currentItem, -7);
							return;
						}

						if (sourceX >= this.rightPanel.x && sourceX <= this.rightPanel.x + this.rightPanel.width && sourceY >= this.rightPanel.y && sourceY <= this.rightPanel.y + this.rightPanel.height) {
							this.panelPickTime = this.currentTime;
							if (!this.inTutorial) handleMenuAction(this.currentItem, -8);
							return;
						}

						if (sourceX >= this.topPanel.x && sourceX <= this.topPanel.x + this.topPanel.width && sourceY >= this.topPanel.y && sourceY <= this.topPanel.y + this.topPanel.height) {
							this.panelPickTime = this.currentTime;
							if (this.inTutorial) onKey(1);
							else handleMenuAction(this.currentItem, -9);
							return;
						}

						if (!this.inTutorial) {
							slideOutPanels();
						}
					}

					return;
				}
			}

			int index = 0;
			int selected = this.currentItem.selected;
			switch(this.currentItem.type) {
				case 0:
					if (this.currentItem.itemCount > 0) {
						for(index = 0; index < this.currentItem.items.length; ++index) {
							if (!this.currentItem.items[index].disabled) {
								int itemX = this.currentItem.items[index].x;
								int itemWidth = this.currentItem.items[index].width;
								int itemY = this.currentItem.items[index].y;
								int itemHeight = this.currentItem.items[index].height;
								// Option rows are widened by 240 pixels so a touch on the checkbox
								// side still hits them.
								if ((this.currentItem.equals(this.optionsMenu) || this.currentItem.equals(this.pauseOptionsMenu))) {
									itemWidth += 240;
								}

								if (sourceX >= itemX && sourceX <= itemX + itemWidth && sourceY >= itemY && sourceY <= itemY + itemHeight) {
									selected = index;
									// Press and drag only highlight a row; release activates it.
									if (eventType == 2) {
										this.currentItem.selected = selected;
										handleMenuAction(this.currentItem, selected);
										return;
									}
									break;
								}
							}
						}
					}

					if (eventType == 2) {
						selected = -1;
					}
					break;
				case 1:
				case 2:
				case 5:
					if (eventType == 0) {
						// dragStartScroll holds the scroll position in pixels when the press starts.
						// scrollPixelOffset is zero or negative, so the position is scrollLine * lineHeight
						// - scrollPixelOffset.
						this.dragStartScroll = this.scrollLine * this.bodyFont.lineHeight - this.scrollPixelOffset;
					} else if (eventType == 1) {
						if (this.currentItem.body.trim().length() > 0 && this.maxScrollLine >= 0) {
							int dragOffset = this.game.pointerY - this.game.pressY;
							// Example: lineHeight 12 and dragStartScroll - drag = 35 give scrollLine 2 and
							// scrollPixelOffset -11, which is 2*12 + 11 = 35 px. Java division truncates
							// toward zero, so a negative total such as -5 gives page 0 and
							// scrollPixelOffset 5, and the next check resets that to the top.
							this.scrollLine = (this.dragStartScroll - dragOffset) / this.bodyFont.lineHeight;
							this.scrollPixelOffset = (this.dragStartScroll - dragOffset) % this.bodyFont.lineHeight * -1;
							// The scroll is clamped at the last page, lineCount - visibleLines, and the
							// sub-line offset is dropped there.
							if (this.scrollLine >= this.lineCount - this.visibleLines) {
								this.scrollLine = this.lineCount - this.visibleLines;
								this.scrollPixelOffset = 0;
							} else if (this.scrollLine * this.bodyFont.lineHeight - this.scrollPixelOffset <= 0) {
								this.scrollLine = 0;
								this.scrollPixelOffset = 0;
							}
						}
					} else if (eventType == 2) {
						this.dragStartScroll = this.scrollLine * this.bodyFont.lineHeight - this.scrollPixelOffset;
					}
					break;
				case 4:
				case 10:
					// A press in the caption row pages left or right by the screen half touched.
					if (eventType == 0) {
						this.dragStartScroll = this.scrollLine * this.bodyFont.lineHeight - this.scrollPixelOffset;
						if (this.game.pointerY > this.titleBarHeight && this.game.pointerY < this.titleBarHeight + this.menuFont.lineHeight * 2) {
							if (this.game.pointerX < this.screenWidth >> 1) {
								onKey(2);
							} else {
								onKey(5);
							}
							return;
						}
					} else if (eventType == 1) {
						if (this.currentItem.body.trim().length() > 0 && this.maxScrollLine >= 0) {
							int drag = this.game.pointerY - this.game.pressY;
							this.scrollLine = (this.dragStartScroll - drag) / this.bodyFont.lineHeight;
							this.scrollPixelOffset = (this.dragStartScroll - drag) % this.bodyFont.lineHeight * -1;
							if (this.scrollLine >= this.lineCount - this.visibleLines) {
								this.scrollLine = this.lineCount - this.visibleLines;
								this.scrollPixelOffset = 0;
							} else if (this.scrollLine * this.bodyFont.lineHeight - this.scrollPixelOffset < 0) {
								this.scrollLine = 0;
								this.scrollPixelOffset = 0;
							}
						}
					} else if (eventType == 2) {
						this.dragStartScroll = this.scrollLine * this.bodyFont.lineHeight - this.scrollPixelOffset;
					}
					break;
				case 6:
					if (eventType == 0 && sourceX >= this.textX && sourceX <= this.textX + this.textWidth && sourceY >= this.textY && sourceY <= this.textY + this.boxHeight) {
						onKey(8);
					}
					break;
				case 7:
					if (this.inTutorial) {
						if (eventType == 2 && sourceX >= this.textX && sourceX <= this.textX + this.textWidth && sourceY >= this.textY && sourceY <= this.textY + this.boxHeight) {
							onKey(8);
							return;
						}

						// In the tutorial, board touches are ignored until the script step scriptLine reaches 14.
						if (this.scriptLine != 14) {
							return;
						}
					}

					// Touches on the open popup toggle the piece under the finger on release.
					if (this.cellPopupOpen && this.selectedCell != null && sourceX >= this.selectedCell.x && sourceX <= this.selectedCell.x + this.selectedCell.width && sourceY >= this.selectedCell.y && sourceY <= this.selectedCell.y + this.selectedCell.height) {
						for(index = 0; index < this.selectedCell.checkpoints.length; ++index) {
							Checkpoint checkbox = this.selectedCell.checkpoints[index];
							if (sourceX >= checkbox.x - (checkbox.width >> 1) && sourceX <= checkbox.x + (checkbox.width >> 1) && sourceY >= checkbox.y - (checkbox.height >> 1) && sourceY <= checkbox.y + (checkbox.height >> 1)) {
								if (eventType == 2) {
									this.game.playSound(1);
									checkbox.enabled = !checkbox.enabled;
									this.cells[this.selectedCell.index].checkpoints[index].enabled = checkbox.enabled;
								}
							}
						}
						break;
					}

					boolean hitCard = false;

					// Only the first three cards, the ones on screen, can be touched.
					for(index = 0; index < this.activeCards.size() && index < 3; ++index) {
						Tracker card = (Tracker)this.activeCards.elementAt(index);
						if (sourceX >= card.column && sourceX <= card.column + card.slot && sourceY >= card.row && sourceY <= card.row + card.count) {
							hitCard = true;
							if (!this.cardsMoving) {
								this.selectedCard = index;
							}

							if (eventType == 0 || this.dragStartY == -1) {
								// dragStartY holds a y coordinate. pressedCard records the slot that was
								// pressed, so a release can later be recognised as a tap.
								this.dragStartY = sourceY;
								this.pressedCard = this.selectedCard;
							} else if (eventType == 1 && this.activeCards.size() > 3 && Math.abs(this.dragStartY - sourceY) > 6) {
								if (this.selectedCard >= 0) {
									((Tracker)this.activeCards.elementAt(this.selectedCard)).timer.active = false;
								}

								this.selectedCard = -1;
								if (!this.cardsMoving) {
									this.layoutCards(this.dragStartY - sourceY < 0 ? 0 : 1);
								}

								this.dragStartY = sourceY;
							}

							if (this.selectedCell != null) {
								this.closeCellPopup();
							}
							break;
						}
					}

					if (!hitCard) {
						this.selectedCard = -1;
						this.dragStartY = -1;
					}

					if (eventType == 2) {
						// A release on the card that was pressed, within 500 ms, counts as a tap
						// and acts as fire.
						if (this.selectedCard >= 0 && this.selectedCard == this.pressedCard && System.currentTimeMillis() - this.game.lastPointerTime <= 500L) {
							onKey(8);
						}

						this.selectedCard = -1;
					}

					// A release on a cell opens its popup; a release inside the content area but
					// away from the popup and cards closes it.
					if (!this.cellPopupOpen || this.selectedCell == null || hitCard || eventType != 0 && eventType != 2) {
						for(index = 0; index < this.boardColumns * this.boardRows; ++index) {
							if (sourceX >= this.cells[index].x && sourceX <= this.cells[index].x + this.cells[index].width && sourceY >= this.cells[index].y && sourceY <= this.cells[index].y + this.cells[index].height) {
								selected = index;
								if (eventType == 2) {
									this.game.playSound(1);
									this.openCellPopup(selected);
								}
								break;
							}
						}

						if (this.selectedCell == null && eventType == 2) {
							selected = -1;
						}
					} else if (sourceY < this.contentHeight) {
						this.closeCellPopup();
					}
					break;
				case 8:
					if (this.inTutorial && eventType == 0 && sourceX >= this.textX && sourceX <= this.textX + this.textWidth && sourceY >= this.textY && sourceY <= this.textY + this.boxHeight) {
						onKey(8);
					}

					// Dragging scrolls the list from where the press began. The clamp stops the
					// end of the content from rising above contentHeight.
					if (eventType == 0) {
						this.dragStartScroll = this.scrollY;
					} else if (eventType == 1 || eventType == 2) {
						int dragY = this.game.lastY - this.game.pressY;
						this.scrollY = this.dragStartScroll + dragY;
						this.scrollY = Math.min(this.scrollY, 0);
						int fullHeight;
						// The header image plus one tile row per two entries sets the height.
						// Example: a 100 px image, 7 entries and 40 px tiles give 100 + 3*40 =
						// 220. scrollY stays at 0 or below and, only when the content is taller
						// than the screen, is clamped where the content's end meets the screen's.
						if ((fullHeight = this.currentItem.image.getHeight() + (this.entries.size() >> 1) * this.tileImages[0].getHeight()) > this.contentHeight) {
							this.scrollY = Math.max(this.scrollY, this.contentHeight - fullHeight);
						}
					}

					selected = -1;

					for(index = 0; index < this.entries.size(); ++index) {
						Tracker entry = (Tracker)this.entries.elementAt(index);
						if (sourceX >= entry.column && sourceX <= entry.column + entry.slot && sourceY >= entry.row && sourceY <= entry.row + entry.count) {
							selected = index;
							int slopX = Math.abs(this.game.lastX - this.game.pressX);
							int slopY = Math.abs(this.game.lastY - this.game.pressY);
							// A release with less than 10 pixels of movement on an entry acts as
							// fire on it.
							if (eventType == 2 && slopX + slopY < 10) {
								this.currentItem.selected = selected;
								onKey(8);
							}
							break;
						}
					}
					break;
				case 9:
					if (this.inTutorial && eventType == 0 && sourceX >= this.textX && sourceX <= this.textX + this.textWidth && sourceY >= this.textY && sourceY <= this.textY + this.boxHeight) {
						onKey(8);
					}

					if (eventType == 0 || eventType == 1) {
						if (sourceX > 37 && sourceY > 130) {
							// Rows are 2.5 bar heights tall from y 130. For example, a 10-pixel
							// bar gives 25-pixel rows, so y 180 is row 2.
							selected = (sourceY - 130) / ((this.whiteboardBarSprite.getHeight(0, 0) << 1) + (this.whiteboardBarSprite.getHeight(0, 0) >> 1));
							// In the tutorial, a row can only be highlighted when actionType is 0 and the
							// row is below 3. Otherwise the value 5 maps to -1.
							if (this.inTutorial && (this.actionType != 0 || selected >= 3)) {
								if (eventType == 0 && sourceX >= this.textX && sourceX <= this.textX + this.textWidth && sourceY >= this.textY && sourceY <= this.textY + this.boxHeight) {
									onKey(8);
								}

								selected = 5;
							}

							if (selected >= 5) {
								selected = -1;
							}
						}
					} else if (eventType == 2 && sourceX > 37 && sourceY > 130) {
						// On release, selected still holds the row highlighted by the press, read
						// from currentItem at the start of this call.
						if (selected >= 0 && selected < 5) {
							if (!this.inTutorial || this.actionType != 0) {
								// Outside that tutorial case, a row is activated only while its
								// listSlots entry is -1.
								if (this.listSlots[selected] == -1) {
									onKey(8);
								}
							} else if (selected < 3) {
								onKey(8);
							}
						}

						selected = -1;
					}
					break;
				case 11:
					// Taps left or right of the slot page the strip, and a tap on the slot itself
					// acts as fire.
					if (eventType == 2 && this.game.pointerY > this.titleBarHeight && this.game.pointerY < this.contentHeight) {
						if (this.game.pointerX < (this.screenWidth >> 1) - (this.fileSprite.frameWidths[0] >> 1) - 5) {
							onKey(2);
							return;
						}

						if (this.game.pointerX > (this.screenWidth >> 1) + (this.fileSprite.frameWidths[0] >> 1) + 5) {
							onKey(5);
							return;
						}

						if (this.game.pointerY > this.titleBarHeight + this.menuFont.lineHeight && this.game.pointerY < this.titleBarHeight + this.menuFont.lineHeight + this.fileSprite.frameHeights[0]) {
							onKey(8);
							return;
						}
					}
					break;
				case 12:
					if (this.inTutorial && eventType == 0 && sourceX >= this.textX && sourceX <= this.textX + this.textWidth && sourceY >= this.textY && sourceY <= this.textY + this.boxHeight) {
						onKey(8);
					}
			}

			if (this.currentItem != null) {
				this.currentItem.selected = selected;
			}

		}
	}



	/**
	 * keyCode is either an entry index (0 or more) or a command: -1 back, -2 left soft key, -3 key
	 * 997, -4 fire on a text page, -5 and -6 left and right, -7 to -9 view switches. Commands a
	 * branch does not return from fall through to the shared tail at the end.
	 */
	private void handleMenuAction(final MenuItem item, int keyCode) {
		try {
			// soft keys -9..-7 switch between the three in-game views
			if (keyCode >= -9 && keyCode <= -7) {
				MenuItem nextItem;
				switch (keyCode) {
					case -9:
						selectedCard = -1;
						nextItem = xrayScreen;
						break;
					case -7:
						nextItem = whiteboardScreen;
						break;
					default:
						nextItem = chartScreen;
						break;
				}
				// The view being left is popped before the new one is shown, so the history under
				// the views does not grow.
				if (!nextItem.equals(item)) {
					popStateAndRestore();
					showMenu(nextItem);
					resetTimer();
				}
				return;
			}
			if (item.equals(mainMenu)) {
				int keyIndex = 0;
				int keyHint = 0;
				int keyPass = 0;
				int keyDown = 0;
				int keyStar = 0;
				int keyPound = 0;

				keyIndex = 6;
				if (!buyMoreOnMenu) keyIndex--;
				// Keys are ignored until introState is back at STATE_INIT.
				if (introState != STATE_INIT) return;
				// Back, key 997 or the last entry open the exit prompt.
				if (keyCode == -1 || keyCode == -3 || keyCode == keyIndex) {
					showMenu(exitItem);
					return;
				}
				if (keyCode == 0) {
					game.playSound(1);
					// With the tutorial option off, the play menu starts at continue or at the
					// current difficulty, and resetState starts the intro animation; update shows
					// the play menu when it ends.
					if (!game.tutorialOnPlay) {
						inTutorial = false;
						if (game.caseSaved) {
							playMenu.selected = 0;
						} else {
							// playMenu entry n stands for difficulty n - 1. Entry 0 continues the
							// current difficulty, which is why the newGameConfirm confirm subtracts one.
							playMenu.selected = game.difficultyIndex + 1;
						}
						resetState();
					} else if (game.caseSaved) {
						showMenu(newGameConfirm);
					} else {
						inTutorial = true;
						scriptLine = 0;
						tutorialResultCount = 0;
						promptState = 0;
						solveDeadline = -1L;
						startLevel(4, true);
						showMenu(introScreen);
						parseKeyPair();
					}
				} else if (keyCode == 1) {
					game.playSound(1);
					showMenu(bestTimesMenu);
				} else if (keyCode == 2) {
					game.playSound(1);
					showMenu(optionsMenu);
				} else if (keyCode == 3) {
					game.playSound(1);
					showMenu(helpPage1);
				} else if (keyCode == 4) {
					game.playSound(1);
					showMenu(aboutMenu);
				} else if (keyCode == 5) {
					game.stopSounds();
					showMenu(tMenuSGame);
				}
			} else if (item.equals(bestTimesMenu)) {
				// Left and right page through the four difficulties, wrapping at both ends.
				if (keyCode == -5 || keyCode == -6) {
					if (keyCode == -5) {
						if (--item.selected < 0) {
							item.selected = 3;
						}
					} else if (keyCode == -6 && ++item.selected >= 4) {
						item.selected = 0;
					}

					item.caption = GameCanvas.strings[61 + item.selected];
					item.body = item.labels[item.selected];
				}
			} else if (item.equals(playMenu)) {
				if (keyCode == 0) {
					game.playSound(1);
					// Continue loads the saved case, cuts the history back to the main menu and
					// opens the whiteboard.
					startLevel(game.difficultyIndex, false);
					goToState(mainMenu);
					showMenu(whiteboardScreen);
				} else if (demoMode && keyCode > 1) {
					game.stopSounds();
					showStartMenu(true);
				} else if (keyCode >= 1 && keyCode < 5 && keyCode - 1 <= game.unlockedDifficulty) {
					game.playSound(1);
					if (!game.caseSaved) {
						game.caseSaved = true;
						game.difficultyIndex = keyCode - 1;
						startLevel(game.difficultyIndex, true);
						showMenu(introScreen);
					} else {
						showMenu(newGameConfirm);
					}
				}
			} else {
				if (item.equals(newGameConfirm)) {
					if (keyCode != -1 && keyCode != -3) {
						if (keyCode != -2 && keyCode != -4) {
							return;
						}
						if (game.tutorialOnPlay) {
							inTutorial = true;
							game.caseSaved = false;
							scriptLine = 0;
							tutorialResultCount = 0;
							promptState = 0;
							solveDeadline = -1L;
							game.caseSaved = false;
							game.savePrefs();
							startLevel(4, true);
							showMenu(introScreen);
							parseKeyPair();
							return;
						}
						game.playSound(1);
						game.caseSaved = true;
						game.difficultyIndex = playMenu.selected - 1;
						startLevel(game.difficultyIndex, true);
						showMenu(introScreen);
						return;
					}
					popStateAndRestore();
					return;
				}
				if (item.equals(introScreen)) {
					if (keyCode != -1 && keyCode != -3) {
						if (keyCode != -2 && keyCode != -4) {
							return;
						}
						// Leaving the intro clears its message and opens the whiteboard with the
						// history cut back to the main menu.
						revealedChars = -1;
						messageOverflow = false;
						game.playSound(1);
						goToState(mainMenu);
						showMenu(whiteboardScreen);
						// the tutorial script goes on with its whiteboard line
						if (inTutorial) {
							parseKeyPair();
						}
						resetTimer();
						return;
					}
					showMenu(pauseMenu);
					return;
				}
				if (item.equals(whiteboardScreen)) {
					if (keyCode != -1 && keyCode != -3) {
						if (keyCode != -2 && keyCode != -4) {
							if (keyCode == -7) {
								popStateAndRestore();
								showMenu(chartScreen);
								resetTimer();
								return;
							}
							if (keyCode == -8) {
								popStateAndRestore();
								showMenu(xrayScreen);
								resetTimer();
							}
							return;
						}
						// Confirm on an in-game view slides the view panels in; back opens pause.
						slideInPanels();
						return;
					}
					// lastUpdateTime -1 makes the first frame after pause have a delta of 0, so
					// time in the menu is not counted.
					lastUpdateTime = -1L;
					showMenu(pauseMenu);
					return;
				}
				if (item.equals(xrayScreen)) {
					if (keyCode != -1 && keyCode != -3) {
						if (keyCode != -2 && keyCode != -4) {
							if (keyCode == -7) {
								popStateAndRestore();
								showMenu(whiteboardScreen);
								resetTimer();
								refreshScreen();
								return;
							}
							if (keyCode == -8) {
								popStateAndRestore();
								showMenu(chartScreen);
								resetTimer();
								refreshScreen();
							}
							return;
						}
						slideInPanels();
						return;
					}
					lastUpdateTime = -1L;
					showMenu(pauseMenu);
					return;
				}
				if (item.equals(chartScreen)) {
					if (keyCode != -1 && keyCode != -3) {
						if (keyCode != -2 && keyCode != -4) {
							if (keyCode == -7) {
								popStateAndRestore();
								showMenu(xrayScreen);
								resetTimer();
								return;
							}
							if (keyCode == -8) {
								popStateAndRestore();
								showMenu(whiteboardScreen);
								resetTimer();
							}
							return;
						}
						slideInPanels();
						return;
					}
					lastUpdateTime = -1L;
					showMenu(pauseMenu);
					return;
				}
				if (item.equals(pauseMenu)) {
					if (keyCode == -1 || keyCode == -3 || keyCode == 0) {
						// Resuming while animating, or after an automatic pause outside the
						// tutorial, snaps every view to rest and hides the panels before
						// returning.
						if (animating || autoPaused && !inTutorial) {
							autoPaused = false;
							if (previousItem != null) {
								previousItem.scroll = previousItem.initialScroll;
								if (previousItem.image != null) {
									previousItem.image = null;
								}
							}
							chartScreen.scroll = chartScreen.initialScroll;
							whiteboardScreen.scroll = whiteboardScreen.initialScroll;
							xrayScreen.scroll = xrayScreen.initialScroll;
							animating = false;
							panelsShown = false;
							// move the overlay markers off screen
							leftPanel.setPosition(-leftPanel.width - 2, leftPanel.y);
							leftPanel.visible = false;
							topPanel.setPosition(topPanel.x, -topPanel.height - 2);
							topPanel.visible = false;
							rightPanel.setPosition(this.screenWidth + 2, rightPanel.y);
							rightPanel.visible = false;
							// panelPickTime is taken from currentTime before popStateAndRestore runs.
							panelPickTime = currentTime;
							update(currentTime);
						}
						popStateAndRestore();
						if (this.currentItem.equals(chartScreen)) {
							// scroll the two-column list so the selected row stays visible
							int selectedRow = this.currentItem.selected / 2;
							int rowHeight = tileImages[0].getHeight();
							int headerHeight = this.currentItem.image.getHeight();
							int listHeight = (entries.size() >> 1) * rowHeight;
							int visibleRows = (screenHeight - headerHeight) / rowHeight;
							if (listHeight + headerHeight + rowHeight > screenHeight && selectedRow > visibleRows >> 1) {
								scrollY = -((selectedRow - (visibleRows >> 1)) * rowHeight);
								int minScroll = -(listHeight + headerHeight - screenHeight + (rowHeight << 1));
								scrollY = Math.max(scrollY, minScroll);
								return;
							}
							scrollY = 0;
						}
						return;
					}
					if (keyCode == 1) {
						game.playSound(1);
						showMenu(pauseOptionsMenu);
					} else if (keyCode == 2) {
						game.playSound(1);
						showMenu(helpPage1);
					} else if (keyCode == 3) {
						game.playSound(1);
						showMenu(quitCaseConfirm);
					}
				} else {
					if (item.equals(quitCaseConfirm)) {
						if (keyCode != -1 && keyCode != -3) {
							if (keyCode != -2 && keyCode != -4) {
								return;
							}
							// Quitting ends the tutorial and stops sound looping, then endGame
							// saves and clears the case before the main menu returns.
							inTutorial = false;
							game.loopSound = false;
							endGame();
							goToState(mainMenu);
							game.playSound(0);
							return;
						}
						popStateAndRestore();
						return;
					}
					if (item.equals(exitItem)) {
						if (keyCode != -1 && keyCode != -3) {
							if (keyCode != -2 && keyCode != -4) {
								return;
							}
							game.stopSounds();
							// nextState 8 is handed to the canvas to leave the game.
							game.nextState = 8;
							return;
						}
						popStateAndRestore();
						return;
					}
					if (item.equals(tMenuSGame) || item.equals(tMenuStart)) {
						if (keyCode != -1 && keyCode != -3) {
							if (keyCode != -2 && keyCode != -4) {
								return;
							}
							// Confirm opens the buy or demo link, then stops the game loop after
							// short pauses.
							if (!buyMoreOnMenu) {
								return;
							}
							try {
								Thread.sleep(50L);
							} catch (Exception ignored) {}
							String url;
							if (demoMode) {
								url = demoUrl;
							} else {
								url = buyUrl;
							}
							try {
								AppManager.platformRequest(url);
							} catch (Exception ex) {
								new StringBuffer().append("ex:").append(ex);
							}
							try {
								Thread.sleep(500L);
							} catch (Exception ignored) {}
							try {
								Thread.sleep(150L);
							} catch (Exception ignored) {}
							game.running = false;
							return;
						}
						if (quitOnBack) {
							game.stopSounds();
							game.nextState = 8;
							return;
						}
						game.playSound(0);
						popStateAndRestore();
						return;
					}
					if (item.equals(resetItem)) {
						if (keyCode != -1 && keyCode != -3) {
							if (keyCode != -2 && keyCode != -4) {
								return;
							}
							game.playSound(1);
							// After a reset, sound is switched off and its toggle cleared, then
							// the main options are shown again.
							boolean wasSoundEnabled = game.soundEnabled;
							game.resetPrefs();
							game.savePrefs();
							popStateAndRestore();
							game.stopSounds();
							game.soundEnabled = false;
							// Toggle 1 of optionsMenu is the sound entry. It is kept equal to
							// soundEnabled here, in the sound prompt and in the options toggle.
							optionsMenu.items[1].value = 0;
							if (!wasSoundEnabled && game.soundEnabled) {
								game.playSound(0);
							}
							return;
						}
						popStateAndRestore();
						return;
					}
					if (!item.equals(optionsMenu) && !item.equals(pauseOptionsMenu)) {
						if (item.equals(startLanguageMenu)) {
							if (efigsEnabled) {
								if (keyCode == -1) {
									return;
								}
								if (keyCode != -2 && (keyCode < 0 || keyCode >= item.labels.length)) {
									return;
								}
								// The chosen row is turned back into a language through
								// languageIndices, and every menu is rebuilt in that language.
								game.language = game.languageIndices[this.currentItem.selected];
								game.savePrefs();
								game.applyLanguage();
								refreshTexts();
								showMenu(mainMenu);
								showMenu(soundPrompt);
								return;
							}
						} else if (item.equals(languageSelectMenu)) {
							if (efigsEnabled && (keyCode == -2 || keyCode >= 0 && keyCode < item.labels.length)) {
								game.language = game.languageIndices[keyCode == -2 ? item.selected : keyCode];
								game.savePrefs();
								game.applyLanguage();
								startLanguageMenu.label = GameCanvas.strings[29];
								startLanguageMenu.rightIcon = 2;
								refreshTexts();
								// The history is cleared so mainMenu becomes the bottom of the
								// stack. Board entry 5 is the options language entry.
								history.removeAllElements();
								showMenu(mainMenu);
								mainMenu.selected = 2;
								showMenu(optionsMenu);
								optionsMenu.selected = 5;
							}
						} else {
							if (item.equals(soundPrompt)) {
								// Key 997 quits, back turns sound off and confirm turns it on;
								// each choice except 997 then goes to the main menu.
								if (keyCode == -3) {
									game.running = false;
									return;
								}
								if (keyCode == -1) {
									game.soundEnabled = false;
									optionsMenu.items[1].value = 0;
									showMenu(mainMenu);
									return;
								}
								if (keyCode != -2 && keyCode != -4) {
									return;
								}
								game.soundEnabled = true;
								optionsMenu.items[1].value = 1;
								game.playSound(0);
								showMenu(mainMenu);
								return;
							}
							if (!item.equals(aboutMenu)) {
								// the help pages cycle left and right
								if (item.equals(helpPage1)) {
									if (keyCode == -5) {
										popStateAndRestore();
										showMenu(helpPage5);
									} else if (keyCode == -6) {
										popStateAndRestore();
										showMenu(helpPage2);
									}
								} else if (item.equals(helpPage2)) {
									if (keyCode == -5) {
										popStateAndRestore();
										showMenu(helpPage1);
									} else if (keyCode == -6) {
										popStateAndRestore();
										showMenu(helpPage3);
									}
								} else if (item.equals(helpPage3)) {
									if (keyCode == -5) {
										popStateAndRestore();
										showMenu(helpPage2);
									} else if (keyCode == -6) {
										popStateAndRestore();
										showMenu(helpPage4);
									}
								} else if (item.equals(helpPage4)) {
									if (keyCode == -5) {
										popStateAndRestore();
										showMenu(helpPage3);
									} else if (keyCode == -6) {
										popStateAndRestore();
										showMenu(helpPage5);
									}
								} else if (item.equals(helpPage5)) {
									if (keyCode == -5) {
										popStateAndRestore();
										showMenu(helpPage4);
									} else if (keyCode == -6) {
										popStateAndRestore();
										showMenu(helpPage1);
									}
								} else {
									if (item.equals(replayScreen)) {
										if (keyCode != -1 && keyCode != -3) {
											if (keyCode != -2 && keyCode != -4) {
												return;
											}
											// storyId moves from 91 plus the digit to 103 plus the
											// digit, the same change update makes when the replay
											// ends on its own.
											storyId -= 91;
											storyId += 103;
											storyPos = 0;
											applyToken(storyId, argIndices, 0);
											showMenu(outroScreen);
											return;
										}
										showMenu(pauseMenu);
										return;
									}
									if (item.equals(outroScreen)) {
										if (keyCode != -1 && keyCode != -3) {
											if (keyCode != -2 && keyCode != -4) {
												return;
											}
											showMenu(resultsScreen);
											return;
										}
										showMenu(pauseMenu);
										return;
									}
									if (item.equals(resultsScreen)) {
										if (keyCode == -1) {
											return;
										}
										if (keyCode != -2 && keyCode != -4 && keyCode != -3) {
											return;
										}
										game.loopSound = false;
										goToState(mainMenu);
										showMenu(playMenu);
										game.playSound(0);
										return;
									}
								}
							}
						}
					} else {
						// Back saves the settings first; the shared tail below then pops the
						// options menu.
						if (keyCode == -1 || keyCode == -3) {
							game.savePrefs();
						}
						if (keyCode == 0) {
							game.playSound(1);
							game.tutorialOnPlay = !game.tutorialOnPlay;
							// Each toggle flips one setting and writes 1 or 0 into the entry,
							// matching what showItem writes when the menu opens.
							item.items[keyCode].value = game.tutorialOnPlay ? 1 : 0;
						}
						if (keyCode == 1) {
							game.soundEnabled = !game.soundEnabled;
							item.items[keyCode].value = game.soundEnabled ? 1 : 0;
							if (game.soundEnabled) {
								if (game.loopSound) {
									game.playSound(1);
								} else {
									game.playSound(0);
								}
							} else {
								game.stopSounds();
							}
							game.pauseUntil = System.currentTimeMillis() + 500L;
						} else if (keyCode == 2) {
							game.vibrationEnabled = !game.vibrationEnabled;
							item.items[keyCode].value = game.vibrationEnabled ? 1 : 0;
							game.playEffect(400);
						} else if (keyCode == 3) {
							game.autoAddClues = !game.autoAddClues;
							item.items[keyCode].value = game.autoAddClues ? 1 : 0;
						} else if (keyCode == 4) {
							game.showHints = !game.showHints;
							item.items[keyCode].value = game.showHints ? 1 : 0;
						} else if (keyCode == 5) {
							if (efigsEnabled) {
								game.playSound(1);
								showMenu(languageSelectMenu);
							}
						} else if (keyCode == 6) {
							game.playSound(1);
							showMenu(resetItem);
						}
					}
				}
			}
			// Shared tail: back pops the item, and fire on an item whose right soft-key icon is 2
			// is sent again as -3.
			if (keyCode == -1 || keyCode == -3) {
				popStateAndRestore();
				return;
			}
			if (keyCode == -2 && this.currentItem.leftIcon != -1) {
				return;
			}
			if (keyCode == -4 && this.currentItem.rightIcon == 2) {
				handleMenuAction(item, -3);
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private void layoutText(BitmapFont font, String textToLayout, int maxHeight) {
		// maxScrollLine stays -1 when the text fits. Otherwise it is the number of lines the text can
		// scroll.
		maxScrollLine = -1;
		// visibleLines is how many lines fit in maxHeight. lineCount rounds the text height up to whole
		// lines. Example: lineHeight 12, maxHeight 100 and text height 110 give 8 visible lines and
		// lineCount 10. That triggers the scroll-bar case: 86 / 12 = 7 visible lines and maxScrollLine =
		// 3.
		visibleLines = maxHeight / font.lineHeight;
		int textHeight = font.textHeight(textToLayout.toCharArray());
		lineCount = textHeight / font.lineHeight;
		if (textHeight % font.lineHeight != 0) {
			lineCount++;
		}
		// too long: leave room for the scroll bar
		if (lineCount > visibleLines) {
			visibleLines = (maxHeight - 14) / font.lineHeight;
			maxScrollLine = lineCount - visibleLines;
		}
	}

	private void drawScrollableText(Graphics g, BitmapFont font, String text, int x, int y, int w, int h, int linesVisible, int totalLines, int scrollpos, int pixelOffset, int anchor) {
		int tracky = y + 2;
		int trackx = x + w - 4 - 4;
		int trackh = h - 4;
		int thumby = trackh * scrollpos / totalLines;
		int thumbh = Math.max(trackh * linesVisible / totalLines, 1);
		g.setColor(0x0);
		g.fillRect(trackx, tracky, 4, trackh);
		g.setColor(0xffffff);
		g.fillRect(trackx, tracky + thumby, 4, thumbh + 1);
		g.setColor(0xffffff);
		g.drawRect(trackx, tracky, 4, trackh);
		// The text is clipped to the visible lines and moved up by whole lines, plus the pixel
		// offset from dragging.
		g.setClip(0, y + 2, screenWidth, linesVisible * font.lineHeight);
		font.clipToGraphics = true;
		font.drawString(g, text, x + 2, y + 2 - font.lineHeight * scrollpos + pixelOffset, anchor);
		font.clipToGraphics = false;
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// Draws a nine-piece frame: pieces 0-8 row by row, 4 being the tiled centre.
	private static void drawFrame(Graphics g, SoftKeys frame, int x, int y, int width, int height, boolean drawBorder) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int halfEdge = frame.frameHeights[0] >> 1;
		int cornerWidth = frame.frameWidths[0];
		// Without a border the frame is pulled in by half an edge on every side, so it fits inside
		// the given rectangle.
		if (!drawBorder) {
			x += halfEdge;
			width -= halfEdge << 1;
			y += halfEdge;
			height -= halfEdge << 1;
		}

		// The centre is tiled only when piece 4 has non-zero offsets in both directions.
		if (frame.offsetsX[4] != 0 && frame.offsetsY[4] != 0) {
			g.setClip(x, y, width, height);

			for (int row = y; row < y + height; row += frame.frameHeights[0]) {
				for (int col = x; col < x + width; col += frame.frameWidths[0]) {
					frame.draw(g, col, row, 4, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		int col = x;
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		// The top and bottom edges are tiled across the width and the side edges down the height,
		// each clipped so tiles do not run past the corners.
		g.clipRect(x, y - halfEdge, width, height + (halfEdge << 1));
		for (; col < x + width; col += cornerWidth) {
			frame.draw(g, col, y, 1, Graphics.BOTTOM | Graphics.LEFT);
			frame.draw(g, col, y + height, 7, Graphics.TOP | Graphics.LEFT);
		}

		int row = y;
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.clipRect(x - halfEdge, y, width + (halfEdge << 1), height);
		for (; row < y + height; row += cornerWidth) {
			frame.draw(g, x, row, 3, Graphics.TOP | Graphics.RIGHT);
			frame.draw(g, x + width, row, 5, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
		// Corners are drawn last, each anchored outward from a point half an edge inside the
		// frame.
		frame.draw(g, x + halfEdge, y + halfEdge, 0, Graphics.BOTTOM | Graphics.RIGHT);
		frame.draw(g, x + width - halfEdge, y + halfEdge, 2, Graphics.BOTTOM | Graphics.LEFT);
		frame.draw(g, x + halfEdge, y + height - halfEdge, 6, Graphics.TOP | Graphics.RIGHT);
		frame.draw(g, x + width - halfEdge, y + height - halfEdge, 8, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawTiledImage(Graphics graphics, int x, int y, int width, int height) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();

		int imageWidth = tileImage.getWidth();
		int imageHeight = tileImage.getHeight();

		graphics.setClip(x, y, width, height);

		// Tiling runs one tile past the end in each direction and is clipped to the rectangle, so
		// a partial last tile is still covered.
		for (int i = y; i <= y + height; i += imageHeight) {
			for (int j = x; j <= x + width; j += imageWidth) {
				graphics.drawImage(tileImage, j, i, Graphics.TOP | Graphics.LEFT);
			}
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}



    private void drawLabel(Graphics graphics, String label, int originX, int originY, int minWidth, boolean filled, int align) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();

        // The first letter goes centred into highlight frame 0 and the rest follows on the tiled
        // middle frame. For example, text 40 wide with a 14-pixel frame gives a box 56 wide, or
        // minWidth when that is larger.
        String first = label.substring(0, 1);
        String rest  = label.substring(1);
        int h        = highlightSprite.frameHeights[0];
        int iconW    = highlightSprite.frameWidths[0];
        int textW    = menuFont.stringWidth(rest) + iconW + 2;
        int w        = Math.max(textW, minWidth);

        // align takes Graphics anchors. Without HCENTER or RIGHT, and without VCENTER or
        // BOTTOM, the box is placed by its left and top edges.
        if ((align & Graphics.HCENTER) != 0) originX -= w >> 1;
        else if ((align & Graphics.RIGHT) != 0) originX -= w;

        if ((align & Graphics.VCENTER) != 0) originY -= h >> 1;
        else if ((align & Graphics.BOTTOM) != 0) originY -= h;

        // Filled labels get a dark backing 2 pixels wider than the box.
        if (filled) {
            graphics.setColor(0x1E1E1E);
            graphics.fillRect(originX, originY, w + 2, h);
        }

        int lx = originX + iconW;

        // Tile the middle frame across the box, clipped to its bounds
        graphics.setClip(originX, originY, w, h);
        // Tiling also stops once x passes screenWidth, so the middle frame is never drawn beyond
        // that x.
        for (int cx = lx; cx < originX + w && cx <= screenWidth; cx += iconW) {
            highlightSprite.draw(graphics, cx, originY, 1, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(clipX, clipY, clipW, clipH);

        highlightSprite.draw(graphics, originX, originY, 0, Graphics.TOP | Graphics.LEFT);
        menuFont.drawString(graphics, first,
                originX + (iconW >> 1), originY + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
        menuFont.drawString(graphics, rest, lx, originY + (h >> 1), Graphics.VCENTER | Graphics.LEFT);
    }

    /**
     * Puts the main menu back to its idle state, so it accepts keys and draws its resting layout.
     */
    private void resetCounters() {
        introState = STATE_INIT;
        pressNudgeStep = 0;
        menuSlideStep = 0;
        titleSlideStep = 0;
    }

    private void resetState() {
        // STATE_RUN makes the next advanceIntro restart the sequence in STATE_DEMO.
        introState = STATE_RUN;
    }

    // Advances the animation through its timed phases; returns false once it has finished
    private boolean advanceIntro(long timeMillis) {
        // The first call after resetState begins the sequence at step 0 and returns true.
        if (introState == STATE_RUN) {
            introState = STATE_DEMO;
            introStepTime  = timeMillis;
            introStep = 0;
            return true;
        }

        // introStep counts steps across all phases: DEMO takes 3 steps of 200, SCAN 14 steps of
        // 30, and FILL 16 steps of 30, ending at step 33.
        long elapsed = timeMillis - introStepTime;

        switch (introState) {
            case STATE_DEMO:
                if (elapsed >= 200) {
                    introStepTime = timeMillis;
                    introStep++;
                    pressNudgeStep++;
                    // pressNudgeStep is 1 only during the first step, which paintItem uses as a
                    // fixed indent.
                    if (introStep > 2) {
                        pressNudgeStep = 0;
                        introState  = STATE_SCAN;
                    }
                }
                break;

            case STATE_SCAN:
                if (elapsed >= 30) {
                    introStepTime = timeMillis;
                    introStep++;
                    menuSlideStep++;
                    // menuSlideStep reaches 14 and titleSlideStep 16 by the end, the values
                    // paintItem scales the slides by.
                    if (introStep > 16) {
                        introState = STATE_FILL;
                    }
                }
                break;

            case STATE_FILL:
                if (elapsed >= 30) {
                    introStepTime = timeMillis;
                    introStep++;
                    titleSlideStep++;
                    if (introStep > 32) {
                        introState = STATE_INIT;
                        return false;
                    }
                }
                break;
        }
        return true;
    }

    private static String padNumber(int value, int width) {
        String s = Integer.toString(value);
        while (s.length() < width) s = "0" + s;
        return s;
    }

    // Places the popup at a "%1" marker in the text, blanking the marker out
    private void updatePopup(int key, String markedText) {
        // Without a "%1" in the text the marker is removed.
        int pos = markedText != null ? markedText.indexOf('%') : -1;

        if (pos < 0 || pos >= markedText.length() - 1
                || markedText.charAt(pos + 1) != '1') {
            tooltip = null;
            return;
        }

        String before    = markedText.substring(0, pos + 1);
        // The height of the text up to the marker sets the marker's y.
        int    beforeHeight = font.textHeight(before.toCharArray());

        // The position comes from markedText but is written into text, so text must be at least
        // pos + 2 characters long.
        char[] chars = text.toCharArray();
        chars[pos + 1] = ' ';
        chars[pos] = ' ';
        text  = new String(chars);

        int lastPipe = pos;
        // The search runs back to the previous '|' to get the text of the marker's own line, whose
        // width sets the marker's x.
        while (lastPipe > 0 && before.charAt(lastPipe) != '|') {
            lastPipe--;
        }

        String label   = before.substring(lastPipe, before.length() - 1);
        int    labelW  = font.stringWidth(label);

        tooltip = new Checkpoint(key);
        int screenX = textX + labelW - 2 + piecesSprite.frameWidths[0] + 2;
        if (screenX >= 16) {
            tooltip.x = screenX;
        } else {
            tooltip.x = textX + labelW + piecesSprite.frameWidths[0] + 2;
        }
        tooltip.y = textY + beforeHeight - 2;
    }


	// Called only by the quit-game confirm; the caller shows the menu and plays the sound.
	private void endGame()
	{
		// The case is saved before its message and popup state is cleared. lastUpdateTime -1 makes
		// the next frame's delta 0.
		saveProgress();
		revealedChars = -1;
		eventQueue.removeAllElements();
		tooltip = null;
		selectedCell = null;
		cellPopupOpen = false;
		panelsShown = false;
		selectedCard = -1;
		lastUpdateTime = -1L;
	}

	// The run loop repaints every pass.
	private void refreshScreen()
	{
	}
}
