package lime.taxi.key.lib.service.orders.state.status.ongoing.phases

import lime.taxi.key.lib.service.orders.state.status.ongoing.OngoingStatus

/**
 * Live on the server: searching for a car or a car offered (this class itself), or a later phase
 * (subclasses). Pending orders are saved and restored after a restart.
 */
open class PendingStatus : OngoingStatus()
