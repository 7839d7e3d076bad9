package httpdns.core

import java.util.concurrent.ExecutorService

/**
 * A pool of tasks keyed by [T], run on the given executor.
 */
class TaskPool<T> private constructor(private val executor: ExecutorService) {
    companion object {
        /**
         * The constructor is private, so pools are made only through create.
         */
        fun <T> create(executor: ExecutorService): TaskPool<T> = TaskPool(executor)
    }
}
