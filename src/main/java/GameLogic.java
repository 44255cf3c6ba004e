import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameLogic implements ScreenCallback
{
	public GameCanvas goisGlobalParent;
	public MenuItem tMenuCurr;
	public MenuItem tMenuTarget;
	public Stack oiStack;
	public String currentText;
	public String recordName;
	public int screenWidth;
	public int contentHeight;
	public int screenHeight;
	public int buttonWidth;
	public int buttonHeight;
	public int levelBarY;
	public int levelNumber;
	public int gap;
	public int cellHeight;
	public int alphaStep;
	public int cellX;
	public int cellY;
	public int rowIndex;
	public int noteIndex;
	public int actionType;
	public int leftSelected;
	public int textArriving;
	public int irMaxLevel;
	public int columns;
	public int maxNotes;
	public int cursorX;
	public int cursorY;
	public int warnCount;
	public int copyProgress;
	public int nextGridExportPiece;
	public int nextGridWritePos;
	public int nextGridImportPiece;
	public int addCharId;
	public int youWinGameId;
	public int endgameCrc;
	public int flashChart;
	public int flightPhase;
	public int scrollTarget;
	public int cursorX2;
	public int cursorY2;
	public int minScore;
	public int maxScore;
	public int leftUpScore;
	public int rightUpScore;
	public int leftDownScore;
	public int kInput;
	public int rightDownScore;
	public int altKeyA;
	public int whiteboardBarHeight;
	public int whiteboardBarWidth;
	public int altKeyB;
	public int altMode;
	public int bonusScore;
	public int bonusAlpha;
	public int bonusPiece;
	public int ekgPhase;
	public int[] argIndices;
	public int[] hintPositions;
	public int[] cellStates;
	public Slot[] slots;
	public int movePieceChunksPerFrame;
	public String caretFont;
	public Tracker[] cards;
	public boolean[] slotFree;
	public boolean[] slotBusy;
	public boolean[] digitUsed;
	public boolean openingScreen;
	public boolean cacheClues;
	public boolean closeWhiteBoard;
	public boolean whiteBoard;
	public boolean chartScreen;
	public boolean detailsComplete;
	public boolean lastButtonSound;
	public boolean continueClosing;
	public boolean detailsSpent;
	public boolean newLeftButton;
	public long backPressPause;
	public long screenOnTime;
	public long answerAt;
	public long elapsedTime;
	public long featureTime;
	public long topScoreX;
	public long bonusForShowClue;
	public long displayCursor;
	public long bestTime;
	public long lastCheatCheckTime;
	public long gridTime;
	public long paintClues;
	public BitmapFont smallFont;
	public BitmapFont saveFont;
	public BitmapFont tmpFont;
	public BitmapFont selFont;
	public BitmapFont mainFont;
	public BitmapFont tmpBigFont;
	public BitmapFont tmpMicroscopeFont;
	public BitmapFont whiteboardFont;
	public BitmapFont ekgFont;
	public MenuItem tMenuMain;
	public MenuItem tMenuSGame;
	public MenuItem tMenuStart;
	public MenuItem tMenuOptions;
	public MenuItem tMenuNotice;
	public MenuItem tMenuHelp2;
	public MenuItem tMenuHelp;
	public MenuItem tMenuExit2;
	public MenuItem tMenuConfig;
	public MenuItem tMenuConfig2;
	public MenuItem tMenuLang;
	public MenuItem tMenuLang2;
	public MenuItem tMenuSaved;
	public MenuItem tMenuCredits2;
	public MenuItem tMenuReset;
	public MenuItem tMenuExit;
	public MenuItem tMenuConfirm;
	public MenuItem tMenuMessage;
	public MenuItem tMenuDifficulty;
	public MenuItem tMenuEasy;
	public MenuItem tMenuHard;
	public MenuItem tMenuRankings;
	public MenuItem tMenuHelp3;
	public MenuItem tMenuDummyItem1;
	public MenuItem tMenuDummyItem5;
	public MenuItem tMenuLicence;
	public MenuItem tMenuStaticStoryText;
	public MenuItem tMenuDynamicStoryText;
	public MenuItem tMenuDummyItem4;
	public MenuItem tMenuDummyItem9;
	public Panel topPanel;
	public Panel middlePanel;
	public Panel bottomPanel;
	public Image teamPinImage;
	public Image bufferImage;
	public Image newImage;
	public Image chartHighlightImage;
	public Image chartRevealImage;
	public Image clockImage;
	public Image ekgLineImage;
	public Image ekgBaseImage;
	public Image chartEdgeImage;
	public Image backgroundImage;
	public Image overlayImage;
	public Image menuHouseImage;
	public Image menuLogoImage;
	public static Image transBoxImage;
	public Image[] chartSquareImages;
	public Image[] xrayTabImages;
	public SoftKeys[] borderSprites;
	public SoftKeys ekgHeartSprite;
	public SoftKeys checkboxSprite;
	public SoftKeys textboxSprite;
	public SoftKeys textboxHouseSprite;
	public SoftKeys menuHighlightSprite;
	public SoftKeys miniscreensSprite;
	public SoftKeys piecesSprite;
	public SoftKeys piecesAltSprite;
	public SoftKeys pieceHighlightSprite;
	public SoftKeys pieceHighlightBarSprite;
	public SoftKeys piecesTransitionSprite;
	public SoftKeys clueIconSprite;
	public SoftKeys arrowSprite;
	public SoftKeys xrayTabArrowSprite;
	public SoftKeys difficultySprite;
	public SoftKeys fileSprite;
	public SoftKeys whiteboardBarSprite;
	public SoftKeys teamSprite;
	public SoftKeys whiteboardStarSprite;
	public SoftKeys chartStarSprite;
	public Random random;
	public Vector[] pieceLists;
	public Vector pendingList;
	public Vector removedList;
	public Vector allMoves;
	public Vector qToSet;
	public Clue[] clues;
	public Clue currentClue;
	public Cell selectedCell;
	public int[][] gridValues;
	public int[][] gridCosts;
	public int[][] gridFlags;
	public static boolean buyLinksEnabled = false;
	public static String buyUrl = null;
	public static boolean tutorialEnabled = false;
	public static boolean demoMode = false;
	public static short unlockedScreenId = -1;
	public static boolean buyMoreOnMenu = false;
	public static String demoUrl = null;
	public static boolean hasSavedGame = false;
	public static boolean featureEnabled = false;
  
	private void readBuyConfig()
	{
		// In demo mode the buy-related statics keep whatever readDemoConfig set: buyMoreOnMenu
		// true and unlockedScreenId 169 when HO-URL is present.
		if (demoMode) return; /* Can't have a buy button if we're playing the demo! */
		
		String tmpBuyButtonPos = null;
		
		tmpBuyButtonPos = AppProperties.getProperty("HO-BuySetup");
		buyUrl = AppProperties.getProperty("HO-URL");
		
		// Both properties are required. If either is missing, buyMoreOnMenu, buyLinksEnabled and
		// unlockedScreenId keep their previous values (false, false and -1 unless set before).
		if (tmpBuyButtonPos != null && buyUrl != null)
		{
			tmpBuyButtonPos = tmpBuyButtonPos.toLowerCase();
			
			// This is a substring test on the lowercased value, so "Menu,Exit" enables both the
			// menu entry and the exit links.
			if (tmpBuyButtonPos.indexOf("menu") >= 0) buyMoreOnMenu = true;
			if (tmpBuyButtonPos.indexOf("exit") >= 0) buyLinksEnabled = true;
			
			unlockedScreenId = 167;
		}
		
		String labelText = null;
		
		labelText= AppProperties.getProperty("HO-Label-en-GB");
		
		// If the en-GB label contains this digit run, the buy entry is kept off the menu even when
		// HO-BuySetup asks for it.
		if (labelText != null && labelText.indexOf("2345678901234567890") != -1)
		{
			buyMoreOnMenu = false;
		}
	}
	
	private void readDemoConfig()
	{
		String tmpDemoFlag = null;
		
		tmpDemoFlag = AppProperties.getProperty("HO-Demo");
		
		// The comparison ignores case. A missing or different value leaves demoMode as it was.
		if (tmpDemoFlag != null && tmpDemoFlag.toLowerCase().equals("true"))
		{
			demoMode = true;
		}
		
		if (demoMode)
		{
			demoUrl = AppProperties.getProperty("HO-URL");
			
			if (demoUrl != null)
			{
				buyMoreOnMenu = true;
				unlockedScreenId = 169;
			}
		}
	}
	
	private void showStartMenu(boolean savedGame)
	{
		// The static flag is set before the menu is shown, so the start menu sees the current
		// saved-game state.
		hasSavedGame = savedGame;
		showMenu(tMenuStart);
	}
	
	/**
	 * The canvas must already have its random source and screen size. They are copied here once
	 * and not refreshed.
	 */
	public GameLogic(GameCanvas canvas)
	{
		goisGlobalParent = canvas;
		
		random = canvas.random;
		screenWidth = canvas.screenWidth;
		screenHeight = canvas.screenHeight;
		
		oiStack = new Stack();
		recordName = "temp";
		levelNumber = 1;
		
		// Order matters. readBuyConfig returns at once in demo mode, so readDemoConfig must run
		// first to set demoMode. Otherwise a demo build would also pick up the buy settings.
		readDemoConfig();          
		readBuyConfig();
		
		new StringBuffer().append("bBuyMoreOnMenu=").append(buyMoreOnMenu);
		new StringBuffer().append("bDemoMode=").append(demoMode);
	}
  
	/**
	 * Load the images.
	 */
	public final void initAssets()
	{
		GameCanvas gameCanvas = goisGlobalParent;
    
		tmpFont = gameCanvas.menuFont;
		saveFont = tmpFont;
		mainFont = new BitmapFont(tmpFont, GameCanvas.loadPalette(7));
		selFont = mainFont;
    
		smallFont = gameCanvas.font;
    
		tmpBigFont = gameCanvas.numberFont;
    
		tmpMicroscopeFont = new BitmapFont(tmpBigFont, GameCanvas.loadPalette(8));
    
		whiteboardFont = gameCanvas.whiteboardFont;
    
		// The level bar starts 3 pixels below one line of the menu font. For example, a 12-pixel
		// font gives y 15.
		levelBarY = tmpFont.height + 3;

		// Fonts are set up before any sprite loads because levelBarY depends on tmpFont. tickIntro
		// is called between batches of loads throughout this method.
		gameCanvas.tickIntro();
    
		piecesSprite = new SoftKeys("pieces");
		piecesAltSprite = new SoftKeys("pieces", 6);
		
		gameCanvas.tickIntro();
    
		pieceHighlightSprite = new SoftKeys("piece_highlights");
		pieceHighlightBarSprite = new SoftKeys("piece_highlights_bar");
		
		gameCanvas.tickIntro();
    
		piecesTransitionSprite = new SoftKeys("pieces_transition");
		transBoxImage = GameCanvas.loadImage("transbox.png");
		clockImage = GameCanvas.loadImage("clock.png");
		
		gameCanvas.tickIntro();
    
		xrayTabImages = new Image[3];

		for (int i = 0; i < 3; i++)
		{
			if ( i == 0 )
			{
				xrayTabImages[0] = GameCanvas.loadImage("xray_tab.png");
			}
			else
			{
				// Tab 0 is the unrecoloured image. Tabs 1 and 2 use palettes 9 and 10.
				xrayTabImages[i] = GameCanvas.loadRecoloredImage("xray_tab.png", GameCanvas.loadPalette(9 + i - 1));
			}
		}
		
		gameCanvas.tickIntro();
    
		ekgLineImage = GameCanvas.loadImage("ekg_line.png");
		ekgBaseImage = GameCanvas.loadImage("ekg_base.png");
		
		gameCanvas.tickIntro();
		
		ekgHeartSprite = new SoftKeys("ekg_heart");
    
		ekgFont = new BitmapFont("font_ekg", 0);
		ekgPhase = 0;
		
		xrayTabArrowSprite = new SoftKeys("xray_tab_arrows");

		gameCanvas.tickIntro();

		borderSprites = new SoftKeys[6];
		for (int i = 0; i < 6; i++)
		{
			borderSprites[i] = new SoftKeys("borders", 0 + i);
		}
    
		chartSquareImages = new Image[4];
		for (int i = 0; i < 4; i++)
		{
			if ( i == 0 )
			{
				chartSquareImages[0] = GameCanvas.loadImage("chart_squares.png");
			}
			else
			{
				// Square 0 is the unrecoloured image. Squares 1 to 3 use palettes 11, 12 and 13.
				chartSquareImages[i] = GameCanvas.loadRecoloredImage("chart_squares.png", GameCanvas.loadPalette(11 + i - 1));
			}
			
			gameCanvas.tickIntro();
		}
		
		chartRevealImage = GameCanvas.loadImage("chart_reveal.png");
		clueIconSprite = new SoftKeys("clue_icons");
		
		gameCanvas.tickIntro();
    
		chartEdgeImage = GameCanvas.loadImage("bg_chartedge.png");
		chartHighlightImage = GameCanvas.loadImage("chart_highlight.png");
		
		gameCanvas.tickIntro();
    
		newImage = GameCanvas.loadImage("new.png");
		
		arrowSprite = new SoftKeys("arrows");   
		
		gameCanvas.tickIntro();
    
		menuHouseImage = GameCanvas.loadImage("menu_house.png");
		menuLogoImage = GameCanvas.loadImage("menu_13.png");            
		
		gameCanvas.tickIntro();        
    
		difficultySprite = new SoftKeys("menu_difficulty");
		fileSprite = new SoftKeys("menu_file");
		
		gameCanvas.tickIntro();
    
		menuHighlightSprite = new SoftKeys("menu_highlight");
		checkboxSprite = new SoftKeys("menu_checkbox");
		// The checkbox's first frame size is used as the spacing value gap.
		gap = checkboxSprite.frameSizes[0];
		
		gameCanvas.tickIntro();
    
		new SoftKeys("whiteboard_cursor");
		whiteboardBarSprite = new SoftKeys("whiteboard_bar");
		
		gameCanvas.tickIntro();
    
		teamSprite = new SoftKeys("team");
		whiteboardStarSprite = new SoftKeys("whiteboard_stars");
		chartStarSprite = new SoftKeys("chart_stars");
		teamPinImage = GameCanvas.loadImage("team_pin.png");
		
		gameCanvas.tickIntro();
    
		whiteboardBarHeight = whiteboardBarSprite.frameHeight(0, 0);
		whiteboardBarWidth = whiteboardBarSprite.frameWidth(0, 0);
		
		/* fixed-point width of one percent of the whiteboard bar */
		movePieceChunksPerFrame = GameCanvas.divFixed(GameCanvas.toFixed8(whiteboardBarWidth), GameCanvas.toFixed8(100));
    
		textboxHouseSprite = new SoftKeys("textbox_house");
		
		gameCanvas.tickIntro();
    
		textboxSprite = new SoftKeys("textbox");
		buttonHeight = gameCanvas.softKeys.frameSizes[0];
		buttonHeight = Math.max(buttonHeight, gameCanvas.softKeys.frameSizes[0] + 4);
		buttonWidth = saveFont.height + 8;
		buttonWidth += 0;

		// These fixed sizes are what contentHeight and the menu label positions use.
		buttonHeight = 41;
		buttonWidth = 89;

		gameCanvas.tickIntro();
      
		// This must follow the final buttonHeight. For example, a 320-pixel screen gives 320 - 41
		// - 2 = 277.
		contentHeight = screenHeight - buttonHeight - 2;
    
		miniscreensSprite = new SoftKeys("miniscreens");
    
		gameCanvas.tickIntro();
		gameCanvas.tickIntro();    
	}
  
	/**
	* Create the menus.
	*/
	public final void initMenus()
	{
		// This must run after initAssets and after the constructor. It uses saveFont, buttonWidth
		// and screenWidth, and the buy and demo flags read from properties.
		hintPositions = new int[3];
		cellStates = new int[5];
		cards = new Tracker[5];
		slotFree = new boolean[3];
		slotBusy = new boolean[5];
		digitUsed = new boolean[10];

		for (int i = 0; i < 9; i++)
		{
			digitUsed[i] = false;
		}
		
		// unlockedScreenId stays -1 unless a buy or demo URL was configured, so the extra entry is
		// added only when there is a screen to point at. It goes before the last entry, giving 7
		// entries instead of 6.
		if (buyMoreOnMenu && unlockedScreenId > 0)
		{
			tMenuMain = new MenuItem(6, new short[] { 22, 23, 25, 33, 34, unlockedScreenId, 39 }, 5, -1, 0);
		}
		else
		{
			tMenuMain = new MenuItem(6, new short[] { 22, 23, 25, 33, 34, 39 }, 5, -1, 0);
		}
    
		// Index 2 is entry 25 in both layouts, because the optional entry is inserted after index
		// 4.
		tMenuMain.selectedIndex = 2;

		goisGlobalParent.tickIntro();

		if (featureEnabled)
		{
			// This array has one slot per enabled language. languageCount must equal the number of
			// true flags in languageEnabled, or the loop overruns the array or leaves trailing
			// zeros. languageEnabled may have at most 5 flags, matching langMap.
			short menuItemOrder[] = new short[ goisGlobalParent.languageCount ];
			short langMap[] = { 1, 2, 3, 5, 4 };
			int outIdx = 0;
      
			// This builds two parallel tables: menu position to label id, and menu position to
			// language index. For example, flags {true, false, true, false, false} give labels {1,
			// 3} and indices {0, 2}.
			for (int inIdx = 0; inIdx < goisGlobalParent.languageEnabled.length; inIdx++)
			{
				if (goisGlobalParent.languageEnabled[inIdx])
				{
					menuItemOrder[outIdx] = langMap[inIdx];
					
					new StringBuffer().append("lang lookup table -> ").append(outIdx).append(" = ").append(inIdx);
					
					goisGlobalParent.languageIndices[outIdx] = inIdx;
					
					outIdx++;
				}
			}
      
			tMenuLang = new MenuItem(6, menuItemOrder, -1, -1, 0);
			
			tMenuLang2 = new MenuItem(29, menuItemOrder, 2, -1, 0);
		}
    
		tMenuOptions = new MenuItem(22, new short[] { 35, 61, 62, 63, 64 }, 2, -1, 11);

		short[] configItems = new short[] { 28, 26, 27, 31, 32, 29, 30 };
		
		tMenuConfig = new MenuItem(25, configItems, 2, -1, 0);	
		// Config entry 2 can only be chosen while auto-scroll is on. The flag is read once here,
		// so later changes to autoScroll do not update it.
		tMenuConfig.items[2].disabled = !goisGlobalParent.autoScroll;
		tMenuConfig.items[5].disabled = true;

		if (!featureEnabled || goisGlobalParent.languageCount == 1)
		{
			tMenuConfig.items[5].disabled = true;
		}
    
		// This is the second config menu, built from the same item ids. It also disables entries 0
		// and 6.
		tMenuConfig2 = new MenuItem(25, configItems, 2, -1, 0);	
		tMenuConfig2.items[2].disabled = !goisGlobalParent.autoScroll;
		tMenuConfig2.items[0].disabled = true;
		tMenuConfig2.items[5].disabled = true;
		tMenuConfig2.items[6].disabled = true;
    
		tMenuHelp2 = new MenuItem(36, new short[] { 35, 25, 33, 38 }, 2, -1, 0);
		
		// In demo mode the start and saved-game menus point at screen 169. The variants differ in
		// the second and fourth arguments depending on whether a buy link exists. Outside demo
		// mode only tMenuSGame is built here, and only when buyMoreOnMenu is set.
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

		tMenuHelp = new MenuItem(23, 6, 2, -1);
		tMenuHelp.visibleLines = 4;
		tMenuHelp.lines = new String[4];
		tMenuHelp.font = saveFont;
    
		tMenuLicence = new MenuItem(59, 6, -1, 0);
		tMenuLicence.visibleLines = 5;

		tMenuExit2 = new MenuItem(26, 53, 1, 0);
		tMenuCredits2 = new MenuItem(39, 47, 1, 0);
		tMenuReset = new MenuItem(38, 48, 1, 0);
		tMenuExit = new MenuItem(30, 50, 1, 0);
		tMenuConfirm = new MenuItem(37, 51, 1, 0);
		tMenuNotice = new MenuItem(21, 52, 1, 0);
		tMenuMessage = new MenuItem(34, 54, 2, -1);
		tMenuDifficulty = new MenuItem(33, 166, 2, -1);
		tMenuDifficulty.visibleLines = 10;
		tMenuDifficulty.font = saveFont;
		// Labels are centred horizontally. Their y is buttonWidth plus one font line: with
		// buttonWidth 89 and a 12-pixel font, that is y 101.
		tMenuDifficulty.addLabel(165, screenWidth >> 1, buttonWidth + saveFont.height, 3);
		tMenuEasy = new MenuItem(33, 55, 2, -1);
		tMenuEasy.visibleLines = 10;
		tMenuEasy.font = saveFont;    
		tMenuEasy.addLabel(40, screenWidth >> 1, buttonWidth + saveFont.height, 3);
		tMenuHard = new MenuItem(33, 56, 2, -1);
		tMenuHard.visibleLines = 10;
		tMenuHard.font = saveFont;
		tMenuHard.addLabel(41, screenWidth >> 1, buttonWidth + saveFont.height, 3);
		tMenuRankings = new MenuItem(33, 57, 2, -1);
		tMenuRankings.visibleLines = 10;
		tMenuRankings.font = saveFont;
		tMenuRankings.addLabel(42, screenWidth >> 1, buttonWidth + saveFont.height, 3);
		tMenuHelp3 = new MenuItem(33, 164, 2, -1);
		tMenuHelp3.visibleLines = 10;
		tMenuHelp3.font = saveFont;
		tMenuHelp3.addLabel(163, screenWidth >> 1, buttonWidth + saveFont.height, 3);
    
		/* Background screens */
		tMenuDummyItem1 = new MenuItem(12, 4, 0);
		tMenuDummyItem1.backgroundImage = "bg_xray.png";
    
		tMenuDummyItem5 = new MenuItem(6, 4, 0);
		tMenuDummyItem5.backgroundImage = "bg_story.png";
   
		tMenuStaticStoryText = new MenuItem(6, 4, 0);
		tMenuStaticStoryText.backgroundImage = "bg_story.png";
   
		tMenuDynamicStoryText = new MenuItem(9, 4, 6);
		tMenuDynamicStoryText.backgroundStyle = 5;
		tMenuDynamicStoryText.backgroundImage = "bg_whiteboard.png";
   
		tMenuDummyItem4 = new MenuItem(7, 4, 6);
		tMenuDummyItem4.backgroundImage = "bg_xray.png";
    
		tMenuDummyItem9 = new MenuItem(8, 4, 6);
		tMenuDummyItem9.backgroundFlag = 1;
		tMenuDummyItem9.backgroundImage = "bg_chart.png";
		
		qToSet = new Vector();
		allMoves = new Vector();
    
		kInput = -1;
	}
  
	/**
	 * Show a menu item.
	 */
	public final void showMenu(MenuItem li)
	{
		showItem(li, true);
	}
}
