/*
 * Plays animations from a sprite sheet in which each row is one animation and each column is one
 * frame. The draw methods show the cell at (frameIndex, rowIndex) through a clip and then move
 * frameIndex forward, at half speed, or backward. The active flag switches a sprite between
 * stepping and holding its current frame. Callers set the row, loop start and position first, then
 * call one draw method per frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Not thread-safe; its frame state changes on every draw call.
 */
final class AnimatedSprite {

	private Image image; // the images 
	private int frameIndex; // the index into image of the current 
	// animation frame 

	private int rowIndex; // 精灵表动画的行索引 
	private int loopStart; // 循环起点
	private int columnCount; // 精灵表的列数 
	private int frameTicks; // 下一帧

	private boolean active = true;   
	private int frameWidth; 
	private int frameHeight;  
	private int x; // position of this sprite 
	private int y; 

	/**
	 * The frame size comes from integer division of the image size by the grid. For example, a
	 * 112x92 image with col 4 and row 2 gives 28x46 frames. A row of 0 throws ArithmeticException,
	 * and an image narrower than col gives width 0, which makes every active draw return without
	 * drawing.
	 */
	AnimatedSprite(Image image, int col, int row) {
		if (image == null) 
			throw new IllegalArgumentException(); 
		columnCount = col;
		this.image = image;  
		frameIndex = 0; 
		rowIndex = 0; 
		frameTicks = 0; 

		frameHeight = image.getHeight() / row; 
		frameWidth = image.getWidth() / col; 
	}

	public static void drawClippedImage(Graphics g, int x, int y, Image img, int sx,int sy,int w, int h) {
		int rx = g.getClipX();  
		int ry = g.getClipY(); 
		int rw = g.getClipWidth();
		int rh = g.getClipHeight();
		g.setClip(x, y, w, h);
		g.drawImage(img, x - sx,y - sy, Graphics.TOP | Graphics.LEFT);
		g.setClip(rx, ry, rw, rh); 
	} 

	/**
	 * draw this sprite forward  
	 * @param g
	 */
	void drawForward(Graphics g)  
	{
		// Draws the current frame before advancing. With columnCount 4 and loopStart 2 the frames
		// run 0, 1, 2, 3, 2, 3, and so on.
		if (active) 
		{
			if (frameWidth == 0 || frameHeight == 0)   
				return; 
			if (image != null)  
			{
				drawClippedImage(g, x, y, image, frameWidth * frameIndex, frameHeight * rowIndex, frameWidth, frameHeight);
				frameIndex++;
			}
			if (frameIndex == columnCount) // 到达当前行末尾 
				frameIndex = loopStart;
		} else {
			drawClippedImage(g, x, y, image, frameWidth * frameIndex, frameHeight * rowIndex, frameWidth, frameHeight); 
		}
	} 
	/**
	 * draw this sprite in reverse 
	 * @param g
	 */

	void drawBackward(Graphics g) {
		if (active) 
		{
			if (frameWidth == 0 || frameHeight == 0) 
				return; 
			if (image != null) 
			{
				// The index is decremented before drawing, so a caller starting a reverse run sets
				// frameIndex one past the first frame it wants shown.
				frameIndex--; 
				drawClippedImage(g, x, y, image, frameWidth * frameIndex, frameHeight * rowIndex, frameWidth, frameHeight);
			}
			if (frameIndex == -1) 
				active = false; 
		} else {
			drawClippedImage(g, x, y, image, frameWidth * frameIndex, frameHeight * rowIndex, frameWidth, frameHeight);  
		}
	} 
	// 向后绘制一次 
	void drawBackwardOnce(Graphics g) {
		if (active) 
		{
			if (frameWidth == 0 || frameHeight == 0) 
				return; 
			if (image != null) {
				frameIndex--; 
				drawClippedImage(g, x, y, image, frameWidth * frameIndex, frameHeight * rowIndex, frameWidth, frameHeight); 
			}
			// Stops after drawing the loopStart frame. From frameIndex 4 with loopStart 1 it shows
			// 3, 2 and 1, and inactive calls then keep showing 1.
			if (frameIndex == loopStart) 
				active = false;  
		} else {
			drawClippedImage(g, x, y, image, frameWidth * frameIndex, frameHeight * rowIndex, frameWidth, frameHeight);
		}
	} 
	// advances one frame every second draw 
	void drawSlowForward(Graphics g) {
		if (active) 
		{
			if (frameWidth == 0 || frameHeight == 0) 
				return; 
			// The tick counter lives in the sprite, so a row change keeps any half-finished tick
			// count.
			frameTicks++;
			if (image != null) 
			{
				drawClippedImage(g, x, y, image, frameWidth * frameIndex, frameHeight * rowIndex, frameWidth, frameHeight); 
				// The frame is drawn on both ticks and only advanced on the second, so each frame
				// is held for two calls.
				if (frameTicks == 2) 
				{
					frameIndex++; // 翻到下一帧
					frameTicks = 0; 
				}
			}
			// This wrap check runs on every active call, including the ones that do not advance.
			if (frameIndex == columnCount) // 当前列播放完毕 
				frameIndex = loopStart; 
		} 
		// 处于非活动状态时,固定在一帧画面上 
		else {
			drawClippedImage(g, x, y, image, frameWidth * frameIndex, frameHeight * rowIndex, frameWidth, frameHeight); 
		}
	} 

	/**
	 * set the position of this sprite 
	 * @param ox
	 * @param oy
	 */

	void setPosition(int ox, int oy) {
		x = ox;
		y = oy; 
	} 
	// 设置活动状态 
	void setActive(boolean active) {
		this.active = active;
	}
	int setLoopStart(int index) 
	{
		loopStart = index; 
		return loopStart; 
	}
	int getFrameIndex() {
		return frameIndex; 
	} 
	// 确定当前绘制图片的位置
	void setFrameIndex(int i) {
		frameIndex = i; 
	}
	int setRowIndex(int index) {
		rowIndex = index; 
		return rowIndex; 
	} 
	// 设置精灵表列数 
	int setColumnCount(int cc) {
		columnCount = cc; 
		return columnCount; 
	} 
	int getColumnCount() {
		return columnCount; 
	} 
	/**
	 * Moves relative to the current position, unlike setPosition, which replaces it.
	 */
	void moveBy(int mx, int my) {
		x += mx; 
		y += my; 
	}
	public int getX() {
		return x; 
	}
	public int getY() {
		return y; 
	}
	public void setX(int x) {
		this.x = x; 
	}
	public void setY(int y) {
		this.y = y; 
	}
	public int getFrameHeight() {
		return frameHeight;
	}
	public void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight; 
	}
	public int getFrameWidth() {
		return frameWidth; 
	}
	public void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth; 
	}
}
