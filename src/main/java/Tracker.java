/*
 * Moves a position along a path of Points stored by index, one segment from currentIndex to
 * nextIndex at a time. Mode 0 carries the hero, adds a vertical lane offset from input and changes
 * hero states from point kinds. Mode 1 scrolls the camera, and mode 2 moves Walker actors through
 * updateWalkers. updateSpeed turns input into speedX and then calls update, which moves the
 * position, checks arrival and calls advance to choose the next segment with its slope and speed.
 * In mode 2 advance reads the walker field, so callers set it around each call.
 */
import java.util.Vector;

public class Tracker
{
   public GameCanvas host;
   public int mode;
   public int currentIndex;
   public int nextIndex;
   public int speedX = 0;
   public boolean sloping = false;
   public byte slopeDir = 0;
   /**
    * Trackers built from a parent share this same Vector, so points set through one are seen by
    * all of them.
    */
   public Vector points = new Vector();
   public Vector walkers;
   public int lift = 0;
   public int posX = 0;
   public int posY = 0;
   public int velY = 0;
   public int upLimit = 23;
   public int downLimit = 25;
   /**
    * The walker that advance steps in mode 2; when it is null, mode-2 advance changes nothing.
    */
   public Tracker.Walker walker = null;
   public int pending = 0;

   public Tracker(Tracker parent, int mode, GameCanvas host) {
      this.points = parent.points;
      this.mode = mode;
      this.host = host;
      this.currentIndex = 0;
      this.nextIndex = 0;
      this.velY = 0;
      // Only this constructor creates walkers; the other leaves it null, so addWalker and
      // updateWalkers need a tracker built here.
      this.walkers = new Vector(0, 0);
   }

   public void addWalker(Actor actor, short fromIndex, short toIndex) {
      Tracker.Walker walker = new Tracker.Walker(actor, fromIndex, toIndex);
      this.walkers.addElement(walker);
      this.walker = walker;
      // In mode 2 this sets the new walker's first target and speed; clearing the field afterwards
      // keeps later advance calls away from it.
      this.advance();
      this.walker = null;
   }

   public Tracker(int mode, GameCanvas host) {
      this.mode = mode;
      this.host = host;
      this.currentIndex = 0;
      this.nextIndex = 0;
      this.velY = 0;
   }

   public void setPoint(int x, int y, int index, int kind, int extra, int variant) {
      if(this.points.isEmpty()) {
         // The first point sizes the list to 100 slots, so indices 0 to 99 are accepted; unset
         // slots stay null, and advance reads a null slot as the path end.
         this.points.setSize(100);
      }

      this.points.setElementAt(new Tracker.Point(x, y, kind, extra, variant), index);
   }

