/*
 * Loads decoded requirements for one app from three sources in order of preference: the CDN, a
 * copy cached in Storage, and an asset bundled with the app. getSpecs chains them with
 * Maybe.concat, so the cached copy is read only when the CDN path completes without a usable
 * result, and the bundled asset only when neither yields requirements with event types. The CDN
 * path first fetches a config and compares its specsHash and the requested version with values
 * saved in Storage to decide whether to download specs again. The config field and the timing
 * fields are shared by all loaders.
 */
package com.torlelor.asset.quantum.repository

import com.torlelor.asset.quantum.ServiceLocator
import com.torlelor.asset.quantum.constants.ErrorCodes
import com.torlelor.asset.quantum.constants.RequirementsSource
import com.torlelor.asset.quantum.core.exceptions.RequirementsDecodeException
import com.torlelor.asset.quantum.core.model.helix.EncodedReq
import com.torlelor.asset.quantum.core.model.helix.HelixConfig
import com.torlelor.asset.quantum.core.model.helix.Requirements
import com.torlelor.asset.quantum.core.services.CdnService
import com.torlelor.asset.quantum.core.utils.RequirementsDecoder
import com.torlelor.asset.quantum.os.Logger
import com.torlelor.asset.quantum.os.Storage
import com.torlelor.asset.quantum.os.TimeProvider
import com.google.gson.Gson

import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject

import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.net.ConnectException
import java.net.SocketTimeoutException

import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException

import retrofit2.HttpException

