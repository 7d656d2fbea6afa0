/*
 * Draws a backgammon board on one shared canvas and turns pointer taps into point numbers for a
 * listener. Geometry is computed per canvas size and orientation, and a background image holds the
 * triangles and frames. Each paint composes checkers, borne-off bars, scores, dice and a message
 * into an offscreen image, then copies it to the screen. Static setters change board, dice,
 * selection, message or timer and request repaints of the affected area, some waiting for the
 * paint to finish. animateMove relies on that wait: it paints the board with one checker lifted,
 * then slides that checker over the offscreen copy frame by frame.
 */
package se.melterel.bg.graphics;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import se.melterel.bg.Backgammon;
import se.melterel.bg.GameSession;
import se.melterel.bg.board.Board;
import se.melterel.bg.board.BoardScreen;
import se.melterel.bg.board.Move;

public class BoardView extends GameCanvas
{
	/**
	 * Side of one point column and one checker in pixels, a fourteenth of boardHeight.
	 */
	protected static byte cellSize;
	/**
	 * A quarter of cellSize; the thickness of each borne-off checker bar.
	 */
	protected static byte cellMargin;

	protected Board board;
	/**
	 * Two die values that index diceImages directly, so each must be 1 to 6; null hides the dice.
	 */
	private byte[] dice;
	/**
	 * Selects the grey die images instead of the white ones.
	 */
	private boolean diceFlipped;
	
	/**
	 * In landscape these are the canvas width and height, in portrait they are swapped, so in both
	 * orientations boardWidth runs along the direction checkers stack.
	 */
	protected int boardWidth;
	protected int boardHeight;
	protected int barOffset;
	/**
	 * Leading edge of each of the twelve point columns: indexes 0 to 5 lie before the bar at
	 * column 6, indexes 6 to 11 after it.
	 */
	protected int[] pointOffsets = new int[12];
	protected int[] taperSteps;
	private Image boardImage;
	/**
	 * Point shown as selected: 1 to 24, 0 or 25 for the bar, 26 for the tray outline, -1 for none.
	 */
	private byte selectedPoint = -1;
	/**
	 * Selection before the latest change, redrawn in normal colours by the partial paint path.
	 */
	private byte previousPoint = -1;
	/**
	 * When set, the next paint rebuilds its whole clip from the background image instead of only
	 * the two selection points.
	 */
	private boolean dirty;
	private static BoardView instance = new BoardView();
	/**
	 * Composed frame; the drag and timer paths draw on the screen over a copy of it without
	 * changing it.
	 */
	private Image offscreen;
	private boolean highlightOn;
	private static Image[][] diceImages = new Image[2][6];
	private int[][] diceCenters;
	/**
	 * Timer sweep in degrees, 0 to -360; -1 hides the timer.
	 */
	private short timerAngle = -1;
	private static boolean landscape;
	/**
	 * Rectangles as x, y, width, height: outerRect is the tray from column 13 on, barRect the bar
	 * at column 6.
	 */
	private int[] outerRect;
	private int[] barRect;
	private static short lastHeight;
	private static short timerX;
	private static short timerY;
	private static short lastWidth;
	private static Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static String message;
	/**
	 * Fill then outline colour; black has no visible outline since both match, white gets a black
	 * one.
	 */
	private static final int[] blackColors = new int[] { 0x00000000, 0x00000000 };
	private static final int[] whiteColors = new int[] { 0x00FFFFFF, 0 };

	/**
	 * Top-left of the checker being animated; -1 means no animation, which paint uses to choose
	 * its path.
	 */
	private static int dragX = -1;
	private static int dragY;
	private static int lastDragX;
	private static int lastDragY;
	/**
	 * Turn of the player whose checker is in flight, or 0; paint adds that checker back to its
	 * on-board count.
	 */
	private static byte currentPlayer;
	/**
	 * Non-zero asks for an ActionThread to be started after the next paint that reaches the end.
	 */
	public byte pendingAction;
	private static short lastTimerAngle;
	private static BoardScreen pointerListener;
	
	/**
	 * Builds the singleton's layout at class load, so the rectangles and offsets exist before any
	 * static setter uses them.
	 */
	static
	{
		instance.computeLayout();
	}

