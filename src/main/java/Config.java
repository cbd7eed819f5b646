public final class Config implements Theme
{
    /**
     * Each row is {string id, target state}. Column 0 is the label and column 1 is the state
     * selected in onMenuSelect. For the option and pause rows, column 1 is the state set after
     * applyOption.
     */
    final static int[][] mainItems =
    {
        {3,Game.GAME_PLAY},
        {4,Game.SCREEN_OPTIONS},
        {18,Game.SCREEN_SCORES},
        {20,6},
        {5,5},
        {2,Game.APP_EXIT},
    }; /* end mainItems */
    final static int[][] optionItems = {{10,10},{12,Game.SCREEN_OPTIONS},{11,Game.SCREEN_OPTIONS}}; /* end optionItems */
    final static int[] optionLabels = {14,13}; /* end optionLabels */
    final static int[][] pauseItems = {{26,Game.GAME_PLAY},{5,5},{11,Game.SCREEN_PLAY_PAUSE},{27,Game.SCREEN_MAIN}}; /* end pauseItems */
    final static int[][] scoreItems =
    {
        {31,14},
        {43,15},
        {44,17},
    }; /* end scoreItems */
    /**
     * -1 marks the size as not yet known.
     */
    static int screenWidth = -1;
    static int screenHeight = -1;
}
/* end Config */
