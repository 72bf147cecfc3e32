/*
 * Holds a sheet image with one sprite's rectangle and anchor offset, and draws that rectangle
 * through Graphics.drawRegion with a given transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One region of a sprite sheet. The region is drawn with its top-left corner at (x+anchorX,
 * y+anchorY) of the draw point.
 */
public class Sprite {
   public Image image;
   public int sheetX;
   public int sheetY;
   public int width;
   public int height;
   public int anchorX;
   public int anchorY;

   public Sprite(Image image, int sheetX, int sheetY, int width, int height, int anchorX, int anchorY) {
      this.image = image;
      this.sheetX = sheetX;
      this.sheetY = sheetY;
      this.width = width;
      this.height = height;
      this.anchorX = anchorX;
      this.anchorY = anchorY;
   }

   /**
    * flags is a transform; 0 means none, and no caller passes anything else.
    */
   public void draw(Graphics g, int x, int y, int flags) {
      // A sprite with no width or height draws nothing.
      if(this.width > 0 && this.height > 0) {
         // The transform is passed to drawRegion unchanged, and the anchor is added to the draw
         // point first.
         g.drawRegion(this.image, this.sheetX, this.sheetY, this.width, this.height, flags, x + this.anchorX, y + this.anchorY, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * A sprite has one frame, so every frame has the sprite's width.
    */
   public int getFrameWidth(int frame) {
      return this.width;
   }
}
