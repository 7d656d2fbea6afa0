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

    /** Paints the canvas into an image, clipped to the given region. */
    public static void paint(Canvas canvas, Image image, int x, int y, int w, int h) {
        Graphics g = image.getGraphics();
        g.setClip(x, y, w, h);
        canvas.paint(g);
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
