import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing and loading helpers shared by every screen: images from /images, number images built
 * from digit strips, panels, wrapped text, arc sectors for the wipes, fade images and random
 * numbers.
 */
public final class DrawUtil {
    private static final Random random = new Random();

    /**
     * Loads /images/name.png. A missing or broken image gives null, so callers that check for
     * null try again on their next call.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/images/" + name + ".png");
        } catch (Exception e) {
            System.out.println("image missing: " + name);
            return null;
        }
    }

    /**
     * Builds an image of value in decimal from the strip /images/prefix.png, which holds the
     * digits 0..9 side by side, each digitWidth by digitHeight. The result keeps the strip's
     * transparency. A missing strip gives null.
     */
    public static Image buildNumberImage(int value, String prefix, int digitWidth, int digitHeight) {
        Image strip = DrawUtil.loadImage(prefix);
        if (strip == null) {
            return null;
        }
        String digits = String.valueOf(Math.abs(value));
        int width = digits.length() * digitWidth;
        int[] argb = new int[width * digitHeight];
        for (int i = 0; i < digits.length(); ++i) {
            int digit = digits.charAt(i) - '0';
            strip.getRGB(argb, i * digitWidth, width, digit * digitWidth, 0, digitWidth, digitHeight);
        }
        return Image.createRGBImage(argb, width, digitHeight, true);
    }

    public static void drawText(String text, int x, int y, int anchor, int color, Graphics g) {
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws a pie sector of the ellipse whose bounding box has its lower-left corner at (x, y).
     * The wipes pass the centre minus 250 and plus 250 with a 500 box, so the sectors turn
     * around the screen centre.
     */
    public static void drawArcSector(int x, int y, int width, int height, int startAngle, int arcAngle, boolean fill, int color, Graphics g) {
        g.setColor(color);
        if (fill) {
            g.fillArc(x, y - height, width, height, startAngle, arcAngle);
        } else {
            g.drawArc(x, y - height, width, height, startAngle, arcAngle);
        }
    }

    /**
     * Dark box with a light border, the background of menus, choices, notices and hints.
     */
    public static void drawPanel(int x, int y, int width, int height, Graphics g) {
        g.setColor(0x2A1E14);
        g.fillRect(x, y, width, height);
        g.setColor(0xCB6C58);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Breaks text into lines no wider than width in font, at spaces where it can and inside a
     * word that is wider than a line. Always gives at least one line.
     */
    public static String[] wrapText(String text, int width, Font font) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            String word = end < 0 ? text.substring(start) : text.substring(start, end + 1);
            start += word.length();
            while (font.stringWidth((line + word).trim()) > width && (line.length() > 0 || word.length() > 1)) {
                if (line.length() > 0) {
                    lines.addElement(line.trim());
                    line = "";
                    continue;
                }
                int cut = word.length() - 1;
                while (cut > 1 && font.stringWidth(word.substring(0, cut)) > width) {
                    --cut;
                }
                lines.addElement(word.substring(0, cut));
                word = word.substring(cut);
            }
            line += word;
        }
        if (line.trim().length() > 0 || lines.size() == 0) {
            lines.addElement(line.trim());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** A random whole number from min to max, both included. */
    public static int randomRange(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }

    /**
     * An image of width by height in color (0xRRGGBB) with alpha 0..255, drawn over the map as the
     * dark overlay.
     */
    public static Image createFadeImage(int color, int alpha, int width, int height) {
        int[] argb = new int[width * height];
        int pixel = (alpha << 24) | (color & 0xFFFFFF);
        for (int i = 0; i < argb.length; ++i) {
            argb[i] = pixel;
        }
        return Image.createRGBImage(argb, width, height, true);
    }
}
