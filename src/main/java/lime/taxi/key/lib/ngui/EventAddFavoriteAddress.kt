package lime.taxi.key.lib.ngui

/**
 * EventBus event: the description of the favourite being added was entered; the screen that
 * chose the address saves it.
 */
class EventAddFavoriteAddress
