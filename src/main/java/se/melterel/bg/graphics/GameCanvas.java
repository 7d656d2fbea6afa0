package se.melterel.bg.graphics;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.melterel.bg.Backgammon;

public class GameCanvas extends Canvas
{
	private static StateListener keyListener;
	private Vector items = new Vector();
	
	/**
	 * Register an {@link StateListener} to be used as key listener.
	 * 
	 * @param listener - the key listener
	 */
	public static void setKeyListener(StateListener listener)
	{
		keyListener = listener;
	}

	protected void keyPressed(int keyCode)
	{
		if(keyListener != null)
		{
			// Map number keys to game actions
			int action;
			// Keypad digits act as arrows and fire; other keys go through the platform's game
			// action mapping.
			switch(keyCode)
			{
				case '2': action = Canvas.UP; break;
				case '4': action = Canvas.LEFT; break;
				case '5': action = Canvas.FIRE; break;
				case '6': action = Canvas.RIGHT; break;
				case '8': action = Canvas.DOWN; break;
				default: action = getGameAction(keyCode);
			}
			keyListener.onStateChanged(action);
		}
	}
	
	public void addItem(CanvasItem item)
	{
		if(item != null)
		{
			items.addElement(item);
		}
	}

	/**
	 * The whole canvas is filled before the items, so later items draw on top of earlier ones.
	 */
	protected void paint(Graphics g)
	{
		g.setColor(0x00218618);
		g.fillRect(0, 0, getWidth(), getHeight());
		for(Enumeration e = items.elements(); e.hasMoreElements();)
		{
			CanvasItem item = (CanvasItem)e.nextElement();
			// Every paint draws every visible item, since the fill above has erased its clip; the
			// graphics keep the drawing inside that clip.
			item.draw(g, true);
		}
	}

	protected void pointerPressed(int x, int y)
	{
		Backgammon.handlePointer(x, y);
	}
}
