/*
 * A MIDP canvas base class that runs a fixed-rate game loop. Host life-cycle events start,
 * suspend, resume and stop a thread that, under one lock, calls tick and then render into an
 * off-screen image, which is then pushed to the screen and centred. Key events arrive on the UI
 * thread and are latched into bit masks, which updateKeys turns into per-frame snapshots.
 * Resources are read from the JAR by numeric id and cached, and animation sets feed static slot
 * arrays whose steps move the shared offsetX and offsetY. A level is first fetched as bytes, then
 * readLevel unpacks its bit fields into the abstract level hooks in a fixed order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine under the game: one game thread calling tick() then render(Graphics) into a
 * persistent 240x320 image, key snapshots, the record store, resources by id, bitmap text,
 * animation slots and level loading through the level hooks.
 */
public abstract class GameEngine extends Canvas implements Runnable {
   /**
    * The logical screen size: render always draws into an image of this size, whatever the canvas
    * size.
    */
   public static final int WIDTH = 240;
   public static final int HEIGHT = 320;
   /**
    * Length of every slot array, so valid slot numbers run from 0 to 401.
    */
   public static final int SLOT_COUNT = 402;
   /**
    * Shared cursor buffers for readByte/readShort and writeByte/writeShort. The caller sets the
    * array and the position, and each call moves the position past what it used, with no bounds
    * check beyond the array's own.
    */
   public static byte[] readBuffer;
   public static int readPos;
   public static byte[] writeBuffer;
   public static int writePos;
   /**
    * Animation slots: set id (0 when empty), animation index, step, time in the step and the
    * finished flag. Static because moveSlot is.
    */
   public static int[] slotSet = new int[SLOT_COUNT];
   public static int[] slotAnim = new int[SLOT_COUNT];
   public static int[] slotStep = new int[SLOT_COUNT];
   public static int[] slotTime = new int[SLOT_COUNT];
   public static boolean[] slotDone = new boolean[SLOT_COUNT];
   /**
    * Animation sets by id, each a short[3][][]. [0] holds two arrays per frame, parts at 2f and
    * rects at 2f+1. [1] holds each animation's steps, 4 shorts each: frame, duration, dx, dy.
    * [2][a][0] is animation a's loop flag.
    */
   public static Hashtable animationSets = new Hashtable();
   /**
    * Returned for a slot with no valid animation, so callers can test the length instead of
    * testing for null.
    */
   public static final short[] NO_STEPS = new short[0];
   /**
    * Movement summed by updateAnimation from completed steps. All slots share it, so prepareSlot
    * zeroes it before a slot is updated.
    */
   public int offsetX;
   public int offsetY;
   public int statusBarHeight = 0;
   public MIDlet engineMidlet;
   /**
    * The game thread holds this lock for each tick and render, and systemEvent holds it too, so
    * life-cycle changes fall between frames.
    */
   public final Object lock = new Object();
   public Image buffer;
   public Graphics bufferGraphics;
   /**
    * Top-left corner of the 240x320 image on the canvas, set by recomputeBufferPosition.
    */
   public int bufferX;
   public int bufferY;
   public Thread thread;
   public boolean started = false;
   public boolean running = false;
   /**
    * suspendedEngine stops ticks. pauseFrameDrawn records that the one frame rendered after a
    * suspend has been drawn; after that the loop only sleeps.
    */
   public boolean suspendedEngine = false;
   public boolean pauseFrameDrawn = false;
   /**
    * Set by requestRepaint and cleared after every render, so render can ask needsRepaint whether
    * to redraw everything. It starts true so the first frame is drawn in full.
    */
   public boolean fullRepaint = true;
   /**
    * Milliseconds per frame; 40 gives 25 frames a second.
    */
   public int framePeriod = 40;
   public int keyRepeatDelay = 0;
   /**
    * Time of the previous getFrameDelta call; 0 means there has been none yet.
    */
   public long lastDeltaTime = 0L;
   /**
    * Key state as keyBits masks, all guarded by rawKeysDown. The two latches collect presses and
    * releases from the UI thread until updateKeys copies them into pressedKeys, heldKeys and
    * releasedKeys. downKeys is what is down now. ignoredKeys are keys held through resetInput
    * whose release must not be reported.
    */
   public int pressedLatch;
   public int releasedLatch;
   public int downKeys;
   public int ignoredKeys;
   public int pressedKeys;
   public int heldKeys;
   public int releasedKeys;
   /**
    * Raw key codes currently down, with 0 marking a free place; at most 8 are tracked. This array
    * is also the lock for all key state.
    */
   public int[] rawKeysDown = new int[8];
   /**
    * Images and sprite sets share this cache under their resource id, so an id must always be
    * loaded as the same kind or the cast on the way out fails.
    */
   public Hashtable cache = new Hashtable();
   public Hashtable resident = new Hashtable();
   /**
    * The current text table, empty until loadTexts succeeds.
    */
   public String[] texts = new String[0];
   /**
    * Bitmap font glyphs from character 32 up; null means the system font is used.
    */
   public Sprite[] currentFont;
   public Font systemFont;
   /**
    * Raw bytes of a level waiting for readLevel, which reads them from levelBitPos and then sets
    * this back to null.
    */
   public byte[] pendingLevel;
   public int levelBitPos;

