/*
 * Suspends and resumes the game three times: on the main menu, in play and at a level intro. It
 * uses both the canvas's hideNotify/showNotify and the MIDlet's pauseApp/startApp. Each suspend
 * must switch to screen state 7 at once. A resume from the menu returns to the same menu node,
 * while a resume from play or from a dialog goes through the pause menu (node 29), whose confirm
 * returns to where the game was.
 */
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** The host suspends and resumes the MIDlet during play, a dialog and the menus. */
public class HostSuspendTest {
   @Test
   public void suspendShowsTheBlackScreenAndResumeComesBackThroughThePauseMenu() throws Exception {
      PuzzleGame game = Harness.startAtMainMenu();
      PuzzleMIDlet midlet = (PuzzleMIDlet) PuzzleGame.midlet;
      Harness.moveTo(4);
      game.hideNotify();
      assertEquals(7, PuzzleGame.screenState);
      game.showNotify();
      Harness.waitFor("the menu as it was", () -> PuzzleGame.screenState == 1 && MenuScreen.cursor == 4 && Harness.menuIdle(), 3000);

      Harness.enterLevel(1);
      Harness.play("RR");
      // Taken after two moves, so a reload to the level's start would show up in the comparison
      // after the resume.
      List<String> before = PlayTest.pieces();
      midlet.pauseApp();
      assertEquals(7, PuzzleGame.screenState);
      midlet.startApp();
      Harness.waitFor("the pause menu", () -> MenuScreen.cursor == 29 && Harness.menuIdle(), 3000);
      Harness.press(Harness.LEFT_SOFT);
      Harness.waitFor("play", () -> PuzzleGame.screenState == 2, 3000);
      assertEquals("resume does not reload", before, PlayTest.pieces());

      Harness.startLevel(2);
      Harness.waitFor("the intro dialog", () -> PuzzleGame.screenState == 3, 5000);
      game.hideNotify();
      assertEquals(7, PuzzleGame.screenState);
      game.showNotify();
      Harness.waitFor("the pause menu", () -> MenuScreen.cursor == 29 && Harness.menuIdle(), 3000);
      Harness.press(Harness.LEFT_SOFT);
      Harness.waitFor("the dialog again", () -> PuzzleGame.screenState == 3, 3000);
   }
}
