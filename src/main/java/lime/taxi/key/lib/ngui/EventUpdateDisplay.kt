package lime.taxi.key.lib.ngui

/**
 * EventBus event: an address was chosen; needUpdate asks the screens to apply it.
 */
open class EventUpdateDisplay(val needUpdate: Boolean)
