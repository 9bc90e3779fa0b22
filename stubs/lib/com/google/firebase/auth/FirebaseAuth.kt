// Stand-in for Firebase Authentication (com.google.firebase.auth), a sign-in service that is not
// rebuilt here. Tokens are unsigned JWTs, "<base64url header>.<base64url payload>." with the
// payload {"uid": "<uid>"}: signInWithCustomToken opens a session for the uid the custom token
// carries (the backend stand-in issues them), and the ID token names the same uid.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Base64
import org.json.JSONObject

class FirebaseAuth private constructor() {

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCustomToken(token: String): Task<AuthResult> {
        // Signature and expiry go unchecked; Firebase verifies custom tokens on its servers.
        val uid = runCatching {
            val payload = String(Base64.getUrlDecoder().decode(token.split('.')[1]), Charsets.UTF_8)
            JSONObject(payload).getString("uid")
        }.getOrNull()
        if (uid.isNullOrBlank()) return Tasks.forException(IllegalArgumentException("Invalid custom token"))
        val user = FirebaseUser(uid)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val INSTANCE = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = INSTANCE
    }
}

class AuthResult(val user: FirebaseUser)

class FirebaseUser internal constructor(val uid: String) {
    /** The stand-in's ID tokens never expire, so forceRefresh changes nothing. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
        val payload = encoder.encodeToString(JSONObject().put("uid", uid).toString().toByteArray())
        return Tasks.forResult(GetTokenResult("$header.$payload."))
    }
}

class GetTokenResult(val token: String?)
