/*
 * Drives engine methods directly on the one game started for this class. Each case holds game.lock
 * so the game thread cannot change the shared static fields between calls. One case saves and
 * reloads the progress record and checks what the load restores. Another feeds key codes through
 * keyPressed, updateKeys and readInput and reads the decoded input codes. The last steps animation
 * slots by elapsed milliseconds and reads offsets, end results and frame rects.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine under the running game: record 130, the key bits readInput decodes and the
 * animation slots. Each case holds the frame lock, so the game thread waits meanwhile.
 */
public class EngineTest {
   /**
    * Shared by all cases and set once in boot, since the harness starts the MIDlet only once per
    * JVM.
    */
   static PuzzleGame game;

   @BeforeClass
   public static void boot() throws Exception {
      game = Harness.startAtMainMenu();
   }

   @Test
   public void record130KeepsLanguageAndBestTimesAcrossSaveAndLoad() {
      synchronized (game.lock) {
         game.bestTimes[2] = 95;
         assertTrue(game.saveProgressRecord());
         // Written after the save so that reading 95 back after the load can only come from the
         // record. The same 19999 is expected afterwards in bestTimes[3].
         game.bestTimes[2] = 19999;
         // Changed after the save, so the 0 read back after the load shows the language index
         // comes from the record.
         MenuScreen.languageIndex = 3;
         game.loadProgressRecord();
         assertEquals(95, game.bestTimes[2]);
         assertEquals(19999, game.bestTimes[3]);
         assertEquals("English, as chosen at the start", 0, MenuScreen.languageIndex);
         assertEquals("a time for level 3 unlocks level 4", 4, PuzzleGame.unlockedLevels);
         assertEquals(62, game.readRecord(130).length);
      }
   }

   /**
    * Runs one full press and release through the input pipeline, calling updateKeys after each key
    * event before readInput. Returns actionInput and moveInput as read after the press, and
    * releaseInput as read after the release.
    */
   private static int[] decode(int keyCode) {
      game.keyPressed(keyCode);
      game.updateKeys();
      game.readInput();
      int pressed = PuzzleGame.actionInput;
      int held = PuzzleGame.moveInput;
      game.keyReleased(keyCode);
      game.updateKeys();
      game.readInput();
      return new int[] {pressed, held, PuzzleGame.releaseInput};
   }

   @Test
   public void keyBitsDecodeToTheCodesReadInputExpects() {
      synchronized (game.lock) {
         assertArrayEquals(new int[] {4, 4, 4}, decode(Harness.UP));
         assertArrayEquals(new int[] {8, 8, 8}, decode(Harness.DOWN));
         assertArrayEquals(new int[] {10, 10, 10}, decode(Harness.LEFT));
         assertArrayEquals(new int[] {6, 6, 6}, decode(Harness.RIGHT));
         assertArrayEquals(new int[] {3, 3, 3}, decode(Harness.FIRE));
         // The soft keys give mirrored codes: left soft gives 2 while down and 1 on release, right
         // soft gives 1 while down and 2 on release.
         assertArrayEquals("left soft key: confirm", new int[] {2, 2, 1}, decode(Harness.LEFT_SOFT));
         assertArrayEquals("right soft key: back", new int[] {1, 1, 2}, decode(Harness.RIGHT_SOFT));
         // CLEAR decodes exactly like the right soft key.
         assertArrayEquals(new int[] {1, 1, 2}, decode(Harness.CLEAR));
         assertTrue("CLEAR also leaves the splash", PuzzleGame.fireHeld);
         assertArrayEquals(new int[] {4, 4, 4}, decode(Canvas.KEY_NUM2));
         assertArrayEquals(new int[] {3, 3, 3}, decode(Canvas.KEY_NUM5));
         assertEquals(1, decode(Canvas.KEY_STAR)[0]);
         assertEquals(12, decode(Canvas.KEY_POUND)[0]);
         // A key that is down when resetInput runs must stay invisible in the held mask and also
         // in the released mask when it comes up.
         game.keyPressed(Harness.DOWN);
         game.resetInput();
         game.updateKeys();
         assertEquals("a key down at a reset is ignored", 0, game.getHeldKeys());
         game.keyReleased(Harness.DOWN);
         game.updateKeys();
         assertEquals("and so is its release", 0, game.getReleasedKeys());
      }
   }

   @Test
   public void animationSlotsLoopEndMoveAndZeroFillRects() {
      synchronized (game.lock) {
         // Slot 350 gets a looping animation. prepareSlot puts the slot's offsets back to zero, as
         // the later call shows.
         game.setAnimation(350, 6158, 4);
         game.prepareSlot(350);
         assertTrue(game.updateAnimation(350, 0));
         assertEquals("no time, no movement", 0, game.offsetY);
         // After 320 then 330 more milliseconds, 650 ms in all, the offset has reached -32, which
         // the test calls two cells: 16 units per cell.
         assertTrue(game.updateAnimation(350, 320));
         assertTrue("a walk loops", game.updateAnimation(350, 330));
         assertEquals("two cells up", -32, game.offsetY);
         assertEquals(0, game.offsetX);
         game.prepareSlot(350);
         assertEquals(0, game.offsetY);

         // Animation 7173 does not loop: 999 ms keeps it running, one more millisecond ends it,
         // and a later call still reports it ended.
         game.setAnimation(351, 7173, 0);
         assertTrue(game.updateAnimation(351, 999));
         assertFalse("the logo ends after 1000 ms", game.updateAnimation(351, 1));
         assertFalse(game.updateAnimation(351, 0));

         // Filled with 7s so the test can see getFrameRect overwrite all ten entries with zeros
         // when it has no rect.
         short[] rect = {7, 7, 7, 7, 7, 7, 7, 7, 7, 7};
         game.setAnimation(352, 6158, 22);
         assertEquals("no shot rect before the firing step", 0, game.getFrameRect(rect, 352, 0));
         assertArrayEquals(new short[10], rect);
         // 80 ms reaches the firing step. From then on, getFrameRect returns 1 and writes 1 into
         // rect[0].
         game.updateAnimation(352, 80);
         assertEquals(1, game.getFrameRect(rect, 352, 0));
         assertEquals(1, rect[0]);

         // moveSlot hands the animation, index 22, from slot 352 to slot 353 and leaves 352 empty.
         GameEngine.moveSlot(352, 353);
         assertEquals(22, game.getAnimationIndex(353));
         assertTrue(game.updateAnimation(353, 40));
         assertFalse("a moved slot is empty", game.updateAnimation(352, 40));
      }
   }
}
