package lime.taxi.key.lib.service.orders.state.status.ongoing.phases

/** The trip is under way. */
class InProgressStatus : PendingStatus()
