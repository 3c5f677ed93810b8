/*
 * Scrolling model for itemCount cells laid out row by row in a set number of columns, with offsets
 * kept at or below 0. scroll applies a delta to the unlocked axes and clamps it so the last row or
 * column can reach the origin. applyFriction decays the stored velocity on each call, scrolls by
 * it and records in a shared static flag whether the offset moved. getCellX, getCellY and indexAt
 * convert between cell index and position with the same offsets, and paintScrollbars sizes its
 * thumb from the view and content sizes.
 */
import javax.microedition.lcdui.Graphics;

final class ScrollPane{
  private int itemCount;
  private int cellWidth;
  private int cellHeight;
  private int columns;
  private int visibleWidth;
  private int visibleHeight; 
  /**
   * A locked axis ignores deltas in scroll, but its offset is still clamped.
   */
  private boolean lockX=false; 
  private boolean lockY=false; 
  /**
   * Offsets stay at or below 0; more negative values move content up or left.
   */
  private int offsetX; 
  private int offsetY; 
  private int lastOffsetX; 
  private int lastOffsetY; 
  /**
   * Each applyFriction call keeps (friction - 1) / friction of the velocity; with 2, a velocity of
   * 9 becomes 4, then 2, 1 and 0 by integer division.
   */
  private int friction=2; 
  private int velocityX; 
  private int velocityY; 
  /**
   * Static, so every pane shares it; it tells whether the last applyFriction call on any pane
   * changed that pane's offset.
   */
  private static boolean scrolled=false; 
  
  public ScrollPane(int x, int y, int width, int cellWidth, int cellHeight){
    // Only the cell size comes from the arguments; columns start at 1 and the visible part of a
    // cell at 50 by 50.
    this.columns = 1;
    this.visibleWidth = 50;
    this.visibleHeight = 50;
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
  }
  
  public final void setItemCount(int count)
  {
      this.itemCount = count;
  }
  
  public final int getColumns()
  {
      return this.columns;
  }
  
  public final void setColumns(int count)
  {
      this.columns = count;
  }
  
  public final void setVisibleWidth(int width)
  {
      this.visibleWidth = width;
  }
  
  public final void setVisibleHeight(int height)
  {
      this.visibleHeight = height;
  }
  
  public final void setCellWidth(int width)
  {
      this.cellWidth = width;
  }
  
  public final void setCellHeight(int height)
  {
      this.cellHeight = height;
  }
  
  public final void setLockX(boolean locked)
  {
      this.lockX = locked;
  }
  
  public final void setLockY(boolean locked)
  {
      this.lockY = locked;
  }
  
  public final void resetOffsetX(int ignored)
  {
      this.offsetX = 0;
  }
  
  public final void setOffsetY(int offset)
  {
      this.offsetY = offset;
  }
  
  public final int getOffsetY()
  {
      return this.offsetY;
  }
  
  public final int getCellHeight()
  {
      return this.cellHeight;
  }
  
  private int getContentWidth()
  {
      return this.cellWidth * this.columns;
  }
  
  private int getContentHeight()
  {
      // Rows are rounded up: 7 items in 3 columns give 3 rows.
      return this.cellHeight * ((this.itemCount + (this.columns - 1)) / this.columns);
  }
  
  public final void applyFriction()
  {
      int dx = 0;
      int dy = 0;
      if(this.velocityX != 0)
      {
          this.velocityX = ((this.velocityX * (this.friction - 1)) / this.friction);
          dx = this.velocityX;
      }
      
      if(this.velocityY != 0)
      {
          this.velocityY = ((this.velocityY * (this.friction - 1)) / this.friction);
          dy = this.velocityY;
      }
      
      this.scroll(dx, dy);
      // The comparison is against the offsets saved by the previous call, so moves made through
      // scroll in between also count.
      if((this.lastOffsetX == this.offsetX) && (this.lastOffsetY == this.offsetY))
      {
          ScrollPane.scrolled = false;
      }
      else
      {
          ScrollPane.scrolled = true;
      }
      
      this.lastOffsetX = this.offsetX;
      this.lastOffsetY = this.offsetY;
  }
  
