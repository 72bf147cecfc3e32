/*
 * Walks the main menu's pages in name order on one game start, with each case ending on node 1 so
 * the next can begin there. Navigation goes through Harness.moveTo and pressTo with node numbers.
 * Texts are checked against the page message, read by reflection, or against getText entries of
 * the language in use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's pages, started without GET_MORE_GAMES_ADDRESS; each case ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuPathsTest {
   /**
    * Shared by all cases and set once in boot.
    */
   static PuzzleGame game;

   @BeforeClass
   public static void boot() throws Exception {
      game = Harness.startAtMainMenu();
   }

   @Test
   public void moreGamesIsHiddenWithoutTheAddress() throws Exception {
      // Bits 0x3000000 of node 7's flags are all clear, and the walk from node 6 then shows DOWN
      // going straight to node 8.
      assertEquals(0, MenuScreen.nodeFlags[7] & 0x3000000);
      Harness.moveTo(6);
      Harness.pressTo(Harness.DOWN, 8);
      Harness.moveTo(1);
   }

   @Test
   public void wrappedTextKeepsTheBreakAfterAOneLetterLine() {
      synchronized (game.lock) {
         assertEquals("first line", "A\nBC", MenuScreen.wrapText("A\nBC", 200));
         assertEquals("a later line", "AB\nC\nDE", MenuScreen.wrapText("AB\nC\nDE", 200));
      }
   }

   @Test
   public void helpTopicsOpenTheirPagesAndBackReturnsToTheTopicRow() throws Exception {
      Harness.moveTo(3);
      Harness.pressTo(Harness.LEFT_SOFT, 18);
      // Topic t sits at node 18 + t and opens page node 67 + 2t, whose text is getText(66 + t).
      // Only the first 8 characters are compared with the message.
      for (int topic = 0; topic < 8; topic++) {
         Harness.moveTo(18 + topic);
         Harness.pressTo(Harness.LEFT_SOFT, 67 + 2 * topic);
         String first = game.getText(66 + topic).substring(0, 8);
         Harness.waitFor("page text", () -> Harness.message() != null && Harness.message().startsWith(first), 2000);
         Harness.pressTo(Harness.RIGHT_SOFT, 18 + topic);
      }
      Harness.pressTo(Harness.RIGHT_SOFT, 1);
   }

   @Test
   public void longPagesPageOnAShortPressAndScrollWhileHeld() throws Exception {
      Harness.moveTo(3);
      Harness.pressTo(Harness.LEFT_SOFT, 18);
      Harness.moveTo(23);
      // Node 77 is the page of topic 5, long enough to need the scroll bar.
      Harness.pressTo(Harness.LEFT_SOFT, 77);
      Harness.waitFor("the scroll bar", () -> game.scrollEnabled, 2000);
      assertEquals(0, game.scrollPosition);
      Harness.press(Harness.DOWN);
      Harness.waitFor("a page down", () -> game.scrollPosition > 0, 1000);
      int paged = game.scrollPosition;
      // After 300 ms more the position must be unchanged, showing that a short press pages once
      // and does not keep scrolling.
      Thread.sleep(300);
      assertEquals("a short press pages in one step", paged, game.scrollPosition);
      Harness.press(Harness.UP);
      Harness.waitFor("back to the top", () -> game.scrollPosition == 0, 1000);
      // Samples the position every 20 ms for 0.8 s while DOWN is held. At least four distinct
      // values, with the largest equal to the one-page position, show it moved in small steps and
      // stopped at the same place.
      java.util.TreeSet<Integer> seen = new java.util.TreeSet<>();
      game.keyPressed(Harness.DOWN);
      for (int i = 0; i < 40; i++) {
         seen.add(game.scrollPosition);
         Thread.sleep(20);
      }
      game.keyReleased(Harness.DOWN);
      assertTrue("a held key scrolls smoothly: " + seen, seen.size() >= 4 && seen.last() == paged);
      Harness.pressTo(Harness.RIGHT_SOFT, 23);
      Harness.pressTo(Harness.RIGHT_SOFT, 1);
   }

   @Test
   public void aboutAwardsAndCreditsShowTheirTexts() throws Exception {
      Harness.moveTo(5);
      Harness.pressTo(Harness.LEFT_SOFT, 11);
      Harness.waitFor("the about text", () -> Harness.message() != null, 2000);
      // Line breaks added by wrapping become spaces, so phrases split across lines still match.
      String about = Harness.message().replace("\n", " ");
      assertTrue(about, about.contains("Version 0.8.97"));
      // The about page must begin with the first six characters of text 94.
      assertTrue(about, about.startsWith(game.getText(94).trim().substring(0, 6)));
      Harness.pressTo(Harness.RIGHT_SOFT, 5);

      Harness.moveTo(4);
      Harness.pressTo(Harness.LEFT_SOFT, 16);
      Harness.waitFor("the awards text", () -> Harness.message() != null, 2000);
      // Counts XXXXX markers: with limit -1, split keeps trailing empty strings, so the number of
      // parts minus one is the number of markers.
      assertEquals("no world finished yet", 6, Harness.message().split("XXXXX", -1).length - 1);
      Harness.pressTo(Harness.RIGHT_SOFT, 4);

      Harness.moveTo(6);
      Harness.pressTo(Harness.LEFT_SOFT, 87);
      Harness.waitFor("the credits", () -> Harness.message() != null, 2000);
      assertTrue(Harness.message().startsWith(game.getText(74).substring(0, 6)));
      Harness.pressTo(Harness.RIGHT_SOFT, 6);
      Harness.moveTo(1);
   }

   @Test
   public void optionsCycleTheLanguageRedrawAndSaveIt() throws Exception {
      Harness.moveTo(2);
      Harness.pressTo(Harness.LEFT_SOFT, 14);
      Harness.press(Harness.LEFT_SOFT);
      Harness.waitFor("French", () -> MenuScreen.languageIndex == 1, 2000);
      assertEquals("Français", game.getText(7));
      assertFalse("the French pack is in use", "Options".equals(game.getText(2)) && "Play".equals(game.getText(1)));
      // The first byte of record 130 holds the language index, 1 after choosing French.
      assertEquals(1, game.readRecord(130)[0]);
      Harness.pressTo(Harness.RIGHT_SOFT, 1);
   }
}
