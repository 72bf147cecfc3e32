/*
 * Stores a row-major grid of tile numbers plus a list of sprite decorations, and paints the part
 * of the map under a scroll offset into a view at the Graphics origin. setup must come before
 * setTile or paint, since it creates the grid and sets the atlas and cell size. scrollTo moves the
 * view in map pixels. paint clears the view to black, draws the visible tiles from the atlas, then
 * every decoration, and restores the caller's clip.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of tiles from one atlas image, seen through a view of fixed size. Tile t >= 1 is cell t-1
 * of the atlas in row-major order, and tile 0 is not drawn. Decorations are drawn above the tiles.
 */
public class TileMap {
   public int viewWidth;
   public int viewHeight;
   public int columns;
   public int rows;
   public int cellWidth;
   public int cellHeight;
   public Image tiles;
   public int[] grid;
   public boolean[] layerVisible = new boolean[32];
   public Vector decorations = new Vector();
   public int scrollX;
   public int scrollY;

   public static TileMap create(int viewWidth, int viewHeight) {
      TileMap map = new TileMap();
      map.viewWidth = viewWidth;
      map.viewHeight = viewHeight;
      // All 32 layers start visible.
      for(int i = 0; i < map.layerVisible.length; ++i) {
         map.layerVisible[i] = true;
      }

      return map;
   }

   public void setup(int columns, int rows, Image tiles, int cellWidth, int cellHeight) {
      this.columns = columns;
      this.rows = rows;
      this.tiles = tiles;
      this.cellWidth = cellWidth;
      this.cellHeight = cellHeight;
      // A new grid is all 0, which is the tile that is not drawn.
      this.grid = new int[columns * rows];
   }

   public void setTile(int column, int row, int tile) {
      // The cell index is row * columns + column, with no check beyond the array's own bounds.
      this.grid[row * this.columns + column] = tile;
   }

   /**
    * Only stored: the tile grid and the decorations are always drawn.
    */
   public void setLayerVisible(int layer, boolean visible) {
      if(layer >= 0 && layer < this.layerVisible.length) {
         this.layerVisible[layer] = visible;
      }
   }

   public void addDecoration(Sprite sprite, int x, int y, int flags) {
      // Each decoration is kept as its sprite plus its map position and transform; decorations are
      // drawn in the order added, later ones on top.
      this.decorations.addElement(new Object[]{sprite, new int[]{x, y, flags}});
   }

   public void scrollTo(int x, int y) {
      this.scrollX = x;
      this.scrollY = y;
   }

   public int getScrollX() {
      return this.scrollX;
   }

   public int getScrollY() {
      return this.scrollY;
   }

   /**
    * Draws the whole view at (0, 0), clipped to the view, and puts the caller's clip back.
    */
   public void paint(Graphics g) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      // clipRect intersects with the caller's clip, so nothing is drawn outside either one.
      g.clipRect(0, 0, this.viewWidth, this.viewHeight);
      g.setColor(0);
      g.fillRect(0, 0, this.viewWidth, this.viewHeight);
      // A 64-wide atlas of 16-wide cells has 4 columns, so tile 6 is cell 5, at column 1 row 1,
      // taken from (16, 16).
      int atlasColumns = Math.max(1, this.tiles.getWidth() / this.cellWidth);
      int firstColumn = Math.max(0, this.scrollX / this.cellWidth);
      int firstRow = Math.max(0, this.scrollY / this.cellHeight);
      // The last column includes a partly visible one: scroll 10, view 240 and cell 16 draw
      // columns 0 to 15.
      int lastColumn = Math.min(this.columns - 1, (this.scrollX + this.viewWidth) / this.cellWidth);
      int lastRow = Math.min(this.rows - 1, (this.scrollY + this.viewHeight) / this.cellHeight);

      for(int row = firstRow; row <= lastRow; ++row) {
         for(int column = firstColumn; column <= lastColumn; ++column) {
            int tile = this.grid[row * this.columns + column] - 1;
            if(tile >= 0) {
               // Each tile is placed at its map position minus the scroll.
               g.drawRegion(this.tiles, tile % atlasColumns * this.cellWidth, tile / atlasColumns * this.cellHeight, this.cellWidth, this.cellHeight, 0, column * this.cellWidth - this.scrollX, row * this.cellHeight - this.scrollY, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

      // Decoration positions are in map pixels and move with the scroll like tiles; decorations
      // are not culled.
      for(int i = 0; i < this.decorations.size(); ++i) {
         Object[] decoration = (Object[])this.decorations.elementAt(i);
         int[] place = (int[])decoration[1];
         ((Sprite)decoration[0]).draw(g, place[0] - this.scrollX, place[1] - this.scrollY, place[2]);
      }

      // Puts back the clip saved on entry.
      g.setClip(clipX, clipY, clipW, clipH);
   }

   public void dispose() {
      // After dispose, paint needs setup again, because the atlas and grid are gone.
      this.tiles = null;
      this.grid = null;
      this.decorations.removeAllElements();
   }
}
