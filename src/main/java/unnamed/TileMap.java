package unnamed;

/**
 * A stage map: tile and map size, then three layers of rows (0 and 1 drawn, 2 walk marks), then
 * the animated tiles as rows of { unused, frame a, frame b, animated id }.
 */
public final class TileMap {
    public int tileWidth;
    public int tileHeight;
    public int mapWidth;
    public int mapHeight;
    public int[][][] layers;
    public int[][] tileProps;

    public TileMap(final String path) {
        final int[] data = GameCanvas.readIntArray(path);
        this.tileWidth = data[0];
        this.tileHeight = data[1];
        this.mapWidth = data[2];
        this.mapHeight = data[3];
        // Indexed by layer, column, row.
        this.layers = new int[3][this.mapWidth][this.mapHeight];
        // The layers start after the four size ints.
        int next = 4;
        // Each layer is stored row by row: a 3 by 2 map takes six ints per layer, with the column
        // changing fastest.
        for (int k = 0; k < 3; ++k) {
            for (int j = 0; j < this.mapHeight; ++j) {
                for (int i = 0; i < this.mapWidth; ++i) {
                    this.layers[k][i][j] = data[next++];
                }
            }
        }
        // Count of animated tiles, then four ints for each.
        this.tileProps = new int[data[next++]][4];
        for (int i = 0; i < this.tileProps.length; ++i) {
            for (int j = 0; j < 4; ++j) {
                this.tileProps[i][j] = data[next++];
            }
        }
    }
}
