public final class Config implements Theme
{
    /**
     * Each row is {string id, target state}. Column 0 is the label and column 1 is the state
     * selected in onMenuSelect. For the option and shop rows, column 1 is the state set after
     * applyOption.
     */
    final static int[][] mainItems =
    {
        {3,4},
        {4,8},
        {18,7},
        {20,6},
        {5,5},
        {2,13},
    }; /* end mainItems */
    final static int[][] optionItems = {{10,10},{12,Game.SCREEN_OPTIONS},{11,Game.SCREEN_OPTIONS}}; /* end optionItems */
    final static int[] optionLabels = {14,13}; /* end optionLabels */
    final static int[][] shopItems = {{26,4},{5,5},{11,9},{27,3}}; /* end shopItems */
    final static int[][] levelItems =
    {
        {31,14},
        {43,15},
        {44,17},
    }; /* end levelItems */
    /**
     * -1 marks the size as not yet known.
     */
    static int screenWidth = -1;
    static int screenHeight = -1;
}
/* end Config */
