/*
 * Two ordered tests run on one booted game, each winning a world's last level by its file's own
 * solution. Level 5 must lead through the world 1 award and the world 2 intro into level 6. Level
 * 30 must lead through the ending pages and the world 6 award back to the main menu. Awards and
 * intros are recognised by comparing the shown message with text table entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The end of a world leads through its award and the next world's intro; level 30 to the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldsTest {
   static PuzzleGame game;

   @BeforeClass
   public static void boot() throws Exception {
      game = Harness.startAtMainMenu();
   }

   /** Plays level n by the solution written in its level file. */
   static void win(int n) throws Exception {
      Harness.enterLevel(n);
      for (String line : Files.readAllLines(Paths.get("src/main/res/levels/" + n + ".txt"))) {
         // substring(11) drops the eleven characters of "# solution:" and the spaces are removed,
         // so a solution may span several such lines, played in file order.
         if (line.startsWith("# solution:")) {
            Harness.play(line.substring(11).replace(" ", ""));
         }
      }
      Harness.waitFor("the results of level " + n, () -> PuzzleGame.screenState == 3 && PuzzleGame.showResults, 5000);
   }

   @Test
   public void a_finishingAWorldShowsItsAwardThenTheNextWorldsIntroAndFirstLevel() throws Exception {
      win(5);
      // Two FIRE presses leave the results screen; the award is then expected at node 64.
      Harness.press(Harness.FIRE);
      Harness.press(Harness.FIRE);
      Harness.waitFor("the end of the world", () -> MenuScreen.cursor == 64 && Harness.menuIdle(), 5000);
      Harness.waitFor("world 1's award", () -> Harness.message() != null && Harness.message().contains(game.getText(36)), 2000);
      assertEquals(6, PuzzleGame.unlockedLevels);
      Harness.pressTo(Harness.LEFT_SOFT, 62);
      // Only the message's first five characters are compared with the start of text 167.
      Harness.waitFor("world 2's intro", () -> game.getText(167).startsWith(Harness.message().substring(0, 5)), 2000);
      Harness.press(Harness.LEFT_SOFT);
      Harness.closeDialogs();
      assertEquals(6, PuzzleGame.level);
      assertEquals(2, PuzzleGame.tileStyle);
   }

   @Test
   public void b_levelThirtyLeadsToTheEndingAndBackToTheMainMenu() throws Exception {
      win(30);
      Harness.press(Harness.FIRE);
      Harness.press(Harness.FIRE);
      Harness.waitFor("the ending", () -> PuzzleGame.screenState == 6, 5000);
      assertTrue(PuzzleGame.dialogString.startsWith(game.getText(172).substring(0, 10)));
      // Bounded to 30 presses, so an ending that never closes fails at the wait below instead of
      // hanging the run.
      for (int i = 0; i < 30 && PuzzleGame.screenState == 6; i++) {
         Harness.press(Harness.FIRE);
      }
      Harness.waitFor("the last award", () -> MenuScreen.cursor == 64 && Harness.menuIdle(), 5000);
      Harness.waitFor("world 6's award", () -> Harness.message() != null && Harness.message().contains(game.getText(41)), 2000);
      Harness.pressTo(Harness.LEFT_SOFT, 1);
      assertEquals(1, PuzzleGame.screenState);
   }
}
