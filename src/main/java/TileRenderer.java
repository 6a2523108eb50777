import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws the map's tile layers and then its mask layer for a view of width x height pixels whose
 * top-left corner follows the camera through scroll. Mask cells hold tile numbers of the first
 * layer's tile set, drawn over the other layers.
 */
public final class TileRenderer {
    private int width;
    private int height;
    private int tileSize;
    private int viewX;
    private int viewY;
    private TileLayer[] layers;
    private byte[][] mask;

    public TileRenderer(int width, int height, int tileSize) {
        this.width = width;
        this.height = height;
        this.tileSize = tileSize;
    }

    public final void setMap(TileLayer[] layers, byte[][] mask) {
        this.layers = layers;
        this.mask = mask;
    }

    /** Moves the view by (dx, dy) pixels. */
    public final void scroll(int dx, int dy) {
        this.viewX += dx;
        this.viewY += dy;
    }

    /** Draws the view with its top-left corner at (x, y) on the screen. */
    public final void draw(Graphics g, int x, int y) {
        g.setClip(x, y, this.width, this.height);
        for (int i = 0; i < this.layers.length; ++i) {
            this.drawCells(g, x, y, this.layers[i].tiles, GameResources.tileImages[this.layers[i].imageIndex]);
        }
        if (this.layers.length > 0) {
            this.drawCells(g, x, y, this.mask, GameResources.tileImages[this.layers[0].imageIndex]);
        }
    }

    private void drawCells(Graphics g, int x, int y, byte[][] cells, Image tileSet) {
        int perRow = tileSet.getWidth() / this.tileSize;
        int firstCol = Math.max(0, this.viewX / this.tileSize);
        int firstRow = Math.max(0, this.viewY / this.tileSize);
        int lastRow = Math.min(cells.length - 1, (this.viewY + this.height) / this.tileSize);
        for (int row = firstRow; row <= lastRow; ++row) {
            int lastCol = Math.min(cells[row].length - 1, (this.viewX + this.width) / this.tileSize);
            for (int col = firstCol; col <= lastCol; ++col) {
                int tile = (cells[row][col] & 0xFF) - 1;
                if (tile < 0) continue;
                g.drawRegion(tileSet, tile % perRow * this.tileSize, tile / perRow * this.tileSize, this.tileSize, this.tileSize, Sprite.TRANS_NONE, x + col * this.tileSize - this.viewX, y + row * this.tileSize - this.viewY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
