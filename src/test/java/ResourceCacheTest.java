/*
 * Checks the indexed resource lookup and its cache. Entries are read by index, with text decoded
 * as UTF-8, and an index at or past the count in /0.bin, or the value 1 << 16, gives null. Before
 * release the same array comes back; after release a new one with equal bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;

import org.junit.Test;

public class ResourceCacheTest {
    @Test
    public void entriesAreReadByIndexAndMissingOnesGiveNull() throws Exception {
        assertEquals("Menu", new String(ResourceCache.get(9), "UTF-8"));
        assertEquals(0, ResourceCache.get(10).length);
        // The first unsigned short of /0.bin is the entry count, so that count is one past the
        // last index.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/0.bin"));
        int count = in.readUnsignedShort();
        in.close();
        assertEquals("Level %0-%1", new String(ResourceCache.get(94), "UTF-8"));
        assertNull(ResourceCache.get(count));
        assertNull(ResourceCache.get(1 << 16));
    }

    @Test
    public void releaseDropsPacksAndTheyReload() {
        byte[] before = ResourceCache.get(9);
        assertSame(before, ResourceCache.get(9));
        ResourceCache.release();
        byte[] after = ResourceCache.get(9);
        assertNotSame(before, after);
        assertArrayEquals(before, after);
    }
}
