/*
 * Runs the sign-in screen: Google Sign-In and the "apple.com" OAuth provider, both through
 * Firebase Auth, plus a footer that opens a legal page. Google sign-in goes from loginWithGoogle
 * through the activity result in onActivityResult to firebaseAuthWithGoogle. The Apple flow
 * resolves inside loginWithApple. Both end in handleSignedInUser, which creates the Firestore
 * users document when it is missing. onViewCreated must run first because it assigns the lateinit
 * usersRef and googleSignInClient. When the auth callbacks report a signed-in user, the fragment
 * switches MainActivity to the profile tab or closes any other host activity.
 */
package com.solnetor

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import com.solnetor.model.firebase.SolnetorUser

/**
 * The auth callbacks dereference userActivity with !!, so they expect the fragment to be attached
 * to a host that supplies it.
 */
class LoginFragment : UserFragment() {

    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Passed to startActivityForResult in loginWithGoogle and matched in onActivityResult; results
     * with any other request code are ignored.
     */
    private val RC_SIGN_IN = 69
    private val TAG = "Loginy"

    private var auth: FirebaseAuth = Firebase.auth
    /**
     * Assigned in onViewCreated and read by saveUser, so no sign-in may complete before the view
     * exists, or access throws UninitializedPropertyAccessException.
     */
    private lateinit var usersRef: CollectionReference
    private val db = FirebaseFirestore.getInstance()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        usersRef = db.collection("users")

        // Must run before the Google button can be tapped, because loginWithGoogle reads the
        // lateinit googleSignInClient set here.
        configureGoogleLogin()

        requireView().findViewById<TextView>(R.id.loginHintLabel).setOnClickListener {
            openLink("https://www.legal-pages.example/legal/imprint")
        }

        requireView().findViewById<ImageButton>(R.id.googleLoginBtn).setOnClickListener {
            loginWithGoogle()
        }

