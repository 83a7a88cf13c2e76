package jpos;

/**
 * What a history search is looking for.
 */
public class HistorySearchType
{
    public enum SearchType
    {
        /**
         * OTHERS covers every search that is not a floor to door history.
         */
        OTHERS, FLOOR_TO_DOOR_HISTORY
    }
}
