import javax.microedition.lcdui.Graphics;

public final class BattleCanvas
  extends GameState
{
  public static int tick2 = 0;
  public static int slideX;
  public static int slideY;
  public static int slidePhase;
  public static int selectedUnit;
  public static int[] unitFrames = new int[4];
  public static short[][] pendingSkills;
  public static int actionFrame;
  public static int pendingAction;
  public static int highlightMask;
  public static byte[] slotKeys = { 46, 45, 48, 47 };
  public static int listHeight2;
  public static int rowSpacing;
  public static int scrollOffset2 = 0;
  public static int visibleRows = 4;
  public static int cursorRow = 0;
  
  public static PagedGrid headerMenu;
  
  public static PagedGrid slotMenu;
  
  public static PagedGrid skillListMenu;
  
  public static PagedGrid itemMenu;
  
  public static PagedGrid mainMenu2;
  
  public static PagedGrid topMenu;
  
  public static PagedGrid unitMenu;
  
  public static PagedGrid formationMenu;
  
  public static PagedGrid actionMenu;
  
  public static PagedGrid subMenu;
  
  public static PagedGrid detailMenu;
  
  public static String[] statLabels = new String[4];
  
  public static String[] statValues = new String[4];
  
  public static int[] statModes = new int[4];
  
  public static int pendingState;
  
  public static int nextState;
  
  public static int effectId;
  
  public static int effectDir;
  
  public static int effectTimer;
  
  public static boolean repaintNeeded;
  
  public static int textWidth = 0;
  
  public final void initGame()
  {
    scrollOffset = -1;
    this.targetScroll = 0;
    getSound = true;
    buildMainMenu();
  }
  
  public final void clearMenus()
  {
    headerMenu = null;
    slotMenu = null;
    skillListMenu = null;
    itemMenu = null;
    mainMenu2 = null;
    topMenu = null;
    unitMenu = null;
    formationMenu = null;
    actionMenu = null;
    subMenu = null;
    detailMenu = null;
    for (int i = 0; i < 4; i++)
    {
      statLabels[i] = null;
      statValues[i] = null;
    }
  }
  
  private static void refreshUnitFlags(boolean paramBoolean)
  {
    for (int i = 0; i < 4; i++)
    {
      int j = unitFrames[i];
      if ((GameState.playerData.units[i].count & 0x4) != 0) {
        unitFrames[i] = 31;
      } else if ((GameState.playerData.units[i].count & 0x2) != 0) {
        unitFrames[i] = 42;
      } else if ((GameState.playerData.units[i].count & 0x1) != 0) {
        unitFrames[i] = 32;
      } else if (GameState.playerData.units[i].width <= GameState.playerData.units[i].height / 10) {
        unitFrames[i] = 31;
      } else {
        unitFrames[i] = 30;
      }
      if ((j != unitFrames[i]) && (paramBoolean)) {
        repaintNeeded = true;
      }
    }
  }
  
  private static void sortSkillSlots()
  {
    // empty slots get the highest key so they end up at the back
    for (int i = 0; i < GameState.playerData.itemSlots.length; i++) {
      if (GameState.playerData.itemSlots[i][1] == 0) {
        GameState.playerData.itemSlots[i][0] = 255;
      }
    }
    // shell sort by item id
    int j = 1;
    while (j <= GameState.playerData.itemSlots.length / 3) {
      j = j * 3 + 1;
    }
    while (j > 0)
    {
      for (int k = j; k < GameState.playerData.itemSlots.length; k++)
      {
        short[] row = GameState.playerData.itemSlots[k];
        int n;
        for (n = k; (n > j - 1) && (GameState.playerData.itemSlots[(n - j)][0] >= row[0]); n -= j) {
          GameState.playerData.itemSlots[n] = GameState.playerData.itemSlots[(n - j)];
        }
        GameState.playerData.itemSlots[n] = row;
      }
      j = (j - 1) / 3;
    }
    for (int i = 0; i < GameState.playerData.itemSlots.length; i++) {
      if (GameState.playerData.itemSlots[i][0] == 255) {
        GameState.playerData.itemSlots[i][0] = 0;
      }
    }
  }
  
  private static boolean canUseAction(int paramInt1, int paramInt2)
  {
    switch (GameState.infoTexts[paramInt1][4])
    {
    case 0: 
      return true;
    case 8: 
      return (GameState.playerData.units[paramInt2].count & GameState.infoTexts[paramInt1][2]) != 0;
    case 7: 
    case 15: 
      if (GameState.infoTexts[paramInt1][1] == '\u0010')
      {
        if ((GameState.playerData.units[paramInt2].width != GameState.playerData.units[paramInt2].height) && ((GameState.playerData.units[paramInt2].count & 0x3) == 0)) {
          return true;
        }
        return false;
      }
      boolean bool = false;
      for (int i = 0; i < 4; i++) {
        if ((GameState.playerData.units[i].width != GameState.playerData.units[i].height) && ((GameState.playerData.units[i].count & 0x3) == 0)) {
          bool = true;
        }
      }
      return bool;
    }
    return false;
  }
  
  private static void applyAction(int paramInt1, int paramInt2)
  {
    switch (GameState.infoTexts[paramInt1][4])
    {
    case 7: 
      char c = GameState.infoTexts[paramInt1][2];
      int j = c + (GameState.random.nextInt() >>> 1) % c;
      if (GameState.infoTexts[paramInt1][1] == '\u0010')
      {
        if ((GameState.playerData.units[paramInt2].count & 0x3) == 0)
        {
          GameState.playerData.units[paramInt2].width += j;
          if (GameState.playerData.units[paramInt2].width >= GameState.playerData.units[paramInt2].height) {
            GameState.playerData.units[paramInt2].width = GameState.playerData.units[paramInt2].height;
          }
        }
      }
      else {
        for (int k = 0; k < 4; k++) {
          if ((GameState.playerData.units[k].count & 0x3) == 0)
          {
            GameState.playerData.units[k].width += j;
            if (GameState.playerData.units[k].width >= GameState.playerData.units[k].height) {
              GameState.playerData.units[k].width = GameState.playerData.units[k].height;
            }
          }
        }
      }
      break;
    case 8: 
      int i = 255 - GameState.infoTexts[paramInt1][2];
      GameState.playerData.units[paramInt2].count &= i;
      if (paramInt1 == 18) {
        GameState.playerData.units[paramInt2].width = 1;
      }
      if (paramInt1 == 29) {
        GameState.playerData.units[paramInt2].width = GameState.playerData.units[paramInt2].height;
      }
      break;
    case 15: 
      if ((GameState.playerData.units[paramInt2].count & 0x3) == 0)
      {
        GameState.playerData.units[paramInt2].width = GameState.playerData.units[paramInt2].height;
        GameState.playerData.units[paramInt2].count &= 0x3;
      }
      break;
    }
  }
  
  private static void setSlotValue(int paramInt1, int paramInt2, short paramShort)
  {
    // j stays 0 when the removed item found no stack to return to
    int j = 0;
    switch (paramInt2)
    {
    case 0: 
      if (GameState.playerData.units[paramInt1].hue == 0) {
        j = 1;
      }
      for (int k = 0; k < GameState.playerData.itemSlots.length; k++)
      {
        if (GameState.playerData.itemSlots[k][0] == GameState.playerData.units[paramInt1].hue + 7)
        {
          GameState.playerData.itemSlots[k][1]++;
          j = 1;
        }
        if (GameState.playerData.itemSlots[k][0] == paramShort)
        {
          GameState.playerData.itemSlots[k][1]--;
          if (GameState.playerData.itemSlots[k][1] == 0) {
            GameState.playerData.itemSlots[k][0] = 0;
          }
        }
      }
      if (j == 0) {
        for (int k = 0; k < GameState.playerData.itemSlots.length; k++) {
          if (GameState.playerData.itemSlots[k][1] == 0)
          {
            GameState.playerData.itemSlots[k][1]++;
            GameState.playerData.itemSlots[k][0] = ((short)(GameState.playerData.units[paramInt1].hue + 7));
            break;
          }
        }
      }
      GameState.playerData.units[paramInt1].hue = ((byte)(paramShort - 7));
      break;
    case 1: 
      if (GameState.playerData.units[paramInt1].intensity == 0) {
        j = 1;
      }
      for (int k = 0; k < GameState.playerData.itemSlots.length; k++)
      {
        if (GameState.playerData.itemSlots[k][0] == GameState.playerData.units[paramInt1].intensity + 48)
        {
          GameState.playerData.itemSlots[k][1]++;
          j = 1;
        }
        if (GameState.playerData.itemSlots[k][0] == paramShort)
        {
          GameState.playerData.itemSlots[k][1]--;
          if (GameState.playerData.itemSlots[k][1] == 0) {
            GameState.playerData.itemSlots[k][0] = 0;
          }
        }
      }
      if (j == 0) {
        for (int k = 0; k < GameState.playerData.itemSlots.length; k++) {
          if (GameState.playerData.itemSlots[k][1] == 0)
          {
            GameState.playerData.itemSlots[k][1]++;
            GameState.playerData.itemSlots[k][0] = ((short)(GameState.playerData.units[paramInt1].intensity + 48));
            break;
          }
        }
      }
      GameState.playerData.units[paramInt1].intensity = ((byte)(paramShort - 48));
      break;
    case 2: 
      if (GameState.playerData.units[paramInt1].jitter == 0) {
        j = 1;
      }
      for (int k = 0; k < GameState.playerData.itemSlots.length; k++)
      {
        if (GameState.playerData.itemSlots[k][0] == GameState.playerData.units[paramInt1].jitter + 48)
        {
          GameState.playerData.itemSlots[k][1]++;
          j = 1;
        }
        if (GameState.playerData.itemSlots[k][0] == paramShort)
        {
          GameState.playerData.itemSlots[k][1]--;
          if (GameState.playerData.itemSlots[k][1] == 0) {
            GameState.playerData.itemSlots[k][0] = 0;
          }
        }
      }
      if (j == 0) {
        for (int k = 0; k < GameState.playerData.itemSlots.length; k++) {
          if (GameState.playerData.itemSlots[k][1] == 0)
          {
            GameState.playerData.itemSlots[k][1]++;
            GameState.playerData.itemSlots[k][0] = ((short)(GameState.playerData.units[paramInt1].jitter + 48));
            break;
          }
        }
      }
      GameState.playerData.units[paramInt1].jitter = ((byte)(paramShort - 48));
      break;
    case 3: 
      if (GameState.playerData.units[paramInt1].stamina == 0) {
        j = 1;
      }
      for (int k = 0; k < GameState.playerData.itemSlots.length; k++)
      {
        if (GameState.playerData.itemSlots[k][0] == GameState.playerData.units[paramInt1].stamina + 48)
        {
          GameState.playerData.itemSlots[k][1]++;
          j = 1;
        }
        if (GameState.playerData.itemSlots[k][0] == paramShort)
        {
          GameState.playerData.itemSlots[k][1]--;
          if (GameState.playerData.itemSlots[k][1] == 0) {
            GameState.playerData.itemSlots[k][0] = 0;
          }
        }
      }
      if (j == 0) {
        for (int k = 0; k < GameState.playerData.itemSlots.length; k++) {
          if (GameState.playerData.itemSlots[k][1] == 0)
          {
            GameState.playerData.itemSlots[k][1]++;
            GameState.playerData.itemSlots[k][0] = ((short)(GameState.playerData.units[paramInt1].stamina + 48));
            break;
          }
        }
      }
      GameState.playerData.units[paramInt1].stamina = ((byte)(paramShort - 48));
      break;
    case 4: 
      if (GameState.playerData.units[paramInt1].comp == 0) {
        j = 1;
      }
      for (int k = 0; k < GameState.playerData.itemSlots.length; k++)
      {
        if (GameState.playerData.itemSlots[k][0] == GameState.playerData.units[paramInt1].comp + 48)
        {
          GameState.playerData.itemSlots[k][1]++;
          j = 1;
        }
        if (GameState.playerData.itemSlots[k][0] == paramShort)
        {
          GameState.playerData.itemSlots[k][1]--;
          if (GameState.playerData.itemSlots[k][1] == 0) {
            GameState.playerData.itemSlots[k][0] = 0;
          }
        }
      }
      if (j == 0) {
        for (int k = 0; k < GameState.playerData.itemSlots.length; k++) {
          if (GameState.playerData.itemSlots[k][1] == 0)
          {
            GameState.playerData.itemSlots[k][1]++;
            GameState.playerData.itemSlots[k][0] = ((short)(GameState.playerData.units[paramInt1].comp + 48));
            break;
          }
        }
      }
      GameState.playerData.units[paramInt1].comp = ((byte)(paramShort - 48));
      break;
    }
  }
  
  private static void autoAssign(int paramInt)
  {
    int[] arrayOfInt = new int[2];
    short[][] arrayOfShort = findSlotsOfType(paramInt, 0);
    if (arrayOfShort != null) {
      for (int i = 0; i < arrayOfShort.length; i++) {
        if (GameState.getHeroBonus(paramInt) < GameState.getAdjustedValue(paramInt, (byte)(arrayOfShort[i][0] - 7))) {
          setSlotValue(paramInt, 0, arrayOfShort[i][0]);
        }
      }
    }
    if (((GameState.playerData.units[paramInt].calls == 8) || (GameState.playerData.units[paramInt].calls == 2)) && (GameState.playerData.units[paramInt].flags * 2 >= GameState.getHeroBonus(paramInt)))
    {
      setSlotValue(paramInt, 0, (short)128);
      clearSlot(0, paramInt);
    }
    for (int i = 1; i <= 4; i++)
    {
      arrayOfShort = findSlotsOfType(paramInt, i);
      if (arrayOfShort != null) {
        for (int j = 0; j < arrayOfShort.length; j++)
        {
          arrayOfInt[0] = GameState.getMaxStat(paramInt);
          arrayOfInt[1] = GameState.computeElementBonus(paramInt, i, (byte)(arrayOfShort[j][0] - 48));
          if ((arrayOfInt[0] < arrayOfInt[1]) || ((arrayOfInt[0] == arrayOfInt[1]) && (GameState.getCombatAttack(paramInt) < GameState.computeStat(paramInt, i, (byte)(arrayOfShort[j][0] - 48))))) {
            setSlotValue(paramInt, i, arrayOfShort[j][0]);
          }
        }
      }
    }
    if (((GameState.playerData.units[paramInt].calls == 8) || (GameState.playerData.units[paramInt].calls == 2)) && (GameState.playerData.units[paramInt].flags >= GameState.getMaxStat(paramInt)))
    {
      setSlotValue(paramInt, 1, (short)128);
      clearSlot(1, paramInt);
      setSlotValue(paramInt, 2, (short)128);
      clearSlot(2, paramInt);
      setSlotValue(paramInt, 3, (short)128);
      clearSlot(3, paramInt);
      setSlotValue(paramInt, 4, (short)128);
      clearSlot(4, paramInt);
    }
  }
  
  private static void clearSlot(int paramInt1, int paramInt2)
  {
    switch (paramInt1)
    {
    case 0: 
      GameState.playerData.units[paramInt2].hue = 0;
      break;
    case 1: 
      GameState.playerData.units[paramInt2].intensity = 0;
      break;
    case 2: 
      GameState.playerData.units[paramInt2].jitter = 0;
      break;
    case 3: 
      GameState.playerData.units[paramInt2].stamina = 0;
      break;
    case 4: 
      GameState.playerData.units[paramInt2].comp = 0;
    }
  }
  
  private static short[][] findSlotsOfType(int paramInt1, int paramInt2)
  {
    int i = 0;
    int[] arrayOfInt = new int[40];
    int j = 0;
    int k = 0;
    switch (paramInt2)
    {
    case 0: 
      j = 8;
      k = 47;
      break;
    case 1: 
      j = 65;
      k = 73;
      break;
    case 2: 
      j = 74;
      k = 80;
      break;
    case 3: 
      j = 49;
      k = 64;
      break;
    case 4: 
      j = 81;
      k = 88;
    }
    for (int m = 0; m < GameState.playerData.itemSlots.length; m++) {
      if ((GameState.playerData.itemSlots[m][0] >= j) && (GameState.playerData.itemSlots[m][0] <= k)) {
        if (paramInt2 == 0? (GameState.statTable[(GameState.playerData.itemSlots[m][0] - 7)][2] & GameState.playerData.units[paramInt1].getSize()) != 0 : 
          (GameState.tableA[(GameState.playerData.itemSlots[m][0] - 48)][0] & GameState.playerData.units[paramInt1].getSize()) != 0)
        {
          arrayOfInt[i] = m;
          i++;
        }
      }
    }
    if (i == 0) {
      return (short[][])null;
    }
    short[][] arrayOfShort = new short[i][2];
    for (int m = 0; m < arrayOfShort.length; m++) {
      arrayOfShort[m] = GameState.playerData.itemSlots[arrayOfInt[m]];
    }
    return arrayOfShort;
  }
  
  public final int getSelection()
  {
    if ((GameState.musicToggle) && (MainCanvas.frameCounter % 10 == 0) && (!GameState.isKeyPressed(0, 11))) {
      GameState.handleKey(0, 11);
    }
    if (GameState.dirty) {
      repaintNeeded = true;
    }
    tick2 += 1;
    if (tick2 >= 100) {
      tick2 = 0;
    }
    refreshUnitFlags(true);
    int i;
    switch (scrollOffset)
    {
    case 0: 
      i = mainMenu2.pollInput();
      if (i == -2)
      {
        GameState.setKeyBank(1);
        GameState.handleKey(1, 8);
        this.targetScroll = 9;
      }
      else if (i != -1)
      {
        GameState.handleKey(1, 1);
        handleMainChoice(i);
      }
      break;
    case 1: 
      i = unitMenu.pollInput();
      switch (i)
      {
      case -2: 
        GameState.setKeyBank(1);
        GameState.handleKey(1, 8);
        if (GameState.markedSlot != -1)
        {
          GameState.markedSlot = -1;
          unitMenu.hoverIndex = -1;
        }
        else
        {
          this.targetScroll = 12;
          getSound = true;
        }
        break;
      case -1: 
        break;
      default: 
        GameState.handleKey(1, 1);
        if (GameState.markedSlot != -1)
        {
          short j = GameState.playerData.itemSlots[GameState.markedSlot][0];
          if (GameState.markedSlot == unitMenu.selected)
          {
            if ((j >= 1) && (j <= 6))
            {
              if (j == 1)
              {
                pendingAction = 91;
              }
              else if (j == 2)
              {
                pendingAction = 92;
              }
              else if (j == 3)
              {
                pendingAction = 93;
              }
              else
              {
                getSound = true;
                if ((GameState.playerData.lastEvent != 0) && (GameState.playerData.lastEvent != 2))
                {
                  GameState.handleKey(1, 2);
                  break;
                }
                if (GameState.playerData.stageKind != 0)
                {
                  GameState.handleKey(1, 2);
                  break;
                }
                if (j == 4)
                {
                  removeItem(4, 1);
                  GameState.handleKey(1, 1);
                  return 5;
                }
                if (j == 5)
                {
                  removeItem(5, 1);
                  GameState.handleKey(1, 1);
                  return 6;
                }
                if (j == 6)
                {
                  removeItem(6, 1);
                  GameState.handleKey(1, 1);
                  return 7;
                }
              }
              this.targetScroll = 22;
            }
            else if (j != 0) {
              this.targetScroll = 13;
            } else {
              GameState.handleKey(1, 2);
            }
          }
          else
          {
            // swap the marked slot with the selected one
            short[] arrayOfShort = GameState.playerData.itemSlots[unitMenu.selected];
            GameState.playerData.itemSlots[unitMenu.selected] = GameState.playerData.itemSlots[GameState.markedSlot];
            GameState.playerData.itemSlots[GameState.markedSlot] = arrayOfShort;
            char[] arrayOfChar1 = unitMenu.cells[unitMenu.selected];
            unitMenu.cells[unitMenu.selected] = unitMenu.cells[GameState.markedSlot];
            unitMenu.cells[GameState.markedSlot] = arrayOfChar1;
            char[] arrayOfChar2 = unitMenu.rightCells[unitMenu.selected];
            unitMenu.rightCells[unitMenu.selected] = unitMenu.rightCells[GameState.markedSlot];
            unitMenu.rightCells[GameState.markedSlot] = arrayOfChar2;
            int k = unitMenu.icons[unitMenu.selected];
            unitMenu.icons[unitMenu.selected] = unitMenu.icons[GameState.markedSlot];
            unitMenu.icons[GameState.markedSlot] = k;
            unitMenu.hoverIndex = -1;
            GameState.markedSlot = -1;
          }
          getSound = true;
        }
        else
        {
          GameState.markedSlot = unitMenu.selected;
          unitMenu.hoverIndex = GameState.markedSlot;
        }
        break;
      }
      break;
    case 2: 
      if (MainCanvas.isKeyPressed(2L, 2L))
      {
        GameState.handleKey(1, 0);
        selectedUnit -= 1;
        // skip members that cannot act
        for (;;)
        {
          if (selectedUnit < 0) {
            selectedUnit = 3;
          } else if ((GameState.playerData.units[selectedUnit].count & 0x3) != 0) {
            selectedUnit -= 1;
          } else {
            break;
          }
        }
        syncSlotMenus(scrollOffset);
        setupMenus(scrollOffset);
        getSound = true;
        break;
      }
      if (MainCanvas.isKeyPressed(8L, 8L))
      {
        GameState.handleKey(1, 0);
        selectedUnit += 1;
        for (;;)
        {
          if (selectedUnit > 3) {
            selectedUnit = 0;
          } else if ((GameState.playerData.units[selectedUnit].count & 0x3) != 0) {
            selectedUnit += 1;
          } else {
            break;
          }
        }
        syncSlotMenus(scrollOffset);
        setupMenus(scrollOffset);
        getSound = true;
        break;
      }
      switch (slotMenu.pollInput())
      {
      case -2: 
        if (GameState.optionValues[2] == 0) {
          slotMenu.selectIndex(0);
        }
        GameState.setKeyBank(1);
        GameState.handleKey(1, 8);
        this.targetScroll = 14;
        break;
      case -1: 
        break;
      default: 
        int m = slotMenu.getRow();
        fadeTimer = GameState.playerData.units[selectedUnit].data[m][slotMenu.getColumn()];
        if (headerMenu.selected == 0)
        {
          if ((GameState.infoTexts[fadeTimer][0] == '\u0002') || (GameState.playerData.units[selectedUnit].bufferA[m] == 0) || (fadeTimer == 0) || ((GameState.playerData.stageKind == 0) && ((fadeTimer == 22) || (fadeTimer == 51))))
          {
            GameState.setKeyBank(1);
            GameState.handleKey(1, 2);
          }
          else
          {
            GameState.handleKey(1, 1);
            if (fadeTimer == 22)
            {
              GameState.playerData.units[selectedUnit].bufferA[m]--;
              return 3;
            }
            if (fadeTimer == 51)
            {
              GameState.playerData.units[selectedUnit].bufferA[m]--;
              return 2;
            }
            this.targetScroll = 16;
          }
        }
        else if (fadeTimer == 0)
        {
          GameState.setKeyBank(1);
          GameState.handleKey(1, 2);
        }
        else
        {
          GameState.handleKey(1, 1);
          this.targetScroll = 15;
        }
        break;
      }
      break;
    case 3: 
      if (MainCanvas.isKeyPressed(2L, 2L))
      {
        GameState.handleKey(1, 0);
        selectedUnit -= 1;
        if (selectedUnit < 0) {
          selectedUnit = 3;
        }
        refreshActionPanel(scrollOffset);
        getSound = true;
      }
      else if (MainCanvas.isKeyPressed(8L, 8L))
      {
        GameState.handleKey(1, 0);
        selectedUnit += 1;
        if (selectedUnit > 3) {
          selectedUnit = 0;
        }
        refreshActionPanel(scrollOffset);
        getSound = true;
      }
      else
      {
        i = actionMenu.pollInput();
        switch (i)
        {
        case -2: 
          GameState.setKeyBank(1);
          GameState.handleKey(1, 8);
          this.targetScroll = 10;
          getSound = true;
          break;
        case -1: 
          break;
        default: 
          GameState.handleKey(1, 1);
          if (actionMenu.selected == 1)
          {
            autoAssign(selectedUnit);
            autoAssign(selectedUnit);
            getSound = true;
            refreshActionPanel(scrollOffset);
          }
          else
          {
            this.targetScroll = 19;
          }
        }
      }
      break;
    case 4: 
      if (MainCanvas.isKeyPressed(532480L, 532480L))
      {
        GameState.setKeyBank(1);
        GameState.handleKey(1, 8);
        getSound = true;
        this.targetScroll = 10;
      }
      else if (MainCanvas.isKeyPressed(2L, 2L))
      {
        GameState.handleKey(1, 0);
        selectedUnit -= 1;
        if (selectedUnit < 0) {
          selectedUnit = 3;
        }
        getSound = true;
      }
      else if (MainCanvas.isKeyPressed(8L, 8L))
      {
        GameState.handleKey(1, 0);
        selectedUnit += 1;
        if (selectedUnit > 3) {
          selectedUnit = 0;
        }
        getSound = true;
      }
      break;
    case 5: 
      if (MainCanvas.isKeyPressed(532480L, 532480L))
      {
        GameState.setKeyBank(1);
        GameState.handleKey(1, 8);
        this.targetScroll = 10;
      }
      else if (MainCanvas.isKeyPressed(20512L, 20512L))
      {
        if (((GameState.playerData.units[this.scrollState[0]].count & 0x3) == 0) && (selectedUnit != this.scrollState[0]))
        {
          GameState.handleKey(1, 1);
          slideX = 0;
          slideY = 0;
          slidePhase = 0;
          this.targetScroll = 11;
        }
        else
        {
          GameState.setKeyBank(1);
          GameState.handleKey(1, 2);
        }
        break;
      }
      else if (MainCanvas.isKeyPressed(131076L, 131136L))
      {
        GameState.handleKey(1, 0);
        if (this.scrollState[0] > 0) {
          this.scrollState[0] -= 1;
        } else {
          this.scrollState[0] = 3;
        }
      }
      else if (MainCanvas.isKeyPressed(262400L, 262160L))
      {
        GameState.handleKey(1, 0);
        if (this.scrollState[0] < 3) {
          this.scrollState[0] += 1;
        } else {
          this.scrollState[0] = 0;
        }
      }
      cursorRow = this.scrollState[0];
      clampScroll2();
      break;
    case 6: 
      if (MainCanvas.isKeyPressed(532480L, 532480L))
      {
        GameState.handleKey(1, 8);
        GameState.savePersistentCounters();
        this.targetScroll = 0;
      }
      else
      {
        GameState.handleOptionInput();
      }
      break;
    case 7: 
      if (GameState.mainMenu == null) {
        GameState.initMainMenu();
      }
      GameState.relayoutMainMenu();
      this.targetScroll = 27;
    case 27: 
      i = GameState.mainMenu.pollInput();
      if (i >= 0)
      {
        GameState.handleKey(1, 1);
        GameState.openListPage(i);
        this.targetScroll = 28;
      }
      if (i == -2)
      {
        GameState.handleKey(1, 8);
        this.targetScroll = 0;
      }
      break;
    case 8: 
      GameState.initSaveScreen();
      GameState.inBattle = true;
      GameState.compactView = false;
      GameState.setSlotMember(GameState.playerData, -1, false);
      GameState.setTitle(MainCanvas.getTextChars(85));
      GameState.pushMessage(MainCanvas.getTextChars(86), false);
      GameState.layoutPanel();
      GameState.setSaveSlot(0);
      GameState.dialogChoice = 1;
      GameState.configScreen.selected = 1;
      this.targetScroll = 25;
      break;
    case 9: 
      GameState.setKeyBank(0);
      this.targetScroll = 0;
      return 1;
    case 10: 
      if (MainCanvas.isKeyPressed(532480L, 532480L))
      {
        GameState.setKeyBank(1);
        GameState.handleKey(1, 8);
        this.targetScroll = 0;
      }
      else if (MainCanvas.isKeyPressed(20512L, 20512L))
      {
        if (((GameState.playerData.units[this.scrollState[0]].count & 0x3) != 0) && (pendingState != 4) && (pendingState != 3))
        {
          GameState.setKeyBank(1);
          GameState.handleKey(1, 2);
        }
        else
        {
          GameState.handleKey(1, 1);
          selectedUnit = this.scrollState[0];
          this.targetScroll = pendingState;
          switch (this.targetScroll)
          {
          case 2: 
            this.targetScroll = 14;
            break;
          case 19: 
            this.targetScroll = 3;
          }
        }
        break;
      }
      else if (MainCanvas.isKeyPressed(131076L, 131136L))
      {
        GameState.handleKey(1, 0);
        if (this.scrollState[0] > 0) {
          this.scrollState[0] -= 1;
        } else {
          this.scrollState[0] = 3;
        }
      }
      else if (MainCanvas.isKeyPressed(262400L, 262160L))
      {
        GameState.handleKey(1, 0);
        if (this.scrollState[0] < 3) {
          this.scrollState[0] += 1;
        } else {
          this.scrollState[0] = 0;
        }
      }
      cursorRow = this.scrollState[0];
      clampScroll2();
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
        if (slideY >= Math.abs(this.scrollState[0] - selectedUnit) * rowSpacing)
        {
          slideY = Math.abs(this.scrollState[0] - selectedUnit) * rowSpacing;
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
          TileInfo localTileInfo = GameState.playerData.units[this.scrollState[0]];
          GameState.playerData.units[this.scrollState[0]] = GameState.playerData.units[selectedUnit];
          GameState.playerData.units[selectedUnit] = localTileInfo;
          refreshUnitFlags(false);
          drawHomeScreen(MainCanvas.backBuffer);
          break;
        }
      case 4: 
        this.targetScroll = 10;
      }
      break;
    case 12: 
      handleTopMenu(topMenu.pollInput());
      break;
    case 13: 
      if (MainCanvas.isKeyPressed(532480L, 532480L))
      {
        GameState.setKeyBank(1);
        GameState.handleKey(1, 8);
        this.targetScroll = 1;
      }
      break;
    case 14: 
      if (MainCanvas.isKeyPressed(2L, 2L))
      {
        GameState.handleKey(1, 0);
        selectedUnit -= 1;
        for (;;)
        {
          if (selectedUnit < 0) {
            selectedUnit = 3;
          } else if ((GameState.playerData.units[selectedUnit].count & 0x3) != 0) {
            selectedUnit -= 1;
          } else {
            break;
          }
        }
        syncSlotMenus(scrollOffset);
        setupMenus(scrollOffset);
        getSound = true;
        break;
      }
      if (MainCanvas.isKeyPressed(8L, 8L))
      {
        GameState.handleKey(1, 0);
        selectedUnit += 1;
        for (;;)
        {
          if (selectedUnit > 3) {
            selectedUnit = 0;
          } else if ((GameState.playerData.units[selectedUnit].count & 0x3) != 0) {
            selectedUnit += 1;
          } else {
            break;
          }
        }
        syncSlotMenus(scrollOffset);
        setupMenus(scrollOffset);
        getSound = true;
        break;
      }
      i = headerMenu.pollInput();
      switch (i)
      {
      case -2: 
        GameState.setKeyBank(1);
        GameState.handleKey(1, 8);
        this.targetScroll = 10;
        getSound = true;
        break;
      case -1: 
        if (headerMenu.selectionChanged) {
          headerMenu.getRowAndColumn(this.scrollState);
        }
        break;
      default: 
        headerMenu.getRowAndColumn(this.scrollState);
        GameState.handleKey(1, 1);
        this.targetScroll = 2;
      }
      break;
    case 15: 
      i = itemMenu.pollInput();
      switch (i)
      {
      case -2: 
        break;
      case -1: 
        if (itemMenu.selectionChanged) {
          itemMenu.getRowAndColumn(this.scrollState);
        }
        break;
      default: 
        GameState.handleKey(1, 1);
        if (itemMenu.selected == 0) {
          GameState.playerData.units[selectedUnit].data[slotMenu.getRow()][slotMenu.getColumn()] = 0;
        }
        this.targetScroll = 2;
      }
      break;
    case 16: 
      if (MainCanvas.isKeyPressed(532480L, 532480L))
      {
        GameState.setKeyBank(1);
        GameState.handleKey(1, 8);
        this.targetScroll = 2;
      }
      else if (MainCanvas.isKeyPressed(20512L, 20512L))
      {
        if (canUseAction(fadeTimer, this.scrollState[0]))
        {
          GameState.playerData.units[selectedUnit].bufferA[slotMenu.getRow()]--;
          fillStatLabels2(MainCanvas.backBuffer);
          this.targetScroll = 26;
          nextState = 17;
          effectId = GameState.infoTexts[fadeTimer][5];
          effectDir = -1;
          effectTimer = 0;
          if (fadeTimer == 21) {
            effectDir = 1;
          }
        }
        else
        {
          GameState.setKeyBank(1);
          GameState.handleKey(1, 2);
        }
      }
      else if (MainCanvas.isKeyPressed(131076L, 131136L))
      {
        GameState.handleKey(1, 0);
        if (this.scrollState[0] > 0) {
          this.scrollState[0] -= 1;
        } else {
          this.scrollState[0] = 3;
        }
      }
      else if (MainCanvas.isKeyPressed(262400L, 262160L))
      {
        GameState.handleKey(1, 0);
        if (this.scrollState[0] < 3) {
          this.scrollState[0] += 1;
        } else {
          this.scrollState[0] = 0;
        }
      }
      cursorRow = this.scrollState[0];
      clampScroll2();
      break;
    case 17: 
      actionFrame += 1;
      if (GameState.mapPanel.isDone(GameState.infoTexts[fadeTimer][6], actionFrame)) {
        this.targetScroll = 18;
      }
      break;
    case 18: 
      applyAction(fadeTimer, this.scrollState[0]);
      if (GameState.playerData.units[selectedUnit].bufferA[slotMenu.getRow()] != 0) {
        this.targetScroll = 16;
      } else {
        this.targetScroll = 2;
      }
      break;
    case 19: 
      if (MainCanvas.isKeyPressed(2L, 2L))
      {
        GameState.handleKey(1, 0);
        selectedUnit -= 1;
        for (;;)
        {
          if (selectedUnit < 0) {
            selectedUnit = 3;
          } else if ((GameState.playerData.units[selectedUnit].count & 0x3) != 0) {
            selectedUnit -= 1;
          } else {
            break;
          }
        }
        refreshActionPanel(scrollOffset);
        getSound = true;
        break;
      }
      if (MainCanvas.isKeyPressed(8L, 8L))
      {
        GameState.handleKey(1, 0);
        selectedUnit += 1;
        for (;;)
        {
          if (selectedUnit > 3) {
            selectedUnit = 0;
          } else if ((GameState.playerData.units[selectedUnit].count & 0x3) != 0) {
            selectedUnit += 1;
          } else {
            break;
          }
        }
        refreshActionPanel(scrollOffset);
        getSound = true;
        break;
      }
      i = subMenu.pollInput();
      switch (i)
      {
      case -2: 
        subMenu.selectIndex(0);
        GameState.setKeyBank(1);
        GameState.handleKey(1, 8);
        this.targetScroll = 3;
        break;
      case -1: 
        if ((actionMenu.selected == 2) && (subMenu.selectionChanged)) {
          fillActionStats(scrollOffset);
        }
        break;
      default: 
        if (actionMenu.selected == 0)
        {
          pendingSkills = findSlotsOfType(selectedUnit, subMenu.selected);
          if (pendingSkills == null)
          {
            GameState.setKeyBank(1);
            GameState.handleKey(1, 2);
          }
          else
          {
            GameState.handleKey(1, 1);
            this.targetScroll = 20;
            detailMenu.selected = 0;
          }
        }
        else if (actionMenu.selected == 2)
        {
          int m = 0;
          getSound = true;
          switch (subMenu.selected)
          {
          case 0: 
            if (GameState.playerData.units[selectedUnit].hue == 0) {
              m = 1;
            }
            break;
          case 1: 
            if (GameState.playerData.units[selectedUnit].intensity == 0) {
              m = 1;
            }
            break;
          case 2: 
            if (GameState.playerData.units[selectedUnit].jitter == 0) {
              m = 1;
            }
            break;
          case 3: 
            if (GameState.playerData.units[selectedUnit].stamina == 0) {
              m = 1;
            }
            break;
          case 4: 
            if (GameState.playerData.units[selectedUnit].comp == 0) {
              m = 1;
            }
            break;
          }
          if (m == 0)
          {
            GameState.handleKey(1, 1);
            setSlotValue(selectedUnit, subMenu.selected, (short)128);
            clearSlot(subMenu.selected, selectedUnit);
            refreshActionPanel(scrollOffset);
          }
          else
          {
            GameState.handleKey(1, 2);
          }
        }
        break;
      }
      break;
    case 20: 
      i = detailMenu.pollInput();
      switch (i)
      {
      case -2: 
        GameState.setKeyBank(1);
        GameState.handleKey(1, 8);
        this.targetScroll = 19;
        break;
      case -1: 
        if (detailMenu.selectionChanged) {
          fillActionStats(scrollOffset);
        }
        break;
      default: 
        GameState.handleKey(1, 1);
        setSlotValue(selectedUnit, subMenu.selected, pendingSkills[detailMenu.selected][0]);
        this.targetScroll = 19;
      }
      break;
    case 21: 
      i = formationMenu.pollInput();
      switch (i)
      {
      case -2: 
        GameState.setKeyBank(1);
        GameState.handleKey(1, 8);
        if (GameState.markedSlot != -1)
        {
          GameState.markedSlot = -1;
          formationMenu.hoverIndex = -1;
          getSound = true;
        }
        else
        {
          this.targetScroll = 12;
        }
        break;
      case -1: 
        getSound = true;
        break;
      default: 
        GameState.handleKey(1, 1);
        if (GameState.markedSlot != -1) {
          if (GameState.markedSlot == formationMenu.selected)
          {
            if (GameState.playerData.accessorySlots[formationMenu.selected] == 99)
            {
              if ((GameState.playerData.stageKind == 3) && (((GameState.playerData.palette[0] == 19) && (GameState.playerData.palette[1] == 21)) || ((GameState.playerData.palette[0] == 19) && (GameState.playerData.palette[1] == 19)) || ((GameState.playerData.palette[0] == 18) && (GameState.playerData.palette[1] == 20)) || ((GameState.playerData.palette[0] == 20) && (GameState.playerData.palette[1] == 20))) && (!GameState.playerData.unlocked[40]))
              {
                GameState.playerData.unlocked[40] = true;
                this.targetScroll = 9;
              }
              else
              {
                GameState.setKeyBank(1);
                GameState.handleKey(1, 2);
              }
            }
            else if (GameState.playerData.accessorySlots[formationMenu.selected] == 104)
            {
              if (!GameState.playerData.unlocked[41])
              {
                this.targetScroll = 9;
                GameState.playerData.unlocked[41] = true;
              }
              else
              {
                GameState.setKeyBank(1);
                GameState.handleKey(1, 2);
              }
            }
            else if (GameState.playerData.accessorySlots[formationMenu.selected] == 90)
            {
              if ((GameState.playerData.stageKind == 21) && (GameState.playerData.palette[0] == 21) && (GameState.playerData.palette[1] == 18) && (!GameState.playerData.unlocked[42]))
              {
                GameState.playerData.unlocked[42] = true;
                this.targetScroll = 9;
              }
              else
              {
                GameState.setKeyBank(1);
                GameState.handleKey(1, 2);
              }
            }
            else if (GameState.playerData.accessorySlots[formationMenu.selected] == 100)
            {
              if ((GameState.playerData.stageKind == 0) && (GameState.playerData.position[0] >= 214) && (GameState.playerData.position[0] <= 224) && (GameState.playerData.position[1] >= 228) && (GameState.playerData.position[1] <= 235) && (!GameState.playerData.unlocked[44]))
              {
                GameState.playerData.unlocked[44] = true;
                this.targetScroll = 9;
              }
              else
              {
                GameState.setKeyBank(1);
                GameState.handleKey(1, 2);
              }
            }
            else
            {
              GameState.setKeyBank(1);
              GameState.handleKey(1, 2);
            }
            getSound = true;
          }
          else
          {
            short s = GameState.playerData.accessorySlots[formationMenu.selected];
            GameState.playerData.accessorySlots[formationMenu.selected] = GameState.playerData.accessorySlots[formationMenu.hoverIndex];
            GameState.playerData.accessorySlots[formationMenu.hoverIndex] = s;
            char[] arrayOfChar = formationMenu.cells[formationMenu.selected];
            formationMenu.cells[formationMenu.selected] = formationMenu.cells[formationMenu.hoverIndex];
            formationMenu.cells[formationMenu.hoverIndex] = arrayOfChar;
            getSound = true;
            formationMenu.hoverIndex = -1;
            GameState.markedSlot = -1;
          }
        }
        else
        {
          GameState.markedSlot = formationMenu.selected;
          formationMenu.hoverIndex = GameState.markedSlot;
        }
        break;
      }
      break;
    case 22: 
      if (MainCanvas.isKeyPressed(532480L, 532480L))
      {
        GameState.setKeyBank(1);
        GameState.handleKey(1, 8);
        this.targetScroll = 1;
      }
      else if (MainCanvas.isKeyPressed(20512L, 20512L))
      {
        if (canUseAction(pendingAction, this.scrollState[0]))
        {
          this.targetScroll = 26;
          nextState = 23;
          effectId = GameState.infoTexts[pendingAction][5];
          effectDir = -1;
          effectTimer = 0;
          if (pendingAction == 93) {
            effectDir = 1;
          }
        }
        else
        {
          GameState.setKeyBank(1);
          GameState.handleKey(1, 2);
        }
      }
      else if (MainCanvas.isKeyPressed(131076L, 131136L))
      {
        GameState.handleKey(1, 0);
        if (this.scrollState[0] > 0) {
          this.scrollState[0] -= 1;
        } else {
          this.scrollState[0] = 3;
        }
      }
      else if (MainCanvas.isKeyPressed(262400L, 262160L))
      {
        GameState.handleKey(1, 0);
        if (this.scrollState[0] < 3) {
          this.scrollState[0] += 1;
        } else {
          this.scrollState[0] = 0;
        }
      }
      cursorRow = this.scrollState[0];
      clampScroll2();
      break;
    case 23: 
      actionFrame += 1;
      if (GameState.mapPanel.isDone(GameState.infoTexts[pendingAction][6], actionFrame)) {
        this.targetScroll = 24;
      }
      break;
    case 24: 
      applyAction(pendingAction, this.scrollState[0]);
      removeItem(GameState.playerData.itemSlots[GameState.markedSlot][0], 1);
      if (GameState.playerData.itemSlots[GameState.markedSlot][1] != 0)
      {
        this.targetScroll = 22;
        unitMenu.rightCells[GameState.markedSlot] = MainCanvas.toChars(String.valueOf(GameState.playerData.itemSlots[GameState.markedSlot][1]));
      }
      else
      {
        this.targetScroll = 1;
        unitMenu.cells[GameState.markedSlot] = MainCanvas.toChars("");
        unitMenu.rightCells[GameState.markedSlot] = MainCanvas.toChars("");
      }
      break;
    case 25: 
      i = GameState.configScreen.pollInput();
      switch (i)
      {
      case -2: 
        GameState.handleKey(1, 8);
        this.targetScroll = 0;
        break;
      case -1: 
        if (GameState.configScreen.selectionChanged) {
          GameState.dialogChoice = GameState.configScreen.selected;
        }
        break;
      default: 
        GameState.dialogChoice = GameState.configScreen.selected;
        if (GameState.dialogChoice == 0)
        {
          scrollOffset = 40;
          this.targetScroll = 40;
          GameState.setBars(-2, -2);
        }
        else
        {
          GameState.handleKey(1, 8);
          this.targetScroll = 0;
        }
        break;
      }
      break;
    case 26: 
      if (effectTimer == 0)
      {
        GameState.mapPanel = GameState.loadMapAnimation(effectId);
        GameState.mapPanel.active = true;
        GameState.mapPanel.direction = effectDir;
      }
      if (effectTimer > 1)
      {
        actionFrame = 0;
        this.targetScroll = nextState;
      }
      effectTimer += 1;
      break;
    case 28: 
      if (MainCanvas.isKeyPressed(532480L, 532480L))
      {
        GameState.handleKey(1, 8);
        this.targetScroll = 7;
      }
      else if (MainCanvas.isKeyHeld(262400L, 262160L))
      {
        if (GameState.listScroll + GameState.listHeight > 299 - (10 + 1 * MainCanvas.lineHeight) - (MainCanvas.lineHeight + 5) - (MainCanvas.lineHeight + 5))
        {
          GameState.handleKey(1, 0);
          GameState.listScroll -= MainCanvas.scrollStep;
        }
      }
      else if ((MainCanvas.isKeyHeld(131076L, 131136L)) && (GameState.listScroll < 0))
      {
        GameState.handleKey(1, 0);
        GameState.listScroll += MainCanvas.scrollStep;
      }
      break;
    case 40: 
      GameState.setKeyBank(0);
      GameState.setKeyBank(1);
      MainCanvas.startLoading();
      GameState.saveSaveData(GameState.playerData, 3);
      return 4;
    }
    if ((scrollOffset != this.targetScroll) && ((this.targetScroll != 10) || (scrollOffset == 5) || (scrollOffset == 11))) {
      getSound = true;
    }
    return 0;
  }
  
  private void handleTopMenu(int paramInt)
  {
    switch (paramInt)
    {
    case -2: 
      GameState.setKeyBank(1);
      GameState.handleKey(1, 8);
      getSound = true;
      this.targetScroll = 0;
      return;
    case -1: 
      if (!topMenu.selectionChanged) {
        return;
      }
      break;
    default: 
      topMenu.getRowAndColumn(this.scrollState);
      GameState.handleKey(1, 1);
      if (paramInt == 1)
      {
        sortSkillSlots();
        refreshUnitMenu();
      }
      else
      {
        GameState.markedSlot = -1;
        if (paramInt == 0) {
          this.targetScroll = 1;
        } else if (paramInt == 2) {
          this.targetScroll = 21;
        }
        topMenu.hoverIndex = topMenu.selected;
      }
    }
    getSound = true;
  }
  
  private void handleMainChoice(int paramInt)
  {
    if ((paramInt + 1 != 1) && (paramInt + 1 != 8) && (paramInt + 1 != 6) && (paramInt + 1 != 7))
    {
      this.targetScroll = 10;
      pendingState = (paramInt + 1);
    }
    else
    {
      this.targetScroll = (paramInt + 1);
      switch (this.targetScroll)
      {
      case 1: 
        this.targetScroll = 12;
        break;
      case 6: 
        GameState.initOptions();
      }
    }
  }
  
  public final void syncScroll()
  {
    if (scrollOffset != this.targetScroll)
    {
      repaintNeeded = true;
      GameState.setBars(131, 132);
      // states 0 and 1 fall through to the item list setup below the switch
      itemListSetup:
      {
        switch (this.targetScroll)
        {
        case 0: 
          layoutRows(299);
          mainMenu2.hoverIndex = -1;
          mainMenu2.focused = true;
          mainMenu2.clampScroll();
          break;
        case 1: 
          break;
        case 2: 
        case 14: 
        case 15: 
          ensureMenus();
          resetMenuFlags();
          if (this.targetScroll == 2)
          {
            slotMenu.focused = true;
            headerMenu.hoverIndex = headerMenu.selected;
          }
          else if (this.targetScroll == 14)
          {
            headerMenu.focused = true;
          }
          else if (this.targetScroll == 15)
          {
            GameState.setBars(131, -1);
            headerMenu.hoverIndex = headerMenu.selected;
            skillListMenu.hoverIndex = slotMenu.getColumn();
            itemMenu.focused = true;
          }
          syncSlotMenus(this.targetScroll);
          setupMenus(this.targetScroll);
          if ((scrollOffset == 10) && (this.targetScroll == 14)) {
            headerMenu.selectIndex(0);
          }
          if (this.targetScroll != 15) {
            slotMenu.bindSlot(1 + selectedUnit);
          }
          break itemListSetup;
        case 3: 
        case 19: 
        case 20: 
          ensureActionMenus();
          resetActionFlags();
          if (this.targetScroll == 3)
          {
            actionMenu.focused = true;
          }
          else if (this.targetScroll == 19)
          {
            subMenu.focused = true;
            actionMenu.hoverIndex = actionMenu.selected;
          }
          else if (this.targetScroll == 20)
          {
            detailMenu.focused = true;
            detailMenu.selected = 0;
            actionMenu.hoverIndex = actionMenu.selected;
            subMenu.hoverIndex = subMenu.selected;
          }
          refreshActionPanel(this.targetScroll);
          layoutAndRefresh();
          if ((scrollOffset == 10) && (this.targetScroll == 3)) {
            actionMenu.selectIndex(0);
          }
          break itemListSetup;
        case 4: 
        case 6: 
        case 13: 
        case 28: 
          GameState.setBars(-1, 132);
          break itemListSetup;
        case 9: 
        case 11: 
          GameState.setBars(-2, -2);
          layoutRows(299);
          break itemListSetup;
        case 10: 
          layoutRows(299);
          break itemListSetup;
        case 12: 
          if (topMenu == null) {
            createMenus();
          } else {
            refreshUnitMenu();
          }
          topMenu.hoverIndex = -1;
          topMenu.focused = true;
          unitMenu.focused = false;
          formationMenu.focused = false;
          unitMenu.active = true;
          formationMenu.active = false;
          topMenu.setBounds(0, 0, 160, 30);
          topMenu.selected = 0;
          topMenu.relayout();
          topMenu.computeColumnOffsets();
          unitMenu.setBounds(0, 30, 240, 269 - (10 + 2 * MainCanvas.lineHeight));
          unitMenu.visibleRows = 0;
          unitMenu.rowHeight = MainCanvas.lineHeight;
          unitMenu.relayout();
          if (unitMenu.visibleRows < unitMenu.getRowCount()) {
            unitMenu.centerContent(true, false);
          }
          break itemListSetup;
        case 17: 
        case 23: 
        case 26: 
          GameState.setBars(-2, -2);
        case 16: 
        case 22: 
          layoutRows(299 - (10 + 2 * MainCanvas.lineHeight));
          break itemListSetup;
        case 21: 
          unitMenu.active = false;
          formationMenu.active = true;
          topMenu.focused = false;
          formationMenu.focused = true;
          formationMenu.clampScroll();
          break itemListSetup;
        default: 
          break itemListSetup;
        }
        GameState.markedSlot = -1;
        if (topMenu == null) {
          createMenus();
        } else {
          refreshUnitMenu();
        }
        unitMenu.active = true;
        formationMenu.active = false;
        topMenu.focused = false;
        topMenu.hoverIndex = 0;
        unitMenu.hoverIndex = -1;
        unitMenu.selected = 0;
        unitMenu.focused = true;
        unitMenu.setBounds(0, 30, 240, 269 - (10 + 2 * MainCanvas.lineHeight));
        unitMenu.visibleRows = 0;
        unitMenu.rowHeight = MainCanvas.lineHeight;
        unitMenu.relayout();
        unitMenu.clampScroll();
        if (unitMenu.visibleRows < unitMenu.getRowCount()) {
          unitMenu.centerContent(true, false);
        }
        unitMenu.wrapping = false;
        topMenu.setBounds(0, 0, 160, 30);
        topMenu.relayout();
        topMenu.computeColumnOffsets();
        unitMenu.bindSlot(5);
      }
      if (scrollOffset == 0)
      {
        mainMenu2.hoverIndex = mainMenu2.selected;
        mainMenu2.focused = false;
      }
    }
    super.syncScroll();
  }
  
  private void createMenus()
  {
    topMenu = new PagedGrid();
    char[][] arrayOfChar = new char[3][];
    arrayOfChar[0] = MainCanvas.getTextChars(110);
    arrayOfChar[1] = MainCanvas.getTextChars(111);
    arrayOfChar[2] = MainCanvas.getTextChars(112);
    topMenu.setContent(0, 0, 160, 30, true, arrayOfChar, (char[][])null);
    topMenu.columns = 3;
    topMenu.relayout();
    topMenu.computeColumnOffsets();
    unitMenu = new PagedGrid();
    unitMenu.setContent(0, 30, 240, 269 - (10 + 2 * MainCanvas.lineHeight), true, (char[][])null, (char[][])null);
    refreshUnitMenu();
    unitMenu.columns = 2;
    unitMenu.relayout();
    if (unitMenu.visibleRows < unitMenu.getRowCount()) {
      unitMenu.centerContent(true, false);
    }
    formationMenu = new PagedGrid();
    formationMenu.setContent(0, 30, 240, 269 - (10 + 2 * MainCanvas.lineHeight), true, (char[][])null, (char[][])null);
    refreshFormationMenu();
    formationMenu.columns = 2;
    formationMenu.relayout();
  }
  
  private static void refreshUnitMenu()
  {
    int i = GameState.playerData.itemSlots.length;
    int[] arrayOfInt = new int[i];
    char[][] arrayOfChar1 = new char[i][];
    char[][] arrayOfChar2 = new char[i][];
    for (int j = 0; j < i; j++)
    {
      char c = GameState.nameTexts[GameState.playerData.itemSlots[j][0]][2];
      arrayOfInt[j] = (c == 255? -1 : c);
      if (GameState.playerData.itemSlots[j][1] != 0)
      {
        arrayOfChar1[j] = MainCanvas.getTextChars(1034 + 2 * GameState.playerData.itemSlots[j][0]);
        arrayOfChar2[j] = MainCanvas.toChars(String.valueOf(GameState.playerData.itemSlots[j][1]));
      }
      else
      {
        arrayOfChar1[j] = MainCanvas.toChars("");
        arrayOfChar2[j] = MainCanvas.toChars("");
      }
    }
    unitMenu.cells = arrayOfChar1;
    unitMenu.icons = arrayOfInt;
    unitMenu.rightCells = arrayOfChar2;
  }
  
  private static void refreshFormationMenu()
  {
    int i = 20;
    char[][] arrayOfChar = new char[i][];
    for (int j = 0; j < i; j++) {
      if (GameState.playerData.accessorySlots[j] != 0) {
        arrayOfChar[j] = MainCanvas.getTextChars(1034 + 2 * GameState.playerData.accessorySlots[j]);
      } else {
        arrayOfChar[j] = MainCanvas.toChars("");
      }
    }
    formationMenu.cells = arrayOfChar;
  }
  
  private static void drawMainMenu2(Graphics paramGraphics)
  {
    mainMenu2.paint(paramGraphics);
  }
  
  public final void drawContent(Graphics paramGraphics)
  {
    if ((repaintNeeded) || (GameState.dirty) || (getSound))
    {
      MainCanvas.backBuffer.setClip(0, 0, 240, 320);
      fillStatLabels2(MainCanvas.backBuffer);
      repaintNeeded = false;
      GameState.dirty = false;
      getSound = false;
    }
    if ((scrollOffset != 7) && (scrollOffset != 27) && (scrollOffset != 28) && (scrollOffset != 6) && (scrollOffset != 8) && (scrollOffset != 9)) {
      paramGraphics.drawImage(MainCanvas.backImage, 0, 0, 0);
    }
    switch (scrollOffset)
    {
    case 0: 
      drawMainMenu2(paramGraphics);
      break;
    case 1: 
      drawBattleBackdrop(paramGraphics);
      MainCanvas.drawTextBox(paramGraphics, 1035 + 2 * GameState.playerData.itemSlots[unitMenu.selected][0], 5, 
        299 - (10 + 2 * MainCanvas.lineHeight), 230, 10 + 2 * MainCanvas.lineHeight, 0, 6);
      break;
    case 2: 
      headerMenu.paint(paramGraphics);
      slotMenu.paint(paramGraphics);
      MainCanvas.drawTextBox(paramGraphics, 
        847 + 2 * GameState.playerData.units[selectedUnit].data[slotMenu.getRow()][slotMenu
        .getColumn()], 5, 299 - (10 + 2 * MainCanvas.lineHeight), 230, 10 + 2 * MainCanvas.lineHeight, 0, 6);
      drawTurnMarker(paramGraphics, selectedUnit, 23, 30 + (MainCanvas.lineHeight + 3 + 24) / 2 - textWidth / 2);
      break;
    case 3: 
      drawActionPanel(paramGraphics, false);
      drawTurnMarker(paramGraphics, selectedUnit, 23, 30 + MainCanvas.lineHeight / 2);
      break;
    case 4: 
      drawTurnMarker(paramGraphics, selectedUnit, 10, 10);
      break;
    case 5: 
      drawMainMenu2(paramGraphics);
      if (tick2 % 2 == 0) {
        drawUnitCursor(paramGraphics, selectedUnit, 2, -2);
      }
      drawUnitCursor(paramGraphics, this.scrollState[0], 0, 0);
      drawScrollBar(paramGraphics, true);
      break;
    case 6: 
      GameState.drawOptions(paramGraphics);
      break;
    case 10: 
      drawMainMenu2(paramGraphics);
      drawUnitCursor(paramGraphics, this.scrollState[0], 0, 0);
      drawScrollBar(paramGraphics, true);
      break;
    case 11: 
      if (slidePhase != 4)
      {
        if (GameState.dirty)
        {
          drawPartyScreen(MainCanvas.backBuffer, 2);
          GameState.dirty = false;
        }
        paramGraphics.setClip(0, 0, 240, 320);
        paramGraphics.drawImage(MainCanvas.backImage, 0, 0, 20);
        for (int i = 0; i < 4; i++) {
          if ((i >= scrollOffset2) && (i < scrollOffset2 + visibleRows))
          {
            int k = 15;
            int m = 5 + (i - scrollOffset2) * rowSpacing + 13;
            if (selectedUnit < this.scrollState[0])
            {
              if (selectedUnit == i)
              {
                k = 15 + slideX;
                m += slideY;
              }
              else if (this.scrollState[0] == i)
              {
                k = 15 - slideX;
                m -= slideY;
              }
            }
            else if (selectedUnit > this.scrollState[0]) {
              if (selectedUnit == i)
              {
                k = 15 + slideX;
                m -= slideY;
              }
              else if (this.scrollState[0] == i)
              {
                k = 15 - slideX;
                m += slideY;
              }
            }
            GameState.panelCache[GameState.playerData.units[i].x].drawFrame(paramGraphics, unitFrames[i], 0, k, m, true);
          }
        }
      }
      break;
    case 12: 
      drawBattleBackdrop(paramGraphics);
      if (topMenu.selected == 1) {
        MainCanvas.drawTextBox(paramGraphics, 87, 5, 299 - (10 + 2 * MainCanvas.lineHeight), 230, 10 + 2 * MainCanvas.lineHeight, 0, 6);
      }
      break;
    case 13: 
      topMenu.paint(paramGraphics);
      for (int i = 0; i < 4; i++)
      {
        int j = 5 + (2 * i + 1) * 230 / 8;
        int k = 30 + (10 + 1 * MainCanvas.lineHeight) + MainCanvas.lineHeight + 5;
        paramGraphics.setColor(16777215);
        MainCanvas.drawText(paramGraphics, GameState.playerData.units[i].chars, j, 30 + (10 + 1 * MainCanvas.lineHeight) + 5, 17);
        paramGraphics.setColor(658100);
        int n = -(GameState.panelCache[GameState.playerData.units[i].x].frameWidth(0) >> 1);
        n += GameState.panelCache[GameState.playerData.units[i].x].getAnchorX(0);
        if ((GameState.playerData.units[i].getSize() & highlightMask) != 0) {
          GameState.panelCache[GameState.playerData.units[i].x].drawFrame(paramGraphics, 41, tick2, j + n, k, true);
        } else {
          GameState.panelCache[GameState.playerData.units[i].x].draw(paramGraphics, 0, j + n, k);
        }
      }
      break;
    case 14: 
      headerMenu.paint(paramGraphics);
      drawTurnMarker(paramGraphics, selectedUnit, 23, 30 + (MainCanvas.lineHeight + 3 + 24) / 2 - textWidth / 2);
      break;
    case 15: 
      headerMenu.paint(paramGraphics);
      skillListMenu.paint(paramGraphics);
      itemMenu.paint(paramGraphics);
      MainCanvas.drawTextBox(paramGraphics, 847 + (fadeTimer << 1), 5, 299 - (10 + 2 * MainCanvas.lineHeight), 230, 
        10 + 2 * MainCanvas.lineHeight, 0, 6);
      drawTurnMarker(paramGraphics, selectedUnit, 23, 30 + (MainCanvas.lineHeight + 3 + 24) / 2 - textWidth / 2);
      break;
    case 16: 
      if (scrollOffset == this.targetScroll) {
        if (GameState.infoTexts[fadeTimer][1] == '\u0010')
        {
          drawUnitCursor(paramGraphics, this.scrollState[0], 0, 0);
        }
        else if (tick2 % 2 == 0)
        {
          for (int j = 0; j < 4; j++) {
            drawUnitCursor(paramGraphics, j, -2, -2);
          }
        }
      }
      break;
    case 17: 
      if ((fadeTimer != 18) && (fadeTimer != 29))
      {
        drawTargetCursor(paramGraphics, fadeTimer, actionFrame - 1);
        drawScrollBar(paramGraphics, false);
      }
      else
      {
        Animation localSpriteSheet = GameState.panelCache[GameState.playerData.units[cursorRow].x];
        char c = GameState.infoTexts[fadeTimer][6];
        int j = (240 - localSpriteSheet.getFrameWidth(unitFrames[cursorRow], 0)) / 2 - 15;
        localSpriteSheet.drawFrame(paramGraphics, unitFrames[cursorRow], 0, j + 15, 98, true);
        GameState.mapPanel.drawAnimFrame(paramGraphics, c, actionFrame - 1, j + 27, 129);
      }
      break;
    case 19: 
      {
        drawUnitStatus(paramGraphics, selectedUnit);
        drawStatHeader(paramGraphics, 30 + MainCanvas.lineHeight / 2 + 4);
        drawActionPanel(paramGraphics, false);
        TileInfo localTileInfo = GameState.playerData.units[selectedUnit];
        int j = -1;
        switch (subMenu.selected)
        {
        case 0: 
          if (localTileInfo.hue != -1) {
            j = 1035 + 2 * (localTileInfo.hue - -7);
          }
          break;
        case 1: 
          if (localTileInfo.intensity != -1) {
            j = 1035 + 2 * (localTileInfo.intensity - -48);
          }
          break;
        case 2: 
          if (localTileInfo.jitter != -1) {
            j = 1035 + 2 * (localTileInfo.jitter - -48);
          }
          break;
        case 3: 
          if (localTileInfo.stamina != -1) {
            j = 1035 + 2 * (localTileInfo.stamina - -48);
          }
          break;
        case 4: 
          if (localTileInfo.comp != -1) {
            j = 1035 + 2 * (localTileInfo.comp - -48);
          }
          break;
        }
        if (j != -1)
        {
          GameState.drawFrame(paramGraphics, 0, 299 - (10 + 2 * MainCanvas.lineHeight), 240, 10 + 2 * MainCanvas.lineHeight, 658100);
          MainCanvas.drawTextBox(paramGraphics, j, 5, 299 - (10 + 2 * MainCanvas.lineHeight), 230, 10 + 2 * MainCanvas.lineHeight, 0, 6);
        }
        drawTurnMarker(paramGraphics, selectedUnit, 23, 30 + MainCanvas.lineHeight / 2);
        break;
      }
    case 20: 
      fillBlack(paramGraphics);
      drawUnitStatus(paramGraphics, selectedUnit);
      drawActionPanel(paramGraphics, true);
      drawTurnMarker(paramGraphics, selectedUnit, 23, 30 + MainCanvas.lineHeight / 2);
      break;
    case 22: 
      if (GameState.infoTexts[pendingAction][1] == '\u0010')
      {
        drawUnitCursor(paramGraphics, this.scrollState[0], 0, 0);
      }
      else if (tick2 % 2 == 0)
      {
        for (int j = 0; j < 4; j++) {
          drawUnitCursor(paramGraphics, j, -2, -2);
        }
      }
      drawScrollBar(paramGraphics, true);
      break;
    case 23: 
      drawTargetCursor(paramGraphics, pendingAction, actionFrame - 1);
      drawScrollBar(paramGraphics, false);
      break;
    case 25: 
    case 40: 
      GameState.drawActive(paramGraphics);
      break;
    case 27: 
      GameState.drawMainMenu(paramGraphics);
      break;
    case 28: 
      GameState.drawListPage(paramGraphics);
      break;
    }
  }
  
  private static void fillBlack(Graphics paramGraphics)
  {
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, 240, 320);
  }
  
  private void fillStatLabels2(Graphics paramGraphics)
  {
    switch (scrollOffset)
    {
    case 0: 
      drawHomeScreen(paramGraphics);
      return;
    case 2: 
      fillBlack(paramGraphics);
      drawUnitInfo(paramGraphics, selectedUnit);
      drawStatHeader(paramGraphics, 30 + (MainCanvas.lineHeight + 3 + 24) / 2 - 7);
      GameState.drawFrame(paramGraphics, 0, 299 - (10 + 2 * MainCanvas.lineHeight), 240, 10 + 2 * MainCanvas.lineHeight, 658100);
      return;
    case 3: 
      fillBlack(paramGraphics);
      drawUnitStatus(paramGraphics, selectedUnit);
      drawStatHeader(paramGraphics, 30 + MainCanvas.lineHeight / 2 + 4);
      return;
    case 4: 
      fillBlack(paramGraphics);
      drawUnitStats(paramGraphics, selectedUnit);
      drawStatHeader(paramGraphics, 40);
      return;
    case 5: 
      drawHomeScreen(paramGraphics);
      return;
    case 9: 
      return;
    case 10: 
      drawHomeScreen(paramGraphics);
      return;
    case 11: 
      drawPartyScreen(paramGraphics, 2);
      return;
    case 13: 
      fillBlack(paramGraphics);
      drawItemGrid(paramGraphics, GameState.playerData.itemSlots[GameState.markedSlot][0]);
      GameState.drawFrame(paramGraphics, 0, 30 + (10 + 1 * MainCanvas.lineHeight), 240, 10 + 1 * MainCanvas.lineHeight + 24);
      return;
    case 14: 
      fillBlack(paramGraphics);
      drawUnitInfo(paramGraphics, selectedUnit);
      drawStatHeader(paramGraphics, 30 + (MainCanvas.lineHeight + 3 + 24) / 2 - 7);
      slotMenu.paint(paramGraphics);
      return;
    case 15: 
      fillBlack(paramGraphics);
      drawSkillInfo(paramGraphics, selectedUnit);
      GameState.drawFrame(paramGraphics, 0, 299 - (10 + 2 * MainCanvas.lineHeight), 240, 10 + 2 * MainCanvas.lineHeight, 658100);
      return;
    case 16: 
      fillBlack(paramGraphics);
      drawUnitPanel(paramGraphics, selectedUnit);
      drawScrollBar(paramGraphics, true);
      return;
    case 17: 
      if ((fadeTimer != 18) && (fadeTimer != 29)) {
        break;
      }
      fillBlack(paramGraphics);
      return;
    case 18: 
      break;
    case 21: 
      fillBlack(paramGraphics);
      drawBattleBackdrop(paramGraphics);
      MainCanvas.drawTextBox(paramGraphics, 1035 + 2 * GameState.playerData.accessorySlots[formationMenu.selected], 5, 
        299 - (10 + 2 * MainCanvas.lineHeight), 230, 10 + 2 * MainCanvas.lineHeight, 0, 6);
      return;
    case 22: 
    case 23: 
    case 24: 
      fillBlack(paramGraphics);
      drawSkillPanel(paramGraphics);
      return;
    case 25: 
    case 40: 
      fillBlack(paramGraphics);
      GameState.drawTitlePanel(paramGraphics);
      return;
    default: 
      return;
    }
    fillBlack(paramGraphics);
    drawUnitPanel(paramGraphics, selectedUnit);
    drawScrollBar(paramGraphics, false);
  }
  
  private static void drawUnitStats(Graphics paramGraphics, int paramInt)
  {
    TileInfo localTileInfo = GameState.playerData.units[paramInt];
    GameState.drawFrame(paramGraphics, 0, 0, 240, 70);
    GameState.drawFrame(paramGraphics, 160, 0, 80, MainCanvas.lineHeight + 8);
    GameState.drawFrame(paramGraphics, 0, 70, 78, 229);
    GameState.drawFrame(paramGraphics, 78, 70, 162, 229);
    GameState.drawTinyIcon(paramGraphics, 90, 200, 0 + (MainCanvas.lineHeight + 8) / 2, 3);
    GameState.panelCache[localTileInfo.x].drawFrame(paramGraphics, unitFrames[paramInt], 0, 10, 10, true);
    MainCanvas.drawText(paramGraphics, localTileInfo.chars, 44, 10, 20);
    GameState.drawTinyIcon(paramGraphics, 7 + localTileInfo.calls, 44, 10 + MainCanvas.lineHeight);
    GameState.drawTextLegacy(paramGraphics, GameState.getText(22) + localTileInfo.flags, 44 + MainCanvas.charWidth * 4, 10);
    GameState.drawTinyIcon(paramGraphics, 21, 5, 80, 20);
    GameState.drawTextLegacy(paramGraphics, localTileInfo.width + "/" + localTileInfo.height, 63, 80, 
      24);
    GameState.drawTinyIcon(paramGraphics, 23, 5, 93);
    for (int i = 0; i < 8; i++)
    {
      GameState.drawTextLegacy(paramGraphics, GameState.getText(22) + (i + 1) + "...", 15, 106 + i * 13, 20);
      GameState.drawTextLegacy(paramGraphics, localTileInfo.bufferA[i] + "/" + localTileInfo.bufferB[i], 
        63, 106 + i * 13, 24);
    }
    GameState.drawTinyIcon(paramGraphics, 93, 44 + MainCanvas.charWidth * 4, 36, 20);
    GameState.drawTextLegacy(paramGraphics, "" + localTileInfo.offset, 220, 36, 24);
    GameState.drawTinyIcon(paramGraphics, 94, 44 + MainCanvas.charWidth * 4, 49, 20);
    if (localTileInfo.flags < 50) {
      GameState.drawTextLegacy(paramGraphics, "" + (GameState.indexTable[(localTileInfo.flags - 1)] - localTileInfo.offset), 220, 49, 24);
    } else {
      GameState.drawTinyIcon(paramGraphics, 97, 220, 49, 24);
    }
    GameState.drawTextLegacy(paramGraphics, GameState.getText(95) + "...", 88, 80, 20);
    GameState.drawTextLegacy(paramGraphics, localTileInfo.mode + "", 154, 80, 24);
    GameState.drawTextLegacy(paramGraphics, GameState.getText(96) + "...", 88, 93);
    GameState.drawTextLegacy(paramGraphics, localTileInfo.kind + "", 154, 93, 24);
    GameState.drawTextLegacy(paramGraphics, GameState.getText(98) + "...", 88, 106);
    GameState.drawTextLegacy(paramGraphics, localTileInfo.level + "", 154, 106, 24);
    GameState.drawTextLegacy(paramGraphics, GameState.getText(99) + "...", 88, 119);
    GameState.drawTextLegacy(paramGraphics, localTileInfo.phase + "", 154, 119, 24);
    GameState.drawTextLegacy(paramGraphics, GameState.getText(100) + "...", 88, 132);
    GameState.drawTextLegacy(paramGraphics, localTileInfo.speed + "", 154, 132, 24);
    GameState.drawTextLegacy(paramGraphics, GameState.getText(101) + "...", 164, 80, 20);
    GameState.drawTextLegacy(paramGraphics, GameState.getHeroBonus(paramInt) + "", 230, 80, 24);
    GameState.drawTextLegacy(paramGraphics, GameState.getText(102) + "...", 164, 93, 20);
    GameState.drawTextLegacy(paramGraphics, GameState.getHeroStat(paramInt) + "", 230, 93, 24);
    GameState.drawTextLegacy(paramGraphics, GameState.getText(103) + "...", 164, 106, 20);
    GameState.drawTextLegacy(paramGraphics, GameState.getMaxStat(paramInt) + "", 230, 106, 24);
    GameState.drawTextLegacy(paramGraphics, GameState.getText(104) + "...", 164, 119, 20);
    GameState.drawTextLegacy(paramGraphics, GameState.getCombatAttack(paramInt) + "", 230, 119, 24);
    GameState.drawTinyIcon(paramGraphics, 105, 88, 150 + 0 * MainCanvas.lineHeight, 20);
    GameState.drawTinyIcon(paramGraphics, 106, 88, 150 + 1 * MainCanvas.lineHeight, 20);
    GameState.drawTinyIcon(paramGraphics, 107, 88, 150 + 2 * MainCanvas.lineHeight, 20);
    GameState.drawTinyIcon(paramGraphics, 108, 88, 150 + 3 * MainCanvas.lineHeight, 20);
    GameState.drawTinyIcon(paramGraphics, 109, 88, 150 + 4 * MainCanvas.lineHeight, 20);
    GameState.drawTinyIcon(paramGraphics, 1034 + 2 * (localTileInfo.hue - -7), 88 + MainCanvas.charWidth * 2 + 10, 150 + 0 * MainCanvas.lineHeight, 20);
    GameState.drawTinyIcon(paramGraphics, 1034 + 2 * (localTileInfo.intensity - -48), 88 + MainCanvas.charWidth * 2 + 10, 150 + 1 * MainCanvas.lineHeight, 20);
    GameState.drawTinyIcon(paramGraphics, 1034 + 2 * (localTileInfo.jitter - -48), 88 + MainCanvas.charWidth * 2 + 10, 150 + 2 * MainCanvas.lineHeight, 20);
    GameState.drawTinyIcon(paramGraphics, 1034 + 2 * (localTileInfo.stamina - -48), 88 + MainCanvas.charWidth * 2 + 10, 150 + 3 * MainCanvas.lineHeight, 20);
    GameState.drawTinyIcon(paramGraphics, 1034 + 2 * (localTileInfo.comp - -48), 88 + MainCanvas.charWidth * 2 + 10, 150 + 4 * MainCanvas.lineHeight, 20);
    int[] arrayOfInt = new int[5];
    arrayOfInt[0] = GameState.nameTexts[(localTileInfo.hue - -7)][2];
    arrayOfInt[1] = GameState.nameTexts[(localTileInfo.intensity - -48)][2];
    arrayOfInt[2] = GameState.nameTexts[(localTileInfo.jitter - -48)][2];
    arrayOfInt[3] = GameState.nameTexts[(localTileInfo.stamina - -48)][2];
    arrayOfInt[4] = GameState.nameTexts[(localTileInfo.comp - -48)][2];
    for (int i = 0; i < 5; i++) {
      if (arrayOfInt[i] != 255) {
        GameState.iconPanel.draw(paramGraphics, arrayOfInt[i], 88 + MainCanvas.charWidth * 2, 150 + i * MainCanvas.lineHeight + 2);
      }
    }
  }
  
  private static void drawTurnMarker(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
    if ((GameState.playerData.units[paramInt1].count & 0x4) != 0) {
      GameState.statusIcons.draw(paramGraphics, 18 + tick2 % 10 / 5, paramInt2, paramInt3);
    }
  }
  
  private static void drawItemGrid(Graphics paramGraphics, int paramInt)
  {
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, 240, 320);
    if ((paramInt >= 7) && (paramInt < 48)) {
      highlightMask = GameState.statTable[(paramInt - 7)][2];
    } else if (paramInt >= 48) {
      highlightMask = GameState.tableA[(paramInt - 48)][0];
    }
    GameState.drawFrame(paramGraphics, 160, 0, 80, 30);
    GameState.drawFrame(paramGraphics, 0, 299 - (10 + 2 * MainCanvas.lineHeight), 240, 10 + 2 * MainCanvas.lineHeight, 658100);
    GameState.drawTinyIcon(paramGraphics, 30, 200, 15, 3);
    MainCanvas.drawTextBox(paramGraphics, 1035 + 2 * paramInt, 5, 299 - (10 + 2 * MainCanvas.lineHeight), 230, 
      10 + 2 * MainCanvas.lineHeight, 0, 6);
    GameState.drawFrame(paramGraphics, 0, 30, 240, 10 + 1 * MainCanvas.lineHeight);
    GameState.drawFrame(paramGraphics, 0, 30 + (10 + 1 * MainCanvas.lineHeight), 240, 10 + 1 * MainCanvas.lineHeight + 24);
    GameState.drawFrame(paramGraphics, 0, 30 + (10 + 1 * MainCanvas.lineHeight) + (10 + 1 * MainCanvas.lineHeight + 24), 
      240, 299 - (10 + 2 * MainCanvas.lineHeight) - 30 - (10 + 1 * MainCanvas.lineHeight) - (
      10 + 1 * MainCanvas.lineHeight + 24));
    int i = unitMenu.selected;
    char c;
    if ((c = GameState.nameTexts[GameState.playerData.itemSlots[i][0]][2]) != '\377') {
      GameState.iconPanel.draw(paramGraphics, c, 15 - GameState.iconPanel.frameWidth(c) - 1, 38);
    }
    if (GameState.playerData.itemSlots[i][1] > 0)
    {
      GameState.drawTinyIcon(paramGraphics, 1034 + 2 * GameState.playerData.itemSlots[i][0], 15, 35);
      GameState.drawTextLegacy(paramGraphics, "" + GameState.playerData.itemSlots[i][1], 115, 35, 24);
    }
    for (int j = 0; j < 12; j++)
    {
      int k = 1 << j;
      if (j >= 6) {
        k = 256 << j - 6;
      }
      int m = j % 3 * 240 / 3 + 40;
      int n = 30 + (10 + 1 * MainCanvas.lineHeight) + (10 + 1 * MainCanvas.lineHeight + 24) + 5 + j / 3 * MainCanvas.lineHeight;
      if (n + MainCanvas.lineHeight > 30 + (10 + 1 * MainCanvas.lineHeight) + (10 + 1 * MainCanvas.lineHeight + 24) + (299 - (10 + 2 * MainCanvas.lineHeight) - 30 - 
        (10 + 1 * MainCanvas.lineHeight) - (10 + 1 * MainCanvas.lineHeight + 24)) - 5) {
        break;
      }
      MainCanvas.setTextColor((highlightMask & k) != 0 ? 0 : 1);
      GameState.drawTinyIcon(paramGraphics, 7 + j, m, n, 17);
    }
    MainCanvas.setTextColor(0);
  }
  
  private void drawSkillPanel(Graphics paramGraphics)
  {
    GameState.drawFrame(paramGraphics, 0, 0, 169, listHeight2);
    GameState.drawFrame(paramGraphics, 164, 0, 76, 30);
    GameState.drawFrame(paramGraphics, 164, 30, 76, 30);
    GameState.drawFrame(paramGraphics, 164, 60, 76, 299 - (10 + 2 * MainCanvas.lineHeight) - 60);
    GameState.drawFrame(paramGraphics, 0, 299 - (10 + 2 * MainCanvas.lineHeight), 240, 10 + 2 * MainCanvas.lineHeight, 658100);
    MainCanvas.drawTextBox(paramGraphics, 1034 + 2 * GameState.playerData.itemSlots[GameState.markedSlot][0], 169, 0, 66, 30, 0, 3);
    
    MainCanvas.drawTextBox(paramGraphics, 1035 + 2 * GameState.playerData.itemSlots[GameState.markedSlot][0], 5, 299 - (10 + 2 * MainCanvas.lineHeight), 230, 
      10 + 2 * MainCanvas.lineHeight, 0, 6);
    
    GameState.drawTinyIcon(paramGraphics, 115, 169, 45, 6);
    
    GameState.drawTextLegacy(paramGraphics, "" + GameState.playerData.itemSlots[GameState.markedSlot][1], 235, 45, 10);
    for (int k = 0; k < 4; k++) {
      drawUnitDetail(paramGraphics, k, -1);
    }
    drawScrollBar(paramGraphics, false);
  }
  
  private void drawUnitPanel(Graphics paramGraphics, int paramInt)
  {
    GameState.drawFrame(paramGraphics, 0, 0, 169, listHeight2);
    GameState.drawFrame(paramGraphics, 164, 0, 76, 30);
    GameState.drawFrame(paramGraphics, 164, 30, 76, 299 - (10 + 2 * MainCanvas.lineHeight) - 30);
    GameState.drawFrame(paramGraphics, 0, 299 - (10 + 2 * MainCanvas.lineHeight), 240, 10 + 2 * MainCanvas.lineHeight, 658100);
    byte b1 = GameState.playerData.units[paramInt].data[slotMenu.getRow()][slotMenu.getColumn()];
    GameState.drawTinyIcon(paramGraphics, 846 + 2 * b1, 202, 15, 3);
    MainCanvas.drawTextBox(paramGraphics, 847 + 2 * b1, 5, 299 - (10 + 2 * MainCanvas.lineHeight), 230, 10 + 2 * MainCanvas.lineHeight, 0, 6);
    if ((b1 >= 1) && (b1 < 33)) {
      GameState.iconPanel.draw(paramGraphics, 13, 169, 12);
    }
    if (b1 >= 33) {
      GameState.iconPanel.draw(paramGraphics, 14, 169, 12);
    }
    for (int i = 0; i < 4; i++) {
      drawUnitDetail(paramGraphics, i, -1);
    }
    GameState.panelCache[GameState.playerData.units[paramInt].x].drawFrame(paramGraphics, unitFrames[paramInt], 0, 165, 46, true);
    MainCanvas.drawText(paramGraphics, GameState.playerData.units[paramInt].chars, 188, 46, 20);
    GameState.drawTextLegacy(paramGraphics, GameState.getText(22) + GameState.playerData.units[paramInt].flags, 188, 46 + MainCanvas.lineHeight, 20);
    GameState.drawTinyIcon(paramGraphics, 23, 169, 80, 20);
    if (215 > 30 + (299 - (10 + 2 * MainCanvas.lineHeight) - 30) - 5) {
      GameState.drawTextLegacy(paramGraphics, GameState.getText(22) + (slotMenu.getRow() + 1) + "... ", 179, 95, 20);
      
      GameState.drawTextLegacy(paramGraphics, "" + GameState.playerData.units[paramInt].bufferA[slotMenu.getRow()] + "/" + GameState.playerData.units[paramInt].bufferB[slotMenu.getRow()], 225, 95, 
        24);
    } else {
      for (int i = 0; i < 8; i++)
      {
        GameState.drawTextLegacy(paramGraphics, GameState.getText(22) + (i + 1) + "... ", 179, 95 + i * 15, 20);
        
        GameState.drawTextLegacy(paramGraphics, "" + GameState.playerData.units[paramInt].bufferA[i] + "/" + GameState.playerData.units[paramInt].bufferB[i], 225, 
          95 + i * 15, 24);
      }
    }
  }
  
  private static void drawTargetCursor(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    char c = GameState.infoTexts[paramInt1][6];
    if (GameState.infoTexts[paramInt1][1] == '\b') {
      for (int i = 0; i < 4; i++) {
        if ((i >= scrollOffset2) && (i < scrollOffset2 + visibleRows)) {
          GameState.mapPanel.drawAnimFrame(paramGraphics, c, paramInt2, 27, 49 + (i - scrollOffset2) * rowSpacing);
        }
      }
    } else {
      GameState.mapPanel.drawAnimFrame(paramGraphics, c, paramInt2, 27, 49 + (cursorRow - scrollOffset2) * rowSpacing);
    }
  }
  
  private static void drawStatHeader(Graphics paramGraphics, int paramInt)
  {
    GameState.iconPanel.draw(paramGraphics, 20, 5, paramInt);
    MainCanvas.drawText(paramGraphics, MainCanvas.getTextChars(28), 15, paramInt + 7 + 1, 10);
    GameState.iconPanel.draw(paramGraphics, 21, 222, paramInt);
    MainCanvas.drawText(paramGraphics, MainCanvas.getTextChars(29), 225, paramInt + 7 + 1, 6);
  }
  
  private static void drawBattleBackdrop(Graphics paramGraphics)
  {
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, 240, 320);
    topMenu.paint(paramGraphics);
    unitMenu.paint(paramGraphics);
    formationMenu.paint(paramGraphics);
    GameState.drawFrame(paramGraphics, 160, 0, 80, 30);
    GameState.drawFrame(paramGraphics, 0, 299 - (10 + 2 * MainCanvas.lineHeight), 240, 10 + 2 * MainCanvas.lineHeight, 658100);
    GameState.drawTinyIcon(paramGraphics, 30, 200, 15, 3);
  }
  
  private void drawHomeScreen(Graphics paramGraphics)
  {
    drawPartyScreen(paramGraphics, -1);
  }
  
  private void drawPartyScreen(Graphics paramGraphics, int paramInt)
  {
    String str = "";
    fillBlack(paramGraphics);
    GameState.drawFrame(paramGraphics, 0, 0, 169, listHeight2);
    GameState.drawFrame(paramGraphics, 164, 259 - (10 + 3 * MainCanvas.lineHeight) - (10 + 2 * MainCanvas.lineHeight), 76, 10 + 2 * MainCanvas.lineHeight);
    GameState.drawFrame(paramGraphics, 164, 259, 76, 40);
    GameState.drawFrame(paramGraphics, 164, 259 - (10 + 3 * MainCanvas.lineHeight), 76, 10 + 3 * MainCanvas.lineHeight);
    
    GameState.drawTinyIcon(paramGraphics, 25, 169, 259 - (10 + 3 * MainCanvas.lineHeight) + 5, 20);
    GameState.drawTinyIcon(paramGraphics, 24, 169, 259 - (10 + 3 * MainCanvas.lineHeight) + 5 + MainCanvas.lineHeight, 20);
    int i = 26;
    if (MainCanvas.getTextWidth(26) + MainCanvas.textWidth(str + GameState.playerData.wins) > 66) {
      i = 27;
    }
    GameState.drawTinyIcon(paramGraphics, i, 169, 259 - (10 + 3 * MainCanvas.lineHeight) + 5 + 2 * MainCanvas.lineHeight, 20);
    
    GameState.drawTextLegacy(paramGraphics, str + GameState.playerData.gold, 235, 259 - (10 + 3 * MainCanvas.lineHeight) + 5, 24);
    
    GameState.drawTextLegacy(paramGraphics, GameState.formatTime(GameState.playerData.playSeconds), 235, 259 - (10 + 3 * MainCanvas.lineHeight) + 5 + MainCanvas.lineHeight, 24);
    
    GameState.drawTextLegacy(paramGraphics, str + GameState.playerData.wins, 235, 259 - (10 + 3 * MainCanvas.lineHeight) + 5 + MainCanvas.lineHeight * 2, 24);
    
    mainMenu2.paint(paramGraphics);
    
    MainCanvas.drawText(paramGraphics, GameState.playerData.caption, 169, 259 - (10 + 3 * MainCanvas.lineHeight) - (10 + 2 * MainCanvas.lineHeight), 66, 10 + 2 * MainCanvas.lineHeight, 0, 3);
    for (int j = 0; j < 4; j++)
    {
      GameState.badgeSprite.paletteIndex = (GameState.playerData.unlocked[slotKeys[j]] ? j : 4);
      GameState.badgeSprite.drawAligned(paramGraphics, 0, 173 + j * 15, 266, 0);
      GameState.badgeSprite.paletteIndex = -1;
      drawUnitDetail(paramGraphics, j, paramInt);
    }
    drawScrollBar(paramGraphics, false);
    getSound = false;
  }
  
  private static void drawUnitCursor(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
    if (paramInt1 < scrollOffset2) {
      return;
    }
    if (paramInt1 >= scrollOffset2 + visibleRows) {
      return;
    }
    paramInt1 -= scrollOffset2;
    GameState.cursorPanel.draw(paramGraphics, 0, 5 + paramInt2, 5 + paramInt1 * rowSpacing + 13 + 7 + 
      paramInt3);
  }
  
  private static void drawUnitDetail(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    if (paramInt1 < scrollOffset2) {
      return;
    }
    if (paramInt1 >= scrollOffset2 + visibleRows) {
      return;
    }
    int row = paramInt1 - scrollOffset2;
    if ((paramInt2 & 0x2) != 0)
    {
      GameState.drawTextLegacy(paramGraphics, 
        GameState.getText(7 + GameState.playerData.units[paramInt1].calls) + " " + GameState.getText(22) + GameState.playerData.units[paramInt1].flags, 
        60, 5 + row * rowSpacing, 20);
      
      MainCanvas.drawText(paramGraphics, GameState.playerData.units[paramInt1].chars, 10, 5 + row * rowSpacing, 20);
      
      GameState.drawTinyIcon(paramGraphics, 21, 42, 5 + row * rowSpacing + MainCanvas.lineHeight, 20);
      GameState.drawTextLegacy(paramGraphics, GameState.playerData.units[paramInt1].width + "/" + GameState.playerData.units[paramInt1].height, 
        60, 5 + row * rowSpacing + MainCanvas.lineHeight, 20);
      
      GameState.drawTinyIcon(paramGraphics, 23, 42, 5 + row * rowSpacing + 13 + MainCanvas.lineHeight, 20);
      
      for (int i = 0; i < 4; i++)
      {
        GameState.drawTextLegacy(paramGraphics, GameState.playerData.units[paramInt1].bufferA[i] + "/" + GameState.playerData.units[paramInt1].bufferB[i], 
          60 + i * 24, 5 + row * rowSpacing + 13 + MainCanvas.lineHeight, 20);
        GameState.drawTextLegacy(paramGraphics, GameState.playerData.units[paramInt1].bufferA[(i + 4)] + "/" + GameState.playerData.units[paramInt1].bufferB[(i + 4)], 
          60 + i * 24, 5 + row * rowSpacing + 26 + MainCanvas.lineHeight, 20);
      }
    }
    if ((paramInt2 & 0x1) != 0) {
      GameState.panelCache[GameState.playerData.units[paramInt1].x].drawFrame(paramGraphics, unitFrames[paramInt1], 0, 15, 5 + row * rowSpacing + MainCanvas.lineHeight, true);
    }
    if ((paramInt2 & 0x4) != 0) {
      if ((GameState.playerData.units[paramInt1].count & 0x4) != 0) {
        GameState.statusIcons.draw(paramGraphics, 18 + tick2 % 10 / 5, 5, 0 + row * rowSpacing + 5 + MainCanvas.lineHeight);
      }
    }
  }
  
  private static void clampScroll2()
  {
    if (visibleRows == 4)
    {
      scrollOffset2 = 0;
      return;
    }
    int i = scrollOffset2;
    if (scrollOffset2 > 4 - visibleRows) {
      scrollOffset2 = (4 - visibleRows);
    }
    if (cursorRow < scrollOffset2) {
      scrollOffset2 = cursorRow;
    }
    if (cursorRow > scrollOffset2 + (visibleRows - 1)) {
      scrollOffset2 = (cursorRow - (visibleRows - 1));
    }
    if (scrollOffset2 != i) {
      repaintNeeded = true;
    }
  }
  
  private static void drawScrollBar(Graphics paramGraphics, boolean paramBoolean)
  {
    if (visibleRows == 4) {
      return;
    }
    int i = 0;
    if (!paramBoolean) {
      i = 11;
    }
    GameState.iconPanel.draw(paramGraphics, 16 + i, 158, 0, 0, false);
    GameState.iconPanel.draw(paramGraphics, 15 + i, 158, 0 + listHeight2 - 6, 0, false);
  }
  
  private static void buildMainMenu()
  {
    layoutRows(299);
    char[][] arrayOfChar = new char[8][];
    arrayOfChar[0] = MainCanvas.getTextChars(30);
    arrayOfChar[1] = MainCanvas.getTextChars(31);
    arrayOfChar[2] = MainCanvas.getTextChars(89);
    arrayOfChar[3] = MainCanvas.getTextChars(90);
    arrayOfChar[4] = MainCanvas.getTextChars(91);
    arrayOfChar[5] = MainCanvas.getTextChars(261);
    arrayOfChar[6] = MainCanvas.getTextChars(262);
    arrayOfChar[7] = MainCanvas.getTextChars(85);
    mainMenu2 = new PagedGrid();
    mainMenu2.bindSlot(0);
    mainMenu2.setContent(164, 0, 76, 259 - (10 + 3 * MainCanvas.lineHeight) - (10 + 2 * MainCanvas.lineHeight), true, arrayOfChar, (char[][])null);
    mainMenu2.visibleRows = 0;
    mainMenu2.relayout();
    mainMenu2.focused = true;
    mainMenu2.centerContent(true, false);
  }
  
  private static void layoutRows(int paramInt)
  {
    listHeight2 = paramInt;
    visibleRows = 4;
    rowSpacing = ((paramInt - 10) / 4);
    if (rowSpacing <= 52)
    {
      visibleRows = ((paramInt - 10) / 52);
      rowSpacing = ((paramInt - 10) / visibleRows);
    }
    clampScroll2();
  }
  
  private static void drawUnitInfo(Graphics paramGraphics, int paramInt)
  {
    TileInfo localTileInfo = GameState.playerData.units[paramInt];
    GameState.drawFrame(paramGraphics, 150, 0, 90, 30);
    GameState.drawFrame(paramGraphics, 0, 30, 240, MainCanvas.lineHeight + 3 + 24);
    GameState.drawTinyIcon(paramGraphics, 31, 195, 15, 3);
    int i = 30 + (MainCanvas.lineHeight + 3 + 24) / 2 - MainCanvas.lineHeight + 1;
    
    MainCanvas.drawText(paramGraphics, localTileInfo.chars, 60, i, 4);
    
    GameState.drawTinyIcon(paramGraphics, 21, 60, i + MainCanvas.lineHeight, 4);
    
    String str = "" + localTileInfo.height;
    for (; str.length() < 3; str = " " + str) {}
    GameState.drawTextLegacy(paramGraphics, localTileInfo.width + "/" + str, 130, i + MainCanvas.lineHeight, 8);
    
    GameState.drawTinyIcon(paramGraphics, 7 + localTileInfo.calls, 140, i, 4);
    
    GameState.drawTextLegacy(paramGraphics, GameState.getText(22) + localTileInfo.flags, 140, i + MainCanvas.lineHeight, 4);
    textWidth = GameState.panelCache[localTileInfo.x].getFrameHeight(unitFrames[paramInt], 0);
    GameState.panelCache[localTileInfo.x].drawFrame(paramGraphics, unitFrames[paramInt], 0, 23, 30 + (MainCanvas.lineHeight + 3 + 24) / 2 - textWidth / 2, true);
    
    GameState.drawFrame(paramGraphics, 0, 299 - (10 + 2 * MainCanvas.lineHeight), 240, 10 + 2 * MainCanvas.lineHeight, 658100);
  }
  
  private static void drawSkillInfo(Graphics paramGraphics, int paramInt)
  {
    drawUnitInfo(paramGraphics, paramInt);
    GameState.drawFrame(paramGraphics, 0, 30 + (MainCanvas.lineHeight + 3 + 24) + 30, 240, 299 - (10 + 2 * MainCanvas.lineHeight) - (
      30 + (MainCanvas.lineHeight + 3 + 24) + 30));
    
    GameState.drawTinyIcon(paramGraphics, 846 + 2 * fadeTimer, 20, 30 + (MainCanvas.lineHeight + 3 + 24) + 30 + 20);
    
    GameState.drawTinyIcon(paramGraphics, 114, 20, 30 + (MainCanvas.lineHeight + 3 + 24) + 30 + 20 + 20);
  }
  
  private static void ensureMenus()
  {
    if (headerMenu == null)
    {
      headerMenu = new PagedGrid();
      headerMenu.setContent(0, 0, 150, 30, true, (char[][])null, (char[][])null);
      headerMenu.cells = new char[][] { MainCanvas.getTextChars(110), MainCanvas.getTextChars(113) };
    }
    if (slotMenu == null)
    {
      slotMenu = new PagedGrid();
      slotMenu.setContent(0, 30 + (MainCanvas.lineHeight + 3 + 24), 240, 299 - (10 + 2 * MainCanvas.lineHeight) - (30 + (MainCanvas.lineHeight + 3 + 24)), true, (char[][])null, (char[][])null);
      slotMenu.labels = new char[8][];
      slotMenu.cells = new char[24][];
      slotMenu.icons = new int[24];
      slotMenu.cellColors = new int[24];
    }
    if (itemMenu == null)
    {
      itemMenu = new PagedGrid();
      itemMenu.setContent(190, 30 + (MainCanvas.lineHeight + 3 + 24) + 30, 50, 50, true, (char[][])null, (char[][])null);
      itemMenu.cells = new char[][] { MainCanvas.getTextChars(19), MainCanvas.getTextChars(20) };
    }
    if (skillListMenu == null)
    {
      skillListMenu = new PagedGrid();
      skillListMenu.setContent(0, 30 + (MainCanvas.lineHeight + 3 + 24), 240, 30, true, (char[][])null, (char[][])null);
      skillListMenu.labels = new char[1][];
      skillListMenu.cells = new char[3][];
      skillListMenu.icons = new int[3];
      skillListMenu.cellColors = new int[3];
    }
  }
  
  private static void layoutSlotMenus(int paramInt)
  {
    headerMenu.setBounds(0, 0, 150, 30);
    headerMenu.columns = 2;
    if (paramInt != 15)
    {
      slotMenu.setBounds(0, 30 + (MainCanvas.lineHeight + 3 + 24), 240, 
        299 - (10 + 2 * MainCanvas.lineHeight) - (30 + (MainCanvas.lineHeight + 3 + 24)));
      slotMenu.extraLeft = 40;
      slotMenu.columns = 3;
    }
    else
    {
      skillListMenu.setBounds(0, 30 + (MainCanvas.lineHeight + 3 + 24), 240, 30);
      skillListMenu.extraLeft = 40;
      skillListMenu.columns = 3;
      itemMenu.setBounds(190, 30 + (MainCanvas.lineHeight + 3 + 24) + 30, 50, 50);
      itemMenu.columns = 1;
    }
  }
  
  private static void syncSlotMenus(int paramInt)
  {
    if (paramInt != 15)
    {
      fillSlotLabels(slotMenu, 0, 8, selectedUnit);
      fillSlotFlags(slotMenu, 0, 8, selectedUnit, headerMenu.selected == 0);
    }
    else
    {
      int i = slotMenu.getRow();
      fillSlotLabels(skillListMenu, i, i + 1, selectedUnit);
      fillSlotFlags(skillListMenu, i, i + 1, selectedUnit, false);
    }
  }
  
  private static void refreshSlotMenus(int paramInt)
  {
    headerMenu.columns = 2;
    headerMenu.visibleRows = 0;
    headerMenu.rowHeight = 0;
    headerMenu.relayout();
    if (paramInt != 15)
    {
      slotMenu.visibleRows = 0;
      slotMenu.rowHeight = 0;
      slotMenu.relayout();
    }
    else
    {
      skillListMenu.visibleRows = 0;
      skillListMenu.rowHeight = 0;
      skillListMenu.relayout();
      itemMenu.visibleRows = 0;
      itemMenu.rowHeight = 0;
      itemMenu.relayout();
      itemMenu.centerContent(true, true);
    }
  }
  
  private static void setupMenus(int paramInt)
  {
    layoutSlotMenus(paramInt);
    refreshSlotMenus(paramInt);
  }
  
  private static void resetMenuFlags()
  {
    slotMenu.focused = false;
    slotMenu.hoverIndex = -1;
    headerMenu.focused = false;
    headerMenu.hoverIndex = -1;
  }
  
  private static void fillSlotLabels(PagedGrid paramPagedGrid, int paramInt1, int paramInt2, int paramInt3)
  {
    int i = 0;
    for (int j = paramInt1; j < paramInt2; j++)
    {
      paramPagedGrid.labels[(i / 3)] = MainCanvas.toChars("L" + (j + 1) + " " + GameState.playerData.units[paramInt3].bufferA[j] + "/" + GameState.playerData.units[paramInt3].bufferB[j]);
      
      for (int k = 0; k < 3; k++)
      {
        byte b1 = GameState.playerData.units[paramInt3].data[j][k];
        paramPagedGrid.cells[i] = MainCanvas.getTextChars(846 + 2 * b1);
        if ((b1 >= 1) && (b1 < 33)) {
          paramPagedGrid.icons[i] = 13;
        } else if (b1 >= 33) {
          paramPagedGrid.icons[i] = 14;
        } else {
          paramPagedGrid.icons[i] = -1;
        }
        i++;
      }
    }
  }
  
  private static void fillSlotFlags(PagedGrid paramPagedGrid, int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean)
  {
    int i = 0;
    for (int j = paramInt1; j < paramInt2; j++)
    {
      paramPagedGrid.labels[(i / 3)] = MainCanvas.toChars("L" + (j + 1) + " " + GameState.playerData.units[paramInt3].bufferA[j] + "/" + GameState.playerData.units[paramInt3].bufferB[j]);
      
      for (int k = 0; k < 3; k++)
      {
        byte b1 = GameState.playerData.units[paramInt3].data[j][k];
        if ((paramBoolean) && ((GameState.playerData.units[paramInt3].bufferA[j] == 0) || ((GameState.playerData.stageKind == 0) && ((b1 == 22) || (b1 == 51))) || (GameState.infoTexts[b1][0] == '\u0002'))) {
          paramPagedGrid.cellColors[i] = 1;
        } else {
          paramPagedGrid.cellColors[i] = 0;
        }
        i++;
      }
    }
  }
  
  private static void drawUnitStatus(Graphics paramGraphics, int paramInt)
  {
    GameState.drawFrame(paramGraphics, 180, 0, 60, 30);
    
    GameState.drawTinyIcon(paramGraphics, 89, 210, 15, 3);
    TileInfo localTileInfo = GameState.playerData.units[paramInt];
    GameState.drawFrame(paramGraphics, 0, 30, 240, 
      299 - (10 + 2 * MainCanvas.lineHeight) - (10 + 4 * MainCanvas.lineHeight) - 30);
    MainCanvas.drawText(paramGraphics, localTileInfo.chars, 115, 30 + MainCanvas.lineHeight / 2, 24);
    GameState.drawTinyIcon(paramGraphics, 7 + localTileInfo.calls, 125, 30 + MainCanvas.lineHeight / 2, 20);
    String str = "" + localTileInfo.height;
    for (; str.length() < 3; str = " " + str) {}
    GameState.drawTextLegacy(paramGraphics, GameState.getText(21) + " " + localTileInfo.width + "/" + 
      str, 5, 30 + MainCanvas.lineHeight / 2 + 22 + MainCanvas.lineHeight / 2, 20);
    GameState.drawTextLegacy(paramGraphics, GameState.getText(22) + localTileInfo.flags, 5, 30 + MainCanvas.lineHeight / 2 + 22 + 
      MainCanvas.lineHeight / 2 + MainCanvas.lineHeight, 20);
    GameState.panelCache[localTileInfo.x].drawFrame(paramGraphics, unitFrames[paramInt], 0, 23, 30 + MainCanvas.lineHeight / 2, true);
  }
  
  private static void ensureActionMenus()
  {
    if (actionMenu == null)
    {
      actionMenu = new PagedGrid();
      actionMenu.setContent(0, 0, 180, 30, true, (char[][])null, (char[][])null);
      actionMenu.cells = new char[][] { MainCanvas.getTextChars(89), MainCanvas.getTextChars(117), MainCanvas.getTextChars(118) };
    }
    if (subMenu == null)
    {
      subMenu = new PagedGrid();
      subMenu.setContent(75, 30 + MainCanvas.lineHeight / 2 + 22 + MainCanvas.lineHeight / 2, 165, 
        30 + (299 - (10 + 2 * MainCanvas.lineHeight) - (10 + 4 * MainCanvas.lineHeight) - 30) - (30 + MainCanvas.lineHeight / 2 + 22 + MainCanvas.lineHeight / 2) - 5, false, (char[][])null, (char[][])null);
      
      subMenu.labels = new char[5][];
      subMenu.cells = new char[5][];
      subMenu.icons = new int[5];
      subMenu.labels[0] = MainCanvas.getTextChars(105);
      subMenu.labels[1] = MainCanvas.getTextChars(106);
      subMenu.labels[2] = MainCanvas.getTextChars(107);
      subMenu.labels[3] = MainCanvas.getTextChars(108);
      subMenu.labels[4] = MainCanvas.getTextChars(109);
    }
    if (detailMenu == null)
    {
      detailMenu = new PagedGrid();
      detailMenu.setContent(0, 299 - (10 + 2 * MainCanvas.lineHeight) - (10 + 4 * MainCanvas.lineHeight), 144, 
        10 + 4 * MainCanvas.lineHeight, true, (char[][])null, (char[][])null);
    }
  }
  
  private static void layoutActionMenus()
  {
    actionMenu.setBounds(0, 0, 180, 30);
    actionMenu.columns = 3;
    subMenu.setBounds(75, 30 + MainCanvas.lineHeight / 2 + 22 + MainCanvas.lineHeight / 2, 165, 30 + (
      299 - (10 + 2 * MainCanvas.lineHeight) - (10 + 4 * MainCanvas.lineHeight) - 30) - (30 + MainCanvas.lineHeight / 2 + 22 + MainCanvas.lineHeight / 2) - 
      5);
    subMenu.extraLeft = (MainCanvas.charWidth * 2);
    subMenu.visibleRows = 0;
    subMenu.rowHeight = MainCanvas.lineHeight;
    subMenu.columns = 1;
    detailMenu.setBounds(0, 299 - (10 + 2 * MainCanvas.lineHeight) - (10 + 4 * MainCanvas.lineHeight), 144, 
      10 + 4 * MainCanvas.lineHeight);
    detailMenu.columns = 1;
    detailMenu.visibleRows = 0;
    detailMenu.rowHeight = MainCanvas.lineHeight;
  }
  
  private static void fillActionStats(int paramInt)
  {
    statLabels[0] = (GameState.getHeroBonus(selectedUnit) + "*");
    statLabels[1] = (GameState.getHeroStat(selectedUnit) + "*");
    statLabels[2] = (GameState.getMaxStat(selectedUnit) + "*");
    statLabels[3] = (GameState.getCombatAttack(selectedUnit) + "*");
    if ((paramInt == 19) && (actionMenu.selected == 2)) {
      buildStatDiff(selectedUnit, subMenu.selected, -1);
    } else if (paramInt == 20) {
      buildStatDiff(selectedUnit, subMenu.selected, detailMenu.selected);
    } else {
      statValues[0] = "";
      statValues[1] = "";
      statValues[2] = "";
      statValues[3] = "";
    }
  }
  
  private static void refreshActionMenus()
  {
    char[][] arrayOfChar = subMenu.cells;
    TileInfo localTileInfo = GameState.playerData.units[selectedUnit];
    arrayOfChar[0] = MainCanvas.getTextChars(1034 + 2 * (localTileInfo.hue - -7));
    arrayOfChar[1] = MainCanvas.getTextChars(1034 + 2 * (localTileInfo.intensity - -48));
    arrayOfChar[2] = MainCanvas.getTextChars(1034 + 2 * (localTileInfo.jitter - -48));
    arrayOfChar[3] = MainCanvas.getTextChars(1034 + 2 * (localTileInfo.stamina - -48));
    arrayOfChar[4] = MainCanvas.getTextChars(1034 + 2 * (localTileInfo.comp - -48));
    subMenu.icons[0] = (localTileInfo.hue == 0? -1 : GameState.nameTexts[(localTileInfo.hue - -7)][2]);
    
    subMenu.icons[1] = (localTileInfo.intensity == 0? -1 : GameState.nameTexts[(localTileInfo.intensity - -48)][2]);
    
    subMenu.icons[2] = (localTileInfo.jitter == 0? -1 : GameState.nameTexts[(localTileInfo.jitter - -48)][2]);
    
    subMenu.icons[3] = (localTileInfo.stamina == 0? -1 : GameState.nameTexts[(localTileInfo.stamina - -48)][2]);
    
    subMenu.icons[4] = (localTileInfo.comp == 0? -1 : GameState.nameTexts[(localTileInfo.comp - -48)][2]);
  }
  
  private static void finishMenus(int paramInt)
  {
    if (paramInt == 20) {
      refreshSkillLabels();
    } else {
      detailMenu.icons = null;
      detailMenu.cells = (char[][])null;
    }
  }
  
  private static void refreshActionMenus2()
  {
    actionMenu.columns = 3;
    actionMenu.visibleRows = 0;
    actionMenu.rowHeight = 0;
    actionMenu.relayout();
    actionMenu.computeColumnOffsets();
    subMenu.visibleRows = 0;
    subMenu.rowHeight = MainCanvas.lineHeight;
    subMenu.relayout();
    detailMenu.visibleRows = 0;
    detailMenu.rowHeight = MainCanvas.lineHeight;
    detailMenu.layout(false);
  }
  
  private static void refreshActionPanel(int paramInt)
  {
    fillActionStats(paramInt);
    refreshActionMenus();
    finishMenus(paramInt);
  }
  
  private static void layoutAndRefresh()
  {
    layoutActionMenus();
    refreshActionMenus2();
  }
  
  private static void resetActionFlags()
  {
    detailMenu.focused = false;
    detailMenu.hoverIndex = -1;
    subMenu.focused = false;
    subMenu.hoverIndex = -1;
    actionMenu.focused = false;
    actionMenu.hoverIndex = -1;
  }
  
  private static void drawStatsPanel(Graphics paramGraphics)
  {
    int i = 299 - (10 + 2 * MainCanvas.lineHeight) - (10 + 4 * MainCanvas.lineHeight) + 5 + (10 + 4 * MainCanvas.lineHeight - 4 * MainCanvas.lineHeight - 10) / 2;
    GameState.drawFrame(paramGraphics, 144, 299 - (10 + 2 * MainCanvas.lineHeight) - (10 + 4 * MainCanvas.lineHeight), 96, 10 + 4 * MainCanvas.lineHeight);
    GameState.drawTinyIcon(paramGraphics, 101, 149, i);
    GameState.drawTinyIcon(paramGraphics, 102, 149, i + MainCanvas.lineHeight);
    GameState.drawTinyIcon(paramGraphics, 103, 149, i + 2 * MainCanvas.lineHeight);
    GameState.drawTinyIcon(paramGraphics, 104, 149, i + 3 * MainCanvas.lineHeight);
    for (int j = 0; j < 4; j++)
    {
      MainCanvas.setTextColor(0);
      GameState.drawTextLegacy(paramGraphics, statLabels[j], 207, i + j * MainCanvas.lineHeight, 24);
      char[] arrayOfChar = MainCanvas.toChars(statValues[j]);
      MainCanvas.setTextColor(statModes[j]);
      MainCanvas.drawText(paramGraphics, arrayOfChar, 235, i + j * MainCanvas.lineHeight, 24);
    }
    MainCanvas.setTextColor(0);
  }
  
  private static void drawActionPanel(Graphics paramGraphics, boolean paramBoolean)
  {
    actionMenu.paint(paramGraphics);
    detailMenu.paint(paramGraphics);
    drawStatsPanel(paramGraphics);
    GameState.drawFrame(paramGraphics, 0, 299 - (10 + 2 * MainCanvas.lineHeight), 240, 10 + 2 * MainCanvas.lineHeight, 658100);
    if ((paramBoolean) && (pendingSkills != null) && (detailMenu.selected >= 0) && (detailMenu.selected < pendingSkills.length))
    {
      MainCanvas.drawTextBox(paramGraphics, 1035 + 2 * pendingSkills[detailMenu.selected][0], 5, 299 - (10 + 2 * MainCanvas.lineHeight), 230, 10 + 2 * MainCanvas.lineHeight, 0, 6);
    }
    subMenu.paint(paramGraphics);
  }
  
  private static void buildStatDiff(int paramInt1, int paramInt2, int paramInt3)
  {
    short s = paramInt3 == -1? -1 : pendingSkills[paramInt3][0];
    int i = GameState.getHeroBonus(paramInt1);
    int j = GameState.getHeroStat(paramInt1);
    int k = GameState.getMaxStat(paramInt1);
    int m = GameState.getCombatAttack(paramInt1);
    int n = i;
    int i1 = j;
    int i2 = k;
    int i3 = m;
    int i4 = 0;
    int i5 = 0;
    int i6 = 0;
    int i7 = 0;
    if (paramInt2 == 0)
    {
      int i8 = s != -1? s - 7 : 0;
      n = GameState.getAdjustedValue(paramInt1, (byte)i8);
      i1 = GameState.getScaledValue(paramInt1, (byte)i8);
      if (n < i) {
        i7 = 3;
      } else if (n > i) {
        i7 = 2;
      } else {
        i7 = 0;
      }
      if (i1 < j) {
        i6 = 3;
      } else if (i1 > j) {
        i6 = 2;
      } else {
        i6 = 0;
      }
    }
    else
    {
      int i8 = s != -1? s - 48 : 0;
      i2 = GameState.computeElementBonus(paramInt1, paramInt2, (byte)i8);
      i3 = GameState.computeStat(paramInt1, paramInt2, (byte)i8);
      if (i2 < k) {
        i5 = 3;
      } else if (i2 > k) {
        i5 = 2;
      } else {
        i5 = 0;
      }
      if (i3 < m) {
        i4 = 3;
      } else if (i3 > m) {
        i4 = 2;
      } else {
        i4 = 0;
      }
    }
    statValues[0] = (n + "");
    statModes[0] = i7;
    statValues[1] = (i1 + "");
    statModes[1] = i6;
    statValues[2] = (i2 + "");
    statModes[2] = i5;
    statValues[3] = (i3 + "");
    statModes[3] = i4;
  }
  
  private static void refreshSkillLabels()
  {
    char[][] arrayOfChar = new char[pendingSkills.length][];
    int[] arrayOfInt = new int[pendingSkills.length];
    for (int i = 0; i < pendingSkills.length; i++)
    {
      short s = pendingSkills[i][0];
      char c = GameState.nameTexts[s][2];
      arrayOfChar[i] = MainCanvas.getTextChars(1034 + 2 * s);
      arrayOfInt[i] = (c == 255? -1 : c);
    }
    detailMenu.cells = arrayOfChar;
    detailMenu.icons = arrayOfInt;
  }
  
  static
  {
    int[] arrayOfInt = { 30, 31, 89, 90, 91, 85, 92 };
    short[] arrayOfShort = { 21, 77, 127 };
    scrollOffset2 = 0;
    visibleRows = 4;
    cursorRow = 0;
  }
}
