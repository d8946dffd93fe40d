// Build step: aapt always numbers the attr type 0x01, so the app's types come out one id up
// from R.java's (raw 0x7f02, string 0x7f03). The app defines no attr: this moves attr's name
// to the end of the type names and every type down one id (raw 0x7f01, string 0x7f02), in
// resources.arsc and in the references of the compiled manifest.
// Usage: java src/build/ResIdShift.java <resource apk>
import java.io.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class ResIdShift {
    public static void main(String[] args) throws Exception {
        Path apk = Paths.get(args[0]);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipFile z = new ZipFile(apk.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) entries.put(e.getName(), z.getInputStream(e).readAllBytes());
        }
        shiftTable(ByteBuffer.wrap(entries.get("resources.arsc")).order(ByteOrder.LITTLE_ENDIAN));
        shiftManifest(ByteBuffer.wrap(entries.get("AndroidManifest.xml")).order(ByteOrder.LITTLE_ENDIAN));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(apk))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry ze = new ZipEntry(e.getKey());
                CRC32 crc = new CRC32(); crc.update(e.getValue());
                ze.setMethod(ZipEntry.STORED); ze.setSize(e.getValue().length); ze.setCrc(crc.getValue());
                out.putNextEntry(ze); out.write(e.getValue()); out.closeEntry();
            }
        }
    }

    static void shiftTable(ByteBuffer b) {
        int pkg = 12 + b.getInt(12 + 4);                       // after the table header and global string pool
        int types = pkg + b.getInt(pkg + 268);                  // the type-name pool
        int count = b.getInt(types + 8);
        b.putInt(types + 16, b.getInt(types + 16) & ~1);        // no longer sorted
        int first = b.getInt(types + 28);                       // rotate the names: attr goes last
        for (int i = 0; i < count - 1; i++) b.putInt(types + 28 + 4 * i, b.getInt(types + 32 + 4 * i));
        b.putInt(types + 28 + 4 * (count - 1), first);
        for (int c = pkg + b.getShort(pkg + 2); c < pkg + b.getInt(pkg + 4); c += b.getInt(c + 4)) {
            int type = b.getShort(c) & 0xffff;
            if (type != 0x0201 && type != 0x0202) continue;     // type and type-spec chunks
            int id = b.get(c + 8);
            if (id == 1 && b.getInt(c + 12) != 0) throw new IllegalStateException("the app defines attrs");
            b.put(c + 8, (byte) (id == 1 ? count : id - 1));    // attr's empty spec goes last too
        }
    }

    static void shiftManifest(ByteBuffer b) {
        for (int c = b.getShort(2); c < b.limit(); c += b.getInt(c + 4)) {
            if (b.getShort(c) != 0x0102) continue;              // start element
            int ext = c + 16, start = ext + (b.getShort(ext + 8) & 0xffff), size = b.getShort(ext + 10) & 0xffff;
            for (int i = 0; i < (b.getShort(ext + 12) & 0xffff); i++) {
                int value = start + i * size + 12;
                if (b.get(value + 3) == 1 && (b.getInt(value + 4) >>> 24) == 0x7f) b.putInt(value + 4, b.getInt(value + 4) - 0x10000);
            }
        }
    }
}
