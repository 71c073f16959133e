// Stand-in for the media the sites serve: makes small valid MP4 videos, solid PNG images and torrent file bytes by code.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class MediaFiles {
    private static final int W = 96, H = 64, FPS = 10;

    private MediaFiles() {
    }

    /** The bytes of a file named path, exactly length long, the same for the same seed. */
    static byte[] file(String path, int length, long seed) {
        if (path.endsWith(".mp4")) return mp4(length, seed);
        byte[] out = new byte[length];
        if (path.endsWith(".srt")) {
            StringBuilder b = new StringBuilder();
            for (int i = 1; b.length() < length; i++) {
                b.append(i).append("\n00:00:").append(String.format("%02d,000 --> 00:00:%02d,500\n", i % 60, i % 60))
                        .append("Line ").append(i).append("\n\n");
            }
            // Subtitle text here is generated numbered cues cut at exactly length bytes, so the
            // last cue can stop part-way through a line, which a complete subtitle file would not
            // do.
            System.arraycopy(b.toString().getBytes(StandardCharsets.US_ASCII), 0, out, 0, length);
        } else {
            // Any file that is neither .mp4 nor .srt, torrents included, gets seeded random bytes:
            // it has the requested length and repeats for the same seed, but it has none of its
            // format's real structure.
            new SplittableRandom(seed).nextBytes(out);
        }
        return out;
    }

    /** An H.264 (I_PCM frames) MP4 of exactly length bytes, padded with a free box. */
    static byte[] mp4(int length, long seed) {
        byte[] sps = nal(0x67, sps()), pps = nal(0x68, pps());
        byte[] ftyp = box("ftyp", bytes("isom"), u32(512), bytes("isomiso2avc1mp41"));
        List<byte[]> frames = new ArrayList<>();
        int sum = 0;
        while (true) {
            byte[] f = frame(frames.size(), seed);
            int next = sum + f.length + 4;
            if (ftyp.length + moov(sps, pps, new int[frames.size() + 1], 0).length + 16 + next > length) break;
            frames.add(f);
            sum = next;
        }
        int[] sizes = new int[frames.size()];
        ByteArrayOutputStream mdat = new ByteArrayOutputStream(sum);
        for (int i = 0; i < sizes.length; i++) {
            mdat.writeBytes(u32(frames.get(i).length));
            mdat.writeBytes(frames.get(i));
            sizes[i] = frames.get(i).length + 4;
        }
        byte[] moov = moov(sps, pps, sizes, ftyp.length + moov(sps, pps, sizes, 0).length + 8);
        byte[] body = cat(ftyp, moov, box("mdat", mdat.toByteArray()));
        return cat(body, box("free", new byte[Math.max(0, length - body.length - 8)]));
    }

    private static byte[] moov(byte[] sps, byte[] pps, int[] sizes, int offset) {
        int ms = sizes.length * 1000 / FPS;
        byte[] matrix = cat(u32(0x10000), u32(0), u32(0), u32(0), u32(0x10000), u32(0), u32(0), u32(0), u32(0x40000000));
        byte[] mvhd = full("mvhd", 0, 0, u32(0), u32(0), u32(1000), u32(ms), u32(0x10000), u16(0x100), new byte[10], matrix,
                new byte[24], u32(2));
        byte[] tkhd = full("tkhd", 0, 3, u32(0), u32(0), u32(1), u32(0), u32(ms), new byte[8], u16(0), u16(0), u16(0), u16(0),
                matrix, u32(W << 16), u32(H << 16));
        byte[] mdhd = full("mdhd", 0, 0, u32(0), u32(0), u32(FPS), u32(sizes.length), u16(0x55C4), u16(0));
        byte[] hdlr = full("hdlr", 0, 0, u32(0), bytes("vide"), new byte[12], bytes("VideoHandler\0"));
        byte[] avcc = box("avcC", new byte[]{1, 66, (byte) 0xC0, 30, (byte) 0xFF, (byte) 0xE1}, u16(sps.length), sps,
                new byte[]{1}, u16(pps.length), pps);
        byte[] avc1 = box("avc1", new byte[6], u16(1), new byte[16], u16(W), u16(H), u32(0x480000), u32(0x480000), u32(0),
                u16(1), new byte[32], u16(24), u16(0xFFFF), avcc);
        ByteArrayOutputStream stsz = new ByteArrayOutputStream();
        for (int s : sizes) stsz.writeBytes(u32(s));
        byte[] stbl = box("stbl", full("stsd", 0, 0, u32(1), avc1), full("stts", 0, 0, u32(1), u32(sizes.length), u32(1)),
                full("stsc", 0, 0, u32(1), u32(1), u32(sizes.length), u32(1)),
                full("stsz", 0, 0, u32(0), u32(sizes.length), stsz.toByteArray()), full("stco", 0, 0, u32(1), u32(offset)));
        byte[] minf = box("minf", full("vmhd", 0, 1, new byte[8]),
                box("dinf", full("dref", 0, 0, u32(1), full("url ", 0, 1))), stbl);
        return box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)));
    }

    private static byte[] sps() {
        Bits b = new Bits();
        b.u(8, 66).u(8, 0xC0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(W / 16 - 1).ue(H / 16 - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0);
        return b.trailing();
    }

    private static byte[] pps() {
        Bits b = new Bits();
        b.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0).u(1, 0).u(1, 0).u(1, 0);
        return b.trailing();
    }

    /** One IDR picture made of I_PCM macroblocks: colour from the seed, a bar that moves with the frame number. */
    private static byte[] frame(int n, long seed) {
        Bits b = new Bits();
        b.ue(0).ue(7).ue(0).u(4, 0).ue(n & 1).u(1, 0).u(1, 0).se(0);
        int cb = 64 + (int) (seed & 127), cr = 64 + (int) ((seed >> 7) & 127);
        for (int mb = 0; mb < (W / 16) * (H / 16); mb++) {
            b.ue(25).align();
            int y = mb % (W / 16) == n % (W / 16) ? 220 : 60 + (int) ((seed >> 14) & 63);
            for (int i = 0; i < 256; i++) b.u(8, y);
            for (int i = 0; i < 64; i++) b.u(8, cb);
            for (int i = 0; i < 64; i++) b.u(8, cr);
        }
        return nal(0x65, b.trailing());
    }

    /** Header byte plus the payload with emulation-prevention bytes inserted. */
    private static byte[] nal(int header, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.length + 16);
        out.write(header);
        int zeros = 0;
        for (byte x : rbsp) {
            if (zeros >= 2 && (x & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(x);
            zeros = x == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[(w * 3 + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = y * (w * 3 + 1) + 1 + x * 3;
                raw[p] = (byte) (rgb >> 16);
                raw[p + 1] = (byte) (rgb >> 8);
                raw[p + 2] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) compressed.write(buf, 0, deflater.deflate(buf));
        return cat(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10},
                chunk("IHDR", cat(u32(w), u32(h), new byte[]{8, 2, 0, 0, 0})), chunk("IDAT", compressed.toByteArray()),
                chunk("IEND", new byte[0]));
    }

    private static byte[] chunk(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(bytes(type));
        crc.update(data);
        return cat(u32(data.length), bytes(type), data, u32((int) crc.getValue()));
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = cat(parts);
        return cat(u32(body.length + 8), bytes(type), body);
    }

    private static byte[] full(String type, int version, int flags, byte[]... parts) {
        return box(type, cat(u32(version << 24 | flags)), cat(parts));
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    private static byte[] u32(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] u16(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** MSB-first bit writer with Exp-Golomb codes. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur, n;

        Bits u(int bits, int v) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = cur << 1 | (v >> i & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = 0;
                    n = 0;
                }
            }
            return this;
        }

        Bits ue(int v) {
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            return u(len - 1, 0).u(len, v + 1);
        }

        Bits se(int v) {
            return ue(v <= 0 ? -2 * v : 2 * v - 1);
        }

        Bits align() {
            while (n != 0) u(1, 0);
            return this;
        }

        byte[] trailing() {
            u(1, 1).align();
            return out.toByteArray();
        }
    }
}
