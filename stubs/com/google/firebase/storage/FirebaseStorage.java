// Stand-in for Cloud Storage for Firebase's FirebaseStorage (not served here): objects are files kept under
// the app's filesDir/firebase-storage.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
