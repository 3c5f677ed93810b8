/**
 * Static helpers for the map and the shop grid, all working on shared GameState fields. In the
 * grid, each cell of GameState.cellEntries holds a type, an id and a subtype, and bit 0 of the
 * matching cellFlags entry marks it unlocked. buyCell checks that bit, isCellAvailable and
 * canAfford before buyEntry spends the price from getPrice and getCostType and then spawns, moves
 * to a level or turns the bonus on. loadGameplayLayers and loadMenuLayers swap the graphic layers
 * held in memory, and the second brings back the screen the first hid. The tile helpers index the
 * current level's tile arrays as col plus row times the row stride in levelInfo column 1.
 */
public final class MapController{
 
  /**
   * Scans the width by height block whose top-left is (x, y) in tile layer 0 and returns true at
   * the first cell equal to tile; a zero width or height returns false. The block must lie inside
   * the layer, since the index is used as is.
   */
  public static boolean containsTile(int x,int y,int width,int height,int tile){
    for(int col = x; col < x+width; col++){
      for(int row = y; row < y+height; row++){
        if(GameState.tileLayer0[col+(GameState.levelInfo[GameState.currentLevel][1]*row)] == tile) return true;
      }
    }
    return false;
  }

  static boolean isOwned(int type, int id){
    // True only when the type is none of 38, 101 and 41, is not 40 with an id that
    // isNotNurseryVariant accepts, and GameFlow.findEntryIndex finds the pair. For example, type
    // 39 with a found entry gives true, and type 38 gives false whatever the id.
    if(!((type == 38) || (type == 101) || (type == 41) || ((type == 40) && GameObject.isNotNurseryVariant(id))) && GameFlow.findEntryIndex(type,id) != -1){
      return true;
    }
    return false;
  }

  static void buyEntry(int type, int id){
    // Types 200 and 201 are handled in this branch and return early; types 38 to 41 and 101 go on
    // to the spawn path below, and any other type does nothing.
    if(!((type == 38) || (type == 39) || (type == 40) || (type == 41) || (type == 101))){
      if(type == 200){
        int costType = MapController.getCostType(type,id);
        // Only a successful spend moves on: the camera is reset, the entry mode is set to 1 and
        // level id + 1 is loaded, so id 2 loads level 3.
        if(false != GameState.trySpend(costType,MapController.getPrice(type,id),false)){
          Camera.reset(0);
          GameState.levelEntryMode = 1;
          GameState.nextLevel = id+1;
          GameLoader.loadLevel(0,GameState.nextLevel);
          MapInputHandler.updateCamera();
          GameState.actionPerformed = true;
        }
        return;
      }
      if(type == 201){
        int costType = MapController.getCostType(type,id);
        // A failed spend for type 201 leaves every flag unchanged.
        if(false != GameState.trySpend(costType,MapController.getPrice(type,id),false)){
          GameState.bonusActivated = true;
          GameLoader.playMusic(false);
        }
      }
      return;
    }
    if(type == 39){
      // For type 39 a free unit of this id on the current level is looked up first. If one exists,
      // the price comes from that object's kind and variant, not from the type and id passed in.
      // The current object is released whether or not the spend succeeded.
      GameObject object = GameObject.findFreeUnit(id,1,0,GameState.currentLevel);
      if(object != null){
        int costType = GameObject.getCostType(object.kind,object.variant);
        if(false != GameState.trySpend(costType,GameObject.getPrice(object.kind,object.variant),false)){
          object.addUnit(1);
          GameObject.spawnChild(object,0,GameObject.unitTable[id][23]);
        }
        GameLogic.releaseCurrentObject();
      }
      else{
        // With no free unit, the entry is placed at the camera in the same way as the other types.
        MapInputHandler.updateCamera();
        GameState.actionPerformed = true;
        GameLogic.spawnAtCamera(type,id);
      }
    }
    else{
      MapInputHandler.updateCamera();
      GameState.actionPerformed = true;
      GameLogic.spawnAtCamera(type,id);
    }
    // Set for every type that reaches this point, even when the spend failed.
    GameState.dirtyFlags[0] = true;
  }

  public static void disposeObjects(){
    GameObject.disposeAll();
  }