        requireView().findViewById<ImageButton>(R.id.appleLoginBtn).setOnClickListener {
            loginWithApple()
        }
    }

    private fun openLink(link: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        startActivity(intent)
    }

    override fun onStart() {
        super.onStart()
        // onStart comes after onViewCreated, so requireView finds the hint label; the spannable
        // text is rebuilt on each start.
        setLoginHintText()
        updateUI(auth.currentUser)
    }

    /**
     * saveUser only starts an asynchronous Firestore read, so updateUI runs before the users
     * document is checked or written.
     */
    private fun handleSignedInUser(user: FirebaseUser) {
        saveUser(user)
        updateUI(user)
    }

    private fun loginWithGoogle() {
        val signInIntent = googleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    /**
     * Selecting tab_profile makes MainActivity's onNavigationItemSelected load the fragment for
     * that tab; in any other host the activity is finished instead.
     */
    override fun onFirebaseUserUpdated() {
        super.onFirebaseUserUpdated()
        if (userActivity!!.firebaseUser != null) {
            if (requireActivity() is MainActivity) {
                val bottomNavView =
                    requireActivity().findViewById<BottomNavigationView>(R.id.bottomNavigation)
                bottomNavView.selectedItemId = R.id.tab_profile
            } else {
                requireActivity().finish()
            }

        }
    }

    private fun loginWithApple() {

        Log.i(TAG, "stuff")
        // Requests the email and name scopes from the "apple.com" provider.
        val provider = OAuthProvider.newBuilder("apple.com")
        provider.scopes = listOf("email", "name")
        Log.i(TAG, "stuff2")


        // A non-null pending result means a provider sign-in has already started, so the code
        // waits on it rather than launching a second flow.
        val pending = auth.pendingAuthResult
        if (pending != null) {
            pending
                .addOnSuccessListener { authResult ->
                    Log.d(TAG, "checkPending:onSuccess:$authResult")
                    handleSignedInUser(authResult.user!!)
                }
                .addOnFailureListener { e -> Log.w(TAG, "checkPending:onFailure", e) }
        } else {
            Log.i(TAG, "stuff3")

            // Launches the provider flow from the host activity; cancellation or failure only
            // reaches the failure listener, which logs it.
            auth
                .startActivityForSignInWithProvider(requireActivity(), provider.build())
                .addOnSuccessListener {
                    Log.i(TAG, "stuff4")

                    Log.d(TAG, "activitySignIn:onSuccess:" + it.user)
                    handleSignedInUser(it.user!!)


                }
                .addOnFailureListener { e ->
                    Log.i(TAG, "stuff5")

                    Log.w(TAG, "activitySignIn:onFailure", e)
                }
        }
    }

    /**
     * Requesting the ID token with the web client id is what gives onActivityResult an idToken to
     * pass to Firebase.
     */
    private fun configureGoogleLogin() {
        // Configure Google Sign In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)
    }

    // [START auth_with_google]
    private fun firebaseAuthWithGoogle(idToken: String) {
        // Turns the Google ID token into a Firebase credential; the access-token argument is left
        // null.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        // Because the listener is scoped to the activity, it is removed if the activity stops
        // before the task completes.
        auth.signInWithCredential(credential)
            .addOnCompleteListener(requireActivity()) { task ->
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    Log.d(TAG, "signInWithCredential:success")
                    val user = auth.currentUser

                    handleSignedInUser(user!!)
                } else {
                    // If sign in fails, display a message to the user.
                    Log.w(TAG, "signInWithCredential:failure", task.exception)
                    Snackbar.make(
                        requireView().findViewById<ConstraintLayout>(R.id.loginContent),
                        "Authentication Failed.",
                        Snackbar.LENGTH_SHORT
                    ).show()
                    updateUI(null)
                }
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // getResult throws ApiException when Google sign-in failed or was cancelled; that path
            // is only logged and shows no Snackbar.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(ApiException::class.java)
                Log.d(TAG, "firebaseAuthWithGoogle:" + account!!.id)
                firebaseAuthWithGoogle(account.idToken!!)
            } catch (e: ApiException) {
                // Google Sign In failed
                Log.w(TAG, "Google sign in failed", e)
            }

        }
    }
    // [END auth_with_google]

    private fun saveUser(user: FirebaseUser) {
        // Reads users/{uid} and writes only when the document has no data, so a returning user's
        // stored profile is never overwritten. Example: a user with no display name at 123456789
        // ms gets the name and username "user123456789".
        val userId = user.uid
        val username = "user" + System.currentTimeMillis()

        val actualName = user.displayName ?: username

        val newUser = SolnetorUser(userId, actualName, username)

        usersRef.document(userId).get()
            .addOnSuccessListener { document ->
                if (document.data != null) {
                    Log.d(TAG, "DocumentSnapshot data: ${document.data}")
                } else {
                    // set writes the whole SolnetorUser object as the new document.
                    usersRef.document(userId).set(newUser)
                }
            }.addOnFailureListener { exception ->
                Log.d(TAG, "get failed with ", exception)
            }
    }

    /**
     * Uses the same branching as onFirebaseUserUpdated; when no user is present it only logs.
     */
    override fun onAuthStateChange() {
        if (userActivity!!.firebaseUser != null) {
            Log.i(TAG, "user is logged in")

            if (requireActivity() is MainActivity) {
                Log.i(TAG, "act is main")
                val bottomNavView =
                    requireActivity().findViewById<BottomNavigationView>(R.id.bottomNavigation)
                bottomNavView.selectedItemId = R.id.tab_profile
            } else {
                Log.i(TAG, "act is not main")
                requireActivity().finish()
            }
        } else {
            Log.i(TAG, "user is not logged in")
        }
    }

    private fun updateUI(user: FirebaseUser?) {}

    private fun setLoginHintText() {
        val sb = SpannableStringBuilder()
            .append(getString(R.string.login_agree_to_our))
            .append(" ")

        // Kotlin evaluates arguments left to right, so the start is read before the append and the
        // end after it. Example: "Agree to our" (12 chars) plus a space gives start 13; a 20-char
        // terms string gives end 33, and only that string is bold.
        sb.setSpan(
            StyleSpan(Typeface.BOLD),
            sb.length,
            sb.append(getString(R.string.terms_and_conditions)).length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        sb
            .append(" ")
            .append(getString(R.string.and_our))
            .append(" ")
        // The second bold span covers only the privacy policy string. INCLUSIVE_EXCLUSIVE keeps
        // the earlier span from growing over the " " appended after it.
        sb.setSpan(
            StyleSpan(Typeface.BOLD),
            sb.length,
            sb.append(getString(R.string.privacy_policy)).length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        val tvHint = requireView().findViewById<TextView>(R.id.loginHintLabel)
        tvHint.text = sb
    }
}
