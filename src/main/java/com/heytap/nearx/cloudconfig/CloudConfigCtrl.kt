/*
 * Builds, caches and runs one cloud config controller per product. Builder.build looks up a live
 * instance in the weak-reference cache ccMap and returns it after comparing settings. Otherwise it
 * creates a controller, registers its services (statistics, exceptions, HTTP client, area host,
 * retry policy, network callback) and calls start, which runs initialize off the main thread.
 * initialize loads local configs through the data source manager, sets the initialized flag and
 * may send a first update request. Update requests go from checkUpdate or notifyProductUpdated
 * into forceUpdate, which either sends one at once through requestUpdate or posts a delayed
 * message that DelayHandlerCallback handles; providers made by newProvider get fresh data through
 * StateChangeHandler.
 */
package com.heytap.nearx.cloudconfig

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.heytap.nearx.cloudconfig.adapter.EntityDBProvider
import com.heytap.nearx.cloudconfig.adapter.FixedAreaHost
import com.heytap.nearx.cloudconfig.adapter.EntityConverterImpl
import com.heytap.nearx.cloudconfig.adapter.FileConfigProvider
import com.heytap.nearx.cloudconfig.adapter.ZipConfigProvider
import com.heytap.nearx.cloudconfig.adapter.RequestCallAdapter
import com.heytap.nearx.cloudconfig.anotation.AnnotationParser
import com.heytap.nearx.cloudconfig.api.AreaHost
import com.heytap.nearx.cloudconfig.api.CallAdapter
import com.heytap.nearx.cloudconfig.api.CallAdapter.CallAdapterFactory
import com.heytap.nearx.cloudconfig.api.ConfigStoreAccess
import com.heytap.nearx.cloudconfig.api.Converter
import com.heytap.nearx.cloudconfig.api.Converter.ConverterFactory
import com.heytap.nearx.cloudconfig.api.DataProvider
import com.heytap.nearx.cloudconfig.api.DataProvider.DataProviderFactory
import com.heytap.nearx.cloudconfig.api.DataSource
import com.heytap.nearx.cloudconfig.api.ExceptionHandler
import com.heytap.nearx.cloudconfig.api.Region
import com.heytap.nearx.cloudconfig.api.ServiceFilter
import com.heytap.nearx.cloudconfig.api.ServiceProvider
import com.heytap.nearx.cloudconfig.api.StatisticHandler
import com.heytap.nearx.cloudconfig.api.StatisticHandlerImpl
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.bean.ConfigBean
import com.heytap.nearx.cloudconfig.bean.ConfigUtils
import com.heytap.nearx.cloudconfig.delay.CloudConfigTask
import com.heytap.nearx.cloudconfig.delay.DelayManager
import com.heytap.nearx.cloudconfig.delay.DirConfig
import com.heytap.nearx.cloudconfig.network.ConnectivityReceiver
import com.heytap.nearx.cloudconfig.params.ConfigKey
import com.heytap.nearx.cloudconfig.params.ConfigParamsBuilder
import com.heytap.nearx.cloudconfig.params.DeviceInfo
import com.heytap.nearx.cloudconfig.params.MatchConditions
import com.heytap.nearx.cloudconfig.proxy.ParameterHandler
import com.heytap.nearx.cloudconfig.proxy.ServiceMethodFactory
import com.heytap.nearx.cloudconfig.refresh.ConfigRefresher
import com.heytap.nearx.cloudconfig.retry.RetryPolicy
import com.heytap.nearx.cloudconfig.retry.DefaultRetryPolicy
import com.heytap.nearx.cloudconfig.storage.SpHelper
import com.heytap.nearx.cloudconfig.task.TaskDispatcher
import com.heytap.nearx.cloudconfig.utils.AppUtils
import com.heytap.nearx.cloudconfig.utils.CloudLog
import com.heytap.nearx.cloudconfig.utils.DeviceUtils
import com.heytap.nearx.net.HttpClient
import com.heytap.nearx.net.NetworkCallback
import common.log.core.LogLevel
import common.log.core.Logger
import java.io.IOException
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.lang.reflect.Type
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Only Builder.build creates instances, because the constructor is private. As a ServiceProvider,
 * it is the object that proxies and helpers call for services, product versions and update hooks.
 */
