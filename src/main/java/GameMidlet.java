/*
 * Runs the MIDlet: it shows MenuCanvas first and builds the GameCanvas on demand. The canvas can
 * be built by a background thread started from the logo screen or by a menu action, and
 * startGameWorld's guard makes sure only one is built. Pausing and resuming the app stop and
 * restart the game loop when the game is on screen. The reached level is kept as one byte in
 * record 1 of the "save" store, and scores go through ScoreStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMidlet extends MIDlet implements Runnable { 
	static GameMidlet instance; 

	static final int screenWidth = 176;
	static final int screenHeight = 220; 
	static final int softKeyRight = -7, softKeyLeft = -6; 
	static Display display; 
	static byte mode; 
	static int lastScore; 
	static boolean running = true; 

	//menu相关 
	private MenuCanvas menu;
	private GameCanvas gc; 
	private volatile boolean started; 
	private boolean loaded; 

	private static volatile int frameCounter; 

	private Random random = new Random(); 
	public GameMidlet() {
		instance = this; 
		display = Display.getDisplay(this);
	} 

	/**
	 * The first start finds nothing on the display and creates the menu. A later resume restarts
	 * the game loop only when the game canvas is the one showing.
	 */
	public void startApp() {
		Displayable current = display.getCurrent();
		if (current == null) {
			menu = new MenuCanvas(); 
			display.setCurrent(menu); 
		} else {
			if (current == gc) {
				gc.startLoop(); 
			}
			display.setCurrent(current); 
		}
	} 

	public void pauseApp() {
		if (display.getCurrent() == gc) {
			gc.stopLoop(); 
		}
	} 

	public void destroyApp(boolean force) {
		if (gc != null)
			gc.stopLoop(); 
	} 

	void quit() 
	{
		destroyApp(false); 
		notifyDestroyed(); 
	}

	public void run() 
	{
		startGameWorld(); 
	} 

	/**
	 * This is synchronized and checks started, so the logo thread and newGame or continueGame
	 * cannot build two canvases. returnToMenu clears the flag so a fresh canvas is built next
	 * time.
	 */
	synchronized void startGameWorld() 
	{
		if (!started) 
		{
			menu.loadBackground(); 
			gc = new GameCanvas(); 
			started = true; 
		}
	} 

	void startThread() {
		new Thread(this ).start();  
	}

	void returnToMenu(byte s) { 
		menu.setState(s);  

		// Dropping the canvas here means the next game starts from a new GameCanvas.
		gc = null; 
		started = false; 
		display.setCurrent(menu); 
	} 

	private void resumeGame() {
		display.setCurrent(gc); 
		gc.startLoop();  
	} 

	void newGame() {
		mode = 1; 
		// The canvas must exist before resetStage, because gc is null until startGameWorld has
		// run.
		startGameWorld();  
		gc.resetStage();  
		resumeGame(); // start the thread 
	}
	void continueGame() 
	{
		// Every failure is swallowed, including a missing save store. In that case resumeGame is
		// not reached and the menu stays on screen.
		try {
			if (!loaded)   
			{
				startGameWorld(); 
				loadSaveData(); 
				gc.resetStage(); 
				gc.getLevel(); 
			}
			resumeGame(); 
		}  catch (Exception ex) {
		}
	} 
	void showHelp() 
	{
		if (helpList == null)  
			helpList = new GameHelpList();
		display.setCurrent(helpList); 
	} 
	private GameHelpList helpList; 
	private void loadSaveData() throws Exception
	{
		// The store is opened without creating it, so a first-time player gets an exception here.
		// The caller needs gc built first, because the level byte is written into it.
		RecordStore rs = RecordStore.openRecordStore("save", false); 
		ByteArrayInputStream bi = new ByteArrayInputStream(rs.getRecord(1)); 
		rs.closeRecordStore(); 
		DataInputStream ds = new DataInputStream(bi) ; 
		gc.level = ds.readByte(); 
		ds.close();
		bi.close(); 
	} 
	protected void saveProgress() 
	{
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(gc.level);//结束的那段游戏的关卡 
			byte data[] = baos.toByteArray(); 
			dos.close(); 
			baos.close(); 
			RecordStore rs = RecordStore.openRecordStore("save", true); 
			// The first save adds the record, and later saves overwrite record 1, which is the id
			// the loader reads.
			if (rs.getNumRecords() == 0)  
				rs.addRecord(data, 0, data.length);
			else 
				rs.setRecord(1, data, 0, data.length); 
			rs.closeRecordStore();

		} catch (Exception ex)  
		{
		}
	}

	void recordScore() {
		ScoreStore scoreStore = new ScoreStore(); 
		scoreStore.addScore(lastScore); 
		scoreStore.close(); 
	}
	/**
	 * 0-bound范围内的随机数
	 */
	int randomInt(int bound) {
		// The shift pair clears the sign bit, so the modulo result lies between 0 and bound - 1. A
		// bound of 0 throws ArithmeticException.
		return (random.nextInt() << 1 >>> 1) % bound; 
	}

	/**
	 * Returns null when the resource is missing, so a missing image only fails when it is drawn.
	 */
	public static Image loadImage(String src) {
		Image img = null; 
		try {
			img = Image.createImage(src); 
		} catch (IOException ioEx) {
			System.out.println("image not found:" + src); 
		}
		return img; 
	}
}
