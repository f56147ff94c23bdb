import javax.microedition.lcdui.Graphics;

/**
 * Menu drawing on a 299-pixel-tall layout whose rows grow with Buffers.scale: slot graphics, the
 * two frames, per-member comparison markers and the count and total panel.
 */
public final class BattleMenu extends GameState {

   public GameMap hud;
   public int activeState;

   public static Sprite cursorSprite2;

   public int[] choices;
   public int costCol;
   public int layoutMode;
   public int multiplier;

   // Brightness steps for the 16 vertical strips of a slot
   public final byte[] dropTable = new byte[]{
         (byte)5,(byte)9,(byte)6,(byte)1,
         (byte)9,(byte)7,(byte)5,(byte)1,
         (byte)9,(byte)6,(byte)5,(byte)1,
         (byte)7,(byte)8,(byte)6,(byte)4};

   /**
    * Styles 0 and 1 get the shaded strips and the base plate, and only style 0 adds the zig-zag.
    * Style 3 paints its own striped slot, and any other style draws nothing.
    */
   private void drawSlot(Graphics g, int style, int x, int y, int red, int green, int blue) {
      if (style < 2) {
         for(int col = 0; col < 16; ++col) {
            // Each channel is divided before it is multiplied, so the remainder is lost. With red
            // 200 and step 9 this gives 20 * 9 = 180. Since no step is above 9, a channel of 255
            // gives at most 225.
            g.setColor(GameState.packColor(this.dropTable[col] * (red / 10), this.dropTable[col] * (green / 10), this.dropTable[col] * (blue / 10)));
            g.drawLine(x + col, y, x + col, y + 55);
            // The 2-pixel lip under each strip is one step darker on a /15 scale. Red 200 with
            // step 9 gives 8 * 13 = 104, and a step of 1 gives black.
            g.setColor(GameState.packColor((this.dropTable[col] - 1) * (red / 15), (this.dropTable[col] - 1) * (green / 15), (this.dropTable[col] - 1) * (blue / 15)));
            g.drawLine(x + col, y + 55, x + col, y + 55 + 2);
         }
      }

      // Dark zig-zag pattern over the slot
      if (style == 0) {
         g.setColor(GameState.packColor(0, 0, 0));
         // The pattern starts 2 pixels lower. Seven rows 8 pixels apart fill the 55-pixel strip,
         // and four 4-pixel dashes alternate between offsets 0 and 4 across the 16 columns.
         y += 2;

         for(int row = 0; row < 7; ++row) {
            g.setColor(GameState.packColor(0, 0, 0));
            g.drawLine(x, y + row * 8, x + 3, y + row * 8);
            g.drawLine(x + 4, y + 4 + row * 8, x + 4 + 3, y + 4 + row * 8);
            g.drawLine(x + 8, y + row * 8, x + 8 + 3, y + row * 8);
            g.drawLine(x + 12, y + 4 + row * 8, x + 12 + 3, y + 4 + row * 8);
         }

         // Restores y, because the base plate below is placed from the unshifted top.
         y -= 2;
      }

      // Base plate below the slot
      if (style < 2) {
         g.setColor(GameState.packColor(7 * (red / 10), 7 * (green / 10), 7 * (blue / 10)));
         g.drawRect(x + 1, y + 55 + 4, 13, 4);
         g.setColor(GameState.packColor(4 * (red / 10), 4 * (green / 10), 4 * (blue / 10)));
         g.drawRect(x + 2, y + 55 + 5, 11, 2);
         g.setColor(GameState.packColor(8 * (red / 10), 8 * (green / 10), 8 * (blue / 10)));
         g.drawLine(x + 3, y + 55 + 6, x + 3 + 9, y + 55 + 6);
         g.setColor(GameState.packColor(5 * (red / 10), 5 * (green / 10), 5 * (blue / 10)));
         g.drawLine(x + 1, y + 55 + 4, x + 1 + 13, y + 55 + 4);

         g.fillRect(x + 2, y + 55 + 6, 1, 1);
         g.fillRect(x + 13, y + 55 + 6, 1, 1);
         g.fillRect(x + 1, y + 55 + 8, 1, 1);
         g.fillRect(x + 14, y + 55 + 8, 1, 1);
         g.setColor(GameState.packColor(3 * (red / 15), 3 * (green / 15), 3 * (blue / 15)));
         g.drawLine(x, y + 55 + 3, x + 15, y + 55 + 3);
         g.drawLine(x + 1, y + 55 + 9, x + 1 + 13, y + 55 + 9);
         g.drawLine(x, y + 55 + 5, x, y + 55 + 5 + 2);
         g.drawLine(x + 15, y + 55 + 5, x + 15, y + 55 + 5 + 2);
      }

      if (style == 3) {
         g.setColor(GameState.packColor(250, 100, 75));
         g.fillRect(x, y, 17, 55);
         g.setColor(GameState.packColor(220, 220, 75));

         // 27 steps of 2 pixels cover 54 rows. Using step % 2 shifts every other step one pixel
         // right, which makes the stripes wobble.
         for(int step = 0; step < 27; ++step) {
            g.drawLine(x + 1 + step % 2, y + step * 2, x + 1 + step % 2, y + step * 2 + 2);
            g.drawLine(x + 6 + step % 2, y + step * 2, x + 6 + step % 2, y + step * 2 + 2);
            g.drawLine(x + 9 + step % 2, y + step * 2, x + 9 + step % 2, y + step * 2 + 2);
            g.drawLine(x + 15 + step % 2, y + step * 2, x + 15 + step % 2, y + step * 2 + 2);
         }

         g.setColor(GameState.packColor(175, 175, 35));
         g.drawLine(x, y + 55, x + 16, y + 55);

         for(int col = 0; col < 9; ++col) {
            g.setColor(GameState.packColor(175, 175, 35));
            g.drawLine(x + col * 2 + 0, y + 55 + 2, x + col * 2 + 0, y + 55 + 7);
            // The odd-column tick is skipped on the last pass, so it stays within the 17-pixel
            // width (x .. x+16).
            if (col < 8) {
               g.drawLine(x + col * 2 + 1, y + 55 + 2, x + col * 2 + 1, y + 55 + 3);
            }

            g.setColor(GameState.packColor(200, 100, 75));
            g.drawLine(x + col * 2 + 0, y + 55 + 2, x + col * 2 + 0, y + 55 + 3);
         }
      }

   }