  static void unlockEntry(int type, int id){
    // Sets bit 0 in every cell matching type and id, not only the first, so duplicates are all
    // unlocked. Event 33 is sent once per match, and only when tracking or recording is on and
    // eventMode is 1. dirtyFlags[5] is set even when no cell matched.
    for(int i = 0; i < GameState.cellEntries.length; i++){
      for(int j = 0; j < GameState.cellEntries[i].length; j++){
        if((GameState.cellEntries[i][j][0] == type) && GameState.cellEntries[i][j][1] == id){
          GameState.cellFlags[i][j] = (short)(GameState.cellFlags[i][j] | 1);
          if((GameState.trackingEnabled || (GameState.recordingEnabled)) && GameState.eventMode == 1){
            ScriptRunner.dispatchEvent(33,type,id,-1);
          }
        }
      }
    }
    GameState.dirtyFlags[5] = true;
  }

  static void setStatusText(int type, String text){
    int statusCode;
    // Types 0 to 3 become status codes 1 to 4 (type plus one); any other type stores -1, and the
    // text is stored either way.
    switch(type){
      case 0:
      {
        statusCode = 1;
        break;
      }
      case 1:
      {
        statusCode = 2;
        break;
      }
      case 2:
      {
        statusCode = 3;
        break;
      }
      case 3:
      {
        statusCode = 4;
        break;
      }
      default:
      {
        statusCode = -1;
        break;
      }
    }
    GameState.statusType = statusCode;
    GameState.statusText = text;
  }

  // Cost type of the entry's price
  static final int getCostType(int type, int id){
    // Types 38 to 41 defer to GameObject; 101, 200 and 201 read soundTable column 3 or levelPrices
    // and bonusPrices column 2; unknown types give -1. canAfford treats 0 as coins and any other
    // value as diamonds.
    switch(type){
      case 38:
      case 39:
      case 40:
      case 41:
      {
        return GameObject.getCostType(type,id);
      }
      case 101:
      {
        return GameObject.soundTable[id][3];
      }
      case 200:
      {
        return GameState.levelPrices[id][2];
      }
      case 201:
      {
        return GameState.bonusPrices[id][2];
      }
    }
    return -1;
  }

  public static void loadMenuLayers(){
    // A pending screen 26 also sets returnToMap before pendingScreen is cleared below.
    if(GameState.pendingScreen == 26) {
      GameState.returnToMap = true;
    }
    // Layers 2, 5, 7, 10, 13, 22, 30 and 62 stay loaded through both this swap and
    // loadGameplayLayers; every other layer of the 72 is released.
    for(int layer = 0; layer < 72; layer++){
      if(layer != 7 && layer != 13 && layer != 62 && layer != 2 && layer != 5 && layer != 30 && layer != 10 && layer != 22){
        MapLayerUtils.releaseLayer(layer,false);
      }
    }
    // Collecting between release and load gives the VM a chance to reclaim the freed layers before
    // pack /9 is read.
    System.gc();
    GameState.openPack("/9");
    // The reload skips the kept layers, the gameplay set 36 to 39, 43 to 45 and 69, and also 24,
    // 27, 28 and 33 to 35.
    for(int layer = 0; layer < 72; layer++){
      if(layer != 33 && layer != 34 && layer != 35 && layer != 62 && layer != 30 && layer != 7 && layer != 13 && layer != 2 && layer != 22
          && layer != 5 && layer != 10 && layer != 24 && layer != 27 && layer != 28 && layer != 36 && layer != 37 && layer != 38
          && layer != 39 && layer != 69 && layer != 43 && layer != 44 && layer != 45){
        MapLayerUtils.loadLayer(layer);
      }
    }
    GameState.closePack();
    System.gc();
    // Screen 31 takes priority over 26, matching the order loadGameplayLayers uses when it records
    // pendingScreen.
    if(GameState.pendingScreen == 31) {
      GameState.pendingScreen = -1;
      GameFlow.setItemFlags(31,true,true,0);
      GameLogic.tickCountdown();
      GameLogic.popPause();
    }
    else if(GameState.pendingScreen == 26) {
      GameState.pendingScreen = -1;
      GameFlow.setItemFlags(26,true,true,0);
      GameLogic.tickCountdown();
      GameLogic.popPause();
    }
    // Both swap methods set these two flags to opposite values, so together they tell which layer
    // set is in memory.
    GameState.gameplayLoaded = false;
    GameState.menuLoaded = true;
  }

  static void unlockRow(int row, int ignored){
    // The loop stops at cellEntries[row].length, not at the padded cellFlags width, so only the
    // row's real entries are unlocked.
    for(int i = 0; i < GameState.cellEntries[row].length; i++){
      GameState.cellFlags[row][i] = (short)(GameState.cellFlags[row][i] | 1);
    }
    GameState.dirtyFlags[5] = true;
  }

  static boolean canAffordCell(int row, int col){
    return MapController.canAfford(GameState.cellEntries[row][col][0],GameState.cellEntries[row][col][1]);
  }

