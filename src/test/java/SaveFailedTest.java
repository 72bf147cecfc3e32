

/*
 * With saves refused before start, waits for menu node 83, follows the left soft key to node 50,
 * confirms, and expects the main menu with its cursor on node 1.
 */
import org.junit.Test;

/**
 * A record store that refuses the save at start: the warning (node 83), then the language list.
 */
public class SaveFailedTest {
   @Test
   public void aRefusedSaveShowsTheWarningThenTheLanguageList() throws Exception {
      Harness.refuseSaves = true;
      Harness.start();
      Harness.waitFor("the save warning", () -> MenuScreen.cursor == 83 && Harness.menuIdle(), 20000);
      Harness.pressTo(Harness.LEFT_SOFT, 50);
      Harness.press(Harness.LEFT_SOFT);
      Harness.waitFor("the main menu", () -> PuzzleGame.screenState == 1 && MenuScreen.cursor == 1 && Harness.menuIdle(), 5000);
   }
}