  // Draws a 3-pixel track and its thumb, then restores the previous clip
  public final void paintScrollbars(Graphics g, int backColor, int barColor, int x, int y, int width, int height, int viewWidth, int viewHeight)
  {
      // The clip is saved first so that the track's narrow clip does not carry over to later
      // drawing.
      int clipX = GameState.getClipX(GameState.graphics, true);
      int clipY = GameState.getClipY(GameState.graphics, true);
      int clipWidth = GameState.getClipWidth(GameState.graphics, true);
      int clipHeight = GameState.getClipHeight(GameState.graphics, true);
      GameState.setClip(GameState.graphics, x, y, 3, height, true);
      GameState.graphics.setColor(backColor);
      GameState.fillRect(g, x, y, 3, height, true);
      GameState.graphics.setColor(barColor);
      // A content width of 0, from zero columns or cells, divides by zero here; with no items the
      // content height counts as 1, and the thumb fills the track.
      int barX = x + ((-this.offsetX) * 3) / this.getContentWidth();
      int barY = y + ((-this.offsetY) * height) / Math.max(1, this.getContentHeight());
      int barWidth = ((viewWidth * 3) / this.getContentWidth()) + 1;
      // The thumb length is the view over the content, plus 1 so it never vanishes: a view of 100,
      // content of 400 and a track of 200 give 51 pixels.
      int barHeight = ((viewHeight * height) / Math.max(1, this.getContentHeight())) + 1;
      GameState.fillRect(g, barX, barY, barWidth, barHeight, true);
      GameState.setClip(GameState.graphics, clipX, clipY, clipWidth, clipHeight, true);
  }
  
  public final void clearVelocity()
  {
      this.velocityX = 0;
      this.velocityY = 0;
  }
  
  public final void resetOffset()
  {
      this.offsetX = 0;
      this.offsetY = 0;
  }
  
  public final void scroll(int dx, int dy)
  {
      int stepX = 0;
      int stepY = 0;
      if(!this.lockX)
      {
          stepX = dx;
      }
      
      if(!this.lockY)
      {
          stepY = dy;
      }
      
      this.offsetX = this.offsetX + stepX;
      this.offsetY = this.offsetY + stepY;
      // minY lets the last row reach the top: 10 items in 3 columns with cell height 20 give rows
      // 0 to 3 and a minY of -60.
      int minY = -this.cellHeight * ((this.itemCount - 1) / this.columns);
      if(this.offsetY > 0)
      {
          this.offsetY = 0;
      }
      else if(this.offsetY < minY)
      {
          this.offsetY = minY;
      }
      
      // minX lets the last column reach the left edge; with one column it is 0, so x cannot move.
      int minX = -this.cellWidth * (this.columns - 1);
      if(this.offsetX > 0)
      {
          this.offsetX = 0;
          return;
      }
      
      if(this.offsetX < minX)
      {
          this.offsetX = minX;
      }
  }
  
  public final int getCellX(int index)
  {
      return index % this.columns * this.cellWidth + this.offsetX;
  }
  
  public final int getCellY(int index)
  {
      return (this.cellHeight * (index / this.columns)) + this.offsetY;
  }
  
  public final int indexAt(int x, int y)
  {
      int index = -1;
      int localX = x - this.offsetX;
      int localY = y - this.offsetY;
      // Division truncates toward zero, so points just left of or above the content would give
      // column or row 0; the localX and localY checks below reject them.
      int col = localX / this.cellWidth;
      int row = localY / this.cellHeight;
      // Taps in the gap past visibleWidth or visibleHeight return -1.
      if(localX >= 0 && col < this.columns && localY >= 0 && row < this.itemCount / this.columns + 1)
      {
          int insideX = localX % this.cellWidth;
          int insideY = localY % this.cellHeight;
          if(insideX < this.visibleWidth && insideY < this.visibleHeight && (index = row * this.columns + col) >= this.itemCount)
          {
              index = -1;
          }
      }
      
      return index;
  }
  
  public final void scrollPagesUp(int pages)
  {
      // The offset is first snapped to a whole cell. Java's remainder keeps the sign, so -45 with
      // cell height 20 becomes -40, and one page up then moves it to -60 before clamping.
      this.offsetY = this.offsetY - this.offsetY % this.cellHeight;
      this.scroll(0, (-this.cellHeight) * pages);
  }
  
  public final void scrollPagesDown(int pages)
  {
      // Same snap, then a move the other way by cell height times pages, stopped at 0 by the
      // clamp.
      this.offsetY = this.offsetY - this.offsetY % this.cellHeight;
      this.scroll(0, this.cellHeight * pages);
  }
  
  public static boolean isScrolled()
  {
      return ScrollPane.scrolled;
  }

}
