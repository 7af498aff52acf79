import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files in their plainest working form, as the loaders in GameCanvas,
 * SpriteSheet and SpriteFrames read them: placeholder art (filled rectangles, one colour per kind
 * of thing), a glyph strip rendered from a standard font, short plain texts, and beeps.
 * Run: java tools/MakeData.java src/main/resources
 */
public class MakeData
{
    static File dir;

    /** Big-endian writer over a byte array. */
    static class Out extends DataOutputStream
    {
        Out() { super(new ByteArrayOutputStream()); }
        Out b(int v) { try { writeByte(v); } catch(Exception e) { throw new RuntimeException(e); } return this; }
        Out s(int v) { try { writeShort(v); } catch(Exception e) { throw new RuntimeException(e); } return this; }
        Out i(int v) { try { writeInt(v); } catch(Exception e) { throw new RuntimeException(e); } return this; }
        Out a(byte d[]) { try { write(d); } catch(Exception e) { throw new RuntimeException(e); } return this; }
        byte[] bytes() { return ((ByteArrayOutputStream)out).toByteArray(); }
    }

    static void save(String name, byte data[]) throws Exception
    {
        try(FileOutputStream f = new FileOutputStream(new File(dir, name))) { f.write(data); }
    }

    /** Indexed container: s16 count, the end offset of each entry, then the entries. */
    static byte[] index(List<byte[]> entries)
    {
        Out o = new Out().s(entries.size());
        int end = 0;
        for(byte e[] : entries)
            o.i(end += e.length);
        for(byte e[] : entries)
            o.a(e);
        return o.bytes();
    }

    // ---------------------------------------------------------------- texts and font

    /** Glyph n of the font is character n of this string; '|' (glyph 50) is the line marker. */
    static final String GLYPHS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,!?'-:()/+*#|abcdefghijklmnopqrstuvwxyz";

    static byte[] text(String s)
    {
        byte b[] = new byte[s.length()];
        for(int i = 0; i < b.length; i++)
        {
            int g = GLYPHS.indexOf(s.charAt(i));
            if(g < 0)
                throw new IllegalArgumentException("no glyph for " + s.charAt(i));
            b[i] = (byte)g;
        }
        return b;
    }

    static byte[] block(String... lines)
    {
        Out o = new Out().s(lines.length);
        for(String l : lines)
        {
            byte t[] = text(l);
            o.s(t.length).a(t);
        }
        return o.bytes();
    }

