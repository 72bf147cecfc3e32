/*
 * Plays one route per mechanic on a level that uses it, in name order, all on a single game start;
 * each case enters its own level wherever the last one stopped. Routes run through Harness.play,
 * and results are read from the player position, the cellTypes grid and a scan of PieceManager's
 * piece list. Positions are in half-cells, so cellTypes[x][y] is the cell at coordinates (2x, 2y):
 * cellTypes[5][6] is the cell at (10, 12).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One short route per mechanic family, each played on the level that teaches it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MechanicsTest {
   @BeforeClass
   public static void boot() throws Exception {
      Harness.startAtMainMenu();
   }

   /** The first piece of that kind as {state, x, y} in half-cells, or null if there is none. */
   static int[] piece(int kind) {
      return piece(kind, -1, -1);
   }

   /** The same, only at half-cell x (or any, -1) and y (or any, -1). */
   static int[] piece(int kind, int x, int y) {
      // Holds the lock so the list and the pieces' fields cannot change during the scan; the first
      // match in list order wins.
      synchronized (PuzzleGame.game.lock) {
         for (int i = 0; i < PieceManager.pieceCount; i++) {
            int p = PieceManager.pieces[i];
            if (PuzzleGame.pieces.typeOf(p) == kind && (x < 0 || PuzzleGame.pieces.getX(p) == x) && (y < 0 || PuzzleGame.pieces.getY(p) == y)) {
               return new int[] {PuzzleGame.pieces.getState(p), PuzzleGame.pieces.getX(p), PuzzleGame.pieces.getY(p)};
            }
         }
      }
      return null;
   }

   static int[] player() {
      return new int[] {PuzzleGame.playerX, PuzzleGame.playerY};
   }

   @Test
   public void a_aBoulderPushedIntoWaterSinksAndTheWaterBecomesWalkable() throws Exception {
      Harness.enterLevel(6);
      assertEquals("water", 3, PuzzleGame.cellTypes[5][6]);
      Harness.play("UU");
      assertArrayEquals("resting, one cell from the river", new int[] {12, 10, 14}, piece(1));
      // This push moves the boulder from y 14 onto the river cell at y 12, where its state becomes
      // 18 and the cell type changes from 3 to 1.
      Harness.play("U");
      Harness.waitFor("the boulder to sink", () -> piece(1)[0] == 18, 3000);
      assertArrayEquals(new int[] {18, 10, 12}, piece(1));
      assertEquals("the river cell is now a rug", 1, PuzzleGame.cellTypes[5][6]);
      Harness.play("U");
      assertArrayEquals("the player walks onto it", new int[] {10, 12}, player());
   }

   @Test
   public void b_aOneWayArrowLetsThePlayerPassWithItButNotAgainstIt() throws Exception {
      Harness.enterLevel(8);
      // The low two bits of an arrow's state give its direction; these cases use 0 for up, 1 for
      // down and 3 for left.
      assertEquals("the up arrow", 0, piece(0, 4, 10)[0] & 3);
      // LUUU leaves the player at (4, 12), just below the arrow at (4, 10), so the next UU crosses
      // it.
      Harness.play("LUUU");
      assertArrayEquals(new int[] {4, 12}, player());
      Harness.play("UU");
      assertArrayEquals("passed the arrow going its way", new int[] {4, 8}, player());
      Harness.play("D");
      assertArrayEquals("refused going back against it", new int[] {4, 8}, player());
   }

   @Test
   public void c_aFreezeShotFreezesTheChaserAndASecondShotShattersIt() throws Exception {
      Harness.enterLevel(11);
      Harness.play("R");
      int[] chaser = piece(22);
      assertNotNull(chaser);
      // State 12 is the one the freeze wait below looks for.
      assertTrue("not frozen yet: " + chaser[0], chaser[0] != 12);
      Harness.play("A");
      Harness.waitFor("the chaser to freeze", () -> piece(22)[0] == 12, 3000);
      Harness.play("A");
      // The second shot removes the chaser from the piece list entirely, so piece returns null.
      Harness.waitFor("the chaser to shatter", () -> piece(22) == null, 4000);
      assertFalse(PuzzleGame.levelFailed);
   }

   @Test
   public void d_theBridgeActionLaysAPlankOverTheWater() throws Exception {
      Harness.enterLevel(16);
      Harness.play("UU");
      assertEquals("water ahead", 3, PuzzleGame.cellTypes[5][7]);
      assertNull(piece(2));
      Harness.play("A");
      Harness.waitFor("the plank", () -> piece(2) != null, 3000);
      // The plank goes onto the water cell in front of the player, and that cell's type turns from
      // 3 to 0.
      assertArrayEquals("a vertical plank one cell ahead", new int[] {0, 10, 14}, piece(2));
      assertEquals("floor", 0, PuzzleGame.cellTypes[5][7]);
      Harness.play("U");
      assertArrayEquals("the player crosses on it", new int[] {10, 14}, player());
   }

   @Test
   public void e_aBombPlacedWithTheActionBlowsTheRockAway() throws Exception {
      Harness.enterLevel(18);
      Harness.play("URRRUUU");
      assertNotNull("the rock one cell ahead", piece(17, 16, 8));
      Harness.play("A");
      // The bomb takes the rock's coordinates, not the player's.
      assertNotNull("the bomb on the rock", piece(6, 16, 8));
      // Stepping down puts the player at (16, 12), two cells from the rock at (16, 8), before the
      // blast.
      Harness.play("D");
      Harness.waitFor("the blast", () -> piece(17) == null, 6000);
      Harness.waitFor("the bomb to go", () -> piece(6) == null, 3000);
      assertFalse("two cells away is safe", PuzzleGame.levelFailed);
   }

   @Test
   public void f_theRotateActionTurnsTheArrow() throws Exception {
      Harness.enterLevel(19);
      Harness.play("RRRRRRRLLLLUUU");
      assertEquals("the rotate slot is ready after one gem", 2, PuzzleGame.itemsLeft);
      Harness.play("U");
      assertArrayEquals("the down arrow refuses the way up", new int[] {10, 14}, player());
      assertEquals("pointing down", 1, piece(0)[0] & 3);
      Harness.play("A");
      Harness.waitFor("the arrow to turn", () -> (piece(0)[0] & 3) != 1, 3000);
      // The wait above only checks that the direction changed; this pins it to 3.
      assertEquals("turned clockwise to point left", 3, piece(0)[0] & 3);
      Harness.play("U");
      assertArrayEquals("now it lets the player up", new int[] {10, 12}, player());
   }

   @Test
   public void g_takingTheLastGemWakesTheSleeper() throws Exception {
      Harness.enterLevel(21);
      Harness.play("RUUUULUULUUDDRDDRRRRRRUURRUDLLDDDD");
      assertEquals(1, PuzzleGame.itemsLeft);
      int[] asleep = piece(23);
      // The sleeper is found by type 23 and must still be at (10, 12) with the route's last gem
      // untaken.
      assertArrayEquals("it slept through two gems", new int[] {10, 12}, new int[] {asleep[1], asleep[2]});
      assertTrue("sleeping state " + asleep[0], asleep[0] >= 4 && asleep[0] <= 7);
      Harness.play("D");
      assertTrue("all items taken", PuzzleGame.hintOn);
      Harness.waitFor("the sleeper to move", () -> piece(23)[1] != 10 || piece(23)[2] != 12, 3000);
      Harness.play("DD");
      assertFalse("the rug keeps the player safe", PuzzleGame.levelFailed);
   }

   @Test
   public void h_anArmedTurretFiresABolt() throws Exception {
      Harness.enterLevel(24);
      Harness.play("LDDDDDDUUUUUUURRRRRRRRRRDDDDDD");
      assertEquals(1, PuzzleGame.itemsLeft);
      // Picked by position so the case follows this one turret; its state must go from 6 to 2 once
      // the last item is taken.
      assertEquals("the exit-row turret is dormant", 6, piece(26, 4, 20)[0]);
      Harness.play("D");
      assertTrue("all items taken", PuzzleGame.hintOn);
      Harness.waitFor("the turret to arm", () -> piece(26, 4, 20)[0] == 2, 2000);
      assertNull("no bolt while no one is in line", piece(20));
      // The route ends at (14, 20), on the turret's row, and the bolt (type 20) is then looked for
      // anywhere on row 20.
      Harness.play("UUUULLLDLDDDDD");
      assertArrayEquals("in the exit row", new int[] {14, 20}, player());
      Harness.waitFor("a bolt along the exit row", () -> piece(20, -1, 20) != null, 3000);
      Harness.waitFor("the bolt to hit", () -> PuzzleGame.levelFailed, 3000);
   }

   @Test
   public void i_flushingMarksRemovesJustThoseAndEveryAddedPieceHasASlotOfItsOwn() throws Exception {
      Harness.enterLevel(8);
      synchronized (PuzzleGame.game.lock) {
         PieceManager m = PuzzleGame.pieces;
         // last is the final list index. Only pieces whose slot lies strictly between 0 and last
         // are chosen: the first arrow (type 0), and the first piece of any type other than 0 and
         // 16.
         int arrow = -1, other = -1, last = PieceManager.pieceCount - 1;
         for (int i = 0; i < PieceManager.pieceCount; i++) {
            int p = PieceManager.pieces[i], slot = m.getSlot(p);
            if (slot > 0 && slot < last && m.typeOf(p) == 0 && arrow == -1) {
               arrow = p;
            } else if (slot > 0 && slot < last && m.typeOf(p) != 0 && m.typeOf(p) != 16 && other == -1) {
               other = p;
            }
         }
         // The expected list is the current one minus the two chosen pieces, removed by their
         // type@x,y entries.
         java.util.List<String> expected = PlayTest.pieces();
         expected.remove(m.typeOf(other) + "@" + m.getX(other) + "," + m.getY(other));
         expected.remove("0@" + m.getX(arrow) + "," + m.getY(arrow));
         // other is marked before arrow, so one flush must remove both the arrow and the piece
         // marked ahead of it.
         m.markPiece(other);
         m.markPiece(arrow);
         m.flushMarks();
         assertEquals("a marked arrow and the piece marked before it", expected, PlayTest.pieces());

         // Adds pieces until addPiece returns -1, then checks that no two pieces in the list share
         // a slot.
         while (m.addPiece(0, 0, 9, 0) != -1) {
         }
         java.util.Set<Integer> slots = new java.util.HashSet<>();
         for (int i = 0; i < PieceManager.pieceCount; i++) {
            assertTrue("slot shared by piece " + i, slots.add(m.getSlot(PieceManager.pieces[i])));
         }
         // Starts level 8 again under the lock, so the game takes it from the beginning after
         // these direct changes.
         Harness.startLevel(8);
      }
   }
}
