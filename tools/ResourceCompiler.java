/*
 * Compiles the text sources of six resource kinds into the binary files the game loads, one file
 * per numeric id. main walks each kind's directory, passes each file to its encoder and names the
 * output by the id from the file name, remapped for levels. Shared helpers strip comments, split
 * lines into tokens, parse colours and paint rectangles. Sprite sheets and images go through PNG
 * encoding, and levels through the Bits writer, whose field widths and order must match the reader
 * exactly.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Build tool: turns the readable sources under src/main/res into one binary file per resource
 * id, named by the decimal id, in <classes>/res/. Run as
 * {@code java tools/ResourceCompiler.java src/main/res target/classes}.
 *
 * <ul>
 * <li>sprites/ID.txt: {@code sprite w h anchorX anchorY colour} lines, or {@code font plain|bold};
 * written as the PNG sheet's length, the sheet, a count and six shorts per sprite.</li>
 * <li>images/ID.txt: {@code image w h colour} and {@code fill x y w h colour}; written as a PNG.</li>
 * <li>anims/ID.txt: {@code frame}, {@code part}, {@code rect}, {@code anim}, {@code step(s)} lines;
 * written as frames (parts, rects) and animations (loop, steps) of shorts.</li>
 * <li>text/ID.txt: {@code id text} lines; written as a count and writeUTF strings by id.</li>
 * <li>menu/ID.hex: hex bytes, written raw.</li>
 * <li>levels/N.txt: the level text form, packed into the level bit stream under the id of level N.</li>
 * </ul>
 */
public class ResourceCompiler {
   /**
    * Height of every glyph cell in a font sheet, and the limit that the chosen font's ascent plus
    * descent must fit.
    */
   static final int LINE_HEIGHT = 12;

   public static void main(String[] args) throws Exception {
      File src = new File(args[0]);
      File out = new File(args[1], "res");
      out.mkdirs();
      int count = 0;
      for (String kind : new String[] {"sprites", "images", "anims", "text", "menu", "levels"}) {
         for (File f : new File(src, kind).listFiles()) {
            // Everything from the first dot on is cut, so "12.txt" gives id 12; a name that is not
            // a whole number fails in parseInt.
            String name = f.getName().replaceAll("\\..*$", "");
            List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
            int id = Integer.parseInt(name);
            byte[] data;
            try {
               switch (kind) {
                  case "sprites": data = spriteSet(lines); break;
                  case "images": data = png(image(lines)); break;
                  case "anims": data = animationSet(lines); break;
                  case "text": data = textTable(lines); break;
                  case "menu": data = hex(lines); break;
                  // Level files are numbered 1-30 by name and written under levelId of that number
                  // instead.
                  default: data = level(lines); id = levelId(id); break;
               }
            } catch (RuntimeException e) {
               // Rethrown with the file path so a bad line can be traced; checked exceptions pass
               // through unwrapped.
               throw new IOException(f + ": " + e.getMessage(), e);
            }
            // Files.write replaces an existing file, so two sources with the same id leave only
            // the one written last.
            Files.write(new File(out, String.valueOf(id)).toPath(), data);
            count++;
         }
      }
      System.out.println("ResourceCompiler: " + count + " resources written to " + out);
   }

   /** Level n (1-30) is stored under the id PuzzleGame.levelIds gives it. */
   static int levelId(int n) {
      // Five levels per block of 1024 ids: level 1 is 21504, level 5 is 21508, level 7 is 21504 +
      // 1024 + 1 = 22529, and level 30 is 21504 + 5*1024 + 4 = 26628.
      return 21504 + (n - 1) / 5 * 1024 + (n - 1) % 5;
   }

   /** The line without its # comment, trimmed. */
   static String uncommented(String line) {
      int hash = line.indexOf('#');
      return (hash >= 0 ? line.substring(0, hash) : line).trim();
   }

   /**
    * Splits each line, minus its comment, on runs of whitespace; lines left empty are dropped, so
    * t[0] always exists.
    */
   static List<String[]> tokens(List<String> lines) {
      List<String[]> result = new ArrayList<>();
      for (String line : lines) {
         String text = uncommented(line);
         if (!text.isEmpty()) {
            result.add(text.split("\\s+"));
         }
      }
      return result;
   }

   static int colour(String spec) {
      // A border: prefix selects an outline in paint; the colour after it is parsed the same way.
      String hex = spec.startsWith("border:") ? spec.substring(7) : spec;
      long value = Long.parseLong(hex, 16);
      // Up to six hex digits are taken as RGB and made opaque, so ff0000 becomes 0xFFFF0000;
      // longer values keep their own alpha byte as ARGB. Parsing as a long lets eight-digit values
      // above 7fffffff through before the cast.
      return hex.length() <= 6 ? (int) (0xFF000000L | value) : (int) value;
   }

