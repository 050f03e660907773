/*
 * Exposes the app's settings as properties and parsing helpers on one singleton, each reading a
 * key from a FirebaseRemoteConfig value with a local default declared as a key-to-default pair at
 * the bottom of the file. Simple getters pass a pair and a mapping lambda to toRemoteOrDefault;
 * flags named for disabling are inverted, so defaults of false mean the feature is on. JSON-valued
 * settings stay raw strings here and are turned into typed lists or objects by the get functions
 * through Moshi. The version check combines the remote minimumVersion with version values written
 * into the code, and isDebug depends on applicationInfo being assigned before it is read.
 */
package com.velbelix.sportsnet

import android.content.Context
import android.content.pm.ApplicationInfo
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.velbelix.lib.common.AppConfig
import com.velbelix.lib.common.Version
import com.velbelix.lib.common.data.toRemoteOrDefault
import com.velbelix.lib.common.net.NetworkService
import com.velbelix.sportsnet.data.FeedbackMetricsConfigJson
import com.velbelix.sportsnet.data.ProviderJson
import com.velbelix.sportsnet.data.SettingsOptionJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Configuration for SportsNet.
 *
 * Values are read from Firebase Remote Config, falling back to the local defaults below.
 */
object MainConfig : AppConfig {
    /** The app's info, set by MainApplication: a debuggable app is a debug build, as MainFragment's developer items take it. */
    var applicationInfo: ApplicationInfo? = null

