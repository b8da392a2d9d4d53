/*
 * An OrderResult that getStatusText shows as the payment-failed text.
 */
package lime.taxi.key.lib.service.orders.state.result

class PaymentFailed : OrderResult()
