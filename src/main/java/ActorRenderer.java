/*
 * Draws the hero's poses by cutting fixed rectangles out of the images in world.heroImages and
 * placing them at an AnimatedSprite's position. The Top/Bottom pairs read the same source image
 * and differ only in the source row where the cut starts. Some poses use a fixed 28x46 cell, and
 * the others take their size from the sprite's frame width and height. The drawFrame methods
 * instead select a sprite-sheet row, shift the sprite and let AnimatedSprite draw and step its own
 * frame. The GameCanvas passed in must have heroImages loaded before any draw call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ActorRenderer {

	private int baseX; 
	private int baseY;  

	protected int  spriteOffset; 
	private GameCanvas world; 

	public ActorRenderer(GameCanvas gc) {
		world = gc; 
	}

	/**
	 * Shows only the source rectangle (sx, sy, w, h) of img at screen point (x, y). The clip
	 * limits drawing to w by h at (x, y), and the whole image is placed at (x - sx, y - sy) so
	 * that point (sx, sy) lands on (x, y). For example, sx = 56 with w = 28 draws the third
	 * 28-wide column. The caller's clip is restored afterwards so later draws are not cut off.
	 */
	public static void drawClippedImage(Graphics g, int x, int y, Image img, int sx, int sy, int w, int h) {
		int rx = g.getClipX(); 
		int ry = g.getClipY(); 
		int rw = g.getClipWidth(); 
		int rh = g.getClipHeight(); 
		g.setClip(x, y, w, h); 
		g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT); 
		g.setClip(rx, ry, rw, rh); 
	}

	/****************************************************
	 * vertical split methods 
	 ***************************************************/
	protected void drawDropTop(Graphics g, AnimatedSprite ani) {
		// Drop, jump and recoil poses are fixed 28x46 cells; the top reads rows 0-45 of the image
		// and the bottom starts at row 46.
		drawClippedImage(g, ani.getX(), ani.getY(), world.heroImages[4], 0, 0, 28, 46); 
	}
	protected void drawDropBottom(Graphics g, AnimatedSprite ani) {
		drawClippedImage(g, ani.getX(), ani.getY(), world.heroImages[4], 0, 46, 28, 46);
	}
	protected void drawJumpTop(Graphics g, AnimatedSprite ani) {
		drawClippedImage(g, ani.getX(), ani.getY(), world.heroImages[3], 0, 0, 28, 46); 
	}
	protected void drawRecoilTop(Graphics g, AnimatedSprite ani) {
		drawClippedImage(g, ani.getX(), ani.getY(), world.heroImages[5], 0, 0, 28, 46); 
	}
	protected void drawRecoilBottom(Graphics g, AnimatedSprite ani) {
		drawClippedImage(g, ani.getX(), ani.getY(), world.heroImages[5], 0, 46, 28, 46); 
	}
	protected void drawJumpBottom(Graphics g, AnimatedSprite ani) {
		drawClippedImage(g, ani.getX(), ani.getY(), world.heroImages[3], 0, 46, 28, 46); 
	}

	/****************************************************
	 * horizontal split methods 
	 ***************************************************/
	protected void drawStandTop(Graphics g, AnimatedSprite ani)
	{
		// The cut size is the sprite's own frame size, so a sprite built with a different row or
		// column count changes what is shown.
		drawClippedImage(g, ani.getX(), ani.getY(), world.heroImages[0], 0, 0, ani.getFrameWidth(), ani.getFrameHeight());  
	}
	protected void drawStandBottom(Graphics g, AnimatedSprite ani) 
	{
		// Same image as drawStandTop, but the cut starts 43 rows down.
		drawClippedImage(g, ani.getX(), ani.getY(), world.heroImages[0], 0, 43, ani.getFrameWidth(), ani.getFrameHeight());  
	}
	protected void drawArmTop(Graphics g, AnimatedSprite ani) {
		// The arm pose is placed 20 px below the sprite's y, and the sprite itself is not moved.
		drawClippedImage(g, ani.getX(), ani.getY() + 20, world.heroImages[4], 0, 0, ani.getFrameWidth(), ani.getFrameHeight()); 
	}
	protected void drawArmBottom(Graphics g, AnimatedSprite ani) {
		drawClippedImage(g, ani.getX(), ani.getY() + 20, world.heroImages[4], 0, 31, ani.getFrameWidth(), ani.getFrameHeight());
	}
	protected void drawShieldTop(Graphics g, AnimatedSprite ani) {
		drawClippedImage(g, ani.getX(), ani.getY(), world.heroImages[9], 0, 0, ani.getFrameWidth(), ani.getFrameHeight()); 
	}
	protected void drawFallenTop(Graphics g, AnimatedSprite ani) {
		drawClippedImage(g, ani.getX(), ani.getY(), world.heroImages[11], 0, 0, ani.getFrameWidth(), ani.getFrameHeight()); 
	}
	protected void drawFallenBottom(Graphics g, AnimatedSprite ani) {
		drawClippedImage(g, ani.getX(), ani.getY(), world.heroImages[11], 0, 12, ani.getFrameWidth(), ani.getFrameHeight());
	}
	protected void drawShieldBottom(Graphics g, AnimatedSprite ani) {
		drawClippedImage(g, ani.getX(), ani.getY(), world.heroImages[9], 0, 39, ani.getFrameWidth(), ani.getFrameHeight()); 
	}

	protected void drawFrameForward(Graphics g, AnimatedSprite ani, int rc, int dx, int dy) {
		// The row chooses which animation is played, and moveBy adds to the stored position.
		// Calling this ten times with dx = 3 therefore moves the sprite 30 px in total.
		ani.setRowIndex(rc);
		ani.moveBy(dx, dy); 
		ani.drawForward(g);  
	}
	/**
	 * Steps at half speed through drawSlowForward, so the frame changes on every second call.
	 */
	protected void drawFrame(Graphics g, AnimatedSprite ani, int rc, int dx, int dy) {
		ani.setRowIndex(rc); 
		ani.moveBy(dx, dy); 
		ani.drawSlowForward(g); 
	}
	protected void drawFrameBackward(Graphics g, AnimatedSprite ani,  int rc, int dx, int dy) {
		ani.setRowIndex(rc); 
		ani.moveBy(dx, dy); 
		ani.drawBackward(g);  
	}
	/**
	 * Plays the row in reverse and freezes once the frame index reaches the sprite's loop start.
	 */
	protected void drawFrameBackwardOnce(Graphics g, AnimatedSprite ani,int rc, int dx, int dy) {
		ani.setRowIndex(rc); 
		ani.moveBy(dx, dy); 
		ani.drawBackwardOnce(g);  
	}
	/**
	 * Uses drawForward, as drawFrameForward does, so the row wraps back to the loop start after
	 * its last column.
	 */
	protected void drawFrameLoop(Graphics g, AnimatedSprite ani, int rc,  int dx, int dy) {
		ani.setRowIndex(rc); 
		ani.moveBy(dx, dy); 
		ani.drawForward(g);  
	}
}
