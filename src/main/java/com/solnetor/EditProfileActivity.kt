/*
 * Lets the signed-in user edit their profile. Once the base activity supplies the current user,
 * the form is filled from it. The update button then validates the fields, checks that no other
 * account holds the lowercased username, uploads a newly picked photo to Firebase Storage if there
 * is one, and merges the result into the user's Firestore document. A photo picked with
 * GligarPicker comes back through onActivityResult, where it is previewed and kept until saving.
 * One alertDialog field holds whichever loading, error or success dialog was built last, so the
 * order of show and hide calls matters.
 */
package com.solnetor

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.view.children

import com.bumptech.glide.Glide
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.makeramen.roundedimageview.RoundedImageView
import com.opensooq.supernova.gligar.GligarPicker
import com.solnetor.model.firebase.SolnetorUser
import com.solnetor.utils.HideKeyboardActivity
import com.solnetor.utils.SwearWords
import com.solnetor.utils.sizeInMb
import com.solnetor.utils.textString

import java.io.File

// TODO: Can reduce redundancy
class EditProfileActivity : HideKeyboardActivity() {

    private val TAG = "EditProfily"
    /**
     * Accepts only letters, digits, dots and underscores across the whole text, so "my.name_1"
     * passes and "my name" fails. checkSocialFields also applies it to the username.
     */
    private val INSTA_REGEX = "^[a-zA-Z0-9._]+$".toRegex()
    private val TWITTER_REGEX = "^@?(\\w){1,15}$".toRegex()
    private val URL_REGEX = "(https?:\\/\\/)?(www\\.)?[-a-zA-Z0-9@:%._\\+~#=]{1,256}\\.[a-zA-Z0-9()]{1,6}\\b([-a-zA-Z0-9()!@:%_\\+.~#?&\\/\\/=]*)".toRegex()
    private val storage = FirebaseStorage.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private lateinit var storageRef: StorageReference

    /**
     * onActivityResult compares against this value to recognise results coming back from the photo
     * picker opened in populateFields.
     */
    private val PICKER_REQUEST_CODE = 69
    private lateinit var usersRef: CollectionReference
    /**
     * Loaded once in onCreate. isBlacklisted normalises it again on every check.
     */
    private lateinit var swearWords: Array<String>
    /**
     * Reassigned by every show*Dialog method. hideLoadingDialog closes whatever dialog this
     * currently points to.
     */
    private lateinit var alertDialog: AlertDialog
    /**
     * Set only after a picked photo passes the size check. saveUpdatedUser reads it to decide
     * whether to upload before writing.
     */
    private var didUploadNewImage: Boolean = false
    /**
     * Set at the end of populateFields. Later user updates then leave the user's in-progress edits
     * alone.
     */
    private var hasInitializedFields: Boolean = false

    private var selectedPhoto: File? = null

    /**
     * Storage, Firestore and the word list are set up here, before any user callback can reach
     * populateFields or the validators.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        storageRef = storage.reference
        usersRef = db.collection("users")
        didUploadNewImage = false
        swearWords = SwearWords.getWords(this)

        val backBtn = findViewById<CardView>(R.id.editProfileBackBtn)
        backBtn.setOnClickListener {
            finish()
        }
    }

    /**
     * A cancelled or failed pick returns early, so any earlier chosen photo and flag stay as they
     * were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) {
            Log.i(TAG, "Result isn't okay")
            return
        }

        if (requestCode == PICKER_REQUEST_CODE) {

            // The picker returns file paths under the "images" key. With limit(1), only the first
            // entry is used.
            val imagesArray = data?.extras?.getStringArray("images")
            if (imagesArray != null && imagesArray.isNotEmpty()) {
                val selectedImageFile = File(imagesArray[0])
                // Must not be larger than 20 mb
                if (selectedImageFile.sizeInMb > 20) {
                    val invalidMessage = getString(R.string.invalid_image)
                    showErrorDialog(invalidMessage, R.string.invalid_img_dialog_title)
                    return
                }

                val profileImg = findViewById<RoundedImageView>(R.id.profileImg)

                // Shows a local preview right away. Nothing is uploaded until the user presses
                // update.
                Glide.with(applicationContext)
                        .load(selectedImageFile)
                        .placeholder(R.drawable.ic_loading_image)
                        .into(profileImg)

                this.selectedPhoto = selectedImageFile
                this.didUploadNewImage = true
            }
        }
    }

    /**
     * Runs whenever the base activity reports a change to firebaseUser, and may run more than
     * once.
     */
    override fun onFirebaseUserUpdated() {
        super.onFirebaseUserUpdated()

        // If user is null, take them back to profile screen as this should never be null.
        if (firebaseUser == null) {
            finish()
            return
        }

        // only run this once
        if (hasInitializedFields) {
            return
        }

        populateFields(firebaseUser!!)
    }