   /**
    * The left panel always starts at the smaller of 281 - 4*scale and 94 + 2*scale, and ends at
    * 290 - 2*scale. With scale 4 it starts at 102, ends at 282 and is 181 high. The right frame
    * starts at x = 160, so it shares one pixel column with the 161-wide panel.
    */
   private void drawLayout(Graphics g) {
      Graphics target;
      int frameX;
      int frameY;
      int frameW;
      int bottom;
      int base;
      int margin;
      int rows;
      int frameH;
      int top;
      switch(this.costCol) {
      case 3:
      case 4:
         {
            int headerY;
            int headerPad;
            // Both sides simplify to 281 - 4*scale <= 94 + 2*scale, which holds only once scale
            // reaches 32. Below that the panel sits 75 pixels under the two header rows.
            if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
               headerY = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale);
               headerPad = 1;
            } else {
               headerY = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale);
               headerPad = 75;
            }
            int panelY = headerY + headerPad;
            int panelBottom = 299 - (10 + 2 * Buffers.scale) + 1;
            int headerY2;
            int headerPad2;
            if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
               headerY2 = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale);
               headerPad2 = 1;
            } else {
               headerY2 = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale);
               headerPad2 = 75;
            }
            GameState.drawFrame(g, 0, panelY, 161, panelBottom - (headerY2 + headerPad2) + 1);
            target = g;
            frameX = 160;
            // The frame top is 27 + 4*scale, and top below works out to the same value, so the
            // height is 263 - 6*scale. Scale 4 gives y 43 with height 239, drawn at 240.
            frameY = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) - 1 + (10 + 2 * Buffers.scale) - 1;
            frameW = 80;
            bottom = 299 - (10 + 2 * Buffers.scale) + 1;
            base = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) - 1;
            margin = 10;
            rows = 2;
            top = base + (margin + rows * Buffers.scale) - 1;
            frameH = bottom - top;
            break;
         }
      default:
         {
            if (this.layoutMode != 3 && this.layoutMode != 5) {
               int headerY;
               int headerPad;
               if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1
                     <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
                  headerY = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale);
                  headerPad = 1;
               } else {
                  headerY = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale);
                  headerPad = 75;
               }
               int panelY = headerY + headerPad;
               int panelBottom = 299 - (10 + 2 * Buffers.scale) + 1;
               int headerY2;
               int headerPad2;
               if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1
                     <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
                  headerY2 = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale);
                  headerPad2 = 1;
               } else {
                  headerY2 = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale);
                  headerPad2 = 75;
               }
               GameState.drawFrame(g, 0, panelY, 161, panelBottom - (headerY2 + headerPad2) + 1);
               target = g;
               frameX = 160;
               // The frame top is the smaller of 281 - 4*scale and 27 + 5*scale. The second value
               // is used until scale reaches 29.
               frameY = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1
                     <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) - 1 + (10 + 3 * Buffers.scale) - 1
                     ? 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1
                     : 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) - 1 + (10 + 3 * Buffers.scale) - 1;
               frameW = 80;
               bottom = 299 - (10 + 2 * Buffers.scale) + 1;
               if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1
                     <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) - 1 + (10 + 3 * Buffers.scale) - 1) {
                  // Past that point the frame starts one row above the bottom edge instead of
                  // below the three header rows.
                  top = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1;
                  frameH = bottom - top;
                  break;
               }
               base = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) - 1;
               margin = 10;
               rows = 3;
               top = base + (margin + rows * Buffers.scale) - 1;
               frameH = bottom - top;
               break;
            }
            int headerY;
            int headerPad;
            if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
               headerY = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale);
               headerPad = 1;
            } else {
               headerY = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale);
               headerPad = 75;
            }
            int panelY = headerY + headerPad;
            int panelBottom = 299 - (10 + 2 * Buffers.scale) + 1;
            int headerY2;
            int headerPad2;
            if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
               headerY2 = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale);
               headerPad2 = 1;
            } else {
               headerY2 = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale);
               headerPad2 = 75;
            }
            GameState.drawFrame(g, 0, panelY, 161, panelBottom - (headerY2 + headerPad2) + 1);
            target = g;
            frameX = 160;
            // Computes the same top and height as the branch above, written as single expressions.
            frameY = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1
                  <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) - 1 + (10 + 3 * Buffers.scale) - 1
                  ? 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1
                  : 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) - 1 + (10 + 3 * Buffers.scale) - 1;
            frameW = 80;
            frameH = 299 - (10 + 2 * Buffers.scale) + 1 - (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1
                  <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) - 1 + (10 + 3 * Buffers.scale) - 1
                  ? 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1
                  : 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) - 1 + (10 + 3 * Buffers.scale) - 1);
            break;
         }
      }

      // The +1 makes the frame include its bottom line.
      GameState.drawFrame(target, frameX, frameY, frameW, frameH + 1);
   }

   // Shows for each party member whether the selected item is worse, better or equal
   private void drawComparisons(Graphics g, int item) {
      int[] sheet = new int[2];
      if (item > 7 && item < 48) {
         for(int member = 0; member < 4; ++member) {
            // A marker is drawn only for members whose mask bit is set in the item's tableA entry.
            // Items 8 to 47 map to tableA rows 1 to 40.
            if ((GameState.tableA[0 + item - 7][2] & GameState.playerData.members[member].getMask()) != 0) {
               sheet[0] = getAdjustedValue(member, (byte) (0 + item - 7));
               sheet[1] = getScaledValue(member, (byte) (0 + item - 7));
               if (sheet[0] < getHeroBonus(member)) {
                  // Tile 25 is drawn when the value is below the member's current one, tile 24
                  // when it is above, and "=" when they are equal. Each marker sits 8 pixels left
                  // of the member's hit box and 12 pixels below it.
                  GameState.iconSheet.drawTile(g, 25, this.hitBoxes[member][0] - 8, this.hitBoxes[member][1] + 12, 0, false);
               } else if (sheet[0] > getHeroBonus(member)) {
                  GameState.iconSheet.drawTile(g, 24, this.hitBoxes[member][0] - 8, this.hitBoxes[member][1] + 12, 0, false);
               } else {
                  drawText(g, "=", this.hitBoxes[member][0] - 8, this.hitBoxes[member][1] + 12, 6);
               }
            }
         }
      } else {
         for (int member = 0; member < 4; ++member) {
            // Items from 48 upward index statTable at item - 48.
            if ((GameState.statTable[0 + item - 48][0] & GameState.playerData.members[member].getMask()) != 0) {
               // The character literals are plain ints. Items 49 to 64 use stat kind 3, 65 to 73
               // kind 1, 74 to 80 kind 2, and 81 to 88 kind 4.
               if (item >= (int)'1' && item <= 64) {
                  sheet[0] = getAdjustedStat(member, 3, (byte) (0 + item - 48));
                  sheet[1] = computeStat(member, 3, (byte) (0 + item - 48));
               } else if (item >= (int)'A' && item <= 73) {
                  sheet[0] = getAdjustedStat(member, 1, (byte) (0 + item - 48));
                  sheet[1] = computeStat(member, 1, (byte) (0 + item - 48));
               } else if (item >= (int)'J' && item <= 80) {
                  sheet[0] = getAdjustedStat(member, 2, (byte) (0 + item - 48));
                  sheet[1] = computeStat(member, 2, (byte) (0 + item - 48));
               } else if (item >= (int)'Q' && item <= 88) {
                  sheet[0] = getAdjustedStat(member, 4, (byte) (0 + item - 48));
                  sheet[1] = computeStat(member, 4, (byte) (0 + item - 48));
               }

               if (sheet[0] < getMaxStat(member)) {
                  GameState.iconSheet.drawTile(g, 25, this.hitBoxes[member][0] - 8, this.hitBoxes[member][1] + 12, 0, false);
               } else if (sheet[0] > getMaxStat(member)) {
                  GameState.iconSheet.drawTile(g, 24, this.hitBoxes[member][0] - 8, this.hitBoxes[member][1] + 12, 0, false);
               } else {
                  drawText(g, "=", this.hitBoxes[member][0] - 8, this.hitBoxes[member][1] + 12, 6);
               }
            }
         }
      }

      // Leaves the colour white for whatever is drawn next.
      g.setColor(GameState.packColor(255, 255, 255));
   }

   /**
    * Uses the same panel geometry as drawLayout. The label and count share the first text line,
    * and the total sits 2*scale lower.
    */
   private void drawValues(Graphics g, boolean full, int index) {
      int headerY;
      int headerPad;
      if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
         headerY = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale);
         headerPad = 1;
      } else {
         headerY = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale);
         headerPad = 75;
      }
      int panelY = headerY + headerPad;
      int panelBottom = 299 - (10 + 2 * Buffers.scale) + 1;
      int headerY2;
      int headerPad2;
      if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
         headerY2 = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale);
         headerPad2 = 1;
      } else {
         headerY2 = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale);
         headerPad2 = 75;
      }
      GameState.drawFrameDefault(g, 0, panelY, 161, panelBottom - (headerY2 + headerPad2) + 1);
      // Labels are spaced two ids apart, so index 3 gives 1040.
      int labelId = 1034 + 2 * index;
      int labelY;
      int labelPad;
      if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
         labelY = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale);
         labelPad = 1;
      } else {
         labelY = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale);
         labelPad = 75;
      }
      GameState.drawBox(g, labelId, 5, labelY + labelPad + 5 + 0 * Buffers.scale + Buffers.scale / 2, 6);
      String countText = "" + this.multiplier;
      int countY;
      int countPad;
      if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
         countY = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale);
         countPad = 1;
      } else {
         countY = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale);
         countPad = 75;
      }
      // The count is drawn at x = 156, the same x as the total below it.
      drawText(g, countText, 156, countY + countPad + 5 + 0 * Buffers.scale + Buffers.scale / 2, 10);
      Graphics target;
      String totalText;
      int textX;
      int rowY;
      int rowPad;
      if (full) {
         target = g;
         totalText = "" + this.multiplier * GameState.labelLines[index][0] + " " + GameState.getText(25);
         textX = 156;
         int lineY;
         int linePad;
         if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
            lineY = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale);
            linePad = 1;
         } else {
            lineY = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale);
            linePad = 75;
         }
         rowY = lineY + linePad;
         rowPad = 5;
      } else {
         target = g;
         // The base value is halved before it is multiplied. A base of 7 with multiplier 3 gives
         // 21 when full, but 3 * 3 = 9 here.
         totalText = "" + this.multiplier * (GameState.labelLines[index][0] / 2) + " " + GameState.getText(25);
         textX = 156;
         int lineY;
         int linePad;
         if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
            lineY = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale);
            linePad = 1;
         } else {
            lineY = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale);
            linePad = 75;
         }
         rowY = lineY + linePad;
         rowPad = 5;
      }
      drawText(target, totalText, textX, rowY + rowPad + 2 * Buffers.scale + Buffers.scale / 2, 10);
   }
}
