// Stand-in for every outside host the app names (config host 203.0.113.*, sign-in service, education system, classroom service, movie site): an HTTP(S) proxy on 127.0.0.1 answering from a data file.
package standin

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.security.KeyStore
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import org.json.JSONArray
import org.json.JSONObject

object StandInServer {
    private const val PASS = "standin"
    private const val CAS = "cas.bnu.edu.cn"
    private const val ZYFW = "zyfw.bnu.edu.cn"
    private const val CLASSROOM = "kxjs.bnu.edu.cn"
    private const val MOVIE = "532movie.bnu.edu.cn"
    private val PLAIN_HTTP = setOf(CLASSROOM, MOVIE) // the other hosts answer over https only
    private const val JSON = "application/json;charset=UTF-8"
    private const val NOT_LOGGED_IN = "您尚未登录或登录已超时，请重新登录。"
    private const val TOO_FREQUENT = "您的请求过于频繁，请稍后再试。"

    private var server: ServerSocket? = null
    private var trustStore: File? = null
    private lateinit var keyManagers: Array<KeyManager>
    @Volatile private var data = JSONObject()
    @Volatile private var configDir = File("stubs/config")

    private val loginTickets = ConcurrentHashMap.newKeySet<String>()
    private val grants = ConcurrentHashMap<String, String>() // CASTGC -> username
    private val tickets = ConcurrentHashMap<String, String>() // service ticket -> username
    private val sessions = ConcurrentHashMap<String, String>() // education system's JSESSIONID -> username
    private val lastRequest = ConcurrentHashMap<String, Long>()

    /** Too-frequent threshold per session in milliseconds; 0 = off. */
    @Volatile var minIntervalMs: Long = System.getProperty("standin.minIntervalMs")?.toLong() ?: 0

    @Synchronized fun start(): Int {
        data = JSONObject(File(System.getProperty("standin.data", "stubs/data.json")).readText())
        configDir = File(System.getProperty("standin.config", "stubs/config"))
        server?.let { return it.localPort }
        if (trustStore == null) makeCertificate()
        val s = ServerSocket(System.getProperty("standin.port", "0").toInt(), 50, InetAddress.getByName("127.0.0.1"))
        server = s
        daemon {
            while (!s.isClosed) try {
                val c = s.accept()
                daemon { serve(c) }
            } catch (_: IOException) {
            }
        }
        return s.localPort
    }