	protected void computeLayout()
	{
		if(Backgammon.landscape)
		{
			boardWidth = getWidth();
			boardHeight = getHeight();
			landscape = true;
		}
		else
		{
			boardWidth = getHeight();
			boardHeight = getWidth();
			landscape = false;
		}
		lastHeight = (short)getHeight();
		lastWidth = (short)getWidth();
		// Example: a 240 by 320 portrait canvas gives boardHeight 240, cellSize 17 and cellMargin
		// 4.
		cellSize = (byte)(boardHeight / 14);
		cellMargin = (byte)(cellSize >> 2);
		timerY = (short)(cellSize * 6);
		timerX = (short)((getHeight() - cellSize) >> 1);
		// Builds white then grey 15-pixel die faces: odd values get a centre pip, 2 and up one
		// diagonal pair, 4 and up the other pair, 6 a middle pair.
		for(int i = 0; i < 2; i++)
		{
			for(int j = 1; j <= 6; j++)
			{
				diceImages[i][j - 1] = Image.createImage(15, 15);
				Graphics g = diceImages[i][j - 1].getGraphics();
				g.setColor(i == 0 ? 0x00FFFFFF : 0x00AAAAAA);
				g.fillRect(0, 0, 15, 15);
				g.setColor(0);
				g.drawRect(0, 0, 14, 14);
				if(j % 2 == 1)
				{
					g.fillRect(6, 6, 3, 3);
				}
				if(j != 1)
				{
					g.fillRect(2, 2, 3, 3);
					g.fillRect(10, 10, 3, 3);
				}
				if(j >= 4)
				{
					g.fillRect(10, 2, 3, 3);
					g.fillRect(2, 10, 3, 3);
				}
				if(j == 6)
				{
					g.fillRect(2, 6, 3, 3);
					g.fillRect(10, 6, 3, 3);
				}
			}
		}

		diceCenters = new int[][]
		{
			{
			landscape ? boardWidth >> 1 : cellSize * 3,
					landscape ? cellSize * 3 : boardWidth >> 1 },
			{
			landscape ? boardWidth >> 1 : cellSize * 9
					+ boardHeight / 10,
					landscape ? cellSize * 9 + boardHeight / 10
							: boardWidth >> 1 } };
		// Column 6 is the bar, so the second half starts at column 7; with cellSize 17 the offsets
		// run 0 to 85, then 119 to 204.
		barOffset = cellSize * 7;
		for(int i = 0; i < 6; i++)
		{
			pointOffsets[i] = cellSize * i;
		}
		for(int i = 0; i < 6; i++)
		{
			pointOffsets[i + 6] = barOffset + cellSize * i;
		}
		// With cellSize 20 and boardWidth 240 the point length is 80 and step i is 162 * i / 20,
		// giving 0, 8, 16 up to 81 at i = 10, the triangle's tip line.
		taperSteps = new int[(cellSize >> 1) + 1];
		int taperPad = 1;
		int pointLength = 2 * boardWidth / 6;
		for(int i = 0; i < (cellSize >> 1) + 1; i++)
		{
			taperSteps[i] = (pointLength + taperPad) * i * 2 / cellSize;
		}
		// Recreated at canvas size, so any layout change also drops the old composed frame.
		offscreen = Image.createImage(getWidth(), getHeight());
		if(!landscape)
		{
			outerRect = new int[]
			{ 13 * cellSize, 0, boardHeight - 13 * cellSize, boardWidth };
			barRect = new int[]
			{ cellSize * 6, 0, cellSize, boardWidth };
		}
		else
		{
			outerRect = new int[]
			{ 0, 13 * cellSize, boardWidth, boardHeight - 13 * cellSize };
			barRect = new int[]
			{ 0, cellSize * 6, boardWidth, cellSize };
		}
	}

	/**
	 * Get the singleton instance of this view.
	 * 
	 * @return the view singleton
	 */
	public static BoardView getInstance()
	{
		return instance;
	}

