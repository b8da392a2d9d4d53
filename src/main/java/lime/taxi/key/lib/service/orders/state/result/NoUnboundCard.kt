/*
 * An OrderResult that getStatusText shows as the no-unbound-card text.
 */
package lime.taxi.key.lib.service.orders.state.result

class NoUnboundCard : OrderResult()
