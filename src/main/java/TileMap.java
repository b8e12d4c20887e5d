/*
 * Keeps a grid of tiles and a fixed-capacity list of scenery sprites, and paints both at
 * camera-relative positions into a view rectangle at the graphics origin. create sets the view
 * size. setObjectLimit must run before addObject, and init must run before setTile or paint,
 * because those calls allocate the arrays the others write into. paint narrows the clip to the
 * view, draws only the tile rows and columns the view covers, then the sprites whose turned bounds
 * overlap it, and puts the caller's clip back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level map: a grid of tiles cut from one tile image, and scenery sprites at world
 * coordinates, both drawn as seen from the camera through a view of the given size. Tile 0 is
 * empty and tile n is the n-th tile of the image, row by row.
 */
public class TileMap {

    private int viewWidth;
    private int viewHeight;
    private int cameraX;
    private int cameraY;
    private int cols;
    private int rows;
    /**
     * Row-major grid indexed row * cols + col; values are stored as given and paint subtracts 1,
     * so 0 draws nothing.
     */
    private int[] tiles;
    private Image tileImage;
    private int tileWidth;
    private int tileHeight;
    /**
     * Parallel arrays sharing one slot index; only the first objectCount slots are in use.
     */
    private Sprite2[] objects;
    private int[] objectX;
    private int[] objectY;
    private int[] objectTransform;
    private int objectCount;

    public static TileMap create(int viewWidth, int viewHeight) {
        TileMap map = new TileMap();
        map.viewWidth = viewWidth;
        map.viewHeight = viewHeight;
        return map;
    }

    /**
     * Allocates new arrays, so any objects added before are dropped.
     */
    public void setObjectLimit(int limit) {
        objects = new Sprite2[limit];
        objectX = new int[limit];
        objectY = new int[limit];
        objectTransform = new int[limit];
        objectCount = 0;
    }

    /**
     * The new grid starts all zero, so every cell is empty until setTile fills it.
     */
    public void init(int cols, int rows, Image tileImage, int tileWidth, int tileHeight) {
        this.cols = cols;
        this.rows = rows;
        this.tiles = new int[cols * rows];
        this.tileImage = tileImage;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    public void setTile(int col, int row, int tile) {
        tiles[row * cols + col] = tile;
    }

    /**
     * Objects are painted in the order they were added, so a later one is drawn over an earlier
     * one.
     */
    public void addObject(Sprite2 sprite, int x, int y, int transform) {
        objects[objectCount] = sprite;
        objectX[objectCount] = x;
        objectY[objectCount] = y;
        objectTransform[objectCount] = transform;
        objectCount++;
    }

    /**
     * The camera is the world point drawn at the view's top-left corner: a tile at world x is
     * drawn at x - cameraX.
     */
    public void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    public int getCameraX() {
        return cameraX;
    }

    public int getCameraY() {
        return cameraY;
    }

    /**
     * Draws the tiles the view shows, then the scenery that reaches into it.
     */
    public void paint(Graphics g) {
        // Saved so the end of paint can restore it, since clipRect can only narrow the clip.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(0, 0, viewWidth, viewHeight);
        // Tiles per row of the tile image: a 64-pixel-wide image with 16-pixel tiles gives 4, so
        // stored tile 6 becomes index 5 and is cut from column 1, row 1, at (16, 16).
        int imageCols = tileImage.getWidth() / tileWidth;
        // With cameraY 40, viewHeight 100 and 16-pixel tiles the last row is 139 / 16 = 8, capped
        // at rows - 1.
        int lastRow = Math.min(rows - 1, (cameraY + viewHeight - 1) / tileHeight);
        int lastCol = Math.min(cols - 1, (cameraX + viewWidth - 1) / tileWidth);
        // The first row is cameraY / tileHeight, 40 / 16 = 2 in the same example; Math.max keeps
        // it at 0 for a camera above the map.
        for (int row = Math.max(0, cameraY / tileHeight); row <= lastRow; row++) {
            for (int col = Math.max(0, cameraX / tileWidth); col <= lastCol; col++) {
                int tile = tiles[row * cols + col] - 1;
                if (tile >= 0) {
                    g.drawRegion(tileImage, tile % imageCols * tileWidth, tile / imageCols * tileHeight, tileWidth, tileHeight, 0,
                            col * tileWidth - cameraX, row * tileHeight - cameraY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        for (int i = 0; i < objectCount; i++) {
            int transform = objectTransform[i];
            // x and y are the sprite's box on screen, used only for the visibility test; paint
            // gets the untransformed point because the span applies its own offsets.
            int x = objectX[i] - cameraX + objects[i].getOffsetX(transform);
            int y = objectY[i] - cameraY + objects[i].getOffsetY(transform);
            // A sprite is skipped only when its box lies wholly outside the view on some side.
            if (x < viewWidth && y < viewHeight && x + objects[i].getWidth(transform) > 0 && y + objects[i].getHeight(transform) > 0) {
                objects[i].paint(g, objectX[i] - cameraX, objectY[i] - cameraY, transform);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
