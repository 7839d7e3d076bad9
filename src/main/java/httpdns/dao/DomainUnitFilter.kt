package httpdns.dao

import com.heytap.httpdns.domainUnit.DomainUnitEntity
import okhttp3.httpdns.IpInfo

/**
 * Accepts only results that carry a domain unit and a non-empty ip list.
 */
internal object DomainUnitFilter : (Pair<DomainUnitEntity?, List<IpInfo>?>?) -> Boolean {
    /**
     * True only when a domain unit is present and the IP list is non-null and non-empty; a null
     * pair gives false.
     */
    override fun invoke(result: Pair<DomainUnitEntity?, List<IpInfo>?>?): Boolean {
        val entity = result?.first
        if (result != null && entity != null) {
            return !result.second.isNullOrEmpty()
        }
        return false
    }
}
