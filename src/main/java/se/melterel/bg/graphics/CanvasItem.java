/*
 * Holds one string or image drawn at a point with an anchor, visibility and highlight. Strings
 * draw bold yellow when highlighted, black otherwise, or in the custom font if one is set. repaint
 * marks the item dirty and requests its text area; draw paints when forced or dirty.
 */
package se.melterel.bg.graphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CanvasItem
{
	private Object content;
	private int x;
	private int y;
	private int anchor = Graphics.LEFT | Graphics.TOP;
	public boolean visible = true;
	private boolean highlighted;
	private static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private boolean dirty;
	private static final Font defaultFont = Font.getDefaultFont();
	private Font customFont;
	
	public CanvasItem(Object content, int x, int y, boolean visible)
	{
		this.content = content;
		this.x = x;
		this.y = y;
		this.visible = visible;
	}
	
	public CanvasItem(Object content, int x, int y, int anchor)
	{
		this.content = content;
		this.x = x;
		this.y = y;
		this.anchor = anchor;
	}

	public CanvasItem(String content, int x, int y, Font font)
	{
		this(content, x, y, true);
		this.customFont = font;
	}
	
	/**
	 * For String content only, since it casts; measures from x, y as top-left whatever the anchor,
	 * using the bold or default font.
	 */
	public boolean contains(int x, int y)
	{
		Font f = highlighted ? boldFont : defaultFont;
		return (x >= this.x && y >= this.y && x <= this.x + f.stringWidth((String)content) && y <= this.y + f.getHeight());
	}
	
	public void repaint(Canvas canvas)
	{
		Font f = this.customFont != null ? this.customFont : this.highlighted ? boldFont : defaultFont;
		canvas.repaint(x, y, f.stringWidth((String)content), f.getHeight());
		dirty = true;
	}

	/**
	 * Draws the item when visible and either forced or dirty, and clears dirty.
	 */
	protected void draw(Graphics g, boolean forceDraw)
	{
		if(visible && (forceDraw || dirty))
		{
			if(content instanceof String)
			{
				g.setFont(highlighted ? boldFont : defaultFont);
				if(this.customFont != null)
				{
					g.setFont(this.customFont);
				}
				g.setColor(highlighted ? 0x00FFFF3C : 0x00000000);
				g.drawString((String)content, x, y, anchor);
			}
			else if(content instanceof Image)
			{
				g.drawImage((Image)content, x, y, anchor);
			}
		}
		// Cleared even when nothing was drawn, so a hidden item drops its pending redraw.
		dirty = false;
	}

	public void setContent(Object content)
	{
		this.content = content;
	}

	public void setHighlighted(boolean highlighted)
	{
		this.highlighted = highlighted;
	}
}
