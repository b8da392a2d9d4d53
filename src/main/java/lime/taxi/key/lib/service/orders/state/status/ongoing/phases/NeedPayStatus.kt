package lime.taxi.key.lib.service.orders.state.status.ongoing.phases

import lime.taxi.key.lib.service.orders.state.status.SelectableStatus
import lime.taxi.key.lib.service.orders.state.status.ongoing.OngoingStatus

/** The trip waits for payment. */
class NeedPayStatus : OngoingStatus(), SelectableStatus
