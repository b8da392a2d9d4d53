package lime.taxi.key.lib.service.orders.state.status.ongoing.phases

/** The car is on its way to the pickup. */
class WaitingStatus : PendingStatus()
