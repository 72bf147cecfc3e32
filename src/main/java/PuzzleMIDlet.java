/*
 * Creates the game on the first startApp, starting its thread before showing it. On every later
 * start it shows the game again if needed and resumes it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game once and passes the host's life-cycle to it: 0 start, 1 pause, 2 resume, 4
 * destroy.
 */
public class PuzzleMIDlet extends MIDlet {
   public PuzzleGame game;

   protected void startApp() {
      if(this.game == null) {
         this.game = new PuzzleGame(this);
         // Started before setCurrent, so running is already true when the canvas's showNotify
         // arrives and sends a resume.
         this.game.systemEvent(0);
         Display.getDisplay(this).setCurrent(this.game);
      } else {
         // Setting the game again while it is shown would make the host hide and show it.
         if(Display.getDisplay(this).getCurrent() != this.game) {
            Display.getDisplay(this).setCurrent(this.game);
         }

         this.game.systemEvent(2);
      }
   }

   protected void pauseApp() {
      if(this.game != null) {
         this.game.systemEvent(1);
      }
   }

   protected void destroyApp(boolean unconditional) {
      if(this.game != null) {
         this.game.systemEvent(4);
      }
   }
}