   public void update() {
      this.posX += this.speedX;
      // Before any movement the position snaps to the current point, always in mode 1 and in mode
      // 0 only while the hero faces right.
      if(this.speedX == 0 && this.lift == 0 && this.nextIndex == 0) {
         if(this.mode == 0 && GameCanvas.hero.facingRight || this.mode == 1) {
            this.posX = ((Tracker.Point)this.points.elementAt(this.currentIndex)).x;
            this.posY = ((Tracker.Point)this.points.elementAt(this.currentIndex)).y;
         }
      }

      // Arrival test: an 8x8 box at the position against a 10x10 box at the next point, through
      // host.rectsOverlap.
      if(this.host.rectsOverlap(this.posX, this.posY, 8, 8, ((Tracker.Point)this.points.elementAt(this.nextIndex)).x, ((Tracker.Point)this.points.elementAt(this.nextIndex)).y, 10, 10)) {
         this.advance();
      }

      if(this.sloping) {
         // Linear interpolation along the segment: from (0,100) to (40,120) at x 10 gives 100 + 20
         // * 10 / 40 = 105. lift ends as the old y minus the new y.
         this.lift = this.posY;
         this.posY = ((Tracker.Point)this.points.elementAt(this.currentIndex)).y + (((Tracker.Point)this.points.elementAt(this.nextIndex)).y - ((Tracker.Point)this.points.elementAt(this.currentIndex)).y) * (this.posX - ((Tracker.Point)this.points.elementAt(this.currentIndex)).x) / (((Tracker.Point)this.points.elementAt(this.nextIndex)).x - ((Tracker.Point)this.points.elementAt(this.currentIndex)).x);
         this.lift -= this.posY;
      } else {
         this.lift = 0;
      }

      switch(this.mode) {
      case 0:
         if(this.host.wasLaneUp && GameCanvas.hero.state != 0) {
            // posY cancels out, so this is velY > -upLimit. Each update with the lane input moves
            // the offset by 5, or by 6 when characterIndex is not 0.
            if(this.posY + this.velY > this.posY - this.upLimit) {
               this.velY -= (this.host.characterIndex == 0?10:12) / 2;
            }
         } else if(this.host.wasLaneDown && GameCanvas.hero.state != 0 && this.posY + this.velY < this.posY + this.downLimit) {
            this.velY += (this.host.characterIndex == 0?10:12) / 2;
         }

         this.velY += this.host.lastState * 15;
         // With the default limits 23 and 25 this clamps velY to -22..24, so one of the three
         // layer bands below always applies.
         if(this.posY + this.velY >= this.posY + this.downLimit) {
            this.velY = this.downLimit - 1;
         }

         if(this.posY + this.velY <= this.posY - this.upLimit) {
            this.velY = -(this.upLimit - 1);
         }

         // Offsets 9 to 24 give layer 2, -6 to 8 give layer 1, and -22 to -7 give layer 0.
         if(this.velY <= 24 && this.velY > 8) {
            GameCanvas.hero.layer = 2;
         } else if(this.velY <= 8 && this.velY > -7) {
            GameCanvas.hero.layer = 1;
         } else if(this.velY <= -7 && this.velY > -23) {
            GameCanvas.hero.layer = 0;
         }

         GameCanvas.hero.screenX = this.posX;
         GameCanvas.hero.screenY = this.posY + this.velY;
         // heroPathY holds the path height without the lane offset.
         GameCanvas.heroPathY = this.posY;
         System.out.println((new StringBuffer()).append("currIndex: ").append(this.currentIndex).append("\t\tnextIndex: ").append(this.nextIndex).toString());
         // In state 7 this waits until the animation is past frame 2. On a bridge the change to
         // state 12 waits until bridgeTimer exceeds 28; off a bridge state 11 is set at once.
         if((GameCanvas.hero.facingRight && ((Tracker.Point)this.points.elementAt(this.currentIndex)).kind == 3 || !GameCanvas.hero.facingRight && ((Tracker.Point)this.points.elementAt(this.nextIndex)).kind == 3) && (GameCanvas.hero.state != 7 || GameCanvas.hero.state == 7 && GameCanvas.hero.animator.getFrame() > 2)) {
            if(this.host.onBridge) {
               if(this.host.bridgeTimer > 28) {
                  GameCanvas.hero.state = 12;
               }
            } else {
               GameCanvas.hero.state = 11;
            }
         }

         if(GameCanvas.hero.facingRight && ((Tracker.Point)this.points.elementAt(this.currentIndex)).kind == 7 || !GameCanvas.hero.facingRight && ((Tracker.Point)this.points.elementAt(this.nextIndex)).kind == 7) {
            GameCanvas.subState = 1;
            this.host.enterState();
         }

         // Dropping within 8 pixels of the camera's left edge switches to subState 4 with death
         // text 43.
         if(GameCanvas.hero.screenX - this.host.tileMap.getCameraX() < 8) {
            GameCanvas.subState = 4;
            GameCanvas.deathTextIndex = 43;
            this.host.enterState();
         }
         break;
      case 1:
         // Keeps the point 120 pixels from the view's left and 320 from its top while the map
         // still extends 240 pixels past it; the second branch clamps the top at 0.
         if(this.posX < this.host.tileSizeX * this.host.mapCols - 240 && this.posY - 320 >= 0) {
            this.host.tileMap.setCamera(this.posX - 120, this.posY - 320);
         } else if(this.posX < this.host.tileSizeX * this.host.mapCols - 240 && this.posY - 320 <= this.host.tileSizeY * this.host.mapRows - (this.posY - 320)) {
            this.host.tileMap.setCamera(this.posX - 120, Math.max(this.posY - 320, 0));
         }
      case 2:
      default:
         break;
      }

   }

