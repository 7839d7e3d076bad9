/*
 * Feeds signed config streams to ConfigStreamLoader and hands its result to the file and database
 * stores. Each test instance generates its own EC key pair: streams are signed with the private
 * key, and the loader checks them against the hex-encoded public key. A stream whose signature
 * does not match yields data that is neither compressed nor described. Loaded data then goes
 * through FileConfigStore or DatabaseConfigStore, which unpack the gzip payload into the config
 * directory and record their progress and errors in a ConfigRequest. The per-id ConfigBean traces
 * sit in a shared map, so a test can see what a later load wrote into them.
 */
package com.heytap.nearx.cloudconfig.delay.store

import android.database.sqlite.SQLiteDatabase
import com.heytap.nearx.cloudconfig.adapter.EntityDBProvider
import com.heytap.nearx.cloudconfig.bean.ConfigBean
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.delay.DirConfig
import com.heytap.nearx.cloudconfig.trace.ConfigRequest
import configserver.CloudConfigServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class ConfigStreamLoaderTest {

    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    @OptIn(ExperimentalStdlibApi::class)
    private val publicKey = keys.public.encoded.toHexString()

    private val dirConfig = DirConfig(RuntimeEnvironment.getApplication(), "test")
    /**
     * Keyed by config id. The loader's callback creates a ConfigBean once per id and reuses it
     * afterwards, so the trace outlives each single load.
     */
    private val traces = HashMap<String, ConfigBean>()

    /**
     * The GZIP stream is closed by use before toByteArray, so its trailer is part of the bytes.
     */
    private fun gzip(data: ByteArray) = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(data) } }.toByteArray()

    /** A config stream as the server stand-in sends it; [signed] is what the signature covers. */
    private fun stream(configId: String, version: Int, type: Int, payload: ByteArray, signed: ByteArray = payload) =
        ByteArrayInputStream(CloudConfigServer.signedStream(keys, configId, version, type, payload, signed))

    /**
     * When [signed] differs from [payload], the stream's signature does not cover what it carries.
     */
    private fun load(configId: String, version: Int, type: Int, payload: ByteArray, signed: ByteArray = payload) =
        ConfigStreamLoader(dirConfig, stream(configId, version, type, payload, signed), publicKey) {
            traces.getOrPut(it) { ConfigBean(dirConfig, it) }
        }.getData()

    @Test
    fun fileStreamIsUnpackedIntoConfigDirAndVersionRecorded() {
        // Type 2 is stored as a file here; type 1 goes to the database store in the next test.
        // ConfigInfo holds id, type and version, in that order.
        val data = load("hosts", 3, 2, gzip("host=a.example".toByteArray()))
        assertTrue(data.isCompressed)
        assertEquals(ConfigInfo("hosts", 2, 3), data.configInfo)

        val request = ConfigRequest()
        val path = FileConfigStore(dirConfig, data, request).loadConfig()
        assertEquals("host=a.example", File(path).readText())
        // A stored file leaves the request at step 4, with the unpacked path.
        assertEquals(4, request.step)
        assertEquals(path, request.path)
        // The downloaded compressed file is removed once it has been unpacked.
        assertFalse(File(data.compressedPath).exists())
        assertEquals(3, dirConfig.findVersion("hosts"))

        // The same version again is already current; an older one points the trace at the stored data.
        assertFalse(load("hosts", 3, 2, gzip("x".toByteArray())).isCompressed)
        assertFalse(load("hosts", 2, 2, gzip("x".toByteArray())).isCompressed)
        // After the older load, the trace holds version 3's path and version rather than version
        // 2's.
        assertEquals(path, traces["hosts"]!!.path)
        assertEquals(3, traces["hosts"]!!.version)
    }

    @Test
    fun databaseStreamIsStoredAndItsRowsQueried() {
        val seed = File.createTempFile("seed", ".db")
        // A seed database whose CoreEntity rows hold a country in data1 and a host in data2; its
        // gzipped bytes are the payload.
        SQLiteDatabase.openOrCreateDatabase(seed, null).use { db ->
            db.execSQL("CREATE TABLE CoreEntity (_id INTEGER PRIMARY KEY AUTOINCREMENT, data1 TEXT, data2 TEXT)")
            listOf("CN" to "cn.example", "IN" to "in.example", "CN" to "cn2.example").forEach { (country, host) ->
                db.execSQL("INSERT INTO CoreEntity (data1, data2) VALUES (?, ?)", arrayOf(country, host))
            }
        }
        val data = load("hosts_db", 5, 1, gzip(seed.readBytes()))
        val request = ConfigRequest()
        val (stored, path) = DatabaseConfigStore(dirConfig, data, request).loadConfig()
        assertTrue(stored)
        assertEquals(4, request.step)

        // As the state manager records a stored config on step 4.
        val trace = traces["hosts_db"]!!.apply { this.path = path; state = 101 }
        val provider = EntityDBProvider(RuntimeEnvironment.getApplication(), trace)
        // An exact match on data1 returns both CN rows in insert order; a like match on data2
        // finds the single host containing "n2"; empty params return all three rows.
        assertEquals(listOf("cn.example", "cn2.example"), provider.queryEntities(QueryParams(queryMap = mapOf("data1" to "CN"))).map { it.data2 })
        assertEquals(listOf("cn2.example"), provider.queryEntities(QueryParams(likeMap = mapOf("data2" to "n2"))).map { it.data2 })
        assertEquals(3, provider.queryEntities(QueryParams()).size)

        // Once the trace is in another state, the provider returns no rows at all.
        trace.state = -8
        assertEquals(emptyList<CoreEntity>(), provider.queryEntities(QueryParams()))
    }

    @Test
    fun badSignatureIsRejectedAndNothingStored() {
        val payload = gzip("host=a.example".toByteArray())
        // The signature covers a different payload, so nothing is kept: no config info, no
        // recorded version (-1) and no temp file.
        val data = load("signed", 1, 2, payload, signed = gzip("host=b.example".toByteArray()))
        assertFalse(data.isCompressed)
        assertEquals(null, data.configInfo)
        assertEquals(-1, dirConfig.findVersion("signed"))
        assertFalse(File(dirConfig.configPath("signed", 1, suffix = "temp_config")).exists())

        // A stream signed with another key, and a key that is no key at all.
        @OptIn(ExperimentalStdlibApi::class)
        val otherKey = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair().public.encoded.toHexString()
        for (key in listOf(otherKey, "00ff")) {
            // With either key, the loader returns data that is not compressed.
            assertFalse(ConfigStreamLoader(dirConfig, stream("signed", 1, 2, payload), key) { ConfigBean(dirConfig, it) }.getData().isCompressed)
        }
    }

    @Test
    fun payloadThatIsNotGzipIsReportedNotStored() {
        // The signature matches, so the loader accepts a payload that is not gzip; the failure
        // only shows when it is unpacked.
        val data = load("broken", 1, 1, "plain bytes".toByteArray())
        val request = ConfigRequest()
        val store = DatabaseConfigStore(dirConfig, data, request)
        val (stored, _) = store.loadConfig()
        assertFalse(stored)
        // The failed unpack is kept on the request as an IOException.
        assertTrue(request.error is IOException)
        // Loaded again, the store unpacks again: the part-written file is not taken as stored, the download stays.
        assertFalse(store.loadConfig().first)
        assertTrue(File(data.compressedPath).exists())

        // The file store does not report the part-written file stored either.
        val fileRequest = ConfigRequest()
        FileConfigStore(dirConfig, load("broken_file", 1, 2, "plain bytes".toByteArray()), fileRequest).loadConfig()
        // The file store stops at step 2, short of the step 4 a stored file reaches.
        assertEquals(2, fileRequest.step)
    }
}