  public static void selectMainFont(){
    // previousFont keeps the replaced font; the palette is always languageIds[0], as
    // resolveLanguage shows.
    GameState.previousFont = GameState.currentFont;
    (GameState.currentFont = GameState.mainFont).setPalette(MapController.resolveLanguage(0));
  }

  public static void loadFonts(){
    // Both players and the char map from resource 2 are read while pack /2 is open, and the
    // overlay is attached to the main font before the pack closes.
    GameState.openPack("/2");
    GameState.mainFont = GameState.createPlayer(0,0,false,false);
    short[] palette = (short[])GameState.loadResource(2);
    GameState.mainFont.setCharMap(palette);
    GameState.overlayFont = GameState.createPlayer(1,0,false,false);
    GameState.overlayFont.attachTo(GameState.mainFont);
    GameState.overlayFont.setFrame(0);
    GameState.closePack();
    // Option 0 decides looping: when it is set, both players start at frame 0 and setLooping is
    // not called; otherwise both start at frame 0 and loop.
    if(GameState.isOptionSet(0)) {
        GameState.mainFont.setFrame(0);
      GameState.overlayFont.setFrame(0);
    }
    else {
        GameState.mainFont.setFrame(0);
      GameState.mainFont.setLooping(true);
        GameState.overlayFont.setFrame(0);
      GameState.overlayFont.setLooping(true);
    }
    (GameState.currentFont = GameState.mainFont).setPalette(MapController.resolveLanguage(0));
    AnimationPlayer.setSeparator('|');
  }

  // Called after the answers to actions 22 to 24; the code shows nothing of what it resets.
  static void resetCounters(){
  }

  public static void setGameMode(int value){
    // Changing the mode restarts gameTime at 0.
    GameState.gameMode = value;
    GameState.gameTime = 0;
  }

  // Price of the entry
  static final int getPrice(int type, int id){
    // Same dispatch as getCostType but one column lower: soundTable column 2, and levelPrices and
    // bonusPrices column 1; unknown types give -1.
    switch(type){
      case 38:
      case 39:
      case 40:
      case 41:
      {
        return GameObject.getPrice(type,id);
      }
      case 101:
      {
        return GameObject.soundTable[id][2];
      }
      case 200:
      {
        return GameState.levelPrices[id][1];
      }
      case 201:
      {
        return GameState.bonusPrices[id][1];
      }
    }
    return -1;
  }

  public static void locateCell(int type, int id){
    // The break leaves only the inner loop, so the scan goes on through later rows and the first
    // match in the last row that has one wins. With no match, selRow and selCol keep their old
    // values.
    for(int i = 0; i < GameState.cellEntries.length; i++){
      for(int j = 0; j < GameState.cellEntries[i].length; j++){
        if((GameState.cellEntries[i][j][0] == type) && GameState.cellEntries[i][j][1] == id){
          GameState.selRow = i;
          GameState.selCol = j;
          break;
        }
      }
    }
  }

  static boolean isEntryUnlocked(int type, int id){
    // Reads bit 0 of the first matching cell, scanning rows in order; an entry found in no cell
    // counts as locked.
    for(int i = 0; i < GameState.cellEntries.length; i++){
      for(int j = 0; j < GameState.cellEntries[i].length; j++){
        if((GameState.cellEntries[i][j][0] == type) && GameState.cellEntries[i][j][1] == id){
          return (GameState.cellFlags[i][j] & 1) != 0;
        }
      }
    }
    return  false;
  }

  static void initCellFlags(){
    // Builds a rectangular array as wide as the longest row, so shorter rows get extra slots past
    // their entries. Every flag starts at 0 (locked), and cellEntries must be set before this
    // runs.
    int maxLength = -1;
    for(int i = 0; i < GameState.cellEntries.length; i++){
      if(GameState.cellEntries[i].length > maxLength){
        maxLength = GameState.cellEntries[i].length;
      }
    }
      GameState.cellFlags = new short[GameState.cellEntries.length][maxLength];
  }

  static void buyCell(int row, int col){
    int type = GameState.cellEntries[row][col][0];
    int id = GameState.cellEntries[row][col][1];
    // An info popup's buy (GameFlow cases 64-67, opened on any entry) buys only what a touch on the
    // list would: an unlocked, available entry, and one the player can pay for.
    if(!MapController.isEntryUnlocked(type,id) || !MapController.isCellAvailable(row,col)) return;
    // When the player cannot pay, the not-enough-money message is shown for the entry's currency
    // type and nothing is bought.
    if(!MapController.canAffordCell(row,col)){
      GameLogic.showNotEnoughMoney(MapController.getCostType(type,id));
      return;
    }
    // Event 0, carrying the cell's row and column, goes out before the purchase itself runs.
    ScriptRunner.dispatchEvent(0,row,col,-1);
    MapController.buyEntry(type,id);
  }

