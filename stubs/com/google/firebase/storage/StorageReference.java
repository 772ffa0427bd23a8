// Stand-in for Cloud Storage for Firebase's StorageReference (not served here): a path in the local object
// store; uploads copy the file there and the download URL is the stored copy's file Uri.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(part);
        }
        return new StorageReference(sb.toString());
    }

    /** Copies the file (file:// or content://) to this path; the task ends on the main thread. */
    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        // The copy runs on the main thread itself, unlike Firebase, which uploads in the
        // background, so a large file holds up the main thread.
        onMain(() -> {
            try {
                copy(uri, storedFile());
                task.source.setResult(task.new TaskSnapshot(this));
            } catch (IOException | RuntimeException e) {
                task.source.setException(e);
            }
        });
        return task;
    }

    /** The stored copy's file Uri; fails when nothing was uploaded to this path. */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        onMain(() -> {
            File file = storedFile();
            if (file.isFile()) source.setResult(Uri.fromFile(file));
            else source.setException(new FileNotFoundException("Object does not exist at location: " + path));
        });
        return source.getTask();
    }

    private File storedFile() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        return new File(new File(context.getFilesDir(), "firebase-storage"), path);
    }

    private static void copy(Uri uri, File target) throws IOException {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        target.getParentFile().mkdirs();
        InputStream source = "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
        if (source == null) throw new FileNotFoundException("Cannot open " + uri);
        try (InputStream in = source; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    @Override
    public String toString() {
        return "gs://local/" + path;
    }
}
