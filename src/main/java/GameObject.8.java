final class GameObject {

  public int kind;
  public byte variant;
  public int posX;
  public int posY;
  private byte category;
  private Part[] parts = null;
  private int[] extraValues = null;
  private int[] savedValues = null;
  public int counter;
  int[] stats;
  private int pendingDamage;
  private boolean flagged = false;
  private int[] slotValues = new int[4];
  private static int[] sharedValues = new int[30];
  private static int[] tempValues = new int[4];
  public static GameObject[] instances;
  private GameObject linked = null;
  public static int[][] weaponData;
  public static int[][] unitData;
  private static int[][] levelThresholds = {{0}, {0, 100, 300, 800}, {0}};
  private static int baseDuration = 1500;
  public static int[][] buildingData;
  public static int[][] policyData;
  private int timer;
  private boolean dirty = false;
  private int state;
  static GameObject _current_selectedUnitActor = null;
  static GameObject _action_actor = null;
  static GameObject _action_target = null;
  static int _action_kind = -1;
  static int _action_variant = -1;
  private static boolean placeable_popup_SelectPlaceableEntity = false;
  static int savedViewX;
  static int savedViewY;
  private static int _selected_action;
  private static int _current_selectedUnitActorTab;
  private static int _current_selectedUnitActorTab_for_select;
  static int _selected_operation_id;
  private static boolean _drawDescriptionFunction = false;
  private static int _current_unitCapacity_for_select;
  static boolean blocked = false;
  /**
   * These three arrays are indexed by _selected_action, 0 to 6, and must keep seven entries in the
   * same order. The offset is the first button index that maps onto the action list.
   */
  private static int[] placeable_popup_ActionIndicesOffset = {2, 1, 2, 1, 2, -1, 2};
  private static int[] placeable_popup_IDs = {48, 49, 50, 51, 52, 53, 54};
  /**
   * Panel per action: 0→11, 1→15, 2→14, 3→16, 4→17, 5→49, 6→54. refreshDisplay writes its labels
   * to these same panels.
   */
  static final int[] placeable_popup_OkButtonIndices = {11, 15, 14, 16, 17, 49, 54};

  public static void onButtonPressed(int buttonId)
  {
    // Input is ignored unless startAction opened the popup. resetAction closes it again.
    if (!placeable_popup_SelectPlaceableEntity) return;
    
    // Handle button press.
    if (buttonId >= 0)
    {
      Tutorial.onEvent(3, _current_selectedUnitActorTab_for_select, buttonId, -1);
      Game.log(" < placeable_popup_Update > _iPressedButtonIdx = " + buttonId);
      
      Input.resetInputState();
      
      int menuAction;
      
      // Buttons from the offset up to offset + list length map onto the current tab's action list.
      // With offset 2 and a list of 3, buttons 2, 3 and 4 map to entries 0, 1 and 2.
      if (buttonId >= placeable_popup_ActionIndicesOffset[_selected_action]
      && buttonId < placeable_popup_ActionIndicesOffset[_selected_action]
                + placeable_popup_ActionIndices[_selected_action][_current_selectedUnitActorTab].length)
      {
        // Grab the actual action from the action list for this tab.
        menuAction = placeable_popup_ActionIndices[_selected_action][_current_selectedUnitActorTab]
                    [buttonId - placeable_popup_ActionIndicesOffset[_selected_action]];
      }
      else
      {
        // Buttons outside the tab's list close the popup, except the first button of panel 11.
        menuAction = 13;
        // Only button 1 of panel 11 picks its action from the unit's stats. Tests run in the order
        // 6, 10, 7, then 1, the same order refreshDisplay uses to pick the label for slot 1. Keep
        // both in step.
        switch (placeable_popup_OkButtonIndices[_selected_action])
        {
          case 11:
            switch (buttonId)
            {
              case 1: 
                if (_current_selectedUnitActor.stats[0] <= 1) menuAction = 6;
                else if (_current_selectedUnitActor.stats[0] + _current_selectedUnitActor.stats[1] >= _current_selectedUnitActor.stats[2] + 2) menuAction = 10;
                else if (_current_selectedUnitActor.stats[8] > 0) menuAction = 7;
                else menuAction = 1;
                break;
            }
            break;
        }
      }
      
      // Trigger an action button.
      if (menuAction >= 0)
      {
        Tutorial.onEvent(12, menuAction, -1, -1);
        // Action 13 only closes the popup, and no per-type handler runs.
        if (menuAction == 13)
        {
          resetAction();
        }
        else
        {
          switch (_selected_action)
          {
            case 0:
              switch (menuAction)
              {
                case 0:
                  Game.selectObject(_current_selectedUnitActor, false);
                  break;
                case 1:
                {
                  _action_actor = _current_selectedUnitActor;
                  GameObject actor = _action_actor;
                  // Needs a match from findFirstMatch(40, 1, 0, -1) and a free group slot. Without
                  // either, a message is shown and nothing is assigned.
                  GameObject cdObj = findFirstMatch(40, 1, 0, -1);
                  
                  if (cdObj == null)
                  {
                    Game.showMessage(0, Game.getText(261, 0));
                    break;
                  }
                  
                  int cdgroupid = Groups.findFreeSlot();
                  if (cdgroupid == -1)
                  {
                    Game.showMessage(0, Game.getText(258, 0));
                    break;
                  }
                  
                  if (actor.canAttack())
                  {
                    Groups.assignSlot(actor, cdgroupid, false);
                  }
                  else
                  {
                    // Only error codes 1 to 3 show a message. Any other code fails silently.
                    switch (Game.lastActionError)
                    {
                      case 1: Game.showMessage(0, Game.getText(248, 0)); break;
                      case 2: Game.showMessage(0, Game.getText(251, 0)); break;
                      case 3: Game.showMessage(0, Game.getText(250, 0)); break;
                    }
                  }
                    
                  break;
                }
                case 2:
                case 3:
                  setCurrent(_current_selectedUnitActor);
                  
                  break;
                case 5:
                  _action_actor = _current_selectedUnitActor;
                  Game.showDialog(2, Game.getText(101, 0),
                              4, true);
                  break;
                case 6:
                {
                  _action_actor = _current_selectedUnitActor;
                  GameObject actor = _action_actor;
                  
                  String pop = TextUtil.expandPlaceholders(Game.getText(109, 0), actor.kind, actor.variant);
                  
                  // Kind and variant are captured with the actor so the dialog answer sees the
                  // values from when it opened.
                  _action_kind = actor.kind;
                  _action_variant = actor.variant;
                  
                  Game.showDialog(3, pop, 5, true);
                  
                  break;
                }
                case 7:
                  // Needs at least one resource. Otherwise only status 1 is shown.
                  if (Game.resourceCount >= 1)
                  {
                    Game.selectedObject = _current_selectedUnitActor;
                    Game.showDialog(2, TextUtil.replaceHashWithStatus(Game.getText(99, 0),
                    unitData[Game.selectedObject.variant][41], 1),
                                1, true);
                    break;
                  }
                  StatusBar.showStatus(1);
                  break;
                case 8:
                  selectTarget(_current_selectedUnitActor);
                  break;
                case 10:
                  _action_actor = _current_selectedUnitActor;
                  
                  Game.showDialog(2, Game.getText(97, 0),
                              17, true);
                              
                  break;
              }
              break;
            case 1:
              switch (menuAction)
              {
                case 0:
                  Game.selectObject(_current_selectedUnitActor, false);
                  break;
                case 5:
                  _action_actor = _current_selectedUnitActor;
                  Game.showDialog(2, Game.getText(101, 0),
                              3, true);
                  break;
                case 8:
                  selectTarget(_current_selectedUnitActor);
                  break;
              }
              break;
            case 2:
              switch (menuAction)
              {
                case 0:
                  Game.selectObject(_current_selectedUnitActor, false);
                  break;
                case 4:
                  Game.m_Initialize(32, true, true);
                  break;
                case 8:
                  selectTarget(_current_selectedUnitActor);
                  break;
                case 9:
                  Game.m_Initialize(25, true, true);
                  break;
                case 11:
                  Game.m_Initialize(31, true, true);
                  break;
                case 12:
                    // Screen 33 stays closed once the tutorial timeline has finished.
                    if (Tutorial.isTimelineFinished())
                    {
                      Game.showMessage(0, Game.getText(166, 0));
                    }
                    else {
                      Game.m_Initialize(33, true, true);
                    }
                  break;
              }
              break;
            case 3:
              switch (menuAction)
              {
                case 0:
                  Game.selectObject(_current_selectedUnitActor, false);
                  break;
                case 5:
                  _action_actor = _current_selectedUnitActor;
                  Game.showDialog(2, Game.getText(100, 0),
                              2, true);
                  break;
                case 8:
                  selectTarget(_current_selectedUnitActor);
                  break;
              }
              break;
            case 4:
              switch (menuAction)
              {
                case 0:
                  Game.selectObject(_current_selectedUnitActor, false);
                  break;
                case 8:
                  selectTarget(_current_selectedUnitActor);
                  break;
              }
              break;
            case 6:
              switch (menuAction)
              {
                case 0:
                  Game.selectObject(_current_selectedUnitActor, false);
                  break;
                case 8:
                  selectTarget(_current_selectedUnitActor);
                  break;
              }
              break;
          }
        }
      }
      
      // Reset this popup.
      resetAction();
    }
    else if ((buttonId == -2 || Input.isHeld(Game.keyBack)) && !Tutorial.hasBlockingScript())
    {
      // Back resets the popup only when no button press is pending. The renderer is disposed and
      // blocked is set either way.
      if (Game.pressedButton == 0)
      {
        resetAction();
      }
      Tutorial.disposeRenderer();
      blocked = true;
    }
    
    // Cleared on every call that gets past the open-popup check, so a press is handled only once.
    Game.pressedButton = 0;
  }
  
  public static void resetAction()
  {
    placeable_popup_SelectPlaceableEntity = false;
    _current_selectedUnitActor = null;
    // Input mode goes back to 2, and screen 34 is reopened only if it is closed.
    Game.inputMode = 2;
    Screens.setItemFlags(_selected_operation_id, false, false, 0);
    
    if (Game.screenOpen[34] == false)
    {
      Game.m_Initialize(34, true, false);
    }
    
   Tutorial.disposeRenderer();
  }

  public final void startAction(int action)
  {
    // Once the back path sets blocked, no popup opens again, because nothing in this class clears
    // it.
    if (blocked) return;
    
    placeable_popup_SelectPlaceableEntity=true;
    _current_selectedUnitActor=this;
    
    // The -1 never equals a capacity read from stats[3], so the first refreshDisplay for action 0
    // always rebuilds the slots.
    _current_unitCapacity_for_select = -1;
    
    // Only kinds 38 to 42 and 101 are valid. Any other kind leaves -1, and the array lookups below
    // throw ArrayIndexOutOfBoundsException.
    switch (kind)
    {
      case 38: _selected_action = 4;
        break;
      case 39: _selected_action = 0;
        break;
      case 40: _selected_action = (isNotTypeOne(this.variant) ? 1 : 2);
        break;
      case 41: _selected_action = 3;
        break;
      case 42: _selected_action = 5;
        break;
      case 101: _selected_action = 6;
        break;
      default: _selected_action = -1;
    }
    
    _current_selectedUnitActorTab = action;
    
    _current_selectedUnitActorTab_for_select = placeable_popup_OkButtonIndices[_selected_action];
    
    _selected_operation_id = placeable_popup_IDs[_selected_action];
    Game.m_Initialize(_selected_operation_id, true, true);
    Screens.setItemFlags(34, false, false, 0); 
      
    Screens.setItemFlags(35, false, false, 0); 
    Screens.setItemFlags(36, false, false, 0);
    // The cursor position is kept so the view can return to it after the popup.
    savedViewX = Game.cursorX;
    savedViewY = Game.cursorY;
    
    refreshDisplay();
    
    Game.inputMode = 0;
    
    int layer = Game.screenLayerIds[_selected_operation_id];
    
    Layout.showLayer(Game.mainLayout, layer, 0);
    
    // Panel 49 belongs only to action 5, kind 42. The event counters are cleared before a new hint
    // is picked.
    if (placeable_popup_OkButtonIndices[_selected_action] == 49)
    {
      Game.eventState[53][0] = 0;
      Game.eventState[53][1] = 0;
      
      String hint = "";
      int tries = Game.eventIds.length;
      
      // Pick a random unfinished event, then a random unfinished condition of it.
      int r1 = Math.abs(Game.random.nextInt() % tries);
      
      int r1a = -1;
      
      // Walks every event once, wrapping from a random start. With tries = 4 and r1 = 2 it checks
      // 2, 3, 0, 1. r1a stays -1 only when every event is complete.
      for (int i = 0; i < tries; i++)
      {
        int check_choice = Game.eventIds[r1];
        if (false == EventLog.isAllComplete(check_choice))
        {
          r1a = check_choice;
          break;
        }
        r1++;r1 = r1 % tries;
      }
      
      if (r1a != -1)
      {
        // Mode 0 is used as the condition count. Mode 2, with the chosen index in eventArgs, is
        // used as a text id.
        tries = EventLog.evaluateCondition(r1a, 0, null, 0);
        // The count that evaluateCondition returns in mode 0 must be above zero here, or the
        // remainder throws ArithmeticException.
        int r2 = Math.abs(Game.random.nextInt() % tries);
        
        int r2a = -1;
        
        for (int i = 0; i < tries; i++)
        {
          if (false == EventLog.checkCondition(r1a, r2))
          {
            r2a = r2;
            break;
          }
          r2++;r2 = r2 % tries;
        }

        if (r2a != -1)
        {
          Game.eventArgs[0] = r2a;
          hint = Game.getText(EventLog.evaluateCondition(r1a, 2, Game.eventArgs, 1), 0);
        }
        
        // Widget 3 and the hint label are enabled only when an unfinished event was found, even if
        // none of its conditions was picked.
        Widgets.setEnabledFlag(49, 3, true);
        Layout.setPressedFlag(49, 14, true);
      }
      else
      {
        Widgets.setEnabledFlag(49, 0, false);
        Layout.setPressedFlag(49, 14, false);
      }
      
      Layout.setLabel(49, 14, hint);
      
      // Once every entry is complete, the flag stays true and the scan is skipped. An empty
      // eventCompleted leaves it false.
      if (!_drawDescriptionFunction)
      {
        for (int i = 0; i < Game.eventCompleted.length; i++)
        {
          _drawDescriptionFunction = true;
          if (!Game.eventCompleted[i])
          {
            _drawDescriptionFunction = false;
            break;
          }
        }
      }
      
      // When all events are complete, this overrides the hint widgets set above.
      if (_drawDescriptionFunction)
      {
        Widgets.setEnabledFlag(49, 0, true);
        Widgets.setEnabledFlag(49, 3, false);
        Layout.setPressedFlag(49, 14, false);
      }
    }
    
    Tutorial.onEvent(15, this.kind, this.variant, -1);
    
    int sound = -1;
    
    switch (_selected_action)
    {
      case 0:
        // Only action 0 plays a sound, chosen by unitData column 39. Values other than 0 or 1 play
        // nothing.
        switch (unitData[this.variant][39])
        {
          case 0: sound = 10; break;
          case 1: sound = 9; break;
        }
        break;
    }
    
    if (sound != -1) Game.playSound(sound, false);
  }
  
  final static int findSlot(int action_type, int action)
  {
    // Actions 1, 6, 7 and 10 share the stat-driven slot 1, which exists only for action type 0.
    if (action == 1 || action == 6 || action == 7 || action == 10)
    {
      if (action_type == 0) return 1;
      return -1;
    }
    
    // The offset comes from action_type but the list comes from the current selection, so the
    // result only means something when action_type equals _selected_action.
    int i = placeable_popup_ActionIndicesOffset[action_type];
    
    int[] button_actions = placeable_popup_ActionIndices[_selected_action][_current_selectedUnitActorTab];
    
    for (int btn = 0; btn < button_actions.length; btn++)
    {
      if (button_actions[btn] == action)
        return i;
      
      i++;
    }
    
    return -1;
  }

  public static void setCurrent(GameObject inst)
  {
    Game.currentObject = inst;
    Game.m_Initialize(15, true, true);
  }
  
  public static void refreshDisplay()
  {
    String text = "";

    switch (_selected_action)
    {
      case 0:
      {
        int iBtnIdx;
        
        int li = _current_selectedUnitActor.stats[3];

        text = TextUtil.getTitle(Codes.translateCode(_current_selectedUnitActor.variant, 0));
        Layout.setLabel(11, 12, text);
        
        Cells.locateCell(_current_selectedUnitActor.kind, 
        _current_selectedUnitActor.variant);
        
        int unitCost_unitDesc = _current_selectedUnitActor.computeBonus(true, false);
        
        int current_unitUpkeeping = _current_selectedUnitActor.computeUpkeep(true);
        
        text = Game.formatNumber(
                    current_unitUpkeeping
                  , Game.numberFormat);
        Layout.setLabel(11, 13, text);
        
        // States 1, 2 and 4 show a time of 0. Other states show stats[6].
        int current_unitTTL = (_current_selectedUnitActor.state == 2 || _current_selectedUnitActor.state == 1) ? 
                      0 : 
                      (_current_selectedUnitActor.state == 4) ? 
                      0 : 
                      _current_selectedUnitActor.stats[6];

        text = ""+TextUtil.formatTime(current_unitTTL, false);
        Layout.setLabel(11, 15, text);
        
        text = Game.getText(1001, 0);
        Game.textArgs[0] = ""+unitCost_unitDesc;
        text = TextUtil.replaceCharsWithArray(text, Game.textArgs, '#');
        
        Layout.setLabel(11, 10, text);
        
        int previousUnitCost = _current_selectedUnitActor.getPreviousCost();
        
        text = Game.formatNumber(
                    previousUnitCost
                  , Game.numberFormat);
        Layout.setLabel(11, 17, text);
        
        text = ""+(_current_selectedUnitActor.stats[0] + _current_selectedUnitActor.stats[1]);
        text+="/4";
        
        Layout.setLabel(11, 11, text);

        unitCost_unitDesc = _current_selectedUnitActor.stats[0] + _current_selectedUnitActor.stats[1];
        if (unitCost_unitDesc <= 1)
        {
          iBtnIdx = 6;
          text = Game.getText(placeable_popup_ButtonDefs[iBtnIdx][9], 0);
        }
        else if (unitCost_unitDesc >= _current_selectedUnitActor.stats[2] + 2)
        {
          iBtnIdx = 10;
          text = Game.getText(placeable_popup_ButtonDefs[iBtnIdx][9], 0);
        }
        else if (_current_selectedUnitActor.stats[8] > 0)
        {
          iBtnIdx = 7;
          // The remaining time shown is stats[8] minus pendingDamage.
          text = Game.getText(placeable_popup_ButtonDefs[iBtnIdx][9], 0)+"\n"+TextUtil.formatTime(_current_selectedUnitActor.stats[8] -_current_selectedUnitActor.pendingDamage, false);
        }
        else
        {
          iBtnIdx = 1;
          text = Game.getText(placeable_popup_ButtonDefs[iBtnIdx][9], 0);
        }
        
        setSlotText(1, iBtnIdx, text);
        
        // The slots are rebuilt only when stats[3] changes. The value also becomes the tab, and
        // the widget gets li + 25, so li = 2 shows 27.
        if (li != _current_unitCapacity_for_select)
        {
          _current_unitCapacity_for_select = li;
          
          _current_selectedUnitActorTab = li;
          Widgets.setEnabledFlag(11, 8, true);
          Widgets.setValueAt(11, 8, 6, li+25);
          
          updateSlots();
        }
        
        break;
      }
      case 1:
      {
        text = TextUtil.getDescription(Codes.translateCode(_current_selectedUnitActor.variant, 2));
        Layout.setLabel(15, 8, text);
        text = "";
        
        int hp_buildingUpgrade = 0;
        
        int costTier = _current_selectedUnitActor.getCostTier();
        
        if (_current_selectedUnitActor.state == 6 || _current_selectedUnitActor.state == 5)
          hp_buildingUpgrade = 0;
        else if (_current_selectedUnitActor.state == 4)
          hp_buildingUpgrade = costTier;
        else
          hp_buildingUpgrade = costTier -
                               (costTier * 
                                _current_selectedUnitActor.stats[3] / 
                                buildingData[_current_selectedUnitActor.variant][8]);
          
        text += hp_buildingUpgrade;
        text +="/";
        text += _current_selectedUnitActor.getCostTier();
        
        Layout.setLabel(15, 6, text);
        
        int vpt = _current_selectedUnitActor.getMaxLevel();
        
        text = Game.formatNumber(
                    vpt
                  , Game.numberFormat);
                  
        Layout.setLabel(15, 9, text);
        
        updateSlots();
        
        break;
      }
      case 2:
          text = TextUtil.getDescription(Codes.translateCode(_current_selectedUnitActor.variant, 2));
          Layout.setLabel(14, 6, text);
          updateSlots();
          break;
      case 3:
      {
        text = TextUtil.getTip(Codes.translateCode(_current_selectedUnitActor.variant, 1));
        Layout.setLabel(16, 9, text);
        
        int requiredXPToLevelUp = policyData[_current_selectedUnitActor.variant][9];
        
        // Until stats[4] reaches the threshold in policyData column 9, both labels show "--".
        if (_current_selectedUnitActor.stats[4] < requiredXPToLevelUp)
        {
          Layout.setLabel(16, 7, "--");
          Layout.setLabel(16, 3, "--");
        }
        else
        {
          int maxTurnsToLevel = policyData[_current_selectedUnitActor.variant][9];
          int maxRemainingLevelUpTime = policyData[_current_selectedUnitActor.variant][10];
          
          // Shows 0 once stats[5] reaches policyData column 10, and otherwise shows stats[3].
          int current_unitTTL = _current_selectedUnitActor.stats[4] < maxTurnsToLevel ?
                              -1 :
                            _current_selectedUnitActor.stats[5] >= maxRemainingLevelUpTime ?
                              0 : _current_selectedUnitActor.stats[3];
                          
          text = TextUtil.formatTime(current_unitTTL, false);
          Layout.setLabel(16, 7, text);
          
          int unitUpkeep = policyData[_current_selectedUnitActor.variant][16];
          text = Game.formatNumber(
                      unitUpkeep
                    , Game.numberFormat);
          Layout.setLabel(16, 3, text);
        }
          
        updateSlots();
        break;
      }
      case 4:
          text = TextUtil.getLabel(Codes.translateCode(_current_selectedUnitActor.variant, 3));
          Layout.setLabel(17, 6, text);
          updateSlots();
          break;
        
      case 5:
        text = Game.getText(991, 0);
        Game.textArgs[0] = ""+EventLog.countTrueFlags();
        Game.textArgs[1] = ""+Game.eventCompleted.length;
        text = TextUtil.replaceCharsWithArray(text, Game.textArgs, '%');
        Layout.setLabel(49, 15, text);
        
        // Needs at least four eventCompleted entries. Each widget shows 20 when done and 21 when
        // not.
        Widgets.setValueAt(49, 
        4,6,(Game.eventCompleted[0] ? 20 : 21));
        Widgets.setValueAt(49, 
        5,6,(Game.eventCompleted[1] ? 20 : 21));
        Widgets.setValueAt(49, 
        6,6,(Game.eventCompleted[2] ? 20 : 21));
        Widgets.setValueAt(49, 
        7,6,(Game.eventCompleted[3] ? 20 : 21));
        text = Game.getText(996, 0);
        Game.textArgs[0] = Game.formatNumber(Game.eventReward, Game.numberFormat);
        Game.textArgs[1] = ""+TextUtil.formatTime(_current_selectedUnitActor.stats[0], false);
        text = TextUtil.replaceCharsWithArray(text, Game.textArgs, '%');
        Layout.setLabel(49, 13, text);
        break;
        
      case 6:
        text = TextUtil.getMessage(Codes.translateCode(_current_selectedUnitActor.variant, 4));
          Layout.setLabel(54, 6, text);
          updateSlots();
          break;
      default:
        {
          new StringBuffer().append(" WARNING: invalid type ").append(_selected_action);
        }
    }
  }
  
  private static void updateSlots()
  {
    int i = placeable_popup_ActionIndicesOffset[_selected_action];
      
    int[] button_actions = placeable_popup_ActionIndices[_selected_action][_current_selectedUnitActorTab];
       
    // i advances for every entry, including -1 entries, so each action keeps its own button
    // position.
    for (int btn = 0; btn < button_actions.length; btn++)
    {
      int iBtnIdx = button_actions[btn];
      
      // Actions 2, 4 and 6 write only the cell text into widget 1, once per entry. The action list
      // drives the loop count only.
      if (_selected_action == 2)
      {
        Cells.locateCell(_current_selectedUnitActor.kind, 
        _current_selectedUnitActor.variant);
  
        Layout.setPressedFlag(_current_selectedUnitActorTab_for_select, 
        1,true);
        Layout.setLabel(_current_selectedUnitActorTab_for_select, 
        1, Cells.getCellText(Game.cellX, Game.cellY));
      }
      else if (_selected_action == 4)
      {
        Cells.locateCell(_current_selectedUnitActor.kind, 
        _current_selectedUnitActor.variant);
        
        Layout.setPressedFlag(_current_selectedUnitActorTab_for_select, 
        1,true);
        Layout.setLabel(_current_selectedUnitActorTab_for_select, 
        1, Cells.getCellText(Game.cellX, Game.cellY));
      }
      else if (_selected_action == 6)
      {
        Cells.locateCell(_current_selectedUnitActor.kind, 
        _current_selectedUnitActor.variant);
        
        Layout.setPressedFlag(_current_selectedUnitActorTab_for_select, 
        1,true);
        Layout.setLabel(_current_selectedUnitActorTab_for_select, 
        1,Cells.getCellText(Game.cellX,Game.cellY));
      }
      else if (iBtnIdx != -1)
      {
        if (placeable_popup_ButtonDefs[iBtnIdx] != null)
        {
          setSlotText( i, iBtnIdx, Game.getText(placeable_popup_ButtonDefs[iBtnIdx][9], 0));
        }
        
        boolean bDisabled = false;
        
        switch (iBtnIdx)
        {
          case 6:
            // For kind 39, button def 6 is disabled unless stats[0] is exactly 1.
            if (_current_selectedUnitActor.kind == 39 && _current_selectedUnitActor.stats[0] != 1)
            {
              bDisabled = true;
            }
            break;
          default: break;
        }
            
        Widgets.setFlagBit4(_current_selectedUnitActorTab_for_select, 
        i, bDisabled);
        Widgets.setFlagBit16(_current_selectedUnitActorTab_for_select, 
        i, bDisabled);
        
        Widgets.setActiveFlag(_current_selectedUnitActorTab_for_select, 
        i,true);
      }
      
      i++;
    }
  }

  private static void setSlotText(int idx_for_panel, int iBtnIdx, String text)
  {
    // Copies one button definition into a slot. Column 1 feeds both fields 6 and 13, and column 8
    // feeds both 20 and 21. Column 9 holds the text id that callers pass in as text.
    Widgets.setValueAt(_current_selectedUnitActorTab_for_select, 
    idx_for_panel,5,placeable_popup_ButtonDefs[iBtnIdx][0]);
    Widgets.setValueAt(_current_selectedUnitActorTab_for_select, 
    idx_for_panel,6,placeable_popup_ButtonDefs[iBtnIdx][1]);
    Widgets.setValueAt(_current_selectedUnitActorTab_for_select, 
    idx_for_panel,8,placeable_popup_ButtonDefs[iBtnIdx][2]);
      
    Widgets.setValueAt(_current_selectedUnitActorTab_for_select, 
    idx_for_panel,13,placeable_popup_ButtonDefs[iBtnIdx][1]);
      
    Widgets.setValueAt(_current_selectedUnitActorTab_for_select, 
    idx_for_panel,7,placeable_popup_ButtonDefs[iBtnIdx][3]);
    Widgets.setValueAt(_current_selectedUnitActorTab_for_select, 
    idx_for_panel, 9,placeable_popup_ButtonDefs[iBtnIdx][4]);
      
    Widgets.setValueAt(_current_selectedUnitActorTab_for_select, 
    idx_for_panel, 18,placeable_popup_ButtonDefs[iBtnIdx][6]);
    Widgets.setValueAt(_current_selectedUnitActorTab_for_select, 
    idx_for_panel, 19,placeable_popup_ButtonDefs[iBtnIdx][7]);
    Widgets.setValueAt(_current_selectedUnitActorTab_for_select, 
    idx_for_panel, 20,placeable_popup_ButtonDefs[iBtnIdx][8]);
    Widgets.setValueAt(_current_selectedUnitActorTab_for_select, 
    idx_for_panel, 21,placeable_popup_ButtonDefs[iBtnIdx][8]);
      
    Widgets.setLabelAt(_current_selectedUnitActorTab_for_select, 
    idx_for_panel, text);
      
    Widgets.setValueAt(_current_selectedUnitActorTab_for_select, 
    idx_for_panel, 14,placeable_popup_ButtonDefs[iBtnIdx][10]);
  }

  /**
   * Remembers the unit, its kind and its variant as the action target before dialog 13 opens.
   */
  private static void selectTarget(GameObject unit)
  {
    String info_blocker = TextUtil.expandPlaceholders(Game.getText(114, 0),
                                                          unit.kind, unit.variant);
    
    _action_target = unit;
    _action_kind = unit.kind;
    _action_variant = unit.variant;
    
    Game.showDialog(3, info_blocker,
                13, true);
  }
  
  /**
   * Routes the per-frame update by kind. Kinds outside this list do nothing.
   */
  final void dispatchAction(boolean isOwnedByPlayer)
  {
    switch (kind)
    {
      case 38: updateBattle(false);
        return;
      case 39: handleInput(false);
        return;
      case 40: setIdle(false);
        return;
      case 41: moveDirectly(false);
        return;
      case 42: updateInput2();
        break;
      case 101: finishTurn(false);
        return;
    }
  }

}