   public GameEngine(MIDlet midlet) {
      this.engineMidlet = midlet;
      this.setFullScreenMode(true);
      // The buffer is created once and rendered into every frame, so whatever render does not
      // redraw stays from the previous frame.
      this.buffer = Image.createImage(WIDTH, HEIGHT);
      this.bufferGraphics = this.buffer.getGraphics();
      // Centres the buffer for the canvas's current size; event 5 does this again after a size
      // change.
      this.recomputeBufferPosition();
   }

   public abstract void tick();

   public abstract void render(Graphics g);

   /**
    * The host's life-cycle, under the same lock as the frame, so it never runs inside a tick.
    */
   public final void systemEvent(int event) {
      synchronized(this.lock) {
         this.onSystemEvent(event);
      }
   }

   /**
    * 0 starts the game thread once, 1 suspends, 2 resumes, 4 ends the thread and 5 follows a size
    * change. 1, 2 and 5 are ignored before 0.
    */
   public void onSystemEvent(int event) {
      if(event == 0) {
         // A second 0 does nothing, even after 4 has stopped the thread, because started stays
         // true.
         if(!this.started) {
            this.started = true;
            this.running = true;
            // This makes the first getFrameDelta of the game return 0.
            this.lastDeltaTime = 0L;
            this.thread = new Thread(this);
            this.thread.start();
         }
      } else if(event == 4) {
         // Only clears the flag: the loop notices at its next check, after at most the current
         // frame and one sleep.
         this.running = false;
      } else if(this.started) {
         if(event == 1) {
            this.suspendedEngine = true;
            this.pauseFrameDrawn = false;
            // Unlike resetInput, this also drops the ignore mask and the raw key codes, so nothing
            // held before the suspend carries over.
            this.clearKeys();
         } else if(event == 2) {
            this.suspendedEngine = false;
            // Restarting the delta clock here keeps the time spent suspended out of the next
            // getFrameDelta.
            this.lastDeltaTime = System.currentTimeMillis();
            // Keys still down at resume are ignored until they are released.
            this.resetInput();
            this.requestRepaint();
         } else if(event == 5) {
            this.recomputeBufferPosition();
            this.requestRepaint();
         }
      }
   }

   protected void hideNotify() {
      // The running checks make these host notifications do nothing before start and after event
      // 4.
      if(this.running) {
         this.systemEvent(1);
      }
   }

   protected void showNotify() {
      if(this.running) {
         this.systemEvent(2);
      }
   }

   protected void sizeChanged(int w, int h) {
      if(this.running) {
         this.systemEvent(5);
      }
   }

   public void run() {
      while(this.running) {
         long frameStart = System.currentTimeMillis();
         boolean drawn = false;
         synchronized(this.lock) {
            // A pass runs when not suspended, or when suspended but the pause frame is not yet
            // drawn; otherwise the pass only sleeps.
            if(this.running && (!this.suspendedEngine || !this.pauseFrameDrawn)) {
               if(!this.suspendedEngine) {
                  this.tick();
               } else {
                  // One frame is drawn after a suspend, so the suspended screen shows.
                  this.pauseFrameDrawn = true;
               }

               // running is checked again because tick may have called exitApp, in which case
               // nothing more is drawn.
               if(this.running) {
                  // translate is cumulative, so moving by the negative of the current translation
                  // puts the origin back at (0, 0) whatever the last render left. The clip is
                  // likewise reset to the whole buffer.
                  this.bufferGraphics.translate(-this.bufferGraphics.getTranslateX(), -this.bufferGraphics.getTranslateY());
                  this.bufferGraphics.setClip(0, 0, WIDTH, HEIGHT);
                  this.render(this.bufferGraphics);
                  this.fullRepaint = false;
                  drawn = true;
               }
            }
         }

         // Flushing outside the lock keeps it free while serviceRepaints waits for the UI thread,
         // which may itself be waiting in systemEvent for that lock.
         if(drawn) {
            this.flushScreen();
         }

         // Sleeps for the rest of the frame period, at least 1 ms. With 40 ms, a 15 ms frame
         // sleeps 25 ms, and a 50 ms frame sleeps 1 ms with no catch-up.
         long rest = this.framePeriod - (System.currentTimeMillis() - frameStart);
         try {
            Thread.sleep(Math.max(1L, rest));
         } catch(InterruptedException e) {
            // An interrupt ends the thread without clearing running.
            return;
         }
      }
   }

   protected void paint(Graphics g) {
      // When the canvas is larger than the buffer, the borders are filled black. Otherwise the
      // image covers the canvas from its top-left corner and the rest of the image is cut off.
      if(this.bufferX > 0 || this.bufferY > 0) {
         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
      }

      g.drawImage(this.buffer, this.bufferX, this.bufferY, Graphics.TOP | Graphics.LEFT);
   }

   public void recomputeBufferPosition() {
      // Binary minus binds tighter than the shift, so this is half the spare width: a 360-wide
      // canvas gives 60, and a narrower one gives 0.
      this.bufferX = Math.max(0, this.getWidth() - WIDTH >> 1);
      this.bufferY = Math.max(0, this.getHeight() - HEIGHT >> 1);
   }