   static void paint(BufferedImage img, int x, int y, int w, int h, String spec) {
      Graphics2D g = img.createGraphics();
      // Src replaces pixels, alpha included, instead of blending, so a translucent fill over an
      // earlier one leaves exactly its own colour.
      g.setComposite(java.awt.AlphaComposite.Src);
      g.setColor(new Color(colour(spec), true));
      if (spec.startsWith("border:")) {
         // drawRect covers w+1 by h+1 pixels, so w-1 and h-1 keep the outline inside the w by h
         // box.
         g.drawRect(x, y, w - 1, h - 1);
      } else {
         g.fillRect(x, y, w, h);
      }
      g.dispose();
   }

   static byte[] png(BufferedImage img) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ImageIO.write(img, "png", bytes);
      return bytes.toByteArray();
   }

   /**
    * Lines apply in order: image makes a new canvas filled with its colour, and each fill paints
    * over what came before.
    */
   static BufferedImage image(List<String> lines) {
      BufferedImage img = null;
      for (String[] t : tokens(lines)) {
         if (t[0].equals("image")) {
            img = new BufferedImage(Integer.parseInt(t[1]), Integer.parseInt(t[2]), BufferedImage.TYPE_INT_ARGB);
            paint(img, 0, 0, img.getWidth(), img.getHeight(), t[3]);
         } else if (t[0].equals("fill")) {
            paint(img, Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4]), t[5]);
         } else {
            throw new IllegalArgumentException("unknown line " + t[0]);
         }
      }
      return img;
   }

   /** Flat placeholder boxes packed on shelves into one sheet, or a rasterised font. */
   static byte[] spriteSet(List<String> lines) throws IOException {
      List<String[]> specs = tokens(lines);
      // A file made of one font line yields a rasterised font instead of boxes.
      if (specs.size() == 1 && specs.get(0)[0].equals("font")) {
         return font(specs.get(0)[1].equals("bold"));
      }
      // The sheet is at least 256 wide and never narrower than the widest sprite, so every sprite
      // fits on some shelf.
      int sheetWidth = 256;
      for (String[] t : specs) {
         sheetWidth = Math.max(sheetWidth, Integer.parseInt(t[1]));
      }
      int[][] rects = new int[specs.size()][];
      int x = 0, y = 0, shelf = 0;
      for (int i = 0; i < specs.size(); i++) {
         String[] t = specs.get(i);
         if (!t[0].equals("sprite")) {
            throw new IllegalArgumentException("unknown line " + t[0]);
         }
         int w = Integer.parseInt(t[1]), h = Integer.parseInt(t[2]);
         // Shelf packing: sprites go left to right and wrap to a new row below the tallest on the
         // current row once the next would overflow. On a 256 sheet, widths 200 then 100 put the
         // second at (0, height of the first).
         if (x + w > sheetWidth) {
            x = 0;
            y += shelf;
            shelf = 0;
         }
         // Six values per sprite: sheet x, sheet y, width, height and the two anchor values from
         // the line.
         rects[i] = new int[] {x, y, w, h, Integer.parseInt(t[3]), Integer.parseInt(t[4])};
         x += w;
         shelf = Math.max(shelf, h);
      }
      // At least one pixel high, since an image cannot be zero high when no sprite has height.
      BufferedImage sheet = new BufferedImage(sheetWidth, Math.max(1, y + shelf), BufferedImage.TYPE_INT_ARGB);
      for (int i = 0; i < specs.size(); i++) {
         int[] r = rects[i];
         // Zero-sized sprites keep a rect, but nothing is painted for them.
         if (r[2] > 0 && r[3] > 0) {
            paint(sheet, r[0], r[1], r[2], r[3], specs.get(i)[5]);
         }
      }
      return spriteData(sheet, rects);
   }

   static byte[] spriteData(BufferedImage sheet, int[][] rects) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      byte[] png = png(sheet);
      // Layout: the PNG length as an int, the PNG bytes, a short sprite count, then six shorts per
      // sprite in list order.
      out.writeInt(png.length);
      out.write(png);
      out.writeShort(rects.length);
      for (int[] r : rects) {
         for (int v : r) {
            out.writeShort(v);
         }
      }
      return bytes.toByteArray();
   }

   /** Glyphs 32..255 in white, one sprite each, as wide as the character's advance. */
   static byte[] font(boolean bold) throws IOException {
      BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
      Graphics2D pg = probe.createGraphics();
      Font font = null;
      // Tries sizes 14 down to 7 and keeps the first whose height fits LINE_HEIGHT; if none fits,
      // the loop ends holding size 7.
      for (int size = 14; size > 6; size--) {
         font = new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, size);
         FontMetrics fm = pg.getFontMetrics(font);
         if (fm.getAscent() + fm.getDescent() <= LINE_HEIGHT) {
            break;
         }
      }
      FontMetrics fm = pg.getFontMetrics(font);
      int[][] rects = new int[224][];
      int x = 0;
      for (int c = 32; c < 256; c++) {
         // Characters 32-255 sit side by side in one row, each as wide as its advance, so 'A' (65)
         // is sprite 33, placed at the summed widths of characters 32-64.
         rects[c - 32] = new int[] {x, 0, fm.charWidth((char) c), LINE_HEIGHT, 0, 0};
         x += rects[c - 32][2];
      }
      BufferedImage sheet = new BufferedImage(x, LINE_HEIGHT, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = sheet.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setFont(font);
      g.setColor(Color.WHITE);
      for (int c = 32; c < 256; c++) {
         // Drawn at the ascent so each glyph's top lines up with the top of its cell.
         g.drawString(String.valueOf((char) c), rects[c - 32][0], fm.getAscent());
      }
      g.dispose();
      return spriteData(sheet, rects);
   }

   static byte[] animationSet(List<String> lines) throws IOException {
      TreeMap<Integer, List<int[]>[]> frames = new TreeMap<>();
      TreeMap<Integer, List<int[]>> anims = new TreeMap<>();
      TreeMap<Integer, Boolean> loops = new TreeMap<>();
      List<int[]>[] frame = null;
      List<int[]> anim = null;
      for (String[] t : tokens(lines)) {
         int[] v = new int[t.length - 1];
         for (int i = 1; i < t.length; i++) {
            // The words loop and end read as 0 so the anim line's values still parse; t[2] is
            // checked separately for loop.
            v[i - 1] = t[i].equals("loop") || t[i].equals("end") ? 0 : Integer.parseInt(t[i]);
         }
         switch (t[0]) {
            case "frame":
               // Index 0 holds part lines and index 1 rect lines; later part and rect lines go to
               // the most recent frame.
               @SuppressWarnings("unchecked") List<int[]>[] fresh = new List[] {new ArrayList<int[]>(), new ArrayList<int[]>()};
               frame = fresh;
               frames.put(v[0], frame);
               break;
            // Parts are written as their three values plus 0, rects as their four values plus 1.
            case "part": frame[0].add(new int[] {v[0], v[1], v[2], 0}); break;
            case "rect": frame[1].add(new int[] {v[0], v[1], v[2], v[3], 1}); break;
            case "anim":
               anim = new ArrayList<>();
               anims.put(v[0], anim);
               loops.put(v[0], t[2].equals("loop"));
               break;
            // A step line gives the first two values with the last two set to 0; a steps line
            // repeats one four-value step v[0] times.
            case "step": anim.add(new int[] {v[0], v[1], 0, 0}); break;
            case "steps":
               for (int i = 0; i < v[0]; i++) {
                  anim.add(new int[] {v[1], v[2], v[3], v[4]});
               }
               break;
            default: throw new IllegalArgumentException("unknown line " + t[0]);
         }
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Frames and animations are written densely up to the highest id. Frames 0 and 2, for
      // example, give a count of 3, with frame 1 written as two zero counts.
      int frameCount = frames.isEmpty() ? 0 : frames.lastKey() + 1;
      out.writeShort(frameCount);
      for (int f = 0; f < frameCount; f++) {
         List<int[]>[] fr = frames.get(f);
         for (int k = 0; k < 2; k++) {
            List<int[]> items = fr == null ? List.of() : fr[k];
            out.writeShort(items.size());
            for (int[] item : items) {
               for (int v : item) {
                  out.writeShort(v);
               }
            }
         }
      }
      int animCount = anims.isEmpty() ? 0 : anims.lastKey() + 1;
      out.writeShort(animCount);
      for (int a = 0; a < animCount; a++) {
         // A missing animation id is written as non-looping with no steps.
         List<int[]> steps = anims.getOrDefault(a, List.of());
         out.writeShort(Boolean.TRUE.equals(loops.get(a)) ? 1 : 0);
         out.writeShort(steps.size());
         for (int[] s : steps) {
            // A step must name a frame index below frameCount and last at least 1 ms, or the file
            // is rejected.
            if (s[0] >= frameCount) {
               throw new IllegalArgumentException("anim " + a + " uses missing frame " + s[0]);
            }
            if (s[1] < 1) {
               throw new IllegalArgumentException("anim " + a + " has a step shorter than 1 ms");
            }
            for (int v : s) {
               out.writeShort(v);
            }
         }
      }
      return bytes.toByteArray();
   }

   static byte[] textTable(List<String> lines) throws IOException {
      TreeMap<Integer, String> texts = new TreeMap<>();
      for (String line : lines) {
         // Text lines are not passed through uncommented, so a # inside a text is kept; only lines
         // starting with # are skipped.
         if (line.isBlank() || line.startsWith("#")) {
            continue;
         }
         int space = line.indexOf(' ');
         // The id is what precedes the first space and the text is the rest verbatim, trailing
         // spaces included; a line with no space gives an empty text. A literal backslash-n
         // becomes a newline, and a repeated id keeps the last text.
         String text = space < 0 ? "" : line.substring(space + 1);
         texts.put(Integer.parseInt((space < 0 ? line : line.substring(0, space)).trim()), text.replace("\\n", "\n"));
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The count is the highest id plus one, with missing ids written as empty strings, so the
      // reader can index texts directly by id.
      int count = texts.isEmpty() ? 0 : texts.lastKey() + 1;
      out.writeShort(count);
      for (int i = 0; i < count; i++) {
         out.writeUTF(texts.getOrDefault(i, ""));
      }
      return bytes.toByteArray();
   }

   static byte[] hex(List<String> lines) {
      String digits = String.join("", lines).replaceAll("\\s+", "");
      byte[] data = new byte[digits.length() / 2];
      for (int i = 0; i < data.length; i++) {
         data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
      }
      return data;
   }

   /** MSB-first bit writer. */
   static class Bits {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      /**
       * current gathers bits not yet written and used counts them, always 0 to 7 between calls.
       */
      int current, used;

      void put(int value, int n) {
         // Values must fit in n bits, so put(5, 3) writes 101 while put(8, 3) throws. For n of 31
         // or more the upper check is skipped, since 1 << n would overflow.
         if (value < 0 || (n < 31 && value >= 1 << n)) {
            throw new IllegalArgumentException("value " + value + " does not fit " + n + " bits");
         }
         for (int i = n - 1; i >= 0; i--) {
            // Highest bit first, so fields read back left to right across byte boundaries.
            current = current << 1 | (value >> i & 1);
            if (++used == 8) {
               bytes.write(current);
               current = used = 0;
            }
         }
      }

      byte[] done() {
         if (used > 0) {
            // Pads the last byte with zero bits so the stream ends on a byte boundary.
            put(0, 8 - used);
         }
         return bytes.toByteArray();
      }
   }

   /**
    * A map character's index here is the 4-bit value written for its cell; ten characters fit 4
    * bits, and both space and # are tiles.
    */
   static final String TILE_CHARS = " .,:%~_|#=";
   /**
    * Nine 3-bit codes are written after the header, preceded by their count, TILE_CODES.length.
    */
   static final int[] TILE_CODES = {0, 0, 1, 2, 3, 4, 5, 6, 6};
   static final Map<String, Integer> SLOTS = Map.of("none", 0, "bridge", 1, "bomb", 2, "rotate", 3);
   static final Map<String, Integer> ENEMIES = Map.of("eye", 4, "sleeper", 5, "pusher", 6, "chaser", 7, "patrol", 8, "guard", 9);

   static int dir(String d) {
      // U, D, R and L give 0 to 3; any other string gives -1, which put rejects.
      return "UDRL".indexOf(d);
   }

   /**
    * A level file (header lines, the map rows, the objects) packed as the bit stream that
    * PuzzleGame.loadLevel and GameEngine.readLevel read: header, tiles, map, objects, end mark.
    */
   static byte[] level(List<String> lines) {
      Map<String, String[]> header = new TreeMap<>();
      List<String> map = new ArrayList<>();
      List<String[]> objects = new ArrayList<>();
      int mapRows = -1;
      boolean inObjects = false;
      for (String line : lines) {
         // After the map header line, the next rows lines are taken raw, neither trimmed nor
         // uncommented, since spaces and # are tiles.
         if (mapRows > 0) {
            map.add(line);
            mapRows--;
            continue;
         }
         String text = uncommented(line);
         if (text.isEmpty()) {
            continue;
         }
         String[] t = text.split("\\s+");
         if (t[0].equals("end")) {
            break;
         } else if (inObjects) {
            objects.add(t);
         } else if (t[0].equals("objects")) {
            inObjects = true;
         } else {
            header.put(t[0], t);
            if (t[0].equals("map")) {
               mapRows = Integer.parseInt(t[2]);
            }
         }
      }
      int cols = Integer.parseInt(header.get("map")[1]);
      int rows = Integer.parseInt(header.get("map")[2]);
      Bits b = new Bits();
      // The order and width of each field from here on must match the reader; changing one shifts
      // every later field.
      b.put(0x4C56, 16);
      b.put(1, 8);
      b.put(Integer.parseInt(header.get("style")[1]), 16);
      b.put(SLOTS.get(header.get("left")[1]), 16);
      b.put(Integer.parseInt(header.get("left")[2]), 16);
      b.put(SLOTS.get(header.get("right")[1]), 16);
      b.put(Integer.parseInt(header.get("right")[2]), 16);
      b.put(TILE_CODES.length, 8);
      b.put(Integer.parseInt(header.get("tileset")[1]), 16);
      b.put(16, 8);
      b.put(16, 8);
      // The object count takes 10 bits, so more than 1023 objects makes put throw.
      b.put(objects.size(), 10);
      b.put(0, 3);
      for (int code : TILE_CODES) {
         b.put(code, 3);
      }
      // Columns and rows take 8 bits each, so neither may exceed 255.
      b.put(cols, 8);
      b.put(rows, 8);
      // This 4 equals the number of bits each map cell is written with below.
      b.put(4, 4);
      for (int r = 0; r < rows; r++) {
         String row = map.get(r);
         // Every map row must be exactly cols wide; a shorter or longer row is rejected, not
         // padded.
         if (row.length() != cols) {
            throw new IllegalArgumentException("map row " + r + " is not " + cols + " wide");
         }
         for (int c = 0; c < cols; c++) {
            int tile = TILE_CHARS.indexOf(row.charAt(c));
            if (tile < 0) {
               throw new IllegalArgumentException("unknown tile '" + row.charAt(c) + "'");
            }
            b.put(tile, 4);
         }
      }
      for (String[] t : objects) {
         Map<String, String> opt = new TreeMap<>();
         // Words after the name, column and row are key=value options.
         for (int i = 3; i < t.length; i++) {
            String[] kv = t[i].split("=", 2);
            opt.put(kv[0], kv[1]);
         }
         String name = t[0];
         // Positions are stored in pixels at a cell's centre, 16 per cell plus 7, so column 3
         // becomes 55. Twelve bits allow up to column 255, which gives 4087.
         int x = 16 * Integer.parseInt(t[1]) + 7;
         int y = 16 * Integer.parseInt(t[2]) + 7;
         int[][] fields;
         int type;
         switch (name) {
            // Each case sets the 5-bit type and the value and bit width of each extra field; most
            // fields are written as 0.
            case "player": type = 16; fields = new int[0][]; break;
            case "gem": type = 10; fields = new int[][] {{0, 5}}; break;
            case "ammo": type = 9; fields = new int[][] {{0, 2}}; break;
            case "key": type = 8; fields = new int[][] {{0, 3}}; break;
            case "exit": type = 5; fields = new int[][] {{Integer.parseInt(opt.getOrDefault("state", "0")), 4}}; break;
            case "crate": type = 3; fields = new int[][] {{0, 3}}; break;
            case "boulder": type = 1; fields = new int[][] {{0, 5}}; break;
            case "rock": type = 17; fields = new int[][] {{0, 4}}; break;
            case "arrow": type = 0; fields = new int[][] {{dir(opt.get("dir")), 5}, {0, 2}}; break;
            case "bridge": type = 2; fields = new int[][] {{0, 3}, {0, 2}}; break;
            case "turret": type = 4; fields = new int[][] {{0, 4}, {dir(opt.get("face")), 2}}; break;
            default:
               if (!ENEMIES.containsKey(name)) {
                  throw new IllegalArgumentException("unknown object " + name);
               }
               type = 4;
               // Every enemy shares type 4 with turret; its kind comes from ENEMIES and its facing
               // from face, or from dir when face is absent.
               fields = new int[][] {{ENEMIES.get(name), 4}, {dir(opt.containsKey("face") ? opt.get("face") : opt.get("dir")), 2}};
         }
         b.put(type, 5);
         b.put(x, 12);
         b.put(y, 12);
         for (int[] f : fields) {
            b.put(f[0], f[1]);
         }
      }
      // Type 31, the largest 5-bit value and used by no object, marks the end of the objects.
      b.put(31, 5);
      return b.done();
   }
}
