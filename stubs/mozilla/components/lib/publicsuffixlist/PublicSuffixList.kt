// Stand-in for Mozilla Android Components' lib-publicsuffixlist, which Maven Central does not
// serve (utils/DomainNameHelper.kt uses it). Only the members the app calls; Guava's
// InternetDomainName, which carries the same Public Suffix List, does the lookup.
package mozilla.components.lib.publicsuffixlist

import android.content.Context
import com.google.common.net.InternetDomainName
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * The context is ignored here, unlike Mozilla's class, which loads its list from assets; lookups
 * here also finish on the caller's thread.
 */
class PublicSuffixList(@Suppress("UNUSED_PARAMETER") context: Context) {
    /**
     * Guava's list is compiled in, so there is nothing to load ahead of the first lookup.
     */
    fun prefetch(): Deferred<Unit> = CompletableDeferred(Unit)

    /**
     * The registrable domain (public suffix plus one label), e.g. "mozilla.org" for
     * "www.mozilla.org"; null for a public suffix itself or a name that is not a domain. As in the
     * list's default rule "*", a name whose suffix is not listed counts its last label as the
     * suffix.
     */
    fun getPublicSuffixPlusOne(domain: String): Deferred<String?> =
        CompletableDeferred(publicSuffixPlusOne(domain))

    private fun publicSuffixPlusOne(domain: String): String? {
        val name = runCatching { InternetDomainName.from(domain) }.getOrNull() ?: return null
        return when {
            name.isUnderPublicSuffix -> name.topPrivateDomain().toString()
            name.isPublicSuffix -> null
            name.parts().size >= 2 -> name.parts().takeLast(2).joinToString(".")
            else -> null
        }
    }
}