   public void setFrameRate(int fps) {
      // Integer milliseconds: 25 gives 40 and 30 gives 33. fps must not be 0, since that divides
      // by zero.
      this.framePeriod = 1000 / fps;
   }

   public void setKeyRepeatDelay(int ms) {
      this.keyRepeatDelay = ms;
   }

   /**
    * Milliseconds since the previous call, from 0 to 100; the first call gives 0.
    */
   public int getFrameDelta() {
      long now = System.currentTimeMillis();
      long delta = this.lastDeltaTime == 0L ? 0L : now - this.lastDeltaTime;
      this.lastDeltaTime = now;
      // The clamp keeps a long stall from moving the game more than 100 ms at once, and a clock
      // that goes backwards gives 0.
      return (int)Math.max(0L, Math.min(100L, delta));
   }

   public void requestRepaint() {
      this.fullRepaint = true;
   }

   public boolean needsRepaint() {
      return this.fullRepaint;
   }

   /**
    * Pushes the buffer to the screen at once; run() calls it after each frame it draws.
    */
   public void flushScreen() {
      // serviceRepaints blocks until the queued paint has run, so the frame is on screen before
      // the loop sleeps.
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Quits from inside a tick: no further frame runs, and the host is told the MIDlet is done.
    */
   public void exitApp(int code) {
      // Clearing running first means run() skips the render of the current frame and leaves its
      // loop.
      this.running = false;
      this.engineMidlet.notifyDestroyed();
   }

   public void leaveMenu() {
      // The keys that closed the menu stay ignored until they are released, so they do not also
      // act on what comes next.
      this.resetInput();
      this.requestRepaint();
   }

   public boolean platformRequest(String url) {
      // A null or empty request is refused without asking the host, and any failure of the host
      // call is also reported as false.
      if(url == null || url.length() == 0) {
         return false;
      }

      try {
         return this.engineMidlet.platformRequest(url);
      } catch(Exception e) {
         return false;
      }
   }

   public int getScreenWidth() {
      // This is the logical size, not the canvas size; paint places the buffer inside the canvas.
      return WIDTH;
   }

   public int getScreenHeight() {
      return HEIGHT;
   }

   public void startSound(int sound, int mode) {
   }

   // ---- input ----

   /**
    * The bits a key sets (a key sets all of them): game actions as 1 << action, digits as
    * 1 << (16 + digit), star, pound, the soft keys and CLEAR.
    */
   public int keyBits(int keyCode) {
      int bits = 0;
      // Because + binds tighter than <<, a digit sets 1 << (16 + digit), so KEY_NUM5 sets bit 21.
      // Digit, star and pound bits are combined with any game action the device maps to the same
      // key.
      if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
         bits |= 1 << 16 + keyCode - Canvas.KEY_NUM0;
      } else if(keyCode == Canvas.KEY_STAR) {
         bits |= 0x4000000;
      } else if(keyCode == Canvas.KEY_POUND) {
         bits |= 0x8;
      } else if(keyCode == -6) {
         return 0x8000000;
      } else if(keyCode == -7) {
         return 0x20000000;
      } else if(keyCode == -8) {
         return 0x8000;
      }

      try {
         // getGameAction throws for a code the device does not know, and such a key keeps only the
         // bits set above. Actions 1 to 12 are the MIDP game actions, so UP sets bit 1 and FIRE
         // sets bit 8.
         int action = this.getGameAction(keyCode);
         if(action > 0 && action <= 12) {
            bits |= 1 << action;
         }
      } catch(Exception e) {
      }

      return bits;
   }

   protected void keyPressed(int keyCode) {
      int bits = this.keyBits(keyCode);
      synchronized(this.rawKeysDown) {
         // A new press of an ignored key makes it count again, so its later release is reported.
         this.ignoredKeys &= ~bits;
         this.pressedLatch |= bits;
         this.downKeys |= bits;
         // The code goes into the first free place. With all 8 places taken it is not recorded,
         // and isKeyDown will not see it.
         for(int i = 0; i < this.rawKeysDown.length; ++i) {
            if(this.rawKeysDown[i] == 0) {
               this.rawKeysDown[i] = keyCode;
               break;
            }
         }
      }
   }

   protected void keyReleased(int keyCode) {
      int bits = this.keyBits(keyCode);
      synchronized(this.rawKeysDown) {
         for(int i = 0; i < this.rawKeysDown.length; ++i) {
            // Every place holding this code is cleared, so a code recorded twice by repeated
            // presses is removed in one go.
            if(this.rawKeysDown[i] == keyCode) {
               this.rawKeysDown[i] = 0;
            }
         }

         this.downKeys &= ~bits;
         // Releasing a key held through resetInput only lifts the ignore; the release is not
         // reported.
         if((this.ignoredKeys & bits) != 0) {
            this.ignoredKeys &= ~bits;
         } else {
            this.releasedLatch |= bits;
         }
      }
   }