    /**
     * Parses as (flags and FLAG_DEBUGGABLE) != 0, because infix calls bind tighter than equality;
     * a null applicationInfo gives flags 0, so isDebug is false until the field is set.
     */
    override fun isDebug(): Boolean = (applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /**
     * Shared mappers that turn a remote value into the property's type, so each getter only names
     * its key/default pair.
     */
    private val remoteConfigBooleanMap: (FirebaseRemoteConfigValue) -> Boolean = { it.asBoolean() }
    private val remoteConfigStringMap: (FirebaseRemoteConfigValue) -> String = { it.asString() }
    /**
     * Reads the value as text and converts it with toInt, which throws on non-numeric text.
     */
    private val remoteConfigIntMap: (FirebaseRemoteConfigValue) -> Int = { it.asString().toInt() }

    /**
     * Resolved on every access instead of being cached, so each property read goes through
     * getInstance.
     */
    private val remoteConfig: FirebaseRemoteConfig
        get() = FirebaseRemoteConfig.getInstance()

    /** DFP Ad Unit ID (ad unit in your DFP account). */
    val bannerAdUnitId: String
        get() = bannerAdUnitIdConfig.toRemoteOrDefault(remoteConfig, remoteConfigStringMap)

    /** Whether concurrent-session enforcement is active. */
    val concurrencyEnforced: Boolean
        get() = !concurrencyDisabledConfig.toRemoteOrDefault(remoteConfig, remoteConfigBooleanMap)

    /**
     * Chooses which form liveStreamURL returns, with or without the dai=false parameter; defaults
     * to true.
     */
    val daiEnabled: Boolean
        get() = daiEnabledConfig.toRemoteOrDefault(remoteConfig, remoteConfigBooleanMap)

    /**
     * The remote value is one string split on ';', so "A;B" becomes ["A", "B"], while the local
     * default is already a list.
     */
    fun getDrmHdBlacklist(): List<String> =
        drmHdBlacklistConfig.toRemoteOrDefault(remoteConfig) { it.asString().split(';') }

    /** URL of FAQ page to access when on concurrent session screen. */
    val faqUrl: String
        get() = faqUrlConfig.toRemoteOrDefault(remoteConfig, remoteConfigStringMap)

    /**
     * Raw, un-serialized feedback metrics config. You probably want to use [getFeedbackMetrics]
     * instead
     */
    val feedbackMetrics: String
        get() = feedbackMetricsConfig.toRemoteOrDefault(remoteConfig, remoteConfigStringMap)

    /**
     * Stream path before the DAI parameter is applied; use liveStreamURL for the URL to play.
     */
    val liveStreamUrlBase: String
        get() = liveStreamUrlConfig.toRemoteOrDefault(remoteConfig, remoteConfigStringMap)


    /**
     * Same value as liveStreamURL under a second spelling.
     */
    val liveStreamUrl: String
        get() = liveStreamURL

    /** Live stream URL, with dynamic ad insertion switched off when DAI is disabled. */
    val liveStreamURL: String
        get() = if (daiEnabled) liveStreamUrlBase else "$liveStreamUrlBase&dai=false"

    /**
     * Current minimum version supported by the app. If the device version is
     * below this, the user
     * will be forced to upgrade.
     */
    val minimumVersion: String
        get() = minimumVersionConfig.toRemoteOrDefault(remoteConfig, remoteConfigStringMap)

    /**
     * Behind-the-modem (BTM) URL for use in the login flow.
     */
    fun getBehindModemUrl(context: Context): String =
        context.resources.getString(R.string.behind_modem_url)

    /** URL of the Raven server. */
    val ravenHost: String
        get() = ravenHostConfig.toRemoteOrDefault(remoteConfig, remoteConfigStringMap)

    /**
     * Host string read as-is, with no trailing-slash handling here.
     */
    val servicesHost: String
        get() = servicesHostConfig.toRemoteOrDefault(remoteConfig, remoteConfigStringMap)

    /** Error message to display when minimum version requirement fails */
    val upgradeMessage: String
        get() = upgradeMessageConfig.toRemoteOrDefault(remoteConfig, remoteConfigStringMap)

    val termsOfUseUrl: String
        get() = termsOfUseUrlConfig.toRemoteOrDefault(remoteConfig, remoteConfigStringMap)

    val privacyPolicyUrl: String
        get() = privacyPolicyUrlConfig.toRemoteOrDefault(remoteConfig, remoteConfigStringMap)

    /**
     * Raw JSON array of provider objects; getProvidersList parses it.
     */
    val providers: String
        get() = providersConfig.toRemoteOrDefault(remoteConfig, remoteConfigStringMap)

    /**
     * Raw JSON holding two nested arrays of menu options; getSettingsList_2 splits it.
     */
    val settingsList: String
        get() = settingsListConfig.toRemoteOrDefault(remoteConfig, remoteConfigStringMap)

    /**
     * Read as-is from the remote value or its default.
     */
    val vodFeedsUrl: String
        get() = vodFeedsUrlConfig.toRemoteOrDefault(remoteConfig, remoteConfigStringMap)

    /**
     * The default URL contains a literal [pid] token that this object leaves in place.
     */
    val vodStreamUrl: String
        get() = vodStreamUrlConfig.toRemoteOrDefault(remoteConfig, remoteConfigStringMap)

    /**
     * Also carries an unfilled [pid] token in its default.
     */
    val vodInfoUrl: String
        get() = vodInfoUrlConfig.toRemoteOrDefault(remoteConfig, remoteConfigStringMap)

    /**
     * Inverts the disablePreroll flag, so its default of false means preroll is on.
     */
    val vodPrerollEnabled: Boolean
        get() = !disablePrerollConfig.toRemoteOrDefault(remoteConfig, remoteConfigBooleanMap)

    /**
     * Raw JSON array of provider ids; getZipProviders parses it.
     */
    val zipCodeProviders: String
        get() = zipCodeProvidersConfig.toRemoteOrDefault(remoteConfig, remoteConfigStringMap)

    /**
     * Raw JSON array; getFakeZipProviders parses it.
     */
    val fakeZipCodeProviders: String
        get() = fakeZipCodeProvidersConfig.toRemoteOrDefault(remoteConfig, remoteConfigStringMap)

    /**
     * Compares the remote minimum version with this app: dotted values against version
     * name 4.0.16, plain numbers against version code 40290. A value that is not a number
     * counts as below the minimum.
     */
    fun belowMinimumVersion(): Boolean {
        // A dot marks a version-name value such as "4.1"; anything else takes the version-code
        // path below.
        if (minimumVersion.contains(".")) {
            // The app's own version name is written here, so it has to be changed along with each
            // release.
            val version = Version("4.0.16")
            val minimum = Version(minimumVersion)

            // With a remote "4.1", Version("4.0.16") < Version("4.1") gives true under Version's
            // ordering.
            return version < minimum
        }

        // The default "0" gives 0 > 40290, which is false; "40300" gives true; a value like "abc"
        // has no int form, so the elvis returns true straight away.
        return (minimumVersion.toIntOrNull()
            ?: return true) > 40290
    }

    /**
     * Parses with the network service's shared Moshi in lenient mode; the !! throws if the JSON is
     * the literal null, and malformed JSON makes Moshi throw.
     */
    fun getFeedbackMetrics(networkService: NetworkService): FeedbackMetricsConfigJson =
        networkService
            .defaultMoshi
            .adapter(FeedbackMetricsConfigJson::class.java)
            .lenient()
            .fromJson(feedbackMetrics)!!

    /**
     * Each call re-reads the remote string and parses a fresh list.
     */
    fun getProvidersList(): List<ProviderJson> = providers.fromJsonToList()

    /**
     * Expects a JSON array of exactly two option arrays and returns them as the first and second
     * groups of the pair.
     */
    fun getSettingsList_2(): Pair<List<SettingsOptionJson>, List<SettingsOptionJson>> {
        val optionsJson = settingsList
        // A plain Moshi instance, unlike getFeedbackMetrics, which uses the network service's
        // Moshi.
        val moshi = Moshi.Builder().build()
        // Builds the type List<SettingsOptionJson>, which is then wrapped again to give
        // List<List<SettingsOptionJson>>.
        val optionsListType = Types.newParameterizedType(List::class.java, SettingsOptionJson::class.java)
        val adapter: JsonAdapter<List<List<SettingsOptionJson>>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, optionsListType))
        // The !! throws on a literal null, and this[1] throws when fewer than two groups are
        // present; any groups after the second are ignored.
        return adapter.fromJson(optionsJson)!!.run {
            this[0] to this[1]
        }
    }

    /**
     * The default parses to three id strings.
     */
    fun getZipProviders(): List<String> =
        zipCodeProviders.fromJsonToList()

    fun getFakeZipProviders(): List<String> =
        fakeZipCodeProviders.fromJsonToList()

    /**
     * Parses leniently and throws through the !! when the JSON is the literal null.
     */
    private inline fun <reified T : Any> String.fromJsonToList(): List<T> =
            toListAdapter<T>().lenient().fromJson(this)!!

    /**
     * The reified T lets T::class.java reach the runtime type for the List<T> adapter; a new Moshi
     * is built on every call.
     */
    private inline fun <reified T : Any> toListAdapter(): JsonAdapter<List<T>> =
        Moshi.Builder()
            .build()
            .adapter(Types.newParameterizedType(List::class.java, T::class.java))

}

