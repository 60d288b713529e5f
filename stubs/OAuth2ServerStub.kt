// Stand-in for the OAuth2 provider of the inbound mail OAuth2 flow, for local runs only:
// mock-oauth2-server on 127.0.0.1 (default port 8081) with its login form, issuer "docsrv":
//   authorization endpoint http://127.0.0.1:8081/docsrv/authorize, token endpoint http://127.0.0.1:8081/docsrv/token
// Any client id/secret is accepted. Start: OAuth2ServerStub [port] [tokenExpirySeconds]
package stubs

import java.net.InetAddress
import no.nav.security.mock.oauth2.MockOAuth2Server
import no.nav.security.mock.oauth2.OAuth2Config
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback

object OAuth2ServerStub {
    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.getOrNull(0)?.toInt() ?: 8081
        val expiry = args.getOrNull(1)?.toLong() ?: 3600
        val server = MockOAuth2Server(OAuth2Config(
            interactiveLogin = true,
            tokenCallbacks = setOf(DefaultOAuth2TokenCallback(issuerId = "docsrv", expiry = expiry)),
        ))
        server.start(InetAddress.getByName("127.0.0.1"), port)
        println("OAuth2 stand-in: authorization http://127.0.0.1:$port/docsrv/authorize, token http://127.0.0.1:$port/docsrv/token")
        Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
        Thread.currentThread().join()
    }
}
