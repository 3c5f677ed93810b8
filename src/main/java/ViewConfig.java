/**
 * Layout constants; grid values are read from GameState once, at interface initialization.
 */
interface ViewConfig {
    int sceneHeight = 480;
    int gridWidth = GameState.boardWidth;
    int gridHeight = GameState.boardHeight;
    int gridHalfWidth = (gridWidth >> 1);
    int gridHalfHeight = (gridHeight >> 1);
    int panelTop = (46 + GameState.panelBase);
}