class CloudConfigCtrl private constructor(
    val context: Context,
    private val apiEnv: CloudEnv,
    val logger: Logger,
    statisticRatio: Int,
    private val dataProviderFactory: DataProviderFactory<*>,
    private val entityConverterFactory: ConverterFactory,
    private val entityAdaptFactories: MutableList<CallAdapterFactory>,
    private val dataSources: MutableList<DataSource>,
    private val defaultConfigs: List<Class<*>>,
    private val productId: String,
    appId: String,
    internal val matchConditions: MatchConditions,
    val fireUntilFetched: Boolean,
    private val networkChangeUpdate: Boolean,
    customClientId: String,
    var skipInitRequest: Boolean,
    private var delayEnabled: Boolean
) : ServiceProvider {

    companion object {
        private const val TAG = "CloudConfig"
        /**
         * 1000 * 60 * 2 = 120000 ms, two minutes; canRequest uses it as the shortest gap allowed
         * between non-forced update checks.
         */
        private const val MIN_FORCE_COMMIT_DURATION = 1000L * 60 * 2

        /**
         * Minimum gap between two gateway version checks, in milliseconds.
         */
        private var gatewayRequestInterval = 90000

        /**
         * Cached instances, keyed by the build key of their product.
         */
        val ccMap: ConcurrentHashMap<ConfigKey, WeakReference<CloudConfigCtrl>> by lazy {
            // Built lazily through InstanceCacheFactory as an empty ConcurrentHashMap. Values are
            // weak references, so a controller nothing else holds can be collected, and build then
            // treats its key as absent.
            InstanceCacheFactory()
        }
    }

    /**
     * Time of the last successful update request.
     */
    private var lastCheckUpdateTime: Long = 0
    /**
     * Assigned only in initialize, and only when networkChangeUpdate is on; it holds the receiver
     * registered with the context.
     */
    private var networkReceiver: ConnectivityReceiver? = null
    /**
     * Created on the first delayed request in forceUpdate, backed by its own HandlerThread, and
     * reused by every later delayed request.
     */
    private var delayHandler: Handler? = null

    /**
     * A single default factory; nextConverter walks this list in order.
     */
    private val converterFactories: List<Converter.Factory> = listOf(EntityConverterImpl.getDefaultFactory())

    /**
     * Receives this controller so it can call back for adapters, converters and providers; it
     * exists from construction, before start runs.
     */
    private val serviceMethodFactory = ServiceMethodFactory(this)
    /**
     * Holds the services that build registers, keyed by class name.
     */
    private val serviceRegistry = ServiceRegistry()

    /**
     * Data providers created so far, keyed by module id.
     */
    private val providerCache = ConcurrentHashMap<String, DataProvider<*>>()
    /**
     * Per-product store; its productVersion is compared with notified versions, and a non-zero
     * value is what lets skipInitRequest skip the first request.
     */
    private val configStore = DirConfig(context, productId)
    /**
     * Property initializers run top to bottom, so configStore and matchConditions are already set
     * when this manager is built. It owns the config traces (stateManager), local loading and
     * network checks.
     */
    private val dataSourceManager = CloudConfigTask.create(this, productId, statisticRatio, configStore, matchConditions)
    /**
     * Stays false until local configs have loaded in initialize; while false, newProvider and
     * checkConfigUpdate send no network checks.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Both keys are prefixed with the product id (for product p1: p1-intervalParameter and
     * p1-lastCheckUpdateTime) and are handed to delayManager.loadIntervalParams in initialize.
     */
    private val intervalParameterKey = "$productId-intervalParameter"
    private val lastCheckUpdateTimeKey = "$productId-lastCheckUpdateTime"

    /**
     * Built with this controller; forceUpdate asks it whether requests are spread out, whether one
     * is allowed now and how long to wait.
     */
    internal val delayManager = DelayManager(this)

    /**
     * Set while a delayed update request is pending.
     */
    var delayTaskScheduled = AtomicBoolean(false)

    /**
     * Returns the adapter that handles [returnType].
     */
    fun callAdapter(returnType: Type, annotations: Array<Annotation>): CallAdapter<*, *> = nextCallAdapter(null, returnType, annotations)

    /**
     * Searches converterFactories from the first entry; when no factory gives a converter,
     * nextConverter throws IllegalArgumentException instead of returning null.
     */
    fun <In, Out> converter(inType: Type, outType: Type): Converter<In, Out>? = nextConverter(null, inType, outType)

    /**
     * @param moduleId  moduleId
     * @param dataVersion default data version
     * @param isNewInstance create a new provider even if one is cached
     */
    fun newProvider(moduleId: String, dataVersion: Int, isNewInstance: Boolean = false): DataProvider<*>? {
        val provider: DataProvider<*>?
        if (!isNewInstance && providerCache.containsKey(moduleId)) {
            // A cached provider is returned as it is, and no update check is sent for it.
            provider = providerCache[moduleId]
        } else {
            // getOrCreateTrace returns the shared ConfigBean for this id and creates it on first
            // use.
            val trace = trace(moduleId)
            // A type of 0 means the trace has no type yet, so the caller's dataVersion is used; a
            // fresh trace asked for with dataVersion 2 gets type 2, while an already typed trace
            // keeps its type.
            if (trace.type == 0) {
                trace.type = dataVersion
            }
            // Before initialization no check is sent from here.
            if (initialized.get() && trace.needCheckUpdate()) {
                checkConfigUpdate(moduleId)
            }
            val created = dataProviderFactory.create(context, trace)
            // The callback is set after the provider exists so that StateChangeHandler can push
            // this trace's data into it on each state change.
            trace.setStateCallback(StateChangeHandler(created, trace, this, dataVersion, moduleId))
            // Registering with the provider manager lets service proxies reach the provider.
            serviceMethodFactory.providerManager().addProvider(created)
            // Replaces any older provider under this id; onConfigChecked relies on this to swap
            // the provider kind.
            providerCache[moduleId] = created
            provider = created
        }
        return provider
    }

    /**
     * DynamicAreaHost calls this from the area host's initialize, which runs before loadConfigs
     * reads dataSources, so the added source is part of the first load. Returns this for chaining.
     */
    fun addDataSource(source: DataSource): CloudConfigCtrl {
        dataSources.add(source)
        return this
    }

    fun trace(configId: String): ConfigBean {
        return dataSourceManager.stateManager.getOrCreateTrace(configId)
    }

    fun <H> parameterHandler(method: Method, index: Int, type: Type, annotations: Array<Annotation>, annotation: Annotation): ParameterHandler<H>? {
        return serviceMethodFactory.parameterHandler(method, index, type, annotations, annotation)
    }

    override fun <T> getService(clazz: Class<T>): T? {
        return serviceRegistry.getService(clazz)
    }

    /**
     * Synchronized, so concurrent notifications run one at a time. An update is requested only
     * when the network is up, more than gatewayRequestInterval ms have passed since the last
     * successful request, and the notified version is newer than the stored one: with 5 stored, a
     * notice of 5 does nothing and a notice of 6 calls forceUpdate(false).
     */
    @Synchronized
    override fun notifyProductUpdated(version: Int) {
        logDebug("notify Update :productId $productId, new version $version")
        if (isNetworkAvailable() && allowGatewayRequest()) {
            if (version > configStore.productVersion()) {
                forceUpdate(false)
            }
        }
    }

    /**
     * A factory already in the list is ignored, an index at or past the end appends, and a
     * negative index inserts at the front. Order matters because nextCallAdapter returns the first
     * factory that accepts a type; RegionSource inserts at 0, ahead of the default
     * RequestCallAdapter.
     */
    fun addEntityAdapterFactory(index: Int, entityAdapterFactory: CallAdapterFactory) {
        if (entityAdaptFactories.contains(entityAdapterFactory)) return
        if (index >= entityAdaptFactories.size) {
            entityAdaptFactories.add(entityAdapterFactory)
        } else {
            entityAdaptFactories.add(Math.max(0, index), entityAdapterFactory)
        }
    }

    /**
     * Recreates the provider of [configId] when the checked config type no longer matches it.
     */
    override fun onConfigChecked(configType: Int, configId: String, version: Int) {
        logDebug("onConfigChecked: NetWork configType:$configType, configId:$configId, version:$version", "ConfigState")
        // Types 1, 2 and 3 map to database, file and zip providers. A provider is rebuilt with
        // isNewInstance true only when the cached one is of another class; the type passed as
        // dataVersion is used only if the trace's type is still 0.
        when (configType) {
            1 -> {
                if (providerCache[configId] !is EntityDBProvider) newProvider(configId, 1, true)
            }
            2 -> {
                if (providerCache[configId] !is FileConfigProvider) newProvider(configId, 2, true)
            }
            3 -> {
                if (providerCache[configId] !is ZipConfigProvider) newProvider(configId, 3, true)
            }
            else -> {
                // Any other type is only logged; the cached provider stays.
                logDebug("NewWork excation configType：$configType,configId:$configId,version:$version", "ConfigCheck")
            }
        }
    }

    /**
     * Sends the event to the registered StatisticHandler together with the fixed value 20246;
     * nothing is recorded when no handler is registered.
     */
    override fun recordCustomEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>) {
        getService(StatisticHandler::class.java)
            ?.recordCustomEvent(context, 20246, categoryId, eventId, map)
    }

    /**
     * Null and the default filter are ignored, so only a custom filter is passed on, together with
     * the env and logger, for the given classes.
     */
    fun registerServiceFilter(serviceFilter: ServiceFilter?, vararg clazz: Class<*>) {
        if (serviceFilter != null && serviceFilter != ServiceFilter.defaultFilter()) {
            serviceMethodFactory.registerServiceFilter(serviceFilter, apiEnv, logger, *clazz)
        }
    }

    fun registerAnnotationParser(annotationParser: AnnotationParser) {
        serviceMethodFactory.registerAnnotationParser(annotationParser)
    }

    /**
     * ServiceRegistry keys entries by class name, so registering a class again replaces the
     * earlier implementation.
     */
    override fun <T> registerService(clazz: Class<T>, impl: T) {
        serviceRegistry.registerService(clazz, impl)
    }

    /**
     * Without a registered ExceptionHandler the exception is dropped.
     */
    override fun handleException(msg: String, throwable: Throwable) {
        getService(ExceptionHandler::class.java)?.onException(msg, throwable)
    }

    /**
     * Requests an update when the network is available and the request interval allows it.
     */
    fun checkUpdate(force: Boolean): Boolean {
        // Network first, then canRequest. A non-forced call 60 s after the last success is
        // refused; a forced call goes through whenever the network is up.
        if (isNetworkAvailable() && canRequest(force)) {
            return forceUpdate(force)
        }
        return false
    }

    /**
     * Requests at once, or schedules a delayed request when the delay strategy applies.
     * Returns whether a request went out at once.
     */
    @JvmName("innerForceUpdate")
    fun forceUpdate(force: Boolean, keyList: List<String> = CopyOnWriteArrayList()): Boolean {
        // When force is set or the delay manager isn't decentralized, the request goes out now.
        // Otherwise at most a delayed message is queued, and the method returns false even though
        // a request may follow.
        if (force || !delayManager.isDecentralized()) {
            return requestUpdate(keyList)
        } else if (delayManager.isRequestAllowed()) {
            // The handler thread is created once, on the first delayed request, and reused.
            if (delayHandler == null) {
                val thread = HandlerThread("$productId-discreteDelay")
                thread.start()
                delayHandler = Handler(thread.looper, DelayHandlerCallback(this))
            }
            // Two guards: no message with what 1 may be waiting in the queue, and only the caller
            // that switches delayTaskScheduled from false to true schedules. While the flag stays
            // true, later calls only log.
            if (!delayHandler!!.hasMessages(1)) {
                if (delayTaskScheduled.compareAndSet(false, true)) {
                    val message = delayHandler?.obtainMessage()
                    if (message != null) {
                        message.what = 1
                        message.obj = keyList
                        // The message carries keyList, so the delayed requestUpdate asks for the
                        // same ids after the delay chosen by the delay manager.
                        val delayDuration = delayManager.getRequestDelay()
                        delayHandler?.sendMessageDelayed(message, delayDuration)
                    }
                } else {
                    logger.debug("Delay", "当前有任务尚未完成，请稍后重试。")
                }
            } else {
                logger.debug("Delay", "正在延迟期间，请稍后重试。")
            }
        }
        return false
    }

    /**
     * Returns a proxy for the service interface, built by serviceMethodFactory.
     */
    override fun <T> create(service: Class<T>): T {
        return serviceMethodFactory.newProxy(service)
    }

    /**
     * The product id paired with the version held in configStore.
     */
    override fun productVersion(): Pair<String, Int> {
        return productId to configStore.productVersion()
    }

    /**
     * Does nothing before initialization; otherwise it passes the current network availability
     * along with the id.
     */
    fun checkConfigUpdate(configId: String) {
        if (!initialized.get()) return
        dataSourceManager.checkUpdate(context, configId, isNetworkAvailable())
    }

    @JvmName("innerConfigInfo")
    fun configInfo(service: Class<*>): Pair<String, Int> {
        return serviceMethodFactory.configInfo(service)
    }

    fun isInitialized(): Boolean {
        return initialized.get()
    }

    /**
     * True for TEST and DEV, false for RELEASE.
     */
    override fun isDebug(): Boolean = apiEnv.isTestEnv

    override fun checkUpdate(): Boolean {
        return checkUpdate(false)
    }

    fun deviceModel(): String {
        return matchConditions.model
    }

    fun stateListener(): ConfigStoreAccess {
        return dataSourceManager.stateManager
    }

    /**
     * False when no NetworkCallback is registered; build always registers one, the default unless
     * the builder replaced it.
     */
    fun isNetworkAvailable(): Boolean {
        val networkCallback = getService(NetworkCallback::class.java)
        return networkCallback != null && networkCallback.isNetworkAvailable()
    }

    /**
     * Returns the first non-null adapter from the factories after skipPast. With no match it
     * throws IllegalArgumentException listing the skipped and tried factory classes.
     */
    private fun nextCallAdapter(skipPast: CallAdapterFactory?, returnType: Type?, annotations: Array<Annotation>?): CallAdapter<*, *> {
        if (returnType == null) {
            throw IllegalArgumentException("returnType == null")
        }
        if (annotations == null) {
            throw IllegalArgumentException("annotations == null")
        }
        // indexOf gives -1 for a null skipPast, so the search starts at 0; with
        // [DynamicAreaAdapter, RequestCallAdapter] and skipPast DynamicAreaAdapter, start is 1 and
        // only RequestCallAdapter is tried.
        val start = entityAdaptFactories.indexOf(skipPast) + 1
        var i = start
        var count = entityAdaptFactories.size
        while (i < count) {
            entityAdaptFactories[i].get(returnType, annotations, this)?.let {
                return it
            }
            i++
        }

        // The message lists the factories before start as skipped and the rest as tried.
        val builder = StringBuilder("Could not locate call adapter for ").append(returnType).append(".\n")
        if (skipPast != null) {
            builder.append("  Skipped:")
            for (j in 0 until start) {
                builder.append("\n   * ").append(entityAdaptFactories[j].javaClass.name)
            }
            builder.append('\n')
        }
        builder.append("  Tried:")
        i = start
        count = entityAdaptFactories.size
        while (i < count) {
            builder.append("\n   * ").append(entityAdaptFactories[i].javaClass.name)
            i++
        }
        throw IllegalArgumentException(builder.toString())
    }

    /**
     * Same search as nextCallAdapter, but over converterFactories, calling converter with this
     * controller and both types.
     */
    private fun <In, Out> nextConverter(skipPast: Converter.Factory?, inType: Type, outType: Type): Converter<In, Out>? {
        val start = converterFactories.indexOf(skipPast) + 1
        var i = start
        var count = converterFactories.size
        while (i < count) {
            converterFactories[i].converter<In, Out>(this, inType, outType)?.let {
                return it
            }
            i++
        }

        val builder = StringBuilder("Could not locate converter from ").append(inType).append(outType).append(".\n")
        if (skipPast != null) {
            builder.append("  Skipped:")
            for (j in 0 until start) {
                builder.append("\n   * ").append(converterFactories[j].javaClass.name)
            }
            builder.append('\n')
        }
        builder.append("  Tried:")
        i = start
        count = converterFactories.size
        while (i < count) {
            builder.append("\n   * ").append(converterFactories[i].javaClass.name)
            i++
        }
        throw IllegalArgumentException(builder.toString())
    }

    /**
     * A null tag is written as the text "null", since the nullable toString is used.
     */
    private fun logDebug(msg: Any, tag: String? = TAG) {
        logger.debug(tag.toString(), msg.toString())
    }

    private fun logWarn(msg: Any, tag: String?) {
        logger.warn(tag.toString(), msg.toString())
    }

    private fun printWarning(msg: String) {
        logger.warn(TAG, msg)
    }

    /**
     * Runs only for cached instances. It hands the module ids of the classes to the data source
     * manager and then requests a non-forced update, unless skipInitRequest is on and a product
     * version is already stored. Null or empty input does nothing.
     */
    private fun registerDefaultConfigs(classes: Array<out Class<*>>?) {
        if (classes.isNullOrEmpty()) return
        dataSourceManager.setDefaultConfigs(classes.map { configInfo(it).first })
        if (skipInitRequest && configStore.productVersion() != 0) {
            logger.debug("InitCheckUpdate", "本地存在配置并且已有网关，初始化不进行请求更新")
        } else {
            forceUpdate(false)
        }
    }

    private fun requestUpdate(keyList: List<String>): Boolean {
        // An empty keyList means every config id the state manager knows.
        val result = dataSourceManager.isConfigUpdated(context, keyList.ifEmpty { dataSourceManager.stateManager.getConfigIds() })
        // lastCheckUpdateTime moves only when the check reports success, so failed attempts do not
        // start the two-minute or 90-second windows.
        if (result) {
            lastCheckUpdateTime = System.currentTimeMillis()
        }
        return result
    }

    /**
     * Non-forced requests are refused within two minutes of the last request.
     */
    private fun canRequest(force: Boolean): Boolean {
        // With the last success at t=0, a non-forced call at t=100000 ms is refused (100000 <=
        // 120000) and one at t=130000 passes. While lastCheckUpdateTime is still 0, the first call
        // passes.
        if (System.currentTimeMillis() - lastCheckUpdateTime <= MIN_FORCE_COMMIT_DURATION && !force) {
            logWarn("you has already requested in last ${MIN_FORCE_COMMIT_DURATION / 1000} seconds from CheckUpdate", "Update($productId)")
            return false
        }
        return true
    }

    private fun allowGatewayRequest(): Boolean {
        // Strictly greater: a call exactly 90000 ms after the last success is still refused.
        if (System.currentTimeMillis() - lastCheckUpdateTime > gatewayRequestInterval) {
            return true
        }
        logWarn("you has already requested in last ${gatewayRequestInterval / 1000} seconds [Gateway version checker] form Gateway", "Update($productId)")
        return false
    }

    /**
     * Runs the initialization off the main thread.
     */
    private fun start() {
        // On the main thread the work is posted to TaskDispatcher; otherwise it runs on the
        // calling thread, the one that called build.
        if (AppUtils.isMainThread()) {
            TaskDispatcher.post {
                CloudLog.log("CloudConfigCtrl", " running Main Thread")
                initialize()
            }
        } else {
            CloudLog.log("CloudConfigCtrl", "running IO Thread")
            initialize()
        }
    }

    private fun initialize() {
        // Order matters: SpHelper and the interval params come first, then the area host (which
        // may add data sources), the receiver, the refresher and the retry policy, and only then
        // loadConfigs, which reads dataSources.
        SpHelper.init(context, matchConditions.region)
        delayManager.loadIntervalParams(delayEnabled, intervalParameterKey, lastCheckUpdateTimeKey)
        getService(AreaHost::class.java)?.initialize(this)
        if (networkChangeUpdate) {
            val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            val receiver = ConnectivityReceiver(this, configStore)
            networkReceiver = receiver
            // The overload with flags exists from API 33 and marks the receiver exported here.
            // Both branches require the broadcast sender to hold CHANGE_NETWORK_STATE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, intentFilter, "android.permission.CHANGE_NETWORK_STATE", null,
                    Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(receiver, intentFilter, "android.permission.CHANGE_NETWORK_STATE", null)
            }
        }
        ConfigRefresher.init(context, "")
        getService(RetryPolicy::class.java)?.attach(this, context, matchConditions.deviceId)

        // Module ids of the default config classes, the first element of configInfo.
        val configIds = defaultConfigs.map { configInfo(it).first }
        // Called once the local configs are loaded; then decides whether to ask the network.
        dataSourceManager.loadConfigs(context, dataSources, configIds) onLoaded@{ _: List<ConfigInfo>, stateListener: () -> Unit ->
            if (!fireUntilFetched) {
                // Without fireUntilFetched the instance counts as initialized once local data has
                // loaded; with it, the flag waits for the branches below.
                initialized.set(true)
            }
            stateListener.invoke()
            if (isNetworkAvailable()) {
                // Local data plus a stored product version skips the first request; returning here
                // also skips failPendingRequests.
                if (skipInitRequest && configStore.productVersion() != 0) {
                    logger.debug("InitCheckUpdate", "本地存在配置并且已有网关，初始化不进行请求更新")
                    return@onLoaded
                }
                logger.debug("InitCheckUpdate", "")
                val succ = forceUpdate(false)
                // Set after the request whatever its result, so fireUntilFetched holds the flag
                // back only until this first attempt returns.
                initialized.compareAndSet(false, true)
                logDebug("on ConfigInstance initialized , net checkUpdating ${if (succ) "success" else "failed"}, and " +
                        "fireUntilFetched[$fireUntilFetched]\n")
                // On success, pending requests are left to the update; after a failed request or
                // with no network, failPendingRequests runs.
                if (succ) {
                    return@onLoaded
                }
            } else {
                initialized.compareAndSet(false, true)
            }
            dataSourceManager.failPendingRequests()
        }
    }

    /**
     * Runs the delayed update requests scheduled by [forceUpdate].
     */
    class DelayHandlerCallback(private val configCtrl: CloudConfigCtrl) : Handler.Callback {

        /**
         * Runs on the delay HandlerThread. Message 1 is the only kind forceUpdate posts, and its
         * obj is the keyList. Returning true tells the Handler that the message is handled.
         */
        override fun handleMessage(msg: Message): Boolean {
            if (msg.what == 1) {
                @Suppress("UNCHECKED_CAST")
                configCtrl.requestUpdate(msg.obj as List<String>)
            }
            return true
        }
    }

    /**
     * Collects settings with defaults (release env, error-level logs, CN region, default HTTP
     * client and network callback) and either builds a controller or returns a cached one from
     * build.
     */
    class Builder {
        private var apiEnv: CloudEnv = CloudEnv.RELEASE
        private var logLevel: LogLevel = LogLevel.LEVEL_ERROR
        private var logBuilder: Logger.Builder? = null
        private var areaHost: AreaHost? = null
        private var region: Region = Region.CN
        private var productId: String = ""
        private var appId: String = ""
        private var localConfigs: Array<String>? = null
        /**
         * Asset sources from setLocalConfigs are added to this list at build time, and the same
         * list goes to the controller.
         */
        private var dataSources: MutableList<DataSource> = CopyOnWriteArrayList()
        private var defaultConfigs: Array<out Class<*>>? = null
        private var exceptionHandler: ExceptionHandler? = null
        private var statisticHandler: StatisticHandler? = null
        private var statisticRatio: Int = 100
        private var serviceFilter: ServiceFilter = ServiceFilter.defaultFilter()
        private var dataProviderFactory: DataProviderFactory<*> = DataProvider.defaultFactory()
        private var entityConverterFactory: ConverterFactory = EntityConverterImpl.getEntityFactory()
        /**
         * Starts with RequestCallAdapter only; RegionSource can insert its adapter ahead of it
         * after build.
         */
        private var entityAdaptFactories: MutableList<CallAdapterFactory> = CopyOnWriteArrayList<CallAdapterFactory>().apply {
            add(RequestCallAdapter.factory)
        }
        private var params: ConfigParamsBuilder = ConfigParamsBuilder()
        private var httpClient: HttpClient = HttpClient.defaultClient()
        private var networkCallback: NetworkCallback = NetworkCallback.defaultCallback()
        private var fireUntilFetched: Boolean = false
        private var retryPolicy: RetryPolicy? = null
        private var networkChangeUpdate: Boolean = false
        private var customClientId: String = ""
        private var skipInitRequest: Boolean = false
        private var delayEnabled: Boolean = false

        /**
         * Set the log level.
         */
        fun setLogLevel(logLevel: LogLevel): Builder {
            this.logLevel = logLevel
            return this
        }

        fun setHttpClient(client: HttpClient): Builder {
            httpClient = client
            return this
        }

        fun setNetworkCallback(networkCallback: NetworkCallback): Builder {
            this.networkCallback = networkCallback
            return this
        }

        fun setAreaHost(areaHost: AreaHost): Builder {
            this.areaHost = areaHost
            return this
        }

        /**
         * @param serviceFilter filter for the given classes, or null to keep the current one
         * @param clazz the config service classes
         */
        fun setDefaultConfigs(serviceFilter: ServiceFilter?, vararg clazz: Class<*>): Builder {
            // The vararg array is kept as given; a null filter leaves the earlier filter in place.
            defaultConfigs = clazz
            if (serviceFilter != null) {
                this.serviceFilter = serviceFilter
            }
            return this
        }

        fun setExceptionHandler(exceptionHandler: ExceptionHandler): Builder {
            this.exceptionHandler = exceptionHandler
            return this
        }

        /**
         * @param ratio sample ratio, kept between 1 and 100
         */
        @JvmOverloads
        fun setStatisticHandler(statisticHandler: StatisticHandler, ratio: Int = 100): Builder {
            this.statisticHandler = statisticHandler
            // Clamped into 1..100: 0 becomes 1 and 150 becomes 100.
            statisticRatio = Math.min(Math.max(1, ratio), 100)
            return this
        }

        fun setParams(params: ConfigParamsBuilder): Builder {
            this.params = params
            return this
        }

        /**
         * Set the cloud-config environment. A debug environment also turns on verbose logs.
         *
         * @param env [CloudEnv] value
         * @see setLogLevel
         */
        fun setApiEnv(env: CloudEnv): Builder {
            apiEnv = env
            if (env.isTestEnv) {
                setLogLevel(LogLevel.LEVEL_VERBOSE)
            }
            return this
        }

        /** Names the assets that hold the instance's local config streams. */
        fun setLocalConfigs(vararg localConfigs: String): Builder {
            // Copies the vararg into a new array.
            this.localConfigs = arrayOf(*localConfigs)
            return this
        }

        fun setProductId(productId: String): Builder {
            this.productId = productId
            return this
        }

        /**
         * Returns the cached instance of this product if there is one, else builds and starts a new one.
         */
        @Synchronized
        fun build(context: Context): CloudConfigCtrl {
            // A blank product id is rejected before any lookup.
            if (productId.isBlank()) throw IllegalArgumentException("ensure you have set correct product id before use configs!")

            // params derive the cache key from the product id.
            val buildKey = params.buildKey(productId)
            // A live cached instance is returned after checkCachedInstance. Apart from the log
            // builder, service filter and default configs, the new builder settings are only
            // compared and warned about, not applied.
            if (ccMap[buildKey] != null && ccMap[buildKey]!!.get() != null) {
                return ccMap[buildKey]!!.get()!!.apply {
                    checkCachedInstance(this)
                }
            }

            // Without an explicit area host, a test env gets a fixed host built from its
            // checkUpdate URL; any other env uses the region's host.
            if (areaHost == null) {
                areaHost = if (apiEnv.isTestEnv) {
                    FixedAreaHost(apiEnv.checkUpdateUrl)
                } else {
                    region.areaHost()
                }
            }

            // Each named asset becomes an AssetDataSource in dataSources.
            localConfigs?.let { source ->
                dataSources.addAll(source.map { configSource -> AssetDataSource(configSource, context) })
            }

            // The logger also becomes CloudLog's global logger, so the latest build decides where
            // CloudLog writes.
            val logger = Logger(logLevel, "NearX.CloudConfig($productId)")
            logBuilder?.let { logger.setBuilder(it) }
            CloudLog.setLogger(logger)

            // The application context is preferred, with the given context as fallback.
            // defaultConfigs is copied into a new list, while dataSources and entityAdaptFactories
            // are passed as the builder's own lists.
            val instance = CloudConfigCtrl(
                AppUtils.getApplicationContext(context) ?: context,
                apiEnv, logger, statisticRatio,
                dataProviderFactory, entityConverterFactory, entityAdaptFactories, dataSources,
                defaultConfigs?.toMutableList() ?: CopyOnWriteArrayList(),
                productId, appId, buildMatchConditions(params, context),
                fireUntilFetched, networkChangeUpdate, customClientId, skipInitRequest, delayEnabled)

            // Services are registered before start, so initialize finds the area host, retry
            // policy and network callback. The statistics handler defaults to
            // StatisticHandlerImpl.
            instance.registerService(StatisticHandler::class.java, statisticHandler
                ?: StatisticHandlerImpl(context.applicationContext, logger))
            exceptionHandler?.let { instance.registerService(ExceptionHandler::class.java, it) }
            instance.registerService(HttpClient::class.java, httpClient)
            instance.registerService(AreaHost::class.java, areaHost!!)
            instance.registerService(RetryPolicy::class.java, retryPolicy ?: DefaultRetryPolicy())
            instance.registerService(NetworkCallback::class.java, networkCallback)

            // A service filter is registered only when default config classes exist.
            val configs = defaultConfigs
            if (!configs.isNullOrEmpty()) {
                instance.registerServiceFilter(serviceFilter, *configs)
            }
            // start may hand initialize to another thread, so the instance can still be loading
            // when it is returned and cached.
            instance.start()

            ccMap[buildKey] = WeakReference(instance)
            return instance
        }

        private fun buildMatchConditions(params: ConfigParamsBuilder, context: Context): MatchConditions {
            val deviceInfo = DeviceInfo(context)
            // A custom client id wins; otherwise the device's id is used, or empty when that is
            // null.
            val clientId = if (customClientId.isNotEmpty()) customClientId else DeviceUtils.getClientId(context) ?: ""
            val model = deviceInfo.model
            val osVersion = deviceInfo.osVersion
            val romVersion = deviceInfo.romVersion
            // Trimmed and upper-cased with the default locale, so " cn " becomes "CN", which
            // DynamicAreaHost compares against its CN entry.
            val region = params.region.trim().uppercase(Locale.getDefault())
            val channel = params.channel
            val buildNumber = params.buildNumber
            // Only the last four decimal digits are kept: 1234567 becomes 4567.
            val versionCode = params.versionCode % 10000
            val customParams = params.customParams.toMap()
            return MatchConditions(
                deviceId = clientId,
                region = region,
                model = model,
                osVersion = osVersion,
                buildNumber = buildNumber,
                channel = channel,
                romVersion = romVersion,
                versionCode = versionCode,
                customParams = customParams
            )
        }

        /**
         * Warns about every setting that differs from the cached instance, then reapplies the config classes.
         */
        private fun checkCachedInstance(instance: CloudConfigCtrl) {
            // Envs are compared by enum ordinal.
            if (apiEnv.ordinal != instance.apiEnv.ordinal) {
                instance.printWarning("you have set different apiEnv with same cloudInstance[$productId], current env is ${instance.apiEnv}")
            }
            if (httpClient != instance.getService(HttpClient::class.java)) {
                instance.printWarning("you have reset httpClient with cloudInstance[$productId]")
            }
            // The exception handler, statistics handler and retry policy are compared only when
            // set on this builder; httpClient and networkCallback always are, since they have
            // defaults.
            exceptionHandler?.let { handler ->
                if (handler != instance.getService(ExceptionHandler::class.java)) {
                    instance.printWarning("you have reset ExceptionHandler with cloudInstance[$productId]")
                }
            }
            statisticHandler?.let {
                if (it != instance.getService(StatisticHandler::class.java)) {
                    instance.printWarning("you have reset StatisticHandler with cloudInstance[$productId]")
                }
            }
            retryPolicy?.let {
                if (it != instance.getService(RetryPolicy::class.java)) {
                    instance.printWarning("you have reset IRetryPolicy with cloudInstance[$productId]")
                }
            }
            if (networkCallback != instance.getService(NetworkCallback::class.java)) {
                instance.printWarning("you have reset INetworkCallback with cloudInstance[$productId]")
            }

            if (dataProviderFactory != instance.dataProviderFactory) {
                instance.printWarning("you have set different dataProviderFactory with same cloudInstance[$productId]..")
            }
            if (entityConverterFactory != instance.entityConverterFactory) {
                instance.printWarning("you have set different entityConverterFactory with same cloudInstance[$productId]..")
            }
            // List equality compares contents in order, and the cached list may already hold
            // adapters added after build, such as the one RegionSource inserts.
            if (entityAdaptFactories != instance.entityAdaptFactories) {
                instance.printWarning("you have set different entityAdaptFactories with same cloudInstance[$productId]..")
            }

            // The log builder is applied to the cached logger.
            logBuilder?.let {
                instance.logger.setBuilder(it)
            }
            // A custom filter is registered again for the builder's default config classes.
            if (serviceFilter != ServiceFilter.defaultFilter()) {
                defaultConfigs?.let { source ->
                    if (source.isNotEmpty()) {
                        instance.registerServiceFilter(serviceFilter, *source)
                    }
                }
            }
            // May send an update request on the cached instance; see registerDefaultConfigs.
            instance.registerDefaultConfigs(defaultConfigs)
            instance.logger.info(TAG, "use cached cloudConfig Instance...")
        }
    }
}

