/*
 * Resolves which profile and template an account entry uses, either from a stored profile ID or
 * from an app name, under the user's plan. The public entry points choose a path from the item's
 * profile version and whether it stores a profile ID. Every path ends in the name-based
 * getAccountProfile, which normalizes the name through KnownApps and scans profileList. Names in a
 * fixed four-entry set skip the plan check. Other legacy names are checked against
 * UserPlan.current and fall back to the shared default profile when the plan does not allow them.
 */
package tech.lorvovio.android.id_guard.model

import tech.lorvovio.android.id_guard.model.profiles.AmazonProfile
import tech.lorvovio.android.id_guard.model.profiles.AppleProfile
import tech.lorvovio.android.id_guard.model.profiles.CsdnProfile
import tech.lorvovio.android.id_guard.model.profiles.FacebookProfile
import tech.lorvovio.android.id_guard.model.profiles.GithubProfile
import tech.lorvovio.android.id_guard.model.profiles.GitlabProfile
import tech.lorvovio.android.id_guard.model.profiles.GoogleProfile
import tech.lorvovio.android.id_guard.model.profiles.HuaweiProfile
import tech.lorvovio.android.id_guard.model.profiles.InstagramProfile
import tech.lorvovio.android.id_guard.model.profiles.JingdongProfile
import tech.lorvovio.android.id_guard.model.profiles.MicrosoftProfile
import tech.lorvovio.android.id_guard.model.profiles.Office365Profile
import tech.lorvovio.android.id_guard.model.profiles.OppoProfile
import tech.lorvovio.android.id_guard.model.profiles.PaypalProfile
import tech.lorvovio.android.id_guard.model.profiles.QQExmailProfile
import tech.lorvovio.android.id_guard.model.profiles.QQProfile
import tech.lorvovio.android.id_guard.model.profiles.RedditProfile
import tech.lorvovio.android.id_guard.model.profiles.SamsungProfile
import tech.lorvovio.android.id_guard.model.profiles.StackoverflowProfile
import tech.lorvovio.android.id_guard.model.profiles.TrelloProfile
import tech.lorvovio.android.id_guard.model.profiles.TwitterProfile
import tech.lorvovio.android.id_guard.model.profiles.VivoProfile
import tech.lorvovio.android.id_guard.model.profiles.WeiboProfile
import tech.lorvovio.android.id_guard.model.profiles.WeixinProfile
import tech.lorvovio.android.id_guard.model.profiles.XiaomiProfile
import tech.lorvovio.android.id_guard.model.profiles.ZhifubaoProfile
import tech.lorvovio.android.id_guard.model.profiles.banks.GongshangYinHangProfile
import tech.lorvovio.android.id_guard.model.profiles.banks.GuangdaYinhangProfile
import tech.lorvovio.android.id_guard.model.profiles.banks.GuangfaYinhangProfile
import tech.lorvovio.android.id_guard.model.profiles.banks.JiansheYinhangProfile
import tech.lorvovio.android.id_guard.model.profiles.banks.JiaotongYinhang
import tech.lorvovio.android.id_guard.model.profiles.banks.MinshengYinhangProfile
import tech.lorvovio.android.id_guard.model.profiles.banks.NongyeYinhangProfile
import tech.lorvovio.android.id_guard.model.profiles.banks.PinganYinhangProfile
import tech.lorvovio.android.id_guard.model.profiles.banks.PufaYinhangProfile
import tech.lorvovio.android.id_guard.model.profiles.banks.XingyeYinhang
import tech.lorvovio.android.id_guard.model.profiles.banks.YouchuYinhang
import tech.lorvovio.android.id_guard.model.profiles.banks.ZhaoshangYinhang
import tech.lorvovio.android.id_guard.model.profiles.banks.ZhongguoYinhang
import tech.lorvovio.android.id_guard.model.profiles.banks.ZhongxinCreditCardProfile
import tech.lorvovio.android.id_guard.model.profiles.banks.ZhongxinYinhang
import tech.lorvovio.id_guard.AccountItemOuterClass

object AccountProfileManager {
    /**
     * Built once as an insertion-ordered set, so lookups scan it in the listed order and the first
     * profile with a matching identifier wins; because it is a public var, assigning a new set
     * changes every later lookup.
     */
    var profileList = makeProfileList()
    /**
     * One shared instance, returned for a null name, for a name that matches no profile, and for a
     * profile the plan does not allow.
     */
    private val defaultProfile: AccountProfile = DefaultAccountProfile("")

