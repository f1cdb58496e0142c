/*
 * Stands in for the sign-in service that data/CloudSession reaches through authBase:
 * "securetoken.googleapis.com/v1/token" (refresh grant) and
 * "identitytoolkit.googleapis.com/v1/accounts:signUp" (anonymous sign-up).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/** Anonymous accounts with random tokens, kept in memory; a refresh of an unknown token fails. */
internal class AuthStub {
    private val random = SecureRandom()
    private val users = ConcurrentHashMap<String, String>() // refresh token -> user id

    private fun randomText(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    fun handle(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return ex.reply(405, error(405, "METHOD_NOT_ALLOWED"))
        when (ex.subPath()) {
            "identitytoolkit.googleapis.com/v1/accounts:signUp" -> signUp(ex)
            "securetoken.googleapis.com/v1/token" -> refresh(ex)
            else -> ex.reply(404, error(404, "NOT_FOUND"))
        }
    }

    private fun signUp(ex: HttpExchange) {
        ex.bodyText() // {"returnSecureToken":true}: an anonymous account, nothing else to read
        val uid = randomText(21)
        val refresh = randomText(48)
        users[refresh] = uid
        // The idToken here is random text, not the signed JWT the real service issues, and no API
        // key is checked, so code that reads the token's claims cannot work against this stub.
        ex.reply(200, JSONObject()
            .put("idToken", randomText(96))
            .put("refreshToken", refresh)
            .put("expiresIn", EXPIRES_IN)
            .put("localId", uid)
            .toString())
    }

    private fun refresh(ex: HttpExchange) {
        val form = formFields(ex.bodyText())
        if (form["grant_type"] != "refresh_token") return ex.reply(400, error(400, "INVALID_GRANT_TYPE"))
        val refresh = form["refresh_token"].orEmpty()
        val uid = users[refresh] ?: return ex.reply(400, error(400, "INVALID_REFRESH_TOKEN"))
        ex.reply(200, JSONObject()
            .put("id_token", randomText(96))
            .put("refresh_token", refresh)
            .put("expires_in", EXPIRES_IN)
            .put("token_type", "Bearer")
            .put("user_id", uid)
            .toString())
    }

    private fun error(code: Int, message: String) =
        JSONObject().put("error", JSONObject().put("code", code).put("message", message)).toString()

    private companion object {
        const val EXPIRES_IN = "3600"
    }
}
