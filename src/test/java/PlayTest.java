/*
 * Four ordered tests run on one booted game. Test a enters level 1 and checks the map and pieces
 * decoded from its stream. Test b checks walls, the key, the locked exit and gem pickup, then
 * re-enters level 1. Test c plays the winning route and checks the results screen, the unlock and
 * the saved best time. Test d pushes a crate in level 2, which c left selected. pieces() is also
 * used by PauseTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 from the main menu: its stream, the rules it rests on, the win, results and best time. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   static PuzzleGame game;

   @BeforeClass
   public static void boot() throws Exception {
      game = Harness.startAtMainMenu();
   }

   /**
    * Describes every live piece as type@x,y and sorts the strings, so comparisons ignore the order
    * of PieceManager.pieces; entries past pieceCount are not read.
    */
   static List<String> pieces() {
      List<String> all = new ArrayList<>();
      for (int i = 0; i < PieceManager.pieceCount; i++) {
         int p = PieceManager.pieces[i];
         all.add(PuzzleGame.pieces.typeOf(p) + "@" + PuzzleGame.pieces.getX(p) + "," + PuzzleGame.pieces.getY(p));
      }
      all.sort(null);
      return all;
   }

   @Test
   public void a_playStartsLevelOneFromItsStream() throws Exception {
      Harness.pressTo(Harness.LEFT_SOFT, 62);
      Harness.press(Harness.LEFT_SOFT);
      Harness.closeDialogs();
      assertEquals(1, PuzzleGame.level);
      assertEquals(10, PuzzleGame.mapCols);
      assertEquals(12, PuzzleGame.mapRows);
      assertEquals("mud", 2, PuzzleGame.cellTypes[3][8]);
      assertEquals("wall", 6, PuzzleGame.cellTypes[2][2]);
      // The expected list is in string order, not numeric order: "10@16,20" sorts before "10@2,2"
      // because '1' precedes '2'.
      assertEquals(Arrays.asList("10@16,2", "10@16,20", "10@2,2", "16@2,20", "3@0,0", "5@10,4", "8@8,6"), pieces());
      assertEquals(3, PuzzleGame.itemsLeft);
   }

   @Test
   public void b_wallsBlockAndTheKeyAndExitWaitForEveryItem() throws Exception {
      Harness.play("L");
      assertEquals("the wall stops the player", 2, PuzzleGame.playerX);
      Harness.play("UUURRUUUUR");
      assertEquals("on the key", 8, PuzzleGame.playerX);
      assertFalse("the key is dark while gems remain", PuzzleGame.exitUnlocked);
      Harness.play("RU");
      assertEquals("the closed exit blocks", 6, PuzzleGame.playerY);
      Harness.play("DLLLLDDDDDDDRRRRRRR");
      assertEquals("a gem is taken", 2, PuzzleGame.itemsLeft);
      // Re-entering level 1 undoes these moves, so test c starts the winning route from the
      // level's start.
      Harness.enterLevel(1);
   }

   @Test
   public void c_levelOneIsWonShowsItsResultsAndSavesTheBestTime() throws Exception {
      Harness.play("RRRRRRRUUULLUURRUUUULLLLLLLRRRDDRU");
      Harness.waitFor("the results", () -> PuzzleGame.screenState == 3 && PuzzleGame.showResults, 3000);
      assertEquals(2, PuzzleGame.level);
      assertEquals(2, PuzzleGame.unlockedLevels);
      assertTrue(PuzzleGame.newBestTime);
      int seconds = game.bestTimes[0];
      assertTrue("seconds: " + seconds, seconds > 5 && seconds < 120);
      byte[] record = game.readRecord(130);
      // Bytes 2 and 3 of record 130 hold the best time big-endian; for example 0x00 then 0x2A
      // reads as 42 seconds.
      assertEquals(seconds, (record[2] & 0xff) << 8 | record[3] & 0xff);
      Harness.closeDialogs();
      assertEquals("the next level follows", 2, PuzzleGame.level);
   }

   @Test
   public void d_aStepIntoACratePushesIt() throws Exception {
      Harness.play("URRRR");
      assertTrue(pieces().contains("3@14,10"));
      Harness.play("R");
      assertTrue(pieces().toString(), pieces().contains("3@16,10"));
      assertEquals("the player follows into its cell", 14, PuzzleGame.playerX);
   }
}
