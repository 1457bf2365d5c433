/*
 * Drives a menu screen through states 0 to 5: a main list, an options list with a reset
 * confirmation, two scrolling text pages, a confirmation page and a horizontal level picker.
 * changeState restyles the shared MenuView and the global text panel for each state. onKeyDown
 * moves the selection or calls handleSelect/handleBack, which take the next state from the current
 * row's primary or secondary action. onActiveChanged(false) must run first: it loads images,
 * allocates the view and enters state 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MenuScreen2 extends BaseScreen {
	/**
	 * The cast happens at construction, so shared data that is not a GameMain throws
	 * ClassCastException here.
	 */
	GameMain host = (GameMain) getSharedData();
	/**
	 * Static, so the current menu state is kept across instances of this screen.
	 */
	public static int currentState;
	int previousState;
	MenuView menuData;
	/**
	 * While true, state 1 shows a confirmation text instead of the options list, and the vertical
	 * keys and key 21 are ignored.
	 */
	boolean confirmingReset;
	
	public MenuScreen2() {
		this.listener.timeoutMs = 70;
		this.listener.repeatOnTimeout = true;
		
		menuData = new MenuView();
		GameMain.menuSelection = 0;
		confirmingReset = false;
	}
	
	/**
	 * Each image is loaded only while its slot is null, so repeated calls from changeState and
	 * renderBack reuse what is already loaded.
	 */
	public void loadResources() {
		if (MenuView.sideArrowImage == null) {
			MenuView.sideArrowImage = new JumpImageLoader();
			MenuView.sideArrowImage.loadImage(2054, null);
		}
		
		if (MenuView.arrowImage == null) {
			MenuView.arrowImage = new JumpImageLoader();
			MenuView.arrowImage.loadImage(2052, null);
		}
		
		if (menuData.backgroundImage == null) {
			menuData.backgroundImage = new JumpImageLoader();
			menuData.backgroundImage.loadImage(2053, null);
		}
		
		if (GameMain.titleBar == null) {
			GameMain.titleBar = new JumpImageLoader();
			GameMain.titleBar.loadImage(2051, null);
		}
		
		Resources.clearCache();
	}
	
	public void destroy() {
		menuData.destroy();
	}
	
	/**
	 * A newState of -1 forces a return to state 0 with a reset. reset clears the target row's
	 * selection state. Shared styling is applied first, then each case overrides what it needs.
	 */
	void changeState(int newState, boolean reset) {
		if (newState == -1) {
			newState = previousState = 0;
			currentState = 0;
			reset = true;
		}
		
		// previousState is recorded before the overwrite so that state 1 can tell it was entered
		// from the main menu.
		previousState = currentState;
		currentState = newState;
		
		GameMain.resetTextStyle(GameMain.font);
		GameMain.setupPanel(GameMain.panel);
		menuData.setVisibleCount(5);
		menuData.setLayoutMode(MenuView.LAYOUT_VERTICAL);
		menuData.setFonts((byte) 0, (byte) 0, (byte) 1, (byte) 1);
		menuData.setColors(-1, -1, 0xFF000000, 0xFFFF0000, -1);
		GameMain.setTextSize(GameMain.font, MenuView.itemFont);
		
		if (reset) {
			menuData.rows[newState].reset();
		}
		
		int itemCount = 5;
		int height = 0;
		// The default count of 5 is laid out first; state 0 lays out again with its own count.
		menuData.layoutBounds(itemCount);
		
		switch (newState) {
			case 0:
				int mainItems[] = {
					14, 15, 16, 17, 18
				};

				// menu state opened by each entry
				int mainTargets[] = {
					5, 1, 2, 3, 4
				};

				itemCount = mainItems.length;
				menuData.layoutBounds(itemCount);
				menuData.setRow(newState, mainItems, mainTargets, 36, -1, itemCount, -1, -1, 0, -1);
				menuData.setRowItems(newState, mainItems, itemCount);
				// The height computed for the main list is handed to the view as its minimum
				// height.
				menuData.setMinHeight((menuData.copyBounds()).height);
				// Releasing and then reloading restores images freed elsewhere, such as the
				// background destroyed on entering state 5.
				menuData.releaseImages();
				
				loadResources();
				GameScreen.getInstance().playSound((byte) 0);
				break;
				
			case 1:
				// The selection sound is played only on entry from the main menu, not when state 1
				// is rebuilt after an option changes.
				if (previousState == 0) {
					GameScreen.getInstance().sounds.select(0);
				}

				// Confirmation branch: it shows a non-scrolling text and gives the row no items.
				// The break skips building the options list.
				if (confirmingReset) {
					showText(GameMain.strings[12].getBytes(), false, 162);
					menuData.setRow(newState, null, null, 20, -2, 0, 1, 1, 2, 3);
					break;
				}
				
				// soundTextId alternates between 24 and 25 in handleSelect, so the first item's
				// label changes with each press.
				int optionItems[] = {
					host.soundTextId, 20
				};
				int optionTargets[] = {
					1, 1
				};
				itemCount = optionItems.length;
				menuData.setRow(newState, optionItems, optionTargets, 15, -1, itemCount, -1, 0, 0, 1);
				menuData.setRowItems(newState, optionItems, itemCount);
				break;
				
			case 2:
				GameScreen.getInstance().stopSound();
				byte buf[] = GameMain.strings[22].getBytes();
				menuData.setFonts((byte) 0, (byte) 1, (byte) 1, (byte) 1);
				showText(buf, true, 136);
				GameMain.panel.loadText(buf, null);
				// Text area height is the screen height minus the title bar and one line. For
				// example, 320 − 40 − 20 = 260. The rect is inset 5 px on each side and starts 5
				// px below the title bar.
				height = GameMain.screenHeight - GameMain.titleBar.getHeight() - GameMain.lineHeight;
				Rect bounds = GameMain.createRect(5, GameMain.titleBar.getHeight() + 5, GameMain.screenWidth - 10, height, 1);
				GameMain.setTextBounds(GameMain.panel.renderer, bounds);
				menuData.setRow(newState, null, null, 16, -2, 0, -1, 0, -1, 1);
				break;
				
			case 3:
				GameScreen.getInstance().stopSound();
				byte text[] = null;
				String title;
				
				// Every language branch builds the same layout from strings 38–41. Language 0 uses
				// a fixed title; the other languages take the title from strings[131].
				if (GameMain.language == 0) {
					text = new StringBuffer(String.valueOf(GameMain.strings[38])).append("Cirque du Freak: The Vampire's Assistant").append(GameMain.strings[39]).append("1.0.4").append(GameMain.strings[40]).append("Jump Games").append(GameMain.strings[41]).toString().getBytes();
				} else if (GameMain.language == 2) {
					title = GameMain.strings[131];
					text = new StringBuffer(String.valueOf(GameMain.strings[38])).append(title).append(GameMain.strings[39]).append("1.0.4").append(GameMain.strings[40]).append("Jump Games").append(GameMain.strings[41]).toString().getBytes();
				} else if (GameMain.language == 1) {
					title = GameMain.strings[131];
					text = new StringBuffer(String.valueOf(GameMain.strings[38])).append(title).append(GameMain.strings[39]).append("1.0.4").append(GameMain.strings[40]).append("Jump Games").append(GameMain.strings[41]).toString().getBytes();
				} else if (GameMain.language == 4) {
					title = GameMain.strings[131];
					text = new StringBuffer(String.valueOf(GameMain.strings[38])).append(title).append(GameMain.strings[39]).append("1.0.4").append(GameMain.strings[40]).append("Jump Games").append(GameMain.strings[41]).toString().getBytes();
				} else if (GameMain.language == 3) {
					title = GameMain.strings[131];
					text = new StringBuffer(String.valueOf(GameMain.strings[38])).append(title).append(GameMain.strings[39]).append("1.0.4").append(GameMain.strings[40]).append("Jump Games").append(GameMain.strings[41]).toString().getBytes();
				}
				
				menuData.setFonts((byte) 0, (byte) 0, (byte) 1, (byte) 1);
				showText(text, true, 136);
				GameMain.panel.loadText(text, null);
				// This page subtracts hintOffset instead of lineHeight from the available height.
				height = GameMain.screenHeight - GameMain.titleBar.getHeight() - GameMain.hintOffset;
				bounds = GameMain.createRect(5, GameMain.titleBar.getHeight() + 5, GameMain.screenWidth - 10, height, 1);
				GameMain.setTextBounds(GameMain.panel.renderer, bounds);
				menuData.setRow(newState, null, null, 17, -2, 0, -1, 0, -1, 1);
				break;
				
			case 4:
				GameScreen.getInstance().stopSound();
				buf = GameMain.strings[8].getBytes();
				menuData.setFonts((byte) 0, (byte) 0, (byte) 1, (byte) 1);
				showText(buf, false, 162);
				menuData.setRow(newState, null, null, 18, -2, 0, -1, 0, 2, 3);
				break;
				
			case 5:
				int levelItems[] = {
					42, 43, 44, 45, 46, 47, 48, 49, 50, 51
				};
				
				itemCount = levelItems.length;
				menuData.setRow(newState, levelItems, null, 31, -1, itemCount, -1, 0, 0, 1);
				menuData.setRowItems(newState, levelItems, itemCount);
				// The picker opens on the highest unlocked level, and currentLevel is set to
				// match.
				menuData.rows[currentState].selected = GameMain.unlockedLevel;
				GameMain.currentLevel = GameMain.unlockedLevel;
				// The background is freed here because renderBack skips it in state 5; entering
				// state 0 reloads it.
				menuData.backgroundImage.destroy();
				menuData.backgroundImage = null;
				menuData.loadResources();
				menuData.layoutMode = MenuView.LAYOUT_HORIZONTAL;
				break;
		}
	}
	
	/**
	 * Saves the renderer style into textStyle, then overrides its font and colours. It copies the
	 * panel style, sets the layout flags and loads the text. With scroll, arrow mode 6 is used in
	 * the menu's arrow colour; without it, arrows are off. Scroll bars are always hidden.
	 */
	void showText(byte[] buffer, boolean scroll, int layoutFlags) {
		GameMain.panel.renderer.saveStyle(GameMain.textStyle);
		GameMain.textStyle.fontId = MenuView.descFont;
		GameMain.textStyle.textColor = menuData.normalColor;
		GameMain.textStyle.backColor = menuData.bgColor;
		GameMain.panel.renderer.setStyle(GameMain.textStyle);
		GameMain.panel.copyStyleTo(GameMain.panelStyle);
		GameMain.panelStyle.layoutFlags = layoutFlags;
		
		if (scroll) {
			GameMain.panelStyle.arrowMode = 6;
			GameMain.panelStyle.arrowActiveColor = menuData.arrowColor;
			GameMain.panelStyle.arrowInactiveColor = menuData.bgColor;
		} else {
			GameMain.panelStyle.arrowActiveColor = 0;
			GameMain.panelStyle.arrowInactiveColor = 0;
			GameMain.panelStyle.arrowMode = 0;
		}
		
		GameMain.panelStyle.showHScrollBar = false;
		GameMain.panelStyle.showVScrollBar = false;
		GameMain.panel.setStyle(GameMain.panelStyle);
		GameMain.panel.loadText(buffer, null);
	}
	
	/**
	 * Each case pairs two key codes that behave the same.
	 */
	protected void onKeyDown (int key) {
		
		switch (key) {
			case 1:
			case 18:
				if ( currentState != 5 ) {
					// In state 1 with no level unlocked, vertical moves are ignored.
					if ( currentState == 1 && GameMain.unlockedLevel == 0 ) {
						break;
					}
					
					if ( !confirmingReset && currentState != 4 ) {
						menuData.selectPrevious( currentState );
					}
				}
				break;
				
			case 2:
			case 20:
				// The picker wraps within 0..unlockedLevel. With unlockedLevel 3, this key moves 0
				// to 3 and the opposite key moves 3 to 0, so locked levels are never reached.
				if (currentState == 5) {
					if (menuData.rows[currentState].selected == 0) {
						menuData.rows[currentState].selected = GameMain.unlockedLevel;
					} else {
						menuData.selectPreviousHorizontal(currentState);
					}
					
					// A new banner image is loaded for the selected level on every move.
					menuData.bottomBanner = new JumpImageLoader();
					menuData.bottomBanner.loadImage(menuData.imageIds[menuData.rows[currentState].selected], null);
					Resources.clearCache();
				}
				break;
				
			case 5:
			case 22:
				if (currentState == 5) {
					if (menuData.rows[currentState].selected == GameMain.unlockedLevel) {
						menuData.rows[currentState].selected = 0;
					} else {
						menuData.selectNextHorizontal(currentState);
					}
					
					menuData.bottomBanner = new JumpImageLoader();
					menuData.bottomBanner.loadImage(menuData.imageIds[menuData.rows[currentState].selected], null);
					Resources.clearCache();
				}
				break;
				
			case 6:
			case 24:
				if ( currentState != 5 ) {
					if ( currentState == 1 && GameMain.unlockedLevel == 0 ) {
						break;
					}
					
					if ( !confirmingReset && currentState != 4 ) {
						menuData.selectNext( currentState );
					}
				}
				break;
					
				
			case 21:
				// Key 21 is blocked during the confirmation and in state 4; key 27 below always
				// selects.
				if (!confirmingReset && currentState != 4) {
					handleSelect();
				}
				
				break;
				
			case 27:
				handleSelect();
				break;
				
			case 29:
				handleBack();
				break;
	
		}
	}

	/**
	 * Runs the current state's own action, then follows the row's primary action unless the state
	 * handled the press itself. reset is true only when the state changes, so an option that stays
	 * in state 1 keeps its selection.
	 */
	void handleSelect()
	{
		boolean handledBySlot = false;
		
		switch ( currentState )
		{
			case 1:
				// An empty or panel-text slot means the confirmation is showing, so selecting it
				// performs the reset and clears the flag.
				if (menuData.slots[menuData.rows[currentState].selected].textId == MenuView.NO_ID || menuData.slots[menuData.rows[currentState].selected].textId == MenuView.PANEL_TEXT)
				{
					if (confirmingReset) {
						GameScreen.getInstance().resetState();
						confirmingReset = false;
					}
					break;
				}
				
				switch (menuData.slots[menuData.rows[currentState].selected].textId) {
					case 24:
						host.soundTextId = 25;
						GameMain.soundEnabled = false;
						GameScreen.instance.stopSound();
						break;
						
					case 25:
						host.soundTextId = 24;
						GameMain.soundEnabled = true;
						GameScreen.instance.stopSound();
						GameScreen.instance.playSound((byte) 1);
						break;
					case 20:
						// The option's target is state 1, so the primary action below rebuilds
						// state 1 into its confirmation branch.
						confirmingReset = true;
						break;
					
					default:
						break;
				}
				break;
			
			case 4:
				// Destroys the game instance and suppresses the primary action.
				handledBySlot = true;
				GameScreen.getInstance().destroy();
				break;	
			case 5:
				// Starts the chosen level. It switches screens, takes that level's load mode from
				// the table, resets the load step and flags loading before the menu images are
				// released.
				GameMain.currentLevel = menuData.rows[currentState].selected;
				handledBySlot = true;
				GameScreen.instance.stopSound();
				showScreen(1, true);
				GameMain.loadMode = ImageTable.levelLoadModes[GameMain.currentLevel];
				GameMain.loadStep = 0;
				host.loadingScreen = true;
				menuData.releaseImages();
				
				if ( GameMain.currentLevel == 0 ) {
					MenuScreen.isSplash = true;
				}
				
				if ( GameMain.showLogo ) {
					host.logo = new JumpImageLoader();
					host.logo.loadImage(5120, null);
				}

				Resources.clearCache();
				break;
		}
		
		if (!handledBySlot && menuData.hasPrimaryAction(currentState)) {
			int nextState = menuData.getPrimaryAction( currentState );
			boolean reset = nextState != currentState;
			changeState(nextState, reset);
		}
	}
	
	/**
	 * If the confirmation is showing, the flag is cleared. The secondary action is then followed
	 * without a reset. Afterwards the selection is put back on the reset entry, index 1.
	 */
	void handleBack() {
		boolean handledBySlot = false;
		
		switch (currentState) {
			case 1:
				if (menuData.slots[menuData.rows[currentState].selected].textId == MenuView.PANEL_TEXT) {
					handledBySlot = true;
					confirmingReset = false;
				}
				break;	
		}
		
		if (menuData.hasSecondaryAction(currentState)) {
			changeState(menuData.getSecondaryAction(currentState), false);
		}
		
		if ( handledBySlot && currentState == 1 ) {
			menuData.rows[currentState].selected = 1;
		}
	}

	/**
	 * Setup runs only when not resuming. The main row's selection is restored from
	 * GameMain.menuSelection, which the constructor sets to 0.
	 */
	protected void onActiveChanged(boolean resumed) {
		if (!resumed) {
			loadResources();
			menuData.allocate(10, 7);
			changeState(0, false);
			menuData.rows[0].selected = GameMain.menuSelection;
			Resources.clearCache();
		}
	}
	
	protected void renderBack(Graphics g) {
		// Outside the level picker, a background is drawn centred, reloaded first if it was freed.
		// Subtraction binds tighter than >>, so a screen 240 wide and an image 200 wide give x =
		// 20.
		if (currentState != 5) {
			if (menuData.backgroundImage == null) {
				loadResources();
			}
			
			GameMain.canvas.fill(0);
			GameMain.canvas.blitImage(menuData.backgroundImage, GameMain.screenWidth - menuData.backgroundImage.width >> 1, GameMain.screenHeight - menuData.backgroundImage.height >> 1, 0, 0, menuData.backgroundImage.width, menuData.backgroundImage.height, 0, 0);
		}
		
		menuData.paint(g, currentState, -1);
		GameMain.canvas.paint(g);
	}
}
