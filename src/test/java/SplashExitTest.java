/*
 * Presses CLEAR once loadStep reaches 1, then expects the MIDlet to end with screenState left at
 * 9.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * CLEAR during the splash leaves for the exit screen, and the MIDlet ends.
 */
public class SplashExitTest {
   @Test
   public void clearDuringTheSplashLeavesForTheExitScreen() throws Exception {
      Harness.start();
      Harness.waitFor("the splash", () -> PuzzleGame.loadStep == 1, 5000);
      Harness.press(Harness.CLEAR);
      Harness.waitFor("the MIDlet to end", Harness::destroyed, 5000);
      assertEquals(9, PuzzleGame.screenState);
   }
}
