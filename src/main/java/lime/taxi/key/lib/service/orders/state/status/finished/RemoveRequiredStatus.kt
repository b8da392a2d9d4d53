/*
 * Another finished-order status with no members, told apart from its siblings only by its type.
 */
package lime.taxi.key.lib.service.orders.state.status.finished

class RemoveRequiredStatus : FinishedStatus()
