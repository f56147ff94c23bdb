public final class InnScreen extends Engine
{
    public Hud hud;
    public int drawOrder2;
    public static Sprite bigSprite;
    public static Sprite cursorSprite;
    public static Sprite arrowSprite;
    public int menuHeight = 53;
    public int borderSize;
    public Sprite tileSprite;
    public int phase;
    public int columnCount = 4;
    public int mapHeight;
    public int[] entityStates;
    public int[] listValues;
    public int cols = 4;
    public int itemIndex;
    public int cursorSide;
    public static int lastInput;
    public boolean selecting;
    public boolean unlocked;
    public boolean visible;
    public boolean exiting;
    public boolean waiting;
    public int lastDir = 0;
    public int costCol;
    public int brightness;
    public boolean autoRepeat;
    public int bossPhase;
    public int bossHp;
    public int bossTimer;
    public int bossStance = 0;
    public Sprite bossSprite;
    public int[] availableMembers;
    public static boolean needsRedraw;
    public static Menu dialog;

    private void loadMenuPanel() {
        // The sprite must be loaded between beginScope and endScope.
        Platform.beginScope("c", 28, Engine.rangeBattle);
        bossSprite = Engine.loadSprite(70, 14, 15, 0);
        Platform.endScope();
    }

    // Advances the menu state machine by one frame and returns the next state; 12 closes the menu.
    private int updateState(int result, int i, int j) {
        // Only in states 1, 2, 10 and 11, and only on every tenth frame, this issues handleKey(0,
        // 7), and only while neither key 7 nor key 19 of bank 0 is pressed.
        if (autoRepeat && (result == 1 || result == 2 || result == 10 || result == 11) && Platform.frameCount % 10 == 0 && !Engine.isKeyPressed(0, 7) && !Engine.isKeyPressed(0, 19))
            Engine.handleKey(0, 7);
        // A "break done" skips the shared setBadges(k, l) call below. A plain "break" or "break
        // states" reaches it instead, so every such path must assign both k and l first.
        done: {
            // While bossStance is nonzero, each call only counts it down and the state machine is
            // skipped. The tail of the method still runs.
            if (bossStance == 0) {
                int k;
                int l;
                states: switch (result) {
                case 0:
                    Engine.setKeyBank(0);
                    phase = 1;
                    updateSlotStates(0);
                    lastDir = 0;
                    // dialog is static, so the panels are built once and shared by every
                    // InnScreen.
                    if (dialog == null)
                        initPanels();
                    // A zero i takes the restore path. Any other value takes the recruit list. i
                    // and j also index the price in equipSlots[j][i].
                    if (i == 0) {
                        Engine.setBadges(131, 72);
                        result = 1;
                        bossTimer = 0;
                        bossHp = 16;
                        dialog.lines = new char[][] {
                            Platform.loadText(71), Platform.loadText(72)
                        };
                    } else {
                        Engine.setHero(10);
                        availableMembers = getAvailableMembers();
                        result = 10;
                        if (availableMembers != null) {
                            Engine.setBadges(131, 72);
                            bossHp = 21;
                        } else {
                            Engine.setBadges(-1, 72);
                            bossHp = 20;
                        }
                        dialog.lines = new char[][] {
                            Platform.loadText(19), Platform.loadText(20)
                        };
                    }
                    layoutPanels();
                    dialog.selection = 0;
                    dialog.scrollOffset = 0;
                    dialog.reset();
                    dialog.visible = true;
                    break done;

                case 1:
                    dialog.handleInput();
                    if (Platform.pressed(532480L, 532480L)) {
                        Engine.handleKey(1, 8);
                        result = 12;
                        closeMenu();
                        break done;
                    }
                    if (Platform.pressed(20512L, 20512L)) {
                        if (dialog.selection == 0) {
                            if (Engine.playerData.gold >= Engine.equipSlots[j][i]) {
                                borderSize = 0;
                                if (i == 0) {
                                    Engine.handleKey(1, 1);
                                    bossHp = 17;
                                    dialog.lines[0] = Platform.loadText(19);
                                    dialog.lines[1] = Platform.loadText(20);
                                    Engine.setBadges(131, 132);
                                    // This returns straight away, so the bossTimer/bossPhase
                                    // update at the end of the method does not run on this frame.
                                    return 2;
                                }
                                Engine.setBadges(-2, -2);
                                bossHp = 22;
                                Effect.frame = 0;
                                result = 11;
                            } else {
                                Engine.handleKey(1, 2);
                                bossPhase = 10;
                                bossTimer = 10;
                                if (i == 0)
                                    bossHp = 16;
                                else
                                    bossHp = 17;
                            }
                        } else {
                            Engine.handleKey(1, 1);
                            result = 12;
                            closeMenu();
                        }
                    }
                    break done;

                case 2:
                    dialog.handleInput();
                    if (Platform.pressed(532480L, 532480L)) {
                        Engine.handleKey(1, 8);
                        bossHp = 16;
                        result = 1;
                        Engine.setBadges(131, 72);
                        dialog.lines[0] = Platform.loadText(71);
                        dialog.lines[1] = Platform.loadText(72);
                        break done;
                    }
                    if (Platform.pressed(20512L, 20512L)) {
                        Engine.handleKey(1, 1);
                        if (dialog.selection == 0) {
                            // Gold is checked again right before it is deducted. Case 1 only
                            // checked it before offering the confirmation.
                            if (Engine.playerData.gold >= Engine.equipSlots[j][i]) {
                                needsRedraw = true;
                                bossHp = 18;
                                Engine.playerData.gold -= Engine.equipSlots[j][i];
                                restoreParty(0);
                                Engine.setBadges(-1, -1);
                                result = 8;
                            } else {
                                bossPhase = 10;
                                bossTimer = 10;
                                bossHp = 16;
                            }
                        } else {
                            Engine.setBadges(131, 72);
                            bossHp = 16;
                            dialog.lines[0] = Platform.loadText(71);
                            dialog.lines[1] = Platform.loadText(72);
                            result = 1;
                        }
                    }
                    break done;

                case 3:
                    Engine.setBadges(131, 132);
                    Engine.choices = super.selectedIndex;
                    Engine.ensureSavePanel();
                    Engine.inBattle = false;
                    Engine.compactView = false;
                    // Party slots are passed 1-based. Only slot 0 gets false as the last argument.
                    for (int slot = 0; slot < 3; slot++)
                        Engine.setSlotMember(Engine.partyMembers[slot], slot + 1, slot != 0);

                    Engine.setTitle(Platform.loadText(64));
                    Engine.pushMessage(Platform.loadText(65), false);
                    Engine.layoutPanel();
                    Engine.setSaveSlot(Engine.choices);
                    result = 4;
                    break done;

                case 4:
                    // A value of -2 closes the menu and drops partyMembers. A value of -1 keeps
                    // state 4 and tracks the highlighted slot. Any other value moves on to state
                    // 5.
                    switch (Engine.getSaveAvailableId()) {
                    case -2:
                        Engine.handleKey(1, 8);
                        // partyMembers is rebuilt only in state 8, so the later states must not be
                        // reached with it null.
                        Engine.partyMembers = null;
                        result = 12;
                        closeMenu();
                        break;

                    case -1:
                        Engine.choices = Engine.getSaveSlot();
                        break;

                    default:
                        super.selectedIndex = Engine.choices;
                        Engine.handleKey(1, 1);
                        result = 5;
                        break;
                    }
                    break done;

                case 5:
                    Engine.addItem(Engine.playerData);
                    Engine.ensureSavePanel();
                    Engine.inBattle = true;
                    Engine.compactView = false;
                    Engine.setSlotMember(Engine.playerData, -1, false);
                    Engine.setTitle(Platform.loadText(64));
                    // The slot number is shown 1-based, so selectedIndex 0 is shown as 1.
                    Engine.pushMessage((new StringBuffer()).append(Engine.getText(66)).append(" ").append(1 + super.selectedIndex).toString().toCharArray(), false);
                    Engine.pushMessage(Platform.loadText(67), true);
                    // This reads the cached copy of the chosen slot. That copy must be non-null,
                    // which state 8 or state 20 ensures.
                    if (Engine.partyMembers[super.selectedIndex].members[0].maxHp != 0)
                        Engine.pushMessage(Platform.loadText(68), true);
                    Engine.layoutPanel();
                    Engine.setSaveSlot(0);
                    // The preselected option is 1, which returns to state 3. Only option 0 leads
                    // to saving in state 20.
                    Engine.configScreen.selection = Engine.choices = 1;
                    result = 6;
                    break done;

                case 6:
                    // -2 goes back to state 3, and -1 means nothing was chosen yet this frame.
                    switch (Engine.configScreen.handleInput()) {
                    case -2:
                        Engine.handleKey(1, 8);
                        result = 3;
                        break;

                    case -1:
                        break;

                    default:
                        Engine.choices = Engine.configScreen.selection;
                        if (Engine.choices == 0) {
                            Engine.handleKey(1, 1);
                            result = 20;
                            k = -2;
                            l = -2;
                            break states;
                        }
                        Engine.handleKey(1, 8);
                        result = 3;
                        break;
                    }
                    break done;

                case 7:
                    if (Platform.pressed(532480L, 532480L)) {
                        Engine.handleKey(1, 1);
                        result = 3;
                    }
                    break done;

                case 8:
                    Engine.setBadges(-1, -1);
                    borderSize = 0;
                    super.selectedIndex = Engine.lastSaveSlot;
                    Engine.partyMembers = new GameState2[3];
                    for (int slot = 0; slot < Engine.partyMembers.length; slot++)
                        Engine.partyMembers[slot] = Engine.loadSaveData(slot);

                    Engine.handleKey(0, 19);
                    result = 9;
                // fall through

                case 9:
                    borderSize++;
                    if (borderSize > 41)
                        result = 3;
                    break done;

                case 10:
                    if (availableMembers != null) {
                        bossHp = 21;
                        if (Platform.pressed(532480L, 532480L)) {
                            Engine.handleKey(1, 8);
                            result = 12;
                            closeMenu();
                        } else if (Platform.pressed(20512L, 20512L)) {
                            Engine.handleKey(1, 1);
                            bossHp = 17;
                            result = 1;
                        } else if (Platform.pressed(131076L, 131136L) || Platform.pressed(32784L, 32772L)) {
                            Engine.handleKey(1, 0);
                            if (Engine.fadeStep > 0)
                                Engine.fadeStep--;
                            else
                                Engine.fadeStep = availableMembers.length - 1;
                        } else if (Platform.pressed(262400L, 262160L) || Platform.pressed(65600L, 65792L)) {
                            Engine.handleKey(1, 0);
                            if (Engine.fadeStep < availableMembers.length - 1)
                                Engine.fadeStep++;
                            else
                                Engine.fadeStep = 0;
                        } else if (Platform.pressed(65600L, 65792L)) {
                            Engine.handleKey(1, 0);
                            Engine.fadeStep = 0;
                        } else if (Platform.pressed(32784L, 32772L)) {
                            Engine.handleKey(1, 0);
                            Engine.fadeStep = availableMembers.length - 1;
                        }
                        break done;
                    }
                    bossHp = 20;
                    if (Platform.pressed(532480L, 532480L)) {
                        Engine.handleKey(1, 1);
                        result = 12;
                        closeMenu();
                    }
                    break done;

                case 11:
                    needsRedraw = true;
                    Effect.frame++;
                    // The && short-circuits, so recruitMember runs, and gold is taken, only once
                    // the animation reports true. If recruitMember returns false, the state stays
                    // 11 and Effect.frame keeps counting up.
                    if (Engine.helpPanel.animate(1, Effect.frame) && recruitMember(availableMembers[Engine.fadeStep])) {
                        availableMembers = getAvailableMembers();
                        // This clamps the cursor after the list shrinks. For example, with three
                        // entries and fadeStep 2, one recruit leaves two entries and sets fadeStep
                        // to 1. When the list becomes null, fadeStep is left as it is and state 10
                        // takes its null branch.
                        if (availableMembers != null && Engine.fadeStep >= availableMembers.length)
                            Engine.fadeStep = availableMembers.length - 1;
                        updateSlotStates(0);
                        needsRedraw = true;
                        result = 10;
                        k = availableMembers == null ? -1 : 131;
                        l = 72;
                        break;
                    }
                    break done;

                case 20:
                    Engine.saveSaveData(Engine.playerData, super.selectedIndex);
                    // The cache is updated along with the save so that state 3 shows the new data
                    // without reloading it.
                    Engine.partyMembers[super.selectedIndex] = Engine.playerData;
                    result = 7;
                    k = -1;
                    l = 132;
                    break;

                default:
                    break done;
                }
                Engine.setBadges(k, l);
            } else {
                bossStance--;
            }
        }
        // Closing always resets the key bank and drops bossSprite. loadMenuPanel reloads the
        // sprite.
        if (result == 12) {
            Engine.setKeyBank(0);
            bossSprite = null;
        }
        // A failed purchase sets bossPhase and bossTimer to 10. bossPhase then holds 10 for ten
        // more frames before it follows bossHp again.
        if (bossTimer <= 0)
            bossPhase = bossHp;
        else
            bossTimer--;
        return result;
    }

    /**
     * Mode 0 adds 1000 HP and 10 to each of 8 skill points. Mode 1 adds 30 HP and mode 2 adds 60
     * HP, neither restoring skill points. Mode 3 adds 999 HP and 10 skill points. Each value is
     * capped at its max; for example, 250/300 HP in mode 1 becomes 280.
     */
    private static void restoreParty(int mode) {
        int hpRestore = 1000;
        int mpRestore = 10;

        if (mode == 1) {
            hpRestore = 30;
            mpRestore = 0;
        } else
        if (mode == 2) {
            hpRestore = 60;
            mpRestore = 0;
        } else
        if (mode == 3)
            hpRestore = 999;
        for (int i = 0; i < 4; i++)
            if ((Engine.playerData.members[i].status & 1) == 0) {
                for (int j = 0; j < 8; j++) {
                    Engine.playerData.members[i].skillPoints[j] += mpRestore;
                    if (Engine.playerData.members[i].skillPoints[j] > Engine.playerData.members[i].maxSkillPoints[j])
                        Engine.playerData.members[i].skillPoints[j] = Engine.playerData.members[i].maxSkillPoints[j];
                }

                Engine.playerData.members[i].hp += hpRestore;
                if (Engine.playerData.members[i].hp > Engine.playerData.members[i].maxHp)
                    Engine.playerData.members[i].hp = Engine.playerData.members[i].maxHp;
            }
    }

    /**
     * This returns null, never an empty array, when no member has bit 0 set. Indices are ascending
     * in the range 0..3, and callers test for null.
     */
    private static int[] getAvailableMembers() {
        int count = 0;
        for (int i = 0; i < 4; i++)
            if ((Engine.playerData.members[i].status & 1) != 0)
                count++;
        if (count == 0)
            return null;
        int members[] = new int[count];
        int idx = 0;
        for (int i = 0; i < 4; i++)
            if ((Engine.playerData.members[i].status & 1) != 0)
                members[idx++] = i;
        return members;
    }

    private boolean recruitMember(int characterId) {
        // Recruiting clears every status bit and leaves the member at 1 HP.
        if ((Engine.playerData.members[characterId].status & 1) != 0) {
            Engine.playerData.members[characterId].status = 0;
            Engine.playerData.members[characterId].hp = 1;

            // Gold is not checked here. The cost is read from brightness and costCol, not from the
            // i and j used in updateState.
            Engine.playerData.gold -= Engine.equipSlots[brightness][costCol];
            return true;
        }
        return false;
    }

}
