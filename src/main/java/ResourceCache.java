import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads resources by id, (pack << 16) | index. A pack is the classpath file "/pack.bin": an
 * unsigned short entry count, one int length per entry, then the entries back to back.
 */
public final class ResourceCache {
    /**
     * Loaded packs by pack number; each is a byte[][] of its entries.
     */
    private static Hashtable packs = new Hashtable();

    private ResourceCache() {
    }

    /**
     * Returns the bytes of an entry, loading and keeping its pack; null for a missing pack or
     * index, and an empty array for an unused index.
     */
    public static byte[] get(int id) {
        // Example: id 1114126 is pack 17, index 14, read from "/17.bin".
        Integer pack = new Integer(id >> 16);
        byte[][] entries = (byte[][]) packs.get(pack);
        if (entries == null) {
            entries = load(id >> 16);
            if (entries == null) {
                return null;
            }
            // A failed load is not kept, so it is tried again on every call.
            packs.put(pack, entries);
        }
        int index = id & 0xFFFF;
        return index < entries.length ? entries[index] : null;
    }

    /**
     * Drops all kept packs.
     */
    public static void release() {
        packs.clear();
    }

    private static byte[][] load(int pack) {
        InputStream in = ResourceCache.class.getResourceAsStream("/" + pack + ".bin");
        if (in == null) {
            return null;
        }
        try {
            DataInputStream d = new DataInputStream(in);
            // All lengths come before any entry data. A truncated file or a negative length gives
            // null.
            int count = d.readUnsignedShort();
            byte[][] entries = new byte[count][];
            for (int i = 0; i < count; i++) {
                entries[i] = new byte[d.readInt()];
            }
            for (int i = 0; i < count; i++) {
                d.readFully(entries[i]);
            }
            d.close();
            return entries;
        } catch (Exception e) {
            return null;
        }
    }
}
