package lime.taxi.key.lib.service.orders.state.status

/**
 * Marks statuses an order may be selected in when its polling ends (finished, blocked or booked),
 * and whose data may seed a new order.
 */
interface SelectableStatus