/**
 * Each private pair holds the remote key first and the local default second.
 */
private val bannerAdUnitIdConfig = "bannerAdUnitID" to "/NETWORK_CODE/AD_UNIT_ID"
/**
 * Disabling flag; MainConfig inverts it into vodPrerollEnabled.
 */
private val disablePrerollConfig = "disablePreroll" to false
/**
 * Disabling flag; MainConfig inverts it into concurrencyEnforced.
 */
private val concurrencyDisabledConfig = "concurrencyEnforcementDisabled" to false
private val daiEnabledConfig = "daiEnabled" to true
private val faqUrlConfig = "concurrencyFaqUrl" to "https://channelapp.example/faqs"
/**
 * Default feedback settings: an on/off flag, a positive and a negative threshold, a form URL, a
 * reset version, and a map of event names to signed score values.
 */
private val feedbackMetricsConfig = "feedbackMetrics" to "{" +
        "\"disabled\":false," +
        "\"thresholdPositive\":100," +
        "\"thresholdNegative\":-15," +
        "\"jotFormUrl\":\"https://form.jotform.com/FORM_ID\"," +
        "\"scoreResetVersion\":\"4.0\"," +
        "\"values\":{" +
        "\"authZSuccess\":3," +
        "\"appLaunchNoErrors\":1," +
        "\"liveStreamMinute\":1," +
        "\"notificationOpen\":2," +
        "\"vod25\":1," +
        "\"vod50\":1," +
        "\"vod75\":2," +
        "\"abortedLoginFlow\":-10," +
        "\"authZFailed\":-20," +
        "\"bufferingLive\":-5," +
        "\"bufferingVod\":-3," +
        "\"liveStreamFailsStart\":-50," +
        "\"errorMessagePresented\":-5," +
        "\"externalScreenAttempt\":-5," +
        "\"abandonLoginVodStart\":-10," +
        "\"crash\":-50," +
        "\"concurrencyEnforced\":-15" +
        "}" +
        "}"
