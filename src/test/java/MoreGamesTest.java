/*
 * Starts at the main menu with a GET_MORE_GAMES_ADDRESS property, walks to node 7, follows the
 * left soft key to node 85 and confirms. It then expects the MIDlet to end having requested only
 * that address.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * With GET_MORE_GAMES_ADDRESS set, More games asks, opens the address and quits.
 */
public class MoreGamesTest {
   @Test
   public void moreGamesOpensTheAddressAndQuits() throws Exception {
      Harness.startAtMainMenu("GET_MORE_GAMES_ADDRESS: http://localhost:8080/more");
      Harness.moveTo(7);
      Harness.pressTo(Harness.LEFT_SOFT, 85);
      Harness.press(Harness.LEFT_SOFT);
      Harness.waitFor("the MIDlet to end", Harness::destroyed, 5000);
      assertEquals(java.util.List.of("http://localhost:8080/more"), Harness.requestedUrls);
   }
}
