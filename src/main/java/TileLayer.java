import java.io.DataInputStream;
import java.io.IOException;

/**
 * One layer of map tiles. Each cell holds a tile number: 0 is empty, n is tile n - 1 of the
 * layer's tile set, GameResources.tileImages[imageIndex], whose 16 x 16 tiles run left to right
 * and then down.
 */
public final class TileLayer {
    public int imageIndex;
    public byte[][] tiles;

    /** Record: byte image index, byte cols, byte rows, then cols x rows bytes row by row. */
    public final void load(DataInputStream in) throws IOException {
        this.imageIndex = in.readByte();
        int cols = in.readByte();
        int rows = in.readByte();
        this.tiles = new byte[rows][cols];
        for (int row = 0; row < rows; ++row) {
            in.readFully(this.tiles[row]);
        }
    }
}
