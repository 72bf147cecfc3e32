import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * CLEAR during the splash leaves for the exit screen, and the MIDlet ends.
 */
public class SplashExitTest {
   @Test
   public void clearDuringTheSplashLeavesForTheExitScreen() throws Exception {
      PuzzleGame game = Harness.start();
      Harness.waitFor("the splash", () -> PuzzleGame.loadStep == 1, 5000);
      Harness.press(Harness.CLEAR);
      Harness.waitFor("the MIDlet to end", Harness::destroyed, 5000);
      assertEquals(9, PuzzleGame.screenState);
   }
}
