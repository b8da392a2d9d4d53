package lime.taxi.key.lib.service.orders.state.status.ongoing.phases

import lime.taxi.key.lib.service.orders.state.status.SelectableStatus

/** A pre-order booked for later. */
class DraftStatus : PendingStatus(), SelectableStatus
