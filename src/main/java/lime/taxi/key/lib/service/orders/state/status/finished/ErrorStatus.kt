/*
 * The FinishedStatus for any server state that statusOf does not map otherwise.
 */
package lime.taxi.key.lib.service.orders.state.status.finished

class ErrorStatus : FinishedStatus()
