/*
 * Drives a first start end to end on one game. It waits for the language list at node 50 with no
 * language chosen, moves the cursor down and back, and picks the first entry. It then checks the
 * main menu text and that index 0 was saved in record 130. Finally it quits from the Options
 * cursor and waits until the game stops running and the host is told.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A first start: splash, logo and loading, the language list, English, the main menu, quit. */
public class StartTest {
   @Test
   public void firstStartChoosesEnglishReachesTheMainMenuAndQuits() throws Exception {
      PuzzleGame game = Harness.start();
      Harness.waitFor("the language list", () -> MenuScreen.cursor == 50 && Harness.menuIdle(), 20000);
      assertEquals(0, PuzzleGame.screenState);
      // -1 means no language has been chosen yet on this first start.
      assertEquals(-1, MenuScreen.languageIndex);
      Harness.press(Harness.DOWN);
      Harness.waitFor("the cursor on the second language", () -> MenuScreen.cursor == 51, 2000);
      Harness.press(Harness.UP);
      Harness.waitFor("the cursor back on English", () -> MenuScreen.cursor == 50, 2000);
      Harness.press(Harness.LEFT_SOFT);
      Harness.waitFor("the main menu", () -> PuzzleGame.screenState == 1 && MenuScreen.cursor == 1 && Harness.menuIdle(), 5000);
      assertEquals("Play", game.getText(1));
      assertEquals("the choice is saved in record 130", 0, game.readRecord(130)[0]);
      Harness.press(Harness.DOWN);
      Harness.waitFor("the cursor on Options", () -> MenuScreen.cursor == 2, 2000);
      Harness.press(Harness.RIGHT_SOFT);
      Harness.waitFor("the quit prompt", () -> MenuScreen.cursor == 27 && Harness.menuIdle(), 3000);
      Harness.press(Harness.LEFT_SOFT);
      Harness.waitFor("the game to end and tell the host", () -> !game.running && Harness.destroyed(), 5000);
      assertEquals(9, PuzzleGame.screenState);
   }
}
