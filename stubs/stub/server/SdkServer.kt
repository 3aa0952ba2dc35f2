// Stand-in for the SDK's server (the sign-in and account service, with the init config, the
// event collection and the customer-service dot) and for Google's browser sign-in page
// ("gg_web"). It keeps its accounts in memory; tests and the example start it and point
// SdkSettings.serverUrl at url().
package stub.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.Deflater
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * A small HTTP server on 127.0.0.1. POSTs take JSON and answer {"ret":1|0,"msg":...,"content":{...}};
 * secretKey (the app secret, 16 chars) encrypts the "toyo" config.
 */
class SdkServer(private val secretKey: String) {
    class User(val id: String) {
        val token = UUID.randomUUID().toString()
        val regTime = System.currentTimeMillis()
        /** account type -> the platform's user id */
        val linked = mutableMapOf<String, String>()
        var transferId: String? = null
        var transferPwd: String? = null
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val users = mutableMapOf<String, User>()
    private val codes = mutableMapOf<String, String>()
    private var next = 10001

    /** The init answer's login_mode (1 to 3: logins through this server). */
    var loginMode = 1

    /** The init answer's config; a test may change it before init. */
    val config = JSONObject()
        .put("user_url", url("/user")).put("privacy_url", url("/privacy")).put("bind_types", "fb,huawei,gg")
        .put("login_cancel", "1").put("login_closeable", "1").put("account_switch", "1")
        .put("game_spirit_dot", url("/sdk/dot?x=1")).put("toyo", encrypt(url("/toyo.png")))

    /** Every POST as (path, body), in order. */
    val posts: MutableList<Pair<String, JSONObject>> = Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/") { handle(it) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun url(path: String = "") = "http://127.0.0.1:${server.address.port}$path"

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when (path) {
            "/toyo.png" -> return send(exchange, 200, png(), "image/png")
            "/sdk/dot" -> return send(exchange, 200, JSONObject().put("ret", if (query["to"] in users) 1 else 0).toString().toByteArray())
            "/oauth/gg_web" -> {
                // The Google stand-in signs a new Google user in and redirects back with a code for it.
                val code = UUID.randomUUID().toString()
                // Answers at once with the redirect and shows no page, whereas Google's sign-in
                // page first waits for the user to pick or enter an account. Every visit also
                // makes a different Google user, whereas Google gives the same user id each time
                // the same account signs in.
                codes[code] = "gg${next++}"
                exchange.responseHeaders.add("Location", query["redirect"] + "?code=" + code)
                return send(exchange, 302, ByteArray(0))
            }
        }
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString().ifEmpty { "{}" })
        posts.add(path to body)
        val session = users[body.optString("uid")]?.takeIf { it.token == body.optString("token") }
        val type = body.optString("type")
        val answer: Any? = when (path) {
            "/sdk/init" -> JSONObject().put("did", UUID.randomUUID().toString()).put("login_mode", loginMode).put("config", config)
            "/flowsdk/report", "/flowsdk/event", "/flowsdk/track" -> JSONObject()
            "/sdk/charge/recovery" -> session?.let { JSONObject() }
            "/sdk/login/guest" -> userJson(newUser())
            "/sdk/login/token" -> session?.let(::userJson) ?: "token invalid"
            "/sdk/login/third" -> userJson(
                users.values.find { it.linked[type] == body.getString("user_id") }
                    ?: newUser().also { it.linked[type] = body.getString("user_id") },
            )
            "/oauth/gg_web/token" -> codes.remove(body.optString("code"))
                ?.let { JSONObject().put("user_id", it).put("token", UUID.randomUUID().toString()) } ?: "code invalid"
            "/sdk/transfer/login" -> users.values.find {
                it.transferId == body.optString("transfer_id") && it.transferPwd == body.optString("password")
            }?.let(::userJson) ?: "transfer id or password is wrong"
            "/sdk/user/link" -> if (type != "fb" && type != "gg") "$type cannot be linked" else session?.let {
                it.linked[type] = body.getString("user_id")
                userJson(it)
            }
            "/sdk/user/unlink" -> session?.let {
                it.linked.remove(type)
                userJson(it)
            }
            "/sdk/user/delete" -> session?.let { users.remove(it.id); JSONObject() }
            "/sdk/user/info" -> session?.let {
                JSONObject().put("data", body.optString("time") + "|1")
                    .put("fb_email", it.linked["fb"]?.let { id -> "$id@fb.example" })
                    .put("gg_email", it.linked["gg"]?.let { id -> "$id@gg.example" })
            }
            "/sdk/transfer/get" -> session?.let {
                it.transferId = it.transferId ?: "T${it.id}"
                if (it.transferPwd == null || body.optBoolean("reset")) it.transferPwd = UUID.randomUUID().toString().take(8)
                JSONObject().put("id", it.transferId).put("pwd", it.transferPwd)
            }
            else -> return send(exchange, 404, ByteArray(0))
        }
        val json = if (answer is JSONObject) {
            JSONObject().put("ret", 1).put("msg", "ok").put("content", answer)
        } else {
            JSONObject().put("ret", 0).put("msg", answer ?: "not logged in")
        }
        send(exchange, 200, json.toString().toByteArray())
    }

    private fun newUser() = User((next++).toString()).also { users[it.id] = it }

    private fun userJson(user: User) = JSONObject().put("uid", user.id).put("token", user.token)
        .put("nickname", "user${user.id}").put("reg_time", user.regTime).put("linked", JSONArray(user.linked.keys))

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String = "application/json") {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * Base64 of AES/ECB/PKCS5Padding with the secret's UTF-8 bytes, as the SDK's CryptoUtil reads it.
     */
    private fun encrypt(text: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(secretKey.toByteArray(), "AES"))
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray()))
    }

    /**
     * A 1x1 red PNG.
     */
    private fun png(): ByteArray {
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun chunk(name: String, body: ByteArray) {
            val crc = CRC32().apply { update(name.toByteArray()); update(body) }
            data.writeInt(body.size)
            data.writeBytes(name)
            data.write(body)
            data.writeInt(crc.value.toInt())
        }
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", ByteBuffer.allocate(13).putInt(1).putInt(1).put(byteArrayOf(8, 2, 0, 0, 0)).array())
        val deflater = Deflater().apply { setInput(byteArrayOf(0, -1, 0, 0)); finish() }
        val pixels = ByteArray(64)
        chunk("IDAT", pixels.copyOf(deflater.deflate(pixels)))
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
