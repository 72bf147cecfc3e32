/*
 * Plays level 27 into the failure menu (node 35) twice. After the first time, the left soft key
 * retries, and the piece list must equal the one taken when the level started. After the second
 * time, the right soft key leaves for screen state 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Being seen by the eye of level 27: the failure pose, the failure menu, retry, then back. */
public class FailureTest {
   @Test
   public void beingSeenFailsConfirmRetriesFromTheStartAndBackLeavesForTheMainMenu() throws Exception {
      PuzzleGame game = Harness.startAtMainMenu();
      Harness.enterLevel(27);
      List<String> atStart = PlayTest.pieces();
      Harness.play("DDDDDDRRRR");
      Harness.waitFor("the failure menu", () -> MenuScreen.cursor == 35 && Harness.menuIdle(), 5000);
      assertTrue(PuzzleGame.levelFailed);
      // Read before any key is pressed, so the index is the one the failure left on the player's
      // slot.
      int pose = game.getAnimationIndex(PuzzleGame.playerId);
      assertTrue("the failure pose played: " + pose, pose >= 30 && pose <= 33);
      Harness.press(Harness.LEFT_SOFT);
      Harness.closeDialogs();
      assertFalse(PuzzleGame.levelFailed);
      assertFalse(PuzzleGame.moveBlocked);
      assertEquals(atStart, PlayTest.pieces());

      Harness.play("DDDDDDRRRR");
      Harness.waitFor("the failure menu", () -> MenuScreen.cursor == 35 && Harness.menuIdle(), 5000);
      Harness.pressTo(Harness.RIGHT_SOFT, 1);
      assertEquals(1, PuzzleGame.screenState);
   }
}
