/*
 * Box or circle used both for overlap tests and for drawing. intersects picks rectangle or circle
 * math from shapeKind, and reads a circle's center and radius from width alone. paint draws the
 * shape, using color only for the call when useColor is set. interact applies a group filter and
 * copies the box out.
 */
import javax.microedition.lcdui.Graphics;

public class Hitbox extends Sprite
{
   public int x;
   public int y;
   public int width;
   public int height;
   // 3: rectangle, 4: circle
   public int shapeKind = 3;
   public int group;
   public boolean filled;
   public boolean useColor;
   public int color;
   public static final Hitbox EMPTY = new Hitbox();

   /**
    * Copies position, size, group and shape only; filled, useColor and color keep the target's own
    * values.
    */
   public void copyTo(Hitbox other) {
      other.x = this.x;
      other.y = this.y;
      other.width = this.width;
      other.height = this.height;
      other.group = this.group;
      other.shapeKind = this.shapeKind;
   }

   public void translate(int dx, int dy) {
      this.x += dx;
      this.y += dy;
   }

   public boolean intersects(Hitbox other) {
      boolean result = false;
      if(this.shapeKind == 3) {
         if(other.shapeKind == 3) {
            // Strict comparisons mean boxes that only share an edge do not intersect, and a zero
            // or negative size on either side gives false.
            result = other.width + other.x > this.x && other.height + other.y > this.y && this.x + this.width > other.x && this.y + this.height > other.y && other.width > 0 && other.height > 0 && this.width > 0 && this.height > 0;
            return result;
         }

         // A circle's center is (x + w/2, y + w/2) and its radius w/2, with height ignored, so
         // width 20 at (0,0) is radius 10 centered at (10,10).
         result = circleOverlapsRect(other.x + (other.width >> 1), other.y + (other.width >> 1), other.width >> 1, this);
      } else if(other.shapeKind == 3) {
         result = circleOverlapsRect(this.x + (this.width >> 1), this.y + (this.width >> 1), this.width >> 1, other);
      } else {
         result = circlesOverlap(this.x + (this.width >> 1), this.y + (this.width >> 1), this.width >> 1, other.x + (other.width >> 1), other.y + (other.width >> 1), other.width >> 1);
      }

      return result;
   }

   public String toString() {
      return (new StringBuffer()).append("x,y:").append(this.x).append(",").append(this.y).append(", WxH:").append(this.width).append(",").append(this.height).toString();
   }

   public void paintAt(Graphics g, int gx, int gy, int gd) {
      this.x += gx;
      this.y += gy;
      this.paint(g);
      this.x -= gx;
      this.y -= gy;
   }

   public void paint(Graphics g) {
      if(this.width > 0 && this.height > 0) {
         int c = 0;
         if(this.useColor) {
            c = g.getColor();
            g.setColor(this.color);
         }

         if(this.shapeKind == 4) {
            if(this.filled) {
               g.fillArc(this.x, this.y, this.width - 1, this.height - 1, 0, 360);
            } else {
               g.drawArc(this.x, this.y, this.width - 1, this.height - 1, 0, 360);
            }
         } else if(this.filled) {
            g.fillRect(this.x, this.y, this.width, this.height);
         } else {
            // MIDP drawRect covers one extra pixel each way, so subtracting one keeps the outline
            // inside the width by height area that fillRect covers.
            g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
         }

         if(this.useColor) {
            g.setColor(c);
         }

      }
   }

   public int getX(int f) {
      return this.x;
   }

   public int getY(int f) {
      return this.y;
   }

   public int getWidth(int f) {
      return this.width;
   }

   public int getHeight(int f) {
      return this.height;
   }

   public static boolean circlesOverlap(int cx1, int cy1, int r1, int cx2, int cy2, int r2) {
      // Compares squared distance with the squared sum of radii, so no square root is needed;
      // touching counts. Centers (0,0) and (6,8) with radii 4 and 6 give 100 <= 100, true.
      return (cx1 - cx2) * (cx1 - cx2) + (cy1 - cy2) * (cy1 - cy2) <= (r1 + r2) * (r1 + r2);
   }

   public static boolean circleOverlapsRect(int cx, int cy, int r, Hitbox box) {
      // Measures from the circle center to the box center. Being too far on either axis rejects,
      // being within the half width or half height accepts, and otherwise the nearest corner
      // decides. Box 20x10 at (0,0) with circle (25,12) r 6 gives dx 15, dy 7, then 25 + 4 = 29 <=
      // 36, true.
      int hw = box.width >> 1;
      int hh = box.height >> 1;
      int dx = Math.abs(cx - box.x - hw);
      int dy = Math.abs(cy - box.y - hh);
      boolean result = false;
      if(dx > hw + r) {
         result = false;
      } else if(dy > hh + r) {
         result = false;
      } else if(dx <= hw) {
         result = true;
      } else if(dy <= hh) {
         result = true;
      } else {
         result = (dx - hw) * (dx - hw) + (dy - hh) * (dy - hh) <= r * r;
      }

      return result;
   }

   public int interact(int metric, Hitbox[] candidates, int filterGroup) {
      // Yields 1 only for a non-empty box whose group matches, and a negative filterGroup matches
      // every group. The box is copied into the first slot when the array has one.
      int count = this.width > 0 && this.height > 0 && (filterGroup < 0 || filterGroup == this.group)?1:0;
      if(count == 1 && candidates.length >= 1) {
         this.copyTo(candidates[0]);
      }

      return count;
   }
}
