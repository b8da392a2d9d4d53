/*
 * Wraps a block in a ReadWriteLock's write lock; the finally releases it even when the block
 * throws.
 */
package lime.taxi.key.lib.service.orders

import java.util.concurrent.locks.ReadWriteLock

object OrderLock {
    /**
     * Runs block while holding the write lock of lock.
     */
    fun runWrite(lock: ReadWriteLock, block: () -> Unit) {
        lock.writeLock().lock()
        try {
            block()
        } finally {
            lock.writeLock().unlock()
        }
    }
}
