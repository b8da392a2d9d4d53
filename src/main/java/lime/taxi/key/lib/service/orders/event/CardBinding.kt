/*
 * An IdleReason: the order waits while a card is bound.
 */
package lime.taxi.key.lib.service.orders.event

class CardBinding : IdleReason()