/**
 * Lazy initializer for ccMap; each invoke returns a new, empty map.
 */
internal object InstanceCacheFactory : () -> ConcurrentHashMap<ConfigKey, WeakReference<CloudConfigCtrl>> {
    override fun invoke(): ConcurrentHashMap<ConfigKey, WeakReference<CloudConfigCtrl>> = createCache()

    fun createCache(): ConcurrentHashMap<ConfigKey, WeakReference<CloudConfigCtrl>> {
        return ConcurrentHashMap()
    }
}

/**
 * newProvider sets this as a trace's state callback; it pushes the trace's id, type and path to
 * the provider.
 */
private class StateChangeHandler(private val provider: DataProvider<*>,
                                 private val configBean: ConfigBean,
                                 private val cloudConfig: CloudConfigCtrl,
                                 private val index: Int,
                                 private val tag: String) : ((Int) -> Unit) {
    override fun invoke(state: Int) {
        // Hands the config's place to the provider only when its data can be read: cached or
        // freshly updated.
        if (state == ConfigUtils.STATE_CACHED || state == ConfigUtils.STATE_UPDATED) {
            provider.updateConfig(configBean.configId, configBean.type, configBean.path)
        }
    }
}

/**
 * Reads the whole named asset into memory on each load; an IOException from opening or reading
 * reaches the caller.
 */
internal class AssetDataSource(private val fileName: String, private val context: Context) : DataSource {
    @Throws(IOException::class)
    override fun load(): ByteArray {
        val ins = context.applicationContext.assets.open(fileName)
        val array = ins.readBytes()
        ins.close()
        return array
    }
}