    /**
     * Copies the stored user's values into the form. The private switch is the inverse of
     * isVisible, so a visible profile shows as unchecked. The image and update click listeners are
     * attached only here, so neither responds until a user has been loaded.
     */
    private fun populateFields(user: SolnetorUser) {
        // set values
        findViewById<EditText>(R.id.profileUsernameEditText).setText(user.username)
        findViewById<EditText>(R.id.profileNameEditText).setText(user.name)
        findViewById<EditText>(R.id.profileLocationEditText).setText(user.country)
        findViewById<EditText>(R.id.profileBioEditText).setText(user.description)
        findViewById<EditText>(R.id.profileBuildEditText).setText(user.build)
        findViewById<Switch>(R.id.profilePrivateSwitch).isChecked = !user.isVisible

        findViewById<EditText>(R.id.profileInstaEditText).setText(user.instagram)
        findViewById<EditText>(R.id.profileTwitterEditText).setText(user.twitter)
        findViewById<EditText>(R.id.profileTikTokEditText).setText(user.tiktok)
        findViewById<EditText>(R.id.profileFacebookEditText).setText(user.facebook)
        findViewById<EditText>(R.id.profileTwitchEditText).setText(user.twitch)
        findViewById<EditText>(R.id.profileYouTubeEditText).setText(user.youtube)
        findViewById<EditText>(R.id.profileOwnWebsiteEditText).setText(user.web)

        val profileImg = findViewById<RoundedImageView>(R.id.profileImg)
        // An empty URL skips loading and keeps the layout's default image.
        if (user.profileImg.isNotEmpty()) {
            Glide.with(applicationContext)
                    .load(user.profileImg)
                    .placeholder(R.drawable.ic_loading_image)
                    .into(profileImg)
        }

        profileImg.setOnClickListener {
            GligarPicker()
                    .requestCode(PICKER_REQUEST_CODE)
                    .limit(1)
                    .withActivity(this)
                    .show()
        }

        val updateProfileBtn = findViewById<CardView>(R.id.profileUpdateContainer)
        updateProfileBtn.setOnClickListener {
            updateUser()
        }

        // field values initialized. if we skip this next time, it won't override anything.
        hasInitializedFields = true
    }

    /**
     * The loading dialog is shown first so it covers the asynchronous username query. On a
     * validation failure it is dismissed before the error dialog takes over alertDialog.
     */
    private fun updateUser() {
        showLoadingDialog()
        if (hasErrors()) {
            hideLoadingDialog()
            val errorMsg = getString(R.string.fix_errors_on_screen)
            showErrorDialog(errorMsg)
            return
        }

        checkUsernameExistsAndSaveUser()
    }

    /**
     * Marks the username field as taken and switches from the loading dialog to an error dialog. A
     * false argument only clears the username error box.
     */
    private fun handleUsernameExsists(exists: Boolean) {
        val usernameErrorBox = findViewById<LinearLayout>(R.id.profileUsernameErrorContainer)
        val usernameErrorBoxTextView = getLabelInContainer(usernameErrorBox)
        if (exists) {
            usernameErrorBoxTextView?.text = getString(R.string.username_already_exists)
            usernameErrorBox.visibility = View.VISIBLE
            hideLoadingDialog()
            val errorMsg = getString(R.string.fix_errors_on_screen)
            showErrorDialog(errorMsg)
            return
        } else {
            usernameErrorBoxTextView?.text = ""
            usernameErrorBox.visibility = View.GONE
        }
    }

    /**
     * The query uses the lowercased username, so "Bob" and "bob" count as the same name. Only the
     * first matching document is checked. If it belongs to the current user's uid, the save goes
     * ahead, so a user can keep their own name. A failed query is handled the same way as a taken
     * name.
     */
    private fun checkUsernameExistsAndSaveUser() {
        val username = findViewById<EditText>(R.id.profileUsernameEditText).textString()
        val usernameLowercased = username.toLowerCase()
        val currentUser = firebaseUser!!

        usersRef
            .whereEqualTo("usernameLowercased", usernameLowercased)
            .get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful == false) {
                    handleUsernameExsists(true)
                    return@addOnCompleteListener
                }