  static void openShop(int tab){
    // Item 26, shown here, is the screen that loadGameplayLayers hides and loadMenuLayers
    // restores.
    GameState.shopMode = tab;
    GameFlow.setItemActive(47,false,false);
    GameLogic.releaseCurrentObject();
    GameFlow.setItemActive(26,true,true);
    GameState.screenPhase = 1;
  }

  static int getCellIcon(int row, int col){
    // Rows 0, 1 and 3 use one fixed icon each. Row 2 adds 32 to the subtype, except that subtype 3
    // maps to 33, so subtypes 1 and 3 both give 33. Row 4 adds 13 for level entries and 39 for
    // types 101 and 201. Anything else gives -1.
    int subtype = GameState.cellEntries[row][col][2];
    switch(row){
      case 0:
      {
        return 43;
      }
      case 1:
      {
        return 41;
      }
      case 2:
      {
        if(subtype == 3)
        {
            return 33;
        }
        
        return subtype + 32;
      }
      case 3:
      {
        return 42;
      }
      case 4:
      {
        if(GameState.cellEntries[row][col][0] == 200)
        {
            return subtype + 13;
        }
        
        if(GameState.cellEntries[row][col][0] == 101)
        {
            return subtype + 39;
        }
        
        if(GameState.cellEntries[row][col][0] == 201)
        {
            return subtype + 39;
        }
        
        return -1;
      }
      default:
      {
        return -1;
      }
    }
  }

  static String getCellLabel(int row, int col){
    // A base text id is picked per row, and by entry type in row 4, and
    // MenuController.translateCode(col, row) is added to it; an unmatched row or type keeps the
    // base at -1 before the offset is added.
    int textId = -1;
    switch(row){
      case 0:
      {
        textId = 278;
        break;
      }
      case 1:
      {
        textId = 357;
        break;
      }
      case 2:
      {
        textId = 318;
        break;
      }
      case 3:
      {
        textId = 333;
        break;
      }
      case 4:
      {
        if(GameState.cellEntries[row][col][0] == 200)
        {
            textId = 373;
            break;
        }
        
        if(GameState.cellEntries[row][col][0] == 101)
        {
            textId = 377;
            break;
        }
        
        if(GameState.cellEntries[row][col][0] == 201)
        {
            textId = 380;
        }
        break;
      }
      default:
      {
        break;
      }
    }
    
    return GameState.getText(textId + MenuController.translateCode(col,row),0);
  }

  static boolean isCellAvailable(int row, int col){
    int type = GameState.cellEntries[row][col][0];
    int id = GameState.cellEntries[row][col][1];
    boolean available;
    // Types other than 39, 40 and 200 are always available.
    switch(type){
      case 39:
      {
        // Type 39 is available only while it is unowned and isOwned rejects it.
        if(!GameObject.hasPair(id,0) && !MapController.isOwned(type,id))
        {
            available = true;
            break;
        }
        
        return false;
      }
      case 40:
      {
        // Type 40 is unavailable only when an object of that kind exists and is not a nursery one;
        // with no such object it stays available.
        GameObject object = GameObject.findFirstOfKind(type,id);
        if(object != null && object.isNotNursery())
        {
            return false;
        }
        
        available = true;
        break;
      }
      case 200:
      {
        // Only the level entry whose id equals the land level (mapData column 0, which
        // GameLoader.loadLevel sets) is available.
        if(id + 1 == GameState.mapData[GameState.currentLevel][0] + 1)
        {
            available = true;
            break;
        }
        
        return false;
      }
      default:
      {
        available = true;
        break;
      }
    }
    return available;
  }

  static void selectShopTab(int row){
    GameState.currentRow = row;
    GameState.pageIndex = 0;
    int rowIndex = GameState.currentRow;
    int count = 0;
    // The loop spans the full cellFlags row, which initCellFlags makes as wide as the longest row.
    for(int i = 0; i < GameState.cellFlags[rowIndex].length; i++){
      if((GameState.cellFlags[rowIndex][i] & 1) != 0){
        // the count is capped at 1000
        if(count >= 1000){
          break;
        }
        count++;
      }
    }
    GameState.markedCount = count;
    MenuRenderer.updatePageSelectors();
  }

