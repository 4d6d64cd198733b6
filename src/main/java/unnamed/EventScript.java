/*
 * Runs a script of fixed 16-byte event records loaded from resource files, driving dialogs,
 * choices, branches, scene changes and game-state edits through GameScreen. loadEvents fills the
 * events array; goToEvent finds a record by id and executeOp dispatches on its opcode. Many
 * opcodes chain straight into goToEvent, while display opcodes store nextEvent and return until
 * the UI calls advance or selectOption. params carries, per choice index, the event id that
 * selectOption jumps to. State 1 routes both calls to showMenu, a built-in multi-step menu, and
 * state 2 waits on a server reply recorded by onMessage; an event id of 0 ends the script by
 * restoring the scene.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class EventScript
{
  private GameScreen engine;
  /**
   * During display opcodes it first holds the text ids handed to the engine, then is overwritten
   * with the target event id of each option, so selectOption(i) reads option i's target here.
   */
  private short[] params;
  private String[] options;
  /**
   * Set to the opcode of every executed record, and set to 8 or 9 by showMenu and onMessage when
   * they put up page text or option lines.
   */
  public short opType;
  private EventEntry[] events;
  /**
   * Event id run by the next advance; while in menu state it holds the menu step instead.
   */
  private short nextEvent;
  private byte state;      // 0: normal, 1: showing menu
  private byte subState;   // 1: gang research menu
  /**
   * Set when onMessage gets a type 0 message and cleared by setState; in state 2 it decides
   * whether advance closes the scene or asks the controller again.
   */
  private boolean waiting;

  public EventScript(GameScreen engine)
  {
    this.options = new String[3];
    this.params = new short[6];
    this.engine = engine;
    this.state = 0;
  }

  public void setState(int state)
  {
    this.state = (byte)state;
    this.waiting = false;
  }

  public void setSubState(int subState)
  {
    this.subState = (byte)subState;
    // Restarts the built-in menu at its first step.
    this.nextEvent = 1;
  }

  public boolean loadEvents(String name)
  {
    // Each record is 16 bytes, eight shorts:
    //  [id][op][p1][p2][p3][p4][p5][p6]

    // Create the buffer and open the file
    byte[] buffer = new byte[8000];
    InputStream stream;

    try
    {
      // A missing resource gives a null stream rather than an exception here, so that failure
      // shows up in the next block and is turned into false there.
      stream = getClass().getResourceAsStream(name);
    }
    catch (Exception e)
    {
      System.out.println("Open evt data error:" + name);
      return false;
    }

    // Read the data
    int length;

    try
    {
      // Records are counted before reading; e.g. 160 available bytes give 10 records, and trailing
      // bytes short of a full record are read but not parsed. More than 8000 bytes makes readFully
      // throw, and the catch returns false.
      length = stream.available() / 16;
      new DataInputStream(stream).readFully(buffer, 0, stream.available());
      stream.close();
    }
    catch (Exception e)
    {
      System.out.println("Open evt data error!");
      try
      {
        stream.close();
      }
      catch (Exception ex)
      {
      }
      return false;
    }

    // Disperse the data into EventEntry objects
    this.events = null;
    // The old events are replaced only after a successful read, so a failed load keeps the
    // previous script.
    this.events = new EventEntry[length];
    int offset = 0;

    for(int i = 0; i < length; ++i)
    {
      this.events[i] = new EventEntry();
      this.events[i].eventId = GameUtil.readShortLittle(buffer, offset);
      this.events[i].opCode = GameUtil.readShortLittle(buffer, offset + 2);
      this.events[i].arg1 = GameUtil.readShortLittle(buffer, offset + 4);
      this.events[i].arg2 = GameUtil.readShortLittle(buffer, offset + 6);
      this.events[i].arg3 = GameUtil.readShortLittle(buffer, offset + 8);
      this.events[i].arg4 = GameUtil.readShortLittle(buffer, offset + 10);
      this.events[i].arg5 = GameUtil.readShortLittle(buffer, offset + 12);
      this.events[i].arg6 = GameUtil.readShortLittle(buffer, offset + 14);
      offset += 16;
    }

    // Leaves the new script at id 1, in normal state, with every slot empty.
    this.nextEvent = 1;
    this.state = 0;
    this.clearSlots();
    return true;
  }

  private void clearSlots()
  {
    for(int i = 0; i < 6; ++i)
    {
      this.slots[i] = 0;
    }
  }

  /**
   * Zero marks a free slot, so storing an id of 0 leaves that slot looking free to the next
   * addSlot.
   */
  private short[] slots = new short[6];
  /**
   * Takes the first free slot and stores the target event id at the same index in params; e.g.
   * slots {5, 9, 0, ...} fill index 2. When all six are taken, the call does nothing.
   */
  private void addSlot(int id, int eventId)
  {
    int pos = -1;
    for (int i = 0; i < 6; i++)
    {
      if (slots[i] == 0)
      {
        pos = i;
        break;
      }
    }

    // No free slot
    if (pos == -1)
    {
      return;
    }

    slots[pos] = (short)id;
    params[pos] = (short)eventId;
  }

  private boolean startEvent(int id, int firstEvent)
  {
    // Builds the path from the id, e.g. id 3 reads /res/evt/event3.dat, then jumps to firstEvent
    // in the newly loaded script.
    if (this.loadEvents((new StringBuffer()).append("/res/evt/event").append(id).append(".dat").toString()))
    {
      System.out.println((new StringBuffer()).append("*********************** Start Event ").append(id).append(" **************************").toString());
      this.goToEvent(firstEvent);
      return true;
    }

    return false;
  }

  public void advance()
  {
    if(state == 1)
    {
      showMenu();
    }
    else if(state == 2)
    {
      if(this.waiting)
      {
        engine.restoreSceneState();
      }
      else
      {
        engine.controller.reqRelay(0);
      }
    }
    else
    {
      // Continue to the next event
      goToEvent(this.nextEvent);
    }
  }

  /**
   * In menu state the chosen target becomes the next menu step; otherwise the script jumps to it,
   * and the slots are cleared after that jump and everything it chains into have run.
   */
  public void selectOption(int i)
  {
    if(this.state == 1)
    {
      this.nextEvent = this.params[i];
      this.showMenu();
    }
    else
    {
      this.goToEvent(this.params[i]);
      this.clearSlots();
    }
  }

  /**
   * Returns true on every path. An id with no matching record only updates nextEvent, and the
   * linear search takes the first record with that id.
   */
  public boolean goToEvent(int id)
  {
    if(id == 0)
    {
      engine.restoreSceneState();
      return true;
    }

    this.nextEvent = (short)id;
    EventEntry event = null;

    for(int i = 0; i < this.events.length; ++i)
    {
      if(id == this.events[i].eventId)
      {
        event = this.events[i];
        break;
      }
    }

    return event != null ? executeOp(id, event) : true;
  }

  /**
   * Chaining opcodes recurse through goToEvent, so one call can run a long chain of records;
   * display opcodes set nextEvent and return to wait for advance or selectOption.
   */
  private boolean executeOp(int eventId, EventEntry op)
  {
    opType = op.opCode;
    switch(op.opCode)
    {
      case 0:
        engine.restoreSceneState();
        break;
      case 1:
        goToEvent(op.arg1);
        break;
      case 2:
        startEvent(op.arg1, op.arg2);
        break;
      case 3:
        if(engine.checkRange(op.arg1, op.arg2, op.arg3))
        {
          goToEvent(op.arg4);
        }
        else
        {
          goToEvent(op.arg5);
        }
        break;
      case 4:
        // Defaults to arg6 and switches to arg5 when the player is at the position and either arg4
        // is 0 or the facing equals arg4.
        nextEvent = op.arg6;
        if (engine.isAtPosition(op.arg1, op.arg2, op.arg3) && (op.arg4 == 0 || engine.player.facing == op.arg4))
        {
          nextEvent = op.arg5;
        }
        goToEvent(nextEvent);
        break;
      case 5:
        // Similar to opcode 4
        nextEvent = 0;

        // Scans the rectangle arg2..arg4 by arg3..arg5 inclusive; any hit picks arg6, and no hit
        // leaves 0, which closes the scene. The break leaves only the inner loop, which does not
        // change the result.
        for (int i = op.arg2; i <= op.arg4; ++i)
        {
          for (int j = op.arg3; j <= op.arg5; ++j)
          {
            if (engine.isAtPosition(op.arg1, i, j))
            {
              nextEvent = op.arg6;
              break;
            }
          }
        }

        goToEvent(nextEvent);
        break;
      case 6:
        nextEvent = op.arg2;
        if (!engine.isAtArea(op.arg1))
        {
          nextEvent = op.arg3;
        }
        // In normal state advance jumps straight to the nextEvent chosen above.
        advance();
        break;
      case 12:
        engine.requestMapAction();
        nextEvent = op.arg1;
        break;
      case 8:
        engine.setNamedText(op.arg1, op.arg2);
        nextEvent = op.arg3;
        break;
      case 9:
        // Two or three choices, arg4..arg6 are their targets
        this.params[0] = op.arg1;
        this.params[1] = op.arg2;
        // A third line is shown only when arg3 is positive; e.g. arg3 of 0 shows two.
        int count9 = 2;
        if (op.arg3 > 0)
        {
          this.params[2] = op.arg3;
          count9++;
        }
        engine.setTextFromShorts(params, count9);

        // Set up new options
        this.params[0] = op.arg4;
        this.params[1] = op.arg5;
        this.params[2] = op.arg6;
        break;
      case 11:
        if(op.arg1 == 0)
        {
          engine.changeScene(op.arg2, op.arg3, op.arg4, op.arg5);
        }
        else
        {
          // A nonzero arg1 ignores arg3..arg5 and uses scene arg2 + 100 with fixed values 0, 0, 2.
          engine.changeScene(op.arg2 + 100, 0, 0, 2);
        }
        break;
      case 13:
        engine.openBuyList(op.arg2);
        nextEvent = op.arg3;
        break;
      case 14:
        engine.openSellList();
        nextEvent = op.arg1;
        break;
      case 16:
        engine.showTextById(op.arg1);
        nextEvent = op.arg2;
        break;
      case 18:
        goToEvent(op.arg2);
        break;
      case 19:
        // Picks an id from the range between arg1 and arg2 in either order; e.g. arg1 12 and arg2
        // 10 call randomInt(3) and add 10.
        if (op.arg2 > op.arg1)
        {
          nextEvent = (short)(op.arg1 + GameUtil.randomInt((op.arg2 - op.arg1) + 1));
        }
        else
        {
          nextEvent = (short)(op.arg2 + GameUtil.randomInt((op.arg1 - op.arg2) + 1));
        }
        advance();
        break;
      case 24:
        engine.openPopup(op.arg1, op.arg2, op.arg3, op.arg4, op.arg5);
        nextEvent = op.arg6;
        break;
      case 29:
        // Calculation opcode: assign result and continue
        int target = engine.getValue(op.arg1);
        int left = engine.getValue(op.arg3);
        int right = engine.getValue(op.arg5);

        if (op.arg4 == 1)
        {
          left = left + right;
        }
        else if (op.arg4 == 2)
        {
          left = left - right;
        }
        else if (op.arg4 == 3)
        {
          left = left * right;
        }
        else if (op.arg4 == 4)
        {
          left = left / right;
        }
        else if (op.arg4 == 5)
        {
          left = right / left;
        }

        if (op.arg2 == 0)
        {
          target = left;
        }
        else if (op.arg2 == 1)
        {
          target += left;
        }
        else if (op.arg2 == 2)
        {
          target -= left;
        }
        else if (op.arg2 == 3)
        {
          target *= left;
        }
        else if (op.arg2 == 4)
        {
          target /= left;
        }

        engine.setValue(op.arg1, target);
        goToEvent(op.arg6);
        break;
      case 30:
        // Sum arg2..arg5 into arg1
        int sum = engine.getValue(op.arg2) + engine.getValue(op.arg3) +
            engine.getValue(op.arg4) + engine.getValue(op.arg5);

        engine.setValue(op.arg1, sum);
        goToEvent(op.arg6);
        break;
      case 35:
        // check param 1 as flag
        int hasQuestMarker = 0; // 0 false or 1 true

        // The test result is turned into 0 or 1 so it can be compared with arg2; the same pattern
        // serves opcodes 31, 33 and 43.
        if (engine.containsQuestMarker(op.arg1))
        {
          hasQuestMarker = 1;
        }

        if (hasQuestMarker == op.arg2)
        {
          goToEvent(op.arg3);
        }
        else
        {
          goToEvent(op.arg4);
        }
        break;
      case 37:
        engine.startTask(1, op.arg1);
        break;
      case 38:
        engine.openPopup(op.arg1, op.arg2, op.arg3, op.arg4, op.arg5);
        break;
      case 31:
        // check param 1 as state
        int hasState = 0; // 0 false or 1 true

        if (engine.containsState(op.arg1))
        {
          hasState = 1;
        }

        if (hasState == op.arg2)
        {
          goToEvent(op.arg3);
        }
        else
        {
          goToEvent(op.arg4);
        }
        break;
      case 32:
        System.out.println((new StringBuffer()).append("changesign:").append(op.arg1).append(",").append(op.arg2).toString());
        if (op.arg2 == 0) // Set
        {
          engine.setState(op.arg1, true);
        }
        else if (op.arg2 == 1) // Clear
        {
          engine.setState(op.arg1, false);
        }

        // the changed list goes to the server (24), which sends it back at the next login (25)
        engine.syncItemLists((short) 1, (short) 0, (short) 0, (short) 0, (short) 0);
        goToEvent(op.arg3);
        break;
      case 33:
        // check param 1 as flag2
        int hasFlag = 0; // 0 false or 1 true

        if (engine.containsFlag(op.arg1))
        {
          hasFlag = 1;
        }

        if (hasFlag == op.arg2)
        {
          goToEvent(op.arg3);
        }
        else
        {
          goToEvent(op.arg4);
        }
        break;
      case 34:
        // set/clear flag param 1 from true/false
        System.out.println((new StringBuffer()).append("changesign2:").append(op.arg1).append(",").append(op.arg2).toString());
        if (op.arg2 == 0)
        {
          engine.setFlag(op.arg1, true);
        }
        else if (op.arg2 == 1)
        {
          engine.setFlag(op.arg1, false);
        }

        // The position of the 1 selects which list is synced: second for flags here, first for
        // states, third for quest markers and fourth for special items.
        engine.syncItemLists((short) 0, (short) 1, (short) 0, (short) 0, (short) 0);
        goToEvent(op.arg3);
        break;
      case 36:
        System.out.println((new StringBuffer()).append("changesign3:").append(op.arg1).append(",").append(op.arg2).toString());
        if (op.arg2 == 0) // Set
        {
          engine.setQuestMarker(op.arg1, true);
        }
        else if (op.arg2 == 1) // Clear
        {
          engine.setQuestMarker(op.arg1, false);
        }

        engine.syncItemLists((short) 0, (short) 0, (short) 1, (short) 0, (short) 0);
        goToEvent(op.arg3);
        break;
      case 39:
        // Uses -1 in place of the first argument that opcode 8 takes from arg1.
        engine.setNamedText(-1, op.arg1);
        nextEvent = op.arg2;
        break;
      case 41:
        engine.startTask(2, op.arg1);
        break;
      case 73:
        addSlot(op.arg1, op.arg2);
        goToEvent(op.arg3);
        break;
      case 74:
        // All six slots are passed, including empty zero entries.
        engine.setTextFromShorts(this.slots, 6);
        break;
      case 55:
        engine.showTextFor(op.arg1);
        nextEvent = op.arg2;
        goToEvent(nextEvent);
        break;
      case 56:
        engine.refreshHome();
        engine.showTextFor(op.arg1);
        goToEvent(op.arg2);
        break;
      case 57:
        engine.receiveTextMail(op.arg1, op.arg2, op.arg3);
        goToEvent(op.arg4);
        break;
      case 17:
        engine.showChoices(op.arg1, op.arg2, op.arg3, op.arg4, op.arg5, op.arg6);

        // Set up new options
        this.params[0] = (short)(eventId + 1);
        this.params[1] = (short)(eventId + 2);
        this.params[2] = (short)(eventId + 3);
        this.params[3] = (short)(eventId + 4);
        this.params[4] = (short)(eventId + 5);
        this.params[5] = (short)(eventId + 6);
        break;
      case 51:
        // dialog with 1-6 choices
        this.params[0] = op.arg1;
        this.params[1] = op.arg2;
        this.params[2] = op.arg3;
        this.params[3] = op.arg4;
        this.params[4] = op.arg5;
        this.params[5] = op.arg6;

        // The first choice is counted whatever its value, and each later one is counted when
        // positive; e.g. arguments 5, 6, 0, 0, 0, 0 give 2.
        int count51 = 1;

        if(op.arg2 > 0)
        {
          count51++;
        }
        if(op.arg3 > 0)
        {
          count51++;
        }
        if(op.arg4 > 0)
        {
          count51++;
        }
        if(op.arg5 > 0)
        {
          count51++;
        }
        if(op.arg6 > 0)
        {
          count51++;
        }

        engine.setTextFromShorts(params, count51);

        // Set up new options
        this.params[0] = (short)(eventId + 1);
        this.params[1] = (short)(eventId + 2);
        this.params[2] = (short)(eventId + 3);
        this.params[3] = (short)(eventId + 4);
        this.params[4] = (short)(eventId + 5);
        this.params[5] = (short)(eventId + 6);
        break;
      case 7:
        engine.adjustStat(op.arg1, op.arg2, op.arg3);
        goToEvent(op.arg4);
        break;
      case 52:
        break;
      case 53:
        // Set up new options
        this.params[0] = op.arg4;
        this.params[1] = op.arg5;
        engine.showConfirm(op.arg1, op.arg2, op.arg3);
        break;
      case 10:
        // arg2 of 0 gives the item and reports it to the server, 1 only refreshes the count, and
        // any other value changes nothing before the jump.
        if(op.arg2 == 0)
        {
          engine.player.giveItem(op.arg1, op.arg3);
          engine.notifyServer(0, op.arg1, op.arg3);
        }
        else if(op.arg2 == 1)
        {
          engine.refreshItemCount(op.arg1, op.arg3);
        }
        goToEvent(op.arg4);
        break;

      case 20:
        // The variable named by arg3 is combined with the literal arg5; e.g. value 10 with arg4 3
        // and arg5 2 passes 20 to adjustStat.
        int eventValue = engine.getValue(op.arg3);
        if(op.arg4 == 1)
        {
          eventValue += op.arg5;
        }
        else if (op.arg4 == 2)
        {
          eventValue -= op.arg5;
        }
        else if (op.arg4 == 3)
        {
          eventValue *= op.arg5;
        }
        else if (op.arg4 == 4)
        {
          eventValue /= op.arg5;
        }
        else if (op.arg4 == 5)
        {
          eventValue = op.arg5 / eventValue;
        }

        engine.adjustStat(op.arg1, op.arg2, eventValue);
        goToEvent(op.arg6);
        break;
      case 25:
        engine.openWuguanMenu(op.arg1, op.arg2);
        nextEvent = op.arg3;
        break;
      case 26: // branch if value of p1 >= p2
        int statValue = engine.player.getStat(op.arg1);
        if (statValue >= op.arg2)
        {
          goToEvent(op.arg4);
        }
        else
        {
          goToEvent(op.arg5);
        }
        break;
      case 27: // branch if value of p1 is between p2 and p3
        int skillLevel = engine.player.getSkillLevel(op.arg1);
        if (skillLevel >= op.arg2 && skillLevel <= op.arg3)
        {
          goToEvent(op.arg4);
        }
        else
        {
          goToEvent(op.arg5);
        }
        break;
      case 43:
        // check p1 as flag
        int hasSpecialItem = 0; // 0 false or 1 true

        if (engine.containsSpecialItem(op.arg1))
        {
          hasSpecialItem = 1;
        }

        if (hasSpecialItem == op.arg2)
        {
          goToEvent(op.arg3);
        }
        else
        {
          goToEvent(op.arg4);
        }
        break;
      case 44:
        System.out.println((new StringBuffer()).append("changesign4:").append(op.arg1).append(",").append(op.arg2).toString());
        if (op.arg2 == 0) // Set
        {
          engine.setSpecialItem(op.arg1, true);
        }
        else if (op.arg2 == 1) // Clear
        {
          engine.setSpecialItem(op.arg1, false);
        }

        engine.syncItemLists((short) 0, (short) 0, (short) 0, (short) 1, (short) 0);
        goToEvent(op.arg3);
        break;
      case 45:
        engine.setMode(op.arg1);
        break;
      case 58:
        System.out.println((new StringBuffer()).append("getWglv:").append(op.arg1).toString());
        int skillLevel58 = engine.player.getSkillLevel(op.arg1);
        // When arg3 is at least arg2, the level must lie in arg2..arg3; a smaller arg3 means no
        // upper bound. E.g. arg2 5 and arg3 0 send level 9 to arg4.
        nextEvent = op.arg5;
        if (op.arg3 >= op.arg2)
        {
          if (skillLevel58 >= op.arg2 && skillLevel58 <= op.arg3)
          {
            nextEvent = op.arg4;
          }
        }
        else if (skillLevel58 >= op.arg2)
        {
          nextEvent = op.arg4;
        }
        goToEvent(nextEvent);
        break;
      case 59:
        // A negative arg2 is read as a variable id through getValue instead of as a literal; the
        // stat index is offset by 29.
        int xpVal = op.arg2;
        if(op.arg2 < 0)
        {
          xpVal = engine.getValue(op.arg2);
        }

        engine.player.setStat(29 + op.arg1, xpVal);
        goToEvent(op.arg3);
        break;
      case 60:
        // The server request is sent before the skill is set locally at level 1.
        engine.controller.reqLearnSkill(op.arg1);
        engine.player.setSkill(op.arg1, 1, 0);
        goToEvent(op.arg2);
        break;
      case 61:
        int skillExp = engine.player.getSkillExp(op.arg1);
        nextEvent = op.arg5;
        if (op.arg3 >= op.arg2)
        {
          if (skillExp >= op.arg2 && skillExp <= op.arg3)
          {
            nextEvent = op.arg4;
          }
        }
        else if (skillExp >= op.arg2)
        {
          nextEvent = op.arg4;
        }
        goToEvent(nextEvent);
        break;
      case 63:
        engine.doBangpai(op.arg1);
        // Jumping to id 0 closes the scene after the action.
        goToEvent(0);
        break;
      case 62:
        int progress = op.arg2;
        if(op.arg2 < 0)
        {
          progress = engine.getValue(op.arg2);
        }

        engine.player.setProgress(op.arg1, progress);
        goToEvent(op.arg3);
        break;
      case 67:
        if(engine.getSceneId() == op.arg1)
        {
          goToEvent(op.arg2);
        }
        else
        {
          goToEvent(op.arg3);
        }
        break;
      case 68:
        int cost = engine.calcUpgradeCost(op.arg2);
        engine.adjustStat(op.arg1, 0, cost);
        goToEvent(op.arg3);
        break;
      case 65:
        engine.startTaskOffset(op.arg1, op.arg2);
        break;
      case 69:
        engine.addSpawn(op.arg1, op.arg2, op.arg3, op.arg4, op.arg5);
        goToEvent(op.arg6);
        break;
      case 64:
        engine.openGemBench(op.arg1);
        break;
      case 66:
        if(engine.getMapId() == op.arg1)
        {
          goToEvent(op.arg2);
        }
        else
        {
          goToEvent(op.arg3);
        }
        break;

      case 54:
        engine.openItemList();
        break;
      case 42:
        engine.resetState(op.arg1);
        break;
      case 70:
        engine.removeSpawn(op.arg1, op.arg2, op.arg3, op.arg4);
        goToEvent(op.arg5);
        break;
      case 71:
        nextEvent = op.arg2;
        if(!engine.isAtPlace(op.arg1))
        {
          nextEvent = op.arg3;
        }
        advance();
        break;
      case 72:
        if(engine.hasTeamMember(op.arg1))
        {
          goToEvent(op.arg2);
        }
        else
        {
          goToEvent(op.arg3);
        }
        break;
      case 40:
        this.params[0] = op.arg1;
        this.params[1] = op.arg2;
        this.params[2] = op.arg3;
        engine.setTextFromShorts(params, 3);

        // Set up new options
        this.params[0] = op.arg4;
        this.params[1] = op.arg5;
        this.params[2] = op.arg6;
        break;
      case 49:
        engine.addSpawn(op.arg1, op.arg2, op.arg3, op.arg4, op.arg5);
        goToEvent(op.arg6);
        break;
      case 50:
        // Both ends are inclusive, and nothing is cleared when arg3 is below arg2.
        int arg2 = op.arg2;
        int arg3 = op.arg3;

        // Switch based on param 1
        if (op.arg1 == 0)
        {
          // Unset state(s) from arg2 to arg3
          for (int i = arg2; i <= arg3; ++i)
          {
            engine.setState((short) i, false);
          }
        }
        else if (op.arg1 == 1)
        {
          // Unset flag(s) from arg2 to arg3
          for (int i = arg2; i <= arg3; ++i)
          {
            engine.setFlag(i, false);
          }
        }
        else if (op.arg1 == 2)
        {
          // Unset quest marker entries from arg2 to arg3
          for (int i = arg2; i <= arg3; ++i)
          {
            engine.setQuestMarker(i, false);
          }
        }
        else if (op.arg1 == 3)
        {
          // Unset special item entries from arg2 to arg3
          for (int i = arg2; i <= arg3; ++i)
          {
            engine.setSpecialItem(i, false);
          }
        }

        goToEvent(op.arg4);
        break;
      default:
        // Nothing is chained, so the script stays on this id until advance is called.
        System.out.println("invalid event op!!!!");
        break;
    }

    return true;
  }

  public void onMessage(byte[] msgBody, int i)
  {
    // For type 1 the layout is: a type byte, a title length short, the title, a text length short,
    // then the text. E.g. a title length of 6 puts the text length at offset 9 and the text at 11.
    byte type = msgBody[0];
    if (type == 1)
    {
      // Two length-prefixed strings: title and text
      short titleLength = GameUtil.readShortLittle(msgBody, 1);
      String title = GameUtil.readString16(msgBody, 3, titleLength);
      int offset = 3;
      offset += titleLength;
      short textLength = GameUtil.readShortLittle(msgBody, offset);
      offset += 2;
      String text = GameUtil.readString16(msgBody, offset, textLength);
      engine.setPageText(title, text);
      // Marks page text, the same value that showMenu's first step sets.
      opType = 8;

    }
    else if (type == 0)
    {
      this.waiting = true;
    }
  }

  private void showMenu()
  {
    if (this.subState == 1)
    {
      // Menu steps 1..7 are kept in nextEvent. Step 1 shows the page and moves to 2; step 2's
      // options lead to 3 and 4. Step 3 requires guild rank <= 2 and offers 5..7, which close the
      // scene; 5 and 6 also open a store menu.
      if(this.nextEvent == 1)
      {
        byte skillIndex;
        opType = 8;
        // Both research indexes are 1-based into the name tables, so a stored 1 picks the first
        // name.
        skillIndex = engine.bangpaiData.researchSkill;
        byte tradeIndex = engine.bangpaiData.researchTrade;
        String message = "\u5e2e\u6d3e\u5f53\u524d\u7814\u7a76\u7684\u662f[c2]" + GameStrings.skillNames[skillIndex - 1] + "[c6]\u548c[c2]" + GameStrings.tradeNames[tradeIndex - 1] + "[c6]\uff0c\u8bf7\u95ee\u4f60\u8981\u505a\u4ec0\u4e48?";
        engine.setPageText("\u805a\u4e49\u5385\u4e3b\u7ba1", message);
        this.nextEvent = 2;
      }
      else if(this.nextEvent == 2)
      {
        opType = 9;
        this.options[0] = "\u8bbe\u5b9a\u5e2e\u6d3e\u7814\u7a76"; // Set gang research
        this.options[1] = "\u79bb\u5f00"; // Leave
        engine.setTextLines(this.options, 2);
        // selectOption stores the chosen value into nextEvent and calls showMenu again, so these
        // map the two options to steps 3 and 4.
        this.params[0] = 3;
        this.params[1] = 4;
      }
      else if (this.nextEvent == 3) // guild rank (guildRank) must be at most 2
      {
        if(engine.player.guildRank > 2)
        {
          engine.setMessageText("\u4f60\u7684\u4f4d\u4ef7\u4e0d\u591f");
          engine.restoreSceneState();
        }
        else
        {
          opType = 9;
          this.options[0] = "\u57fa\u672c\u6b66\u529f"; // Basic martial arts
          this.options[1] = "\u751f\u6d3b\u6280\u80fd"; // Life skills
          this.options[2] = "\u53d6\u6d88"; // Cancel
          engine.setTextLines(this.options, 3);
          this.params[0] = 5;
          this.params[1] = 6;
          this.params[2] = 7;
        }
      }
      else if (this.nextEvent == 4)
      {
        engine.restoreSceneState();
      }
      else if (this.nextEvent == 5)
      {
        engine.restoreSceneState();
        engine.openStoreMenu(1);
      }
      else if (this.nextEvent == 6)
      {
        engine.restoreSceneState();
        engine.openStoreMenu(0);
      }
      else if (this.nextEvent == 7)
      {
        engine.restoreSceneState();
      }

    }

  }

  /**
   * One 16-byte record; the meaning of arg1 to arg6 depends entirely on opCode.
   */
  static final class EventEntry
  {
    public short eventId;  // id in the code
    public short opCode;   // type of opcode for event
    public short arg1;
    public short arg2;
    public short arg3;
    public short arg4;
    public short arg5;
    public short arg6;
  }
}
