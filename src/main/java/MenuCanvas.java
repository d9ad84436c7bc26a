/*
 * Runs the front-end screen as a small state machine with logo, menu and score states. A thread
 * started in the constructor shows two logo images for 1.5 s each, asks the midlet to build the
 * game world, and then switches to the menu. Any key press during the logo wakes that thread
 * early. paint draws according to the current state, and keyPressed moves the selection with
 * wrap-around, picks an item, or returns to the menu. The first logo paint also starts the
 * midlet's loader thread once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuCanvas extends Canvas implements Runnable { 

	private static final byte
	/** refresh interval, ms */

	MENU_REFRESH_MS = 100, 
	MENU_ITEM_COUNT = 4; // 菜单项的个数 

	static final byte 
	STATE_LOGO = 0, // 状态
	STATE_MENU = 1, 
	STATE_SCORES = 2, 
	STATE_EXIT = 3; 

	/**
	 * Volatile because both the logo thread and the event thread write it.
	 */
	private volatile byte state;     
	/**
	 * current menuItem  
	 */
	private byte menuItem;

	/**
	 * whether player has requested the menu to be skipped
	 */
	private volatile boolean skip; 

	/**
	 * indicates that a thread has been started, so that we don't start a new
	 * one upon every paint event 
	 */
	private boolean threadStarted; 

	private Image logo,background; 
	private String[] itemNames = {"开始游戏", "继续游戏", "帮助", "退出"}; 
	private Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL); 

	Thread animationThread;  

	MenuCanvas() {
		setFullScreenMode(true);
		animationThread = new Thread(this);
		animationThread.start();// run对象必定是当前实例
	}
	void stopThread() {
		this.animationThread = null; 
	}
	void loadBackground() {
		background = GameMidlet.loadImage("/main.png");
	}
	protected void paint(Graphics g) {
		switch (state) { 
		case STATE_LOGO: 
			if (logo != null) { // fill the background white 
				g.setColor(0xFFFFFF); 
				g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight); 
				// draw the logo in the centre 
				g.drawImage(logo, GameMidlet.screenWidth >> 1, GameMidlet.screenHeight >> 1,Graphics.VCENTER | Graphics.HCENTER); 
				// Cleared after drawing so the next repaint only shows the white fill until run
				// loads the next logo.
				logo = null;
			} 
			// Starts the midlet's thread once, so the game world is built in the background while
			// the logo is shown.
			if (!threadStarted) { 
				GameMidlet.instance.startThread();  
				threadStarted = true; 
			}
			break; 
		case STATE_MENU:
			g.drawImage(background,0,0,Graphics.LEFT|Graphics.TOP);
			g.setColor(0xffffff);
			for (int i = 0; i < MENU_ITEM_COUNT;i++) {
				// Items sit 25 px apart from y=20, so the last one is at y=95.
				g.drawString(itemNames[i], GameMidlet.screenWidth / 2, 20 + 25* i, Graphics.HCENTER|Graphics.TOP);
			} 
			// Draws the selected item again on top of its white copy, in cyan.
			g.setColor(0,255,255); 
			g.drawString(itemNames[menuItem], GameMidlet.screenWidth / 2, 20 + 25 * menuItem, Graphics.HCENTER|Graphics.TOP);
			break;  
		case STATE_SCORES:
			// 显示最高成绩 
			g.setColor(0xffffff); 
			g.fillRect(0,0,GameMidlet.screenWidth,GameMidlet.screenHeight); 
			// The scores are read from the store on every paint. Rows are 17 px apart from y = 37,
			// and the newest high score is shown in green.
			ScoreStore ss = new ScoreStore(); 
			for (int i = 0; i < ss.getScores().length; i++) {
				if (i == ss.getHighlightIndex())  
					g.setColor(0x00ff00);
				else
					g.setColor(0);
				g.drawString(Integer.toString(i + 1), 50, 37 + 17 * i, Graphics.LEFT | Graphics.TOP);
				g.drawString("No",20,37 + 17 * i,Graphics.LEFT|Graphics.TOP);
				g.drawString(Integer.toString(ss.getScores()[i]),80,37 + 17 * i,Graphics.LEFT|Graphics.TOP);
			}
			ss.close(); 
			break;
		} 
	}

	protected void keyPressed(int keyCode)
	{
		if (state == STATE_LOGO) {
			// Besides setting skip, notify wakes the wait in run so the logo ends at once instead
			// of after 1.5 s.
			skip = true; 
			synchronized (this) {
				notify();
			}
		}
		else if (keyCode == GameMidlet.softKeyLeft)
			selectItem(); 
		else if (keyCode == GameMidlet.softKeyRight) {
			if (state != STATE_MENU) {
				state = STATE_MENU; 
				repaint(); 
			}
		} else {
			switch (getGameAction(keyCode)) {
			case UP:
				menuItem--;
				// The selection wraps, so pressing up on item 0 selects item 3 and pressing down
				// on item 3 selects item 0.
				if (menuItem == -1) 
					menuItem = MENU_ITEM_COUNT - 1; 
				repaint();
				break; 
			case DOWN: 
				menuItem++;
				if (menuItem == MENU_ITEM_COUNT) 
					menuItem = 0; 
				repaint(); 
				break; 
			case FIRE:
				selectItem();  
				break; 
			} 
		}
	} 
	private void selectItem() {
		if (state == STATE_MENU) {
			switch (menuItem) {
			case 0:
				GameMidlet.instance.newGame(); 
				break; 
			case 1:
				GameMidlet.instance.continueGame();  
				break; 
			case 2:
				GameMidlet.instance.showHelp(); 
				break; 
			case 3:
				GameMidlet.instance.quit(); 
				break; 
			}
		}
		else { // STATE_SCORES or STATE_EXIT 
			// Any selection outside the menu state just returns to the menu.
			state = STATE_MENU; 
			repaint(); 
		} 
	} 
	public void run() {
		if (state == STATE_LOGO) 
		{
			for (int i = 0; i < 2; i++) 
			{
				logo = GameMidlet.loadImage("/logo" + i + ".png"); 
				repaint(); 
				synchronized (this) { // 暂停1.5s
					try {
						wait(1500); 
					} catch (InterruptedException e) {
					}
				}
				// skip is checked after each wait, so a key press during the first logo also skips
				// the second.
				if (skip) 
					break;
			}
			// 开始游戏 
			GameMidlet.instance.startGameWorld();  
			// If the midlet's thread has already built the world, the call above does nothing,
			// because startGameWorld is guarded.
			setState(STATE_MENU); 
			return; 
		} 
		else {
			// This branch waits once, repaints and returns, so it does not keep refreshing in a
			// loop.
			if (state == STATE_MENU) {
				synchronized (this) {
					try {
						wait(MENU_REFRESH_MS); 
					} catch (InterruptedException e) {
					}
				} 
				repaint(); 
			} 
		}
	} 
	/**
	 * Every state change repaints at once, so the new screen appears without waiting for the next
	 * key.
	 */
	void setState(byte state) { 
		this.state = state; 
		repaint(); 
	}
}