	/**
	 * Draws one point's checker stack, starting at its half's board edge and stepping inward. On
	 * the bar points 0 and 25 the stake, when above 1, is drawn and pushes one stack away from it.
	 * An empty point, or one whose base cell misses the clip, draws nothing more.
	 */
	protected void drawPoint(Graphics g, int point)
	{
		int boardY = 1;
		int boardX = 0;
		if(point <= 12)
		{
			boardY = boardWidth - 1 - cellSize;
		}
		if(point == 0 || point == 25)
		{
			boardX = cellSize * 6 + 1;
			if(GameSession.current.stake > 1)
			{
				String s = String.valueOf(GameSession.current.stake);
				g.setColor(0);
				if(GameSession.current.cubeOnOpponent)
				{
					if(point == 0)
					{
						boardY -= g.getFont().getHeight() + 1;
					}
					if(landscape)
					{
						g.drawString(s, 1, cellSize * 6, Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						g.drawString(s, boardX + cellSize / 2, boardWidth - 1,
								Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
				else
				{
					if(point == 25)
					{
						boardY += g.getFont().getHeight() + 1;
					}
					if(landscape)
					{
						g.drawString(s, boardWidth - 1, cellSize * 6, Graphics.TOP | Graphics.RIGHT);
					}
					else
					{
						g.drawString(s, boardX + cellSize / 2, 1,
								Graphics.TOP | Graphics.HCENTER);
					}
				}
			}
		}
		else
		{
			if(point <= 12)
			{
				// Point 1 maps to index 11 and point 12 to 0, while points 13 to 24 map to 0 to
				// 11, so both halves run the same way across the screen.
				boardX = pointOffsets[12 - point];
			}
			else
			{
				boardX = pointOffsets[point - 13];
			}
		}
		byte pointHeight = board.pointAt(point);
		if(pointHeight == 0)
		{
			return;
		}
		// Culls on the base checker's cell, mapped to screen axes in landscape.
		if(landscape)
		{
			if(g.getClipX() > boardWidth - boardY
					|| g.getClipX() + g.getClipWidth() < boardWidth - boardY - cellSize
					|| g.getClipY() > boardX + cellSize
					|| g.getClipY() + g.getClipHeight() < boardX)
			{
				return;
			}
		}
		else if(g.getClipX() > boardX + cellSize
				|| g.getClipX() + g.getClipWidth() < boardX
				|| g.getClipY() > boardY + cellSize
				|| g.getClipY() + g.getClipHeight() < boardY)
		{
			return;
		}
		// Negative counts are white checkers, positive black; the colour choice below re-reads the
		// signed value.
		if(pointHeight < 0)
		{
			pointHeight = (byte)-pointHeight;
		}
		// A selected point draws every checker in one flat highlight colour with no outline.
		int[] colors = point == selectedPoint ? new int[]
		{ highlightOn ? 0x00FFFF00 : 0x00004080 }
				: board.pointAt(point) < 0 ? whiteColors : blackColors;
		g.setColor(colors[0]);
		// Stacks above half the canvas height are squeezed: with cellSize 20 and height 320, eight
		// checkers keep step 20 since 160 is not above 160, nine get 300 / 18 = 16.
		byte stackStep = (byte)(cellSize * pointHeight > getHeight() >> 1 ? (getHeight() - cellSize)
				/ (pointHeight << 1)
				: cellSize);
		for(int i = 0; i < pointHeight; i++)
		{
			g.fillArc(landscape ? boardWidth - boardY
					- cellSize : boardX, landscape ? boardX
					: boardY, cellSize, cellSize, 0, 360);
			if(colors.length > 1 && colors[0] != colors[1])
			{
				g.setColor(colors[1]);
				g.drawArc(landscape ? boardWidth - boardY
						- cellSize : boardX, landscape ? boardX
						: boardY, cellSize, cellSize, 0, 360);
				g.setColor(colors[0]);
			}
			// Points above 12 grow down from the top edge, the others up from the bottom.
			boardY += point > 12 ? stackStep : -stackStep;
		}
	}

	/**
	 * Triangle colour for a point, matching drawBoardImage's even white, odd red pattern so a
	 * redrawn triangle blends in; only an empty selected point gets the highlight colour.
	 */
	protected int pointColor(int point)
	{
		if(point == selectedPoint && board.pointAt(point) == 0)
		{
			return highlightOn ? 0x00FFFF00 : 0x00004080;
		}
		if(point % 2 == 0)
		{
			return 0x00FFFFFF;
		}
		else
		{
			return 0x00FF0000;
		}
	}

	/**
	 * Renders the background once per layout: felt, all 24 triangles and the frame, tray and bar
	 * outlines; every full redraw starts by copying it.
	 */
	protected void drawBoardImage()
	{
		boardImage = Image.createImage(getWidth(), getHeight());
		Graphics g = boardImage.getGraphics();
		g.setColor(0x00008040);
		g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
		for(int i = 1; i <= 12; i++)
		{
			drawPointTriangle(g, i, i % 2 == 0 ? 0x00FFFFFF : 0x00FF0000);
			drawPointTriangle(g, 25 - i, i % 2 == 0 ? 0x00FF0000 : 0x00FFFFFF);
		}
		g.setColor(0);
		g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		g.setColor(0);
		g.drawRect(outerRect[0], outerRect[1], outerRect[2], outerRect[3]);
		g.drawRect(barRect[0], barRect[1], barRect[2], barRect[3]);
	}

	/**
	 * Draws a triangle as pairs of lines from the board edge, one from each side of the column
	 * moving toward its middle, with lengths from taperSteps. Example: point 3 gets column 3 past
	 * barOffset, spanning barOffset plus 3 to 4 cells, as pointOffsets[9] does.
	 */
	protected void drawPointTriangle(Graphics g, int point, int color)
	{
		g.setColor(color);
		int boardY = 1;
		int y = barOffset;
		int column = 6 - point;
		if(point <= 12)
		{
			boardY = this.boardWidth - 1;
		}
		if(point > 6 && point <= 12)
		{
			y = 0;
			column = 12 - point;
		}
		else if(point > 12 && point <= 18)
		{
			y = 0;
			column = point - 13;
		}
		else if(point > 18)
		{
			column = point - 19;
		}
		int boardX = y + column * cellSize;
		y += (column + 1) * cellSize;
		for(int i = 0; i < (cellSize >> 1) + 1; i++)
		{
			// Landscape maps board length to screen x, counted back from boardWidth.
			if(landscape)
			{
				if(point > 12)
				{
					g.drawLine(this.boardWidth - boardY, boardX + i,
							this.boardWidth - (boardY + taperSteps[i]), boardX
									+ i);
					g.drawLine(this.boardWidth - boardY, y - i, this.boardWidth
							- (boardY + taperSteps[i]), y - i);
				}
				else
				{
					g.drawLine(this.boardWidth - boardY, boardX + i,
							this.boardWidth - (boardY - taperSteps[i]), boardX
									+ i);
					g.drawLine(this.boardWidth - boardY, y - i, this.boardWidth
							- (boardY - taperSteps[i]), y - i);
				}
			}
			else
			{
				if(point > 12)
				{
					g.drawLine(boardX + i, boardY, boardX + i, boardY
							+ taperSteps[i]);
					g.drawLine(y - i, boardY, y - i, boardY + taperSteps[i]);
				}
				else
				{
					g.drawLine(boardX + i, boardY, boardX + i, boardY
							- taperSteps[i]);
					g.drawLine(y - i, boardY, y - i, boardY - taperSteps[i]);
				}
			}
		}
	}

	protected synchronized void paint(Graphics graphics)
	{
		// Layout depends on canvas size and Backgammon.landscape; any change rebuilds it and
		// the cached background.
		if(getWidth() != lastWidth || getHeight() != lastHeight
				|| Backgammon.landscape != landscape)
		{
			computeLayout();
			boardImage = null;
			dirty = true;
		}
		// A paint covering the whole canvas always takes the full redraw.
		if(!dirty && getWidth() == graphics.getClipWidth()
				&& getHeight() == graphics.getClipHeight())
		{
			dirty = true;
		}
		if(boardImage == null)
		{
			drawBoardImage();
		}
		// During animation the offscreen image, painted by setBoard with the checker lifted, is
		// copied and the checker drawn on top in the mover's colours; nothing else is redrawn.
		if(dragX != -1)
		{
			graphics.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
			lastDragX = dragX;
			lastDragY = dragY;
			int[] colors = board.getTurn() == 1 ? blackColors : whiteColors;
			graphics.setColor(colors[0]);
			graphics.fillArc(dragX, dragY, cellSize, cellSize, 0, 360);
			if(colors[0] != colors[1])
			{
				graphics.setColor(colors[1]);
				graphics.drawArc(dragX, dragY, cellSize, cellSize, 0, 360);
			}
			return;
		}
		Graphics g = offscreen.getGraphics();
		g.setFont(labelFont);
		// Keeps all redrawing inside the requested area of the offscreen image.
		g.clipRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
		if(dirty)
		{
			dirty = false;
			g.drawImage(boardImage, 0, 0, 0);
			if(dragX != -1)
			{
				g.setColor(0);
				g.fillArc(dragX, dragY, cellSize, cellSize, 0, 360);
			}
			if(selectedPoint != -1 && selectedPoint != 26
					&& board.pointAt(selectedPoint) == 0)
			{
				drawPointTriangle(g, selectedPoint, pointColor(selectedPoint));
			}
			for(int i = 1; i <= 6; i++)
			{
				drawPoint(g, i);
				drawPoint(g, i + 6);
				drawPoint(g, 19 - i);
				drawPoint(g, 25 - i);
			}
			drawPoint(g, 0);
			drawPoint(g, 25);
			// Counts each side's checkers, bar included, so borne-off checkers are 15 minus that;
			// the checker in flight is missing from the board, so currentPlayer adds it back.
			int player1On = 0;
			int player0On = 0;
			for(byte i = 0; i <= 25; i++)
			{
				if(board.pointAt(i) > 0)
				{
					player1On += board.pointAt(i);
				}
				else
				{
					player0On -= board.pointAt(i);
				}
			}
			if(currentPlayer == -1)
			{
				player0On++;
			}
			else if(currentPlayer == 1)
			{
				player1On++;
			}
			// In match play the points still needed are shown, and that label's height pushes the
			// borne-off bars aside.
			int off = 1;
			if(GameSession.current.pointsToWin != 1)
			{
				g.setColor(0);
				if(landscape)
				{
					g.drawString(String.valueOf(GameSession.current.pointsToWin - GameSession.current.player1Points), outerRect[2] - 2, outerRect[1] + 1, Graphics.TOP | Graphics.RIGHT);
				}
				else
				{
					g.drawString(String.valueOf(GameSession.current.pointsToWin - GameSession.current.player1Points), outerRect[0] + 2, outerRect[1] + 1, Graphics.TOP | Graphics.LEFT);
				}
				off = g.getFont().getHeight() + 1;
			}
			g.setColor(blackColors[0]);
			// Each borne-off checker is a bar cellMargin thick with a one-pixel gap; with
			// cellMargin 4 bar i starts 5 * i past the offset. Black fills from the left in
			// landscape, from the bottom in portrait.
			for(byte i = 0; i < 15 - player1On; i++)
			{
				if(landscape)
				{
					g.fillRect(off + i * cellMargin + i, 13 * cellSize + 2,
							cellMargin, cellSize);
				}
				else
				{
					g.fillRect(13 * cellSize + 2, boardWidth - off - (i + 1)
							* cellMargin - i, cellSize, cellMargin);
				}
			}
			int off2 = 1;
			if(GameSession.current.pointsToWin != 1)
			{
				g.setColor(0);
				if(landscape)
				{
					g.drawString(String.valueOf(GameSession.current.pointsToWin - GameSession.current.player0Points), outerRect[0] + 2, outerRect[1] + 1, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.drawString(String.valueOf(GameSession.current.pointsToWin - GameSession.current.player0Points), outerRect[0] + 2, outerRect[3] - 1, Graphics.LEFT | Graphics.BOTTOM);
				}
				off2 = g.getFont().getHeight() + 1;
			}
			g.setColor(whiteColors[0]);
			// White fills from the opposite end: the right in landscape, the top in portrait.
			for(int i = 0; i < 15 - player0On; i++)
			{
				if(landscape)
				{
					g.fillRect(boardWidth - off2 - (i + 1) * cellMargin - i,
							13 * cellSize + 2, cellMargin, cellSize);
				}
				else
				{
					g.fillRect(1 + 13 * cellSize + 2, off2 + i * cellMargin + i,
							cellSize, cellMargin);
				}
			}
			if(dice != null)
			{
				g.drawImage(
						diceImages[diceFlipped ? 1 : 0][dice[0] - 1],
						diceCenters[0][0], diceCenters[0][1],
						Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(
						diceImages[diceFlipped ? 1 : 0][dice[1] - 1],
						diceCenters[1][0], diceCenters[1][1],
						Graphics.VCENTER | Graphics.HCENTER);
			}
			if(selectedPoint == 26)
			{
				g.setColor(0x00FFFF00);
				g.drawRect(outerRect[0], outerRect[1], outerRect[2],
						outerRect[3]);
			}
			// The shifts apply after the subtraction, so box and text sit centred in the leftover
			// space, the box 5 pixels wider each side and 2 above the text.
			if(message != null)
			{
				Font font = Font.getDefaultFont();
				int w = font.stringWidth(message);
				g.setFont(font);
				g.setColor(0x00FFFFFF);
				g.fillRoundRect((getWidth() - w >> 1) - 5, (getHeight()
						- font.getHeight() >> 1)
						- 2, w + 10, font.getHeight() + 4, 3, 3);
				g.setColor(0x00000000);
				g.drawString(message, getWidth() >> 1, getHeight()
						- font.getHeight() >> 1, Graphics.HCENTER
						| Graphics.TOP);
			}
		}
		// The timer arc is drawn straight onto the screen over the offscreen copy, and returns.
		// Start angle 90 is twelve o'clock; the negative sweep runs clockwise.
		if(timerAngle != -1)
		{
			graphics.drawImage(offscreen, 0, 0, 0);
			graphics.setColor(0x00A0);
			if(landscape)
			{
				graphics.fillArc(timerX, timerY, cellSize, cellSize, 90,
						timerAngle);
			}
			else
			{
				graphics.fillArc(timerY, timerX, cellSize, cellSize, 90,
						timerAngle);
			}
			lastTimerAngle = timerAngle;
			return;
		}
		// Also runs right after a full redraw, which has just cleared dirty; it restores the
		// previous selection and draws the current one as triangle or stack, plus the tray outline
		// when either is 26.
		if(!dirty)
		{
			if(previousPoint != -1 && previousPoint != 26)
			{
				if(board.pointAt(previousPoint) == 0)
				{
					drawPointTriangle(g, previousPoint,
							pointColor(previousPoint));
				}
				else
				{
					drawPoint(g, previousPoint);
				}
			}
			if(selectedPoint != -1 && selectedPoint != 26)
			{
				if(board.pointAt(selectedPoint) == 0)
				{
					drawPointTriangle(g, selectedPoint,
							pointColor(selectedPoint));
				}
				else
				{
					drawPoint(g, selectedPoint);
				}
			}
			if(selectedPoint == 26 || previousPoint == 26)
			{
				g.setColor(selectedPoint == 26 ? 0x00FFFF00 : 0x00000000);
				g.drawRect(outerRect[0], outerRect[1], outerRect[2], outerRect[3]);
			}
		}
		graphics.drawImage(offscreen, 0, 0, 0);
		if(pendingAction != 0)
		{
			// Cleared before the thread starts, and paint is synchronized since the host may paint
			// from more than one thread, so each request is handed off once.
			byte action = pendingAction; 
			pendingAction = 0;
			new ActionThread(action).start();
		}
	}

	/**
	 * Requests a repaint of a point's screen area: the bar for 0 and 25, the tray for 26,
	 * otherwise its column on its half. It always sets dirty, and a negative point only sets
	 * dirty.
	 */
	public static void repaintPoint(byte point)
	{
		if(point == 0 || point == 25)
		{
			instance.repaint(instance.barRect[0], instance.barRect[1],
					instance.barRect[2], instance.barRect[3]);
		}
		else if(point == 26)
		{
			instance.repaint(instance.outerRect[0], instance.outerRect[1],
					instance.outerRect[2], instance.outerRect[3]);
		}
		else if(point > 0)
		{
			int offset = point > 12 ? instance.pointOffsets[point - 13]
					: instance.pointOffsets[12 - point];
			if(landscape)
			{
				instance.repaint(point > 12 ? instance.boardWidth / 2 : 0,
						offset, instance.boardWidth / 2, cellSize);
			}
			else
			{
				instance.repaint(offset, point > 12 ? 0 : instance.boardWidth
						/ 2, cellSize, instance.boardWidth / 2);
			}
		}
		instance.dirty = true;
	}

	/**
	 * Acts only when point or highlight changes; repaints old and new areas and keeps the old one
	 * for the partial paint path.
	 */
	public static void selectPoint(byte point, boolean highlight)
	{
		if(point != instance.selectedPoint || highlight != instance.highlightOn)
		{
			repaintPoint(instance.selectedPoint);
			repaintPoint(point);
			instance.previousPoint = instance.selectedPoint;
			instance.selectedPoint = point;
			instance.highlightOn = highlight;
		}
	}

	public static void clearSelection()
	{
		instance.previousPoint = instance.selectedPoint;
		repaintPoint(instance.selectedPoint);
		instance.selectedPoint = -1;
	}

	/**
	 * serviceRepaints waits for the paint, so the offscreen image holds this board before
	 * animateMove starts copying it.
	 */
	public static void setBoard(Board board)
	{
		instance.board = board;
		instance.dirty = true;
		instance.repaint();
		instance.serviceRepaints();
	}

	/**
	 * A non-null roll starts the shared player when sound is on, ignoring any failure; each roll
	 * resets the dice to the white set.
	 */
	public static void setDice(byte[] dice)
	{
		if(dice != null && Backgammon.audioAvailable && Backgammon.soundOn)
		{
			try { ((Player)Backgammon.player).start(); }
			catch(Throwable t) {}
		}
		instance.dice = dice;
		setDiceOrientation(false);
	}

	public static void setDiceOrientation(boolean invert)
	{
		instance.diceFlipped = invert;
		instance.dirty = true;
		instance.repaint();
		instance.serviceRepaints();
	}

	/**
	 * Progress 0 to 100 becomes a clockwise sweep of 0 to -360; 25 gives -90. Only a sweep grown
	 * by over 20 degrees, or shrunk, including hiding with -1, is repainted: from -90, -100 is
	 * skipped and -115 repaints.
	 */
	public static void setTimerAngle(byte progress)
	{
		if(progress == -1)
		{
			instance.timerAngle = -1;
		}
		else
		{
			instance.timerAngle = (short)(-360 * progress / 100);
		}
		if(instance.timerAngle < lastTimerAngle - 20
				|| instance.timerAngle > lastTimerAngle)
		{
			if(landscape)
			{
				instance.repaint(timerX, timerY, cellSize, cellSize);
			}
			else
			{
				instance.repaint(timerY, timerX, cellSize, cellSize);
			}
			instance.serviceRepaints();
		}
	}

	/**
	 * Register a {@link BoardScreen} to receive pointer selections.
	 * 
	 * @param listener
	 *            - the pointer listener
	 */
	public static void setPointerListener(BoardScreen listener)
	{
		BoardView.pointerListener = listener;
	}

	/**
	 * Within 15 pixels of a die centre on both axes gives -1, column 6 the bar as 0, columns past
	 * 12 the tray as 26. Otherwise the column, less one past the bar, gives 13 to 24 on the half
	 * holding those points and 12 down to 1 on the other; column 8 gives 20 or 5.
	 */
	protected void pointerPressed(int x, int y)
	{
		if(pointerListener == null)
		{
			return;
		}
		if(Math.abs(diceCenters[0][0] - x) < 15
				&& Math.abs(diceCenters[0][1] - y) < 15
				|| Math.abs(diceCenters[1][0] - x) < 15
				&& Math.abs(diceCenters[1][1] - y) < 15)
		{
			pointerListener.selectPoint((byte)-1);
			return;
		}
		int point = landscape ? y / cellSize : x / cellSize;
		if(point == 6)
		{
			pointerListener.selectPoint((byte)0);
		}
		else if(point > 12)
		{
			pointerListener.selectPoint((byte)26);
		}
		else if(landscape ? x > boardWidth >> 1
				: y < boardWidth >> 1)
		{
			pointerListener.selectPoint((byte)((point > 6 ? point - 1 : point) + 13));
		}
		else
		{
			pointerListener.selectPoint((byte)(12 - (point > 6 ? point - 1
					: point)));
		}
	}

	/**
	 * null removes the message box; the repaint is not waited for.
	 */
	public static void setMessage(String newMessage)
	{
		message = newMessage;
		instance.dirty = true;
		instance.repaint();
	}

	/**
	 * Screen top-left of the count-th checker, from 0, on a point, using drawPoint's geometry; the
	 * bar shift measures labelFont, the font paint gives drawPoint.
	 */
	private static int[] computeChipPosition(Board board, int point, int count)
	{
		int boardY = 1;
		int boardX = 0;
		if(point <= 12)
		{
			boardY = instance.boardWidth - 1 - cellSize;
		}
		if(point == 0 || point == 25)
		{
			boardX = cellSize * 6 + 1;
			if(GameSession.current.stake > 1)
			{
				if(GameSession.current.cubeOnOpponent && point == 0)
				{
					boardY -= labelFont.getHeight() + 1;
				}
				else if(!GameSession.current.cubeOnOpponent && point == 25)
				{
					boardY += labelFont.getHeight() + 1;
				}
			}
		}
		else
		{
			if(point <= 12)
			{
				boardX = instance.pointOffsets[12 - point];
			}
			else
			{
				boardX = instance.pointOffsets[point - 13];
			}
		}
		byte pointHeight = (byte)Math.abs(board.pointAt(point));
		byte stackStep = (byte)(cellSize * pointHeight > instance.getHeight() >> 1 ? (instance.getHeight() - cellSize)
				/ (pointHeight << 1)
				: cellSize);
		boardY += count * (point > 12 ? stackStep : -stackStep);
		if(landscape)
		{
			return new int[] { instance.boardWidth - boardY - cellSize, boardX };
		}
		else
		{
			return new int[] { boardX, boardY };
		}
	}

	/**
	 * Plays each sub-move on a copy of the board: lifts one checker from the start point, paints
	 * that board synchronously, slides the checker to its destination slot with dragX set, then
	 * lands it, sending a lone opposing checker to the bar. The view keeps the copy as its board,
	 * so the last landing shows at its next paint.
	 */
	public static void animateMove(Board board, Move move)
	{
		currentPlayer = board.getTurn();
		byte[] moves = move.getMoves();
		Board b = new Board(board);
		for(int i = 0; i < move.moveCount(); i++)
		{
			// Moves come as start and end pairs; counts are signed by turn, so subtracting the
			// turn removes one of the mover's checkers.
			byte startPoint = moves[i << 1];
			byte endPoint = moves[(i << 1) + 1];
			b.getPoints()[startPoint] -= b.getTurn();
			setBoard(b);
			// After the removal the point's size equals the lifted checker's old slot index.
			int[] start = computeChipPosition(b, startPoint,
					Math.abs(b.pointAt(startPoint)));
			int[] end;
			// End 0 flies the checker to the mover's corner of the tray, where its borne-off bars
			// start.
			if(endPoint == 0)
			{
				end = landscape ? new int[] {
						board.getTurn() == 1 ? 1 : instance.outerRect[2] - cellSize - 1,
						instance.outerRect[1] } : new int[] {
						instance.outerRect[0],
						board.getTurn() == 1 ? instance.boardWidth - cellSize - 1 : 1 };
			}
			else
			{
				// A lone opposing checker will be hit, so the mover lands in slot 0 over it;
				// otherwise on top of the stack.
				end = computeChipPosition(b, endPoint,
						b.pointAt(endPoint) == -b.getTurn() ? 0 : Math
								.abs(b.pointAt(endPoint)));
			}
			// Steps 2 pixels a frame on the longer axis and derives the other from a quadratic in
			// that coordinate, so the path curves yet meets both ends: at start[0] it gives
			// start[1], at end[0] end[1]. A remaining single pixel is snapped so the loop ends.
			boolean horizontal = Math.abs(start[0] - end[0]) > Math.abs(start[1]
					- end[1]);
			dragX = start[0];
			dragY = start[1];
			while(!(horizontal && dragX == end[0] || !horizontal && dragY == end[1]))
			{
				instance.repaint(dragX - 1, dragY - 1, cellSize + 3, cellSize + 3);
				if(horizontal)
				{
					dragX += end[0] > start[0] ? 2 : -2;
					if(Math.abs(dragX - end[0]) == 1)
					{
						dragX = end[0];
					}
					dragY = start[1] + (start[1] - end[1])
							* (dragX * dragX - start[0] * start[0])
							/ (start[0] * start[0] - end[0] * end[0]);
				}
				else
				{
					dragY += end[1] > start[1] ? 2 : -2;
					if(Math.abs(dragY - end[1]) == 1)
					{
						dragY = end[1];
					}
					dragX = start[0] + (start[0] - end[0])
							* (dragY * dragY - start[1] * start[1])
							/ (start[1] * start[1] - end[1] * end[1]);
				}
				instance.repaint(dragX - 1, dragY - 1, cellSize + 3, cellSize + 3);
				// Aims at 2 ms a frame; a slower paint leaves a negative time, which Thread.sleep
				// rejects with an exception that is caught, so there is no wait.
				long t = System.currentTimeMillis();
				instance.serviceRepaints();
				t = 2 - (System.currentTimeMillis() - t);
				try { Thread.sleep(t); } catch(Exception e) {}
			}
			dragX = -1;
			// The hit checker goes to its bar: 0 when turn is 1, where adding -1 keeps the
			// opposing sign, else 25.
			if(b.getPoints()[endPoint] == -b.getTurn())
			{
				b.getPoints()[endPoint] = 0;
				b.getPoints()[b.getTurn() == 1 ? 0 : 25] -= b.getTurn();
			}
			// Bearing off adds nothing; the checker shows as a borne-off bar instead.
			if(endPoint != 0)
			{
				b.getPoints()[endPoint] += b.getTurn();
			}
		}
		currentPlayer = 0;
	}
}