  static String getCellText(int row, int col){
    // Works like getCellLabel, but rows 0 and 1 have no base id here, so their text id is -1 plus
    // the offset.
    int textId = -1;
    switch(row){
      case 2:
      {
        textId = 390;
        break;
      }
      case 3:
      {
        textId = 405;
        break;
      }
      case 4:
      {
        if(GameState.cellEntries[row][col][0] == 200)
        {
            textId = 429;
            break;
        }
        
        if(GameState.cellEntries[row][col][0] == 101)
        {
            textId = 433;
            break;
        }
        
        if(GameState.cellEntries[row][col][0] == 201)
        {
            textId = 436;
        }
        break;
      }
      default:
      {
        break;
      }
    }
    
    return GameState.getText(textId + MenuController.translateCode(col,row),0);
  }

  static void loadGameplayLayers(){
    // Clearing first means a stale value is not restored later when neither screen is open.
    GameState.pendingScreen = -1;
    // Open screen 31 or 26 is hidden and stored in pendingScreen so that loadMenuLayers can bring it
    // back.
    if(GameState.itemActive[31])
    {
        GameState.pendingScreen = 31;
      GameFlow.setItemFlags(31,false,false,0);
    }
    else
    {
        if(GameState.itemActive[26])
    {
        GameState.pendingScreen = 26;
      GameFlow.setItemFlags(26,false,false,0);
    }
    
    }
    
    // The keep list here differs from the one in loadMenuLayers: 6, 3, 4 and 19 also stay loaded while
    // gameplay layers are loaded.
    for(int layer = 0; layer < 72; layer++){
      if(layer != 2 && layer != 62 && layer != 7 && layer != 13 && layer != 30 && layer != 5 && layer != 10 && layer != 22 && layer != 6
          && layer != 3 && layer != 4 && layer != 19){
        MapLayerUtils.releaseLayer(layer,false);
      }
    }
    System.gc();
    GameState.openPack("/9");
    // Only layers 36 to 40, 42 to 45, 61 and 69 are loaded from pack /9, on top of the kept ones.
    for(int layer = 0; layer < 72; layer++){
      if(layer == 36 || layer == 37 || layer == 38 || layer == 39 || layer == 40 || layer == 42 || layer == 43 || layer == 44 || layer == 45
          || layer == 69 || layer == 61){
        MapLayerUtils.loadLayer(layer);
      }
    }
    GameState.closePack();
    System.gc();
    GameState.gameplayLoaded = true;
    GameState.menuLoaded = false;
  }

  static boolean canAfford(int type, int id){
    // Cost type 0 is checked against coins and every other value against diamonds; for example, a
    // price of 50 with cost type 1 and 40 diamonds gives false.
    int price = MapController.getPrice(type,id);
    if(MapController.getCostType(type,id) == 0)
    {
          return GameState.coins >= price;
    }
    
        return GameState.diamonds >= price;
  }

  public static void setScreen(int screenIndex, boolean isOverlay, boolean param){
    // The change is only marked pending here, after prepareScreenChange. An overlay request sets
    // nextScreen to 1 and keeps the real index and flag in overlayScreen and overlayFlag.
    GameState.prepareScreenChange();
    if(isOverlay)
    {
        GameState.nextScreen = 1;
      GameState.overlayScreen = screenIndex;
      GameState.overlayFlag = param;
    }
    else
    {
        GameState.nextScreen = screenIndex;
    }
    
    GameState.screenChangePending = true;
  }

  public static void fillTiles(int startCol, int startRow, int width, int height, int layer, byte tileId){
    // Writes tileId into the same block layout that containsTile reads, on the layer chosen by 0
    // to 3; any other layer value writes nothing.
    for(int col = startCol; col < startCol+width; col++){
      for(int row = startRow; row < startRow+height; row++){
        switch(layer) {
          case 0:{
            GameState.tileLayer0[col+(GameState.levelInfo[GameState.currentLevel][1]*row)] = tileId;
            break;
          }
          case 1:{
            GameState.tileLayer1[col+(GameState.levelInfo[GameState.currentLevel][1]*row)] = tileId;
            break;
          }
          case 2:{
            GameState.tileLayer2[col+(GameState.levelInfo[GameState.currentLevel][1]*row)] = tileId;
            break;
          }
          case 3:{
            GameState.tileLayer3[col+(GameState.levelInfo[GameState.currentLevel][1]*row)] = tileId;
            break;
          }
        }
      }
    }
  }

  public static int resolveLanguage(int languageId){
    // The loop body runs once and compares only with languageIds[0], so the result is always
    // languageIds[0]; the argument comes back only when it equals that entry.
    for(int i = 0; i < 1; i++){
      if((GameState.languageIds[0]) == languageId) {
          return languageId;
      }
    }
    return GameState.languageIds[0];
  }
}