    static void font() throws Exception
    {
        int n = GLYPHS.length();
        BufferedImage img = new BufferedImage(12, 12 * n, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        g.setColor(Color.WHITE);
        Out w = new Out().b(n);
        for(int i = 0; i < n; i++)
        {
            char c = GLYPHS.charAt(i);
            if(c == '|')
            {
                w.b(0);
                continue;
            }
            if(c != ' ')
                g.drawString(String.valueOf(c), 0, 12 * i + 10);
            w.b(Math.min(12, g.getFontMetrics().charWidth(c) + (c == ' ' ? 0 : 1)));
        }
        g.dispose();
        ImageIO.write(img, "png", new File(dir, "font.png"));
        save("fontw", w.bytes());
    }

    // ---------------------------------------------------------------- images

    static BufferedImage image(int w, int h, int argb)
    {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(argb, true));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    static byte[] png(BufferedImage img) throws Exception
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- SpriteSheet records

    /**
     * Run-length SpriteSheet record (flags 0x80000 frame sizes, 0x200000 s16 lengths, 0x400000
     * ARGB colours), indexShift 4. Each frame is a filled rectangle of one palette index; index 0
     * is transparent. palettes[p][c] is colour c of palette p.
     */
    static byte[] sheet(int sizes[][], int colour[], int palettes[][])
    {
        List<byte[]> data = new ArrayList<>();
        int length = 0;
        for(int f = 0; f < sizes.length; f++)
        {
            Out o = new Out();
            for(int left = sizes[f][0] * sizes[f][1]; left > 0; left -= 16)
                o.b((Math.min(16, left) - 1) << 4 | colour[f]);
            data.add(o.bytes());
            length += o.size();
        }
        Out o = new Out().i(0x80000 | 0x200000 | 0x400000).b(4).i(length).b(palettes.length).b(palettes[0].length);
        for(int p[] : palettes)
            for(int c : p)
                o.i(c);
        for(byte d[] : data)
            o.a(d);
        o.s(sizes.length);
        for(int s[] : sizes)
            o.b(s[0]).b(s[1]);
        for(byte d[] : data)
            o.s(d.length);
        return o.bytes();
    }

    /** RAW SpriteSheet record of 16x16 tiles, one palette index per pixel. */
    static byte[] tiles(int palette[], int pixels[][])
    {
        Out o = new Out().i(0x400 | 0x400000).b(16).b(16).s(pixels.length).i(pixels.length * 256).b(1).b(palette.length);
        for(int c : palette)
            o.i(c);
        for(int t[] : pixels)
            for(int p : t)
                o.b(p);
        return o.bytes();
    }

    // ---------------------------------------------------------------- animation sets

    /**
     * One SpriteFrames animation set over image imageId. Every frame is one part: a rect drawn at
     * an offset from the anchor (the feet), with its own body box (box 1) and reach box (box 2).
     * An animation is a list of frame-table entries (frame << 6 | duration) and a velocity index.
     */
    static class Set
    {
        List<int[]> rects = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();
        List<int[]> boxes1 = new ArrayList<>();
        List<int[]> boxes2 = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();
        List<int[]> velocities = new ArrayList<>();
        int imageId;

        Set(int imageId)
        {
            this.imageId = imageId;
            boxes1.add(new int[4]);
            boxes2.add(new int[4]);
            velocities.add(new int[4]);
        }

        static int add(List<int[]> list, int... v)
        {
            for(int i = 0; i < list.size(); i++)
                if(java.util.Arrays.equals(list.get(i), v))
                    return i;
            list.add(v);
            return list.size() - 1;
        }

        /** Frame drawing rect r (colour or x, y, w, h) at (dx, dy) from the anchor, with body and reach boxes. */
        int frame(int r[], int dx, int dy, int body[], int reach[])
        {
            return add(frames, add(rects, r), body == null ? 0 : add(boxes1, body), reach == null ? 0 : add(boxes2, reach), dx, dy);
        }

        /** A filled rectangle of colour c standing on the anchor, its body box the rectangle. */
        int foot(int c, int w, int h, int reach[])
        {
            return frame(new int[] { c, 0, w, h }, -w / 2, -h, new int[] { -w / 2, -h, w - w / 2, 0 }, reach);
        }

        /** Animation n: frames f[], each lasting duration (3 per update), moving by v (vx, vy, ax, ay). */
        void anim(int n, int duration, int v[], int... f)
        {
            while(anims.size() <= n)
                anims.add(null);
            int a[] = new int[f.length + 1];
            for(int i = 0; i < f.length; i++)
                a[i] = f[i] << 6 | duration;
            a[f.length] = add(velocities, v == null ? new int[4] : v);
            anims.set(n, a);
        }

        byte[] bytes()
        {
            Out o = new Out().s(imageId).s(rects.size());
            for(int r[] : rects)
                o.b(r[0]).b(r[1]).b(r[2]).b(r[3]);
            o.s(frames.size());
            for(int f[] : frames)
                o.b(f[1]).b(f[2]);
            o.s(frames.size());
            for(int f[] : frames)
                o.b(f[0]).b(0).b(f[3]).b(f[4]);
            for(int f[] : frames)
                o.b(1);
            for(List<int[]> boxes : java.util.Arrays.asList(boxes1, boxes2))
            {
                o.s(boxes.size());
                for(int b[] : boxes)
                    o.b(b[0]).b(b[1]).b(b[2]).b(b[3]);
            }
            o.s(anims.size());
            for(int a[] : anims)
            {
                if(a == null)
                    a = anims.get(0);
                o.b(a.length - 1);
                for(int i = 0; i < a.length - 1; i++)
                    o.s(a[i]);
                o.b(a[a.length - 1]);
            }
            o.b(velocities.size());
            for(int v[] : velocities)
                o.s(v[0]).s(v[1]).s(v[2]).s(v[3]);
            return o.bytes();
        }
    }

    static byte[] sheet(Set set, int palettes[][])
    {
        int sizes[][] = new int[set.rects.size()][];
        int colour[] = new int[sizes.length];
        for(int i = 0; i < sizes.length; i++)
        {
            int r[] = set.rects.get(i);
            sizes[i] = new int[] { r[2], r[3] };
            colour[i] = r[0];
        }
        return sheet(sizes, colour, palettes);
    }

    static int[] v(int vx, int vy, int ax, int ay)
    {
        return new int[] { vx, vy, ax, ay };
    }

    static final int BODY[] = { -6, -40, 6, 0 };

    /**
     * The set shared by the player and the fighters (kinds 0, 5, 1, 2, 16, 17, 35, 41): 212
     * animations in one numbering. Colour 1 is the body, 2 a strike, 3 a fallen body, 4 shots.
     */
    static Set fighters(int imageId)
    {
        Set s = new Set(imageId);
        int stand = s.foot(1, 12, 40, null);
        int strike = s.frame(new int[] { 2, 0, 14, 40 }, -7, -40, BODY, new int[] { 4, -36, 34, -12 });
        int crouch = s.frame(new int[] { 1, 0, 12, 24 }, -6, -24, BODY, null);
        int hang = s.frame(new int[] { 1, 0, 12, 40 }, -6, 0, new int[] { -6, 0, 6, 40 }, null);
        int fallen = s.frame(new int[] { 3, 0, 32, 8 }, -16, -8, BODY, null);
        int shot = s.frame(new int[] { 4, 0, 6, 4 }, -3, -22, new int[] { -3, -22, 3, -18 }, new int[] { -3, -22, 3, -18 });
        int link = s.frame(new int[] { 4, 0, 2, 2 }, -1, -1, null, null);
        for(int n = 0; n < 212; n++)
            s.anim(n, 9, null, stand);
        // ground moves
        s.anim(4, 9, v(0x400, 0, 0, 0), stand);
        s.anim(5, 9, v(0x180, 0, 0, 0), stand);
        s.anim(6, 9, v(0x200, 0, 0, 0), stand);
        s.anim(7, 9, v(0x200, 0, 0, 0), stand);
        s.anim(63, 12, v(0x100, 0, 0, 0), stand);
        s.anim(64, 9, v(-0x180, 0, 0, 0), stand);
        for(int n : new int[] { 17, 18, 19, 20, 21, 22 })
            s.anim(n, 9, null, crouch);
        s.anim(31, 9, v(0x200, 0, 0, 0), crouch);
        // jumps and falls: every airborne animation falls by its own ay
        s.anim(9, 15, v(0, -0x800, 0, 0), stand);
        s.anim(10, 15, v(0, -0x800, 0, 0), stand);
        for(int n : new int[] { 11, 12, 24, 25, 200 })
            s.anim(n, 9, v(0, 0, 0, 0x200), stand);
        s.anim(13, 9, v(0x400, -0x800, 0, 0x100), stand);
        s.anim(14, 9, v(0x300, -0x400, 0, 0x200), stand);
        s.anim(38, 24, v(0x400, 0, 0, 0), stand);
        s.anim(39, 24, v(0, -0x800, 0, 0x80), stand);
        s.anim(192, 9, v(0, 0x100, 0, 0), stand);
        s.anim(32, 12, v(-0x300, -0x600, 0, 0x100), stand);
        s.anim(33, 12, v(-0x300, -0x600, 0, 0x100), stand);
        s.anim(161, 39, v(-0x300, -0x600, 0, 0x100), stand);
        s.anim(202, 39, v(0x300, -0x600, 0, 0x100), stand);
        s.anim(95, 9, v(0x400, 0x200, 0, 0), stand);
        // hanging at the hands, climbing, poles
        for(int n : new int[] { 26, 27, 28, 30, 35, 36 })
            s.anim(n, 9, null, hang);
        s.anim(29, 9, v(0x200, 0, 0, 0), hang, stand);
        s.anim(34, 9, v(0, -0x200, 0, 0), hang);
        s.anim(37, 9, v(0, 0x300, 0, 0), hang);
        // strikes: the reach box stands for one update
        for(int n : new int[] { 82, 84, 85, 86, 93, 97, 98, 99, 108, 109, 110, 133 })
            s.anim(n, 3, null, stand, strike, stand);
        s.anim(137, 3, null, stand, stand, strike, stand);
        s.anim(147, 3, null, stand, stand, stand, strike, stand);
        s.anim(188, 3, null, stand, strike, stand);
        s.anim(194, 3, null, stand, stand, stand, stand, strike);
        s.anim(211, 3, null, stand, stand, stand, stand, strike, stand);
        s.anim(191, 3, null, stand, stand, stand, stand, stand, stand, stand, stand, stand, stand, stand, stand, strike);
        // knock-backs, deaths, fallen enemies
        for(int n : new int[] { 46, 47, 49 })
            s.anim(n, 9, v(-0x100, 0, 0, 0), stand);
        s.anim(48, 9, v(-0x200, -0x400, 0, 0x200), stand);
        for(int n : new int[] { 66, 67, 111, 112, 122, 123, 152, 172 })
            s.anim(n, 18, null, fallen);
        // animations whose later entries carry events
        s.anim(157, 3, null, stand, stand, stand);
        s.anim(158, 3, null, stand, stand, stand, stand, stand, stand);
        s.anim(160, 3, null, stand, stand, stand, stand, stand, stand);
        s.anim(180, 3, null, stand, stand, stand, stand);
        s.anim(178, 3, null, stand, stand, stand);
        s.anim(171, 3, null, stand, stand, stand, stand, stand, stand, stand, stand);
        s.anim(118, 3, null, stand, stand, stand, stand, stand, stand, stand);
        s.anim(119, 3, null, stand, stand, stand, stand, stand);
        s.anim(193, 3, null, stand, stand, stand, stand, stand, stand, stand, stand, stand, stand, stand, stand, stand, stand, stand, stand, stand);
        // enemy walks and shots
        s.anim(105, 9, v(0x180, 0, 0, 0), stand);
        s.anim(153, 9, v(0x200, 0, 0, 0), stand);
        s.anim(154, 9, v(0x200, 0, 0, 0), stand);
        s.anim(120, 9, v(0x600, 0, 0, 0), shot);
        s.anim(121, 9, v(0x400, 0x100, 0, 0), shot);
        s.anim(78, 9, null, link);
        return s;
    }

    /** Effects, markers and prompts (kinds 6, 7, 9, 12, 20, 23, 24, 27, 28): four palettes. */
    static Set effects(int imageId)
    {
        Set s = new Set(imageId);
        int icon = s.foot(1, 16, 16, null);
        int spark = s.foot(2, 8, 8, null);
        int flag = s.foot(3, 8, 24, null);
        int shot = s.frame(new int[] { 4, 0, 6, 4 }, -3, -22, new int[] { -3, -22, 3, -18 }, new int[] { -3, -22, 3, -18 });
        for(int n = 0; n < 32; n++)
            s.anim(n, 9, null, spark);
        s.anim(0, 9, null, icon);
        s.anim(1, 9, null, icon);
        s.anim(6, 9, null, icon);
        s.anim(7, 9, null, icon);
        s.anim(13, 9, v(0x800, 0, 0, 0), shot);
        s.anim(3, 9, v(-0x100, 0, 0, 0), spark);
        s.anim(30, 9, null, flag);
        int sign = s.frame(new int[] { 3, 0, 16, 16 }, -8, -16, null, null);
        for(int n : new int[] { 21, 22, 23, 27 })
            s.anim(n, 9, null, sign);
        s.anim(4, 6, null, s.frame(new int[] { 2, 0, 12, 28 }, -6, -44, null, null));
        s.anim(5, 6, v(0xf00, 0, 0, 0), spark, spark, spark);
        int rock = s.frame(new int[] { 3, 0, 32, 12 }, -16, -12, new int[] { -16, -12, 16, 0 }, null);
        s.anim(24, 3, v(0, 0x400, 0, 0), rock);
        s.anim(25, 9, null, rock);
        return s;
    }

    /** Things placed in levels (kinds 3, 4, 10, 11, 13, 14, 15, 25, 29, 30, 31, 42). */
    static Set things(int imageId)
    {
        Set s = new Set(imageId);
        int thing = s.foot(1, 8, 8, null);
        for(int n = 0; n < 60; n++)
            s.anim(n, 9, null, thing);
        s.anim(0, 9, null, s.foot(2, 12, 12, null));
        s.anim(1, 9, null, s.foot(3, 10, 10, null));
        s.anim(5, 6, null, thing);
        s.anim(6, 3, null, s.frame(new int[] { 4, 0, 12, 12 }, -6, -34, new int[] { -6, -32, 6, -22 }, null));
        s.anim(8, 9, null, s.foot(5, 20, 40, null));
        s.anim(20, 9, null, s.foot(6, 16, 16, null));
        return s;
    }

    // ---------------------------------------------------------------- sounds

    static byte[] midi(int... notes)
    {
        Out t = new Out();
        for(int n : notes)
        {
            t.b(0).b(0x90).b(n).b(100);
            t.b(0x60).b(0x80).b(n).b(0);
        }
        t.b(0).b(0xff).b(0x2f).b(0);
        byte track[] = t.bytes();
        return new Out().a("MThd".getBytes()).i(6).s(0).s(1).s(96).a("MTrk".getBytes()).i(track.length).a(track).bytes();
    }

    static Out le(Out o, int v, int bytes)
    {
        for(int i = 0; i < bytes; i++)
            o.b(v >> 8 * i);
        return o;
    }

    static int[] tone(int samples, int period)
    {
        int s[] = new int[samples];
        for(int i = 0; i < samples; i++)
            s[i] = (int)(6000 * Math.sin(2 * Math.PI * i / period));
        return s;
    }

    static byte[] wav(int period)
    {
        int s[] = tone(1600, period);
        Out o = new Out().a("RIFF".getBytes());
        le(o, 36 + s.length, 4).a("WAVEfmt ".getBytes());
        le(le(le(le(le(le(le(o, 16, 4), 1, 2), 1, 2), 8000, 4), 8000, 4), 1, 2), 8, 2).a("data".getBytes());
        le(o, s.length, 4);
        for(int v : s)
            o.b((v >> 8) + 128);
        return o.bytes();
    }

    static final int ADPCM_INDEX[] = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
    static final int ADPCM_STEP[] = {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97,
        107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
        876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871,
        5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623,
        27086, 29794, 32767 };

    /**
     * IMA-ADPCM WAV: RIFF, "fmt " (format 0x11), "fact", then "data" of 256-byte blocks, each a
     * 16-bit predictor, a step index, a pad byte and 504 nibbles, high nibble first.
     */
    static byte[] adpcm(int period, int blocks)
    {
        int s[] = tone(505 * blocks, period);
        Out d = new Out();
        for(int b = 0; b < blocks; b++)
        {
            int predictor = s[b * 505];
            int index = 0;
            le(d, predictor, 2).b(index).b(0);
            int hi = -1;
            for(int n = 1; n < 505; n++)
            {
                int step = ADPCM_STEP[index];
                int diff = s[b * 505 + n] - predictor;
                int code = 0;
                if(diff < 0)
                {
                    code = 8;
                    diff = -diff;
                }
                int delta = step >> 3;
                if(diff >= step) { code |= 4; diff -= step; delta += step; }
                if(diff >= step >> 1) { code |= 2; diff -= step >> 1; delta += step >> 1; }
                if(diff >= step >> 2) { code |= 1; delta += step >> 2; }
                predictor += (code & 8) != 0 ? -delta : delta;
                predictor = Math.max(-32768, Math.min(32767, predictor));
                index = Math.max(0, Math.min(88, index + ADPCM_INDEX[code]));
                if(hi < 0)
                    hi = code;
                else
                {
                    d.b(hi << 4 | code);
                    hi = -1;
                }
            }
        }
        byte data[] = d.bytes();
        Out o = new Out().a("RIFF".getBytes());
        le(o, 4 + 28 + 12 + 8 + data.length, 4).a("WAVEfmt ".getBytes());
        le(le(le(le(le(le(le(le(le(o, 20, 4), 0x11, 2), 1, 2), 8000, 4), 4055, 4), 256, 2), 4, 2), 2, 2), 505, 2);
        le(o.a("fact".getBytes()), 4, 4);
        le(o, 505 * blocks, 4).a("data".getBytes());
        le(o, data.length, 4).a(data);
        return o.bytes();
    }

    static void sounds() throws Exception
    {
        List<byte[]> e = new ArrayList<>();
        for(int i = 0; i < 9; i++)
            e.add(midi(60 + i, 64 + i, 67 + i, 72 + i));
        for(int i = 0; i < 4; i++)
            e.add(wav(10 + 4 * i));
        for(int i = 0; i < 7; i++)
            e.add(adpcm(12 + 3 * i, 2));
        save("sou", index(e));
    }

    // ---------------------------------------------------------------- texts

    static void texts() throws Exception
    {
        List<byte[]> blocks = new ArrayList<>();
        String names = "Level 1";
        for(int i = 2; i <= LEVELS - 2; i++)
            names += "|Level " + i;
        blocks.add(block(
            "Resume", "Main menu", "Restart checkpoint", "Save checkpoint", "Help", "Exit",
            "New game", "Level select", "Loop mode", "Loop level 3", "Loop road",
            "Options", "Credits", "Story", "OK", "Menu", "Back", "Yes", "No", "Change",
            "Sound", "Music", "Exit the game?", "Loading",
            "", "", "", "", "", "", "", "",
            "Play with sound?", names,
            "Credits||Code|the game team||Host|MicroEmulator||Art|plain placeholders||Thanks for playing",
            "Placeholder data|for every screen", "Starting up",
            "Keys||Arrows or 2 4 6 8 move|Up jumps or climbs|Down crouches or drops|Fire or 5 attacks|* slows time|# throws a dagger|0 puts the sword away",
            "Moves||Run at a ledge and|press up to grab it|Up again climbs on|Down lets go|Jump at a pole to hold it",
            "Items||Yellow raises health|Blue flag saves|Magenta asks for a key|White door ends the level"));
        blocks.add(block("Stranger: The gate is just past the tall wall. Go through it and the old road takes you home."));
        blocks.add(block(
            "Story one: the runner leaves the city at dawn.", "Two strangers watch from the road.",
            "Story two: the road turns to dust and stone.", "The strangers follow at a distance.",
            "Story three: the last gate stands open.", "The strangers wave and turn back."));
        blocks.add(block(
            "The gate closes behind you.",
            "The road ahead is long and the night is cold.",
            "Far away a light is waiting at the end."));
        save("t", index(blocks));
    }

    // ---------------------------------------------------------------- images

    static void images() throws Exception
    {
        ImageIO.write(image(64, 32, 0xff3060c0), "png", new File(dir, "logo.png"));
        ImageIO.write(image(64, 32, 0xffc06030), "png", new File(dir, "ubi.png"));
        ImageIO.write(image(176, 204, 0xff102040), "png", new File(dir, "splash.png"));
        ImageIO.write(image(176, 136, 0xff203020), "png", new File(dir, "g1.png"));
        ImageIO.write(image(176, 136, 0xff302020), "png", new File(dir, "g2.png"));
        ImageIO.write(image(176, 136, 0xff202030), "png", new File(dir, "g3.png"));
    }

    /** The HUD image and its set: frame numbers are the ones drawHud and the screens draw. */
    static byte[][] hud(int imageId) throws Exception
    {
        BufferedImage img = new BufferedImage(176, 232, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
        g.setColor(Color.WHITE);
        for(int i = 0; i < 10; i++)
            g.drawString(String.valueOf(i), 8 * i + 1, 11);
        int fills[][] = { { 80, 0, 8, 6, 0xffe0e000 }, { 88, 0, 8, 6, 0xffffffff }, { 96, 0, 8, 8, 0xff00e0e0 },
            { 104, 0, 2, 2, 0xff808080 }, { 106, 0, 1, 1, 0xff000000 }, { 108, 0, 2, 2, 0xff808080 },
            { 0, 12, 176, 1, 0xff606060 }, { 0, 14, 168, 176, 0xff102050 }, { 0, 192, 150, 40, 0xff204080 } };
        for(int f[] : fills)
        {
            g.setColor(new Color(f[4], true));
            g.fillRect(f[0], f[1], f[2], f[3]);
        }
        g.dispose();
        Set s = new Set(imageId);
        s.frame(new int[] { 0, 12, 176, 1 }, -87, 17, null, null);
        s.frame(new int[] { 106, 0, 1, 1 }, 0, 0, null, null);
        for(int i = 0; i < 10; i++)
            s.frame(new int[] { 8 * i, 0, 8, 12 }, -80, 3, null, null);
        s.frame(new int[] { 104, 0, 2, 2 }, 0, 0, null, null);
        s.frame(new int[] { 96, 0, 8, 8 }, 0, 8, null, null);
        s.frame(new int[] { 80, 0, 8, 6 }, 0, 9, null, null);
        s.frame(new int[] { 88, 0, 8, 6 }, 0, 9, null, null);
        s.frame(new int[] { 0, 14, 168, 176 }, -84, -88, null, null);
        s.frame(new int[] { 108, 0, 2, 2 }, 0, 0, null, null);
        s.frame(new int[] { 0, 192, 150, 40 }, -75, -20, null, null);
        s.anim(0, 9, null, 15);
        s.anim(1, 9, null, 13);
        s.anim(2, 3, null, 12);
        s.anim(3, 63, null, 17);
        s.anim(4, 63, null, 17);
        return new byte[][] { png(img), s.bytes() };
    }

    // ---------------------------------------------------------------- tile maps

    static final int LEVELS = 13;

    /**
     * Level 0: '#' solid, '2' pole, '^' spikes, '.' air. Left to right: a spike pit, the start,
     * a pickup, a checkpoint and an enemy; then a step, a high platform to grab and climb, a pole,
     * a tall wall to run up, the director's dialog, the quick-time prompt and the exit.
     */
    static final String MAP0[] = {
        "################################################################################",
        "#..............................................................................#",
        "#.................................................#............................#",
        "#.................................................2............................#",
        "#.................................................2............................#",
        "#.................................................2............................#",
        "#.................................................2............................#",
        "#.................................................2............................#",
        "#.........................................######..2...########.................#",
        "#.....................................................########.................#",
        "#.....................................................########.................#",
        "#.............................######..................########.................#",
        "#.............................######..................########.................#",
        "#..#############################################################################",
        "#^^#############################################################################",
        "################################################################################" };

    /** The other tile-map levels: a flat floor between two walls. */
    static final String MAP1[] = {
        "################################################",
        "#..............................................#",
        "#..............................................#",
        "#..............................................#",
        "#..............................................#",
        "#..............................................#",
        "#..............................................#",
        "#..............................................#",
        "#..............................................#",
        "#..............................................#",
        "#..............................................#",
        "#..............................................#",
        "################################################",
        "################################################" };

    /** Tile-map tile set: 0 wall, 1 pole, 2 spikes, 3 background. */
    static byte[] tileSet()
    {
        int palette[] = { 0, 0xff808080, 0xff505050, 0xffa06030, 0xffd02020, 0xff101830 };
        int t[][] = new int[4][256];
        for(int i = 0; i < 256; i++)
        {
            int x = i % 16, y = i / 16;
            t[0][i] = x == 0 || y == 0 || x == 15 || y == 15 ? 2 : 1;
            t[1][i] = x >= 6 && x < 10 ? 3 : 0;
            t[2][i] = y >= 8 ? 4 : 0;
            t[3][i] = 5;
        }
        return tiles(palette, t);
    }

    /** One tile-map layer: tile set, size, zero scroll settings, cells. */
    static void layer(Out o, String map[], String from, String to)
    {
        int cols = map[0].length();
        o.b(0).s(cols).s(map.length).b(0).b(0).b(0).s(0).s(0).b(0).s(0).s(0);
        for(String row : map)
            for(char c : row.toCharArray())
                o.b(to.charAt(from.indexOf(c)));
    }

    static byte[] tileMap(String map[])
    {
        Out o = new Out().b(0).b(3);
        layer(o, map, "#2^.", "\u0003\u0003\u0003\u0003");
        layer(o, map, "#2^.", "\u0000\u0001\u0002\u007f");
        layer(o, map, "#2^.", "\u0007\u0002\u000e\u0000");
        return o.bytes();
    }

    // ---------------------------------------------------------------- level scripts

    /** Object record: kind, flags, action, x, y, the spawn/trigger rectangle, then the parameters. */
    static void object(Out o, int kind, int flags, int action, int x, int y, int rect[], int... params)
    {
        o.b(params.length).s(kind).s(flags).s(0).s(action).s(x).s(y);
        for(int r : rect)
            o.s(r);
        for(int p : params)
            o.s(p);
    }

    static int[] around(int x, int y)
    {
        return new int[] { x - 100, y - 100, x + 100, y + 1 };
    }

    static final int NONE[] = { 0, 0, 0, 0 };

    /** Sequence command: tick, action, dialog line (-1 none), x, y, bits (4 remove, 2 hide, 1 face left). */
    static int[] step(int tick, int action, int dialog, int x, int y, int bits)
    {
        return new int[] { tick, action, dialog, x, y, bits };
    }

    static void actor(Out o, int object, int[]... steps)
    {
        o.s(object).b(steps.length);
        for(int c[] : steps)
            o.b(c[0]).b(c[1]).b(c[2]).s(c[3]).s(c[4]).b(c[5]);
    }

    /** Script entry: objects (written by the caller into objects), player object, sequences, texts. */
    static byte[] script(Out objects, int count, byte sequences[], byte segments[], int textBlock, int cutscene)
    {
        byte data[] = objects.bytes();
        int fields = (data.length - count) / 2;
        Out o = new Out().i(0).s(count).s(fields * 2).a(data).s(0).a(sequences);
        if(segments != null)
            o.a(segments);
        return o.b(textBlock).b(cutscene).bytes();
    }

    static byte[] level0()
    {
        Out o = new Out();
        object(o, 0, 0x0c, 0, 88, 207, NONE);
        object(o, 18, 0, 0, 1032, 150, new int[] { 1024, 112, 1040, 208 });
        object(o, 41, 0, 0, 1160, 207, NONE);
        object(o, 1, 0x08, 104, 380, 207, new int[] { 280, 100, 480, 208 }, 40, 30, 0, 0);
        object(o, 4, 0x08, 0, 150, 207, around(150, 207));
        object(o, 6, 0x08, 30, 230, 207, around(230, 207), 0, 1);
        object(o, 42, 0x08, 20, 1128, 207, new int[] { 1120, 160, 1136, 208 }, 0, 14, 0);
        object(o, 4, 0x08, 8, 1232, 207, around(1232, 207), 0);
        Out q = new Out().b(1).s(45).b(2);
        actor(q, 1, step(0, 0, -1, 1032, 150, 0), step(5, 0, 0, 1032, 150, 0), step(40, 0, -1, 1100, 150, 0));
        actor(q, 2, step(0, 0, -1, 1160, 207, 1), step(30, 0, -1, 1090, 207, 1), step(44, 0, -1, 1090, 207, 4));
        return script(o, 8, q.bytes(), null, 1, 0);
    }

    static byte[] plainLevel(int level)
    {
        Out o = new Out();
        object(o, 0, 0x0c, 0, 40, 191, NONE);
        object(o, 1, 0x08, 104, 300, 191, around(300, 191), 32, 20, 0, 0);
        int count = 3;
        if(level == 2)
        {
            object(o, 2, 0x08, 146, 450, 191, around(450, 191), 0, 40, 0, 1);
            object(o, 16, 0x08, 117, 600, 191, around(600, 191), 10, 0, 0);
            count = 5;
        }
        object(o, 4, 0x08, 8, 720, 191, around(720, 191), 0);
        boolean cutscene = level == 2 || level == 4 || level == 7;
        return script(o, count, new byte[] { 0 }, null, -1, cutscene ? 0 : -1);
    }

    /** The story level: a director and two strangers walking through three sequences. */
    static byte[] story()
    {
        Out o = new Out();
        object(o, 0, 0x0c, 0, 60, 191, NONE);
        object(o, 18, 0x04, 0, 200, 120, NONE);
        object(o, 41, 0, 0, 100, 191, NONE);
        object(o, 41, 0, 0, 560, 191, NONE);
        Out q = new Out().b(3);
        for(int k = 0; k < 3; k++)
        {
            q.s(60).b(3);
            actor(q, 1, step(0, k == 1 ? 5 : 0, -1, 150, 120, 0), step(10, 0, 2 * k, 250, 120, 0), step(35, 0, 2 * k + 1, 350, 120, 0), step(59, 0, -1, 400, 120, 0));
            actor(q, 2, step(0, 0, -1, 100 + 40 * k, 191, 0), step(50, 0, -1, 330, 191, 0), step(59, 0, -1, 330, 191, 0));
            actor(q, 3, step(0, 0, -1, 560, 191, 1), step(50, 0, -1, 380, 191, 1), step(59, 0, -1, 380, 191, 1));
        }
        return script(o, 4, q.bytes(), null, 2, -1);
    }

    // ---------------------------------------------------------------- the runner level

    static final int RUNNER = 11;

    /** Racers, grabbers and lane obstacles (kinds 19, 21, 22, 26, 38). */
    static Set runnerSet(int imageId)
    {
        Set s = new Set(imageId);
        int cart = s.frame(new int[] { 1, 0, 40, 16 }, -20, -16, new int[] { -20, -8, 20, 0 }, null);
        int grabber = s.frame(new int[] { 2, 0, 24, 30 }, -12, -30, new int[] { -12, -30, 12, 0 }, null);
        for(int n = 0; n < 27; n++)
            s.anim(n, 3, null, cart);
        for(int n : new int[] { 0, 1, 2, 3, 4, 5 })
            s.anim(n, 3, null, cart, cart);
        s.anim(6, 6, v(-0xf00, 0, 0, 0), cart, cart, cart, cart);
        s.anim(7, 9, null, cart);
        s.anim(8, 6, null, cart, cart);
        s.anim(9, 6, null, cart, cart);
        s.anim(10, 6, v(-0x400, 0x200, 0, 0), grabber, grabber, grabber, grabber);
        s.anim(11, 24, null, grabber);
        s.anim(12, 9, v(-0x200, 0, 0, 0), cart);
        s.anim(13, 9, v(-0x200, 0, 0, 0), cart);
        s.anim(14, 3, v(-0x400, 0, 0, 0), grabber, grabber);
        s.anim(15, 9, null, cart);
        s.anim(16, 15, null, cart);
        for(int n : new int[] { 17, 18, 19, 25 })
            s.anim(n, 6, null, cart, cart);
        s.anim(21, 9, null, cart, cart, cart, cart);
        s.anim(22, 9, null, cart, cart, cart, cart);
        s.anim(26, 9, null, cart);
        return s;
    }

    /** Runner tiles, 16 in a 128x32 image: road, kerb, band, finish, sky and hills. */
    static List<byte[]> runnerTiles() throws Exception
    {
        int colours[] = { 0xff707070, 0xff404040, 0xff306020, 0xffffffff, 0xffc0c0c0, 0xffc08000, 0xffa06000, 0xffc08000,
            0xff2040ff, 0xff3050a0, 0xffd0d0e0, 0xff205020, 0xff205020, 0xff205020, 0xff205020, 0xff104010 };
        BufferedImage img = new BufferedImage(128, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for(int t = 0; t < 16; t++)
        {
            g.setColor(new Color(colours[t], true));
            g.fillRect(t % 8 * 16, t / 8 * 16, 16, 16);
        }
        g.dispose();
        List<byte[]> l = new ArrayList<>();
        l.add(png(img));
        return l;
    }

    /** A runner layer: every row filled with one tile, then single cells changed (row, col, tile). */
    static void runnerLayer(Out o, int cols, int rows, int scrolls, int y, int speed, int fill[], int... cells)
    {
        o.b(1).s(cols).s(rows).b(0).b(0).b(scrolls).s(0).s(y).b(speed).s(148).s(0);
        byte c[] = new byte[cols * rows];
        for(int i = 0; i < c.length; i++)
            c[i] = (byte)fill[i / cols];
        for(int i = 0; i < cells.length; i += 3)
            c[cells[i] * cols + cells[i + 1]] = (byte)cells[i + 2];
        o.a(c);
    }

    /**
     * Runner map: layer k draws segment kind k (0, 1 checkpoint, 2, 8 finish, 9..11 the raised
     * band), 3 and 4 are the scrolling sky and hills, 5..7 unused.
     */
    static byte[] runnerMap()
    {
        int road[] = { 0, 1, 1, 1, 2 };
        Out o = new Out().b(1).b(12);
        runnerLayer(o, 12, 5, 0, 135, 0, road);
        runnerLayer(o, 12, 5, 0, 135, 0, road, 0, 2, 8);
        runnerLayer(o, 12, 5, 0, 135, 0, road);
        runnerLayer(o, 4, 7, 1, 0, -1, new int[] { 9, 9, 9, 9, 9, 9, 9 }, 2, 1, 10);
        runnerLayer(o, 8, 3, 1, 88, -4, new int[] { 127, 14, 15 }, 0, 1, 11, 0, 2, 12, 0, 3, 13, 0, 6, 11, 0, 7, 13);
        for(int k = 5; k < 8; k++)
            runnerLayer(o, 1, 1, 0, 0, 0, new int[] { 127 });
        runnerLayer(o, 12, 5, 0, 135, 0, road, 0, 0, 4, 1, 0, 3, 2, 0, 3, 3, 0, 3, 4, 0, 3);
        runnerLayer(o, 12, 5, 0, 135, 0, road, 2, 3, 5, 2, 4, 6, 2, 5, 6, 2, 6, 6, 2, 7, 6, 2, 8, 6, 2, 9, 6, 2, 10, 6, 2, 11, 6);
        runnerLayer(o, 12, 5, 0, 135, 0, new int[] { 0, 1, 6, 1, 2 });
        runnerLayer(o, 12, 5, 0, 135, 0, road, 2, 0, 6, 2, 1, 6, 2, 2, 6, 2, 3, 6, 2, 4, 6, 2, 5, 6, 2, 6, 6, 2, 7, 6, 2, 8, 7);
        return o.bytes();
    }

    /** Level 11: the runner record, no sequences, and fourteen segments ending at the finish line. */
    static byte[] runnerScript()
    {
        Out o = new Out();
        object(o, 19, 0x0c, 0, 88, 162, new int[] { 0, 0, 176, 204 });
        int segments[][] = { { 0x00, -1, -1, -1, -1, -1 }, { 0x00, -1, 1, -1, -1, -1 }, { 0x02, -1, -1, -1, 2, -1 },
            { 0x00, -1, -1, 0, -1, -1 }, { 0x81, -1, -1, -1, 4, -1 }, { 0x00, -1, -1, -1, -1, 2 }, { 0x00, -1, -1, -1, -1, -1 },
            { 0x09, 0, -1, -1, -1, -1 }, { 0x0a, -1, -1, -1, 0, -1 }, { 0x0b, -1, -1, -1, -1, -1 }, { 0x00, -1, -1, 1, -1, -1 },
            { 0x02, -1, -1, -1, 5, -1 }, { 0x00, -1, -1, -1, -1, -1 }, { 0x08, -1, -1, -1, -1, -1 } };
        Out g = new Out().s(segments.length);
        for(int seg[] : segments)
            for(int b : seg)
                g.b(b);
        return script(o, 1, new byte[] { 0 }, g.bytes(), -1, -1);
    }

    // ---------------------------------------------------------------- the index file /c

    static final int SHEETS = 6, COMMON = 5;

    /** Animation set (sheet) of each kind, -1 for none; see fighters, effects, hud, things, runner. */
    static final int KIND_SETS[] = {
        0, 1, 1, 4, 4, 0, 2, 2, 3, 2, 4, 4, 2, 4, 4, 4, 1, 1, -1, 5,
        2, 5, 5, 2, 2, 4, 5, 2, 2, 4, 4, 4, 4, 4, 4, 1, -1, -1, 5, 4,
        -1, 1, 4 };
    /** Draw depth of each kind (Actor.depth); below 0 never drawn in the level. */
    static final int KIND_DEPTHS[] = {
        50, 40, 40, 20, 10, 50, 100, 60, -1, 60, 20, 20, 60, 20, 20, 20, 40, 60, -1, 30,
        60, 30, 40, 60, 60, 20, 90, 60, 60, 20, 20, 20, 20, 20, 20, 40, -1, 30, 30, 20,
        -1, 40, 20 };
    /** typeFlags of each kind: 0x01 enemy, 0x04 shootable, 0x10 probes tiles, 0x20 keeps its action. */
    static final int KIND_FLAGS[] = {
        0x10, 0x15, 0x15, 0x0c, 0x24, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x04, 0x15, 0x10, 0, 0x10,
        0, 0x10, 0, 0, 0, 0, 0, 0, 0, 0x10, 0x20, 0, 0, 0, 0, 0x05, 0, 0, 0x10, 0,
        0, 0, 0 };

    static byte[] index() 
    {
        Out o = new Out().b(SHEETS).b(COMMON).b(LEVELS);
        for(int l = 0; l < LEVELS; l++)
            o.b(l == 0 ? 0 : l == RUNNER ? 2 : 1);
        for(int l = 0; l < LEVELS; l++)
            o.i(l == RUNNER ? 1 << 5 : 0);
        o.b(KIND_SETS.length);
        for(int k : KIND_SETS)
            o.b(k);
        for(int k : KIND_DEPTHS)
            o.b(k);
        for(int k : KIND_FLAGS)
            o.b(k);
        for(int k = 0; k <= 32; k++)
            o.s((int)Math.round(4096 * Math.tan(k * Math.PI / 128)));
        for(int k = 0; k <= 64; k++)
            o.s((int)Math.round(4096 * Math.sin(k * Math.PI / 128)));
        for(int k = 0; k <= 64; k++)
            o.s((int)Math.round(4096 * Math.cos(k * Math.PI / 128)));
        return o.bytes();
    }

    static byte[] form(int form, byte data[])
    {
        return new Out().b(form).a(data).bytes();
    }

    public static void main(String args[]) throws Exception
    {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        font();
        sounds();
        texts();
        images();
        save("c", index());
        int green[] = { 0, 0xff30c030, 0xffffffff, 0xff707070, 0xffffff40 };
        int cyan[] = { 0, 0xff30c0c0, 0xffffffff, 0xff707070, 0xffffff40 };
        int red[] = { 0, 0xffd03030, 0xffffc0c0, 0xff707070, 0xffffff40 };
        int orange[] = { 0, 0xffe08020, 0xffffc0c0, 0xff707070, 0xffffff40 };
        Set player = fighters(0), enemies = fighters(1), fx = effects(2), things = things(4);
        byte hud[][] = hud(3);
        int fxPalettes[][] = new int[4][];
        for(int p = 0; p < 4; p++)
            fxPalettes[p] = new int[] { 0, 0xffffe040 - 0x300000 * p, 0xffffffff, 0xff4080ff + 0x3000 * p, 0xffffff40 };
        List<byte[]> sheets = new ArrayList<>();
        sheets.add(form(1, sheet(player, new int[][] { green, cyan })));
        sheets.add(form(1, sheet(enemies, new int[][] { red, orange })));
        sheets.add(form(1, sheet(fx, fxPalettes)));
        sheets.add(form(0, hud[0]));
        sheets.add(form(1, sheet(things, new int[][] { { 0, 0xff909090, 0xffffff00, 0xffff80c0, 0xff4060ff, 0xffffffff, 0xffff00ff } })));
        save("ia", index(sheets));
        List<byte[]> sets = new ArrayList<>();
        sets.add(player.bytes());
        sets.add(enemies.bytes());
        sets.add(fx.bytes());
        sets.add(hud[1]);
        sets.add(things.bytes());
        save("aa", index(sets));
        Set racers = runnerSet(COMMON);
        save("ib", index(java.util.Arrays.asList(form(1, sheet(racers, fxPalettes)))));
        save("ab", index(java.util.Arrays.asList(racers.bytes())));
        List<byte[]> maps = new ArrayList<>();
        maps.add(tileMap(MAP0));
        maps.add(tileMap(MAP1));
        maps.add(runnerMap());
        save("m", index(maps));
        List<byte[]> tileSets = new ArrayList<>();
        tileSets.add(tileSet());
        tileSets.addAll(runnerTiles());
        save("l", index(tileSets));
        List<byte[]> scripts = new ArrayList<>();
        for(int l = 0; l < LEVELS; l++)
            scripts.add(l == 0 ? level0() : l == RUNNER ? runnerScript() : l == LEVELS - 1 ? story() : plainLevel(l));
        save("s", index(scripts));
        save("st", index(java.util.Arrays.asList(new Out().b(3).s(3).b(0).b(0).b(1).b(1).b(2).b(2).bytes())));
    }
}
