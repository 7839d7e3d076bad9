/*
 * Parses GSLB command headers from responses and applies them per host, keeping the last applied
 * command versions in shared preferences. buildHeaders sends the stored host and global versions
 * back, plus a local-DNS flag when set. handleHeader resolves the URL host and queues one job per
 * host on the IO executor, with pendingHosts keeping a second header for that host from running
 * meanwhile. applyHostCommands turns semicolon-separated segments into CommandInfo, sorts them by
 * version, filters them through a CommandHistory, then runs the persistent (global) commands
 * before the host commands.
 */
package app.httpdns.command

import android.content.SharedPreferences
import common.log.core.Logger
import app.dns.common.model.DnsType
import net.httpdns.core.util.TimeProvider
import app.dns.common.util.toIntOrZero
import httpdns.dao.DnsContext
import httpdns.dao.HttpDnsManager
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService

class GslbCommandHandler(
    private val httpDnsCore: HttpDnsManager,
) {
    private val deviceResource: DnsContext
    private val logger: Logger
    private val executor: ExecutorService
    /**
     * A key present here means a job for that host is queued or running; the value is the header
     * being applied.
     */
    private val pendingHosts = ConcurrentHashMap<String/*host*/, String/*last cmd*/>()
    private val prefs: SharedPreferences
    /**
     * Makes executeGlobalCommand's enabled check and version write run as one step across
     * concurrent host jobs.
     */
    private val lock = Object()

    companion object {
        private const val TAG = "Glsb Command Handler"
        val GLOBAL_VERSION_KEY = "gslb_cmd_ver_global"
        // Host versions are stored under this prefix plus the host name, e.g.
        // gslb_cmd_ver_host_api.test.
        val HOST_VERSION_PREFIX = "gslb_cmd_ver_host_"
        private val GLOBAL_EXEC_TIME_KEY = "gslb_cmd_ver_global_exec_time"
        // Codes as they appear in the first field of each header segment.
        internal const val CMD_RESET_DN_UNIT_SET_1 = 1
        internal const val CMD_FORCE_LOCAL_DNS_2 = 2
        internal const val CMD_RESET_IP_LIST_3 = 3
        internal const val CMD_DIRECT_DN_UNIT_SET_4 = 4
        internal const val CMD_RESET_DN_LIST_5 = 5
        internal const val CMD_RESUME_HTTP_DNS_6 = 6


        private fun describeCommand(cmdCode: Int): String {
            return when (cmdCode) {
                CMD_RESET_DN_UNIT_SET_1 -> "CMD_RESET_DN_UNIT_SET_1"
                CMD_FORCE_LOCAL_DNS_2 -> "CMD_FORCE_LOCAL_DNS_2"
                CMD_RESET_IP_LIST_3 -> "CMD_RESET_IP_LIST_3"
                CMD_DIRECT_DN_UNIT_SET_4 -> "CMD_DIRECT_DN_UNIT_SET_4"
                CMD_RESET_DN_LIST_5 -> "CMD_RESET_DN_LIST_5"
                CMD_RESUME_HTTP_DNS_6 -> "CMD_RESUME_HTTP_DNS_6"
                else -> cmdCode.toString()
            }
        }
    }

    init {
        deviceResource = httpDnsCore.dnsContext
        logger = deviceResource.logger()
        executor = deviceResource.ioExecutor()
        prefs = deviceResource.spConfig()
    }

    /**
     * Both versions read as 0 when nothing has been stored yet.
     */
    fun getGlobalVersion(): Long {
        return prefs.getLong(GLOBAL_VERSION_KEY, 0)
    }

    fun getHostVersion(host: String): Long {
        return prefs.getLong(HOST_VERSION_PREFIX + host, 0)
    }

    /**
     * The TAP-GSLB value is hostVersion,globalVersion, e.g. "7,3"; LOCAL-DNS: 1 is added only
     * while the host's force-local-DNS flag is set.
     */
    fun buildHeaders(host: String): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        headers["TAP-GSLB"] = ""
        headers["TAP-GSLB"] = "${getHostVersion(host)},${getGlobalVersion()}"
        if (prefs.getBoolean("gslb_force_local_dns_$host", false)) {
            headers["LOCAL-DNS"] = "1"
        }
        return headers
    }

    fun saveGlobalVersion(prefs: SharedPreferences, ver: Long) {
        prefs.edit().putLong(GLOBAL_VERSION_KEY, ver).apply()
    }

    fun saveHostVersion(prefs: SharedPreferences, host: String, ver: Long) {
        prefs.edit().putLong(HOST_VERSION_PREFIX + host, ver).apply()
    }

    fun handleHeader(url: String?, headerValue: String) {
        if (url.isNullOrEmpty()) return
        val url = url?.let {
            when {
                (it.startsWith("https://") || it.startsWith("http://")) -> {
                    URL(it)
                }

                else -> {
                    URL("https://$it")
                }
            }
        }
        val host = url?.host ?: ""
        // split always returns at least one element, so an empty header gives [""], whose segment
        // is later dropped during parsing.
        val commands = headerValue.split(";")
        if (commands.isEmpty() || host.isEmpty()) {
            logger.debug(TAG, "gslb headerValue or host is null or empty ")
            return
        }
        // Avoids queueing a job for a busy host; the putIfAbsent inside the job is what settles
        // races between callers.
        if (pendingHosts.containsKey(host)) {
            val cmdValue = pendingHosts[host]
            logger.debug(
                TAG,
                "$host gslb cmd:$cmdValue is running"
            )
            return
        }
        executor.execute {
            // putIfAbsent returns the previous value, and the job proceeds only when that is null
            // or empty; finally frees the host even if a command throws.
            if (pendingHosts.putIfAbsent(host, headerValue).isNullOrEmpty()) {
                try {
                    applyHostCommands(url, commands)
                } finally {
                    pendingHosts.remove(host)
                }
            }
        }
    }

    /**
     * Only CMD_RESET_DN_LIST_5 has an effect, and only while the DNS unit is enabled: it records
     * cmd.version as the new global version.
     */
    private fun executeGlobalCommand(host: String, cmd: CommandInfo) {
        logger.debug(TAG, "execute Global Command:${describeCommand(cmd.cmd)} info:$cmd")
        synchronized(lock) {
            if (cmd.cmd != CMD_RESET_DN_LIST_5) {
                return
            }
            if (!httpDnsCore.isDnsUnitEnabled(true, true)) {
                return
            }
            //save global version
            saveGlobalVersion(prefs, cmd.version)
        }
    }

    /**
     * Parses each command in the form cmd,version,{args} and applies them in version order.
     */
    private fun applyHostCommands(url: URL?, commands: List<String>) {
        val host = url?.host ?: ""
        // The force-local-DNS flag is read once here and passed inverted to CommandHistory along
        // with both stored versions.
        val hasForceLocalDns = prefs.getBoolean("gslb_force_local_dns_$host", false)
        logger.debug(TAG, "origin commands is $commands")
        logger.debug(
            TAG,
            "forceLocalDns status: $hasForceLocalDns, hostVersion:${getHostVersion(host)}, global version:${getGlobalVersion()}"
        )
        val history =
            CommandHistory(getHostVersion(host), getGlobalVersion(), host, !hasForceLocalDns)

        commands.map { c: String ->
            /**
             * c0,c1,c2...
             */
            return@map c.split(",")
        }.map { c: List<String> ->
            val i = c.indexOfLast { it.isNotEmpty() }
            // Keeps fields up to the last non-empty one; an all-empty segment becomes an empty
            // list and is dropped.
            val param =
                if (c.isEmpty() || i < 0) {
                    listOf<String>()
                } else {
                    c.subList(
                        0,
                        i + 1
                    )
                }
            /**
             * cmd,version,{args}
             */
            return@map if (param.size < 2) {
                // Segments with fewer than two fields, or whose cmd or version is not a number, are
                // dropped.
                null
            } else {
                val cmd = param[0].toIntOrNull() ?: return@map null
                val ver = param[1].toLongOrNull() ?: return@map null
                val args: MutableList<String> = param.toMutableList()
                args.removeAt(0) //cmd
                args.removeAt(0) //version
                CommandInfo(
                    cmd, ver, args
                )
            }

        }.filterNotNull().sortedWith(VersionComparator()).forEach { cmd: CommandInfo ->
            history.addCommand(cmd)
        }

        // Global commands run before host commands, each in the order CommandHistory returns them.
        val globalCmd = history.getPersistentCommands()
        logger.debug(TAG, "available global commands is $globalCmd")
        globalCmd.forEach { cmd ->
            executeGlobalCommand(host, cmd)
        }

        val hostCmd = history.getCommands()
        logger.debug(TAG, "available host commands is $hostCmd")
        hostCmd.forEach { cmd ->
            executeHostCommand(host, cmd)
        }
    }

    private fun executeHostCommand(host: String, cmd: CommandInfo) {
        // Hosts outside the white list get no command applied and no version saved.
        if (!httpDnsCore.isInWhiteList(host)) {
            logger.debug(TAG, "ignore host cmd by not in the white list")
            return
        }
        logger.debug(TAG, "will execute host cmd:${describeCommand(cmd.cmd)} info:${cmd}")
        // Codes with no branch here, including 5, do nothing at host level.
        when (cmd.cmd) {
            CMD_RESET_DN_UNIT_SET_1, CMD_FORCE_LOCAL_DNS_2, CMD_RESET_IP_LIST_3 -> {
                // For codes 1 and 3 the host version is saved only when the refresh reports
                // success; otherwise the stored version stays as it was.
                if (cmd.cmd == CMD_FORCE_LOCAL_DNS_2) {
                    prefs.edit().putBoolean("gslb_force_local_dns_$host", true).apply()
                } else {
                    if (cmd.cmd == CMD_RESET_IP_LIST_3) {
                        if (!httpDnsCore.forceRefreshDomain(host, true)) {
                            return
                        }
                    } else {
                        if (!httpDnsCore.refreshDomain(host, true)) {
                            return
                        }
                    }
                }
                saveHostVersion(prefs, host, cmd.version)
            }

            CMD_DIRECT_DN_UNIT_SET_4 -> {
                // Requires at least three args; args[0] goes to updateDnUnit with an expiry one
                // hour from now (60 * 60 * 1000 ms) and the plain HTTP DNS type, and the version
                // is saved only on success.
                if (cmd.args?.size.toIntOrZero() < 3) {
                    return
                }
                val result = httpDnsCore.updateDnUnit(
                    host,
                    cmd.args!![0],
                    TimeProvider.now() + 60 * 60 * 1000,
                    DnsType.TYPE_HTTP.value.toString(),
                    true
                )
                if (result) {
                    saveHostVersion(prefs, host, cmd.version)
                }
            }

            CMD_RESUME_HTTP_DNS_6 -> {
                // Clears the force-local-DNS flag, so buildHeaders stops sending LOCAL-DNS, and
                // saves the version unconditionally.
                prefs.edit().putBoolean("gslb_force_local_dns_$host", false).apply()
                saveHostVersion(prefs, host, cmd.version)
            }
        }
    }

    /**
     * Orders by version only; sortedWith is stable, so equal versions keep their header order.
     */
    class VersionComparator : Comparator<CommandInfo> {
        override fun compare(o1: CommandInfo, o2: CommandInfo): Int = compareValues(
            o1.version, o2.version
        )
    }
}
