package lime.taxi.key.lib.ngui

/**
 * Which address search page was open (the address number; -1 for the favourites search).
 */
class StateSuggestShowed(val number: Int)
