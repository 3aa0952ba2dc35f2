package stub.billing

/**
 * Stand-in for the app store's billing service. There is no store here, so nothing is paid:
 * the list of unfinished purchases stays empty unless a test's own call adds one.
 */
object BillingService {
    private val unfinished = mutableListOf<String>()

    fun addPurchase(token: String) = synchronized(this) { unfinished.add(token) }

    fun unfinishedPurchases(): List<String> = synchronized(this) { unfinished.toList() }

    fun finish(token: String) = synchronized(this) { unfinished.remove(token) }
}