class HelixRepository(
    private val cdnService: CdnService,
    val localStorage: Storage,
    val helixVersion: String,
    private val helixCloudVersion: String,
    private val errorSubject: PublishSubject<Map<String, Any?>>?,
    val appName: String,
    private val appType: String
) {

    private val time: TimeProvider by lazy { ServiceLocator.instance().time() }
    companion object {
        private val TAG = "HelixRepository"
    }

    val gson: Gson = ServiceLocator.instance().gson()

    data class Response(val config: HelixConfig, val requirements: Requirements)

    /**
     * Last config received from the CDN. Every Response built by the loaders carries its current
     * value, and loadConfig compares against it so an unchanged config emits nothing.
     */
    var config: HelixConfig = HelixConfig()

    /**
     * startTime is set when the specs request is subscribed. The last measured download time is
     * stamped on responses from every source, so it stays 0 until a cloud download has run.
     */
    private var startTime: Long = 0
    private var cloudElapsedMs: Long = 0

    /**
     * A failed config fetch is replaced by a default HelixConfig, and download errors are turned
     * into completion, so this Maybe only succeeds or completes empty.
     */
    private fun loadConfig(version: String): Maybe<Response> {
        return cdnService.getConfig(appName, appType, version)
            .doOnSubscribe { Logger.d(TAG, "Getting helix config for $appType $appName : $version") }
            .doOnError { Logger.e(TAG, "Error getting config", it) }
            .onErrorReturn { HelixConfig() }
            .flatMapMaybe {
                // The hash key is not passed through getKeyName, so one hash is kept per Storage,
                // while the version and the file are kept per app.
                val currentHash = localStorage.getString("specsHash", null)
                val currentVersion: String? =
                    localStorage.getString(getKeyName("viper_local_configuration_version"), null)
                // Example: stored version "2" and hash "abc", with a fetched config for version
                // "2" whose hash is "abc", take this branch. A different hash or version goes to
                // the download branch.
                if (currentVersion == version && currentHash == it.specsHash) {
                    // Cached specs are current; only emit when the config itself changed.
                    Logger.d(TAG, "config hash matched cache")
                    // An equal config means nothing changed since the last call, so nothing is
                    // emitted.
                    if (config == it) {
                        Maybe.empty()
                    } else {
                        config = it
                        // This Response carries a fresh Requirements. The filter in getSpecs
                        // passes it on only if its eventTypes are non-empty; otherwise getSpecs
                        // moves on to the stored copy.
                        Maybe.fromCallable {
                            Response(
                                config,
                                Requirements()
                            )
                        }
                    }
                } else {
                    config = it
                    loadSpecsFromCloud(version)
                        .toMaybe()
                        .doOnSuccess { specs ->
                            if (it.specsHash.isNotEmpty()) {
                                Logger.d(TAG, "saving hash " + it.specsHash)
                                // The hash is saved only after the download and decode succeed.
                                // After a failure the old hash, or no hash, stays in place, and
                                // the next call downloads again.
                                localStorage.putString("specsHash", it.specsHash)
                            }
                        }
                        .onErrorComplete()
                }
            }
    }

    private fun loadSpecsFromRaw(): Single<Response> {
        return Single.fromCallable {
            // Example: appName "shop" and helixVersion "3" read the asset "shop_3.json".
            val fileName = "${appName}_$helixVersion.json"
            val fileText = localStorage.readAsset(fileName)
            // TODO: Check for JsonSyntaxError
            val encodedReq = gson.fromJson<EncodedReq>(
                fileText,
                EncodedReq::class.java
            )
            val decoder = RequirementsDecoder(encodedReq)
            val reqs = decoder.decode()
            reqs.requirementsSource = RequirementsSource.EMBEDDED
            reqs.requirementsVersion = helixVersion
            reqs.requiremnetsCloudElapsedMs = cloudElapsedMs
            return@fromCallable Response(
                config,
                reqs
            )
        }
            .doOnError {
                Logger.e(TAG, "Error loading specs from raw $appName", it)
                // Only this last fallback reports through errorSubject. Its error is also passed
                // on to the caller of getSpecs.
                reportError(it)
            }
            .doOnSubscribe { Logger.d(TAG, "loading secs from raw $appName $helixVersion") }
    }

    private fun loadSpecsFromStorage(): Maybe<Response> {
        return Maybe.fromCallable {
            localStorage.readFile(getKeyName("viper_local_configuration"))
        }.flatMap { fileContents ->
            if (fileContents.isNotEmpty()) {
                val encodedReq = gson.fromJson<EncodedReq>(
                    fileContents,
                    EncodedReq::class.java
                )
                val decoder = RequirementsDecoder(encodedReq)
                // Falls back to the bundled version when no downloaded version was stored.
                val version = localStorage.getString(getKeyName("viper_local_configuration_version"),
                    null) ?: helixVersion
                // Decoding is deferred into fromCallable, so a decode failure becomes an error
                // handled by doOnError below instead of being thrown during flatMap.
                Maybe.fromCallable {
                    val reqs = decoder.decode()
                    reqs.requirementsSource = RequirementsSource.LOCAL
                    reqs.requirementsVersion = version
                    reqs.requiremnetsCloudElapsedMs = cloudElapsedMs
                    return@fromCallable Response(
                        config,
                        reqs
                    )
                }
            } else {
                Maybe.empty<Response>()
            }
        }
            .doOnError {
                Logger.e("HelixRepository", "Error loading specs from local storage $appName", it)
                // Removing the hash makes the next loadConfig fail its cache check and download
                // fresh specs.
                localStorage.removeKey("specsHash")
            }
            .doOnSubscribe { Logger.d("HelixRepository", "loading specs from storage $appName") }
            .onErrorComplete()
    }

    internal fun loadSpecsFromCloud(version: String): Single<Response> {
        return cdnService.getSpecs(appName, appType, version)
            .doOnSubscribe {
                Logger.d(
                    TAG,
                    "loading specs from cloud $appType $appName: $version"
                )
                // startTime is read back when the body arrives to measure the download time into
                // cloudElapsedMs.
                startTime = time.realTimeMillis()
            }
            .flatMap { responseBody ->
                cloudElapsedMs = time.realTimeMillis() - startTime
                val data = responseBody.string()
                val encodedReq = gson.fromJson<EncodedReq>(
                    data,
                    EncodedReq::class.java
                )
                val decoder = RequirementsDecoder(encodedReq)

                // The version and the raw text are stored before decoding, so a body that later
                // fails to decode is still written and will be read by loadSpecsFromStorage.
                localStorage.putString(
                    getKeyName("viper_local_configuration_version"),
                    version
                )

                localStorage.saveFile(getKeyName("viper_local_configuration"), data.toByteArray())

                Single.fromCallable {
                    val reqs = decoder.decode()
                    reqs.requirementsSource = RequirementsSource.REMOTE
                    reqs.requirementsVersion = version
                    reqs.requiremnetsCloudElapsedMs = cloudElapsedMs
                    return@fromCallable Response(
                        config,
                        reqs
                    )
                }
            }.doOnError {
                Logger.e(TAG, "Failed loading specs from cloud for $appName", it)
            }
    }

    fun getSpecs(): Single<Response> {
        // concat subscribes to the stored copy only after the CDN Maybe completes. firstElement
        // then stops at the first result with event types, and the bundled asset is used only when
        // none passes.
        return Maybe.concat(listOf(
            loadConfig(helixCloudVersion),
            loadSpecsFromStorage())
        ).filter { it.requirements.eventTypes.isNotEmpty() }
            .firstElement()
            .switchIfEmpty(loadSpecsFromRaw())
    }

    /**
     * Emits only when the config or the specs changed. Unlike getSpecs, it never falls back to the
     * stored or bundled copy.
     */
    fun refreshSpecs(): Maybe<Response> {
        return loadConfig(helixCloudVersion)
    }

    private fun reportError(throwable: Throwable) {
        // HTTP failures carry their status code as the client code. IO-type failures carry their
        // message, or a fixed text when the message is null. Decode failures keep their own code
        // and error. Anything else maps to AN2000.
        val (code, clientCode) = when (throwable) {
            is HttpException ->
                Pair(ErrorCodes.AN2001, throwable.code().toString())
            is SocketTimeoutException,
            is SSLException,
            is SSLHandshakeException,
            is IOException,
            is ConnectException ->
                Pair(ErrorCodes.AN2001, throwable.message ?: "S3 fetching error")
            is RequirementsDecodeException ->
                Pair(throwable.getCode(), throwable.getError())
            else ->
                Pair(ErrorCodes.AN2000, "generic")
        }

        val error = mutableMapOf<String, Any?>(
            "msgTriggeredBy" to "analytics",
            "appErrorType" to "analytics",
            "appErrorMessage" to (throwable.message ?: throwable.toString()),
            "appErrorCode" to code.value,
            "opSuccess" to false
        )
        // Only a non-null client code is added to the map.
        clientCode?.apply {
            error["appClientErrorCode"] = clientCode
        }
        // The stack trace is cut to its first 2000 characters.
        error["appErrorExtras"] = mapOf(
            "cause" to StringWriter().apply { throwable.printStackTrace(PrintWriter(this)) }
                .toString().take(2000)
        )
        // When no subject was supplied, the error map is dropped.
        errorSubject?.onNext(error)
    }

    /**
     * Plain concatenation with no separator: appName "shop" and key "viper_local_configuration"
     * give "shopviper_local_configuration".
     */
    internal fun getKeyName(key: String): String {
        return appName + key
    }
}
