/*
 * Resolves the AccountProfile or SecureTemplate for a stored account item by matching
 * KnownApps.getUnifiedName of a name against one shared set of profile instances. Null names and
 * unmatched names fall back to one DefaultAccountProfile. Items at profileVersion v20191009 are
 * looked up directly. Other versions go through getCompatibleAccountProfile, where names outside
 * the isNonFreeV201906Profiles set are also checked against UserPlan.current.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.model.AccountProfile
import tech.lorvovio.android.id_guard.model.AccountProfileVersion
import tech.lorvovio.android.id_guard.model.DefaultAccountProfile
import tech.lorvovio.android.id_guard.model.KnownApps
import tech.lorvovio.android.id_guard.model.SecureTemplate
import tech.lorvovio.android.id_guard.model.UserPlan
import tech.lorvovio.id_guard.AccountItemOuterClass

object AccountProfileManager {

    /**
     * Built once at object initialization. Being a var, reassigning it changes every later lookup.
     * setOf keeps insertion order, so firstOrNull returns the earliest listed profile with a
     * matching identifier.
     */
    var profileList: Set<AccountProfile> = makeProfileList()

    private val defaultProfile = DefaultAccountProfile("")

    /**
     * Identifiers in the isNonFreeV201906Profiles set go to KnownApps.getTemplate alone; every
     * other identifier goes to getAllowedTemplate together with appName.
     */
    fun getTemplateV20190220(
        identifier: String,
        appName: String
    ): SecureTemplate {
        if (isNonFreeV201906Profiles(identifier)) {
            return KnownApps.getTemplate(identifier)
        } else {
            return KnownApps.getAllowedTemplate(identifier, appName)
        }

    }

    /**
     * For v20191009 with a profileID set, the lookup uses profileID; with profileID empty, it uses
     * appName. Neither path consults the user plan. Any other version is delegated to
     * getCompatibleAccountProfile.
     */
    fun getAccountProfile(item: AccountItemOuterClass.AccountItem, appName: String): AccountProfile {
        return if (item.profileVersion == AccountProfileVersion.v20191009.value) {
            if (item.profileID.isNotEmpty()) {
                getAccountProfile(item.profileID)
            } else {
                getAccountProfile(appName)
            }
        } else {
            getCompatibleAccountProfile(item.profileID, appName)
        }
    }

    /**
     * A non-empty profileID wins and skips the plan check. With an empty profileID, names whose
     * unified form is in the isNonFreeV201906Profiles set also skip it, and all others go through
     * getAllowedProfile.
     */
    fun getCompatibleAccountProfile(profileID: String, appName: String): AccountProfile {
        return if (profileID.isNotEmpty()) {
            getAccountProfile(profileID)
        } else {
            if (isNonFreeV201906Profiles(appName)) {
                getAccountProfile(appName)
            } else {
                return getAllowedProfile(appName)
            }
        }
    }

    /**
     * Looks the profile up first and then tests its identifier with UserPlan.current.isAllowApp. A
     * refused identifier yields defaultProfile, and an unmatched name already yields it from the
     * lookup.
     */
    private fun getAllowedProfile(appName: String): AccountProfile {
        val profile = getAccountProfile(appName)
        return if (!UserPlan.current.isAllowApp(profile.identifier)) {
            defaultProfile
        } else {
            profile
        }
    }

    fun getAccountProfile(appName: String?): AccountProfile {
        if (appName == null) {
            return defaultProfile
        }
        val unifiedName = KnownApps.getUnifiedName(appName)
        return profileList.firstOrNull { unifiedName == it.identifier } ?: defaultProfile
    }

    fun isNonFreeV201906Profiles(appName: String): Boolean {
        return setOf(
            "jd.com",
            "bankcomm.com",
            "boc.cn",
            "cmbchina.com"
        ).contains(KnownApps.getUnifiedName(appName))
    }

    private fun makeProfileList(): Set<AccountProfile> {
        return setOf(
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

}
