/*
 * Chooses French in the options, then quits through main-menu node 8 so the MIDlet is destroyed
 * and the host is done with the records. A child JVM then starts the game on the same record
 * folder and runs main. main waits for the main menu with no language list first and prints the
 * language index and text 1. The test looks for index 1 and the French word for Play.
 */
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/**
 * The language chosen in the options is saved in record 130, and the next start (a child JVM on
 * the same record files) opens the main menu in it.
 */
public class LanguageRestartTest {
   /** The next start, in a child JVM: prints what the game boots into. */
   public static void main(String[] args) throws Exception {
      // Taken from the parent's argument, so both JVMs use the same record folder.
      Harness.rmsHome = args[0];
      PuzzleGame game = Harness.start();
      Harness.waitFor("the main menu", () -> PuzzleGame.screenState == 1 && MenuScreen.cursor == 1 && Harness.menuIdle(), 20000);
      System.out.println("BOOTED " + MenuScreen.languageIndex + " " + game.getText(1));
      System.exit(0);
   }

   static String nextStart(String home) throws Exception {
      Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
            System.getProperty("java.class.path"), "LanguageRestartTest", home).redirectErrorStream(true).start();
      // Reads the child's merged output and error streams until they close, so the printed line
      // and any failure trace both reach the assertion message.
      String out = new String(child.getInputStream().readAllBytes());
      child.waitFor();
      return out;
   }

   @Test
   public void theChosenLanguageIsSavedAndTheNextStartOpensTheMainMenuInIt() throws Exception {
      String home = Files.createTempDirectory("rms").toString();
      Harness.rmsHome = home;
      Harness.startAtMainMenu();
      Harness.moveTo(2);
      Harness.pressTo(Harness.LEFT_SOFT, 14);
      Harness.press(Harness.LEFT_SOFT);
      Harness.waitFor("French", () -> MenuScreen.languageIndex == 1, 2000);
      Harness.pressTo(Harness.RIGHT_SOFT, 1);
      Harness.moveTo(8);
      Harness.pressTo(Harness.LEFT_SOFT, 27);
      Harness.press(Harness.LEFT_SOFT);
      Harness.waitFor("the MIDlet to end", Harness::destroyed, 5000);
      String out = nextStart(home);
      assertTrue(out, out.contains("BOOTED 1 Jouer"));
   }
}
