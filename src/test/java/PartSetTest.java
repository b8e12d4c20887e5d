import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PartSetTest {

    /** A cell's span index is an unsigned 10-bit field: span 600 is read as 600, in bounds and in play. */
    @Test
    public void cellsNameSpansPast511() {
        PartSet set = new PartSet();
        Part part = new Part();
        part.width = 10;
        part.height = 6;
        set.parts = new Part[] {part};
        set.partRefs = new int[] {0};
        set.groupHeader = new int[] {1};
        set.cellRefs = new int[] {600 << 22};
        set.spanInfo = new int[601];
        set.spanInfo[600] = 2 << 8 | 1;
        assertEquals(10, set.getMirroredSprite(0).getWidth(0));
        assertEquals(2, new Animator(set).getNumFrames());
    }
}
