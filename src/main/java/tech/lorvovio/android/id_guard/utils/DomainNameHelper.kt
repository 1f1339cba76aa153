package tech.lorvovio.android.id_guard.utils

import android.net.Uri
import android.util.Patterns
import kotlinx.coroutines.runBlocking
import mozilla.components.lib.publicsuffixlist.PublicSuffixList
import tech.lorvovio.android.id_guard.model.IdGuardApplication

/**
 * Extract domain name from a url string.
 */
object DomainNameHelper {
    /**
     * Loading starts as soon as the object is first used, so the first lookup in getDomainName
     * waits less inside runBlocking.
     */
    private val publicSuffixList = PublicSuffixList(IdGuardApplication.context).also {
        it.prefetch()
    }

    /**
     * Get a human-readable domain name which includes the top-level domain and
     * the immediate next level from a url string.
     */
    fun getDomainName(appName: String): String {
        var uri = appName
        // A string with no dot, or one whose host cannot be parsed, falls back to the raw input.
        getUriHost(uri).let {
            if (it.isNotEmpty()) uri = it
        }
        // Anything that is not a host name, such as free text, is returned as given.
        if (!Patterns.DOMAIN_NAME.matcher(uri).matches()) {
            return uri
        }

        // An IP address also passes the domain pattern, and it has no public suffix, so it is
        // returned before the lookup.
        if (Patterns.IP_ADDRESS.matcher(uri).matches()) {
            return uri
        }
        // This blocks the calling thread until the suffix list answers. A null result, as for a
        // bare public suffix, falls back to the host.
        return runBlocking {
            publicSuffixList.getPublicSuffixPlusOne(uri)
                .await()
        } ?: uri
    }

    /**
     * Get the domain name which includes the top-level domain and the immediate next level.
     */
    fun extractSecondLevelDomain(uri: String): String {
        // Two labels are returned whole and longer hosts keep their last three labels. A host with
        // one label, or no host at all, throws AssertionError in formDomain.
        return getHostElements(uri).let { elements ->
            when (elements.size) {
                2 -> formDomain(elements, 2)
                else -> formDomain(elements, 3)
            }
        }
    }

    private fun formDomain(elements: Array<String>, count: Int): String {
        if (elements.isEmpty()) throw AssertionError()
        if (elements.size < count) throw AssertionError()

        var domain = ""
        for (i in elements.size - count..<elements.size - 1) {
            domain += elements[i] + "."
        }
        domain += elements[elements.size - 1]
        return domain
    }

    private fun getHostElements(uri: String): Array<String> {
        return getUriHost(uri).let { host ->
            if (host == "") {
                arrayOf()
            } else {
                val delimiter = Regex("\\.")
                delimiter.split(host).toTypedArray()
            }
        }
    }

    private fun getUriHost(uri: String): String {
        // We want to return empty string, not null, not throw at all
        // when the input uri can't be parsed.
        if (uri.indexOf('.') == -1) return ""
        // A missing scheme is added so that Uri.parse treats a bare "example.com" as the host and
        // not as a path.
        val inputUri = if (!uri.contains("://")) "http://$uri" else uri
        return runCatching { Uri.parse(inputUri).host }.getOrNull() ?: ""
    }
}
