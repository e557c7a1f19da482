// Stand-in for the studio's video host (https://videos.studio-host.example/), which can't be had here.
// An HTTPS server on this machine's port 443 over a folder that the caller gives: GET answers the file
// under the request's path (404 when there is none), PUT stores the body there. Its certificate is in
// videohost.p12 beside this file; surefire's argLine points the host name here (hosts) and trusts it.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class VideoHost(private val root: File) : AutoCloseable {
  private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

  init {
    val password = "stand-in".toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream("stubs/videohost.p12").use { load(it, password) } }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
    server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
    server.createContext("/") { ex ->
      ex.use {
        val file = File(root, ex.requestURI.path.trimStart('/'))
        when {
          ex.requestMethod == "PUT" -> {
            file.parentFile.mkdirs()
            file.writeBytes(ex.requestBody.readBytes())
            ex.sendResponseHeaders(201, -1)
          }
          ex.requestMethod == "GET" && file.isFile -> {
            ex.sendResponseHeaders(200, file.length())
            file.inputStream().use { it.copyTo(ex.responseBody) }
          }
          else -> ex.sendResponseHeaders(404, -1)
        }
      }
    }
    server.start()
  }

  override fun close() = server.stop(0)
}
