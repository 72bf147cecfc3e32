/*
 * Four tests share one game, booted once into level 1, and run in name order, so each starts from
 * the level state the previous one left. Test a moves and resumes, b restarts, c tours the pause
 * menu's other nodes and returns to play, and d quits to the main menu and starts the level again.
 * The sorted piece list taken at boot is the reference for a fresh level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Every way in and out of a level by its menus: pause, resume, restart, options, help, quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
   static PuzzleGame game;
   static List<String> atStart;

   @BeforeClass
   public static void boot() throws Exception {
      game = Harness.startAtMainMenu();
      Harness.enterLevel(1);
      // Snapshot of the untouched level, compared after a restart and after a fresh start from the
      // main menu.
      atStart = PlayTest.pieces();
   }

   @Test
   public void a_resumeReturnsToPlayWhereItWas() throws Exception {
      Harness.play("RR");
      List<String> moved = PlayTest.pieces();
      Harness.pressTo(Harness.RIGHT_SOFT, 29);
      assertEquals(1, PuzzleGame.screenState);
      Harness.press(Harness.LEFT_SOFT);
      Harness.waitFor("play", () -> PuzzleGame.screenState == 2, 3000);
      assertEquals(moved, PlayTest.pieces());
      // The player starts test a at playerX 2, so two right steps of 2 each leave 6, which shows
      // the pause kept the position.
      assertEquals(6, PuzzleGame.playerX);
   }

   @Test
   public void b_restartReloadsTheLevelFromItsStart() throws Exception {
      Harness.play("R");
      Harness.pressTo(Harness.RIGHT_SOFT, 29);
      Harness.moveTo(30);
      Harness.pressTo(Harness.LEFT_SOFT, 61);
      Harness.press(Harness.LEFT_SOFT);
      Harness.closeDialogs();
      // Test a's two moves and this test's one are undone: the pieces match the boot snapshot and
      // the player is back at 2.
      assertEquals(atStart, PlayTest.pieces());
      assertEquals(2, PuzzleGame.playerX);
   }

   @Test
   public void c_theLeftSoftKeyAsksToRestartAndBackGoesToThePauseMenu() throws Exception {
      Harness.pressTo(Harness.LEFT_SOFT, 61);
      Harness.pressTo(Harness.RIGHT_SOFT, 29);
      Harness.moveTo(31);
      Harness.pressTo(Harness.LEFT_SOFT, 14);
      Harness.pressTo(Harness.RIGHT_SOFT, 29);
      Harness.moveTo(32);
      Harness.pressTo(Harness.LEFT_SOFT, 18);
      Harness.pressTo(Harness.RIGHT_SOFT, 29);
      Harness.moveTo(29);
      Harness.press(Harness.LEFT_SOFT);
      Harness.waitFor("play", () -> PuzzleGame.screenState == 2, 3000);
   }

   @Test
   public void d_mainMenuQuitsTheLevelAndTheNextStartLoadsItFresh() throws Exception {
      Harness.play("RRR");
      Harness.pressTo(Harness.RIGHT_SOFT, 29);
      Harness.moveTo(33);
      Harness.pressTo(Harness.LEFT_SOFT, 66);
      Harness.pressTo(Harness.LEFT_SOFT, 1);
      assertEquals(1, PuzzleGame.screenState);
      // levelActive is false after leaving by the main menu, and the Play that follows must then
      // rebuild the boot snapshot.
      assertFalse(PuzzleGame.levelActive);
      Harness.pressTo(Harness.LEFT_SOFT, 62);
      Harness.press(Harness.LEFT_SOFT);
      Harness.closeDialogs();
      assertEquals(atStart, PlayTest.pieces());
   }
}
