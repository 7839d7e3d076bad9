package netlib.core.storage.db

/**
 * Work run inside one transaction; returning true commits it, false rolls it back.
 */
interface TransactionCallback {
    /**
     * An exception thrown here rolls back and reaches doTransaction's caller.
     */
    fun onTransaction(db: DbOperator): Boolean
}