   public void updateWalkers() {
      this.walker = null;

      // Each unfinished walker becomes the current walker before advance can run, and the field
      // still holds the last one after the loop.
      for(int i = 0; i < this.walkers.size(); ++i) {
         Tracker.Walker walker = (Tracker.Walker)this.walkers.elementAt(i);
         this.walker = walker;
         if(!walker.finished) {
            walker.actor.posX += walker.speedX;
            if(walker.speedX == 0 && walker.lift == 0 && walker.toIndex == 0) {
               walker.actor.posX = (short)((Tracker.Point)this.points.elementAt(walker.fromIndex)).x;
               walker.actor.posY = (short)((Tracker.Point)this.points.elementAt(walker.fromIndex)).y;
            }

            // Arrival uses the actor's x but the walker's own interpolated y.
            if(this.host.rectsOverlap(walker.actor.posX, walker.posY, 8, 8, ((Tracker.Point)this.points.elementAt(walker.toIndex)).x, ((Tracker.Point)this.points.elementAt(walker.toIndex)).y, 10, 10)) {
               this.advance();
            }

            if(!this.sloping) {
               ;
            }

            if(!walker.finished) {
               // Segments with equal x are skipped, which avoids dividing by zero and leaves posY
               // unchanged.
               if(((Tracker.Point)this.points.elementAt(walker.toIndex)).x - ((Tracker.Point)this.points.elementAt(walker.fromIndex)).x != 0) {
                  walker.posY = (short)(((Tracker.Point)this.points.elementAt(walker.fromIndex)).y + (((Tracker.Point)this.points.elementAt(walker.toIndex)).y - ((Tracker.Point)this.points.elementAt(walker.fromIndex)).y) * (walker.actor.posX - ((Tracker.Point)this.points.elementAt(walker.fromIndex)).x) / (((Tracker.Point)this.points.elementAt(walker.toIndex)).x - ((Tracker.Point)this.points.elementAt(walker.fromIndex)).x));
               }

               walker.actor.posY = (short)walker.posY;
            } else {
               walker.lift = 0;
            }

            switch(this.mode) {
            default:
               break;
            }
         }
      }

   }

   public void advance() {
      // The actor's state picks the direction: state 1 steps toward higher indices, any other
      // state toward lower. Going back from toIndex 1 gives 0; a further advance at 0 leaves
      // fromIndex equal to toIndex, which marks the walker finished.
      if(this.mode == 2) {
         if(this.walker != null) {
            if(this.walker.actor.state == 1) {
               this.walker.fromIndex = this.walker.toIndex;
               if(this.points.elementAt(this.walker.toIndex + 1) != null) {
                  ++this.walker.toIndex;
               }
            } else {
               this.walker.fromIndex = this.walker.toIndex;
               if(this.walker.toIndex > 1) {
                  if(this.points.elementAt(this.walker.toIndex - 1) != null) {
                     --this.walker.toIndex;
                  }
               } else if(this.points.elementAt(0) != null) {
                  this.walker.toIndex = 0;
               }

               if(this.walker.fromIndex == this.walker.toIndex) {
                  this.walker.finished = true;
               }
            }
         }
      } else {
         // The old target becomes the segment start. When the neighbor slot is null both indices
         // end up equal, which holds the tracker at the path end.
         this.currentIndex = this.nextIndex;
         if(this.mode == 0) {
            if(GameCanvas.hero.facingRight) {
               if(this.points.elementAt(this.nextIndex + 1) != null) {
                  ++this.nextIndex;
               }
            } else if(this.nextIndex > 1) {
               if(this.points.elementAt(this.nextIndex - 1) != null) {
                  --this.nextIndex;
               }
            } else if(this.points.elementAt(0) != null) {
               this.nextIndex = 0;
            }
         } else if(this.points.elementAt(this.nextIndex + 1) != null) {
            ++this.nextIndex;
         }
      }

      // Near the map's right end, scrollSpeed 0 stops the camera, because its speed is plus or
      // minus scrollSpeed.
      if(this.mode == 1 && this.posX >= this.host.tileSizeX * 336 - 240 && GameCanvas.hero.screenX - this.host.tileMap.getCameraX() >= 210) {
         this.host.scrollSpeed = 0;
         GameCanvas.hero.state = 0;
      }

      // A height change of more than 1 marks the segment as sloping, with slopeDir 2 when y grows
      // toward the next point and 1 when it shrinks. Mode 2 leaves both fields as they are.
      if(Math.abs(((Tracker.Point)this.points.elementAt(this.currentIndex)).y - ((Tracker.Point)this.points.elementAt(this.nextIndex)).y) > 1 && this.mode != 2) {
         this.sloping = true;
         if(((Tracker.Point)this.points.elementAt(this.currentIndex)).y < ((Tracker.Point)this.points.elementAt(this.nextIndex)).y) {
            this.slopeDir = 2;
         } else if(((Tracker.Point)this.points.elementAt(this.currentIndex)).y > ((Tracker.Point)this.points.elementAt(this.nextIndex)).y) {
            this.slopeDir = 1;
         }
      } else if(this.mode != 2) {
         this.sloping = false;
         this.slopeDir = 0;
      }

      switch(this.mode) {
      case 0:
      default:
         break;
      case 1:
         // The camera moves by scrollSpeed pixels toward the next point.
         if(((Tracker.Point)this.points.elementAt(this.currentIndex)).x > ((Tracker.Point)this.points.elementAt(this.nextIndex)).x) {
            this.speedX = -this.host.scrollSpeed;
         } else if(((Tracker.Point)this.points.elementAt(this.currentIndex)).x < ((Tracker.Point)this.points.elementAt(this.nextIndex)).x) {
            this.speedX = this.host.scrollSpeed;
         } else if(((Tracker.Point)this.points.elementAt(this.currentIndex)).x == ((Tracker.Point)this.points.elementAt(this.nextIndex)).x) {
            this.speedX = 0;
         }
         break;
      case 2:
         if(this.walker == null) {
            return;
         }

         // Walkers move 10 pixels per updateWalkers call toward their target point.
         if(((Tracker.Point)this.points.elementAt(this.walker.fromIndex)).x > ((Tracker.Point)this.points.elementAt(this.walker.toIndex)).x) {
            this.walker.speedX = -10;
         } else if(((Tracker.Point)this.points.elementAt(this.walker.fromIndex)).x < ((Tracker.Point)this.points.elementAt(this.walker.toIndex)).x) {
            this.walker.speedX = 10;
         } else if(((Tracker.Point)this.points.elementAt(this.walker.fromIndex)).x == ((Tracker.Point)this.points.elementAt(this.walker.toIndex)).x) {
            this.walker.speedX = 0;
         }
      }

   }