                val docs = task.result
                // check if a document is found
                if (!docs.isEmpty) {
                    // toObject can return null. A null user has a null uid, so that case counts as
                    // held by someone else.
                    val existingUser = docs.documents[0].toObject(SolnetorUser::class.java)

                    // Check if found user is not the current user
                    if (existingUser?.uid != currentUser.uid) {
                        handleUsernameExsists(true)
                        return@addOnCompleteListener
                    }
                }

                saveUpdatedUser()

        }
        .addOnFailureListener {
            // Logs the error and then shows the same taken-username state as the completion
            // branch.
            Log.e(TAG, it.message, it)
            handleUsernameExsists(true)
        }
    }

    /**
     * With a new photo, the upload must finish first so its download URL can go into the document.
     * Otherwise the fields are written straight away.
     */
    private fun saveUpdatedUser() {
        // create new user from firebase user
        val userToUpload = createUserFromFields()

        // Save new image URL on user to add to DB
        if (didUploadNewImage) {
            updateUserWithProfileImg(userToUpload)
            return
        }

        updateUserInFirebase(userToUpload)
    }

    /**
     * Dismisses the loading dialog and shows the success dialog right after issuing the write.
     * Closing that dialog ends the activity.
     */
    private fun updateUserInFirebase(updatedUser: SolnetorUser) {
        // merge will overwrite just all fields that are passed in SolnetorUser, but sparse data will be ignored.
        usersRef.document(updatedUser.uid).set(updatedUser, SetOptions.merge())

        // Clear dialog
        hideLoadingDialog()
        showSuccessDialog()
    }

    private fun updateUserWithProfileImg(updatedUser: SolnetorUser) {
        // The millisecond timestamp gives each upload its own object name under userImgs/<uid>/,
        // for example userImgs/<uid>/user_<millis>.jpg.
        val profileFileName = "user_${System.currentTimeMillis()}.jpg"
        val imgUploadRef = storageRef.child("userImgs/${updatedUser.uid}/$profileFileName")
        val uploadTask = imgUploadRef.putFile(Uri.fromFile(this.selectedPhoto))

        uploadTask.continueWithTask { task ->
            if (!task.isSuccessful) {
                // Rethrowing makes the chained task fail. The download URL is then never requested
                // for an upload that did not finish.
                task.exception?.let {
                    hideLoadingDialog()
                    val errorMsg = getString(R.string.error_uploading_img)
                    showErrorDialog(errorMsg)
                    throw it
                }
            }
            imgUploadRef.downloadUrl
        }.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // The download URL replaces profileImg on the copied user before the merge write,
                // so the document points at the new image.
                val url = task.result.toString()
                updatedUser.profileImg = url
                updateUserInFirebase(updatedUser)
            } else {
                hideLoadingDialog()
                val errorMsg = getString(R.string.error_uploading_img)
                showErrorDialog(errorMsg)
            }
        }
    }

    /**
     * The groups run in order and stop at the first one with errors. If a required field is empty,
     * blacklist and format messages are neither shown nor cleared. Within a group, every field is
     * checked, because each result is stored before the values are combined.
     */
    private fun hasErrors(): Boolean {
        if (checkRequiredFields()) return true
        if (doBlacklistCheck()) return true
        if (checkSocialFields()) return true
        return false
    }

    private fun createUserFromFields(): SolnetorUser {
        // Starts from a copy of the current user so fields this screen does not edit (uid,
        // profileImg and others) keep their values through the merge write.
        val userToUpload = firebaseUser!!.copy()
        userToUpload.name = findViewById<EditText>(R.id.profileNameEditText).textString()
        // Comes from the same text as username, so "Bob.Smith" is stored as "bob.smith". That is
        // the value the uniqueness query compares against.
        userToUpload.usernameLowercased = findViewById<EditText>(R.id.profileUsernameEditText).textString().toLowerCase()
        userToUpload.username = findViewById<EditText>(R.id.profileUsernameEditText).textString()
        userToUpload.description = findViewById<EditText>(R.id.profileBioEditText).textString()
        userToUpload.country = findViewById<EditText>(R.id.profileLocationEditText).textString()
        userToUpload.isVisible = !findViewById<Switch>(R.id.profilePrivateSwitch).isChecked
        // need to set to true if checked, but visible is opposite of checked

        userToUpload.build = findViewById<EditText>(R.id.profileBuildEditText).textString()

        userToUpload.instagram = findViewById<EditText>(R.id.profileInstaEditText).textString()
        userToUpload.twitter = findViewById<EditText>(R.id.profileTwitterEditText).textString()
        userToUpload.tiktok = findViewById<EditText>(R.id.profileTikTokEditText).textString()
        userToUpload.twitch = findViewById<EditText>(R.id.profileTwitchEditText).textString()
        userToUpload.facebook = findViewById<EditText>(R.id.profileFacebookEditText).textString()
        userToUpload.youtube = findViewById<EditText>(R.id.profileYouTubeEditText).textString()

        userToUpload.web = findViewById<EditText>(R.id.profileOwnWebsiteEditText).textString()
        return userToUpload
    }

    /**
     * Both fields are checked before the results are combined, so both error boxes are updated in
     * one pass.
     */
    private fun checkRequiredFields(): Boolean {
        val nameCheckHasErrors = doRequiredCheck(
                findViewById(R.id.profileNameEditText),
                findViewById(R.id.profileNameErrorContainer)
        )
        val usernameCheckHasErrors = doRequiredCheck(
                findViewById(R.id.profileUsernameEditText),
                findViewById(R.id.profileUsernameErrorContainer)
        )

        return nameCheckHasErrors || usernameCheckHasErrors
    }

    /**
     * A field is empty only when textString returns an empty string. The box is shown with the
     * required message, or its text is cleared and it is hidden.
     */
    private fun doRequiredCheck(editText: EditText, errorView: LinearLayout): Boolean {
        val errorBoxTextView = getLabelInContainer(errorView)
        if (editText.textString().isEmpty()) {
            errorBoxTextView?.text = getString(R.string.this_field_is_required)
            errorView.visibility = View.VISIBLE
            return true
        } else {
            errorBoxTextView?.text = ""
            errorView.visibility = View.GONE
            return false
        }
    }

    /**
     * Closes the screen without saving, the same as the back button in the layout.
     */
    override fun onBackPressed() {
        finish()
    }

    // Do a blacklist check on all fields that have it
    private fun doBlacklistCheck(): Boolean {
        val nameCheckHasErrors = doBlacklistCheck(
                findViewById(R.id.profileNameEditText),
                findViewById(R.id.profileNameErrorContainer)
        )
        val usernameCheckHasErrors = doBlacklistCheck(
                findViewById(R.id.profileUsernameEditText),
                findViewById(R.id.profileUsernameErrorContainer)
        )
        val bioCheckHasErrors = doBlacklistCheck(
                findViewById(R.id.profileBioEditText),
                findViewById(R.id.profileBioErrorContainer)
        )
        val buildCheckHasErrors = doBlacklistCheck(
                findViewById(R.id.profileBuildEditText),
                findViewById(R.id.profileBuildErrorContainer)
        )

        return nameCheckHasErrors ||
                usernameCheckHasErrors ||
                bioCheckHasErrors ||
                buildCheckHasErrors
    }

    private fun doBlacklistCheck(editText: EditText, errorView: LinearLayout): Boolean {
        val errorBoxTextView = getLabelInContainer(errorView)
        if (isBlacklisted(editText.textString())) {
            errorBoxTextView?.text = getString(R.string.no_no_no_words)
            errorView.visibility = View.VISIBLE
            return true
        } else {
            errorBoxTextView?.text = ""
            errorView.visibility = View.GONE
            return false
        }
    }

    /**
     * Spaces are removed from both sides and a substring is matched, so spacing cannot split a
     * word. For example, a list entry "bad word" becomes "badword", and input "Very Bad Word!"
     * becomes "verybadword!", which contains it and returns true. A listed word inside a longer
     * harmless word also matches.
     */
    private fun isBlacklisted(word: String): Boolean {
        // Turn string edit text into lowercase single words string
        val editTextWord = word.replace(" ", "").toLowerCase()
        // Turn words from arrays strings into lowercase single word strings
        val formattedSwearWords = swearWords.map { it.replace(" ", "").toLowerCase() }
        // break off function at true if any swear words are found in string
        return formattedSwearWords.any { editTextWord.contains(it) }
    }

    /**
     * The username is checked with the Instagram pattern, so usernames can contain only letters,
     * digits, dots and underscores.
     */
    private fun checkSocialFields(): Boolean {
        val instaCheckHasErrors = doSocialCheck(
                findViewById(R.id.profileInstaEditText),
                INSTA_REGEX,
                getString(R.string.invalid_instagram),
                findViewById(R.id.profileInstaErrorContainer)
        )
        val twitterCheckHasErrors = doSocialCheck(
                findViewById(R.id.profileTwitterEditText),
                TWITTER_REGEX,
                getString(R.string.invalid_twitter),
                findViewById(R.id.profileTwitterErrorContainer)
        )
        val ownWebsiteCheckHasErrors = doSocialCheck(
                findViewById(R.id.profileOwnWebsiteEditText),
                URL_REGEX,
                getString(R.string.invalid_own_website),
                findViewById(R.id.profileOwnWebsiteErrorContainer)
        )

        val usernameCheckHasErrors = doSocialCheck(
                findViewById(R.id.profileUsernameEditText),
                INSTA_REGEX,
                getString(R.string.invalid_username),
                findViewById(R.id.profileUsernameErrorContainer)
        )

        return instaCheckHasErrors ||
                twitterCheckHasErrors ||
                ownWebsiteCheckHasErrors ||
                usernameCheckHasErrors
    }

    /**
     * Shows errorMsg in errorView when the text fails the pattern. Otherwise it clears and hides
     * the box. Returns true when there is an error.
     */
    private fun doSocialCheck(
        editText: EditText,
        regex: Regex,
        errorMsg: String,
        errorView: LinearLayout
    ): Boolean {
        val errorBoxTextView = getLabelInContainer(errorView)
        val editTextString = editText.textString()

        // Empty fields are allowed; otherwise the whole text must match the pattern
        val matchesRegex = editTextString.isEmpty() ||
                regex.matchEntire(editTextString)?.groups?.get(0) != null
        if (!matchesRegex) {
            errorBoxTextView?.text = errorMsg
            errorView.visibility = View.VISIBLE
            return true
        } else {
            errorBoxTextView?.text = ""
            errorView.visibility = View.GONE
            return false
        }
    }

    /**
     * Returns the first TextView child, or null if there is none. Callers use ?.text, so without a
     * label only the container's visibility changes.
     */
    private fun getLabelInContainer(errorView: LinearLayout): TextView? {
        return errorView.children.find { it is TextView } as TextView?
    }

    /**
     * Uses the generic save-error title unless a caller passes another one, as the image size
     * check does. The user can dismiss it by the button, back or an outside tap.
     */
    private fun showErrorDialog(message: String, titleId: Int = R.string.spot_save_error_title) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setMessage(message)
        alertDialogBuilder.setTitle(titleId)
        alertDialogBuilder.setNegativeButton(R.string.okay) { dialog, _ -> dialog.dismiss() }
        alertDialog = alertDialogBuilder.create()
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.setCancelable(true)
        alertDialog.show()
    }

    /**
     * Every way of closing this dialog ends the activity. The button calls finish directly, and
     * the dismiss listener also catches back presses and outside taps.
     */
    private fun showSuccessDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setMessage(R.string.profile_was_updated)
        alertDialogBuilder.setTitle(R.string.profile_updated)
        alertDialogBuilder.setNegativeButton(R.string.alright) { dialog, _ ->
            dialog.dismiss()
            finish()
        }
        this.alertDialog = alertDialogBuilder.create()
        this.alertDialog.setCanceledOnTouchOutside(true)
        this.alertDialog.setCancelable(true)
        this.alertDialog.setOnDismissListener {
            finish()
        }
        this.alertDialog.show()
    }

    /**
     * Cannot be cancelled by the user, so only hideLoadingDialog closes it. The message view is
     * looked up after show(), once the dialog's layout has been inflated.
     */
    private fun showLoadingDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setView(R.layout.search_progress)
        this.alertDialog = alertDialogBuilder.create()
        this.alertDialog.setCanceledOnTouchOutside(false)
        this.alertDialog.setCancelable(false)
        this.alertDialog.show()
        val loadingText = this.alertDialog.findViewById<TextView>(R.id.loading_msg)
        loadingText.text = getString(R.string.updating_profile)
    }

    /**
     * alertDialog holds the most recently built dialog. Dismissing must happen before another
     * dialog replaces it, or the loading dialog can never be reached and stays on screen.
     */
    private fun hideLoadingDialog() {
        alertDialog.dismiss()
    }
}