/**
 * A relative path; its query string already starts with '?', so the "&dai=false" added by
 * liveStreamURL makes a valid second parameter.
 */
private val liveStreamUrlConfig = "sportsNetStreamingUrl" to "/api/public/adp/v3/streams/" +
        "26052/TWCSPORTSNET/TWCSPORTSNET/cenc/dash?csid=twcsportsnet_android_livetv"
/**
 * The default is a List, so toRemoteOrDefault's default is typed as a list here, while remote
 * values arrive as one ';'-separated string.
 */
private val drmHdBlacklistConfig = "drmHdBlacklist" to listOf("Pixel 3 XL", "Pixel 3")
/**
 * "0" has no dot and is never above 40290, so by default no upgrade is forced.
 */
private val minimumVersionConfig = "minimumVersion" to "0"
/**
 * Default provider objects write enabled and enableInHome as the JSON strings "true"/"false", not
 * as JSON booleans.
 */
private val providersConfig = "mvpds" to "[" +
        "{" +
        "\"displayName\":\"Spectrum\"," +
        "\"enabled\":\"true\"," +
        "\"logoUrl\":" +
        "\"https://channelapp.example" +
        "/content/dam/sports/images/mvpd/chatert-mvpd\"," +
        "\"applicationName\":\"SportsNet\"," +
        "\"id\":\"Spectrum\"," +
        "\"enableInHome\":\"true\"" +
        "},{" +
        "\"displayName\":\"AT&T TV\"," +
        "\"enabled\":\"true\"," +
        "\"logoUrl\":" +
        "\"https://channelapp.example/content/dam/sports/images/mvpd/atttv\"," +
        "\"applicationName\":\"SportsNet\"," +
        "\"id\":\"ATTOTT\"," +
        "\"enableInHome\":\"false\"" +
        "},{" +
        "\"displayName\":\"AT&T\"," +
        "\"enabled\":\"true\"," +
        "\"logoUrl\":" +
        "\"https://channelapp.example/content/dam/sports/images/mvpd/uverse\"," +
        "\"applicationName\":\"SportsNet\"," +
        "\"id\":\"ATT\"," +
        "\"enableInHome\":\"false\"" +
        "},{" +
        "\"displayName\":\"Cox\"," +
        "\"enabled\":\"true\"," +
        "\"logoUrl\":" +
        "\"https://channelapp.example/content/dam/sports/images/mvpd/Cox\"," +
        "\"applicationName\":\"SportsNet\"," +
        "\"id\":\"Cox\"," +
        "\"enableInHome\":\"false\"" +
        "},{" +
        "\"displayName\":\"DirectTV\"," +
        "\"enabled\":\"true\"," +
        "\"logoUrl\":" +
        "\"https://channelapp.example/content/dam/sports/images/mvpd/DirectTV\"," +
        "\"applicationName\":\"SportsNet\"," +
        "\"id\":\"DTV\"," +
        "\"enableInHome\":\"false\"" +
        "},{" +
        "\"displayName\":\"HawaiianTel\"," +
        "\"enabled\":\"true\"," +
        "\"logoUrl\":" +
        "\"https://channelapp.example/content/dam/sports/images/mvpd/hawaiitel\"," +
        "\"applicationName\":\"SportsNet\"," +
        "\"id\":\"auth_hawaiiantel_net\"," +
        "\"enableInHome\":\"false\"" +
        "},{" +
        "\"displayName\":\"Catalina\"," +
        "\"enabled\":\"true\"," +
        "\"logoUrl\":" +
        "\"https://channelapp.example/content/dam/sports/images/mvpd/Catalina\"," +
        "\"applicationName\":\"SportsNet\"," +
        "\"id\":\"mid180-02\"," +
        "\"enableInHome\":\"false\"" +
        "}]"
