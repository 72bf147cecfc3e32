/*
 * Starts the game with the extra JAD property CHEAT_CODE. It opens the Awards page from main-menu
 * node 4 and the help list from node 3, presses key 7 on each, and then polls the static level
 * fields for the effect.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * With CHEAT_CODE=deadbeef in the JAD, key 7 on the Awards page unlocks all levels and on the help
 * list sets level 16.
 */
public class DebugCodeTest {
   @Test
   public void theDebugCodeUnlocksAllLevelsOnTheAwardsPageAndLevel16OnTheHelpList() throws Exception {
      Harness.startAtMainMenu("CHEAT_CODE: deadbeef");
      Harness.moveTo(4);
      Harness.pressTo(Harness.LEFT_SOFT, 16);
      // A first start has only level 1 unlocked, so the later count of 30 can only come from the
      // key.
      assertEquals(1, PuzzleGame.unlockedLevels);
      Harness.press(Canvas.KEY_NUM7);
      Harness.waitFor("all levels", () -> PuzzleGame.unlockedLevels == 30, 1000);
      Harness.pressTo(Harness.RIGHT_SOFT, 4);
      Harness.moveTo(3);
      Harness.pressTo(Harness.LEFT_SOFT, 18);
      Harness.press(Canvas.KEY_NUM7);
      // Key 7 here also lowers unlockedLevels from 30 to 16, so the value is set outright, not
      // only raised.
      Harness.waitFor("level 16", () -> PuzzleGame.level == 16 && PuzzleGame.unlockedLevels == 16, 1000);
   }
}
