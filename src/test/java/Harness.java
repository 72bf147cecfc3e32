/*
 * Runs the game inside MicroEmulator's headless host on a daemon thread, and gives tests helpers
 * that drive it with real key events and by polling the game's static fields. start writes a
 * temporary JAD, launches the host and waits until the canvas is shown, then wraps the host in
 * proxies that note platform requests and can refuse saves. Key helpers sleep between events so
 * the game thread can handle each one. waitFor polls a condition every 20 ms until its deadline.
 * Menu helpers wait for menuIdle before trusting the cursor.
 */
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM (one start per test class: the
 * build forks a fresh JVM for each), and feeds it real key events.
 */
public class Harness {
   /**
    * Negative key codes that the game maps to directions, fire, the two soft keys and clear, as
    * EngineTest's decode table shows.
    */
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

   /** The addresses the MIDlet asked the host to open. */
   public static final List<String> requestedUrls = new ArrayList<>();
   /** When set, the host's record store refuses to create or write stores. */
   public static boolean refuseSaves = false;
   /** When set, records live in files under this folder (kept across starts) instead of memory. */
   public static String rmsHome = null;

   /** Starts the game with the JAD's properties plus the given "NAME: value" lines. */
   public static PuzzleGame start(String... extraProperties) throws Exception {
      // Each start writes a fresh temporary JAD, which is deleted when the JVM exits.
      File jad = File.createTempFile("puzzle", ".jad");
      jad.deleteOnExit();
      try (FileWriter out = new FileWriter(jad)) {
         out.write("MIDlet-Name: Puzzle\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: test\nMIDlet-1: Puzzle,,PuzzleMIDlet\n"
               + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\nGAME_VERSION: 0.8.97\n");
         for (String line : extraProperties) {
            out.write(line + "\n");
         }
      }
      // user.home is set before the host starts; together with "--rms file", that is what places
      // the records under this folder, so a later JVM given the same folder reads them.
      if (rmsHome != null) {
         System.setProperty("user.home", rmsHome);
      }
      // The system class loader loads PuzzleMIDlet from this JVM's class path, so the statics the
      // tests read are the same ones the game writes.
      String[] args = {"--appclassloader", "system", "--rms", rmsHome != null ? "file" : "memory", "--propertiesjad", jad.getPath(), "PuzzleMIDlet"};
      // A daemon thread, so the host thread never keeps a test JVM from exiting.
      Thread host = new Thread(() -> Headless.main(args));
      host.setDaemon(true);
      host.start();
      // The host shows the canvas from its event queue; its showNotify resets the keys.
      waitFor("the game to be shown", () -> PuzzleGame.game != null && PuzzleGame.game.isShown(), 10000);
      // Installed only after the game is shown, when the bridge already holds the host that is to
      // be wrapped.
      watchHost();
      return PuzzleGame.game;
   }

   /** Boots a first start through the language list with English chosen: the main menu. */
   public static PuzzleGame startAtMainMenu(String... extraProperties) throws Exception {
      PuzzleGame game = start(extraProperties);
      // Node 50 is the language list a first start shows; the left soft key there confirms
      // English.
      waitFor("the language list", () -> MenuScreen.cursor == 50 && menuIdle(), 20000);
      press(LEFT_SOFT);
      waitFor("the main menu", () -> PuzzleGame.screenState == 1 && MenuScreen.cursor == 1 && menuIdle(), 5000);
      return game;
   }

   /** True once the menu panel's opening animation has ended and the menu takes keys. */
   public static boolean menuIdle() {
      return PuzzleGame.hud != null && PuzzleGame.hud.menuOpen;
   }

   /** Puts a recording wrapper around the host: platformRequest is noted, saves may be refused. */
   static void watchHost() {
      MicroEmulator host = MIDletBridge.getMicroEmulator();
      RecordStoreManager records = host.getRecordStoreManager();
      // Only openRecordStore calls whose second argument, the create flag, is true are refused.
      // Opening an existing store and every other call go to the real manager.
      RecordStoreManager refusing = (RecordStoreManager) Proxy.newProxyInstance(Harness.class.getClassLoader(), new Class<?>[] {RecordStoreManager.class},
            (proxy, method, args) -> {
               if (refuseSaves && method.getName().equals("openRecordStore") && (Boolean) args[1]) {
                  throw new RecordStoreException("store full");
               }
               return method.invoke(records, args);
            });
      MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Harness.class.getClassLoader(), new Class<?>[] {MicroEmulator.class},
            (proxy, method, args) -> {
               // platformRequest never reaches the host: the address is recorded and false is
               // returned to the MIDlet.
               if (method.getName().equals("platformRequest")) {
                  requestedUrls.add((String) args[0]);
                  return false;
               }
               // Returning the refusing wrapper every time lets tests switch refuseSaves on or off
               // after the start.
               if (method.getName().equals("getRecordStoreManager")) {
                  return refusing;
               }
               return method.invoke(host, args);
            }));
   }

   /** True once the MIDlet has told the host it is done. */
   public static boolean destroyed() {
      return org.microemu.MIDletBridge.getMIDletContext(PuzzleGame.midlet) == null;
   }

   /**
    * A tap: 60 ms between press and release and 100 ms after it, so the game thread has time to
    * handle each event before the next one.
    */
   public static void press(int keyCode) throws InterruptedException {
      PuzzleGame.game.keyPressed(keyCode);
      Thread.sleep(60);
      PuzzleGame.game.keyReleased(keyCode);
      Thread.sleep(100);
   }

   /** The text the menu page shows (MenuScreen keeps it private). */
   public static String message() {
      try {
         java.lang.reflect.Field field = MenuScreen.class.getDeclaredField("message");
         field.setAccessible(true);
         // Read from the live hud instance; it may be null, and callers poll until it is not.
         return (String) field.get(PuzzleGame.hud);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /** Starts level n from the main menu as a level row does, and closes its intro: play. */
   public static void enterLevel(int n) throws InterruptedException {
      startLevel(n);
      closeDialogs();
   }

   /** Starts level n as a level row does; its intro follows. */
   public static void startLevel(int n) {
      // Done under the game lock so the game thread sees all four fields change together.
      // levelActive false and loadProgress 0 make screen 2 take level n from the beginning.
      synchronized (PuzzleGame.game.lock) {
         PuzzleGame.level = n;
         PuzzleGame.levelActive = false;
         PuzzleGame.loadProgress = 0;
         PuzzleGame.screenState = 2;
      }
   }

   /** Presses FIRE through the intro or results until the level has been in play for 0.4 s. */
   public static void closeDialogs() throws InterruptedException {
      // steady counts consecutive 100 ms polls in play, and four in a row (0.4 s) end the loop. An
      // intro or results screen (state 3) gets a FIRE and sets the count back to 0. After at most
      // 100 polls, the final waitFor fails if play never came.
      int steady = 0;
      for (int i = 0; i < 100 && steady < 4; i++) {
         if (PuzzleGame.screenState == 3) {
            press(FIRE);
         }
         steady = PuzzleGame.screenState == 2 && PuzzleGame.levelActive ? steady + 1 : 0;
         Thread.sleep(100);
      }
      waitFor("play", () -> PuzzleGame.screenState == 2 && PuzzleGame.levelActive, 3000);
   }

   /** True while the player stands still on a whole cell. */
   public static boolean playerIdle() {
      // Positions are in half-cells, so even x and y mean the player is on a whole cell.
      return PuzzleGame.animState <= 3 && !PuzzleGame.turnBlocked && PuzzleGame.playerX % 2 == 0 && PuzzleGame.playerY % 2 == 0;
   }

   /**
    * Plays a move string: U D L R a one-cell step or push (the key is held until the player
    * leaves its cell), A the action key, W a wait of one second. Stops early if the level ends.
    */
   public static void play(String moves) throws InterruptedException {
      for (char move : moves.toCharArray()) {
         if (PuzzleGame.screenState != 2 || PuzzleGame.levelFailed) {
            return;
         }
         // Maps U, D, L and R to UP, DOWN, LEFT and RIGHT; any other character gives 0.
         int key = "UDLR".indexOf(move) >= 0 ? new int[] {UP, DOWN, LEFT, RIGHT}["UDLR".indexOf(move)] : 0;
         if (key != 0) {
            int x = PuzzleGame.playerX, y = PuzzleGame.playerY;
            PuzzleGame.game.keyPressed(key);
            // The key is held until the position changes or 600 ms pass, so a refused move still
            // releases its key.
            long end = System.currentTimeMillis() + 600;
            while ((PuzzleGame.playerX == x && PuzzleGame.playerY == y) && System.currentTimeMillis() < end) {
               Thread.sleep(10);
            }
            PuzzleGame.game.keyReleased(key);
         } else if (move == 'A') {
            press(FIRE);
            Thread.sleep(300);
         } else if (move == 'W') {
            Thread.sleep(1000);
         } else {
            // Unknown characters are skipped without the idle wait below.
            continue;
         }
         // After every move, waits up to 3 s for the player to stand still on a whole cell or for
         // play to end, then 60 ms more.
         long end = System.currentTimeMillis() + 3000;
         while (!playerIdle() && PuzzleGame.screenState == 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
         }
         Thread.sleep(60);
      }
   }

   /** Moves the main-menu cursor to node target with up/down presses. */
   public static void moveTo(int target) throws InterruptedException {
      // Each press goes DOWN when the cursor's node number is below the target and UP otherwise.
      // If the target is not reached after 20 presses, the final waitFor fails.
      for (int tries = 0; MenuScreen.cursor != target && tries < 20; tries++) {
         press(MenuScreen.cursor < target ? DOWN : UP);
         waitFor("the selector to settle", Harness::menuIdle, 2000);
         Thread.sleep(150);
      }
      waitFor("the cursor on node " + target, () -> MenuScreen.cursor == target, 1000);
   }

   /** Presses a key, then waits until the menu settles on node target. */
   public static void pressTo(int keyCode, int target) throws InterruptedException {
      press(keyCode);
      waitFor("node " + target, () -> MenuScreen.cursor == target && menuIdle(), 4000);
      Thread.sleep(100);
   }

   public static void waitFor(String what, BooleanSupplier condition, long ms) throws InterruptedException {
      long end = System.currentTimeMillis() + ms;
      // Polls every 20 ms. The timeout message gives screen, load step and cursor, to show where
      // the game stopped.
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + " (screen " + PuzzleGame.screenState + ", loadStep "
                  + PuzzleGame.loadStep + ", cursor " + MenuScreen.cursor + ")");
         }
         Thread.sleep(20);
      }
   }
}
