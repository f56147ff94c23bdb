import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMenu extends GameState
{
	public GameMap hud;
	
	// Map size in tiles
	public int mapWidth;
    public int mapHeight;
    
    // Cursor tile position
    public int[]  cursorPos;
    public static GameController controller;
    public int cursorX = 37;
    public int cursorY = 53;
    
    /**
     * While true, the next scroll redraws the whole back buffer.
     */
    public boolean busy = false;
    
	// Scroll direction while the view slides from one tile to the next
	public int cameraTileX = 0;
    public int cameraTileY = 0;
    
    public int[] cellStates;
    public int[] cellPhases;
    public int[] cellSteps;
      
    public static short[] tileTypes;
    // Tile drawn outside the map bounds
    public static byte[] bitmapBytes;
    
    public int drawOffset;
    public int savedFront;
    // Remaining slide steps
    public int hudState = 0;
    // Pixels moved per slide step
    public int carsState = 0;
    // Tile position the slide starts from
    public int lastX;
    public int lastY;
    // Slide direction: 0 up, 1 right, 2 down, 3 left
    public int lastDir = 0;
    public String saveTitle;	  
	
    public static Image tileImages[] = new Image[2];
    
 	public int dataStep = 1;	  
    // Pixel size of one tile on the overview map
 	public int blockSize = 1;

    public int sp_cx;
    public int sp_cy;
    
    public int bagSlots; 
    public int cellCountY;
    
    // Size of the overview buffer
    public int imageWidth;
    public int imageHeight;
    
    public int bufferX;
    public int bufferY;
    public int playerTileX;
    public int charmCount;
    // First tile held in the back buffer
    public static int bonusTimer;
    public static int enemyKills;
    // Ring buffer offset of that tile
    public static int itemUses;
    public static int deathCount;
    // Map size used for wrapping the view
    public static int hiScore;
    public static int lastScore;
    // Whether the back buffer holds valid content
    public static boolean isFullscreen = false;
    public static Image backBuffer = null;
    public static Graphics backGraphics = null;
    // Map size used for wrapping tile lookups
    public static int screenWidth;
    public static int screenHeight;
	// Whether the map wraps around on the X and Y axis
    public static boolean battleStarted = false;
    public static boolean cutsceneActive = false;
    // Top left pixel of the view
    public static int loadProgress;
    public static int pixelY;        
				 
	/**
	 * Same wrapped copy as drawViewport, but from the overview map front buffer of imageWidth by
	 * imageHeight into a 240 x 299 view.
	 */
	private void drawScreenTiles(Graphics g)
	{		
		int sceneL = playerTileX * blockSize;
		int sceneT = charmCount * blockSize;
		
		int backW = imageWidth;
		int backH = imageHeight;
		
		int viewX = (playerTileX - bufferX) * blockSize + sp_cx;
		int viewY = (charmCount - bufferY) * blockSize + sp_cy;
		
		if(viewX > backW)
			viewX -= backW;
		
		if(viewY > backH)
			viewY -= backH;
			
		int top, left, bot, right;
			
		int offsetY;
		int offsetX;				
		
		// A flag of 0 means the view runs past the buffer edge and is drawn in parts
		if(viewX >= sceneL && viewX > backW - 240)
			left = 0;
		else			
			left = 1;
		
		if(viewY >= sceneT && viewY > backH - 299)
			top = 0;
		else			
			top = 1;
			
		if(left != 0)
		{
			if(top != 0)
			{
				offsetX = 0 - viewX;
				offsetY = 0 - viewY;
				
				bot = 299;
				right = 240;
				
				left = 0;
				top = 0;
			}
			else
			{
				int cutTop = backH - viewY;				
				drawClipped(0, 0, 240, cutTop, 0 - viewX, 0 - viewY, g);
				
				offsetX = 0 - viewX;
				offsetY = 0 + cutTop;
				
				bot = 299 - cutTop;
				right = 240;
				
				left = 0;
				top = cutTop;
			}
		}
		else
		{
			if(top != 0)
			{
				int cutLeft = backW - viewX;				
				drawClipped(0, 0, cutLeft, 299, 0 - viewX, 0 - viewY, g);
				
				offsetX = 0 + cutLeft;
				offsetY = 0 - viewY;
				
				bot = 299;
				right = 240 - cutLeft;
				
				left = cutLeft;
				top = 0;
			}
			else
			{
				int cutLeft = backW - viewX;
				int cutTop = backH - viewY;
				
				drawClipped(0, 0, cutLeft, cutTop, 0 - viewX, 0 - viewY, g);
				
				drawClipped(0 + cutLeft, 0, 240 - cutLeft, cutTop, 0 + cutLeft, 0 - viewY, g);
				
				drawClipped(0, 0 + cutTop, cutLeft, 299 - cutTop, 0 - viewX, 0 + cutTop, g);
				
				offsetX = 0 + cutLeft;
				offsetY = 0 + cutTop;
				
				bot = 299 - cutTop;
				right = 240 - cutLeft;
				
				left = cutLeft;
				top = cutTop;
			}
		}
				
		// Draws the remaining piece, which is the whole view when nothing wraps.
		drawClipped(left, top, right, bot, offsetX, offsetY, g);
		
		g.setClip(0, 0, 240, 320);
	}
	
	private static void drawClipped(int left, int top, int right, int bot, 
			int x, int y, Graphics g)
	{
		if(bot <= 0)
			return;
		
		g.setClip(left, top, right, bot);
		g.drawImage(MainCanvas.frontBuffer, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	// Fills a rectangle in pieces of at most 240 x 320
	private static void fillBackground(Graphics g, int x, int y, int width, int height)
	{
		// Only one split per axis is made, and the last fillRect takes whatever is left past 240
		// or 320.
		if(width <= 240)
		{
			if(height > 320)
			{
				g.fillRect(x, y, width, 320);
				
				y += 320;
				height -= 320;
			}
		}
		else
		{
			if(height <= 320)
			{
				g.fillRect(x, y, 240, height);
				
				x += 240;
				width -= 240;
			}
			else
			{
				g.fillRect(x, y, 240, 320);
				g.fillRect(x + 240, y, width - 240, 320);
				g.fillRect(x, y + 320, 240, height - 320);
				
				x += 240;
				y += 320;
				width -= 240;
				height -= 320;
			}
		}		
		
		g.fillRect(x, y, width, height);
	}
    
    // Redraws a block of tiles on the overview map buffer
    private void drawTileRegion(int topCol, int topRow, int bottomCol, int bottomRow)
    {
    	Graphics g = MainCanvas.frontGraphics;
    	
    	int col2 = topCol + bottomCol;
		int row2 = topRow + bottomRow;
		
		if(topCol >= col2 || topRow >= row2)
			return;    	    		
    	
		// Buffer pixel of the block's first tile, wrapped by the buffer size in tiles. bottomCol
		// and bottomRow are counts, not end positions.
		int bx = (topCol + (playerTileX - bufferX)) % bagSlots * blockSize;
		int by = (topRow + (charmCount - bufferY)) % cellCountY * blockSize;
		
		g.setClip(0, 0, imageWidth, imageHeight);
		
		int sx = bx + bottomCol * blockSize;
		int sy = by + bottomRow * blockSize;
				
		g.setColor(255);
		
		// Clear the block, split where it wraps past the buffer edges
		if(sx <= imageWidth)
			if(sy <= imageHeight)
				fillBackground(g, bx, by, sx - bx, sy - by);
			else
			{
				fillBackground(g, bx, by, sx - bx, imageHeight - by);							
				fillBackground(g, bx, 0, sx - bx, sy - imageHeight);				
			}	
		else
			if(sy <= imageHeight)
			{
				fillBackground(g, bx, by, imageWidth - bx, sy - by);
				fillBackground(g, 0, by, sx - imageWidth, sy - by);
			}
			else
			{
				fillBackground(g, bx, by, imageWidth - bx, imageHeight - by);				
				fillBackground(g, 0, by, sx - imageWidth, imageHeight - by);				
				fillBackground(g, bx, 0, imageWidth - bx, sy - imageHeight);
				fillBackground(g, 0, 0, sx - imageWidth, sy - imageHeight);
			}
		
		int croTop = by;
		
		// One column, one row and a full block take separate loops. croTop and croLeft wrap at the
		// buffer size.
		if(bottomCol == 1)
		{    		
    		for(int row = topRow; row < row2; row++)
    		{
    			if(croTop >= imageHeight)
    				croTop -= imageHeight;
    			
    			drawTileColor(g, topCol * dataStep, row * dataStep, bx, croTop);
    			
    			croTop += blockSize;
    		}
		}
		else
			if(bottomRow == 1)
			{
				int croLeft = bx;
				
				for(int col = topCol; col < col2; col++)
				{
	    			if(croLeft >= imageWidth)
	    				croLeft -= imageWidth;
	    			
	    			drawTileColor(g, col * dataStep, topRow * dataStep, croLeft, by);
	    			
	    			croLeft += blockSize;
	    		}
			}
			else
			{
				int croLeft = bx;    		
				
				for(int col = topCol; col < col2; col++)
				{
	    			if(croLeft >= imageWidth)
	    				croLeft -= imageWidth;
	    			
	    			croTop = by;
	        		for(int row = topRow; row < row2; row++)
	        		{
	        			if(croTop >= imageHeight)
	        				croTop -= imageHeight;
	        			
	        			drawTileColor(g, col * dataStep, row * dataStep, croLeft, croTop);
	        			
	        			croTop += blockSize;
	        		}
	    			
	    			croLeft += blockSize;
	    		}    		
			}
    }
    
    // Draws one tile of the overview map in a color chosen by its type
    private void drawTileColor(Graphics g, int col, int row, int l, int r)
    {
    	// Cells off the map keep the cleared background.
    	if(col < 0 || col >= mapWidth || row < 0 || row >= mapHeight)
    		return;
    	
    	int tile = 0;
    	
    	if((tile = getTileByte(col, row)) <= 14)
    		g.setColor(4172095);
    	else
    		if(15 <= tile && tile <= 23)
    			g.setColor(2125360);
    		else
    			if(24 <= tile && tile <= 28)
    				g.setColor(10469311);
    			else
    				if(29 <= tile && tile <= 33)
    					g.setColor(16762722);
    				else
    					if(34 <= tile && tile <= 54)
    						g.setColor(15790320);
    					else
    						if(55 <= tile && tile <= 60)
    							g.setColor(4376575);
    						else
    							if (66 <= tile && tile <= 74)
    								g.setColor(13074239);    		    	
    							else    							
    								if(75 <= tile)
    									g.setColor(15790320);
    								else
    								{
    									// Tiles 61-65 are drawn only next to a tile outside that range
    									boolean rightOK = false;
    									boolean leftOK = false;
    									boolean bottomOK = false;
    									boolean topOK = false;
    						    		
    									int chkX = 0;
    									int chkY = 0;
    									
    									// Neighbours are checked dataStep cells away in the order
    									// right, left, below, above, stopping at the first one
    									// outside 61-65. Neighbours off the map do not count.
    									if((chkX = col + dataStep) < mapWidth)
    										if(getTileByte(chkX, row) < 61
    												|| 65 < getTileByte(chkX, row))
    										rightOK = true;
    							    	if(!rightOK)
    							    		if(0 <= (chkX = col - dataStep))
    							    			if(getTileByte(chkX, row) < 61
    							    					|| 65 < getTileByte(chkX, row))
    							    			leftOK = true;    					    	
    								    	if(!leftOK)
    								    		if((chkY = row + dataStep) < mapHeight)
    								    			if(getTileByte(col, chkY) < 61
    								    					|| 65 < getTileByte(col, chkY))
    								    			bottomOK = true;
    								    	if(!bottomOK)    						    	
    								    		if(0 <= (chkY = row - dataStep))
    								    			if(getTileByte(col, chkY) < 61
    								    					|| 65 < getTileByte(col, chkY))
    								    			topOK = true;
    								    	// A cell surrounded only by 61-65 tiles or the map
    								    	// edge keeps the background.
    								    	if(!rightOK && !leftOK && !bottomOK && !topOK)
    	    									return;
    								    	
    								    	g.setColor(5939455);
    								}
    	
    	g.fillRect(l, r, blockSize, blockSize);    	
    }
    
    // Creates the tile back buffer on first use
    public static void initBuffer()
    {
    	if(backBuffer == null)
    	{
	    	// 336 x 336 px, of which the ring uses 256 x 336 (16 x 21 tiles). Later calls reuse
	    	// the same buffer.
	    	backBuffer = Image.createImage(1344 / 4, 1344 / 4);
	    	backGraphics = backBuffer.getGraphics();
	    	backGraphics.setFont(Fonts.font);
    	}
    }
    
    private void resetView(boolean scrollX, boolean scrollY)
    {
    	screenWidth = hiScore = mapWidth;
    	screenHeight = lastScore = mapHeight;
    	
    	// Forces a full back buffer redraw on the next scroll.
    	isFullscreen = false;
    	battleStarted = scrollX;
    	cutsceneActive = scrollY;
    }
 
    // Moves the view to the cursor, following a running slide
    private void updateScroll()
	{
    	int scrollX;
    	int scrollY;
    	int scrollStep;
		scrollX = cursorPos[0];
		scrollY = cursorPos[1];
		
		cameraTileX = 0;
		cameraTileY = 0;
		
		int scrollOffset = 0;
		
		if(0 < hudState)
		{
			hudState--;
			
			switch(lastDir)
			{
				case 0:
					cameraTileY = -1;
					break;
				case 1:
					cameraTileX = 1;
					break;
				case 2:
					cameraTileY = 1;
					break;
				case 3:
					cameraTileX = -1;
					break;
			}
			
			// carsState must be nonzero while a slide runs. 16 / carsState steps of carsState px
			// add up to one 16 px tile only when carsState divides 16. With 4 px per step there
			// are 4 steps, and after the first decrement hudState is 3, so the view has moved (4 -
			// 3) * 4 = 4 px.
			int maxSize = 16 / carsState;					
			scrollOffset = (maxSize - hudState) * carsState;
			scrollX = lastX;
			scrollY = lastY;
		}		
		
		loadProgress = scrollX * 16 - scrollOffset * cameraTileX;
		pixelY = scrollY * 16 - scrollOffset * cameraTileY;
		
		// Center the view on the screen
		loadProgress -= 112;
		// 160 is half the 320 px height. The 112 above puts the 16 px cursor tile at the middle of
		// the 240 px width.
		pixelY -= 160;
		
		if(battleStarted)
		{
			scrollStep = hiScore * 16;
			
			// Keeps the view x in 0 to mapWidth * 16 - 1 when the map wraps horizontally.
			while(loadProgress < 0)
				loadProgress += scrollStep;
			
			while(loadProgress >= scrollStep)
				loadProgress -= scrollStep;
		}
		
		if(cutsceneActive)
		{
			scrollStep = lastScore * 16;
			
			while(pixelY < 0)
				pixelY += scrollStep;
			
			while(pixelY >= scrollStep)
				pixelY -= scrollStep;
		}
		
		scrollView();
		
		// Marks the buffer valid so the next update redraws only the tiles that came into view.
		busy = false;
		isFullscreen = true;
	}    
    
    private static void drawMap(Graphics g)
    {    	
    	drawViewport(g);    	
    }
    
	// Brings the back buffer up to the view, redrawing only the tiles that came in
	// when possible and the whole buffer otherwise
	private void scrollView()
	{
		int digCursorX = 0;
		int digCursorY = 0;
		
		boolean dirty = !(isFullscreen && !busy);
		
		if(!dirty)
		{			
			// Pixel offset of the view from the first buffered column. A negative value means the
			// view moved left of it, and the count of new columns is rounded up, so -20 px brings
			// in (20 + 15) / 16 = 2 columns.
			if((digCursorX = loadProgress - bonusTimer * 16) < 0)
			{
				digCursorX = (-digCursorX + 15) / 16;
				
				// A shift of a whole buffer width or more leaves nothing to reuse, so the whole
				// buffer is redrawn.
				if(digCursorX >= 16)
					dirty = true;
				else
				{
					bonusTimer -= digCursorX;
					itemUses -= digCursorX;
					
					if(itemUses < 0)
						itemUses += 16;
					
					if(battleStarted && bonusTimer < 0)
						bonusTimer += hiScore;
							
					redrawRegion(bonusTimer, enemyKills, digCursorX, 21);
				}					
			}					
			else
			{
				// The buffer holds 16 columns (256 px) for a 240 px screen, so the view may sit up
				// to 16 px into it before columns are dropped. 33 px drops (33 - 1) / 16 = 2
				// columns.
				if(digCursorX > 16)
				{
					digCursorX = (digCursorX - 1) / 16;
					
					if(digCursorX >= 16)
						dirty = true;
					else
					{
						bonusTimer += digCursorX;
						itemUses += digCursorX;						
										
						if(itemUses >= 16)
							itemUses -= 16;
						
						if(battleStarted && bonusTimer >= hiScore)
							bonusTimer -= hiScore;
						
						// Columns leaving on the left are reused for the new ones on the right,
						// which begin 16 - n columns after the new first column.
						redrawRegion(bonusTimer + 16 - digCursorX, enemyKills, digCursorX, 21);
					}
				}					
			}
		}
		
		if(!dirty)
		{			
			if((digCursorY = pixelY- enemyKills * 16) < 0)
			{
				digCursorY = (-digCursorY + 15) / 16;
				
				if(digCursorY >= 21)
					dirty = true;
				else
				{
					enemyKills -= digCursorY;
					deathCount -= digCursorY;
					
					if(deathCount < 0)
						deathCount += 21;
					
					if(cutsceneActive && enemyKills < 0)
						enemyKills += lastScore;
					
					redrawRegion(bonusTimer, enemyKills, 16, digCursorY);
				}						
			}						
			else
			{
				if(digCursorY > 16)
				{
					digCursorY = (digCursorY - 1) / 16;
					
					// Vertical shifts redraw all 21 rows once they reach the buffer height.
					if(digCursorY >= 21)
						dirty = true;
					else
					{
						enemyKills += digCursorY;
						deathCount += digCursorY;						
										
						if(deathCount >= 21)
							deathCount -= 21;
						
						if(cutsceneActive && enemyKills >= lastScore)
							enemyKills -= lastScore;
						
						redrawRegion(bonusTimer, enemyKills + 21 - digCursorY, 16, digCursorY);
					}
				}
			}
		}
				
		if(dirty)
		{
			// Java division truncates toward zero, so a negative pixel position takes one less. -5
			// / 16 gives 0, which becomes -1.
			bonusTimer = loadProgress / 16;
			
			if(loadProgress < 0)
				bonusTimer--;
			
			if(battleStarted)
			{
				while(bonusTimer < 0)
					bonusTimer += hiScore;
				
				while(bonusTimer >= hiScore)
					bonusTimer -= hiScore;
			}
			
			enemyKills = pixelY / 16;
			
			if(pixelY < 0)
				enemyKills--;
			
			if(cutsceneActive && enemyKills < 0)
			{
				while(enemyKills < 0)
					enemyKills += lastScore;
				
				while(enemyKills >= lastScore)
					enemyKills -= lastScore;
			}
			
			// A full redraw restarts the ring at offset zero on both axes.
			itemUses = 0;
			deathCount = 0;
			
			redrawRegion(bonusTimer, enemyKills, 16, 21);
		}			
	}
	
	// Draws a block of tiles into the 16 x 21 tile ring back buffer
	private void redrawRegion(int topCol, int topRow, int bottomCol, int bottomRow)
	{
		int col2 = topCol + bottomCol;
		int row2 = topRow + bottomRow;
		
		if(topCol >= col2 || topRow >= row2)
			return;
		
		clipBuffer(0, 0, 256, 336);
		
		// Buffer pixel of map column topCol. If the first column 10 sits at ring slot 3, column 12
		// lands at slot 5, x 80.
		int bx = (topCol + (itemUses - bonusTimer)) % 16 * 16;
		int by = (topRow + (deathCount - enemyKills)) % 21 * 16;
		
		// With wrapping on, the first column is reduced into 0 to screenWidth - 1 while the span
		// length is kept. With screenWidth 40, topCol 38 and 4 columns, the loop runs from 38 to
		// 42.
		int sc1 = battleStarted ? topCol - topCol % screenWidth : 0;
		int sc2 = col2 - sc1;
		sc1 = topCol - sc1;
		
		int sr1 = cutsceneActive ? topRow - topRow % screenHeight : 0;
		int sr2 = row2 - sr1;
		
		int srt = sr2;	
		sr1 = topRow - sr1;
		
		if(bottomCol == 1)
		{
			int croTop = by;
			
			for(int row = sr1; row < srt; row++)
			{
				if(cutsceneActive && row == screenHeight)
				{
					row = 0;
					srt -= screenHeight;
				}
				
				// Ring rows wrap at 336 px (21 rows) and columns at 256 px (16 columns).
				if(croTop >= 336)
					croTop -= 336;
				
				drawTile(backGraphics, sc1, row, bx, croTop);
				
				croTop += 16;
			}
		}
		else
		{
			int croLeft = bx;
			
			if(bottomRow == 1)
			{
				for(int col = sc1; col < sc2; col++)
				{
					// At the map edge the loop restarts at column 0 and shortens its end by the
					// map width, so the example draws 38, 39, 0, 1.
					if(battleStarted && col == screenWidth)
					{
						col = 0;
						sc2 -= screenWidth;
					}
					
					if(croLeft >= 256)
						croLeft -= 256;
					
					drawTile(backGraphics, col, sr1, croLeft, by);
					
					croLeft += 16;
				}
			}
			else
			{
				int croTop = by;
				
				for(int col = sc1; col < sc2; col++)
				{
					if(battleStarted && col == screenWidth)
					{
						col = 0;
						sc2 -= screenWidth;
					}
	    			
	    			if(croLeft >= 256)
	    				croLeft -= 256;
	    			
	    			croTop = by;
	    			// Copied for each column because the inner loop shortens its bound when rows
	    			// wrap.
	    			int row2_0 = srt;
	    			for(int row = sr1; row < row2_0; row++)
	    			{
	    				if(cutsceneActive && row == screenHeight)
	    				{
	    					row = 0;
	    					row2_0 -= screenHeight;
	    				}
	    				
	    				if(croTop >= 336)
	    					croTop -= 336;
	    				
	    				drawTile(backGraphics, col, row, croLeft, croTop);
	    				
	    				croTop += 16;
	    			}
	    			
	    			croLeft += 16;
	    		}				
			}
		}
	}
	
	// Copies the visible part of the ring back buffer to the screen
	private static void drawViewport(Graphics g)
	{
		int sceneL = itemUses * 16;
		int sceneT = deathCount * 16;
		
		int viewX = (itemUses - bonusTimer) * 16 + loadProgress;
		int viewY = (deathCount - enemyKills) * 16 + pixelY;
		
		if(viewX > 256)
			viewX -= 256;
		
		if(viewY > 336)
			viewY -= 336;
		
		int top, left, bot, right;
		
		int offsetY;
		int offsetX;
		
		// A flag of 0 means the view runs past the buffer edge and is drawn in parts
		if(viewX >= sceneL && viewX > 16)
			left = 0;
		else
			left = 1;
		
		if(viewY >= sceneT && viewY > 16)
			top = 0;
		else
			top = 1;
		
		if(left != 0)
		{
			if(top != 0)
			{
				offsetX = 0 - viewX;
				offsetY = 0 - viewY;
				
				bot = 320;
				right = 240;
				
				left = 0;
				top = 0;
			}
			else
			{
				int cutTop = 336 - viewY;
				drawCachedPart(0, 0, 240, cutTop, 0 - viewX, 0 - viewY, g);
				
				offsetX = 0 - viewX;
				offsetY = 0 + cutTop;
				
				bot = 320 - cutTop;
				right = 240;
				
				left = 0;
				top = cutTop;
			}
		}
		else
		{
			if(top != 0)
			{
				// Width from the view to the right edge of the buffer. The rest of the screen
				// comes from the start of the buffer, drawn at screen x cutLeft.
				int cutLeft = 256 - viewX;
				drawCachedPart(0, 0, cutLeft, 320, 0 - viewX, 0 - viewY, g);
				
				offsetX = 0 + cutLeft;
				offsetY = 0 - viewY;
				
				bot = 320;
				right = 240 - cutLeft;
				
				left = cutLeft;
				top = 0;
			}
			else
			{
				int cutLeft = 256 - viewX;
				int cutTop = 336 - viewY;
				
				// When both axes wrap, the screen is pieced together from four parts of the
				// buffer, and the last part is drawn after the branch.
				drawCachedPart(0, 0, cutLeft, cutTop, 0 - viewX, 0 - viewY, g);
				
				drawCachedPart(0 + cutLeft, 0, 240 - cutLeft, cutTop, 0 + cutLeft, 0 - viewY, g);
				
				drawCachedPart(0, 0 + cutTop, cutLeft, 320 - cutTop, 0 - viewX, 0 + cutTop, g);
				
				offsetX = 0 + cutLeft;
				offsetY = 0 + cutTop;
				
				bot = 320 - cutTop;
				right = 240 - cutLeft;
				
				left = cutLeft;
				top = cutTop;
			}
		}
		
		drawCachedPart(left, top, right, bot, offsetX, offsetY, g);
		
		// The full screen clip is restored so later drawing is not cut to the last piece.
		setClipRect(0, 0, 240, 320, g);
	}
	
	/**
	 * right and bot are a width and a height, as setClip takes them, not edge coordinates.
	 */
	private static void drawCachedPart(int left, int top, int right, int bot,
		int x, int y, Graphics g)
	{
		// A piece with no height is skipped. A cutTop of 320 leaves 0 for the lower part.
		if(bot <= 0)
			return;		
		
		setClipRect(left, top, right, bot, g);
		g.drawImage(backBuffer, x, y, Graphics.TOP | Graphics.LEFT);		
	}
	
	private static void setClipRect(int left, int top, int right, int bot, Graphics g)
	{
		g.setClip(left, top, right, bot);
	}
	
	private static void clipBuffer(int left, int top, int right, int bot)
	{
		backGraphics.setClip(left, top, right, bot);
	}
    
	// Draws one 16 x 16 tile from the tile sheet
	private void drawTile(Graphics g, int col, int row, int x, int y)
    {
		int tile;
		
		// Cells outside the map show the tile picked from bitmapBytes.
		if(col < 0 || row < 0 || col >= screenWidth || row >= screenHeight)
	    	tile = bitmapBytes[GameState.playerData.tileIndex];
	    else
	    	tile = getTileByte(col, row);		
		
		// The tile sheet holds 16 tiles of 16 px per row, so tile 37 is row 2, column 5, at (80,
		// 32). The sheet is drawn shifted so only that cell falls inside the clip.
		int tileRow = tile / 16;
		int anchorY = tileRow * 16;
		
		int tileCol = tile % 16;
		int anchorX = tileCol * 16;    			
		
		int leftX = x;
		int topY = y;	
		
		g.setClip(leftX, topY, 16, 16);
		g.drawImage(tileImages[GameState.playerData.imageIndex], leftX - anchorX, topY - anchorY, Graphics.TOP | Graphics.LEFT);
    }
}
