import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animation strip: frameCount frames of frameWidth by frameHeight side by side in one image,
 * in the row that starts stripTop pixels down.
 * title.bin holds the map effects, drawn at their cells and blocking walkers with their hit box;
 * role.bin holds one strip per action of each actor (ofActor), whose hit box is the action's
 * attack box. Map effects take their images from GameResources.effectImagePaths and effectImages,
 * actor strips from GameResources.actorImagePaths and actorImages, each loaded on first use.
 */
public final class Effect {
    public int imageIndex;
    public int stripTop;
    public int frameWidth;
    public int frameHeight;
    public int frameCount;
    /** x, y, width and height, relative to the cell's top-left (map effects) or the actor's position. */
    private int[] hitBox = new int[4];
    public boolean ofActor;
    private int frame;

    /**
     * Record: byte image index, short strip top, short frame width, short frame height, byte frame count, then
     * four shorts of hit box (x, y, width, height).
     */
    public final void readFrom(DataInputStream in) throws IOException {
        this.imageIndex = in.readByte();
        this.stripTop = in.readShort();
        this.frameWidth = in.readShort();
        this.frameHeight = in.readShort();
        this.frameCount = in.readByte();
        for (int i = 0; i < 4; ++i) {
            this.hitBox[i] = in.readShort();
        }
    }

    public final int[] getHitBox() {
        return this.hitBox;
    }

    /** Draws the next frame of a map effect with its top-left at (x, y), the cell's corner. */
    public final void draw(Graphics g, int x, int y) {
        this.frame = (this.frame + 1) % this.frameCount;
        this.draw(g, x + 8, y + 16, this.frame, Sprite.TRANS_NONE);
    }

    /**
     * Draws frame of the strip standing on (x, y): centred on x, its bottom on y, turned by a
     * Sprite transform (Sprite.TRANS_MIRROR = 2 mirrors it).
     */
    public final void draw(Graphics g, int x, int y, int frame, int transform) {
        Image[] images = this.ofActor ? GameResources.actorImages : GameResources.effectImages;
        String[] paths = this.ofActor ? GameResources.actorImagePaths : GameResources.effectImagePaths;
        if (images[this.imageIndex] == null) {
            try {
                images[this.imageIndex] = Image.createImage(paths[this.imageIndex]);
            } catch (IOException e) {
                System.out.println("image missing: " + paths[this.imageIndex]);
                return;
            }
        }
        g.drawRegion(images[this.imageIndex], (frame % this.frameCount) * this.frameWidth, this.stripTop, this.frameWidth, this.frameHeight, transform, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