   /**
    * Pressed: down since the last snapshot. Held: down now or pressed since the last snapshot.
    * Released: up since the last snapshot.
    */
   public void updateKeys() {
      synchronized(this.rawKeysDown) {
         this.pressedKeys = this.pressedLatch;
         // A tap pressed and released between two snapshots is still seen: it shows in pressed,
         // held and released of the same snapshot, even though downKeys is already clear.
         this.heldKeys = this.downKeys | this.pressedLatch;
         this.releasedKeys = this.releasedLatch;
         this.pressedLatch = 0;
         this.releasedLatch = 0;
      }
   }

   public int getPressedKeys() {
      return this.pressedKeys;
   }

   public int getHeldKeys() {
      return this.heldKeys;
   }

   public int getReleasedKeys() {
      return this.releasedKeys;
   }

   /**
    * Forgets every key; keys still down are ignored until they are released.
    */
   public void resetInput() {
      synchronized(this.rawKeysDown) {
         // Keys down now go into ignoredKeys, so their release is swallowed. rawKeysDown is kept,
         // so isKeyDown still sees them.
         this.ignoredKeys |= this.downKeys;
         this.downKeys = 0;
         this.pressedLatch = 0;
         this.releasedLatch = 0;
         this.pressedKeys = 0;
         this.heldKeys = 0;
         this.releasedKeys = 0;
      }
   }

   public void clearKeys() {
      synchronized(this.rawKeysDown) {
         // resetInput takes the same lock again, which Java allows for the thread that already
         // holds it.
         this.resetInput();
         this.ignoredKeys = 0;
         for(int i = 0; i < this.rawKeysDown.length; ++i) {
            this.rawKeysDown[i] = 0;
         }
      }
   }

   public boolean isKeyDown(int keyCode) {
      synchronized(this.rawKeysDown) {
         for(int i = 0; i < this.rawKeysDown.length; ++i) {
            // The != 0 test keeps a keyCode of 0 from matching free places.
            if(this.rawKeysDown[i] != 0 && this.rawKeysDown[i] == keyCode) {
               return true;
            }
         }
      }

      return false;
   }

   // ---- records ----

   public byte[] readRecord(int key) {
      RecordStore store = null;
      try {
         // Each key has its own record store, named r followed by the key, holding one record with
         // id 1. A missing store throws, and every failure gives null.
         store = RecordStore.openRecordStore("r" + key, false);
         return store.getRecord(1);
      } catch(Exception e) {
         return null;
      } finally {
         this.closeStore(store);
      }
   }