    /**
     * Names in the fixed set get their template unconditionally; any other identifier goes through
     * KnownApps.getAllowedTemplate, which also receives the app name.
     */
    fun getTemplateV20190220(identifier: String, appName: String): AccountTemplate {
        return if (isNonFreeV201906Profiles(identifier)) {
            KnownApps.getTemplate(identifier)
        } else {
            KnownApps.getAllowedTemplate(identifier, appName)
        }
    }

    fun getAccountProfile(item: AccountItemOuterClass.AccountItem, appName: String): AccountProfile {
        // Items at version v20191009 use their stored data as is: a non-empty profile ID is looked
        // up directly, and an empty one falls back to the app name with no plan check.
        return if (item.profileVersion == AccountProfileVersion.v20191009.value) {
            if (item.profileID.isNotEmpty()) {
                getAccountProfile(item.profileID)
            } else {
                // No profile ID, use legacy profile
                getAccountProfile(appName)
            }
        } else {
            // Any other version takes the compatibility path, where a lookup by legacy name can be
            // refused by the plan.
            getCompatibleAccountProfile(item.profileID, appName)
        }
    }

    /**
     * A non-empty profile ID always wins and is not checked against the plan, although the name
     * lookup still passes it through KnownApps.getUnifiedName.
     */
    fun getCompatibleAccountProfile(profileID: String, appName: String): AccountProfile {
        return if (profileID.isNotEmpty()) {
            getAccountProfile(profileID)
        } else {
            // No profile ID, use legacy profile
            if (isNonFreeV201906Profiles(appName)) {
                getAccountProfile(appName)
            } else {
                // Example: with an empty ID and a name outside the fixed set, if the plan
                // disallows the matched profile, the caller gets the default profile.
                getAllowedProfile(appName)
            }
        }
    }

    /**
     * Get the profile for [appName] if the current plan allows it,
     * otherwise the default profile.
     */
    private fun getAllowedProfile(appName: String): AccountProfile {
        val profile = getAccountProfile(appName)
        // The check uses the resolved profile's identifier rather than appName, so different names
        // that unify to the same profile share one permission.
        return if (!UserPlan.current.isAllowApp(profile.identifier)) {
            defaultProfile
        } else {
            profile
        }
    }

    fun getAccountProfile(appName: String?): AccountProfile {
        return if (appName == null) {
            defaultProfile
        } else {
            // Matching happens only after KnownApps.getUnifiedName, so raw app names and stored
            // profile IDs are compared against identifiers in the same way.
            val unifiedName = KnownApps.getUnifiedName(appName)
            // Linear scan over the set, so the cost grows with the number of registered profiles.
            for (p in profileList) {
                if (unifiedName == p.identifier) {
                    return p
                }
            }
            // When nothing matches, the caller gets the default profile instead of null, so
            // callers never have to handle a missing profile.
            defaultProfile
        }
    }

    /**
     * True only when the unified name is one of the four hard-coded identifiers; those names
     * bypass the plan checks in both the template path and the profile path.
     */
    fun isNonFreeV201906Profiles(appName: String): Boolean {
        return setOf("jd.com", "bankcomm.com", "boc.cn", "cmbchina.com").contains(
            KnownApps.getUnifiedName(appName)
        )
    }

    /**
     * Creates a fresh instance of each profile; it runs once, when the object is first
     * initialized.
     */
    private fun makeProfileList() = setOf(
        GongshangYinHangProfile(),
        NongyeYinhangProfile(),
        JiansheYinhangProfile(),
        JiaotongYinhang(),
        ZhaoshangYinhang(),
        ZhongguoYinhang(),
        AppleProfile(),
        MicrosoftProfile(),
        FacebookProfile(),
        GoogleProfile(),
        InstagramProfile(),
        JingdongProfile(),
        PaypalProfile(),
        QQProfile(),
        TwitterProfile(),
        WeiboProfile(),
        WeixinProfile(),
        ZhifubaoProfile(),
        AmazonProfile(),
        GuangdaYinhangProfile(),
        GuangfaYinhangProfile(),
        MinshengYinhangProfile(),
        Office365Profile(),
        PinganYinhangProfile(),
        PufaYinhangProfile(),
        XingyeYinhang(),
        YouchuYinhang(),
        ZhongxinCreditCardProfile(),
        ZhongxinYinhang(),
        HuaweiProfile(),
        OppoProfile(),
        SamsungProfile(),
        VivoProfile(),
        XiaomiProfile(),
        QQExmailProfile(),
        GitlabProfile(),
        GithubProfile(),
        StackoverflowProfile(),
        RedditProfile(),
        CsdnProfile(),
        TrelloProfile()
    )
}
