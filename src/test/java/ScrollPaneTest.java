/*
 * Tests ScrollPane's clamped scrolling, paging, hit testing and scroll-bar painting on panes whose
 * visible cells are 18 pixels. The asserted offsets step by 20 per row, which leaves a 2-pixel gap
 * between cells.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScrollPaneTest {
    private static ScrollPane pane(int items, int columns) {
        ScrollPane pane = new ScrollPane(0, 0, 100, 20, 20);
        pane.setItemCount(items);
        pane.setColumns(columns);
        pane.setVisibleWidth(18);
        pane.setVisibleHeight(18);
        return pane;
    }

    @Test
    public void scrollingStopsAtTheFirstAndLastRow() {
        ScrollPane pane = pane(10, 3);
        pane.scroll(0, 15);
        assertEquals(0, pane.getOffsetY());
        pane.scroll(0, -500);
        // Ten items in three columns make four rows, and the lowest offset puts row 3 at the top:
        // -3 * 20 = -60.
        assertEquals("the last row at the top", -60, pane.getOffsetY());
        pane.setLockY(true);
        pane.scroll(0, 30);
        assertEquals(-60, pane.getOffsetY());
    }

    @Test
    public void pagingSnapsToACellBoundary() {
        ScrollPane pane = pane(10, 1);
        // -45 falls inside a row; one page up lands on -60 and two pages down on -20, both
        // multiples of 20.
        pane.setOffsetY(-45);
        pane.scrollPagesUp(1);
        assertEquals(-60, pane.getOffsetY());
        pane.scrollPagesDown(2);
        assertEquals(-20, pane.getOffsetY());
    }

    @Test
    public void hitIndexFollowsTheOffsetAndSkipsGapsAndEmptyCells() {
        ScrollPane pane = pane(5, 3);
        assertEquals(0, pane.indexAt(5, 5));
        assertEquals(4, pane.indexAt(25, 25));
        // x 19 lies after the 18-pixel cell and before the next one at 20; the point (45, 25)
        // would be index 5, past the five items.
        assertEquals("in the gap between cells", -1, pane.indexAt(19, 5));
        assertEquals("past the last item", -1, pane.indexAt(45, 25));
        pane.scroll(0, -20);
        assertEquals(3, pane.indexAt(5, 5));
    }

    /** An empty list (no items) paints its scroll bar: the track, and a thumb that fills it. The MIDlet is started for its display's images, and its frame loop ended so that it draws nothing meanwhile. */
    @Test
    public void anEmptyListPaintsItsScrollBar() throws Exception {
        GameStartTest.startTheMidlet();
        GameState.runState = -1;
        GameStartTest.waitFor("the frame loop ended", () -> !GameState.running);
        ScrollPane pane = pane(0, 3);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(480, 320);
        GameState.graphics = image.getGraphics();
        pane.paintScrollbars(GameState.graphics, 0x102030, 0xF0E0D0, 470, 40, 3, 200, 240, 200);
        int[] rgb = new int[1];
        // getRGB returns alpha in the top byte, so it is masked off before the comparison with the
        // thumb colour.
        image.getRGB(rgb, 0, 1, 471, 200, 1, 1);
        assertEquals(0xF0E0D0, rgb[0] & 0xFFFFFF);
    }
}