   public boolean writeRecord(int key, byte[] data) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("r" + key, true);
         // The first record added to a new store gets id 1, so later writes replace it. Null data
         // fails inside the try and gives false.
         if(store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         return true;
      } catch(Exception e) {
         return false;
      } finally {
         this.closeStore(store);
      }
   }

   /**
    * Closes the store if one was opened. A failure to close is ignored, so it cannot change the
    * result of the read or write.
    */
   public void closeStore(RecordStore store) {
      if(store != null) {
         try {
            store.closeRecordStore();
         } catch(Exception e) {
         }
      }
   }

   public static byte readByte() {
      return readBuffer[readPos++];
   }

   public static short readShort() {
      // Big-endian: the high byte keeps its sign and the low byte is masked, so the bytes 0xFF
      // 0x10 read as -240.
      short value = (short)(readBuffer[readPos] << 8 | readBuffer[readPos + 1] & 0xFF);
      readPos += 2;
      return value;
   }

   public static void writeByte(byte b) {
      writeBuffer[writePos++] = b;
   }

   public static void writeShort(short s) {
      // Big-endian, high byte first, matching readShort.
      writeBuffer[writePos++] = (byte)(s >> 8);
      writeBuffer[writePos++] = (byte)s;
   }

   // ---- resources ----

   public DataInputStream openResource(int id) {
      // Resources are JAR entries named /res/ followed by the decimal id; a missing one raises an
      // error rather than returning null.
      InputStream in = this.getClass().getResourceAsStream("/res/" + id);
      if(in == null) {
         throw new RuntimeException("missing resource " + id);
      }

      return new DataInputStream(in);
   }

   public byte[] loadBytes(int id) {
      DataInputStream in = this.openResource(id);
      try {
         ByteArrayOutputStream data = new ByteArrayOutputStream();
         byte[] chunk = new byte[1024];
         int n;
         // Reads in 1 KB pieces until read returns -1. Unlike images, these bytes are not cached.
         while((n = in.read(chunk)) > 0) {
            data.write(chunk, 0, n);
         }

         in.close();
         return data.toByteArray();
      } catch(Exception e) {
         throw new RuntimeException("cannot read resource " + id + ": " + e);
      }
   }

   public Image loadImage(int id) {
      Object cached = this.cache.get(new Integer(id));
      if(cached == null) {
         try {
            // A failed decode becomes an unchecked error, and the cache is filled only on success.
            cached = Image.createImage(this.openResource(id));
         } catch(java.io.IOException e) {
            throw new RuntimeException("bad image " + id);
         }

         this.cache.put(new Integer(id), cached);
      }

      return (Image)cached;
   }

   /**
    * A sprite set: the length of its PNG sheet, the sheet, then per sprite x, y, w, h, anchorX,
    * anchorY as shorts.
    */
   public Sprite[] loadSpriteSet(int id) {
      Object cached = this.cache.get(new Integer(id));
      if(cached == null) {
         try {
            DataInputStream in = this.openResource(id);
            // The sheet length is a 4-byte int and the sprite count a short.
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            Image sheet = Image.createImage(png, 0, png.length);
            Sprite[] set = new Sprite[in.readShort()];
            for(int i = 0; i < set.length; ++i) {
               // Java evaluates arguments left to right, so the six reads land in the order x, y,
               // w, h, anchorX, anchorY.
               set[i] = new Sprite(sheet, in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort());
            }

            in.close();
            cached = set;
         } catch(java.io.IOException e) {
            throw new RuntimeException("bad sprite set " + id);
         }

         this.cache.put(new Integer(id), cached);
      }

      return (Sprite[])cached;
   }

   /**
    * An animation set: frames (parts of sprite, dx, dy, flags; rects of 5 shorts), then
    * animations (loop flag; steps of frame, duration, dx, dy).
    */
   public void loadAnimationSet(int id) {
      // A set that is already loaded is kept as it is, so this is cheap to call before every use,
      // as setAnimation and drawFrame do.
      if(animationSets.get(new Integer(id)) != null) {
         return;
      }

      try {
         DataInputStream in = this.openResource(id);
         short[][][] set = new short[3][][];
         int frames = in.readShort();
         // Two arrays per frame: parts (4 shorts each) at 2f and rects (5 shorts each) at 2f+1, so
         // frame 3's parts sit at index 6.
         set[0] = new short[frames * 2][];
         for(int f = 0; f < frames; ++f) {
            short[] parts = new short[in.readShort() * 4];
            for(int i = 0; i < parts.length; ++i) {
               parts[i] = in.readShort();
            }

            short[] rects = new short[in.readShort() * 5];
            for(int i = 0; i < rects.length; ++i) {
               rects[i] = in.readShort();
            }

            set[0][2 * f] = parts;
            set[0][2 * f + 1] = rects;
         }

         int anims = in.readShort();
         set[1] = new short[anims][];
         // Each animation gets a one-short array holding its loop flag, which is read before its
         // steps.
         set[2] = new short[anims][1];
         for(int a = 0; a < anims; ++a) {
            set[2][a][0] = in.readShort();
            short[] steps = new short[in.readShort() * 4];
            for(int i = 0; i < steps.length; ++i) {
               steps[i] = in.readShort();
            }

            set[1][a] = steps;
         }

         in.close();
         // The set is registered only after the whole file is read, so a failed load leaves
         // nothing behind.
         animationSets.put(new Integer(id), set);
      } catch(java.io.IOException e) {
         throw new RuntimeException("bad animation set " + id);
      }
   }

   public void setResourceResident(int id, boolean resident) {
      this.resident.put(new Integer(id), new Boolean(resident));
   }

   // ---- level ----

   public void loadLevelResource(int id) {
      // Only fetches the bytes; nothing is parsed until readLevel.
      this.pendingLevel = this.loadBytes(id);
   }

   /**
    * Parses the pending level through readBits and the level hooks, then drops it. Nothing
    * pending: returns at once.
    */
   public void readLevel(DataInputStream in) {
      if(this.pendingLevel == null) {
         return;
      }

      this.levelBitPos = 0;
      // The level must open with the 16-bit value 0x4C56 and the 8-bit version 1; otherwise it is
      // dropped before the error is thrown.
      if(this.readBits(16) != 0x4C56 || this.readBits(8) != 1) {
         this.pendingLevel = null;
         throw new RuntimeException("bad level");
      }

      // The hooks are called in this order: loadLevel, initLevelData, setTileType for ids 1 to
      // tileCount, setupMap, setCell row by row, setLayer per layer and spawnObject per object.
      // Field widths bound the values: at most 1023 objects, 7 layers, and 255 columns and rows.
      this.loadLevel(0);
      int tileCount = this.readBits(8);
      int tileSet = this.readBits(16);
      int tileWidth = this.readBits(8);
      int tileHeight = this.readBits(8);
      int objectCount = this.readBits(10);
      int layerCount = this.readBits(3);
      this.initLevelData(0, tileCount, tileSet, tileWidth, tileHeight, objectCount, layerCount);
      // Tile ids are numbered from 1, and each is mapped to the same index.
      for(int i = 1; i <= tileCount; ++i) {
         this.setTileType(i, i);
      }

      int columns = this.readBits(8);
      int rows = this.readBits(8);
      this.setupMap(columns, rows);
      // Each cell is tileBits wide and cells are read row-major; tileBits of 0 makes every cell 0.
      int tileBits = this.readBits(4);
      for(int row = 0; row < rows; ++row) {
         for(int column = 0; column < columns; ++column) {
            this.setCell(column, row, this.readBits(tileBits));
         }
      }

      for(int i = 0; i < layerCount; ++i) {
         // Arguments are evaluated left to right, so the 5-bit kind is read before the 3-bit
         // layer. Type, x and y below are read in the same way, with x and y ranging from 0 to
         // 4095.
         this.setLayer(this.readBits(5), this.readBits(3));
      }

      for(int i = 0; i < objectCount; ++i) {
         this.spawnObject(this.readBits(5), this.readBits(12), this.readBits(12));
      }

      // The level must end with a 5-bit field of all ones, and the pending bytes are dropped
      // either way.
      boolean ended = this.readBits(5) == 31;
      this.pendingLevel = null;
      if(!ended) {
         throw new RuntimeException("bad level end");
      }
   }

   /**
    * The next n bits of the level, most significant first, unsigned.
    */
   public int readBits(int n) {
      int value = 0;
      for(int i = 0; i < n; ++i) {
         // Shift binds tighter than &, so this takes bit 7 - (pos & 7) of byte pos >> 3, and the
         // byte's sign does not matter after & 1. With a first byte of 0xB4 and pos 0, readBits(3)
         // gives 5 and leaves pos at 3.
         int bit = this.pendingLevel[this.levelBitPos >> 3] >> 7 - (this.levelBitPos & 7) & 1;
         value = value << 1 | bit;
         ++this.levelBitPos;
      }

      return value;
   }

   /**
    * Implemented by the game; readLevel calls these hooks once per level, always passing header 0.
    */
   public abstract void loadLevel(int header);

   public abstract void initLevelData(int levelId, int tileCount, int tileSetId, int tileWidth, int tileHeight, int objectCount, int layerCount);

   public abstract void setTileType(int tileId, int index);

   public abstract void setupMap(int columns, int rows);

   public abstract void setCell(int column, int row, int tile);

   public abstract void setLayer(int kind, int layer);

   public abstract void spawnObject(int type, int x, int y);

   // ---- text ----

   /**
    * A text table: the count, then the strings; the index is the string id.
    */
   public void loadTexts(int textsId) {
      try {
         DataInputStream in = this.openResource(textsId);
         // The count is a short and each string a DataInputStream UTF string. The table replaces
         // the current one only once it is fully read, so a failure leaves the old one in place.
         String[] table = new String[in.readShort()];
         for(int i = 0; i < table.length; ++i) {
            table[i] = in.readUTF();
         }

         in.close();
         this.texts = table;
      } catch(java.io.IOException e) {
         throw new RuntimeException("bad text table " + textsId);
      }
   }

   public String getText(int id) {
      // An unknown id or a missing entry gives the empty string rather than null.
      if(id < 0 || id >= this.texts.length || this.texts[id] == null) {
         return "";
      }

      return this.texts[id];
   }

   public void setFont(Sprite[] font) {
      this.currentFont = font;
   }

   public void selectFont(int n) {
      // Whatever n is, this selects the medium plain system font and turns the bitmap font off.
      this.currentFont = null;
      this.systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   }

   public int getLineHeight() {
      if(this.currentFont == null) {
         return this.systemFontOrDefault().getHeight();
      }

      // The bitmap line height is the height of glyph 0, the space character.
      return this.currentFont[0].height;
   }

   public Font systemFontOrDefault() {
      if(this.systemFont == null) {
         // The system font is picked on first use.
         this.selectFont(1);
      }

      return this.systemFont;
   }

   /**
    * Glyphs run from character 32 up; a character without one measures as '?'.
    */
   public Sprite glyph(char c) {
      int index = c - 32;
      if(index < 0 || index >= this.currentFont.length) {
         // Index 31 is character 63, '?'. 'A' (65) uses glyph 33, and a character below space or
         // past the table uses '?'. This is only valid while a bitmap font is set.
         index = 31;
      }

      return this.currentFont[index];
   }

   public int charWidth(char c) {
      // A newline has no width in either font, so a string with newlines measures as a single
      // line.
      if(c == '\n') {
         return 0;
      }

      if(this.currentFont == null) {
         return this.systemFontOrDefault().charWidth(c);
      }

      return this.glyph(c).width;
   }

   public int stringWidth(String s) {
      int width = 0;
      for(int i = 0; i < s.length(); ++i) {
         width += this.charWidth(s.charAt(i));
      }

      return width;
   }

   public int measureText(char[] chars, int offset, int length) {
      int width = 0;
      for(int i = 0; i < length; ++i) {
         width += this.charWidth(chars[offset + i]);
      }

      return width;
   }

   /**
    * Anchors are the MIDP ones: HCENTER or RIGHT move x, BOTTOM or BASELINE put y at the bottom
    * of the line, VCENTER at its middle.
    */
   public void drawText(Graphics g, String s, int x, int y, int anchor) {
      if(this.currentFont == null) {
         g.setFont(this.systemFontOrDefault());
         g.drawString(s, x, y, anchor);
         return;
      }

      int width = this.stringWidth(s);
      int height = this.getLineHeight();
      // Only the bitmap path moves the point itself: a 50-wide string centred at x 120 starts at
      // 95. BASELINE is treated as the bottom of the line.
      if((anchor & Graphics.HCENTER) != 0) {
         x -= width >> 1;
      } else if((anchor & Graphics.RIGHT) != 0) {
         x -= width;
      }

      if((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
         y -= height;
      } else if((anchor & Graphics.VCENTER) != 0) {
         y -= height >> 1;
      }

      for(int i = 0; i < s.length(); ++i) {
         char c = s.charAt(i);
         // Newlines are skipped, not broken, so the text stays on one line.
         if(c != '\n') {
            Sprite glyph = this.glyph(c);
            // Each glyph is drawn at the pen position plus its own anchor offset, and the pen then
            // moves on by its width.
            glyph.draw(g, x, y, 0);
            x += glyph.width;
         }
      }
   }

   public void drawTextRange(Graphics g, String s, int start, int length, int x, int y, int anchor) {
      // Clamps the range into the string. For a 10-character string, start 8 with length 5 draws
      // characters 8 and 9, and a negative length draws nothing.
      int begin = Math.max(0, Math.min(start, s.length()));
      int end = Math.max(begin, Math.min(start + length, s.length()));
      this.drawText(g, s.substring(begin, end), x, y, anchor);
   }

   // ---- animation slots ----

   public static short[][][] animationSet(int id) {
      return (short[][][])animationSets.get(new Integer(id));
   }

   public void setAnimation(int slot, int setId, int anim) {
      // The set is loaded on demand. Set id 0 also marks an empty slot, so an animation in set 0
      // is never advanced.
      this.loadAnimationSet(setId);
      slotSet[slot] = setId;
      slotAnim[slot] = anim;
      slotStep[slot] = 0;
      slotTime[slot] = 0;
      // An animation with no steps, or an index outside the set, is done at once.
      slotDone[slot] = slotSteps(slot).length == 0;
   }

   public static short[] slotSteps(int slot) {
      short[][][] set = animationSet(slotSet[slot]);
      // An unloaded set or a bad index gives NO_STEPS.
      if(set == null || slotAnim[slot] < 0 || slotAnim[slot] >= set[1].length) {
         return NO_STEPS;
      }

      return set[1][slotAnim[slot]];
   }

   /**
    * Advances the slot by dt ms and adds the movement of every completed step to offsetX and
    * offsetY. False once a finishing animation has ended, or for an empty slot.
    */
   public boolean updateAnimation(int slot, int dt) {
      if(slotSet[slot] == 0 || slotDone[slot]) {
         return false;
      }

      short[] steps = slotSteps(slot);
      // A slot started by setAnimation with no steps is already done, so steps has at least one
      // entry here.
      boolean loop = animationSet(slotSet[slot])[2][slotAnim[slot]][0] != 0;
      slotTime[slot] += dt;
      // Several steps may complete in one call. With durations 100 and 50, time 90 and dt 70, both
      // steps finish, each adding its dx and dy, and a looping animation is left at step 0 with 10
      // ms in it.
      while(slotTime[slot] >= steps[slotStep[slot] * 4 + 1]) {
         int step = slotStep[slot] * 4;
         slotTime[slot] -= steps[step + 1];
         this.offsetX += steps[step + 2];
         this.offsetY += steps[step + 3];
         if(++slotStep[slot] * 4 >= steps.length) {
            if(!loop) {
               // A finished animation rests on its last step with its time reset, so slotFrame
               // keeps showing the last frame.
               slotStep[slot] = steps.length / 4 - 1;
               slotTime[slot] = 0;
               slotDone[slot] = true;
               return false;
            }

            slotStep[slot] = 0;
         }
      }

      return true;
   }

   public int getAnimationIndex(int slot) {
      return slotAnim[slot];
   }

   public void prepareSlot(int slot) {
      // Zeroes the shared offsets, so the next updateAnimation reports only that call's movement.
      this.offsetX = 0;
      this.offsetY = 0;
   }

   /**
    * The parts (index 0) or rects (index 1) of the slot's current frame, or null when empty.
    */
   public static short[] slotFrame(int slot, int which) {
      short[] steps = slotSteps(slot);
      if(steps.length == 0) {
         return null;
      }

      // The first short of the current step is its frame index.
      return frameData(slotSet[slot], steps[slotStep[slot] * 4], which);
   }

   public static short[] frameData(int setId, int frame, int which) {
      short[][][] set = animationSet(setId);
      // Each frame takes two entries in set[0], so frame f exists when 2f is below its length.
      if(set == null || frame < 0 || 2 * frame >= set[0].length) {
         return null;
      }

      return set[0][2 * frame + which];
   }

   public int getFrameRect(short[] out, int slot, int first) {
      for(int i = 0; i < out.length; ++i) {
         out[i] = 0;
      }

      short[] rects = slotFrame(slot, 1);
      if(rects == null) {
         return 0;
      }

      // Copies rects from index first onwards into out, 5 shorts each and as many as fit, and
      // leaves the rest zero. It returns how many rects there are from first on, even if fewer
      // fitted: 4 rects, first 1 and an out of 10 shorts copy rects 1 and 2 and return 3.
      int count = rects.length / 5 - first;
      for(int i = 0; i < count && i < out.length / 5; ++i) {
         System.arraycopy(rects, (first + i) * 5, out, i * 5, 5);
      }

      return Math.max(0, count);
   }

   public void getSlotBounds(Sprite[] sprites, int slot, int x, int y, int flags, int[] out) {
      // Measures the current frame's parts moved by x and y.
      this.partsBounds(sprites, slotFrame(slot, 0), x, y, out);
   }

   public void getFrameBounds(Sprite[] sprites, int setId, int frame, int flags, int[] out) {
      this.loadAnimationSet(setId);
      // Loads the set on demand and measures the frame at (0, 0).
      this.partsBounds(sprites, frameData(setId, frame, 0), 0, 0, out);
   }

   /**
    * The union of the parts' boxes as {x, y, w, h}; zeros when there are none. Parts outside the
    * sprite set are skipped.
    */
   public void partsBounds(Sprite[] sprites, short[] parts, int x, int y, int[] out) {
      int minX = Integer.MAX_VALUE;
      int minY = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int maxY = Integer.MIN_VALUE;
      for(int i = 0; parts != null && sprites != null && i < parts.length; i += 4) {
         if(parts[i] >= 0 && parts[i] < sprites.length) {
            Sprite s = sprites[parts[i]];
            // Each part's box starts at its offset plus the sprite's anchor, the same place
            // Sprite.draw puts it. Offset (10, 5) with a 16x16 sprite anchored at (-8, -8) gives
            // {2, -3, 16, 16}.
            minX = Math.min(minX, x + parts[i + 1] + s.anchorX);
            minY = Math.min(minY, y + parts[i + 2] + s.anchorY);
            maxX = Math.max(maxX, x + parts[i + 1] + s.anchorX + s.width);
            maxY = Math.max(maxY, y + parts[i + 2] + s.anchorY + s.height);
         }
      }

      // out is cleared first; it needs at least 4 entries only when a part was found, and any
      // extra entries stay 0.
      for(int i = 0; i < out.length; ++i) {
         out[i] = 0;
      }

      if(minX != Integer.MAX_VALUE) {
         out[0] = minX;
         out[1] = minY;
         out[2] = maxX - minX;
         out[3] = maxY - minY;
      }
   }

   public void drawSlot(Graphics g, Sprite[] sprites, int slot, int x, int y, int flags) {
      // drawSlot expects the set to be loaded already, as setAnimation ensures; drawFrame below
      // loads it itself.
      this.drawParts(g, sprites, slotFrame(slot, 0), x, y, flags);
   }

   public void drawFrame(Graphics g, Sprite[] sprites, int setId, int frame, int x, int y, int flags) {
      this.loadAnimationSet(setId);
      this.drawParts(g, sprites, frameData(setId, frame, 0), x, y, flags);
   }

   public void drawParts(Graphics g, Sprite[] sprites, short[] parts, int x, int y, int flags) {
      for(int i = 0; parts != null && sprites != null && i < parts.length; i += 4) {
         if(parts[i] >= 0 && parts[i] < sprites.length) {
            // Parts are drawn in order, so later parts cover earlier ones, and a sprite index
            // outside the set is skipped.
            sprites[parts[i]].draw(g, x + parts[i + 1], y + parts[i + 2], flags);
         }
      }
   }

   /**
    * Gives slot from's whole state to slot to and empties from.
    */
   public static void moveSlot(int from, int to) {
      if(from == to) {
         return;
      }

      // Step, time and animation index stay in from, but they mean nothing once its set is 0.
      slotSet[to] = slotSet[from];
      slotAnim[to] = slotAnim[from];
      slotStep[to] = slotStep[from];
      slotTime[to] = slotTime[from];
      slotDone[to] = slotDone[from];
      slotSet[from] = 0;
      slotDone[from] = false;
   }

   // ---- drawing ----

   public void drawGradientBox(Graphics g, int x, int y, int w, int h, int top, int bottom) {
      int color = g.getColor();
      for(int row = 0; row < h; ++row) {
         // Each channel is interpolated separately per row, with the first row at top and the last
         // at bottom. max(1, h - 1) keeps an h of 1 from dividing by zero. Red from 0 to 255 over
         // 3 rows gives 0, 127 and 255.
         int r = (top >> 16 & 0xFF) + ((bottom >> 16 & 0xFF) - (top >> 16 & 0xFF)) * row / Math.max(1, h - 1);
         int gr = (top >> 8 & 0xFF) + ((bottom >> 8 & 0xFF) - (top >> 8 & 0xFF)) * row / Math.max(1, h - 1);
         int b = (top & 0xFF) + ((bottom & 0xFF) - (top & 0xFF)) * row / Math.max(1, h - 1);
         g.setColor(r << 16 | gr << 8 | b);
         g.drawLine(x, y + row, x + w - 1, y + row);
      }

      // Restores the caller's colour.
      g.setColor(color);
   }

   public void drawImageRegion(Image img, int sx, int sy, int w, int h, Graphics g, int dx, int dy) {
      // Negative source corners are moved into the image, shrinking the region and shifting the
      // target by the same amount: sx -5, w 20 and dx 10 become sx 0, w 15 and dx 15.
      if(sx < 0) {
         w += sx;
         dx -= sx;
         sx = 0;
      }

      if(sy < 0) {
         h += sy;
         dy -= sy;
         sy = 0;
      }

      // The region is also cut at the image's right and bottom edges, since drawRegion rejects a
      // region outside the image; an empty result draws nothing.
      w = Math.min(w, img.getWidth() - sx);
      h = Math.min(h, img.getHeight() - sy);
      if(w > 0 && h > 0) {
         g.drawRegion(img, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
      }
   }

   public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
      // A null image draws nothing.
      if(img != null) {
         g.drawImage(img, x, y, anchor);
      }
   }

   public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
      g.drawLine(x1, y1, x2, y2);
   }
}
