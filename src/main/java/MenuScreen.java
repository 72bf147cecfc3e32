/*
 * Runs a table-driven menu. loadScript decodes one packed int per node, and update reads the node
 * under cursor to turn confirm, back and move inputs into navigation or commands. A command goes
 * through sendCommand, which closes the menu and plays a frame on animation 0x190; handleCommand
 * waits for that animation, acts on commandId and commandArg, then reopens the menu. Cursor moves
 * work the same way: requestAction starts animation 0x191 and processPending commits the move when
 * it stops. paint lays out the rows of the segment between a start and an end marker bit, and it
 * stores that segment's first visible row in focusCommand, which update and handleCommand then use
 * to tell screens apart. Most state is static and shared with PuzzleGame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen
{
   /**
    * Set by the constructor and read by the static helpers such as wrapText and drawWrappedText,
    * so a MenuScreen must be constructed before they are called; a later instance replaces it for
    * all of them.
    */
   public static PuzzleGame game;
   /**
    * When true, loadScript skips the background sprites, drawFrame clears only the panel, and a
    * zero node target is redirected to node 29 in update.
    */
   public boolean inDialog = false;
   public boolean pendingReturn = false;
   /**
    * Set on back from the segments starting at 0x53 or 0x32, which then go to node 27; a later
    * back from the segment starting at 0x1b returns to this node and resets it to -1.
    */
   public int savedCommand = -1;

   // one packed word per menu node: type in bits 26-31, flags in bits 22-25, string id in the low byte
   public static int[] nodeFlags;
   /**
    * Index into nodeFlags of the highlighted row; updateCursor moves it onto a visible, selectable
    * row when one exists in the searched direction.
    */
   public static int cursor = 0;
   public static int prevCursor;
   public static int progress = 0;
   /**
    * Set when the last text page is confirmed with level 30 or above; the next returnToTitle step
    * then starts at unlockedLevels instead of the selected group and level.
    */
   public static boolean restoreProgress = false;
   public int[] menuRect = new int[4];
   public static int lastGroup = -1;
   /**
    * Zero-based group and zero-based row inside it; the started level is group*5 + row + 1, so
    * group 2, row 3 gives level 14.
    */
   public static int selectedGroup = -1;
   public static int selectedLevel = -1;
   public boolean iconDrawn = false;
   public boolean skipNav = false;
   /**
    * Destination node read by updateCursor; handleCommand resets it to 0 after every command.
    */
   public int targetCursor;
   /**
    * Despite its name, paint fills this with the index of the first visible row of the current
    * segment, so update and handleCommand compare it with node indexes to know which screen is
    * shown. It stays 0 until the first paint after loadScript.
    */
   private int focusCommand;
   /**
    * The text table of each language, chosen by languageIndex (0..5).
    */
   public static int[] languageTexts = { 0x2000, 0x3800, 0x4000, 0x4800, 0x3c00, 0x4400 };
   /**
    * Index into languageTexts, set by a language row or cycled by a type 16 row; case 14 checks it
    * for -1 before choosing where to go.
    */
   public static int languageIndex = 0;
   /**
    * Offsets passed to g.translate around all menu drawing; paint forces scrollX to 0 each frame.
    */
   public static int scrollX, scrollY;
   /**
    * Height of the rows from the segment top through the cursor, as computed in the previous
    * paint; -1 until the first paint. paint repaints the whole screen while it exceeds the visible
    * panel height.
    */
   public int contentHeight = -1;
   private int savedOffset = 0;
   private int lineHeight = 0;
   public int[] slotTargets = { -1, -1, -1, -1, -1, -1, -1 };
   public int totalWidth;
   public int textTop;

   public int textX, textY;
   public static boolean[] slotFlags = new boolean[7];
   public static int[] menuBounds = new int[4];
   public static int[] prevBounds = new int[4];
   /**
    * Filled from animation 0x190 by getFrameRect: entries 0..3 are the panel x, y, width and
    * height, and entries 5..8 give the box where a type 4 title row is centered.
    */
   public static short[] panelRect = new short[10];
   private Image panelImage;
   private int panelImageWidth, panelImageHeight;

   /**
    * needsClear asks drawFrame to blank the area before drawing; needsRedraw asks it to redraw the
    * panel and makes paint redraw the footer. paint and drawFrame reset them once done.
    */
   public boolean needsClear = true;
   public boolean needsRedraw = true;
   public boolean showSelector = true;
   /**
    * Softkey references last passed to drawFooter, so paint redraws the footer only when they
    * change or a full redraw is pending.
    */
   public int lastIconIndex = -1;
   public int lastIconFlag = -1;
   /**
    * The menu takes input only while both are true. sendCommand clears both; handleCommand sets
    * pendingAction when updateAnimation on 0x190 returns false, and then sets menuOpen.
    */
   public boolean menuOpen;
   private boolean pendingAction;

   private Sprite[] bcgSprites;
   /**
    * Wrapped text of the current text page, built once per page type in update and drawn by paint;
    * cleared when a type 0, 17 or 23 row is handled.
    */
   private String message;
   private int lastTextWidth = 0;

   /**
    * Cleared when a move starts and set again by processPending, so only one cursor move is in
    * flight at a time.
    */
   public boolean canMove = true;
   /**
    * Page type whose text is already built in message; -1 makes the next frame rebuild it. A back
    * input resets it.
    */
   public int lastCaseType = -1;
   public int lastPanel = -1;

   public int commandId, commandArg;
   /**
    * Set by handleCommand for command 16 with arg 3. The next update starts the selected level and
    * switches screenState to 2, and paint meanwhile draws text 95 instead of the menu.
    */
   public static boolean returnToTitle = false;
   /**
    * Bounds of frame 0x90, loaded lazily once and used to shrink the panel while the segment
    * starting at node 44 is shown.
    */
   public static int[] overlayRect = null;
   public static boolean busy = false;
   private int[] lastBounds = new int[4];
   /**
    * Move or hint requested through requestAction: 21 goes to the previous row, 20 to the next, 17
    * and 31 only set the hint; -1 means nothing pending.
    */
   private int pendingKind;
   /**
    * True while no hint animation is running; requestAction clears it, and processPending sets it
    * again once updateAnimation on 0x191 returns false.
    */
   private static boolean awaitingResponse = false;
   /**
    * hintRect holds the frame rectangle of animation 0x191 where the selector is drawn, statusRect
    * holds its slot bounds, whose height centers the selector on a row, and itemRect holds the
    * last drawn selector so it can be erased.
    */
   private short[] hintRect = new short[5];
   private int[] statusRect = new int[4];
   private int[] itemRect = new int[4];
   /**
    * Pixel height of the text last produced by wrapText; the page layout in update and paint reads
    * it right after wrapping.
    */
   public static int textHeight;

   /**
    * Storing into the static field makes this instance's game the one used by every static helper.
    */
   public MenuScreen( PuzzleGame game )
   {
      this.game = game;
   }

   /**
    * Decodes the node table on the first call and, on every call, resets the menu to closed, with
    * the cursor at the first selectable row, and measures the softkey widths.
    */
   public void loadScript(int id)
   {
      // The table is parsed only while nodeFlags is null. Later calls keep the already modified
      // flags, so unlock and visibility changes persist and id is not used.
      if (nodeFlags == null)
      { 
        byte[] data = game.loadBytes(id);
        // Four big-endian bytes make one node and trailing bytes beyond a multiple of four are
        // dropped. Bytes 04 80 1D 0C give 0x04801D0C: type 1, the segment start bit 0x800000,
        // target 29 and string 12.
        int count = data.length >> 2;
        nodeFlags = new int[count];
        for (int i=count-1; i>=0; --i) 
        {
            int p = i<<2;
            nodeFlags[i] = ((data[p]&0xff)<<24) + ((data[p+1]&0xff)<<16) + ((data[p+2]&0xff)<<8) + (data[p+3]&0xff);
        }
        // Rows are hidden by string id, so every node whose low byte matches becomes invisible and
        // unselectable; rows with id 97 are hidden only when no more-games URL is set.
        setNodeFlags(100, false, false);
        setNodeFlags(101, false, false);
        setNodeFlags(55, false, false);
        if (PuzzleGame.moreGamesUrl == null) 
            setNodeFlags(97, false, false);
        game.getFrameBounds(game.uiSheet, 0x1c04, 0x43, 0, menuRect);
        setNodeFlags(104, false, false);
      }
      // Frame 8 of 0x190 plays before handleCommand opens the menu, because menuOpen and
      // pendingAction both start false here.
      game.setAnimation(0x190, 0x1C04, 8);
      int[] rc = new int[4];
      menuOpen = false;
      pendingAction = false;
      // With no hint animation pending, processPending does nothing until requestAction is called.
      awaitingResponse = true;
      commandId = -1;
      cursor = 0;

      lastCaseType = -1; 
      lastPanel = -1; 

      game.resetScroll();
      needsClear = true;
      needsRedraw = true;

      lastIconIndex = -1; 
      lastIconFlag = -1;
      // Node 0 may be a heading without the selectable bit, in which case the cursor starts on
      // node 1.
      if ((nodeFlags[cursor] & 0x2000000)==0) cursor++;
      // The hint frame depends on the neighbours: 31 when neither neighbour is selectable, 17 when
      // the cursor is not a segment start and the row above is selectable or absent, and 19
      // otherwise.
      if (cursor-1 >= 0 && (nodeFlags[cursor-1]&0x2000000)==0 && cursor+1<nodeFlags.length && (nodeFlags[cursor+1]&0x2000000)==0)
          game.setAnimation(0x191, 0x1C04, 31);
      else
      if ((nodeFlags[cursor]&0x800000)==0 && (cursor-1<0 || (nodeFlags[cursor-1]&0x2000000)!=0)) 
          game.setAnimation(0x191, 0x1C04, 17);
      else                                                       
          game.setAnimation(0x191, 0x1C04, 19);
      game.getFrameRect(hintRect, 0x191, 0);
      game.getSlotBounds(game.uiSheet, 0x191, 0, 0, 0, statusRect );

      // Each button animation is set to a frame and measured, and the bounds width rc[2] is stored
      // in PuzzleGame for the softkey layout.
      game.setAnimation( 0x92, 0x1C02, 1 );
      game.getSlotBounds(game.buttonSprites,0x92,0x0,0x140,0,rc);
      PuzzleGame.softkeyStartX = rc[2];
      game.setAnimation( 0x93, 0x1C02, 0 );
      game.getSlotBounds(game.buttonSprites,0x93,0x0,0x140,0,rc);
      PuzzleGame.softkeyPad = rc[2];
      game.setAnimation( 0x94, 0x1C02, 2 );
      game.getSlotBounds(game.buttonSprites,0x94,0x0,0x140,0,rc);
      PuzzleGame.softkeyStep = rc[2];

      focusCommand = 0;
      pendingKind = 0;
      // Only the full-screen menu draws the background, so a dialog never loads these sprites.
      if( !inDialog ) bcgSprites = game.loadSpriteSet(0x4c00);

      // Loaded once; its width and height are cached so drawFrame and drawSelector can clip the
      // copy to the smaller of panel and image.
      if (panelImage == null) 
      { 
         panelImage = game.loadImage( 0x4C03 ); 
         panelImageWidth = panelImage.getWidth(); 
         panelImageHeight = panelImage.getHeight(); 
      }
   }

   /**
    * Moves the cursor to node 0, or to node 1 when node 0 is not selectable, without starting any
    * animation.
    */
   public static void moveToFirst()
   {
      cursor = 0;
      if ((nodeFlags[cursor] & 0x2000000) == 0) 
          cursor = 1;
   }

   /**
    * Jumps straight to node 29 and plays frame 10 of the menu animation; the menu opens once
    * handleCommand sees that frame end.
    */
   public static void gotoPauseMenu(){ cursor = 29; game.setAnimation(0x190, 0x1C04, 10); }

   public static void gotoLanguageList()
   {
      cursor = 50;
   }

   /**
    * Searches forward from start for a node with a bit of mask and stops at the segment end marker
    * 0x400000. The mask is tested before the end bit, so an end node carrying the mask can be
    * returned. With start 10, node 11 unmarked and node 12 marked, the result is 12; if 12 were an
    * unmarked end node, the result would be 10. start itself is returned when it is an end node or
    * nothing matches.
    */
   public static int findNextWithMask( int start, int mask )
   {
      int segStart = start;
      while( start < nodeFlags.length && (nodeFlags[start]&0x400000)==0)
      {
            start++;
            if( ( nodeFlags[start] & mask ) != 0 ) return start;
            if( ( nodeFlags[start] & 0x400000 ) != 0 ) return segStart;
      }
      return segStart;
   }
   
   /**
    * Searches backward from start for the nearest node with a bit of mask, stopping at the segment
    * start marker 0x800000. From start 5 with node 4 marked, the result is 4. If node 4 is an
    * unmarked segment start, the loop returns the initial 5. start is returned when nothing
    * matches.
    */
   public static int findPrevWithMask( int start, int mask )
   {
      int segStart = start;
      do
      {
            if( ( nodeFlags[start] & 0x800000 ) == 0 ) 
            {
                start--;
                if( ( nodeFlags[start] & mask ) != 0 ) segStart = start;
            }
            if( ( nodeFlags[start] & 0x800000 ) != 0 && ( nodeFlags[start] & mask ) == 0 ) return segStart;
      }
      while( ( nodeFlags[start] & mask ) == 0 );
      return segStart;
   }

   /**
    * Runs one frame of menu logic: first the pending level start, then the move animation, then
    * either the command animation or input handling for the row under the cursor.
    */
   public void update( int dt )
   {
         if (returnToTitle)
         {
             // The level is one-based here: group 1, row 2 gives 1*5 + 2 + 1 = 8.
             pendingReturn = false; 
             PuzzleGame.level = selectedGroup * 5 + selectedLevel + 1; 
             if (restoreProgress) { PuzzleGame.level = PuzzleGame.unlockedLevels; restoreProgress=false;}
             PuzzleGame.levelActive = false; 
             PuzzleGame.loadProgress=0; 
             PuzzleGame.screenState = 2; 
             needsClear = true; 
             needsRedraw = true; 
             returnToTitle = false;
             return;
         }

        // Runs first so that a finished move has settled the cursor before input is read this
        // frame.
        processPending( dt );
        // While the menu is closed, only the command animation advances and no input is taken.
        if( !menuOpen ) 
        { 
            handleCommand( dt ); 
            return; 
        }

        // Keeps last frame's menu bounds before any handling changes them.
        prevBounds[0] = menuBounds[0];
        prevBounds[1] = menuBounds[1];
        prevBounds[2] = menuBounds[2];
        prevBounds[3] = menuBounds[3];
        
        // Input is read only while no cursor move is in flight and the menu is open and idle.
        if( canMove && pendingAction )
        {
            int last = cursor;
            int type = nodeFlags[cursor];
            int tag = ( type >> 26 );
            // arg, bits 8-15 of the node word, is the target node for navigation. A zero inside a
            // dialog, unless the level failed, is redirected to node 29.
            int arg = ( type >> 8 ) & 0xff;
            if( arg == 0 && inDialog && !PuzzleGame.levelFailed ) arg = 29;
            // opt 1 takes the back path, 2 and 3 confirm, 4 moves to the previous row and 8 to the
            // next; softkey inputs are ignored while their key is hidden.
            int opt = PuzzleGame.actionInput;
            if( ( opt == 1 ) && !game.rightSoftkeyVisible ) opt = 0;
            if( ( opt == 2 ) && !game.leftSoftkeyVisible ) opt = 0;

            switch( tag )
            {
                case 0:
                case 17:
                case 23:
                    message = null;
                    if( opt == 2 || opt == 3 )
                    {
                        // Target 37 is the group list. With only one level unlocked the list is
                        // skipped and the first level starts directly, through its intro text when
                        // text 0xa6 is not empty.
                        if( arg == 37 )
                        {
                            if( PuzzleGame.unlockedLevels == 1 )
                            {
                                if( !game.getText(0xa6).equals("") ) { targetCursor = 62; updateCursor(); sendCommand( 14, 3 );}
                                else sendCommand( 16, 3 );
                                return;
                            }
                            // Group row i becomes selectable once unlockedLevels reaches 5i+1:
                            // with 7 unlocked, groups 0 and 1 open and group 2, which needs 11,
                            // stays locked.
                            for( int i=0; i<6; i++) 
                            {
                                if( PuzzleGame.unlockedLevels >= (5*i)+1) nodeFlags[37+i] |= 0x2000000;
                                else nodeFlags[37+i] &= 0xfdffffff;
                            }
                        }
                        if(tag == 23)
                        {
                            restoreProgress = false;
                            // Group rows carry string ids from 14, so id 16 selects group 2.
                            selectedGroup = ( type & 0xff ) - 14;

                            // Level row i of the group becomes selectable while unlockedLevels
                            // exceeds 5*group + i: group 1 with 7 unlocked opens rows 0 and 1,
                            // since 7 > 5 and 7 > 6 but not 7 > 7.
                            int numLevels = 0;
                            for( int i = 0; i < 5; i++ )
                                if( PuzzleGame.unlockedLevels > ( 5 * selectedGroup + i ) ) 
                                {
                                    nodeFlags[44 + i] |= 0x2000000;
                                    ++numLevels;
                                }
                                else nodeFlags[44 + i] &= 0xfdffffff;
                             // A group with a single open row gets the same single-row hint as
                             // loadScript.
                             if(numLevels == 1)
                             {
                                game.setAnimation( 0x191, 0x1C04, 31  );
                                game.getFrameRect( hintRect, 0x191, 0 );
                             }
                        }
                        if( arg == 13 ) ++arg;
                        targetCursor = arg;
                        updateCursor();
                        // Plain navigation: handleCommand later picks the hint for the new cursor
                        // and resets the scroll.
                        sendCommand( 14, -1 );
                    }
                break;
                case 1:
                    if( opt == 2 || opt == 3 ) needsRedraw = true;
                break;
                case 3:
                    if( opt == 2 || opt == 3 )
                    {
                        // Level rows carry string ids 21 to 25, and the level set here is
                        // zero-based: group 1 with id 23 gives 7, started later as 8.
                        selectedLevel = ( type & 0xff ) - 21;
                        PuzzleGame.level = ( selectedGroup * 5 ) + selectedLevel;
                        // The first row of a group goes through the group's intro page when that
                        // text exists. Command 14 with arg 3 only navigates, because handleCommand
                        // reads commandArg only for commands 15 and 16; confirming that page later
                        // sends 16 with arg 3.
                        if( ( type & 0xff ) == 21 && ! game.getText(0xa6+selectedGroup).equals("") )
                        {
                            targetCursor = arg;
                            updateCursor();
                            sendCommand( 14, 3 );
                        }
                        else sendCommand( 16, 3 );
                    }
                break;
                case 4:
                    if( ( type & 0xff ) == 31 )
                    {
                        // The scroll area is set up only once per visit, with a fixed content
                        // height of 90; iconDrawn is cleared again on back.
                        if( !iconDrawn )
                        {
                            int middle = 10;
                            game.beginScroll(middle*9, panelRect[3]-20, 93, 111, panelRect);
                            iconDrawn = true;
                            game.setFont( game.hudFont );
                        }
                        // A release within 300 of accumulated keyRepeat counts as a tap and
                        // scrolls one step; holding the key adds frameDelta each frame and scrolls
                        // two steps per frame once 300 is reached.
                        if( PuzzleGame.releaseInput == 4 )
                        {
                           if( PuzzleGame.keyRepeat < 300 )
                           { 
                               game.adjustScroll(true, 1); 
                               PuzzleGame.releaseInput = 0; 
                           }
                           PuzzleGame.keyRepeat = 0;
                        }
                        else if( PuzzleGame.releaseInput == 8 )
                        {
                           if( PuzzleGame.keyRepeat < 300 )
                           { 
                               game.adjustScroll(false, 1); 
                               PuzzleGame.releaseInput = 0; 
                           }
                           PuzzleGame.keyRepeat = 0;
                        }
                        else if( PuzzleGame.moveInput == 4 )
                        {
                           PuzzleGame.keyRepeat += game.frameDelta;
                           if( PuzzleGame.keyRepeat >= 300 ) game.adjustScroll(true, 2);
                        }
                        else if( PuzzleGame.moveInput == 8 )
                        {
                           PuzzleGame.keyRepeat += game.frameDelta;
                           if( PuzzleGame.keyRepeat >= 300 ) game.adjustScroll(false, 2);
                        }
                    }
                break;

                case 5:
                case 6:
                case 24:
                case 25:
                case 26:
                case 27:

                    // The page text is built and wrapped only on the first frame of a page type;
                    // later frames only handle scroll and confirm.
                    if ( lastCaseType != tag )
                    {
                        String mesText;
                        if      (tag == 5 ) 
                        {
                            // The version is read from the application property, with a fixed
                            // string when the property is absent.
                            if (PuzzleGame.midlet.getAppProperty("GAME_VERSION")!=null)
                            {
                                mesText = game.getText( 0x5e ) + 
                                          game.getText( 0x5c ) + 
                                          PuzzleGame.midlet.getAppProperty("GAME_VERSION") + " " ; 
                            }
                            else 
                            {
                                System.out.println("jad property not found");
                                mesText = game.getText( 0x5e ) + 
                                          game.getText( 0x5c ) + 
                                          "0.8.97" + " " ; 
                            }
                        }
                        else if (tag == 24 )   mesText = game.getText( 0xa6 + PuzzleGame.level / 5 );
                        else if (tag == 25 )   mesText = game.getText( 0x20 ) + "\n\n\n" + game.getText( 0x23 + PuzzleGame.level / 5 );
                        else if (tag == 26 ) 
                        {
                            StringBuffer sb = new StringBuffer();
                            sb.append( game.getText( 0x21 ) );
                            sb.append( "\n\n" );
                            // French (0x3800) uses a space before the colon.
                            if(languageTexts[languageIndex] == 0x3800) 
                                sb.append( game.getText( 0x22 ) + " : " );
                            else 
                                sb.append( game.getText( 0x22 ) + ": " );
                            sb.append( game.getText( 0x23 ) );

                            // Each group line shows its name and either its result text or XXXXX:
                            // with 11 levels unlocked, groups 0 and 1 show results, since they
                            // need 6 and 11, and group 2, which needs 16, does not.
                            for( int i=0; i<6; ++i )                                
                            {
                                sb.append( '\n' );
                                if(languageTexts[languageIndex] == 0x3800) 
                                    sb.append( game.getText( 0xE + i ) + " : " );
                                else 
                                    sb.append( game.getText( 0xE + i ) + ": " );
                                if( PuzzleGame.unlockedLevels >= ((i+1)*5)+1) 
                                    sb.append( game.getText( 0x24 + i ) );
                                else sb.append("XXXXX");
                            }
                            mesText = sb.toString();
                        }
                        else mesText = game.getText( type & 0xff );
                        // The scroll track width is fetched once and reused for every later page.
                        if( game.scrollTrackBounds[2]==0 )
                            game.getFrameBounds(game.uiSheet, 0x1c04, 0x5d, 0, game.scrollTrackBounds );
                        // The text is first wrapped to the full panel width; if it is taller than
                        // the visible area, it is wrapped again, narrower by the scroll track, and
                        // scrolling starts with its height.
                        message = wrapText( mesText, panelRect[2] - 16 );
                            if (textHeight > panelRect[3]-20)
                            {
                                message = wrapText( mesText, panelRect[2] - 16 - game.scrollTrackBounds[2] );
                                // On the page of segment 0x51, when the wrap split that hyphenated
                                // word after its hyphen, the break is moved in front of the word
                                // so it stays whole on the next line.
                                if( focusCommand == 0x51 )
                                {
                                   int index = message.indexOf("E-\nmail");
                                   if (index != -1)
                                   {
                                       int len = message.length();
                                       message = message.substring(0,index)+"\n"+message.substring(index,index+2)+message.substring(index+3,len);
                                   }
                                }
                                game.beginScroll(textHeight, panelRect[3]-20, 93, 111, panelRect );
                            }
                    }
                    else
                    {
                        // Scroll keys are checked before confirm in one chain, so a confirm on a
                        // text page is handled only on a frame with no scroll key active.
                        if( PuzzleGame.releaseInput == 4 )
                        {
                           if( PuzzleGame.keyRepeat < 300 )
                           { 
                               game.adjustScroll(true, 1); 
                               PuzzleGame.releaseInput = 0;
                           }
                           PuzzleGame.keyRepeat = 0;
                        }
                        else if( PuzzleGame.releaseInput == 8 )
                        {
                           if( PuzzleGame.keyRepeat < 300 )
                           { 
                               game.adjustScroll(false, 1); 
                               PuzzleGame.releaseInput = 0; 
                           }
                           PuzzleGame.keyRepeat = 0;
                        }

                        else if( PuzzleGame.moveInput == 4 )
                        {
                           PuzzleGame.keyRepeat += game.frameDelta;
                           if( PuzzleGame.keyRepeat >= 300 ) game.adjustScroll(true, 2);
                        }
                        else
                        if( PuzzleGame.moveInput == 8 )
                        {
                           PuzzleGame.keyRepeat += game.frameDelta;
                           if( PuzzleGame.keyRepeat >= 300 ) game.adjustScroll(false, 2);
                        }

                        else if (tag == 25 && (opt == 2 || opt == 3))
                        {
                            // From level 30 on, confirming returns to node 0 and sets
                            // restoreProgress so the game resumes at unlockedLevels; otherwise the
                            // row's target is used and the group is derived from level/5.
                            if( PuzzleGame.level >= 30 ) { targetCursor = 0; restoreProgress = true; }
                            else targetCursor = arg;
                            selectedLevel = 0;
                            selectedGroup = PuzzleGame.level / 5;
                            updateCursor();
                            // Without the first intro text the level starts directly unless the
                            // target is node 0; otherwise the menu only navigates.
                            if( game.getText( 0xa6 ).equals("") && targetCursor != 0)
                                sendCommand( 16, 3 );
                            else sendCommand( 14, -1 );
                        }
                        else if (tag == 24  && (opt == 2 || opt == 3))
                        {
                           selectedLevel = 0;
                           selectedGroup = PuzzleGame.level / 5;
                           sendCommand( 16, 3 );
                        }
                    }

                    // Recording the tag stops the page from being rebuilt on later frames.
                    lastCaseType = tag;
                break;
               case 11:
               case 13:
                  // Arg 11 makes handleCommand leave the menu and restore the saved screen.
                  if( opt == 2 || opt == 3 ) { sendCommand( 16, 0xb ); PuzzleGame.resumedFromDialog = false; }
               break;         
                case 12:
                    if( opt == 2 || opt == 3 )
                    {
                        targetCursor = arg;
                        updateCursor();
                        sendCommand( 14, -1 );
                    }
                break;
                case 14:
                    // Type 14 rows act according to which segment is shown, each segment being
                    // identified by its first visible row.
                    if( focusCommand == 0x3D || focusCommand==0x23 )
                    {
                        if( opt == 2 || opt == 3 ) sendCommand( 16, 0x16 );
                    }
                    else
                    if( focusCommand == 0x53 ) 
                    {
                        if( opt == 2 || opt == 3 )
                        {
                            // With no language chosen the language list at node 50 is shown first.
                            if( languageIndex == -1 )
                            { 
                                targetCursor = 50;
                            }
                            else
                            {
                                PuzzleGame.loadStep = 16;
                            }
                            updateCursor();
                            sendCommand( 14, -1 );
                        }
                    }
                    else if( focusCommand == 0x42 )
                    {                
                        if( opt == 2 || opt == 3 ) 
                        {
                            PuzzleGame.resumedFromDialog = false;
                            sendCommand( 16, 0xc );
                        }
                    }
                    else if( focusCommand == 0x55 )
                    {
                        if( opt == 2 || opt == 3 ) sendCommand( 16, 0x1c );
                    }
                    else
                    if( focusCommand == 0x1b && ( opt == 2 || opt == 3 ) )
                    { 
                        sendCommand( 16, 0xdeadb00b );
                    }
                break;
                case 16:
                    if( opt == 2 || opt == 3 )
                    {
                        needsRedraw = true;
                        // Wraps from the sixth language back to the first.
                        languageIndex++;
                        if( languageIndex >= 6 ) languageIndex = 0;
                        // The new language is saved before its text table is loaded.
                        game.saveProgressRecord();
                        game.loadTexts(languageTexts[languageIndex] );
                    }
                break;
                case 18:
                    if( opt == 2 || opt == 3 )
                    {
                        // Language rows have low bytes 6..11, which map onto the six languageTexts
                        // entries. Another value would index outside the array.
                        languageIndex = ( type & 0xff ) - 6;
                        game.saveProgressRecord();
                        game.loadTexts(languageTexts[languageIndex]);
                        // The cursor is reset, and the marker arg makes handleCommand rerun
                        // loadScript to reset hints and softkey sizes for the new texts.
                        moveToFirst();
                        updateCursor();
                        sendCommand( 16, 0xdeadbeaf );
                    }
                break;
                default:
                break;
            }

            // Back: the page and scroll state is dropped first, then the destination is chosen by
            // the segment's first row.
            if( opt == 1 )
            {
                lastCaseType = -1;
                iconDrawn = false;
                game.resetScroll();
                
                if (focusCommand == 0x1)
                {
                    targetCursor = 27;
                    updateCursor();
                    sendCommand( 14, -1) ;
                }
                else
                if (focusCommand == 0x40 || focusCommand == 0x3e)
                {
                    if (PuzzleGame.level == 1)   
                    { 
                        targetCursor = 0; 
                        updateCursor(); 
                        sendCommand(14, -1);
                    }
                    else
                    { 
                        targetCursor = 44;
                        updateCursor(); 
                        // Node 44 is the first level row. The high marker tells handleCommand to
                        // recompute which rows are unlocked.
                        sendCommand(14, 0x77770000 + focusCommand );
                    } 
                }
                else
                if( focusCommand == 0x1b )
                {
                    // Returns to the segment remembered by the branch below, or else to the row's
                    // own target.
                    if( savedCommand != -1)
                    { 
                        targetCursor = savedCommand; 
                        updateCursor();
                        sendCommand( 14, -1) ;
                        savedCommand = -1;
                    }
                    else
                    {
                    targetCursor = arg;
                    updateCursor();
                    sendCommand( 14, -1) ;
                    }
                }
                else
                if( focusCommand == 0x53 || focusCommand==0x32 )
                {
                    // Remembers the segment so that the next back from the segment starting at
                    // 0x1b comes back to it.
                    savedCommand = focusCommand;
                    targetCursor = 27; 
                    updateCursor(); 
                    sendCommand( 14, -1);
                }
                else
                if( focusCommand == 0x25 )
                {
                        targetCursor = 0;
                        updateCursor();
                        sendCommand( 14, -1) ;
                }
                else if( focusCommand == 0x2C )
                {
                        targetCursor = 0x25;
                        updateCursor();
                        sendCommand( 14, -1) ;
                }
                else
                if( focusCommand != 0 && focusCommand != 29 && ( ( type & 0xff ) != 28 || !skipNav ) )
                {
                    if( focusCommand== 0x23 ) inDialog = false;
                    else
                    if( focusCommand == 0xd || focusCommand== 0x3d || focusCommand == 0x12 || focusCommand == 0x42)
                    {
                        // Back from these segments goes to node 29 when the saved screen is 3 or
                        // 4, or when screenState is 1 inside a dialog or after resuming from one;
                        // otherwise it goes to node 0.
                        if( PuzzleGame.savedScreen == 3 || PuzzleGame.savedScreen == 4 || (PuzzleGame.screenState == 1 && (inDialog||PuzzleGame.resumedFromDialog)) )
                                arg = 29;
                        else arg = 0;
                    }
                    targetCursor = arg;
                    updateCursor();
                    arg = -1;
                    // Arg 0x23 makes handleCommand use hint 19 instead of working it out from the
                    // neighbours.
                    if( focusCommand == 0x23 ) arg = 0x23;
                    sendCommand( 14, arg );
                }
                else 
                {
                    // Closes the menu and restores the previous screen through arg 11.
                    sendCommand( 16, 0xb );
                    skipNav = false;
                }
            }
            else
            if( opt == 4 )
            {
                // The move is refused on a segment start row, under a type 14 row, or when no
                // selectable row lies above; otherwise it is deferred to processPending through
                // requestAction.
                targetCursor = findPrevWithMask( last, 0x2000000 );
                int prev = cursor-1 < 0 ? -1 : nodeFlags[cursor-1]>>26;
                if( (type & 0x800000) == 0 && prev != 14 && targetCursor != last )   
                {
                    canMove = false;
                    requestAction( 21 );
                    showSelector = true;
                }
                else targetCursor = last;
            }
            else 
            if( opt == 8 )  
            {
                // Moving down is refused when the next selectable row is a text (14) or title (4)
                // row, or when there is none.
                targetCursor = findNextWithMask( last, 0x2000000 );
                int next = nodeFlags[targetCursor]>>26;
                if( next != 14 && next != 4 && targetCursor != last ) 
                {
                    canMove = false;
                    requestAction( 20 );
                    showSelector = true;
                }
                else targetCursor = last;
            }
        }
    }

   /**
    * Sets or clears the visible bit 0x1000000 and the selectable bit 0x2000000 on every node whose
    * low byte equals id, so one call can change several rows that share a string id.
    */
   public void setNodeFlags( int id, boolean visible, boolean selectable )
   {
      int length = nodeFlags.length;
      for( int i = 0; i < length; i++ )
      {
         if( ( nodeFlags[i] & 0xff ) == id )
         {
            if( visible ) nodeFlags[i] |= 0x1000000;
            else nodeFlags[i] &= 0xfeffffff;
            if( selectable ) nodeFlags[i] |= 0x2000000;
            else nodeFlags[i] &= 0xfdffffff;
         }
      }
   }

   /**
    * Draws the menu in two passes over the visible rows of the current segment: the first places
    * the selector, the second draws the row text. Each pass starts from the same centered textY.
    */
   public void paint( Graphics g )
   {
      // Level rows 44 to 49 refresh the panel rectangle every frame, because handleCommand shrinks
      // its height while that list is shown.
      if( cursor >= 44 && cursor < 50 ) 
         game.getFrameRect( panelRect, 0x190, 0 );
      if( menuBounds==null ) menuBounds = new int[4];
      if( lastBounds==null ) lastBounds = new int[4];
      if( panelRect==null ) panelRect = new short[10];
      if( !returnToTitle )
      {
           scrollX = 0;
           g.translate( scrollX, scrollY );

           int c = cursor;
           int above = 0, hiddenAbove = 0;

           // visible rows and hidden plain rows above the cursor in this segment
           while( c==1 || (c>1 && (nodeFlags[c] & 0x800000)==0) ) 
           { 
               // Counts back to the segment start: visible rows go to above, hidden rows of type 0
               // or 23 to hiddenAbove. From node 1 the loop always steps to node 0.
               if( (nodeFlags[--c] & 0x1000000) != 0 ) ++above;
               else
                   if( nodeFlags[c]>>26==0 || nodeFlags[c]>>26==23 )  ++hiddenAbove;
           }

           int hiddenBelow = 0;
           // Counts hidden rows of type 0 or 23 from the cursor to the segment end marker.
           for( c = cursor; c < nodeFlags.length && ( nodeFlags[c] & 0x400000)==0; c++ )
           {
                 if( (nodeFlags[c] & 0x1000000) == 0 && (nodeFlags[c]>>26==0 || nodeFlags[c]>>26==23) ) ++hiddenBelow;
           }

           lineHeight = game.getLineHeight();
           int LINE_HEIGHT = lineHeight + 2;
           int areaVisible = (panelRect[3]-20);
           int totalLines = 0;
           int overflowLine = 0;

           // Walking back over as many visible rows as lie above the cursor lands on the segment's
           // first visible row.
           int min = cursor;
           for( int i=0; i<above; i++ ) 
               min = findPrevWithMask(min, 0x1000000 );
           c = min;
           int lastVisible = min;

           boolean cursorAtOverflow = false;
           while( true ) 
           {
               if( (nodeFlags[c]&0x1000000) != 0 && nodeFlags[c]>>26 != 4 && nodeFlags[c]>>26!=14 ) 
               { 
                   ++totalLines;
                   if( totalLines * LINE_HEIGHT > areaVisible+20 && overflowLine==0 ) overflowLine = totalLines - 1; 
               }

               if( (nodeFlags[c]&0x1000000) != 0 ) lastVisible = c;
               if( (nodeFlags[c] & 0x400000) != 0 )
               {
                    if( overflowLine - 1==cursor-(focusCommand+hiddenAbove+hiddenBelow) && overflowLine != 0 ) cursorAtOverflow = true;
                    break;
               }
               ++c;
           }

           // With a line step of 14 and two rows above the cursor, the height is 14*3 + 10 = 52.
           final int heightLinesCount = LINE_HEIGHT*(above+1) + 10;
           final int heightPanelVisible = panelRect[3] - 20;

           // When the rows may not fit, the whole screen is repainted with needsRedraw forced on,
           // and the caller's flag is restored afterwards.
           if( panelRect[3] > 0 && heightPanelVisible > 0 && menuOpen && (heightLinesCount > heightPanelVisible || contentHeight > heightPanelVisible || cursorAtOverflow) )
           {
              final boolean savedRedraw = needsRedraw;
              needsRedraw = true;
              g.translate( -scrollX, -scrollY );
              g.setClip( 0, game.statusBarHeight, 240, 320-game.statusBarHeight );
              g.setColor(0);
              g.fillRect( 0, 0, scrollX, 320 );
              g.fillRect( 240-scrollX, game.statusBarHeight, scrollX, 320-game.statusBarHeight );
              if( !inDialog ) drawBackground(g);              
              game.drawFooter( g, lastIconIndex, lastIconFlag );
              g.translate( scrollX, scrollY );
              drawFrame( g );
              needsRedraw = savedRedraw;
           }

           contentHeight = heightLinesCount; 
           // Later code in paint, update and handleCommand reads this value to know which segment
           // is on screen.
           focusCommand = min;
           int first = min;

           int yy = 0;
           totalWidth = 0;
           // Measures the first title row at or after the segment start; string 0x0c is replaced
           // by the name of the current group, level/5.
           c = min;
           do
           {
               if( nodeFlags[c]>>26 == 4 )
               {
                    final int stringId = nodeFlags[c] & 0xff;
                    String str;
                    if (stringId==0x0c) str = game.getText( 0xE + PuzzleGame.level/5);
                    else str = game.getText( stringId );
                    lastTextWidth = game.stringWidth( str );
               }
               ++c;
           } while( c<nodeFlags.length && nodeFlags[c-1]>>26!=4 );

           drawFrame( g );
           int leftRef = -1, rightRef = -1;
           // leftRef and rightRef pick the softkey icons, -1 meaning none. Text page segments show
           // only the left key, and segment 64 hides the left key from level 31 on.
           if( menuOpen ) 
           {
               switch( first )
               {
                    case 11:
                    case 16:
                    case 67:
                    case 69:
                    case 71:
                    case 73:
                    case 75:
                    case 77:
                    case 79:
                    case 81:
                    case 87:
                        leftRef = 0;
                    break;
                    case 64:
                        if( PuzzleGame.level < 31 )
                        {
                            rightRef = 1;
                            leftRef = 0;
                            break;
                        }
                        rightRef = 1;
                    break;
                    case 85:
                        rightRef = 1;
                        leftRef = 0;
                    break;
                    default:
                        rightRef = 1;
                        leftRef = 0;
                    break;
               }
           }

           // The footer is drawn in screen coordinates with a full-screen clip, then the
           // translation and clip are restored.
           if( lastIconIndex != leftRef || lastIconFlag != rightRef || needsRedraw  ) 
           {
               g.translate( -scrollX, -scrollY );
               game.saveClip(g);
               g.setClip(0,0,240,320);
               game.drawFooter( g, leftRef, rightRef );
               game.restoreClip(g);
               g.translate( scrollX, scrollY );
           }
           lastIconIndex = leftRef;
           lastIconFlag = rightRef;
           // A closed menu shows only the frame and footer.
           if( !menuOpen ) return;

           totalWidth = 240<totalWidth ? 240 : totalWidth;

           textTop = yy*LINE_HEIGHT+1;
           // Rows are centered vertically in the panel: a height of 100 with 3 lines of 14 gives
           // (100-42)>>1 = 29 below the panel top, nudged to 30. When lines overflow, the offset
           // comes from overflowLine instead.
           if( overflowLine * LINE_HEIGHT > areaVisible )
               textY = ((areaVisible+20-overflowLine*LINE_HEIGHT)>>1) + panelRect[1];
           else
           {
               textY = ((panelRect[3]-totalLines*LINE_HEIGHT)>>1) + panelRect[1];
               if (textY >= panelRect[1]+1) textY++;
           }
           g.setColor( 0, 0, 255 );

           int o = first;
           int target = targetCursor;

           // skip rows that would fall below the visible area
           if( targetCursor >= cursor )
           {
                for( ; (target-first-(hiddenAbove+hiddenBelow))*LINE_HEIGHT+(textY-panelRect[1]) >= areaVisible; target-- ) o++;
           }
           else
           {
                for( int x = cursor; (x-first-(hiddenAbove+hiddenBelow))*LINE_HEIGHT+(textY-panelRect[1]) >= areaVisible; x-- ) o++;
           }
           g.setClip( 0, 0, 240, 320 );
           int firstDrawn = o;
           // Text page segments draw the wrapped message, moved up by the scroll position and
           // clipped to the panel less the scroll thumb.
           switch( first )
           {
                case 11:
                case 16:
                case 62:
                case 64:
                case 67:
                case 69:
                case 71:
                case 73:
                case 75:
                case 77:
                case 79:
                case 81:
                case 87:
                        if( message != null  ) 
                        { 
                           game.saveClip(g);
                           g.setClip( panelRect[0]+8, panelRect[1]+10, panelRect[2]-8-4-game.scrollThumbBounds[2], panelRect[3]-20 );
                           // Lines are centered only in the segment starting at node 0xb; the
                           // others are left-aligned.
                           if (focusCommand != 0xb)
                                drawWrappedText( g, message, 2, panelRect[0]+8, panelRect[1]-game.scrollPosition+10, (panelRect[2]-16)-game.scrollThumbBounds[2], game.textFont, false );
                           else
                                drawWrappedText( g, message, 2, panelRect[0]+8, panelRect[1]-game.scrollPosition+10, (panelRect[2]-16)-game.scrollThumbBounds[2], game.textFont, true );
                           game.restoreClip(g);
                           // The clip is widened to the full height, in translated coordinates, so
                           // the scrollbar can be drawn beside the text.
                           g.translate(0, -scrollY);
                           g.setClip(g.getClipX(), 0, g.getClipWidth(),320);
                           g.translate(0, scrollY);
                           game.drawScrollBar(g);                      
                           game.restoreClip(g);
                        }
                break;
                case 27:
                    if( message != null  )
                    {
                        // Centers the page vertically: a panel height of 120 and textHeight 40
                        // give (100>>1)-(40>>1) = 30 below the panel top.
                        int adjustAux = ((panelRect[3]-20)>>1)-(textHeight>>1);
                        g.setClip( panelRect[0]+8, panelRect[1]+adjustAux, panelRect[2]-16, panelRect[3] );
                        drawWrappedText( g, message, 2, panelRect[0]+8, panelRect[1]+adjustAux, (panelRect[2]-16), game.textFont, true );
                    }
                break;
                default:
                break;
           }

           boolean doWrite;
           do
           {
              int type = nodeFlags[o];
              int kind = type >> 26;
              if( (type & 0x1000000)!=0 )
              {
                  // The selector is drawn only on the cursor row, and only when that row is
                  // selectable and showSelector is set.
                  if( totalLines > 0 && o == cursor && (nodeFlags[cursor]&0x2000000)!=0 && showSelector )
                  {
                      g.setClip( 0, -scrollY, 240, 320 );
                      drawSelector( g, textY );
                  }
                  textY += LINE_HEIGHT;
              }
              // Steps through visible rows up to the last one, using the same order as the text
              // pass.
              doWrite = o < lastVisible;
              if( doWrite ) o = findNextWithMask( o, 0x1000000 );
           }
           while( doWrite );

           // textY is reset by the same formula so the text lines up with the selector drawn in
           // the first pass.
           int drawnCount = 0;
           int row = firstDrawn;
           if( overflowLine * LINE_HEIGHT > areaVisible ) 
               textY = ((areaVisible+20-overflowLine*LINE_HEIGHT)>>1) + panelRect[1];
           else
           {
               textY = ((panelRect[3]-totalLines*LINE_HEIGHT)>>1) + panelRect[1];
               if (textY >= panelRect[1]+1) textY++;
           }

           boolean more;
           do
           {
                final int type = nodeFlags[row];
                final int kind = type>>26;
                // A visible row is drawn while it starts above the panel bottom plus 10; title
                // rows are always drawn.
                if( ((type&0x1000000)!=0) && textY < panelRect[1]+areaVisible+10 || kind==4)
                { 
                    int minId = type & 0xff; 
                    String str = game.getText( minId );
                    if( minId==0xc ) str = game.getText( 0xE + (PuzzleGame.level/5) );

                    switch( kind )
                    {
                        case 0:
                        case 3:
                        case 11:
                        case 12:
                        case 13:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 23:
                        {
                            int len = game.measureText(str.toCharArray(),0,str.length() );
                            // Centers the label in the menu bounds: a width of 200 at x 20 and a
                            // 60-pixel label give 100-30+20 = 90.
                            textX = (menuBounds[2]>>1)-(len>>1)+menuBounds[0];
                            game.saveClip(g);
                            g.setClip(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
                            // While scrolling, labels shift left by the track width so they do not
                            // meet the scrollbar.
                            if( game.scrollEnabled ) textX -= game.scrollTrackBounds[2];
                            game.drawText( g, str, textX, textY, 20 );
                            textY+=LINE_HEIGHT;
                            game.restoreClip(g);
                            // locked level/group rows get a lock icon
                            if( kind != 3 && kind != 23 || (type & 0x2000000) != 0 ) break;
                            int[] rc = new int[4];
                            game.getFrameBounds(game.uiSheet, 0x1C04, 134, 0, rc );
                            // The lock is centered on the label's left edge, at the y of the next
                            // line because textY has already moved on.
                            int lockX = textX - (rc[2]>>1);
                            int lockY = textY;
                            game.drawFrame( g, game.uiSheet, 0x1C04, 134, lockX, lockY, 0 );
                            break;
                        }
                        case 4:
                        {
                            game.setFont( game.hudFont );
                            // Titles are centered in the box given by panelRect entries 5 to 8,
                            // half a line above its middle, using anchor 17.
                            int cx = panelRect[5] + (panelRect[7]>>1);
                            int cy = panelRect[6] + (panelRect[8]>>1) - (LINE_HEIGHT>>1);
                            lastTextWidth = game.stringWidth( str );
                            g.setClip( cx-(lastTextWidth>>1), cy, lastTextWidth, LINE_HEIGHT );
                            game.drawText( g, str, cx, cy, 17 );
                            break;
                        }
                        case 14:
                        {
                            String wrapped = wrapText( str, panelRect[2]-16-game.scrollTrackBounds[2] );
                            int x = panelRect[0]+8;
                            // Text rows are wrapped to the panel less the scroll track and
                            // centered vertically in the visible area.
                            int y = panelRect[1]+10+((panelRect[3]-20)>>1)-(textHeight>>1);
                            int w = panelRect[2]-16;
                            int h = panelRect[3]-20;
                            game.saveClip(g);
                            // The segments starting at 35 and 61 clip 8 pixels wider on each side.
                            if( focusCommand != 35 && focusCommand != 61 )
                                g.setClip( x, y, w, h );
                            else
                                g.setClip( x-8, y, w+16, h );
                            textY += drawWrappedText( g, wrapped, 2, x, y, w, game.textFont, true );
                            game.restoreClip(g);
                            break;
                        }
                        case 16:
                        {
                            // Language rows take the string at the row's id offset by
                            // languageIndex, so those strings must be consecutive.
                            String label = game.getText( minId + languageIndex );
                            int width = game.measureText(label.toCharArray(),0,label.length() );
                            textX = (menuBounds[2]>>1)-(width>>1)+menuBounds[0];
                            game.drawText( g, label, textX, textY, 20 );
                            break;
                        }
                        default:
                        break;
                    }
                }
                more = row < lastVisible;
                if( more ) row = findNextWithMask( row, 0x1000000 );
           }
           while( more );

           // The translation added at the start is undone before returning.
           g.translate( -scrollX, -scrollY );
           needsRedraw = false;
           return;
      }
      // While a level start is pending, only text 95 is shown.
      game.drawMessage( g, game.getText( 95 ) );
   }

   /**
    * Closes the menu and stores the command. The command number also picks the frame of animation
    * 0x190, and handleCommand acts on the command once that animation ends: 16 with arg 3, for
    * example, plays frame 16 and then sets returnToTitle.
    */
   public void sendCommand( int command, int arg )
   {
      pendingAction = false;
      menuOpen = false;
      commandId = command;
      commandArg = arg;
      game.setAnimation( 0x190, 0x1C04, command );
   }

   /**
    * While the command animation runs, advances it and refreshes the panel geometry each frame.
    * When the animation has ended, acts on the stored command once and opens the menu; update
    * stops calling this method after that.
    */
   public void handleCommand( int dt )
   {
       if( pendingAction )
       {
           // The level list makes room for the best-time frame 0x90 below the panel by reducing
           // the panel height by that frame's height, less scrollY.
           if( focusCommand == 44 && !menuOpen )
           {
               if( overlayRect == null )
               {
                   overlayRect = new int[4];
                   game.getFrameBounds(game.uiSheet, 0x1C04, 0x90, 0, overlayRect );
               }
               panelRect[3] -= overlayRect[3] - scrollY;
           }
           menuOpen = true;
           message = "";
           PuzzleGame.footerDirty = true;
           // Commands 13 and 14 only navigate; commands 15 and 16 dispatch on commandArg.
           if( commandId != 16 && commandId != 15 )
           {
               if( commandId == 13 || commandId == 14 )
               {
                   // The high marker from a back input recomputes open groups and levels for the
                   // group of the current level, using the same rules as the confirm handling in
                   // update.
                   if( (commandArg & 0xFFFF0000) == 0x77770000 )
                   {
                       for( int i=0; i<6; i++) 
                       {
                           if( PuzzleGame.unlockedLevels >= ((5*i)+1) ) nodeFlags[37+i] |= 0x2000000;
                           else nodeFlags[37+i] &= 0xfdffffff;
                       }
                       int group = PuzzleGame.level / 5;
                       selectedGroup = group;
                       selectedLevel = 0;
                       int unl=0;
                       for( int i=0; i<5; ++i)
                       {
                           if( PuzzleGame.unlockedLevels > ( 5*group+i ) ) { nodeFlags[44+i] |= 0x2000000; unl++;}
                           else nodeFlags[44+i] &= 0xfdffffff;
                       }
                       if( unl==1 )
                       {
                           game.setAnimation( 0x191, 0x1C04, 31  );
                           game.getFrameRect( hintRect, 0x191, 0 );
                       }
                       needsClear = true;
                       needsRedraw = true;
                   }
                   else if( commandArg==0x23 )
                   {
                       game.setAnimation( 0x191, 0x1C04, 19 );
                       game.getFrameRect( hintRect, 0x191, 0 );
                       needsClear = true;
                       needsRedraw = true;
                   }
                   else
                   {
                       // Hint 31 when the cursor is a dead end with no selectable row below, or in
                       // segment 0x25 with an unselectable row below; hint 19 at a segment start
                       // or under an unselectable row; otherwise the hint is left as it was.
                       int next = findNextWithMask( cursor, 0x2000000 );
                       if( ( cursor+1<nodeFlags.length && (nodeFlags[cursor+1]&0x2000000)==0 && next==cursor) || 
                           (focusCommand==0x25 && cursor+1<nodeFlags.length && (nodeFlags[cursor+1]&0x2000000)==0) )
                       {
                           game.setAnimation( 0x191, 0x1C04, 31 );
                           game.getFrameRect( hintRect, 0x191, 0 );
                       }
                       else if( (nodeFlags[cursor] & 0x800000) != 0 || (cursor-1>=0 && (nodeFlags[cursor-1]&0x2000000) == 0 ) )
                       {
                           game.setAnimation( 0x191, 0x1C04, 19 );
                           game.getFrameRect( hintRect, 0x191, 0 );
                       }
                       game.resetScroll();
                   }
               }
           }
           else if( commandArg == 3 )
           {
               returnToTitle = true;
           }
           else if( commandArg == 11 )
           {
               game.leaveMenu();
               if( PuzzleGame.resumedFromDialog ) game.resetTyping();
               PuzzleGame.resumedFromDialog = false;
               pendingReturn = false;
               // Returns to the saved screen unless none was saved or it was screen 1, in which
               // case screen 2 is used; the saved screen is cleared either way.
               if( PuzzleGame.savedScreen != -1 && PuzzleGame.savedScreen != 1 )
               {
                   PuzzleGame.screenState = PuzzleGame.savedScreen;
                   PuzzleGame.savedScreen = -1;
               }
               else
               {
                   PuzzleGame.screenState = 2;
                   PuzzleGame.savedScreen = -1;
               }
               needsClear = true;
               needsRedraw = true;
           }
           else if( commandArg == 12 )
           {
               // Resets the game and reruns loadScript, which keeps the parsed table but reopens
               // the menu at the first row.
               inDialog = false;
               PuzzleGame.savedScreen = -1;
               game.resetGame();
               loadScript( -1 );
               needsClear = true;
               needsRedraw = true;
           }
           else if( commandArg == 0xdeadbeaf )
           {
               PuzzleGame.loadStep = 16;
               // As with reset, nodeFlags is non-null here, so 7174 is not loaded. The call only
               // resets cursor, hints and button widths after a language change.
               loadScript( 7174 );
               needsClear = true;
               needsRedraw = true;
           }
           else if( commandArg == 22 )
           {
               PuzzleGame.loadProgress = 0;
               PuzzleGame.levelActive = false;
               PuzzleGame.savedScreen = -1;
               PuzzleGame.screenState = 2;
               game.leaveMenu();
               needsClear = true;
               needsRedraw = true;
               PuzzleGame.resumedFromDialog = false;
           }
           else if( commandArg == 0xdeadb00b )
           {
               PuzzleGame.screenState = 9;
               needsClear = true;
               needsRedraw = true;
           }
           else if( commandArg == 28 )
           {
               game.platformRequest( PuzzleGame.midlet.getAppProperty("GET_MORE_GAMES_ADDRESS") );
               game.exitApp( 3 );
           }
           // Every handled command leaves targetCursor at 0.
           targetCursor = 0;
           return;
       }

       // pendingAction becomes true on the first frame where updateAnimation returns false; the
       // button animations advance alongside.
       pendingAction = !game.updateAnimation( 0x190, dt );
       game.updateAnimation( 0x92, dt );
       game.updateAnimation( 0x93, dt );
       // A frame without a rectangle leaves an all-zero panel so the drawing code skips it.
       if( game.getFrameRect( panelRect, 0x190, 0 ) < 1 ) panelRect = new short[10];

       // lastBounds keeps the previous bounds so drawFrame can erase side strips when the menu
       // narrows.
       lastBounds[0] = menuBounds[0];
       lastBounds[1] = menuBounds[1];
       lastBounds[2] = menuBounds[2];
       lastBounds[3] = menuBounds[3];

       game.getSlotBounds( game.uiSheet, 0x190, 0, 0, 0, menuBounds );

       needsRedraw = true;
       needsClear = true;
   }

   /**
    * Blanks the screen below the menu bounds down to the top of the footer sprite, then tiles that
    * sprite along the bottom edge every 27 pixels: 9 tiles, from 0 to 216.
    */
   public void drawBackground( Graphics g )
   {
      int x = 0;
      int y = menuBounds[1] + menuBounds[3] + scrollY;
      int width = 240;
      int[] rects = new int[4];
      game.getFrameBounds(bcgSprites, 0x1c03, 2, 0, rects);
      int height = 320 - rects[1] - y;
      if( height > 0 )
      {
          g.setColor(0);
          g.fillRect( x, y, width, height );
      }

      for( int i = 0; i < 240 ; i += 27 )
           game.drawFrame( g, bcgSprites, 0x1c03, 2, i, 320, 0);
   }

         /**
          * Clears and redraws the panel chrome, the heading above the panel and the best time of a
          * selected level row, honouring needsClear and needsRedraw.
          */
         public void drawFrame( Graphics g )
         {
               g.setColor(0);
               if( inDialog ) 
               {
                   if( needsClear ) 
                   {
                      g.setClip(menuBounds[0], menuBounds[1], menuBounds[2], menuBounds[3] );
                      g.fillRect( panelRect[0], panelRect[1], panelRect[2], panelRect[3] );
                   }
               }
               else 
               {
                   if( needsClear ) 
                   { 
                       g.fillRect( 0, -scrollY, 240, 320-scrollY );
                       PuzzleGame.footerDirty = true;
                   }
                   PuzzleGame.footerDirty = true;
               }
               if( needsClear && !inDialog )
               {
                       g.translate( -scrollX, -scrollY );
                       g.setClip(0, 0, 240, 320 );
                       g.setColor(0);
                       g.fillRect( 0, 0, scrollX, 320 );
                       g.fillRect( 240-scrollX, 0, scrollX, 320 );
                       drawBackground(g);
                       g.translate( scrollX, scrollY );
               }

            // When a dialog wider than viewWidth shrinks, both side strips of the old bounds are
            // filled with black: a view width of 176 gives strips (240-176)>>1 = 32 wide.
            if( inDialog && needsRedraw && ( menuBounds[2] > PuzzleGame.viewWidth
                    || lastBounds[2] > PuzzleGame.viewWidth ) && 
                   ( lastBounds[2] > menuBounds[2] || lastBounds[3] > menuBounds[3] ) )
            {
                final int l = (240-PuzzleGame.viewWidth)>>1;
                game.saveClip(g);
                    g.setClip( 0-scrollX, lastBounds[1], l, lastBounds[3] );
                    g.fillRect( 0-scrollX, lastBounds[1], l, lastBounds[3] );
                    g.setClip( 240-l-scrollX, lastBounds[1], l, lastBounds[3] );
                    g.fillRect( 240-l-scrollX, lastBounds[1], l, lastBounds[3] );
                game.restoreClip(g);                  
            }
                    if( needsRedraw )
                    {
                        game.drawSlot(g, game.uiSheet, 0x190, 0, 0, 0  );

                        g.setColor( 0 );
                        GameEngine.drawLine( g, panelRect[0], panelRect[1], panelRect[0]+panelRect[2], panelRect[1] );
                        // The panel image is copied clipped to the smaller of panel and image, one
                        // pixel below the top line.
                        final int w = panelRect[2] > panelImageWidth ? panelImageWidth : panelRect[2];
                        final int h = panelRect[3] > panelImageHeight ? panelImageHeight : panelRect[3];
                        if( w>0 && h>0 ) 
                        {
                            game.drawImageRegion( panelImage, 0, 0, w, h, g, panelRect[0], panelRect[1]+1);
                        }
                    }

            // The heading, text 0xB1, is centered at x 120, halfway between the top of the screen
            // and the panel, using anchor 33.
            if( menuOpen && !inDialog && needsRedraw )
            {
                game.setFont( game.hudFont );
                int x = 120;
                int y = (panelRect[1]-scrollY)>>1;
                g.translate( -scrollX, 0 );
                game.drawText( g, game.getText( 0xB1 ), x, y, 33 );
                g.translate( scrollX, 0 );
            }
            needsClear = false;
            // best time of the selected level below the panel
            if( menuOpen && (nodeFlags[cursor] & 0xff)>=0x15 && (nodeFlags[cursor] & 0xff) <= 0x19  )
            {
                int rc[] = new int[4];
                game.getFrameBounds(game.uiSheet, 0x1C04, 0x90, 0, rc );
                game.drawFrame( g, game.uiSheet, 0x1C04, 0x90, menuBounds[0], panelRect[1]+panelRect[3], 0 );
                // Level row ids 0x15 to 0x19 map to index group*5 + (id - 0x15), so group 2 with
                // id 0x17 reads entry 12; a stored 19999 draws no time.
                int n = selectedGroup*5+((nodeFlags[cursor] & 0xff)-0x15);
                if( n >= 0 && game.bestTimes[n]!=19999)
                {
                      String str = game.getText(0xad)+"    "+PuzzleGame.formatTime(game.bestTimes[n]);
                      int timeX = menuBounds[0]+rc[0] + (rc[2]>>1);
                      int timeY = panelRect[1]+panelRect[3]+rc[3] - (rc[3]>>1)-(game.getLineHeight()>>1);
                      game.drawText( g, str, timeX, timeY-rc[3], 17 );
                }
            }
         }
       
         /**
          * Jumps to targetCursor; if that row is hidden or unselectable, searches backward when
          * moving up, except toward node 0, and forward otherwise. From 40 to an unselectable 42,
          * the search runs forward from 42.
          */
         public void updateCursor()
         {
             if( cursor!=targetCursor)
             {
                 final boolean dir = targetCursor > cursor;
                 prevCursor = cursor;
                 cursor = targetCursor;
                 if( (nodeFlags[cursor] & 0x2000000)==0 || (nodeFlags[cursor] & 0x1000000)==0 )
                 {
                     if( !dir && cursor!=0 ) cursor = findPrevWithMask(targetCursor, 0x2000000);
                     else cursor = findNextWithMask(targetCursor, 0x2000000);
                 }
             }
         }
         
   /**
    * Starts hint animation id and hands the move to processPending, which acts once
    * updateAnimation on 0x191 returns false.
    */
   public void requestAction( int id )
   {
        awaitingResponse = false;
        pendingKind = id;
        showSelector = true;
        game.setAnimation( 0x191, 0x1C04, id );
        game.getFrameRect( hintRect, 0x191, 0 );
   }

         /**
          * While a hint animation runs, advances it and keeps hintRect and statusRect current.
          * Once it has ended, commits the requested move and picks the hint for the new position;
          * pendingKind becomes -1 so this happens once.
          */
         public void processPending( int dt )
         {
              final int CURSOR_MOVE_ID = 0x191;
              if( awaitingResponse )
              {
                  canMove = true;
               if( pendingKind == 21 )
               {
                  // The cursor changes only here, after the animation, so paint keeps the old row
                  // highlighted until then.
                  updateCursor();
                  awaitingResponse = true;
                  final int n = findPrevWithMask( cursor, 0x2000000 );
                  // Hint 0x11 when more selectable rows lie above the new cursor and it is not a
                  // segment start, otherwise 0x13.
                  if( (nodeFlags[cursor] & 0x800000) == 0 && n != cursor )
                  {
                      game.setAnimation( CURSOR_MOVE_ID, 0x1C04, 0x11 );
                  }
                  else { game.setAnimation( CURSOR_MOVE_ID, 0x1C04, 0x13 );
                      }
                  game.getFrameRect( hintRect, CURSOR_MOVE_ID, 0 );
                  game.getSlotBounds(game.uiSheet, CURSOR_MOVE_ID, 0, 0, 0, statusRect );

                  pendingKind = -1;
                  showSelector = true;
               }
               else
               if( pendingKind == 20 )
               {
                  updateCursor();
                  awaitingResponse = true;
                  final int n = findNextWithMask( cursor, 0x2000000 );
                  // Hint 0x11 when the new cursor is not at the segment end, no title row follows
                  // and more selectable rows lie below. In the group list, rows 37 to 43, an
                  // unselectable next row gives 0x12, as does every dead end.
                  if( (nodeFlags[cursor]&0x400000)==0 && 
                      ( cursor+1>=nodeFlags.length || (nodeFlags[cursor+1]>>>26) !=4) && n != cursor )
                  {
                     if( cursor>=37 && cursor<44 && cursor+1<nodeFlags.length && (nodeFlags[cursor+1]&0x2000000)==0 )
                        game.setAnimation( CURSOR_MOVE_ID, 0x1C04, 0x12 );
                     else 
                        game.setAnimation( CURSOR_MOVE_ID, 0x1C04, 0x11 );
                  }
                  else
                     game.setAnimation( CURSOR_MOVE_ID, 0x1C04, 0x12 );
                  game.getFrameRect( hintRect, CURSOR_MOVE_ID, 0 );
                  game.getSlotBounds(game.uiSheet, CURSOR_MOVE_ID, 0, 0, 0, statusRect );
                  pendingKind = -1;

                  showSelector = true;
               }
               else
               if( pendingKind == 17 || pendingKind == 31 )
               {
                  game.setAnimation( CURSOR_MOVE_ID, 0x1C04, pendingKind );
                  awaitingResponse = false;
                  pendingKind = -1;
                  showSelector = true;
               }
               return;
            }

              awaitingResponse = !game.updateAnimation( CURSOR_MOVE_ID, dt );
              game.getFrameRect( hintRect, CURSOR_MOVE_ID, 0 );
              game.getSlotBounds(game.uiSheet, CURSOR_MOVE_ID, 0, 0, 0, statusRect );            
         }         

         /**
          * The subtraction is done before the shift, so a slot height of 20 and a font height of
          * 12 put the selector 4 pixels above textTop.
          */
         public void drawSelector(Graphics g, int textTop)
         {
              final int fontHeight = game.getLineHeight();
              int y = textTop-(statusRect[3]-fontHeight>>1);
              // On partial redraws the panel image is copied back over the previous selector
              // bounds to erase it before the new one is drawn.
              if( !needsRedraw ) 
              {
                  game.saveClip(g);
                      g.setClip( itemRect[0], itemRect[1]-1, itemRect[2]+1, itemRect[3]+1);
                      game.drawImageRegion( panelImage, 0, 0, panelRect[2] > panelImageWidth ? panelImageWidth : panelRect[2], panelRect[3] > panelImageHeight ? panelImageHeight : panelRect[3], g, panelRect[0], panelRect[1]+1);
                  game.restoreClip(g);
              }
              game.drawCachedRect(g, hintRect[0]-1, y+hintRect[1], hintRect[2]+1, hintRect[3], 12606, 1072987);
              game.drawSlot(g, game.uiSheet, 0x191, -1, y, 0  );
              // Stores the new selector bounds for erasing on the next frame.
              game.getSlotBounds(game.uiSheet, 0x191, -1, y, 0, itemRect );
         }
   
   /**
    * Draws each newline-separated line, including a last line without a newline, moving down by
    * line height plus gap, and returns the height used: three lines of 12 with gap 2 return 42.
    * Empty text draws nothing and returns 0. The font is left as hudFont afterwards.
    */
   public static int drawWrappedText( Graphics g, String text, int gap, int x, int y, int w, Sprite[] font, boolean centerAligned )
   {
      game.setFont( font );
      int lastIndex = 0;
      int namesSize = text.length();
      final int height = game.getLineHeight()+gap;
      int usedHeight = 0;
      for( int i=0; i<namesSize; ++i )
      {
           if( text.charAt(i) == '\n' || (i == namesSize-1) )
           {
              int len = (i == namesSize-1) ? i + 1 : i;
              int width = 0;
              if( centerAligned )
              {
                 char[] chars = text.substring( lastIndex, len ).toCharArray();
                 width = (w>>1)-(game.measureText( chars, 0, chars.length )>>1);
              }
              game.drawTextRange(g, text, lastIndex, len-lastIndex, x+width, y+usedHeight, 20);
              lastIndex = i + 1;
              usedHeight += height;
           }
      }
      game.setFont( game.hudFont );

      return usedHeight;
   } 
   
   /**
    * Greedy word wrap using the text font's character widths. Breaks go after a space, or after
    * one of . @ \ / -, and never at : ; ! ?; an existing newline ends a line. Sets textHeight and
    * leaves the font as hudFont.
    */
   public static String wrapText( String text, int width )
   {
      StringBuffer sb = new StringBuffer();
      int length = text.length();
      int i = 0;
      int tw = 0;
      int lastPos = 0;
      int lastIndex = 0;
      int prev = 0;
      textHeight = 0;
      game.setFont( game.textFont );
      for( ; i<length; i++)
      {
         char c = text.charAt(i);
         // Spaces at the start of a line are skipped by moving the line start past them.
         if( tw == 0 && c == ' ' ) 
         {
             prev=i+1;
         }
         else
         {
            // Only a space records a break position, since indexOf gives 0 for a newline and the
            // test needs more than 0.
            if( "\n ".indexOf(c)>0 ) lastPos = i;
            if( c == '.' || c == '@' || c == '\\' || c == '/' || c == '-' ) 
            {
               // An ellipsis is taken as one unit, so the line never breaks between its dots.
               if( i+2 < length && c=='.' && text.charAt(i+1) == '.' && text.charAt(i+2) == '.' )
               {
                  lastIndex = i + 2;
                  i = lastIndex;
                  tw += 2 * game.charWidth( '.' );
               }
               else lastIndex = i;
            }

            char nextChar = i+1 >= length ? '\0' : text.charAt(i+1);

            // A space before ; : ! or ? adds no width, keeping that punctuation with the word
            // before it.
            if( c != '\n' && !( c==' ' && ( nextChar == ';' || nextChar == ':' || nextChar == '!' || nextChar == '?' ) ) )
            {
                tw += game.charWidth( c );
            }

            if( ( tw >= width && c != ':' && c != ';' && c != '!' && c != '?' ) || c == '\n'  )
            {
               boolean need2paint = false;
               if( prev > lastPos || c == '\n' )
               {
                  if( c != '\n' )
                  {
                     need2paint = true;
                     lastPos = lastIndex != 0 ? lastIndex+1 : lastPos;
                  }
                  else lastPos = i;
               }
               if( lastIndex > lastPos )
               {
                   lastPos = lastIndex+1;
                   if( lastPos < length && text.charAt(lastPos) != '\n' ) need2paint = true;
               }
               if( lastPos < prev ) lastPos = i+1;

               // A space left at the start of the new line is dropped before copying.
               if( text.charAt(prev) == ' ' ) ++prev;
               sb.append( text.substring( prev, lastPos ) );
               // A newline is appended unless the buffer already ends in two, so blank runs never
               // grow beyond one empty line.
               if( sb.length()<2 || sb.charAt(sb.length()-1)!='\n' || sb.charAt(sb.length()-2)!='\n' )
                   sb.append('\n');
               // Each emitted line break adds the line height plus 2 to textHeight.
               if( sb.charAt( sb.length()-1 ) == '\n' ) textHeight += game.getLineHeight()+2;

               // The scan restarts after the break, or at the break itself when the text there
               // still has to be shown.
               prev = lastPos + 1;
               i = lastPos;
               if( need2paint ) 
               {
                  prev = lastPos;
               }
               tw = 0;
            }
         }
      }
      // The remainder after the last break becomes the final line.
      if( length>prev ) sb.append( text.substring( prev, length ) );
      // The final line adds its height with no gap: two breaks with a line height of 12 give 2*14
      // + 12 = 40.
      textHeight += game.getLineHeight();
      game.setFont( game.hudFont );

      return sb.toString();
   }
}
