import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 渲染场景
 */
public class BaseRenderer {
	protected int speedX; 
	protected int speedY;

	private GameCanvas world; 
	public BaseRenderer(GameCanvas gc) {
		// The values are copied once, so later changes to gc.runspeed or gc.bossAttackStep are not
		// seen.
		speedX = gc.runspeed; 
		this.speedY = gc.bossAttackStep;  
		world = gc; 
	} 

	/**
	 * Saves the clip, clips to w by h at (x,y) and draws the image shifted by (sx,sy), so only
	 * that source region shows. The old clip is restored for later draws.
	 */
	public static void drawClippedImage(Graphics g, int x, int y, Image img, int sx,int sy,int w,int h) {
		int rx = g.getClipX(); 
		int ry = g.getClipY();
		int rw = g.getClipWidth(); 
		int rh = g.getClipHeight(); 
		g.setClip(x, y, w, h); 
		g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		g.setClip(rx, ry, rw, rh);
	}

	protected void drawAnimationMoving(Graphics g, AnimatedSprite ani,
			int anim) {
		ani.setRowIndex(anim); 
		// moveBy accumulates, so each call shifts the sprite a further speedX.
		ani.moveBy(speedX, 0); 
		ani.drawSlowForward(g); 
	}

	protected void drawAnimationAt(Graphics g, AnimatedSprite ani, int anim) {
		ani.setRowIndex(anim); 
		ani.drawSlowForward(g);
	}

	protected void drawAnimationOffset(Graphics g, AnimatedSprite ani,
			int offX, int anim) {
		ani.setRowIndex(anim); 
		ani.moveBy(offX, 0); 
		ani.drawSlowForward(g); 
	}

	protected void drawTopBossDown(Graphics g, AnimatedSprite ani) {
		// Top and bottom variants take the upper and lower halves of one image, here rows 0-29 and
		// 30-59.
		drawClippedImage(g, ani.getX(), ani.getY(), world.enemyImages[9], 0, 0, 32, 30); 
	}

	protected void drawBottomBossDown(Graphics g, AnimatedSprite ani) {
		drawClippedImage(g, ani.getX(), ani.getY(), world.enemyImages[9], 0, 30, 32, 30); 
	}
	protected void drawTopArcherShot(Graphics g, AnimatedSprite ani) {
		drawClippedImage(g, ani.getX(), ani.getY(), world.enemyImages[2], 0, 0, 32, 47); 
	}

	protected void drawBottomArcherShot(Graphics g, AnimatedSprite ani) {
		drawClippedImage(g, ani.getX(), ani.getY(), world.enemyImages[2], 0, 47, 32, 47); 
	}

	protected void drawTopArcherHit(Graphics g, AnimatedSprite ani) {
		drawClippedImage(g, ani.getX(), ani.getY(), world.enemyImages[7], 0, 0, 32, 32); 
	}

	protected void drawBottomArcherHit(Graphics g, AnimatedSprite ani) {
		drawClippedImage(g, ani.getX(), ani.getY(), world.enemyImages[7], 0, 32, 32, 32); 
	}

	protected void drawTopFoeHit(Graphics g, AnimatedSprite ani) {
		drawClippedImage(g, ani.getX(), ani.getY(), world.enemyImages[3], 0, 0, 36, 43); 
	}

	protected void drawBottomFoeHit(Graphics g, AnimatedSprite ani) {
		drawClippedImage(g, ani.getX(), ani.getY(), world.enemyImages[3], 0, 43, 36, 43); 
	}
}
