import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM (one start per test class: the
 * build forks a fresh JVM for each), and feeds it real key events.
 */
public class Harness {
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

   /** Starts the game with the JAD's properties plus the given "NAME: value" lines. */
   public static PuzzleGame start(String... extraProperties) throws Exception {
      File jad = File.createTempFile("puzzle", ".jad");
      jad.deleteOnExit();
      try (FileWriter out = new FileWriter(jad)) {
         out.write("MIDlet-Name: Puzzle\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: test\nMIDlet-1: Puzzle,,PuzzleMIDlet\n"
               + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\nGAME_VERSION: 0.8.97\n");
         for (String line : extraProperties) {
            out.write(line + "\n");
         }
      }
      Thread host = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "PuzzleMIDlet"}));
      host.setDaemon(true);
      host.start();
      waitFor("the game to start", () -> PuzzleGame.game != null, 10000);
      return PuzzleGame.game;
   }

   /** Boots a first start through the language list with English chosen: the main menu. */
   public static PuzzleGame startAtMainMenu(String... extraProperties) throws Exception {
      PuzzleGame game = start(extraProperties);
      waitFor("the language list", () -> MenuScreen.cursor == 50 && menuIdle(), 20000);
      press(LEFT_SOFT);
      waitFor("the main menu", () -> PuzzleGame.screenState == 1 && MenuScreen.cursor == 1 && menuIdle(), 5000);
      return game;
   }

   /** True once the menu panel's opening animation has ended and the menu takes keys. */
   public static boolean menuIdle() {
      return PuzzleGame.hud != null && PuzzleGame.hud.menuOpen;
   }

   /** True once the MIDlet has told the host it is done. */
   public static boolean destroyed() {
      return org.microemu.MIDletBridge.getMIDletContext(PuzzleGame.midlet) == null;
   }

   public static void press(int keyCode) throws InterruptedException {
      PuzzleGame.game.keyPressed(keyCode);
      Thread.sleep(60);
      PuzzleGame.game.keyReleased(keyCode);
      Thread.sleep(100);
   }

   public static void waitFor(String what, BooleanSupplier condition, long ms) throws InterruptedException {
      long end = System.currentTimeMillis() + ms;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + " (screen " + PuzzleGame.screenState + ", loadStep "
                  + PuzzleGame.loadStep + ", cursor " + MenuScreen.cursor + ")");
         }
         Thread.sleep(20);
      }
   }
}
