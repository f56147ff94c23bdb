import javax.microedition.lcdui.Graphics;

public final class BattleCanvas
  extends GameState
{
  public static int blinkTick = 0;
  public static int slideX;
  public static int slideY;
  public static int slidePhase;
  public static int selectedUnit;
  public static int[] unitFrames = new int[4];
  public static short[][] equipChoices;
  public static int actionFrame;
  public static int pendingAction;
  public static int highlightMask;
  public static byte[] badgeFlags = { 46, 45, 48, 47 };
  public static int memberListHeight;
  public static int rowSpacing;
  public static int firstVisibleMember = 0;
  public static int visibleRows = 4;
  public static int cursorRow = 0;
  
  public static PagedGrid spellModeMenu;
  
  public static PagedGrid spellGridMenu;
  
  public static PagedGrid spellLevelMenu;
  
  public static PagedGrid forgetConfirmMenu;
  
  public static PagedGrid rootMenu;
  
  public static PagedGrid topMenu;
  
  public static PagedGrid itemListMenu;
  
  public static PagedGrid keyItemMenu;
  
  public static PagedGrid equipCommandMenu;
  
  public static PagedGrid equipSlotMenu;
  
  public static PagedGrid equipChoiceMenu;
  
  public static String[] currentStatTexts = new String[4];
  
  public static String[] changedStatTexts = new String[4];
  
  public static int[] changedStatColors = new int[4];
  
  public static int pendingState;
  
  public static int nextState;
  
  public static int effectId;
  
  public static int effectDir;
  
  public static int effectTimer;
  
  public static boolean repaintNeeded;
  
  public static int unitSpriteHeight = 0;
  
  public final void openPartyMenu()
  {
    currentState = -1;
    this.targetState = 0;
    redrawPending = true;
    buildRootMenu();
  }
  
  public final void clearMenus()
  {
    spellModeMenu = null;
    spellGridMenu = null;
    spellLevelMenu = null;
    forgetConfirmMenu = null;
    rootMenu = null;
    topMenu = null;
    itemListMenu = null;
    keyItemMenu = null;
    equipCommandMenu = null;
    equipSlotMenu = null;
    equipChoiceMenu = null;
    for (int i = 0; i < 4; i++)
    {
      currentStatTexts[i] = null;
      changedStatTexts[i] = null;
    }
  }
  
  private static void refreshUnitFrames(boolean markRepaint)
  {
    for (int i = 0; i < 4; i++)
    {
      int oldFrame = unitFrames[i];
      if ((GameState.playerData.units[i].statusBits & 0x4) != 0) {
        unitFrames[i] = 31;
      } else if ((GameState.playerData.units[i].statusBits & 0x2) != 0) {
        unitFrames[i] = 42;
      } else if ((GameState.playerData.units[i].statusBits & 0x1) != 0) {
        unitFrames[i] = 32;
      } else if (GameState.playerData.units[i].hitPoints <= GameState.playerData.units[i].maxHitPoints / 10) {
        unitFrames[i] = 31;
      } else {
        unitFrames[i] = 30;
      }
      if ((oldFrame != unitFrames[i]) && (markRepaint)) {
        repaintNeeded = true;
      }
    }
  }
  
  private static void sortItemSlots()
  {
    // empty slots get the highest key so they end up at the back
    for (int i = 0; i < GameState.playerData.itemSlots.length; i++) {
      if (GameState.playerData.itemSlots[i][1] == 0) {
        GameState.playerData.itemSlots[i][0] = 255;
      }
    }
    // shell sort by item id
    int gap = 1;
    while (gap <= GameState.playerData.itemSlots.length / 3) {
      gap = gap * 3 + 1;
    }
    while (gap > 0)
    {
      for (int k = gap; k < GameState.playerData.itemSlots.length; k++)
      {
        short[] row = GameState.playerData.itemSlots[k];
        int n;
        for (n = k; (n > gap - 1) && (GameState.playerData.itemSlots[(n - gap)][0] >= row[0]); n -= gap) {
          GameState.playerData.itemSlots[n] = GameState.playerData.itemSlots[(n - gap)];
        }
        GameState.playerData.itemSlots[n] = row;
      }
      gap = (gap - 1) / 3;
    }
    for (int i = 0; i < GameState.playerData.itemSlots.length; i++) {
      if (GameState.playerData.itemSlots[i][0] == 255) {
        GameState.playerData.itemSlots[i][0] = 0;
      }
    }
  }
  
  private static boolean canUseAction(int actionId, int target)
  {
    switch (GameState.spellTable[actionId][4])
    {
    case 0: 
      return true;
    case 8: 
      return (GameState.playerData.units[target].statusBits & GameState.spellTable[actionId][2]) != 0;
    case 7: 
    case 15: 
      if (GameState.spellTable[actionId][1] == '\u0010')
      {
        if ((GameState.playerData.units[target].hitPoints != GameState.playerData.units[target].maxHitPoints) && ((GameState.playerData.units[target].statusBits & 0x3) == 0)) {
          return true;
        }
        return false;
      }
      boolean anyTarget = false;
      for (int i = 0; i < 4; i++) {
        if ((GameState.playerData.units[i].hitPoints != GameState.playerData.units[i].maxHitPoints) && ((GameState.playerData.units[i].statusBits & 0x3) == 0)) {
          anyTarget = true;
        }
      }
      return anyTarget;
    }
    return false;
  }
  
  private static void applyAction(int actionId, int target)
  {
    switch (GameState.spellTable[actionId][4])
    {
    case 7: 
      char power = GameState.spellTable[actionId][2];
      int amount = power + (GameState.random.nextInt() >>> 1) % power;
      if (GameState.spellTable[actionId][1] == '\u0010')
      {
        if ((GameState.playerData.units[target].statusBits & 0x3) == 0)
        {
          GameState.playerData.units[target].hitPoints += amount;
          if (GameState.playerData.units[target].hitPoints >= GameState.playerData.units[target].maxHitPoints) {
            GameState.playerData.units[target].hitPoints = GameState.playerData.units[target].maxHitPoints;
          }
        }
      }
      else {
        for (int k = 0; k < 4; k++) {
          if ((GameState.playerData.units[k].statusBits & 0x3) == 0)
          {
            GameState.playerData.units[k].hitPoints += amount;
            if (GameState.playerData.units[k].hitPoints >= GameState.playerData.units[k].maxHitPoints) {
              GameState.playerData.units[k].hitPoints = GameState.playerData.units[k].maxHitPoints;
            }
          }
        }
      }
      break;
    case 8: 
      int keepMask = 255 - GameState.spellTable[actionId][2];
      GameState.playerData.units[target].statusBits &= keepMask;
      if (actionId == 18) {
        GameState.playerData.units[target].hitPoints = 1;
      }
      if (actionId == 29) {
        GameState.playerData.units[target].hitPoints = GameState.playerData.units[target].maxHitPoints;
      }
      break;
    case 15: 
      if ((GameState.playerData.units[target].statusBits & 0x3) == 0)
      {
        GameState.playerData.units[target].hitPoints = GameState.playerData.units[target].maxHitPoints;
        GameState.playerData.units[target].statusBits &= 0x3;
      }
      break;
    }
  }
  
  private static void equipToSlot(int unit, int slot, short itemId)
  {
    // returned stays 0 when the removed item found no stack to return to
    int returned = 0;
    switch (slot)
    {
    case 0: 
      if (GameState.playerData.units[unit].weaponIndex == 0) {
        returned = 1;
      }
      for (int k = 0; k < GameState.playerData.itemSlots.length; k++)
      {
        if (GameState.playerData.itemSlots[k][0] == GameState.playerData.units[unit].weaponIndex + 7)
        {
          GameState.playerData.itemSlots[k][1]++;
          returned = 1;
        }
        if (GameState.playerData.itemSlots[k][0] == itemId)
        {
          GameState.playerData.itemSlots[k][1]--;
          if (GameState.playerData.itemSlots[k][1] == 0) {
            GameState.playerData.itemSlots[k][0] = 0;
          }
        }
      }
      if (returned == 0) {
        for (int k = 0; k < GameState.playerData.itemSlots.length; k++) {
          if (GameState.playerData.itemSlots[k][1] == 0)
          {
            GameState.playerData.itemSlots[k][1]++;
            GameState.playerData.itemSlots[k][0] = ((short)(GameState.playerData.units[unit].weaponIndex + 7));
            break;
          }
        }
      }
      GameState.playerData.units[unit].weaponIndex = ((byte)(itemId - 7));
      break;
    case 1: 
      if (GameState.playerData.units[unit].shieldIndex == 0) {
        returned = 1;
      }
      for (int k = 0; k < GameState.playerData.itemSlots.length; k++)
      {
        if (GameState.playerData.itemSlots[k][0] == GameState.playerData.units[unit].shieldIndex + 48)
        {
          GameState.playerData.itemSlots[k][1]++;
          returned = 1;
        }
        if (GameState.playerData.itemSlots[k][0] == itemId)
        {
          GameState.playerData.itemSlots[k][1]--;
          if (GameState.playerData.itemSlots[k][1] == 0) {
            GameState.playerData.itemSlots[k][0] = 0;
          }
        }
      }
      if (returned == 0) {
        for (int k = 0; k < GameState.playerData.itemSlots.length; k++) {
          if (GameState.playerData.itemSlots[k][1] == 0)
          {
            GameState.playerData.itemSlots[k][1]++;
            GameState.playerData.itemSlots[k][0] = ((short)(GameState.playerData.units[unit].shieldIndex + 48));
            break;
          }
        }
      }
      GameState.playerData.units[unit].shieldIndex = ((byte)(itemId - 48));
      break;
    case 2: 
      if (GameState.playerData.units[unit].helmIndex == 0) {
        returned = 1;
      }
      for (int k = 0; k < GameState.playerData.itemSlots.length; k++)
      {
        if (GameState.playerData.itemSlots[k][0] == GameState.playerData.units[unit].helmIndex + 48)
        {
          GameState.playerData.itemSlots[k][1]++;
          returned = 1;
        }
        if (GameState.playerData.itemSlots[k][0] == itemId)
        {
          GameState.playerData.itemSlots[k][1]--;
          if (GameState.playerData.itemSlots[k][1] == 0) {
            GameState.playerData.itemSlots[k][0] = 0;
          }
        }
      }
      if (returned == 0) {
        for (int k = 0; k < GameState.playerData.itemSlots.length; k++) {
          if (GameState.playerData.itemSlots[k][1] == 0)
          {
            GameState.playerData.itemSlots[k][1]++;
            GameState.playerData.itemSlots[k][0] = ((short)(GameState.playerData.units[unit].helmIndex + 48));
            break;
          }
        }
      }
      GameState.playerData.units[unit].helmIndex = ((byte)(itemId - 48));
      break;
    case 3: 
      if (GameState.playerData.units[unit].armorIndex == 0) {
        returned = 1;
      }
      for (int k = 0; k < GameState.playerData.itemSlots.length; k++)
      {
        if (GameState.playerData.itemSlots[k][0] == GameState.playerData.units[unit].armorIndex + 48)
        {
          GameState.playerData.itemSlots[k][1]++;
          returned = 1;
        }
        if (GameState.playerData.itemSlots[k][0] == itemId)
        {
          GameState.playerData.itemSlots[k][1]--;
          if (GameState.playerData.itemSlots[k][1] == 0) {
            GameState.playerData.itemSlots[k][0] = 0;
          }
        }
      }
      if (returned == 0) {
        for (int k = 0; k < GameState.playerData.itemSlots.length; k++) {
          if (GameState.playerData.itemSlots[k][1] == 0)
          {
            GameState.playerData.itemSlots[k][1]++;
            GameState.playerData.itemSlots[k][0] = ((short)(GameState.playerData.units[unit].armorIndex + 48));
            break;
          }
        }
      }
      GameState.playerData.units[unit].armorIndex = ((byte)(itemId - 48));
      break;
    case 4: 
      if (GameState.playerData.units[unit].glovesIndex == 0) {
        returned = 1;
      }
      for (int k = 0; k < GameState.playerData.itemSlots.length; k++)
      {
        if (GameState.playerData.itemSlots[k][0] == GameState.playerData.units[unit].glovesIndex + 48)
        {
          GameState.playerData.itemSlots[k][1]++;
          returned = 1;
        }
        if (GameState.playerData.itemSlots[k][0] == itemId)
        {
          GameState.playerData.itemSlots[k][1]--;
          if (GameState.playerData.itemSlots[k][1] == 0) {
            GameState.playerData.itemSlots[k][0] = 0;
          }
        }
      }
      if (returned == 0) {
        for (int k = 0; k < GameState.playerData.itemSlots.length; k++) {
          if (GameState.playerData.itemSlots[k][1] == 0)
          {
            GameState.playerData.itemSlots[k][1]++;
            GameState.playerData.itemSlots[k][0] = ((short)(GameState.playerData.units[unit].glovesIndex + 48));
            break;
          }
        }
      }
      GameState.playerData.units[unit].glovesIndex = ((byte)(itemId - 48));
      break;
    }
  }
  
  private static void equipBest(int unit)
  {
    int[] defences = new int[2];
    short[][] candidates = findSlotsOfType(unit, 0);
    if (candidates != null) {
      for (int i = 0; i < candidates.length; i++) {
        if (GameState.getAttack(unit) < GameState.computeAttack(unit, (byte)(candidates[i][0] - 7))) {
          equipToSlot(unit, 0, candidates[i][0]);
        }
      }
    }
    if (((GameState.playerData.units[unit].classId == 8) || (GameState.playerData.units[unit].classId == 2)) && (GameState.playerData.units[unit].memberLevel * 2 >= GameState.getAttack(unit)))
    {
      equipToSlot(unit, 0, (short)128);
      clearSlot(0, unit);
    }
    for (int i = 1; i <= 4; i++)
    {
      candidates = findSlotsOfType(unit, i);
      if (candidates != null) {
        for (int j = 0; j < candidates.length; j++)
        {
          defences[0] = GameState.getDefence(unit);
          defences[1] = GameState.computeDefence(unit, i, (byte)(candidates[j][0] - 48));
          if ((defences[0] < defences[1]) || ((defences[0] == defences[1]) && (GameState.getEvasion(unit) < GameState.computeEvasion(unit, i, (byte)(candidates[j][0] - 48))))) {
            equipToSlot(unit, i, candidates[j][0]);
          }
        }
      }
    }
    if (((GameState.playerData.units[unit].classId == 8) || (GameState.playerData.units[unit].classId == 2)) && (GameState.playerData.units[unit].memberLevel >= GameState.getDefence(unit)))
    {
      equipToSlot(unit, 1, (short)128);
      clearSlot(1, unit);
      equipToSlot(unit, 2, (short)128);
      clearSlot(2, unit);
      equipToSlot(unit, 3, (short)128);
      clearSlot(3, unit);
      equipToSlot(unit, 4, (short)128);
      clearSlot(4, unit);
    }
  }
  
  private static void clearSlot(int slot, int unit)
  {
    switch (slot)
    {
    case 0: 
      GameState.playerData.units[unit].weaponIndex = 0;
      break;
    case 1: 
      GameState.playerData.units[unit].shieldIndex = 0;
      break;
    case 2: 
      GameState.playerData.units[unit].helmIndex = 0;
      break;
    case 3: 
      GameState.playerData.units[unit].armorIndex = 0;
      break;
    case 4: 
      GameState.playerData.units[unit].glovesIndex = 0;
    }
  }
  
  private static short[][] findSlotsOfType(int unit, int slot)
  {
    int count = 0;
    int[] matches = new int[40];
    int firstId = 0;
    int lastId = 0;
    switch (slot)
    {
    case 0: 
      firstId = 8;
      lastId = 47;
      break;
    case 1: 
      firstId = 65;
      lastId = 73;
      break;
    case 2: 
      firstId = 74;
      lastId = 80;
      break;
    case 3: 
      firstId = 49;
      lastId = 64;
      break;
    case 4: 
      firstId = 81;
      lastId = 88;
    }
    for (int m = 0; m < GameState.playerData.itemSlots.length; m++) {
      if ((GameState.playerData.itemSlots[m][0] >= firstId) && (GameState.playerData.itemSlots[m][0] <= lastId)) {
        if (slot == 0? (GameState.weaponTable[(GameState.playerData.itemSlots[m][0] - 7)][2] & GameState.playerData.units[unit].getClassMask()) != 0 : 
          (GameState.armorTable[(GameState.playerData.itemSlots[m][0] - 48)][0] & GameState.playerData.units[unit].getClassMask()) != 0)
        {
          matches[count] = m;
          count++;
        }
      }
    }
    if (count == 0) {
      return null;
    }
    short[][] found = new short[count][2];
    for (int m = 0; m < found.length; m++) {
      found[m] = GameState.playerData.itemSlots[matches[m]];
    }
    return found;
  }
  
  public final int update()
  {
    if ((GameState.musicToggle) && (MainCanvas.frameCounter % 10 == 0) && (!GameState.isSoundPlaying(0, 11))) {
      GameState.playSound(0, 11);
    }
    if (GameState.dirty) {
      repaintNeeded = true;
    }
    blinkTick += 1;
    if (blinkTick >= 100) {
      blinkTick = 0;
    }
    refreshUnitFrames(true);
    int choice;
    switch (currentState)
    {
    case 0: 
      choice = rootMenu.pollInput();
      if (choice == -2)
      {
        GameState.stopSoundBank(1);
        GameState.playSound(1, 8);
        this.targetState = 9;
      }
      else if (choice != -1)
      {
        GameState.playSound(1, 1);
        handleMainChoice(choice);
      }
      break;
    case 1: 
      choice = itemListMenu.pollInput();
      switch (choice)
      {
      case -2: 
        GameState.stopSoundBank(1);
        GameState.playSound(1, 8);
        if (GameState.markedSlot != -1)
        {
          GameState.markedSlot = -1;
          itemListMenu.markedIndex = -1;
        }
        else
        {
          this.targetState = 12;
          redrawPending = true;
        }
        break;
      case -1: 
        break;
      default: 
        GameState.playSound(1, 1);
        if (GameState.markedSlot != -1)
        {
          short itemId = GameState.playerData.itemSlots[GameState.markedSlot][0];
          if (GameState.markedSlot == itemListMenu.selected)
          {
            if ((itemId >= 1) && (itemId <= 6))
            {
              if (itemId == 1)
              {
                pendingAction = 91;
              }
              else if (itemId == 2)
              {
                pendingAction = 92;
              }
              else if (itemId == 3)
              {
                pendingAction = 93;
              }
              else
              {
                redrawPending = true;
                if ((GameState.playerData.travelMode != 0) && (GameState.playerData.travelMode != 2))
                {
                  GameState.playSound(1, 2);
                  break;
                }
                if (GameState.playerData.mapId != 0)
                {
                  GameState.playSound(1, 2);
                  break;
                }
                if (itemId == 4)
                {
                  removeItem(4, 1);
                  GameState.playSound(1, 1);
                  return 5;
                }
                if (itemId == 5)
                {
                  removeItem(5, 1);
                  GameState.playSound(1, 1);
                  return 6;
                }
                if (itemId == 6)
                {
                  removeItem(6, 1);
                  GameState.playSound(1, 1);
                  return 7;
                }
              }
              this.targetState = 22;
            }
            else if (itemId != 0) {
              this.targetState = 13;
            } else {
              GameState.playSound(1, 2);
            }
          }
          else
          {
            // swap the marked slot with the selected one
            short[] swapSlot = GameState.playerData.itemSlots[itemListMenu.selected];
            GameState.playerData.itemSlots[itemListMenu.selected] = GameState.playerData.itemSlots[GameState.markedSlot];
            GameState.playerData.itemSlots[GameState.markedSlot] = swapSlot;
            char[] swapCell = itemListMenu.cells[itemListMenu.selected];
            itemListMenu.cells[itemListMenu.selected] = itemListMenu.cells[GameState.markedSlot];
            itemListMenu.cells[GameState.markedSlot] = swapCell;
            char[] swapRightCell = itemListMenu.rightCells[itemListMenu.selected];
            itemListMenu.rightCells[itemListMenu.selected] = itemListMenu.rightCells[GameState.markedSlot];
            itemListMenu.rightCells[GameState.markedSlot] = swapRightCell;
            int swapIcon = itemListMenu.icons[itemListMenu.selected];
            itemListMenu.icons[itemListMenu.selected] = itemListMenu.icons[GameState.markedSlot];
            itemListMenu.icons[GameState.markedSlot] = swapIcon;
            itemListMenu.markedIndex = -1;
            GameState.markedSlot = -1;
          }
          redrawPending = true;
        }
        else
        {
          GameState.markedSlot = itemListMenu.selected;
          itemListMenu.markedIndex = GameState.markedSlot;
        }
        break;
      }
      break;
    case 2: 
      if (MainCanvas.isKeyPressed(2L, 2L))
      {
        GameState.playSound(1, 0);
        selectedUnit -= 1;
        // skip members that cannot act
        for (;;)
        {
          if (selectedUnit < 0) {
            selectedUnit = 3;
          } else if ((GameState.playerData.units[selectedUnit].statusBits & 0x3) != 0) {
            selectedUnit -= 1;
          } else {
            break;
          }
        }
        fillSpellMenus(currentState);
        setupMenus(currentState);
        redrawPending = true;
        break;
      }
      if (MainCanvas.isKeyPressed(8L, 8L))
      {
        GameState.playSound(1, 0);
        selectedUnit += 1;
        for (;;)
        {
          if (selectedUnit > 3) {
            selectedUnit = 0;
          } else if ((GameState.playerData.units[selectedUnit].statusBits & 0x3) != 0) {
            selectedUnit += 1;
          } else {
            break;
          }
        }
        fillSpellMenus(currentState);
        setupMenus(currentState);
        redrawPending = true;
        break;
      }
      switch (spellGridMenu.pollInput())
      {
      case -2: 
        if (GameState.optionValues[2] == 0) {
          spellGridMenu.selectIndex(0);
        }
        GameState.stopSoundBank(1);
        GameState.playSound(1, 8);
        this.targetState = 14;
        break;
      case -1: 
        break;
      default: 
        int level = spellGridMenu.getRow();
        chosenSpell = GameState.playerData.units[selectedUnit].knownSpells[level][spellGridMenu.getColumn()];
        if (spellModeMenu.selected == 0)
        {
          if ((GameState.spellTable[chosenSpell][0] == '\u0002') || (GameState.playerData.units[selectedUnit].spellCharges[level] == 0) || (chosenSpell == 0) || ((GameState.playerData.mapId == 0) && ((chosenSpell == 22) || (chosenSpell == 51))))
          {
            GameState.stopSoundBank(1);
            GameState.playSound(1, 2);
          }
          else
          {
            GameState.playSound(1, 1);
            if (chosenSpell == 22)
            {
              GameState.playerData.units[selectedUnit].spellCharges[level]--;
              return 3;
            }
            if (chosenSpell == 51)
            {
              GameState.playerData.units[selectedUnit].spellCharges[level]--;
              return 2;
            }
            this.targetState = 16;
          }
        }
        else if (chosenSpell == 0)
        {
          GameState.stopSoundBank(1);
          GameState.playSound(1, 2);
        }
        else
        {
          GameState.playSound(1, 1);
          this.targetState = 15;
        }
        break;
      }
      break;
    case 3: 
      if (MainCanvas.isKeyPressed(2L, 2L))
      {
        GameState.playSound(1, 0);
        selectedUnit -= 1;
        if (selectedUnit < 0) {
          selectedUnit = 3;
        }
        refreshEquipPanel(currentState);
        redrawPending = true;
      }
      else if (MainCanvas.isKeyPressed(8L, 8L))
      {
        GameState.playSound(1, 0);
        selectedUnit += 1;
        if (selectedUnit > 3) {
          selectedUnit = 0;
        }
        refreshEquipPanel(currentState);
        redrawPending = true;
      }
      else
      {
        choice = equipCommandMenu.pollInput();
        switch (choice)
        {
        case -2: 
          GameState.stopSoundBank(1);
          GameState.playSound(1, 8);
          this.targetState = 10;
          redrawPending = true;
          break;
        case -1: 
          break;
        default: 
          GameState.playSound(1, 1);
          if (equipCommandMenu.selected == 1)
          {
            equipBest(selectedUnit);
            equipBest(selectedUnit);
            redrawPending = true;
            refreshEquipPanel(currentState);
          }
          else
          {
            this.targetState = 19;
          }
        }
      }
      break;
    case 4: 
      if (MainCanvas.isKeyPressed(532480L, 532480L))
      {
        GameState.stopSoundBank(1);
        GameState.playSound(1, 8);
        redrawPending = true;
        this.targetState = 10;
      }
      else if (MainCanvas.isKeyPressed(2L, 2L))
      {
        GameState.playSound(1, 0);
        selectedUnit -= 1;
        if (selectedUnit < 0) {
          selectedUnit = 3;
        }
        redrawPending = true;
      }
      else if (MainCanvas.isKeyPressed(8L, 8L))
      {
        GameState.playSound(1, 0);
        selectedUnit += 1;
        if (selectedUnit > 3) {
          selectedUnit = 0;
        }
        redrawPending = true;
      }
      break;
    case 5: 
      if (MainCanvas.isKeyPressed(532480L, 532480L))
      {
        GameState.stopSoundBank(1);
        GameState.playSound(1, 8);
        this.targetState = 10;
      }
      else if (MainCanvas.isKeyPressed(20512L, 20512L))
      {
        if (((GameState.playerData.units[this.cursorCell[0]].statusBits & 0x3) == 0) && (selectedUnit != this.cursorCell[0]))
        {
          GameState.playSound(1, 1);
          slideX = 0;
          slideY = 0;
          slidePhase = 0;
          this.targetState = 11;
        }
        else
        {
          GameState.stopSoundBank(1);
          GameState.playSound(1, 2);
        }
        break;
      }
      else if (MainCanvas.isKeyPressed(131076L, 131136L))
      {
        GameState.playSound(1, 0);
        if (this.cursorCell[0] > 0) {
          this.cursorCell[0] -= 1;
        } else {
          this.cursorCell[0] = 3;
        }
      }
      else if (MainCanvas.isKeyPressed(262400L, 262160L))
      {
        GameState.playSound(1, 0);
        if (this.cursorCell[0] < 3) {
          this.cursorCell[0] += 1;
        } else {
          this.cursorCell[0] = 0;
        }
      }
      cursorRow = this.cursorCell[0];
      clampMemberScroll();
      break;
    case 6: 
      if (MainCanvas.isKeyPressed(532480L, 532480L))
      {
        GameState.playSound(1, 8);
        GameState.saveOptions();
        this.targetState = 0;
      }
      else
      {
        GameState.handleOptionInput();
      }
      break;
    case 7: 
      if (GameState.helpMenu == null) {
        GameState.initHelpMenu();
      }
      GameState.relayoutHelpMenu();
      this.targetState = 27;
    case 27: 
      choice = GameState.helpMenu.pollInput();
      if (choice >= 0)
      {
        GameState.playSound(1, 1);
        GameState.openListPage(choice);
        this.targetState = 28;
      }
      if (choice == -2)
      {
        GameState.playSound(1, 8);
        this.targetState = 0;
      }
      break;
    case 8: 
      GameState.initSaveScreen();
      GameState.yesNoMode = true;
      GameState.compactView = false;
      GameState.setSlotParty(GameState.playerData, -1, false);
      GameState.setTitle(MainCanvas.getTextChars(85));
      GameState.pushMessage(MainCanvas.getTextChars(86), false);
      GameState.layoutPanel();
      GameState.setSaveSlot(0);
      GameState.dialogChoice = 1;
      GameState.yesNoMenu.selected = 1;
      this.targetState = 25;
      break;
    case 9: 
      GameState.stopSoundBank(0);
      this.targetState = 0;
      return 1;
    case 10: 
      if (MainCanvas.isKeyPressed(532480L, 532480L))
      {
        GameState.stopSoundBank(1);
        GameState.playSound(1, 8);
        this.targetState = 0;
      }
      else if (MainCanvas.isKeyPressed(20512L, 20512L))
      {
        if (((GameState.playerData.units[this.cursorCell[0]].statusBits & 0x3) != 0) && (pendingState != 4) && (pendingState != 3))
        {
          GameState.stopSoundBank(1);
          GameState.playSound(1, 2);
        }
        else
        {
          GameState.playSound(1, 1);
          selectedUnit = this.cursorCell[0];
          this.targetState = pendingState;
          switch (this.targetState)
          {
          case 2: 
            this.targetState = 14;
            break;
          case 19: 
            this.targetState = 3;
          }
        }
        break;
      }
      else if (MainCanvas.isKeyPressed(131076L, 131136L))
      {
        GameState.playSound(1, 0);
        if (this.cursorCell[0] > 0) {
          this.cursorCell[0] -= 1;
        } else {
          this.cursorCell[0] = 3;
        }
      }
      else if (MainCanvas.isKeyPressed(262400L, 262160L))
      {
        GameState.playSound(1, 0);
        if (this.cursorCell[0] < 3) {
          this.cursorCell[0] += 1;
        } else {
          this.cursorCell[0] = 0;
        }
      }
      cursorRow = this.cursorCell[0];
      clampMemberScroll();
      break;
    case 11: 
      // the swap animation only runs when all rows are visible
      if ((visibleRows != 4) && (slidePhase != 4))
      {
        slidePhase = 3;
        slideX = 0;
        slideY = 0;
      }
      switch (slidePhase)
      {
      case 0: 
        slideX += 12;
        if (slideX >= 12)
        {
          slideX = 12;
          slidePhase = 1;
        }
        break;
      case 1: 
        slideY += 12;
        if (slideY >= Math.abs(this.cursorCell[0] - selectedUnit) * rowSpacing)
        {
          slideY = Math.abs(this.cursorCell[0] - selectedUnit) * rowSpacing;
          slidePhase = 2;
        }
        break;
      case 2: 
        slideX -= 12;
        if (slideX <= 0)
        {
          slideX = 0;
          slidePhase = 3;
        }
        break;
      case 3: 
        {
          slidePhase = 4;
          TileInfo swapUnit = GameState.playerData.units[this.cursorCell[0]];
          GameState.playerData.units[this.cursorCell[0]] = GameState.playerData.units[selectedUnit];
          GameState.playerData.units[selectedUnit] = swapUnit;
          refreshUnitFrames(false);
          drawHomeScreen(MainCanvas.backBuffer);
          break;
        }
      case 4: 
        this.targetState = 10;
      }
      break;
    case 12: 
      handleTopMenu(topMenu.pollInput());
      break;
    case 13: 
      if (MainCanvas.isKeyPressed(532480L, 532480L))
      {
        GameState.stopSoundBank(1);
        GameState.playSound(1, 8);
        this.targetState = 1;
      }
      break;
    case 14: 
      if (MainCanvas.isKeyPressed(2L, 2L))
      {
        GameState.playSound(1, 0);
        selectedUnit -= 1;
        for (;;)
        {
          if (selectedUnit < 0) {
            selectedUnit = 3;
          } else if ((GameState.playerData.units[selectedUnit].statusBits & 0x3) != 0) {
            selectedUnit -= 1;
          } else {
            break;
          }
        }
        fillSpellMenus(currentState);
        setupMenus(currentState);
        redrawPending = true;
        break;
      }
      if (MainCanvas.isKeyPressed(8L, 8L))
      {
        GameState.playSound(1, 0);
        selectedUnit += 1;
        for (;;)
        {
          if (selectedUnit > 3) {
            selectedUnit = 0;
          } else if ((GameState.playerData.units[selectedUnit].statusBits & 0x3) != 0) {
            selectedUnit += 1;
          } else {
            break;
          }
        }
        fillSpellMenus(currentState);
        setupMenus(currentState);
        redrawPending = true;
        break;
      }
      choice = spellModeMenu.pollInput();
      switch (choice)
      {
      case -2: 
        GameState.stopSoundBank(1);
        GameState.playSound(1, 8);
        this.targetState = 10;
        redrawPending = true;
        break;
      case -1: 
        if (spellModeMenu.selectionChanged) {
          spellModeMenu.getRowAndColumn(this.cursorCell);
        }
        break;
      default: 
        spellModeMenu.getRowAndColumn(this.cursorCell);
        GameState.playSound(1, 1);
        this.targetState = 2;
      }
      break;
    case 15: 
      choice = forgetConfirmMenu.pollInput();
      switch (choice)
      {
      case -2: 
        break;
      case -1: 
        if (forgetConfirmMenu.selectionChanged) {
          forgetConfirmMenu.getRowAndColumn(this.cursorCell);
        }
        break;
      default: 
        GameState.playSound(1, 1);
        if (forgetConfirmMenu.selected == 0) {
          GameState.playerData.units[selectedUnit].knownSpells[spellGridMenu.getRow()][spellGridMenu.getColumn()] = 0;
        }
        this.targetState = 2;
      }
      break;
    case 16: 
      if (MainCanvas.isKeyPressed(532480L, 532480L))
      {
        GameState.stopSoundBank(1);
        GameState.playSound(1, 8);
        this.targetState = 2;
      }
      else if (MainCanvas.isKeyPressed(20512L, 20512L))
      {
        if (canUseAction(chosenSpell, this.cursorCell[0]))
        {
          GameState.playerData.units[selectedUnit].spellCharges[spellGridMenu.getRow()]--;
          drawBackground(MainCanvas.backBuffer);
          this.targetState = 26;
          nextState = 17;
          effectId = GameState.spellTable[chosenSpell][5];
          effectDir = -1;
          effectTimer = 0;
          if (chosenSpell == 21) {
            effectDir = 1;
          }
        }
        else
        {
          GameState.stopSoundBank(1);
          GameState.playSound(1, 2);
        }
      }
      else if (MainCanvas.isKeyPressed(131076L, 131136L))
      {
        GameState.playSound(1, 0);
        if (this.cursorCell[0] > 0) {
          this.cursorCell[0] -= 1;
        } else {
          this.cursorCell[0] = 3;
        }
      }
      else if (MainCanvas.isKeyPressed(262400L, 262160L))
      {
        GameState.playSound(1, 0);
        if (this.cursorCell[0] < 3) {
          this.cursorCell[0] += 1;
        } else {
          this.cursorCell[0] = 0;
        }
      }
      cursorRow = this.cursorCell[0];
      clampMemberScroll();
      break;
    case 17: 
      actionFrame += 1;
      if (GameState.effectPanel.isDone(GameState.spellTable[chosenSpell][6], actionFrame)) {
        this.targetState = 18;
      }
      break;
    case 18: 
      applyAction(chosenSpell, this.cursorCell[0]);
      if (GameState.playerData.units[selectedUnit].spellCharges[spellGridMenu.getRow()] != 0) {
        this.targetState = 16;
      } else {
        this.targetState = 2;
      }
      break;
    case 19: 
      if (MainCanvas.isKeyPressed(2L, 2L))
      {
        GameState.playSound(1, 0);
        selectedUnit -= 1;
        for (;;)
        {
          if (selectedUnit < 0) {
            selectedUnit = 3;
          } else if ((GameState.playerData.units[selectedUnit].statusBits & 0x3) != 0) {
            selectedUnit -= 1;
          } else {
            break;
          }
        }
        refreshEquipPanel(currentState);
        redrawPending = true;
        break;
      }
      if (MainCanvas.isKeyPressed(8L, 8L))
      {
        GameState.playSound(1, 0);
        selectedUnit += 1;
        for (;;)
        {
          if (selectedUnit > 3) {
            selectedUnit = 0;
          } else if ((GameState.playerData.units[selectedUnit].statusBits & 0x3) != 0) {
            selectedUnit += 1;
          } else {
            break;
          }
        }
        refreshEquipPanel(currentState);
        redrawPending = true;
        break;
      }
      choice = equipSlotMenu.pollInput();
      switch (choice)
      {
      case -2: 
        equipSlotMenu.selectIndex(0);
        GameState.stopSoundBank(1);
        GameState.playSound(1, 8);
        this.targetState = 3;
        break;
      case -1: 
        if ((equipCommandMenu.selected == 2) && (equipSlotMenu.selectionChanged)) {
          fillEquipStats(currentState);
        }
        break;
      default: 
        if (equipCommandMenu.selected == 0)
        {
          equipChoices = findSlotsOfType(selectedUnit, equipSlotMenu.selected);
          if (equipChoices == null)
          {
            GameState.stopSoundBank(1);
            GameState.playSound(1, 2);
          }
          else
          {
            GameState.playSound(1, 1);
            this.targetState = 20;
            equipChoiceMenu.selected = 0;
          }
        }
        else if (equipCommandMenu.selected == 2)
        {
          int slotEmpty = 0;
          redrawPending = true;
          switch (equipSlotMenu.selected)
          {
          case 0: 
            if (GameState.playerData.units[selectedUnit].weaponIndex == 0) {
              slotEmpty = 1;
            }
            break;
          case 1: 
            if (GameState.playerData.units[selectedUnit].shieldIndex == 0) {
              slotEmpty = 1;
            }
            break;
          case 2: 
            if (GameState.playerData.units[selectedUnit].helmIndex == 0) {
              slotEmpty = 1;
            }
            break;
          case 3: 
            if (GameState.playerData.units[selectedUnit].armorIndex == 0) {
              slotEmpty = 1;
            }
            break;
          case 4: 
            if (GameState.playerData.units[selectedUnit].glovesIndex == 0) {
              slotEmpty = 1;
            }
            break;
          }
          if (slotEmpty == 0)
          {
            GameState.playSound(1, 1);
            equipToSlot(selectedUnit, equipSlotMenu.selected, (short)128);
            clearSlot(equipSlotMenu.selected, selectedUnit);
            refreshEquipPanel(currentState);
          }
          else
          {
            GameState.playSound(1, 2);
          }
        }
        break;
      }
      break;
    case 20: 
      choice = equipChoiceMenu.pollInput();
      switch (choice)
      {
      case -2: 
        GameState.stopSoundBank(1);
        GameState.playSound(1, 8);
        this.targetState = 19;
        break;
      case -1: 
        if (equipChoiceMenu.selectionChanged) {
          fillEquipStats(currentState);
        }
        break;
      default: 
        GameState.playSound(1, 1);
        equipToSlot(selectedUnit, equipSlotMenu.selected, equipChoices[equipChoiceMenu.selected][0]);
        this.targetState = 19;
      }
      break;
    case 21: 
      choice = keyItemMenu.pollInput();
      switch (choice)
      {
      case -2: 
        GameState.stopSoundBank(1);
        GameState.playSound(1, 8);
        if (GameState.markedSlot != -1)
        {
          GameState.markedSlot = -1;
          keyItemMenu.markedIndex = -1;
          redrawPending = true;
        }
        else
        {
          this.targetState = 12;
        }
        break;
      case -1: 
        redrawPending = true;
        break;
      default: 
        GameState.playSound(1, 1);
        if (GameState.markedSlot != -1) {
          if (GameState.markedSlot == keyItemMenu.selected)
          {
            if (GameState.playerData.keyItemSlots[keyItemMenu.selected] == 99)
            {
              if ((GameState.playerData.mapId == 3) && (((GameState.playerData.localPosition[0] == 19) && (GameState.playerData.localPosition[1] == 21)) || ((GameState.playerData.localPosition[0] == 19) && (GameState.playerData.localPosition[1] == 19)) || ((GameState.playerData.localPosition[0] == 18) && (GameState.playerData.localPosition[1] == 20)) || ((GameState.playerData.localPosition[0] == 20) && (GameState.playerData.localPosition[1] == 20))) && (!GameState.playerData.storyFlags[40]))
              {
                GameState.playerData.storyFlags[40] = true;
                this.targetState = 9;
              }
              else
              {
                GameState.stopSoundBank(1);
                GameState.playSound(1, 2);
              }
            }
            else if (GameState.playerData.keyItemSlots[keyItemMenu.selected] == 104)
            {
              if (!GameState.playerData.storyFlags[41])
              {
                this.targetState = 9;
                GameState.playerData.storyFlags[41] = true;
              }
              else
              {
                GameState.stopSoundBank(1);
                GameState.playSound(1, 2);
              }
            }
            else if (GameState.playerData.keyItemSlots[keyItemMenu.selected] == 90)
            {
              if ((GameState.playerData.mapId == 21) && (GameState.playerData.localPosition[0] == 21) && (GameState.playerData.localPosition[1] == 18) && (!GameState.playerData.storyFlags[42]))
              {
                GameState.playerData.storyFlags[42] = true;
                this.targetState = 9;
              }
              else
              {
                GameState.stopSoundBank(1);
                GameState.playSound(1, 2);
              }
            }
            else if (GameState.playerData.keyItemSlots[keyItemMenu.selected] == 100)
            {
              if ((GameState.playerData.mapId == 0) && (GameState.playerData.position[0] >= 214) && (GameState.playerData.position[0] <= 224) && (GameState.playerData.position[1] >= 228) && (GameState.playerData.position[1] <= 235) && (!GameState.playerData.storyFlags[44]))
              {
                GameState.playerData.storyFlags[44] = true;
                this.targetState = 9;
              }
              else
              {
                GameState.stopSoundBank(1);
                GameState.playSound(1, 2);
              }
            }
            else
            {
              GameState.stopSoundBank(1);
              GameState.playSound(1, 2);
            }
            redrawPending = true;
          }
          else
          {
            short swapItem = GameState.playerData.keyItemSlots[keyItemMenu.selected];
            GameState.playerData.keyItemSlots[keyItemMenu.selected] = GameState.playerData.keyItemSlots[keyItemMenu.markedIndex];
            GameState.playerData.keyItemSlots[keyItemMenu.markedIndex] = swapItem;
            char[] swapCell = keyItemMenu.cells[keyItemMenu.selected];
            keyItemMenu.cells[keyItemMenu.selected] = keyItemMenu.cells[keyItemMenu.markedIndex];
            keyItemMenu.cells[keyItemMenu.markedIndex] = swapCell;
            redrawPending = true;
            keyItemMenu.markedIndex = -1;
            GameState.markedSlot = -1;
          }
        }
        else
        {
          GameState.markedSlot = keyItemMenu.selected;
          keyItemMenu.markedIndex = GameState.markedSlot;
        }
        break;
      }
      break;
    case 22: 
      if (MainCanvas.isKeyPressed(532480L, 532480L))
      {
        GameState.stopSoundBank(1);
        GameState.playSound(1, 8);
        this.targetState = 1;
      }
      else if (MainCanvas.isKeyPressed(20512L, 20512L))
      {
        if (canUseAction(pendingAction, this.cursorCell[0]))
        {
          this.targetState = 26;
          nextState = 23;
          effectId = GameState.spellTable[pendingAction][5];
          effectDir = -1;
          effectTimer = 0;
          if (pendingAction == 93) {
            effectDir = 1;
          }
        }
        else
        {
          GameState.stopSoundBank(1);
          GameState.playSound(1, 2);
        }
      }
      else if (MainCanvas.isKeyPressed(131076L, 131136L))
      {
        GameState.playSound(1, 0);
        if (this.cursorCell[0] > 0) {
          this.cursorCell[0] -= 1;
        } else {
          this.cursorCell[0] = 3;
        }
      }
      else if (MainCanvas.isKeyPressed(262400L, 262160L))
      {
        GameState.playSound(1, 0);
        if (this.cursorCell[0] < 3) {
          this.cursorCell[0] += 1;
        } else {
          this.cursorCell[0] = 0;
        }
      }
      cursorRow = this.cursorCell[0];
      clampMemberScroll();
      break;
    case 23: 
      actionFrame += 1;
      if (GameState.effectPanel.isDone(GameState.spellTable[pendingAction][6], actionFrame)) {
        this.targetState = 24;
      }
      break;
    case 24: 
      applyAction(pendingAction, this.cursorCell[0]);
      removeItem(GameState.playerData.itemSlots[GameState.markedSlot][0], 1);
      if (GameState.playerData.itemSlots[GameState.markedSlot][1] != 0)
      {
        this.targetState = 22;
        itemListMenu.rightCells[GameState.markedSlot] = MainCanvas.toChars(String.valueOf(GameState.playerData.itemSlots[GameState.markedSlot][1]));
      }
      else
      {
        this.targetState = 1;
        itemListMenu.cells[GameState.markedSlot] = MainCanvas.toChars("");
        itemListMenu.rightCells[GameState.markedSlot] = MainCanvas.toChars("");
      }
      break;
    case 25: 
      choice = GameState.yesNoMenu.pollInput();
      switch (choice)
      {
      case -2: 
        GameState.playSound(1, 8);
        this.targetState = 0;
        break;
      case -1: 
        if (GameState.yesNoMenu.selectionChanged) {
          GameState.dialogChoice = GameState.yesNoMenu.selected;
        }
        break;
      default: 
        GameState.dialogChoice = GameState.yesNoMenu.selected;
        if (GameState.dialogChoice == 0)
        {
          currentState = 40;
          this.targetState = 40;
          GameState.setKeyLabels(-2, -2);
        }
        else
        {
          GameState.playSound(1, 8);
          this.targetState = 0;
        }
        break;
      }
      break;
    case 26: 
      if (effectTimer == 0)
      {
        GameState.effectPanel = GameState.loadEffectAnimation(effectId);
        GameState.effectPanel.active = true;
        GameState.effectPanel.direction = effectDir;
      }
      if (effectTimer > 1)
      {
        actionFrame = 0;
        this.targetState = nextState;
      }
      effectTimer += 1;
      break;
    case 28: 
      if (MainCanvas.isKeyPressed(532480L, 532480L))
      {
        GameState.playSound(1, 8);
        this.targetState = 7;
      }
      else if (MainCanvas.isKeyHeld(262400L, 262160L))
      {
        if (GameState.listScroll + GameState.listHeight > 299 - (10 + 1 * MainCanvas.lineHeight) - (MainCanvas.lineHeight + 5) - (MainCanvas.lineHeight + 5))
        {
          GameState.playSound(1, 0);
          GameState.listScroll -= MainCanvas.scrollStep;
        }
      }
      else if ((MainCanvas.isKeyHeld(131076L, 131136L)) && (GameState.listScroll < 0))
      {
        GameState.playSound(1, 0);
        GameState.listScroll += MainCanvas.scrollStep;
      }
      break;
    case 40: 
      GameState.stopSoundBank(0);
      GameState.stopSoundBank(1);
      MainCanvas.startLoading();
      GameState.saveSaveData(GameState.playerData, 3);
      return 4;
    }
    if ((currentState != this.targetState) && ((this.targetState != 10) || (currentState == 5) || (currentState == 11))) {
      redrawPending = true;
    }
    return 0;
  }
  
  private void handleTopMenu(int choice)
  {
    switch (choice)
    {
    case -2: 
      GameState.stopSoundBank(1);
      GameState.playSound(1, 8);
      redrawPending = true;
      this.targetState = 0;
      return;
    case -1: 
      if (!topMenu.selectionChanged) {
        return;
      }
      break;
    default: 
      topMenu.getRowAndColumn(this.cursorCell);
      GameState.playSound(1, 1);
      if (choice == 1)
      {
        sortItemSlots();
        refreshItemList();
      }
      else
      {
        GameState.markedSlot = -1;
        if (choice == 0) {
          this.targetState = 1;
        } else if (choice == 2) {
          this.targetState = 21;
        }
        topMenu.markedIndex = topMenu.selected;
      }
    }
    redrawPending = true;
  }
  
  private void handleMainChoice(int entry)
  {
    if ((entry + 1 != 1) && (entry + 1 != 8) && (entry + 1 != 6) && (entry + 1 != 7))
    {
      this.targetState = 10;
      pendingState = (entry + 1);
    }
    else
    {
      this.targetState = (entry + 1);
      switch (this.targetState)
      {
      case 1: 
        this.targetState = 12;
        break;
      case 6: 
        GameState.initOptions();
      }
    }
  }
  
  public final void commitState()
  {
    if (currentState != this.targetState)
    {
      repaintNeeded = true;
      GameState.setKeyLabels(131, 132);
      // states 0 and 1 fall through to the item list setup below the switch
      itemListSetup:
      {
        switch (this.targetState)
        {
        case 0: 
          layoutRows(299);
          rootMenu.markedIndex = -1;
          rootMenu.focused = true;
          rootMenu.clampScroll();
          break;
        case 1: 
          break;
        case 2: 
        case 14: 
        case 15: 
          ensureSpellMenus();
          resetSpellMenuFlags();
          if (this.targetState == 2)
          {
            spellGridMenu.focused = true;
            spellModeMenu.markedIndex = spellModeMenu.selected;
          }
          else if (this.targetState == 14)
          {
            spellModeMenu.focused = true;
          }
          else if (this.targetState == 15)
          {
            GameState.setKeyLabels(131, -1);
            spellModeMenu.markedIndex = spellModeMenu.selected;
            spellLevelMenu.markedIndex = spellGridMenu.getColumn();
            forgetConfirmMenu.focused = true;
          }
          fillSpellMenus(this.targetState);
          setupMenus(this.targetState);
          if ((currentState == 10) && (this.targetState == 14)) {
            spellModeMenu.selectIndex(0);
          }
          if (this.targetState != 15) {
            spellGridMenu.bindSlot(1 + selectedUnit);
          }
          break itemListSetup;
        case 3: 
        case 19: 
        case 20: 
          ensureEquipMenus();
          resetEquipMenuFlags();
          if (this.targetState == 3)
          {
            equipCommandMenu.focused = true;
          }
          else if (this.targetState == 19)
          {
            equipSlotMenu.focused = true;
            equipCommandMenu.markedIndex = equipCommandMenu.selected;
          }
          else if (this.targetState == 20)
          {
            equipChoiceMenu.focused = true;
            equipChoiceMenu.selected = 0;
            equipCommandMenu.markedIndex = equipCommandMenu.selected;
            equipSlotMenu.markedIndex = equipSlotMenu.selected;
          }
          refreshEquipPanel(this.targetState);
          layoutAndRefresh();
          if ((currentState == 10) && (this.targetState == 3)) {
            equipCommandMenu.selectIndex(0);
          }
          break itemListSetup;
        case 4: 
        case 6: 
        case 13: 
        case 28: 
          GameState.setKeyLabels(-1, 132);
          break itemListSetup;
        case 9: 
        case 11: 
          GameState.setKeyLabels(-2, -2);
          layoutRows(299);
          break itemListSetup;
        case 10: 
          layoutRows(299);
          break itemListSetup;
        case 12: 
          if (topMenu == null) {
            createItemMenus();
          } else {
            refreshItemList();
          }
          topMenu.markedIndex = -1;
          topMenu.focused = true;
          itemListMenu.focused = false;
          keyItemMenu.focused = false;
          itemListMenu.active = true;
          keyItemMenu.active = false;
          topMenu.setBounds(0, 0, 160, 30);
          topMenu.selected = 0;
          topMenu.relayout();
          topMenu.computeColumnOffsets();
          itemListMenu.setBounds(0, 30, 240, 269 - (10 + 2 * MainCanvas.lineHeight));
          itemListMenu.visibleRows = 0;
          itemListMenu.rowHeight = MainCanvas.lineHeight;
          itemListMenu.relayout();
          if (itemListMenu.visibleRows < itemListMenu.getRowCount()) {
            itemListMenu.centerContent(true, false);
          }
          break itemListSetup;
        case 17: 
        case 23: 
        case 26: 
          GameState.setKeyLabels(-2, -2);
        case 16: 
        case 22: 
          layoutRows(299 - (10 + 2 * MainCanvas.lineHeight));
          break itemListSetup;
        case 21: 
          itemListMenu.active = false;
          keyItemMenu.active = true;
          topMenu.focused = false;
          keyItemMenu.focused = true;
          keyItemMenu.clampScroll();
          break itemListSetup;
        default: 
          break itemListSetup;
        }
        GameState.markedSlot = -1;
        if (topMenu == null) {
          createItemMenus();
        } else {
          refreshItemList();
        }
        itemListMenu.active = true;
        keyItemMenu.active = false;
        topMenu.focused = false;
        topMenu.markedIndex = 0;
        itemListMenu.markedIndex = -1;
        itemListMenu.selected = 0;
        itemListMenu.focused = true;
        itemListMenu.setBounds(0, 30, 240, 269 - (10 + 2 * MainCanvas.lineHeight));
        itemListMenu.visibleRows = 0;
        itemListMenu.rowHeight = MainCanvas.lineHeight;
        itemListMenu.relayout();
        itemListMenu.clampScroll();
        if (itemListMenu.visibleRows < itemListMenu.getRowCount()) {
          itemListMenu.centerContent(true, false);
        }
        itemListMenu.wrapping = false;
        topMenu.setBounds(0, 0, 160, 30);
        topMenu.relayout();
        topMenu.computeColumnOffsets();
        itemListMenu.bindSlot(5);
      }
      if (currentState == 0)
      {
        rootMenu.markedIndex = rootMenu.selected;
        rootMenu.focused = false;
      }
    }
    super.commitState();
  }
  
  private void createItemMenus()
  {
    topMenu = new PagedGrid();
    char[][] commands = new char[3][];
    commands[0] = MainCanvas.getTextChars(110);
    commands[1] = MainCanvas.getTextChars(111);
    commands[2] = MainCanvas.getTextChars(112);
    topMenu.setContent(0, 0, 160, 30, true, commands, null);
    topMenu.columns = 3;
    topMenu.relayout();
    topMenu.computeColumnOffsets();
    itemListMenu = new PagedGrid();
    itemListMenu.setContent(0, 30, 240, 269 - (10 + 2 * MainCanvas.lineHeight), true, null, null);
    refreshItemList();
    itemListMenu.columns = 2;
    itemListMenu.relayout();
    if (itemListMenu.visibleRows < itemListMenu.getRowCount()) {
      itemListMenu.centerContent(true, false);
    }
    keyItemMenu = new PagedGrid();
    keyItemMenu.setContent(0, 30, 240, 269 - (10 + 2 * MainCanvas.lineHeight), true, null, null);
    refreshKeyItemList();
    keyItemMenu.columns = 2;
    keyItemMenu.relayout();
  }
  
  private static void refreshItemList()
  {
    int itemCount = GameState.playerData.itemSlots.length;
    int[] icons = new int[itemCount];
    char[][] names = new char[itemCount][];
    char[][] counts = new char[itemCount][];
    for (int j = 0; j < itemCount; j++)
    {
      char icon = GameState.itemTable[GameState.playerData.itemSlots[j][0]][2];
      icons[j] = (icon == 255? -1 : icon);
      if (GameState.playerData.itemSlots[j][1] != 0)
      {
        names[j] = MainCanvas.getTextChars(1034 + 2 * GameState.playerData.itemSlots[j][0]);
        counts[j] = MainCanvas.toChars(String.valueOf(GameState.playerData.itemSlots[j][1]));
      }
      else
      {
        names[j] = MainCanvas.toChars("");
        counts[j] = MainCanvas.toChars("");
      }
    }
    itemListMenu.cells = names;
    itemListMenu.icons = icons;
    itemListMenu.rightCells = counts;
  }
  
  private static void refreshKeyItemList()
  {
    int itemCount = 20;
    char[][] names = new char[itemCount][];
    for (int j = 0; j < itemCount; j++) {
      if (GameState.playerData.keyItemSlots[j] != 0) {
        names[j] = MainCanvas.getTextChars(1034 + 2 * GameState.playerData.keyItemSlots[j]);
      } else {
        names[j] = MainCanvas.toChars("");
      }
    }
    keyItemMenu.cells = names;
  }
  
  private static void drawRootMenu(Graphics g)
  {
    rootMenu.paint(g);
  }
  
  public final void drawContent(Graphics g)
  {
    if ((repaintNeeded) || (GameState.dirty) || (redrawPending))
    {
      MainCanvas.backBuffer.setClip(0, 0, 240, 320);
      drawBackground(MainCanvas.backBuffer);
      repaintNeeded = false;
      GameState.dirty = false;
      redrawPending = false;
    }
    if ((currentState != 7) && (currentState != 27) && (currentState != 28) && (currentState != 6) && (currentState != 8) && (currentState != 9)) {
      g.drawImage(MainCanvas.backImage, 0, 0, 0);
    }
    switch (currentState)
    {
    case 0: 
      drawRootMenu(g);
      break;
    case 1: 
      drawItemScreen(g);
      MainCanvas.drawTextBox(g, 1035 + 2 * GameState.playerData.itemSlots[itemListMenu.selected][0], 5, 
        299 - (10 + 2 * MainCanvas.lineHeight), 230, 10 + 2 * MainCanvas.lineHeight, 0, 6);
      break;
    case 2: 
      spellModeMenu.paint(g);
      spellGridMenu.paint(g);
      MainCanvas.drawTextBox(g, 
        847 + 2 * GameState.playerData.units[selectedUnit].knownSpells[spellGridMenu.getRow()][spellGridMenu
        .getColumn()], 5, 299 - (10 + 2 * MainCanvas.lineHeight), 230, 10 + 2 * MainCanvas.lineHeight, 0, 6);
      drawPoisonMark(g, selectedUnit, 23, 30 + (MainCanvas.lineHeight + 3 + 24) / 2 - unitSpriteHeight / 2);
      break;
    case 3: 
      drawEquipPanel(g, false);
      drawPoisonMark(g, selectedUnit, 23, 30 + MainCanvas.lineHeight / 2);
      break;
    case 4: 
      drawPoisonMark(g, selectedUnit, 10, 10);
      break;
    case 5: 
      drawRootMenu(g);
      if (blinkTick % 2 == 0) {
        drawUnitCursor(g, selectedUnit, 2, -2);
      }
      drawUnitCursor(g, this.cursorCell[0], 0, 0);
      drawScrollArrows(g, true);
      break;
    case 6: 
      GameState.drawOptions(g);
      break;
    case 10: 
      drawRootMenu(g);
      drawUnitCursor(g, this.cursorCell[0], 0, 0);
      drawScrollArrows(g, true);
      break;
    case 11: 
      if (slidePhase != 4)
      {
        if (GameState.dirty)
        {
          drawPartyScreen(MainCanvas.backBuffer, 2);
          GameState.dirty = false;
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(MainCanvas.backImage, 0, 0, 20);
        for (int i = 0; i < 4; i++) {
          if ((i >= firstVisibleMember) && (i < firstVisibleMember + visibleRows))
          {
            int x = 15;
            int y = 5 + (i - firstVisibleMember) * rowSpacing + 13;
            if (selectedUnit < this.cursorCell[0])
            {
              if (selectedUnit == i)
              {
                x = 15 + slideX;
                y += slideY;
              }
              else if (this.cursorCell[0] == i)
              {
                x = 15 - slideX;
                y -= slideY;
              }
            }
            else if (selectedUnit > this.cursorCell[0]) {
              if (selectedUnit == i)
              {
                x = 15 + slideX;
                y -= slideY;
              }
              else if (this.cursorCell[0] == i)
              {
                x = 15 - slideX;
                y += slideY;
              }
            }
            GameState.panelCache[GameState.playerData.units[i].menuSpriteSlot].drawFrame(g, unitFrames[i], 0, x, y, true);
          }
        }
      }
      break;
    case 12: 
      drawItemScreen(g);
      if (topMenu.selected == 1) {
        MainCanvas.drawTextBox(g, 87, 5, 299 - (10 + 2 * MainCanvas.lineHeight), 230, 10 + 2 * MainCanvas.lineHeight, 0, 6);
      }
      break;
    case 13: 
      topMenu.paint(g);
      for (int i = 0; i < 4; i++)
      {
        int x = 5 + (2 * i + 1) * 230 / 8;
        int y = 30 + (10 + 1 * MainCanvas.lineHeight) + MainCanvas.lineHeight + 5;
        g.setColor(16777215);
        MainCanvas.drawText(g, GameState.playerData.units[i].nameChars, x, 30 + (10 + 1 * MainCanvas.lineHeight) + 5, 17);
        g.setColor(658100);
        int centerOffset = -(GameState.panelCache[GameState.playerData.units[i].menuSpriteSlot].frameWidth(0) >> 1);
        centerOffset += GameState.panelCache[GameState.playerData.units[i].menuSpriteSlot].getAnchorX(0);
        if ((GameState.playerData.units[i].getClassMask() & highlightMask) != 0) {
          GameState.panelCache[GameState.playerData.units[i].menuSpriteSlot].drawFrame(g, 41, blinkTick, x + centerOffset, y, true);
        } else {
          GameState.panelCache[GameState.playerData.units[i].menuSpriteSlot].draw(g, 0, x + centerOffset, y);
        }
      }
      break;
    case 14: 
      spellModeMenu.paint(g);
      drawPoisonMark(g, selectedUnit, 23, 30 + (MainCanvas.lineHeight + 3 + 24) / 2 - unitSpriteHeight / 2);
      break;
    case 15: 
      spellModeMenu.paint(g);
      spellLevelMenu.paint(g);
      forgetConfirmMenu.paint(g);
      MainCanvas.drawTextBox(g, 847 + (chosenSpell << 1), 5, 299 - (10 + 2 * MainCanvas.lineHeight), 230, 
        10 + 2 * MainCanvas.lineHeight, 0, 6);
      drawPoisonMark(g, selectedUnit, 23, 30 + (MainCanvas.lineHeight + 3 + 24) / 2 - unitSpriteHeight / 2);
      break;
    case 16: 
      if (currentState == this.targetState) {
        if (GameState.spellTable[chosenSpell][1] == '\u0010')
        {
          drawUnitCursor(g, this.cursorCell[0], 0, 0);
        }
        else if (blinkTick % 2 == 0)
        {
          for (int j = 0; j < 4; j++) {
            drawUnitCursor(g, j, -2, -2);
          }
        }
      }
      break;
    case 17: 
      if ((chosenSpell != 18) && (chosenSpell != 29))
      {
        drawTargetEffect(g, chosenSpell, actionFrame - 1);
        drawScrollArrows(g, false);
      }
      else
      {
        Animation sprite = GameState.panelCache[GameState.playerData.units[cursorRow].menuSpriteSlot];
        char anim = GameState.spellTable[chosenSpell][6];
        int x = (240 - sprite.getFrameWidth(unitFrames[cursorRow], 0)) / 2 - 15;
        sprite.drawFrame(g, unitFrames[cursorRow], 0, x + 15, 98, true);
        GameState.effectPanel.drawAnimFrame(g, anim, actionFrame - 1, x + 27, 129);
      }
      break;
    case 19: 
      {
        drawUnitStatus(g, selectedUnit);
        drawStatHeader(g, 30 + MainCanvas.lineHeight / 2 + 4);
        drawEquipPanel(g, false);
        TileInfo member = GameState.playerData.units[selectedUnit];
        int textId = -1;
        switch (equipSlotMenu.selected)
        {
        case 0: 
          if (member.weaponIndex != -1) {
            textId = 1035 + 2 * (member.weaponIndex + 7);
          }
          break;
        case 1: 
          if (member.shieldIndex != -1) {
            textId = 1035 + 2 * (member.shieldIndex + 48);
          }
          break;
        case 2: 
          if (member.helmIndex != -1) {
            textId = 1035 + 2 * (member.helmIndex + 48);
          }
          break;
        case 3: 
          if (member.armorIndex != -1) {
            textId = 1035 + 2 * (member.armorIndex + 48);
          }
          break;
        case 4: 
          if (member.glovesIndex != -1) {
            textId = 1035 + 2 * (member.glovesIndex + 48);
          }
          break;
        }
        if (textId != -1)
        {
          GameState.drawFrame(g, 0, 299 - (10 + 2 * MainCanvas.lineHeight), 240, 10 + 2 * MainCanvas.lineHeight, 658100);
          MainCanvas.drawTextBox(g, textId, 5, 299 - (10 + 2 * MainCanvas.lineHeight), 230, 10 + 2 * MainCanvas.lineHeight, 0, 6);
        }
        drawPoisonMark(g, selectedUnit, 23, 30 + MainCanvas.lineHeight / 2);
        break;
      }
    case 20: 
      fillBlack(g);
      drawUnitStatus(g, selectedUnit);
      drawEquipPanel(g, true);
      drawPoisonMark(g, selectedUnit, 23, 30 + MainCanvas.lineHeight / 2);
      break;
    case 22: 
      if (GameState.spellTable[pendingAction][1] == '\u0010')
      {
        drawUnitCursor(g, this.cursorCell[0], 0, 0);
      }
      else if (blinkTick % 2 == 0)
      {
        for (int j = 0; j < 4; j++) {
          drawUnitCursor(g, j, -2, -2);
        }
      }
      drawScrollArrows(g, true);
      break;
    case 23: 
      drawTargetEffect(g, pendingAction, actionFrame - 1);
      drawScrollArrows(g, false);
      break;
    case 25: 
    case 40: 
      GameState.drawSaveMenu(g);
      break;
    case 27: 
      GameState.drawHelpMenu(g);
      break;
    case 28: 
      GameState.drawListPage(g);
      break;
    }
  }
  
  private static void fillBlack(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
  }
  
  private void drawBackground(Graphics g)
  {
    switch (currentState)
    {
    case 0: 
      drawHomeScreen(g);
      return;
    case 2: 
      fillBlack(g);
      drawUnitInfo(g, selectedUnit);
      drawStatHeader(g, 30 + (MainCanvas.lineHeight + 3 + 24) / 2 - 7);
      GameState.drawFrame(g, 0, 299 - (10 + 2 * MainCanvas.lineHeight), 240, 10 + 2 * MainCanvas.lineHeight, 658100);
      return;
    case 3: 
      fillBlack(g);
      drawUnitStatus(g, selectedUnit);
      drawStatHeader(g, 30 + MainCanvas.lineHeight / 2 + 4);
      return;
    case 4: 
      fillBlack(g);
      drawUnitStats(g, selectedUnit);
      drawStatHeader(g, 40);
      return;
    case 5: 
      drawHomeScreen(g);
      return;
    case 9: 
      return;
    case 10: 
      drawHomeScreen(g);
      return;
    case 11: 
      drawPartyScreen(g, 2);
      return;
    case 13: 
      fillBlack(g);
      drawItemGrid(g, GameState.playerData.itemSlots[GameState.markedSlot][0]);
      GameState.drawFrame(g, 0, 30 + (10 + 1 * MainCanvas.lineHeight), 240, 10 + 1 * MainCanvas.lineHeight + 24);
      return;
    case 14: 
      fillBlack(g);
      drawUnitInfo(g, selectedUnit);
      drawStatHeader(g, 30 + (MainCanvas.lineHeight + 3 + 24) / 2 - 7);
      spellGridMenu.paint(g);
      return;
    case 15: 
      fillBlack(g);
      drawSpellInfo(g, selectedUnit);
      GameState.drawFrame(g, 0, 299 - (10 + 2 * MainCanvas.lineHeight), 240, 10 + 2 * MainCanvas.lineHeight, 658100);
      return;
    case 16: 
      fillBlack(g);
      drawSpellTargetPanel(g, selectedUnit);
      drawScrollArrows(g, true);
      return;
    case 17: 
      if ((chosenSpell != 18) && (chosenSpell != 29)) {
        break;
      }
      fillBlack(g);
      return;
    case 18: 
      break;
    case 21: 
      fillBlack(g);
      drawItemScreen(g);
      MainCanvas.drawTextBox(g, 1035 + 2 * GameState.playerData.keyItemSlots[keyItemMenu.selected], 5, 
        299 - (10 + 2 * MainCanvas.lineHeight), 230, 10 + 2 * MainCanvas.lineHeight, 0, 6);
      return;
    case 22: 
    case 23: 
    case 24: 
      fillBlack(g);
      drawItemTargetPanel(g);
      return;
    case 25: 
    case 40: 
      fillBlack(g);
      GameState.drawSaveDialog(g);
      return;
    default: 
      return;
    }
    fillBlack(g);
    drawSpellTargetPanel(g, selectedUnit);
    drawScrollArrows(g, false);
  }
  
  private static void drawUnitStats(Graphics g, int unit)
  {
    TileInfo member = GameState.playerData.units[unit];
    GameState.drawFrame(g, 0, 0, 240, 70);
    GameState.drawFrame(g, 160, 0, 80, MainCanvas.lineHeight + 8);
    GameState.drawFrame(g, 0, 70, 78, 229);
    GameState.drawFrame(g, 78, 70, 162, 229);
    GameState.drawTextId(g, 90, 200, (MainCanvas.lineHeight + 8) / 2, 3);
    GameState.panelCache[member.menuSpriteSlot].drawFrame(g, unitFrames[unit], 0, 10, 10, true);
    MainCanvas.drawText(g, member.nameChars, 44, 10, 20);
    GameState.drawTextId(g, 7 + member.classId, 44, 10 + MainCanvas.lineHeight);
    GameState.drawTextString(g, GameState.getText(22) + member.memberLevel, 44 + MainCanvas.charWidth * 4, 10);
    GameState.drawTextId(g, 21, 5, 80, 20);
    GameState.drawTextString(g, member.hitPoints + "/" + member.maxHitPoints, 63, 80, 
      24);
    GameState.drawTextId(g, 23, 5, 93);
    for (int i = 0; i < 8; i++)
    {
      GameState.drawTextString(g, GameState.getText(22) + (i + 1) + "...", 15, 106 + i * 13, 20);
      GameState.drawTextString(g, member.spellCharges[i] + "/" + member.maxSpellCharges[i], 
        63, 106 + i * 13, 24);
    }
    GameState.drawTextId(g, 93, 44 + MainCanvas.charWidth * 4, 36, 20);
    GameState.drawTextString(g, "" + member.experiencePoints, 220, 36, 24);
    GameState.drawTextId(g, 94, 44 + MainCanvas.charWidth * 4, 49, 20);
    if (member.memberLevel < 50) {
      GameState.drawTextString(g, "" + (GameState.expTable[(member.memberLevel - 1)] - member.experiencePoints), 220, 49, 24);
    } else {
      GameState.drawTextId(g, 97, 220, 49, 24);
    }
    GameState.drawTextString(g, GameState.getText(95) + "...", 88, 80, 20);
    GameState.drawTextString(g, member.strengthStat + "", 154, 80, 24);
    GameState.drawTextString(g, GameState.getText(96) + "...", 88, 93);
    GameState.drawTextString(g, member.agilityStat + "", 154, 93, 24);
    GameState.drawTextString(g, GameState.getText(98) + "...", 88, 106);
    GameState.drawTextString(g, member.intelligenceStat + "", 154, 106, 24);
    GameState.drawTextString(g, GameState.getText(99) + "...", 88, 119);
    GameState.drawTextString(g, member.vitalityStat + "", 154, 119, 24);
    GameState.drawTextString(g, GameState.getText(100) + "...", 88, 132);
    GameState.drawTextString(g, member.luckStat + "", 154, 132, 24);
    GameState.drawTextString(g, GameState.getText(101) + "...", 164, 80, 20);
    GameState.drawTextString(g, GameState.getAttack(unit) + "", 230, 80, 24);
    GameState.drawTextString(g, GameState.getText(102) + "...", 164, 93, 20);
    GameState.drawTextString(g, GameState.getAccuracy(unit) + "", 230, 93, 24);
    GameState.drawTextString(g, GameState.getText(103) + "...", 164, 106, 20);
    GameState.drawTextString(g, GameState.getDefence(unit) + "", 230, 106, 24);
    GameState.drawTextString(g, GameState.getText(104) + "...", 164, 119, 20);
    GameState.drawTextString(g, GameState.getEvasion(unit) + "", 230, 119, 24);
    GameState.drawTextId(g, 105, 88, 150 + 0 * MainCanvas.lineHeight, 20);
    GameState.drawTextId(g, 106, 88, 150 + 1 * MainCanvas.lineHeight, 20);
    GameState.drawTextId(g, 107, 88, 150 + 2 * MainCanvas.lineHeight, 20);
    GameState.drawTextId(g, 108, 88, 150 + 3 * MainCanvas.lineHeight, 20);
    GameState.drawTextId(g, 109, 88, 150 + 4 * MainCanvas.lineHeight, 20);
    GameState.drawTextId(g, 1034 + 2 * (member.weaponIndex + 7), 88 + MainCanvas.charWidth * 2 + 10, 150 + 0 * MainCanvas.lineHeight, 20);
    GameState.drawTextId(g, 1034 + 2 * (member.shieldIndex + 48), 88 + MainCanvas.charWidth * 2 + 10, 150 + 1 * MainCanvas.lineHeight, 20);
    GameState.drawTextId(g, 1034 + 2 * (member.helmIndex + 48), 88 + MainCanvas.charWidth * 2 + 10, 150 + 2 * MainCanvas.lineHeight, 20);
    GameState.drawTextId(g, 1034 + 2 * (member.armorIndex + 48), 88 + MainCanvas.charWidth * 2 + 10, 150 + 3 * MainCanvas.lineHeight, 20);
    GameState.drawTextId(g, 1034 + 2 * (member.glovesIndex + 48), 88 + MainCanvas.charWidth * 2 + 10, 150 + 4 * MainCanvas.lineHeight, 20);
    int[] icons = new int[5];
    icons[0] = GameState.itemTable[member.weaponIndex + 7][2];
    icons[1] = GameState.itemTable[member.shieldIndex + 48][2];
    icons[2] = GameState.itemTable[member.helmIndex + 48][2];
    icons[3] = GameState.itemTable[member.armorIndex + 48][2];
    icons[4] = GameState.itemTable[member.glovesIndex + 48][2];
    for (int i = 0; i < icons.length; i++) {
      if (icons[i] != 255) {
        GameState.iconPanel.draw(g, icons[i], 88 + MainCanvas.charWidth * 2, 150 + i * MainCanvas.lineHeight + 2);
      }
    }
  }
  
  private static void drawPoisonMark(Graphics g, int unit, int x, int y)
  {
    if ((GameState.playerData.units[unit].statusBits & 0x4) != 0) {
      GameState.statusIcons.draw(g, 18 + blinkTick % 10 / 5, x, y);
    }
  }
  
  private static void drawItemGrid(Graphics g, int itemId)
  {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    if ((itemId >= 7) && (itemId < 48)) {
      highlightMask = GameState.weaponTable[(itemId - 7)][2];
    } else if (itemId >= 48) {
      highlightMask = GameState.armorTable[(itemId - 48)][0];
    }
    GameState.drawFrame(g, 160, 0, 80, 30);
    GameState.drawFrame(g, 0, 299 - (10 + 2 * MainCanvas.lineHeight), 240, 10 + 2 * MainCanvas.lineHeight, 658100);
    GameState.drawTextId(g, 30, 200, 15, 3);
    MainCanvas.drawTextBox(g, 1035 + 2 * itemId, 5, 299 - (10 + 2 * MainCanvas.lineHeight), 230, 
      10 + 2 * MainCanvas.lineHeight, 0, 6);
    GameState.drawFrame(g, 0, 30, 240, 10 + 1 * MainCanvas.lineHeight);
    GameState.drawFrame(g, 0, 30 + (10 + 1 * MainCanvas.lineHeight), 240, 10 + 1 * MainCanvas.lineHeight + 24);
    GameState.drawFrame(g, 0, 30 + (10 + 1 * MainCanvas.lineHeight) + (10 + 1 * MainCanvas.lineHeight + 24), 
      240, 299 - (10 + 2 * MainCanvas.lineHeight) - 30 - (10 + 1 * MainCanvas.lineHeight) - (
      10 + 1 * MainCanvas.lineHeight + 24));
    int slot = itemListMenu.selected;
    char icon;
    if ((icon = GameState.itemTable[GameState.playerData.itemSlots[slot][0]][2]) != '\377') {
      GameState.iconPanel.draw(g, icon, 15 - GameState.iconPanel.frameWidth(icon) - 1, 38);
    }
    if (GameState.playerData.itemSlots[slot][1] > 0)
    {
      GameState.drawTextId(g, 1034 + 2 * GameState.playerData.itemSlots[slot][0], 15, 35);
      GameState.drawTextString(g, "" + GameState.playerData.itemSlots[slot][1], 115, 35, 24);
    }
    for (int j = 0; j < 12; j++)
    {
      int classBit = 1 << j;
      if (j >= 6) {
        classBit = 256 << j - 6;
      }
      int x = j % 3 * 240 / 3 + 40;
      int y = 30 + (10 + 1 * MainCanvas.lineHeight) + (10 + 1 * MainCanvas.lineHeight + 24) + 5 + j / 3 * MainCanvas.lineHeight;
      if (y + MainCanvas.lineHeight > 30 + (10 + 1 * MainCanvas.lineHeight) + (10 + 1 * MainCanvas.lineHeight + 24) + (299 - (10 + 2 * MainCanvas.lineHeight) - 30 - 
        (10 + 1 * MainCanvas.lineHeight) - (10 + 1 * MainCanvas.lineHeight + 24)) - 5) {
        break;
      }
      MainCanvas.setTextColor((highlightMask & classBit) != 0 ? 0 : 1);
      GameState.drawTextId(g, 7 + j, x, y, 17);
    }
    MainCanvas.setTextColor(0);
  }
  
  private void drawItemTargetPanel(Graphics g)
  {
    GameState.drawFrame(g, 0, 0, 169, memberListHeight);
    GameState.drawFrame(g, 164, 0, 76, 30);
    GameState.drawFrame(g, 164, 30, 76, 30);
    GameState.drawFrame(g, 164, 60, 76, 299 - (10 + 2 * MainCanvas.lineHeight) - 60);
    GameState.drawFrame(g, 0, 299 - (10 + 2 * MainCanvas.lineHeight), 240, 10 + 2 * MainCanvas.lineHeight, 658100);
    MainCanvas.drawTextBox(g, 1034 + 2 * GameState.playerData.itemSlots[GameState.markedSlot][0], 169, 0, 66, 30, 0, 3);
    
    MainCanvas.drawTextBox(g, 1035 + 2 * GameState.playerData.itemSlots[GameState.markedSlot][0], 5, 299 - (10 + 2 * MainCanvas.lineHeight), 230, 
      10 + 2 * MainCanvas.lineHeight, 0, 6);
    
    GameState.drawTextId(g, 115, 169, 45, 6);
    
    GameState.drawTextString(g, "" + GameState.playerData.itemSlots[GameState.markedSlot][1], 235, 45, 10);
    for (int k = 0; k < 4; k++) {
      drawUnitDetail(g, k, -1);
    }
    drawScrollArrows(g, false);
  }
  
  private void drawSpellTargetPanel(Graphics g, int unit)
  {
    GameState.drawFrame(g, 0, 0, 169, memberListHeight);
    GameState.drawFrame(g, 164, 0, 76, 30);
    GameState.drawFrame(g, 164, 30, 76, 299 - (10 + 2 * MainCanvas.lineHeight) - 30);
    GameState.drawFrame(g, 0, 299 - (10 + 2 * MainCanvas.lineHeight), 240, 10 + 2 * MainCanvas.lineHeight, 658100);
    byte spellId = GameState.playerData.units[unit].knownSpells[spellGridMenu.getRow()][spellGridMenu.getColumn()];
    GameState.drawTextId(g, 846 + 2 * spellId, 202, 15, 3);
    MainCanvas.drawTextBox(g, 847 + 2 * spellId, 5, 299 - (10 + 2 * MainCanvas.lineHeight), 230, 10 + 2 * MainCanvas.lineHeight, 0, 6);
    if ((spellId >= 1) && (spellId < 33)) {
      GameState.iconPanel.draw(g, 13, 169, 12);
    }
    if (spellId >= 33) {
      GameState.iconPanel.draw(g, 14, 169, 12);
    }
    for (int i = 0; i < 4; i++) {
      drawUnitDetail(g, i, -1);
    }
    GameState.panelCache[GameState.playerData.units[unit].menuSpriteSlot].drawFrame(g, unitFrames[unit], 0, 165, 46, true);
    MainCanvas.drawText(g, GameState.playerData.units[unit].nameChars, 188, 46, 20);
    GameState.drawTextString(g, GameState.getText(22) + GameState.playerData.units[unit].memberLevel, 188, 46 + MainCanvas.lineHeight, 20);
    GameState.drawTextId(g, 23, 169, 80, 20);
    if (215 > 30 + (299 - (10 + 2 * MainCanvas.lineHeight) - 30) - 5) {
      GameState.drawTextString(g, GameState.getText(22) + (spellGridMenu.getRow() + 1) + "... ", 179, 95, 20);
      
      GameState.drawTextString(g, "" + GameState.playerData.units[unit].spellCharges[spellGridMenu.getRow()] + "/" + GameState.playerData.units[unit].maxSpellCharges[spellGridMenu.getRow()], 225, 95, 
        24);
    } else {
      for (int i = 0; i < 8; i++)
      {
        GameState.drawTextString(g, GameState.getText(22) + (i + 1) + "... ", 179, 95 + i * 15, 20);
        
        GameState.drawTextString(g, "" + GameState.playerData.units[unit].spellCharges[i] + "/" + GameState.playerData.units[unit].maxSpellCharges[i], 225, 
          95 + i * 15, 24);
      }
    }
  }
  
  private static void drawTargetEffect(Graphics g, int actionId, int frame)
  {
    char anim = GameState.spellTable[actionId][6];
    if (GameState.spellTable[actionId][1] == '\b') {
      for (int i = 0; i < 4; i++) {
        if ((i >= firstVisibleMember) && (i < firstVisibleMember + visibleRows)) {
          GameState.effectPanel.drawAnimFrame(g, anim, frame, 27, 49 + (i - firstVisibleMember) * rowSpacing);
        }
      }
    } else {
      GameState.effectPanel.drawAnimFrame(g, anim, frame, 27, 49 + (cursorRow - firstVisibleMember) * rowSpacing);
    }
  }
  
  private static void drawStatHeader(Graphics g, int y)
  {
    GameState.iconPanel.draw(g, 20, 5, y);
    MainCanvas.drawText(g, MainCanvas.getTextChars(28), 15, y + 7 + 1, 10);
    GameState.iconPanel.draw(g, 21, 222, y);
    MainCanvas.drawText(g, MainCanvas.getTextChars(29), 225, y + 7 + 1, 6);
  }
  
  private static void drawItemScreen(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    topMenu.paint(g);
    itemListMenu.paint(g);
    keyItemMenu.paint(g);
    GameState.drawFrame(g, 160, 0, 80, 30);
    GameState.drawFrame(g, 0, 299 - (10 + 2 * MainCanvas.lineHeight), 240, 10 + 2 * MainCanvas.lineHeight, 658100);
    GameState.drawTextId(g, 30, 200, 15, 3);
  }
  
  private void drawHomeScreen(Graphics g)
  {
    drawPartyScreen(g, -1);
  }
  
  private void drawPartyScreen(Graphics g, int parts)
  {
    String empty = "";
    fillBlack(g);
    GameState.drawFrame(g, 0, 0, 169, memberListHeight);
    GameState.drawFrame(g, 164, 259 - (10 + 3 * MainCanvas.lineHeight) - (10 + 2 * MainCanvas.lineHeight), 76, 10 + 2 * MainCanvas.lineHeight);
    GameState.drawFrame(g, 164, 259, 76, 40);
    GameState.drawFrame(g, 164, 259 - (10 + 3 * MainCanvas.lineHeight), 76, 10 + 3 * MainCanvas.lineHeight);
    
    GameState.drawTextId(g, 25, 169, 259 - (10 + 3 * MainCanvas.lineHeight) + 5, 20);
    GameState.drawTextId(g, 24, 169, 259 - (10 + 3 * MainCanvas.lineHeight) + 5 + MainCanvas.lineHeight, 20);
    int stepsLabel = 26;
    if (MainCanvas.getTextWidth(26) + MainCanvas.textWidth(empty + GameState.playerData.stepCount) > 66) {
      stepsLabel = 27;
    }
    GameState.drawTextId(g, stepsLabel, 169, 259 - (10 + 3 * MainCanvas.lineHeight) + 5 + 2 * MainCanvas.lineHeight, 20);
    
    GameState.drawTextString(g, empty + GameState.playerData.gold, 235, 259 - (10 + 3 * MainCanvas.lineHeight) + 5, 24);
    
    GameState.drawTextString(g, GameState.formatTime(GameState.playerData.playSeconds), 235, 259 - (10 + 3 * MainCanvas.lineHeight) + 5 + MainCanvas.lineHeight, 24);
    
    GameState.drawTextString(g, empty + GameState.playerData.stepCount, 235, 259 - (10 + 3 * MainCanvas.lineHeight) + 5 + MainCanvas.lineHeight * 2, 24);
    
    rootMenu.paint(g);
    
    MainCanvas.drawText(g, GameState.playerData.caption, 169, 259 - (10 + 3 * MainCanvas.lineHeight) - (10 + 2 * MainCanvas.lineHeight), 66, 10 + 2 * MainCanvas.lineHeight, 0, 3);
    for (int j = 0; j < 4; j++)
    {
      GameState.badgeSprite.paletteIndex = (GameState.playerData.storyFlags[badgeFlags[j]] ? j : 4);
      GameState.badgeSprite.drawAligned(g, 0, 173 + j * 15, 266, 0);
      GameState.badgeSprite.paletteIndex = -1;
      drawUnitDetail(g, j, parts);
    }
    drawScrollArrows(g, false);
    redrawPending = false;
  }
  
  private static void drawUnitCursor(Graphics g, int unit, int dx, int dy)
  {
    if (unit < firstVisibleMember) {
      return;
    }
    if (unit >= firstVisibleMember + visibleRows) {
      return;
    }
    unit -= firstVisibleMember;
    GameState.cursorPanel.draw(g, 0, 5 + dx, 5 + unit * rowSpacing + 13 + 7 + 
      dy);
  }
  
  private static void drawUnitDetail(Graphics g, int unit, int parts)
  {
    if (unit < firstVisibleMember) {
      return;
    }
    if (unit >= firstVisibleMember + visibleRows) {
      return;
    }
    int row = unit - firstVisibleMember;
    if ((parts & 0x2) != 0)
    {
      GameState.drawTextString(g, 
        GameState.getText(7 + GameState.playerData.units[unit].classId) + " " + GameState.getText(22) + GameState.playerData.units[unit].memberLevel, 
        60, 5 + row * rowSpacing, 20);
      
      MainCanvas.drawText(g, GameState.playerData.units[unit].nameChars, 10, 5 + row * rowSpacing, 20);
      
      GameState.drawTextId(g, 21, 42, 5 + row * rowSpacing + MainCanvas.lineHeight, 20);
      GameState.drawTextString(g, GameState.playerData.units[unit].hitPoints + "/" + GameState.playerData.units[unit].maxHitPoints, 
        60, 5 + row * rowSpacing + MainCanvas.lineHeight, 20);
      
      GameState.drawTextId(g, 23, 42, 5 + row * rowSpacing + 13 + MainCanvas.lineHeight, 20);
      
      for (int i = 0; i < 4; i++)
      {
        GameState.drawTextString(g, GameState.playerData.units[unit].spellCharges[i] + "/" + GameState.playerData.units[unit].maxSpellCharges[i], 
          60 + i * 24, 5 + row * rowSpacing + 13 + MainCanvas.lineHeight, 20);
        GameState.drawTextString(g, GameState.playerData.units[unit].spellCharges[(i + 4)] + "/" + GameState.playerData.units[unit].maxSpellCharges[(i + 4)], 
          60 + i * 24, 5 + row * rowSpacing + 26 + MainCanvas.lineHeight, 20);
      }
    }
    if ((parts & 0x1) != 0) {
      GameState.panelCache[GameState.playerData.units[unit].menuSpriteSlot].drawFrame(g, unitFrames[unit], 0, 15, 5 + row * rowSpacing + MainCanvas.lineHeight, true);
    }
    if ((parts & 0x4) != 0) {
      if ((GameState.playerData.units[unit].statusBits & 0x4) != 0) {
        GameState.statusIcons.draw(g, 18 + blinkTick % 10 / 5, 5, row * rowSpacing + 5 + MainCanvas.lineHeight);
      }
    }
  }
  
  private static void clampMemberScroll()
  {
    if (visibleRows == 4)
    {
      firstVisibleMember = 0;
      return;
    }
    int oldOffset = firstVisibleMember;
    if (firstVisibleMember > 4 - visibleRows) {
      firstVisibleMember = (4 - visibleRows);
    }
    if (cursorRow < firstVisibleMember) {
      firstVisibleMember = cursorRow;
    }
    if (cursorRow > firstVisibleMember + (visibleRows - 1)) {
      firstVisibleMember = (cursorRow - (visibleRows - 1));
    }
    if (firstVisibleMember != oldOffset) {
      repaintNeeded = true;
    }
  }
  
  private static void drawScrollArrows(Graphics g, boolean active)
  {
    if (visibleRows == 4) {
      return;
    }
    int iconOffset = 0;
    if (!active) {
      iconOffset = 11;
    }
    GameState.iconPanel.draw(g, 16 + iconOffset, 158, 0, 0, false);
    GameState.iconPanel.draw(g, 15 + iconOffset, 158, memberListHeight - 6, 0, false);
  }
  
  private static void buildRootMenu()
  {
    layoutRows(299);
    char[][] entries = new char[8][];
    entries[0] = MainCanvas.getTextChars(30);
    entries[1] = MainCanvas.getTextChars(31);
    entries[2] = MainCanvas.getTextChars(89);
    entries[3] = MainCanvas.getTextChars(90);
    entries[4] = MainCanvas.getTextChars(91);
    entries[5] = MainCanvas.getTextChars(261);
    entries[6] = MainCanvas.getTextChars(262);
    entries[7] = MainCanvas.getTextChars(85);
    rootMenu = new PagedGrid();
    rootMenu.bindSlot(0);
    rootMenu.setContent(164, 0, 76, 259 - (10 + 3 * MainCanvas.lineHeight) - (10 + 2 * MainCanvas.lineHeight), true, entries, null);
    rootMenu.visibleRows = 0;
    rootMenu.relayout();
    rootMenu.focused = true;
    rootMenu.centerContent(true, false);
  }
  
  private static void layoutRows(int height)
  {
    memberListHeight = height;
    visibleRows = 4;
    rowSpacing = ((height - 10) / 4);
    if (rowSpacing <= 52)
    {
      visibleRows = ((height - 10) / 52);
      rowSpacing = ((height - 10) / visibleRows);
    }
    clampMemberScroll();
  }
  
  private static void drawUnitInfo(Graphics g, int unit)
  {
    TileInfo member = GameState.playerData.units[unit];
    GameState.drawFrame(g, 150, 0, 90, 30);
    GameState.drawFrame(g, 0, 30, 240, MainCanvas.lineHeight + 3 + 24);
    GameState.drawTextId(g, 31, 195, 15, 3);
    int textY = 30 + (MainCanvas.lineHeight + 3 + 24) / 2 - MainCanvas.lineHeight + 1;
    
    MainCanvas.drawText(g, member.nameChars, 60, textY, 4);
    
    GameState.drawTextId(g, 21, 60, textY + MainCanvas.lineHeight, 4);
    
    String maxHp = "" + member.maxHitPoints;
    for (; maxHp.length() < 3; maxHp = " " + maxHp) {}
    GameState.drawTextString(g, member.hitPoints + "/" + maxHp, 130, textY + MainCanvas.lineHeight, 8);
    
    GameState.drawTextId(g, 7 + member.classId, 140, textY, 4);
    
    GameState.drawTextString(g, GameState.getText(22) + member.memberLevel, 140, textY + MainCanvas.lineHeight, 4);
    unitSpriteHeight = GameState.panelCache[member.menuSpriteSlot].getFrameHeight(unitFrames[unit], 0);
    GameState.panelCache[member.menuSpriteSlot].drawFrame(g, unitFrames[unit], 0, 23, 30 + (MainCanvas.lineHeight + 3 + 24) / 2 - unitSpriteHeight / 2, true);
    
    GameState.drawFrame(g, 0, 299 - (10 + 2 * MainCanvas.lineHeight), 240, 10 + 2 * MainCanvas.lineHeight, 658100);
  }
  
  private static void drawSpellInfo(Graphics g, int unit)
  {
    drawUnitInfo(g, unit);
    GameState.drawFrame(g, 0, 30 + (MainCanvas.lineHeight + 3 + 24) + 30, 240, 299 - (10 + 2 * MainCanvas.lineHeight) - (
      30 + (MainCanvas.lineHeight + 3 + 24) + 30));
    
    GameState.drawTextId(g, 846 + 2 * chosenSpell, 20, 30 + (MainCanvas.lineHeight + 3 + 24) + 30 + 20);
    
    GameState.drawTextId(g, 114, 20, 30 + (MainCanvas.lineHeight + 3 + 24) + 30 + 20 + 20);
  }
  
  private static void ensureSpellMenus()
  {
    if (spellModeMenu == null)
    {
      spellModeMenu = new PagedGrid();
      spellModeMenu.setContent(0, 0, 150, 30, true, null, null);
      spellModeMenu.cells = new char[][] { MainCanvas.getTextChars(110), MainCanvas.getTextChars(113) };
    }
    if (spellGridMenu == null)
    {
      spellGridMenu = new PagedGrid();
      spellGridMenu.setContent(0, 30 + (MainCanvas.lineHeight + 3 + 24), 240, 299 - (10 + 2 * MainCanvas.lineHeight) - (30 + (MainCanvas.lineHeight + 3 + 24)), true, null, null);
      spellGridMenu.labels = new char[8][];
      spellGridMenu.cells = new char[24][];
      spellGridMenu.icons = new int[24];
      spellGridMenu.cellColors = new int[24];
    }
    if (forgetConfirmMenu == null)
    {
      forgetConfirmMenu = new PagedGrid();
      forgetConfirmMenu.setContent(190, 30 + (MainCanvas.lineHeight + 3 + 24) + 30, 50, 50, true, null, null);
      forgetConfirmMenu.cells = new char[][] { MainCanvas.getTextChars(19), MainCanvas.getTextChars(20) };
    }
    if (spellLevelMenu == null)
    {
      spellLevelMenu = new PagedGrid();
      spellLevelMenu.setContent(0, 30 + (MainCanvas.lineHeight + 3 + 24), 240, 30, true, null, null);
      spellLevelMenu.labels = new char[1][];
      spellLevelMenu.cells = new char[3][];
      spellLevelMenu.icons = new int[3];
      spellLevelMenu.cellColors = new int[3];
    }
  }
  
  private static void layoutSpellMenus(int state)
  {
    spellModeMenu.setBounds(0, 0, 150, 30);
    spellModeMenu.columns = 2;
    if (state != 15)
    {
      spellGridMenu.setBounds(0, 30 + (MainCanvas.lineHeight + 3 + 24), 240, 
        299 - (10 + 2 * MainCanvas.lineHeight) - (30 + (MainCanvas.lineHeight + 3 + 24)));
      spellGridMenu.extraLeft = 40;
      spellGridMenu.columns = 3;
    }
    else
    {
      spellLevelMenu.setBounds(0, 30 + (MainCanvas.lineHeight + 3 + 24), 240, 30);
      spellLevelMenu.extraLeft = 40;
      spellLevelMenu.columns = 3;
      forgetConfirmMenu.setBounds(190, 30 + (MainCanvas.lineHeight + 3 + 24) + 30, 50, 50);
      forgetConfirmMenu.columns = 1;
    }
  }
  
  private static void fillSpellMenus(int state)
  {
    if (state != 15)
    {
      fillSpellNames(spellGridMenu, 0, 8, selectedUnit);
      fillSpellColors(spellGridMenu, 0, 8, selectedUnit, spellModeMenu.selected == 0);
    }
    else
    {
      int level = spellGridMenu.getRow();
      fillSpellNames(spellLevelMenu, level, level + 1, selectedUnit);
      fillSpellColors(spellLevelMenu, level, level + 1, selectedUnit, false);
    }
  }
  
  private static void relayoutSpellMenus(int state)
  {
    spellModeMenu.columns = 2;
    spellModeMenu.visibleRows = 0;
    spellModeMenu.rowHeight = 0;
    spellModeMenu.relayout();
    if (state != 15)
    {
      spellGridMenu.visibleRows = 0;
      spellGridMenu.rowHeight = 0;
      spellGridMenu.relayout();
    }
    else
    {
      spellLevelMenu.visibleRows = 0;
      spellLevelMenu.rowHeight = 0;
      spellLevelMenu.relayout();
      forgetConfirmMenu.visibleRows = 0;
      forgetConfirmMenu.rowHeight = 0;
      forgetConfirmMenu.relayout();
      forgetConfirmMenu.centerContent(true, true);
    }
  }
  
  private static void setupMenus(int state)
  {
    layoutSpellMenus(state);
    relayoutSpellMenus(state);
  }
  
  private static void resetSpellMenuFlags()
  {
    spellGridMenu.focused = false;
    spellGridMenu.markedIndex = -1;
    spellModeMenu.focused = false;
    spellModeMenu.markedIndex = -1;
  }
  
  private static void fillSpellNames(PagedGrid menu, int firstLevel, int endLevel, int unit)
  {
    int cell = 0;
    for (int j = firstLevel; j < endLevel; j++)
    {
      menu.labels[(cell / 3)] = MainCanvas.toChars("L" + (j + 1) + " " + GameState.playerData.units[unit].spellCharges[j] + "/" + GameState.playerData.units[unit].maxSpellCharges[j]);
      
      for (int k = 0; k < 3; k++)
      {
        byte spellId = GameState.playerData.units[unit].knownSpells[j][k];
        menu.cells[cell] = MainCanvas.getTextChars(846 + 2 * spellId);
        if ((spellId >= 1) && (spellId < 33)) {
          menu.icons[cell] = 13;
        } else if (spellId >= 33) {
          menu.icons[cell] = 14;
        } else {
          menu.icons[cell] = -1;
        }
        cell++;
      }
    }
  }
  
  private static void fillSpellColors(PagedGrid menu, int firstLevel, int endLevel, int unit, boolean useMode)
  {
    int cell = 0;
    for (int j = firstLevel; j < endLevel; j++)
    {
      menu.labels[(cell / 3)] = MainCanvas.toChars("L" + (j + 1) + " " + GameState.playerData.units[unit].spellCharges[j] + "/" + GameState.playerData.units[unit].maxSpellCharges[j]);
      
      for (int k = 0; k < 3; k++)
      {
        byte spellId = GameState.playerData.units[unit].knownSpells[j][k];
        if ((useMode) && ((GameState.playerData.units[unit].spellCharges[j] == 0) || ((GameState.playerData.mapId == 0) && ((spellId == 22) || (spellId == 51))) || (GameState.spellTable[spellId][0] == '\u0002'))) {
          menu.cellColors[cell] = 1;
        } else {
          menu.cellColors[cell] = 0;
        }
        cell++;
      }
    }
  }
  
  private static void drawUnitStatus(Graphics g, int unit)
  {
    GameState.drawFrame(g, 180, 0, 60, 30);
    
    GameState.drawTextId(g, 89, 210, 15, 3);
    TileInfo member = GameState.playerData.units[unit];
    GameState.drawFrame(g, 0, 30, 240, 
      299 - (10 + 2 * MainCanvas.lineHeight) - (10 + 4 * MainCanvas.lineHeight) - 30);
    MainCanvas.drawText(g, member.nameChars, 115, 30 + MainCanvas.lineHeight / 2, 24);
    GameState.drawTextId(g, 7 + member.classId, 125, 30 + MainCanvas.lineHeight / 2, 20);
    String maxHp = "" + member.maxHitPoints;
    for (; maxHp.length() < 3; maxHp = " " + maxHp) {}
    GameState.drawTextString(g, GameState.getText(21) + " " + member.hitPoints + "/" + 
      maxHp, 5, 30 + MainCanvas.lineHeight / 2 + 22 + MainCanvas.lineHeight / 2, 20);
    GameState.drawTextString(g, GameState.getText(22) + member.memberLevel, 5, 30 + MainCanvas.lineHeight / 2 + 22 + 
      MainCanvas.lineHeight / 2 + MainCanvas.lineHeight, 20);
    GameState.panelCache[member.menuSpriteSlot].drawFrame(g, unitFrames[unit], 0, 23, 30 + MainCanvas.lineHeight / 2, true);
  }
  
  private static void ensureEquipMenus()
  {
    if (equipCommandMenu == null)
    {
      equipCommandMenu = new PagedGrid();
      equipCommandMenu.setContent(0, 0, 180, 30, true, null, null);
      equipCommandMenu.cells = new char[][] { MainCanvas.getTextChars(89), MainCanvas.getTextChars(117), MainCanvas.getTextChars(118) };
    }
    if (equipSlotMenu == null)
    {
      equipSlotMenu = new PagedGrid();
      equipSlotMenu.setContent(75, 30 + MainCanvas.lineHeight / 2 + 22 + MainCanvas.lineHeight / 2, 165, 
        30 + (299 - (10 + 2 * MainCanvas.lineHeight) - (10 + 4 * MainCanvas.lineHeight) - 30) - (30 + MainCanvas.lineHeight / 2 + 22 + MainCanvas.lineHeight / 2) - 5, false, null, null);
      
      equipSlotMenu.labels = new char[5][];
      equipSlotMenu.cells = new char[5][];
      equipSlotMenu.icons = new int[5];
      equipSlotMenu.labels[0] = MainCanvas.getTextChars(105);
      equipSlotMenu.labels[1] = MainCanvas.getTextChars(106);
      equipSlotMenu.labels[2] = MainCanvas.getTextChars(107);
      equipSlotMenu.labels[3] = MainCanvas.getTextChars(108);
      equipSlotMenu.labels[4] = MainCanvas.getTextChars(109);
    }
    if (equipChoiceMenu == null)
    {
      equipChoiceMenu = new PagedGrid();
      equipChoiceMenu.setContent(0, 299 - (10 + 2 * MainCanvas.lineHeight) - (10 + 4 * MainCanvas.lineHeight), 144, 
        10 + 4 * MainCanvas.lineHeight, true, null, null);
    }
  }
  
  private static void layoutEquipMenus()
  {
    equipCommandMenu.setBounds(0, 0, 180, 30);
    equipCommandMenu.columns = 3;
    equipSlotMenu.setBounds(75, 30 + MainCanvas.lineHeight / 2 + 22 + MainCanvas.lineHeight / 2, 165, 30 + (
      299 - (10 + 2 * MainCanvas.lineHeight) - (10 + 4 * MainCanvas.lineHeight) - 30) - (30 + MainCanvas.lineHeight / 2 + 22 + MainCanvas.lineHeight / 2) - 
      5);
    equipSlotMenu.extraLeft = (MainCanvas.charWidth * 2);
    equipSlotMenu.visibleRows = 0;
    equipSlotMenu.rowHeight = MainCanvas.lineHeight;
    equipSlotMenu.columns = 1;
    equipChoiceMenu.setBounds(0, 299 - (10 + 2 * MainCanvas.lineHeight) - (10 + 4 * MainCanvas.lineHeight), 144, 
      10 + 4 * MainCanvas.lineHeight);
    equipChoiceMenu.columns = 1;
    equipChoiceMenu.visibleRows = 0;
    equipChoiceMenu.rowHeight = MainCanvas.lineHeight;
  }
  
  private static void fillEquipStats(int state)
  {
    currentStatTexts[0] = (GameState.getAttack(selectedUnit) + "*");
    currentStatTexts[1] = (GameState.getAccuracy(selectedUnit) + "*");
    currentStatTexts[2] = (GameState.getDefence(selectedUnit) + "*");
    currentStatTexts[3] = (GameState.getEvasion(selectedUnit) + "*");
    if ((state == 19) && (equipCommandMenu.selected == 2)) {
      buildStatDiff(selectedUnit, equipSlotMenu.selected, -1);
    } else if (state == 20) {
      buildStatDiff(selectedUnit, equipSlotMenu.selected, equipChoiceMenu.selected);
    } else {
      changedStatTexts[0] = "";
      changedStatTexts[1] = "";
      changedStatTexts[2] = "";
      changedStatTexts[3] = "";
    }
  }
  
  private static void refreshEquipSlots()
  {
    char[][] names = equipSlotMenu.cells;
    TileInfo member = GameState.playerData.units[selectedUnit];
    names[0] = MainCanvas.getTextChars(1034 + 2 * (member.weaponIndex + 7));
    names[1] = MainCanvas.getTextChars(1034 + 2 * (member.shieldIndex + 48));
    names[2] = MainCanvas.getTextChars(1034 + 2 * (member.helmIndex + 48));
    names[3] = MainCanvas.getTextChars(1034 + 2 * (member.armorIndex + 48));
    names[4] = MainCanvas.getTextChars(1034 + 2 * (member.glovesIndex + 48));
    equipSlotMenu.icons[0] = (member.weaponIndex == 0? -1 : GameState.itemTable[member.weaponIndex + 7][2]);
    
    equipSlotMenu.icons[1] = (member.shieldIndex == 0? -1 : GameState.itemTable[member.shieldIndex + 48][2]);
    
    equipSlotMenu.icons[2] = (member.helmIndex == 0? -1 : GameState.itemTable[member.helmIndex + 48][2]);
    
    equipSlotMenu.icons[3] = (member.armorIndex == 0? -1 : GameState.itemTable[member.armorIndex + 48][2]);
    
    equipSlotMenu.icons[4] = (member.glovesIndex == 0? -1 : GameState.itemTable[member.glovesIndex + 48][2]);
  }
  
  private static void updateEquipChoiceMenu(int state)
  {
    if (state == 20) {
      refreshEquipChoices();
    } else {
      equipChoiceMenu.icons = null;
      equipChoiceMenu.cells = null;
    }
  }
  
  private static void relayoutEquipMenus()
  {
    equipCommandMenu.columns = 3;
    equipCommandMenu.visibleRows = 0;
    equipCommandMenu.rowHeight = 0;
    equipCommandMenu.relayout();
    equipCommandMenu.computeColumnOffsets();
    equipSlotMenu.visibleRows = 0;
    equipSlotMenu.rowHeight = MainCanvas.lineHeight;
    equipSlotMenu.relayout();
    equipChoiceMenu.visibleRows = 0;
    equipChoiceMenu.rowHeight = MainCanvas.lineHeight;
    equipChoiceMenu.layout(false);
  }
  
  private static void refreshEquipPanel(int state)
  {
    fillEquipStats(state);
    refreshEquipSlots();
    updateEquipChoiceMenu(state);
  }
  
  private static void layoutAndRefresh()
  {
    layoutEquipMenus();
    relayoutEquipMenus();
  }
  
  private static void resetEquipMenuFlags()
  {
    equipChoiceMenu.focused = false;
    equipChoiceMenu.markedIndex = -1;
    equipSlotMenu.focused = false;
    equipSlotMenu.markedIndex = -1;
    equipCommandMenu.focused = false;
    equipCommandMenu.markedIndex = -1;
  }
  
  private static void drawStatsPanel(Graphics g)
  {
    int top = 299 - (10 + 2 * MainCanvas.lineHeight) - (10 + 4 * MainCanvas.lineHeight) + 5 + (10 + 4 * MainCanvas.lineHeight - 4 * MainCanvas.lineHeight - 10) / 2;
    GameState.drawFrame(g, 144, 299 - (10 + 2 * MainCanvas.lineHeight) - (10 + 4 * MainCanvas.lineHeight), 96, 10 + 4 * MainCanvas.lineHeight);
    GameState.drawTextId(g, 101, 149, top);
    GameState.drawTextId(g, 102, 149, top + MainCanvas.lineHeight);
    GameState.drawTextId(g, 103, 149, top + 2 * MainCanvas.lineHeight);
    GameState.drawTextId(g, 104, 149, top + 3 * MainCanvas.lineHeight);
    for (int j = 0; j < 4; j++)
    {
      MainCanvas.setTextColor(0);
      GameState.drawTextString(g, currentStatTexts[j], 207, top + j * MainCanvas.lineHeight, 24);
      char[] valueChars = MainCanvas.toChars(changedStatTexts[j]);
      MainCanvas.setTextColor(changedStatColors[j]);
      MainCanvas.drawText(g, valueChars, 235, top + j * MainCanvas.lineHeight, 24);
    }
    MainCanvas.setTextColor(0);
  }
  
  private static void drawEquipPanel(Graphics g, boolean showDescription)
  {
    equipCommandMenu.paint(g);
    equipChoiceMenu.paint(g);
    drawStatsPanel(g);
    GameState.drawFrame(g, 0, 299 - (10 + 2 * MainCanvas.lineHeight), 240, 10 + 2 * MainCanvas.lineHeight, 658100);
    if ((showDescription) && (equipChoices != null) && (equipChoiceMenu.selected >= 0) && (equipChoiceMenu.selected < equipChoices.length))
    {
      MainCanvas.drawTextBox(g, 1035 + 2 * equipChoices[equipChoiceMenu.selected][0], 5, 299 - (10 + 2 * MainCanvas.lineHeight), 230, 10 + 2 * MainCanvas.lineHeight, 0, 6);
    }
    equipSlotMenu.paint(g);
  }
  
  private static void buildStatDiff(int unit, int slot, int candidate)
  {
    short itemId = candidate == -1? -1 : equipChoices[candidate][0];
    int attack = GameState.getAttack(unit);
    int accuracy = GameState.getAccuracy(unit);
    int defence = GameState.getDefence(unit);
    int evasion = GameState.getEvasion(unit);
    int newAttack = attack;
    int newAccuracy = accuracy;
    int newDefence = defence;
    int newEvasion = evasion;
    int evasionColor = 0;
    int defenceColor = 0;
    int accuracyColor = 0;
    int attackColor = 0;
    if (slot == 0)
    {
      int equipId = itemId != -1? itemId - 7 : 0;
      newAttack = GameState.computeAttack(unit, (byte)equipId);
      newAccuracy = GameState.computeAccuracy(unit, (byte)equipId);
      if (newAttack < attack) {
        attackColor = 3;
      } else if (newAttack > attack) {
        attackColor = 2;
      } else {
        attackColor = 0;
      }
      if (newAccuracy < accuracy) {
        accuracyColor = 3;
      } else if (newAccuracy > accuracy) {
        accuracyColor = 2;
      } else {
        accuracyColor = 0;
      }
    }
    else
    {
      int equipId = itemId != -1? itemId - 48 : 0;
      newDefence = GameState.computeDefence(unit, slot, (byte)equipId);
      newEvasion = GameState.computeEvasion(unit, slot, (byte)equipId);
      if (newDefence < defence) {
        defenceColor = 3;
      } else if (newDefence > defence) {
        defenceColor = 2;
      } else {
        defenceColor = 0;
      }
      if (newEvasion < evasion) {
        evasionColor = 3;
      } else if (newEvasion > evasion) {
        evasionColor = 2;
      } else {
        evasionColor = 0;
      }
    }
    changedStatTexts[0] = (newAttack + "");
    changedStatColors[0] = attackColor;
    changedStatTexts[1] = (newAccuracy + "");
    changedStatColors[1] = accuracyColor;
    changedStatTexts[2] = (newDefence + "");
    changedStatColors[2] = defenceColor;
    changedStatTexts[3] = (newEvasion + "");
    changedStatColors[3] = evasionColor;
  }
  
  private static void refreshEquipChoices()
  {
    char[][] names = new char[equipChoices.length][];
    int[] icons = new int[equipChoices.length];
    for (int i = 0; i < equipChoices.length; i++)
    {
      short itemId = equipChoices[i][0];
      char icon = GameState.itemTable[itemId][2];
      names[i] = MainCanvas.getTextChars(1034 + 2 * itemId);
      icons[i] = (icon == 255? -1 : icon);
    }
    equipChoiceMenu.cells = names;
    equipChoiceMenu.icons = icons;
  }
  
  static
  {
    firstVisibleMember = 0;
    visibleRows = 4;
    cursorRow = 0;
  }
}
