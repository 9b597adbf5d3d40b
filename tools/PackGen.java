import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * PackGen: builds the game's resource packs from the readable sources in tools/.
 * <p>
 * Reads tools/texts.txt (text packs 0, 2, 3), tools/sprites.txt (placeholder sprite packs 14..17)
 * and tools/levels.txt (level packs 8, 9), adds a silent MIDI file as entry 0 of packs 6 and 7,
 * and writes one file per pack to src/main/resources/&lt;pack&gt;.bin.
 * <p>
 * Pack file: unsigned short N, N ints (entry lengths, 0 = no entry), then the entry bytes back to back.
 * Resource id = (pack &lt;&lt; 16) | index. Output is deterministic.
 * <p>
 * Run from the repository root: {@code java tools/PackGen.java}
 */
public class PackGen {
    /**
     * TreeMap order for packs and entries makes the output deterministic.
     */
    static final Map<Integer, TreeMap<Integer, byte[]>> packs = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        for (String[] l : lines("tools/texts.txt", 2)) put(l[0], l[1].getBytes(StandardCharsets.UTF_8));
        for (String[] l : lines("tools/sprites.txt", 2)) put(l[0], sprite(l[1].trim().split("\\s+")));
        for (String[] l : lines("tools/levels.txt", 2)) put(l[0], level(l[1]));
        put("6:0", midi());
        put("7:0", midi());
        Path dir = Paths.get("src/main/resources");
        Files.createDirectories(dir);
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> p : packs.entrySet()) {
            TreeMap<Integer, byte[]> e = p.getValue();
            // The table size is the highest index plus one, and gaps get length 0. put caps
            // indices at 0xFFFE, so this fits an unsigned short.
            int n = e.lastKey() + 1;
            if (n > 0xFFFF) throw new IOException("pack " + p.getKey() + " too big");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            o.writeShort(n);
            for (int i = 0; i < n; i++) o.writeInt(e.containsKey(i) ? e.get(i).length : 0);
            // Values come out in key order, matching the length table.
            for (byte[] b : e.values()) o.write(b);
            Files.write(dir.resolve(p.getKey() + ".bin"), bo.toByteArray());
            System.out.println(p.getKey() + ".bin: " + e.size() + " entries, " + bo.size() + " bytes");
        }
    }

    /** Non-empty, non-comment lines of a file, split into "pack:index" and the rest. */
    static List<String[]> lines(String file, int parts) throws IOException {
        List<String[]> r = new ArrayList<>();
        int no = 0;
        for (String s : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            no++;
            // '#' marks a comment only in the first column.
            if (s.isBlank() || s.startsWith("#")) continue;
            // A limit of 2 keeps the spaces in the text after the id.
            String[] a = s.split(" ", parts);
            if (a.length < parts) throw new IOException(file + ":" + no + ": bad line");
            r.add(a);
        }
        return r;
    }

    static void put(String id, byte[] data) throws IOException {
        String[] a = id.split(":");
        int pack = Integer.parseInt(a[0]), index = Integer.parseInt(a[1]);
        // Capping the pack at 0x7FFF keeps the id (pack << 16) | index a non-negative int.
        if (pack < 0 || pack > 0x7FFF || index < 0 || index > 0xFFFE) throw new IOException("bad id " + id);
        // An id repeated anywhere across the source files is an error.
        if (packs.computeIfAbsent(pack, k -> new TreeMap<>()).put(index, data) != null)
            throw new IOException("duplicate id " + id);
    }

    /** w h pivotX pivotY frames ms colour[,colour...] [flat] -> frame table + PNG strip. */
    static byte[] sprite(String[] t) throws IOException {
        int w = Integer.parseInt(t[0]), h = Integer.parseInt(t[1]);
        int px = Integer.parseInt(t[2]), py = Integer.parseInt(t[3]);
        int n = Integer.parseInt(t[4]), ms = Integer.parseInt(t[5]);
        String[] cs = t[6].split(",");
        boolean border = !(t.length > 7 && t[7].equals("flat"));
        // The frame count is stored in one byte.
        if (w <= 0 || h <= 0 || n <= 0 || n > 255) throw new IOException("bad sprite size");
        BufferedImage img = new BufferedImage(w * n, h, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeByte(n);
        for (int f = 0; f < n; f++) {
            String c = cs[f % cs.length];
            // Six hex digits get full alpha and eight keep their own. The value is parsed as a
            // long because FF000000 does not fit an int.
            int argb = (int) (Long.parseLong(c, 16) | (c.length() > 6 ? 0 : 0xFF000000L));
            // A single colour makes each frame 5% darker, so frame 4 is at 80%. The one-pixel edge
            // is 70% of the fill unless the sprite is flat.
            int fill = cs.length > 1 ? argb : shade(argb, 100 - f * 5), edge = border ? shade(fill, 70) : fill;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    img.setRGB(f * w + x, y, x == 0 || y == 0 || x == w - 1 || y == h - 1 ? edge : fill);
            // Each frame is seven shorts: strip x, y of 0, width, height, pivot x and y, and
            // duration in ms.
            for (int v : new int[]{f * w, 0, w, h, px, py, ms}) o.writeShort(v);
        }
        if (!ImageIO.write(img, "png", o)) throw new IOException("no PNG writer");
        return bo.toByteArray();
    }

    /** Scales the colour channels by pct percent, keeps alpha. */
    static int shade(int argb, int pct) {
        // For example, 0xFF804020 at 50 gives 0xFF402010.
        int r = ((argb >> 16) & 255) * pct / 100, g = ((argb >> 8) & 255) * pct / 100, b = (argb & 255) * pct / 100;
        return (argb & 0xFF000000) | r << 16 | g << 8 | b;
    }

    /** "target | x y type shape flags; ... | solution" -> count, 5 bytes per object, target. */
    static byte[] level(String s) throws IOException {
        // Only the target and objects are read; any solution part is not used.
        String[] p = s.split("\\|");
        if (p.length < 2) throw new IOException("bad level: " + s);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        List<String> objs = new ArrayList<>();
        for (String ob : p[1].split(";")) if (!ob.isBlank()) objs.add(ob.trim());
        // The count is one byte, so a level holds at most 255 objects.
        o.write(num(String.valueOf(objs.size())));
        for (String ob : objs) {
            String[] v = ob.split("\\s+");
            if (v.length != 5) throw new IOException("object needs 5 values: " + ob);
            for (String x : v) o.write(num(x));
        }
        o.write(num(p[0].trim()));
        return o.toByteArray();
    }

    static int num(String s) throws IOException {
        int v = Integer.parseInt(s);
        if (v < 0 || v > 255) throw new IOException("byte out of range: " + s);
        return v;
    }

    /** Silent format-0 MIDI: one track holding only end-of-track after a quarter note. */
    static byte[] midi() {
        // The header has length 6, format 0, one track and 96 ticks per quarter note. The track
        // has length 4: a delta of 96, then FF 2F 00 for end of track.
        return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0};
    }
}