   public void updateSpeed() {
      // In hero states 16, 8 and 15 nothing changes and update is not called.
      if(GameCanvas.hero.state != 16 && GameCanvas.hero.state != 8 && GameCanvas.hero.state != 15) {
         if(this.host.wasRunningBack && GameCanvas.hero.state != 0) {
            // Point kind 1 (or kind 4 with variant 1) and kind 2 (or kind 4 with variant 2) select
            // the hero state and stamina cost. All three backward cases end with speedX -10, or
            // -12 when characterIndex is not 0.
            if(((Tracker.Point)this.points.elementAt(this.currentIndex)).kind != 1 && (((Tracker.Point)this.points.elementAt(this.currentIndex)).kind != 4 || ((Tracker.Point)this.points.elementAt(this.currentIndex)).variant != 1)) {
               if(((Tracker.Point)this.points.elementAt(this.currentIndex)).kind != 2 && (((Tracker.Point)this.points.elementAt(this.currentIndex)).kind != 4 || ((Tracker.Point)this.points.elementAt(this.currentIndex)).variant != 2)) {
                  // The counter cycles 0..threshold. With a threshold of 3, stamina drops every
                  // fourth call.
                  if(this.host.staminaCounter < this.host.staminaDrainThreshold) {
                     ++this.host.staminaCounter;
                  } else {
                     this.host.staminaCounter = 0;
                     GameCanvas.hero.stamina -= this.host.characterIndex == 0?1:2;
                  }

                  this.speedX = -(this.host.tileMap.getCameraX() >= this.host.tileSizeX * 336 - 240?(this.host.characterIndex == 0?10:12):(this.host.characterIndex == 0?10:12) / 2);
                  this.speedX = -(this.host.characterIndex == 0?10:12);
                  GameCanvas.hero.state = 1;
               } else {
                  if(this.host.staminaCounter < this.host.staminaDrainThreshold) {
                     ++this.host.staminaCounter;
                  } else {
                     this.host.staminaCounter = 0;
                     GameCanvas.hero.stamina -= this.host.characterIndex == 0?2:3;
                  }

                  GameCanvas.hero.state = 5;
                  this.speedX = -((this.host.tileMap.getCameraX() >= this.host.tileSizeX * 336 - 240?(this.host.characterIndex == 0?10:12):(this.host.characterIndex == 0?10:12) / 2) - 4);
                  this.speedX = -(this.host.characterIndex == 0?10:12);
               }
            } else {
               GameCanvas.hero.state = 6;
               this.speedX = -((this.host.tileMap.getCameraX() >= this.host.tileSizeX * 336 - 240?(this.host.characterIndex == 0?10:12):(this.host.characterIndex == 0?10:12) / 2) + 2);
               this.speedX = -(this.host.characterIndex == 0?10:12);
            }
         } else if(this.host.wasRunningOn && GameCanvas.hero.state != 0) {
            // Going forward before the 210 mark, kind 1 (or 4 with variant 1) gives state 3 at
            // character speed minus 4 with the higher stamina cost. Kind 2 (or 4 with variant 2)
            // gives state 4 at character speed plus 2 with no stamina cost. Other points give
            // state 2.
            if(((Tracker.Point)this.points.elementAt(this.currentIndex)).kind != 1 && (((Tracker.Point)this.points.elementAt(this.currentIndex)).kind != 4 || ((Tracker.Point)this.points.elementAt(this.currentIndex)).variant != 1)) {
               if(((Tracker.Point)this.points.elementAt(this.currentIndex)).kind != 2 && (((Tracker.Point)this.points.elementAt(this.currentIndex)).kind != 4 || ((Tracker.Point)this.points.elementAt(this.currentIndex)).variant != 2)) {
                  if(this.host.staminaCounter < this.host.staminaDrainThreshold) {
                     ++this.host.staminaCounter;
                  } else {
                     this.host.staminaCounter = 0;
                     GameCanvas.hero.stamina -= this.host.characterIndex == 0?1:2;
                  }

                  // Moves at character speed while the hero is less than 210 from the view's left
                  // edge, and at scroll speed after that.
                  this.speedX = GameCanvas.hero.screenX - this.host.tileMap.getCameraX() < 210?(this.host.characterIndex == 0?10:12):this.host.scrollSpeed;
                  GameCanvas.hero.state = 2;
               } else {
                  GameCanvas.hero.state = 4;
                  this.speedX = GameCanvas.hero.screenX - this.host.tileMap.getCameraX() < 210?(this.host.characterIndex == 0?10:12) + 2:this.host.scrollSpeed;
               }
            } else {
               if(this.host.staminaCounter < this.host.staminaDrainThreshold) {
                  ++this.host.staminaCounter;
               } else {
                  this.host.staminaCounter = 0;
                  GameCanvas.hero.stamina -= this.host.characterIndex == 0?2:3;
               }

               GameCanvas.hero.state = 3;
               this.speedX = GameCanvas.hero.screenX - this.host.tileMap.getCameraX() < 210?(this.host.characterIndex == 0?10:12) - 4:this.host.scrollSpeed;
            }
         } else if(GameCanvas.hero.state == 7 && this.host.collisionType != 6 && GameCanvas.hero.animator.getAnimation() == 4 && GameCanvas.hero.animator.getFrame() < 4) {
            if(GameCanvas.hero.facingRight) {
               this.speedX = GameCanvas.hero.screenX - this.host.tileMap.getCameraX() <= 210?7:this.host.scrollSpeed;
            } else {
               this.speedX = -7;
            }
         } else if(GameCanvas.hero.state == 9 && this.host.collisionType != 5) {
            if(GameCanvas.hero.facingRight) {
               this.speedX = GameCanvas.hero.screenX - this.host.tileMap.getCameraX() <= 210?5:this.host.scrollSpeed;
            } else {
               this.speedX = -5;
            }
         } else {
            this.speedX = 0;
         }

         // framesSinceStart is taken off whichever speed was chosen before update moves the
         // position.
         this.speedX -= this.host.framesSinceStart;
         this.update();
      }
   }

   private class Walker
   {
      public Actor actor = null;
      /**
       * Once advance sets this, updateWalkers skips the walker.
       */
      public boolean finished;
      public short fromIndex;
      public short toIndex;
      public int speedX;
      public int lift;
      /**
       * Path height from interpolation, copied into the actor's posY.
       */
      public int posY;

      Walker(Actor actor, short fromIndex, short toIndex) {
         this.finished = false;
         this.actor = actor;
         this.fromIndex = fromIndex;
         this.toIndex = toIndex;
      }
   }

   private class Point
   {
      public int x;
      public int y;
      /**
       * update and updateSpeed test kind and variant: kinds 3 and 7 trigger hero states, and kinds
       * 1, 2 and 4 select running states.
       */
      public int kind;
      public int extra;
      public int variant;

      Point(int x, int y, int kind, int extra, int variant) {
         this.x = x;
         this.y = y;
         this.kind = kind;
         this.variant = variant;
         this.extra = extra;
      }
   }
}
