package javax.microedition.lcdui;

import java.util.Vector;

/**
 * Reads what a screen shows and presses its commands, as a user does through the phone's screen
 * and soft keys. It lies in this package because the emulator keeps a Displayable's commands and
 * a Canvas's paint out of other packages' reach.
 */
public class Screens {

    public static Vector labels(Displayable d) {
        Vector commands = d.getCommands(), labels = new Vector();
        for (int i = 0; i < commands.size(); i++) {
            labels.addElement(((Command) commands.elementAt(i)).getLabel());
        }
        return labels;
    }

    public static void press(Displayable d, String label) {
        Vector commands = d.getCommands();
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                d.getCommandListener().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " in " + labels(d));
    }

    /**
     * Drops the display that last showed the screen, as a new start of the phone's VM would: the
     * tests start the MIDlet again in one VM, where a static screen keeps the old display.
     */
    public static void forget(Displayable d) {
        d.currentDisplay = null;
    }

    /** Presses a key of the phone while the canvas is shown. */
    public static void key(Canvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
    }

    /** Taps the canvas at x, y. */
    public static void tap(Canvas canvas, int x, int y) {
        canvas.pointerPressed(x, y);
    }

    /** Paints the canvas into an image, clipped to the given region. */
    public static void paint(Canvas canvas, Image image, int x, int y, int w, int h) {
        Graphics g = image.getGraphics();
        g.setClip(x, y, w, h);
        canvas.paint(g);
    }

    /**
     * Whether the canvas shows the text in the board's message box (white, centred), pixel for
     * pixel as it would draw it.
     */
    public static boolean showsMessage(Canvas canvas, String text) {
        int w = canvas.getWidth(), h = canvas.getHeight();
        Font font = Font.getDefaultFont();
        int x = ((w - font.stringWidth(text)) >> 1) - 5, y = ((h - font.getHeight()) >> 1) - 2;
        int bw = font.stringWidth(text) + 10, bh = font.getHeight() + 4;
        Image shown = Image.createImage(w, h), expected = Image.createImage(w, h);
        canvas.serviceRepaints();
        canvas.paint(shown.getGraphics());
        Graphics g = expected.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, bw, bh);
        g.setColor(0);
        g.setFont(font);
        g.drawString(text, w >> 1, (h - font.getHeight()) >> 1, Graphics.HCENTER | Graphics.TOP);
        // The whole box but its rounded corners, and one pixel past each side.
        int[] a = new int[(bw + 2) * bh], b = new int[(bw + 2) * bh];
        shown.getRGB(a, 0, bw + 2, x - 1, y + 2, bw + 2, bh - 4);
        expected.getRGB(b, 0, bw + 2, x - 1, y + 2, bw + 2, bh - 4);
        for (int i = 0; i < a.length; i++) {
            boolean edge = i % (bw + 2) == 0 || i % (bw + 2) == bw + 1;
            if (edge ? (a[i] & 0xFFFFFF) == 0xFFFFFF : a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The texts that one full paint of the canvas draws, in order; a highlighted one (drawn in
     * the highlight colour) is marked with a leading '*'.
     */
    public static Vector texts(Canvas canvas) {
        final Graphics real = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
        final Vector texts = new Vector();
        canvas.paint(new Graphics() {
            public void setColor(int rgb) { real.setColor(rgb); }
            public void setFont(Font font) { real.setFont(font); }
            public void fillRect(int x, int y, int w, int h) { real.fillRect(x, y, w, h); }
            public void drawImage(Image img, int x, int y, int anchor) { real.drawImage(img, x, y, anchor); }
            public int getClipX() { return real.getClipX(); }
            public int getClipY() { return real.getClipY(); }
            public int getClipWidth() { return real.getClipWidth(); }
            public int getClipHeight() { return real.getClipHeight(); }
            public void drawString(String s, int x, int y, int anchor) {
                texts.addElement((real.getColor() == 0xFFFF3C ? "*" : "") + s);
            }
        });
        return texts;
    }
}