    fun useAsProxy() {
        val port = start().toString()
        for (p in listOf("http", "https")) {
            System.setProperty("$p.proxyHost", "127.0.0.1")
            System.setProperty("$p.proxyPort", port)
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore!!.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASS)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    @Synchronized fun stop() {
        server?.close()
        server = null
    }

    fun dropSessions() {
        listOf(loginTickets, grants.keys, tickets.keys, sessions.keys, lastRequest.keys).forEach { it.clear() }
    }

    private fun daemon(block: () -> Unit) = Thread(block).apply { isDaemon = true }.start()

    // A key pair for the https hosts made with the JDK's keytool, and a trust store holding its certificate
    private fun makeCertificate() {
        val dir = Files.createTempDirectory("standin").toFile()
        val keys = File(dir, "server.p12")
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
            "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=$CAS",
            "-ext", "SAN=dns:$CAS,dns:$ZYFW,ip:203.0.113.1,ip:203.0.113.10", "-storetype", "PKCS12", "-keystore", keys.path, "-storepass", PASS, "-keypass", PASS)
            .redirectErrorStream(true).start()
        p.inputStream.readBytes()
        check(p.waitFor() == 0) { "keytool failed" }
        val ks = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, PASS.toCharArray()) } }
        val trust = File(dir, "trust.p12")
        KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("standin", ks.getCertificate("standin")) }
            .let { t -> trust.outputStream().use { t.store(it, PASS.toCharArray()) } }
        keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS.toCharArray()) }.keyManagers
        trustStore = trust
    }

    private class Req(val method: String, val host: String, target: String, val headers: Map<String, String>, body: String) {
        val path = target.substringBefore("?")
        val query = form(target.substringAfter("?", ""))
        val form = form(body)
        val cookies = headers["cookie"].orEmpty().split(";").map { it.trim().split("=", limit = 2) }
            .filter { it.size == 2 }.associate { it[0] to it[1] }

        fun param(name: String) = query[name] ?: form[name]
    }

    private class Res(val status: Int, val body: String, val type: String = "text/html;charset=UTF-8", val headers: List<String> = emptyList())

    private fun form(s: String) = s.split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }

    // Reads one request: absolute-form from a proxy client, origin-form inside a CONNECT tunnel
    private fun read(input: InputStream, tunnelHost: String?): Req? {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.let { Char(it) } ?: return null)
        val lines = head.trim().lines()
        val (method, target) = lines[0].split(" ")
        val headers = lines.drop(1).associate { it.substringBefore(":").trim().lowercase() to it.substringAfter(":").trim() }
        // Only a Content-Length body is read, so a chunked request body, which HTTP/1.1 servers
        // must accept, reaches the handlers as an empty form.
        val body = ByteArray(headers["content-length"]?.toInt() ?: 0).also { DataInputStream(input).readFully(it) }
        val url = target.substringAfter("://", "")
        return when {
            method == "CONNECT" -> Req(method, target.substringBefore(":"), "", headers, "")
            url.isNotEmpty() -> Req(method, url.substringBefore("/").substringBefore(":"), "/" + url.substringAfter("/", ""), headers, String(body))
            else -> Req(method, tunnelHost ?: headers["host"].orEmpty().substringBefore(":"), target, headers, String(body))
        }
    }

    private fun write(out: OutputStream, res: Res) {
        val body = res.body.toByteArray()
        val reason = mapOf(200 to "OK", 302 to "Found", 400 to "Bad Request", 404 to "Not Found", 502 to "Bad Gateway")[res.status]
        val head = listOf("HTTP/1.1 ${res.status} $reason", "Content-Type: ${res.type}", "Content-Length: ${body.size}",
            "Connection: close") + res.headers
        out.write(head.joinToString("\r\n", postfix = "\r\n\r\n").toByteArray())
        out.write(body)
        out.flush()
    }

    private fun serve(socket: Socket) {
        try {
            socket.use {
                socket.soTimeout = 30000
                val req = read(BufferedInputStream(socket.getInputStream()), null) ?: return
                // Plain requests and tunnels alike get one answer and then the socket closes,
                // where HTTP/1.1 keeps connections open by default; the Connection: close header
                // from write tells the client so.
                if (req.method != "CONNECT") return write(socket.getOutputStream(), if (req.host in PLAIN_HTTP) answer(req) else Res(400, "Bad Request: https only"))
                // The tunnel is not relayed as a proxy would relay it: TLS ends here with the one
                // certificate from makeCertificate, which names only the sign-in and education
                // hosts and two config addresses, so a client that checks names rejects any other
                // host reached this way; the port in the CONNECT target is dropped and 443
                // assumed.
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                // TLS from the first provider at hand (Conscrypt under Robolectric, where SunJSSE fails to start)
                (SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }.socketFactory.createSocket(socket, req.host, 443, true) as SSLSocket).use { tls ->
                    tls.useClientMode = false
                    val inner = read(BufferedInputStream(tls.inputStream), req.host) ?: return
                    write(tls.outputStream, answer(inner))
                }
            }
        } catch (_: IOException) {
        }
    }

    private fun answer(r: Req): Res = try {
        when {
            r.host.startsWith("203.0.113.") -> config(r)
            r.host == CAS -> cas(r)
            r.host == ZYFW -> zyfw(r)
            r.host == CLASSROOM -> classroom(r)
            r.host == MOVIE -> movie(r)
            else -> Res(502, "Bad Gateway")
        }
    } catch (e: Exception) {
        Res(400, "Bad Request: $e")
    }

    private val notFound get() = Res(404, "Not Found")

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")

    private fun html(title: String, body: String) =
        Res(200, "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>$title</title></head><body>$body</body></html>")

    private fun json(value: Any) = Res(200, value.toString(), JSON)

    private fun redirect(location: String, headers: List<String> = emptyList()) = Res(302, "", headers = listOf("Location: $location") + headers)

    private fun table(title: String, head: List<String>, rows: List<List<String>>) = html(title,
        "<table><caption>${esc(title)}</caption><thead><tr>${head.joinToString("") { "<th>$it</th>" }}</tr></thead><tbody>" +
            rows.joinToString("") { row -> "<tr>${row.joinToString("") { "<td>${esc(it)}</td>" }}</tr>" } + "</tbody></table>")

    private fun inputs(vararg fields: Pair<String, String>) =
        fields.joinToString("") { "<input type=\"hidden\" name=\"${it.first}\" value=\"${esc(it.second)}\">" }

    private fun JSONObject.list(key: String) = optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()

    private fun JSONObject.strings(vararg keys: String) = keys.map { getString(it) }

    private fun student(username: String?) = data.list("students").firstOrNull { it.getString("username") == username }

    private val configFiles = mapOf("/BNU-Crow-Config/BNU.json" to "BNU.json", "/BNU-Crow/alert.json" to "alert.json",
        "/BNU-Crow-Config/buildingLocation.json" to "buildingLocation.json")

    private fun config(r: Req): Res {
        val file = configFiles[r.path]?.let { File(configDir, it) }?.takeIf { it.isFile } ?: return notFound
        return Res(200, file.readText(), JSON)
    }

    private fun loginPage(service: String, error: String): Res {
        val lt = "LT-" + UUID.randomUUID()
        loginTickets += lt
        return html("北京师范大学统一身份认证", "<form id=\"fm1\" method=\"post\" action=\"/cas/login?service=${URLEncoder.encode(service, "UTF-8")}\">" +
            "<input id=\"username\" name=\"username\"><input id=\"password\" name=\"password\" type=\"password\">" +
            inputs("lt" to lt, "execution" to "e1s1", "_eventId" to "submit") +
            "<span id=\"errormsg\">${esc(error)}</span><button type=\"submit\">登录</button></form>")
    }

    // Sign-in service: the form, the credentials' check, and a ticket for the service once signed in
    private fun cas(r: Req): Res {
        if (r.path != "/cas/login") return notFound
        val service = r.query["service"].orEmpty()
        var user = r.cookies["CASTGC"]?.let { grants[it] }
        val headers = mutableListOf<String>()
        if (r.method == "POST") {
            // Only the login ticket is checked, and only once; execution and _eventId are sent but
            // never read back, where a CAS server's login flow checks them.
            if (r.form["lt"]?.let { loginTickets.remove(it) } != true) return loginPage(service, "登录页面已过期，请重新登录。")
            val s = student(r.form["username"])
            if (s == null || s.getString("password") != r.form["password"]) return loginPage(service, "您提供的用户名或者密码有误。")
            user = s.getString("username")
            val tgt = "TGT-" + UUID.randomUUID()
            // Grants live until dropSessions, with no expiry and no sign-out path, unlike a CAS
            // server's ticket-granting tickets.
            grants[tgt] = user
            headers += "Set-Cookie: CASTGC=$tgt; Path=/"
        }
        if (user == null) return loginPage(service, "")
        val st = "ST-" + UUID.randomUUID()
        // Service tickets here never expire and are issued for any service URL, where a CAS server
        // times them out and issues them only for registered services.
        tickets[st] = user
        // With no service the redirect still goes out, to a bare ?ticket= target, where a CAS
        // server shows its own signed-in page instead.
        return redirect(service + (if ("?" in service) "&" else "?") + "ticket=$st", headers)
    }

    // Education system: a ticket opens a session; every page answers for the session's student only
    private fun zyfw(r: Req): Res {
        r.query["ticket"]?.let { ticket ->
            val user = tickets.remove(ticket) ?: return html("提示", NOT_LOGGED_IN)
            val id = UUID.randomUUID().toString().replace("-", "").uppercase()
            sessions[id] = user
            return redirect("https://$ZYFW${r.path}", listOf("Set-Cookie: JSESSIONID=$id; Path=/"))
        }
        val sid = r.cookies["JSESSIONID"]
        val s = sid?.let { sessions[it] }?.let { student(it) }
        if (r.path == "/") return s?.let { html("教学综合信息服务平台", "欢迎您，${esc(it.getString("name"))}") }
            ?: redirect("https://$CAS/cas/login?service=" + URLEncoder.encode("https://$ZYFW/", "UTF-8"))
        if (s == null) return html("提示", NOT_LOGGED_IN)
        val now = System.currentTimeMillis()
        val last = lastRequest.put(sid, now)
        if (last != null && now - last < minIntervalMs) return html("提示", TOO_FREQUENT)
        return when (r.path) {
            "/STU_DynamicInitDataAction.do" -> html("学生信息", inputs("xh" to s.getString("studentId"),
                "xn" to s.getString("schoolYear"), "xq_m" to s.getString("semester")))
            "/STU_BaseInfoAction.do" -> html("学生基本信息", inputs("xh" to s.getString("studentId"), "xm" to s.getString("name")))
            "/jw/common/getStuGradeSpeciatyInfo.action" -> json(JSONObject().put("xh", s.getString("studentId"))
                .put("nj", s.getString("grade")).put("zymc", s.getString("major")).put("zydm", s.getString("majorId")))
            "/frame/droplist/getDropLists.action" -> json(JSONArray(when (r.param("comboBoxName")) {
                "Ms_KBBP_FBXQLLJXAP" -> s.list("semesters")
                "Ms_KSSW_FBXNXQKSLC" -> s.list("examRounds")
                else -> emptyList()
            }.map { JSONObject().put("code", it.getString("code")).put("name", it.getString("name")) }))
            "/wsxk/xkjg.ckdgxsxdkchj_data10319.jsp" -> {
                val p = form(String(Base64.getUrlDecoder().decode(r.query["params"].orEmpty())))
                val semester = s.list("semesters").firstOrNull { it.getString("code") == "${p["xn"]},${p["xq"]}" }
                table("${s.getString("name")} ${semester?.getString("name").orEmpty()}课表",
                    listOf("课程序号", "课程", "学分", "任课教师", "上课时间地点", "是否免听"),
                    semester?.list("courses").orEmpty().map {
                        it.strings("code", "name", "credit", "teacher", "locationTime") + (if (it.getBoolean("isFreeToListen")) "是" else "否")
                    })
            }
            "/taglib/DataTable.jsp" -> if (r.query["tableId"] != "2538") notFound else {
                val round = s.list("examRounds").firstOrNull { it.getString("code") == "${r.param("xn")},${r.param("xq")},${r.param("kslc")}" }
                table("考试安排", listOf("课程", "学分", "类别", "考核方式", "考试时间", "考试地点", "座位号"),
                    round?.list("exams").orEmpty().map { it.strings("course", "credit", "classification", "examType", "time", "place", "seat") })
            }
            "/student/xscj.stuckcj_data.jsp" -> table("学生成绩", listOf("学年学期", "课程", "学分", "类别", "平时成绩", "期末成绩", "总评成绩", "修读性质", "主修/辅修"),
                s.list("scores").filter { r.param(if (it.getBoolean("major")) "zx" else "fx") == "1" }.map {
                    it.strings("semester", "course", "credit", "classification", "score1", "score2", "score") +
                        (if (it.getBoolean("initial")) "初修" else "重修") + (if (it.getBoolean("major")) "主修" else "辅修")
                })
            else -> notFound
        }
    }

    // Classroom service: people and seats from the data, today's periods from the lectures on today's weekday
    private fun classroom(r: Req): Res {
        val buildings = data.list("buildings")
        return when (r.path) {
            "/api/buildings" -> json(JSONObject().put("buildings",
                JSONArray(buildings.map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")) })))
            "/api/rooms" -> {
                val b = buildings.firstOrNull { it.getString("id") == r.query["building"] }
                    ?: return Res(404, JSONObject().put("error", "没有这座教学楼").toString(), JSON)
                val lectures = data.list("lectures").filter { it.getInt("weekday") == LocalDate.now().dayOfWeek.value }
                val now = OffsetDateTime.now().truncatedTo(ChronoUnit.MINUTES).toString()
                json(JSONObject().put("rooms", JSONArray(b.list("rooms").map { room ->
                    val name = room.getString("name")
                    JSONObject().put("name", name).put("updatedAt", now).put("people", room.getInt("people"))
                        .put("remaining", room.getInt("seats") - room.getInt("people")).put("total", room.getInt("seats"))
                        .put("hasLecture", JSONArray((1..12).map { p ->
                            lectures.any { it.getString("room") == name && p in it.getInt("first")..it.getInt("last") }
                        }))
                })))
            }
            else -> notFound
        }
    }

    private fun movie(r: Req): Res {
        val movies = data.list("movies")
        val search = "<form id=\"search\" action=\"/search\" method=\"get\"><input class=\"search-query\" name=\"wd\"><button type=\"submit\">搜索</button></form>"
        fun links(list: List<JSONObject>) = "<ul>" + list.joinToString("") {
            "<li><a href=\"/player/${it.getString("id")}\">${esc(it.getString("title"))}</a></li>"
        } + "</ul>"
        return when {
            r.path == "/" -> html("532 Movie", search + links(movies))
            r.path == "/search" -> html("搜索结果", search + links(movies.filter { it.getString("title").contains(r.query["wd"].orEmpty()) }))
            r.path.startsWith("/player/") -> movies.firstOrNull { r.path == "/player/" + it.getString("id") }?.let {
                html(esc(it.getString("title")), search + "<div id=\"playing\">正在播放：${esc(it.getString("title"))}</div>")
            } ?: notFound
            else -> notFound
        }
    }
}