private val privacyPolicyUrlConfig = "privacyPolicyUrl" to
        "https://www.provider.example/policies/privacy-policy.html"
private val ravenHostConfig = "ravenHost" to "https://content.newsfeed.example"
/**
 * JSON array text, parsed through fromJsonToList into strings.
 */
private val fakeZipCodeProvidersConfig = "fakeZipCodeProviders" to """["Cox", "auth_hawaiiantel_net", "Verizon"]"""
private val servicesHostConfig = "servicesHost" to "https://api.provider-services.example"
private val termsOfUseUrlConfig = "termsOfUseUrl" to "https://www.provider.example/policies/residential-terms.html"
private val zipCodeProvidersConfig = "zipCodeProviders" to """["DTV", "FRONTIER", "Spectrum"]"""
/**
 * Two nested arrays of title/urlString objects, matching the two groups getSettingsList_2 indexes.
 */
private val settingsListConfig = "menuList" to "[" +
        "[" +
        "{\"title\":" +
        "\"NOTIFICATION SETTINGS\"," +
        "\"urlString\":\"specsports://notifications\"" +
        "},{" +
        "\"title\":\"SCHEDULE\"," +
        "\"urlString\":\"specsports://schedule\"" +
        "},{" +
        "\"title\":\"NEED HELP?\"," +
        "\"urlString\":\"https://channelapp.example/faq\"" +
        "},{" +
        "\"title\":\"PROVIDE FEEDBACK\"," +
        "\"urlString\":\"https://form.jotform.com/FORM_ID\"" +
        "}" +
        "],[" +
        "{" +
        "\"title\":\"SPECTRUM TV\"," +
        "\"urlString\":\"https://play.google.com/store/apps/details?id=com.example.cabletv\"" +
        "},{" +
        "\"title\":\"SPECTRUM NEWS\"," +
        "\"urlString\":\"https://play.google.com/store/apps/details?id=com.example.news\"" +
        "}" +
        "]" +
        "]"
private val upgradeMessageConfig = "upgradeMessage" to
        "Your current version is no longer supported, please update to the latest"
private val vodFeedsUrlConfig = "watchFeedUrl" to "https://channelapp.example/services/" +
        "sportsnet/v1/app-content.json/content/sports/app-config.json"
/**
 * The [pid] placeholder stays in the default text.
 */
private val vodStreamUrlConfig = "vodPidPlaybackUrl" to "https://link.theplatform.com/s/" +
        "ACCOUNT_ID/[pid]?format=redirect&formats=MPEG-DASH"
private val vodInfoUrlConfig = "vodPidEndpoint" to "https://channelapp.example/services/" +
        "sports/videos.id_[pid].json"
