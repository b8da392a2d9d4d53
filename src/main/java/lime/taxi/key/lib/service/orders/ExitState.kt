package lime.taxi.key.lib.service.orders

/**
 * The state after exit: navigation finishes the main window.
 */
class ExitState(context: OrderContext) : OrderManagerBase(context)
