/*
 * Exercises the spot form in both modes: started with a location it creates a spot, started with
 * an existing spot it edits it. Helpers find views by id, build photo-strip cells straight from
 * the adapter, and run the gallery picker round trip by building PickerActivity from the form's
 * request and feeding its result back. The tests cover validation errors, the photo limit and an
 * oversized file, the category limit, editing under the same document id, a save after a failed
 * upload, and removal positions in the strip. stored() then reads what landed in submittedSpots.
 * Each click that saves, picks or taps is followed by TestApp.idle before the next check.
 */
package com.solnetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.opensooq.supernova.gligar.PickerActivity;
import com.solnetor.common.CommonKeys;
import com.solnetor.model.firebase.SolnetorUser;
import com.solnetor.model.firebase.Spot;
import com.solnetor.model.firebase.SpotLocation;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screen reads Robolectric's paused clock: its uploads fall in one millisecond. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.solnetor.AddEditSpotActivity")
public class AddEditSpotActivityTest {
    /**
     * The four error boxes: all show after the empty save in addsANewSpot and all hide after its
     * valid save.
     */
    private static final int[] BOXES = {R.id.spotTitleErrorContainer, R.id.spotPhotosErrorContainer,
            R.id.categoriesErrorContainer, R.id.spotVideoErrorContainer};
    /**
     * Signed-in uid from setUp; ownSpot stores it as the spot's creator and the new-spot test
     * expects it as creator.
     */
    private String uid;
    private AddEditSpotActivity activity;

    @Before
    public void setUp() {
        TestApp.fresh();
        uid = TestApp.signIn("pilot");
    }

    /**
     * The extra's key picks the mode: EXTRA_SPOT_LOCATION for a new spot, EXTRA_SPOT for editing
     * one.
     */
    private void start(String key, android.os.Parcelable extra) {
        activity = Robolectric.buildActivity(AddEditSpotActivity.class, new Intent().putExtra(key, extra)).setup().get();
        TestApp.idle();
    }

    /**
     * Stores a user document for uid and spot s1 owned by it, with title "Old", category "city",
     * location (1, 2), one video and the given image URLs. The lists are wrapped in ArrayList so
     * they can change later.
     */
    private Spot ownSpot(String... images) {
        SolnetorUser user = new SolnetorUser();
        user.setUid(uid);
        TestApp.put("users", uid, user);
        Spot old = new Spot();
        old.setId("s1");
        old.setCreator(uid);
        old.setTitle("Old");
        old.setCategories(new ArrayList<>(Arrays.asList("city")));
        old.setImages(new ArrayList<>(Arrays.asList(images)));
        old.setLocation(new SpotLocation(1, 2));
        old.setVideos(new ArrayList<>(Arrays.asList("https://youtu.be/v")));
        TestApp.put("submittedSpots", "s1", old);
        return old;
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void save() {
        activity.findViewById(R.id.saveUpdateContainer).performClick();
        TestApp.idle();
    }

    /**
     * Searches only laid-out grid children by label text, and fails with the label when none
     * matches.
     */
    private View category(String label) {
        RecyclerView grid = activity.findViewById(R.id.spotCategoriesRecyclerView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (label.contentEquals(((TextView) cell.findViewById(R.id.categoryLabel)).getText())) return cell;
        }
        throw new AssertionError(label);
    }

    private void tapCategories(String... labels) {
        for (String label : labels) {
            // Idling after each tap lets the next tap see the updated selection.
            category(label).findViewById(R.id.categoryBackground).performClick();
            TestApp.idle();
        }
    }

    private boolean selected(String label) {
        // A category counts as selected when its border view is visible.
        return category(label).findViewById(R.id.categoryBorder).getVisibility() == View.VISIBLE;
    }

    /**
     * Creates and binds a fresh holder for the position through the adapter instead of reading
     * laid-out children. Any position can be reached this way, and clicks run whatever listeners
     * the bind attached.
     */
    private View photoCell(int position) {
        RecyclerView strip = activity.findViewById(R.id.spotPhotosRecyclerView);
        RecyclerView.Adapter adapter = strip.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(strip, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private int photoCells() {
        return ((RecyclerView) activity.findViewById(R.id.spotPhotosRecyclerView)).getAdapter().getItemCount();
    }

    /** Picks the first files of the pictures folder via the add cell and the picker stand-in. */
    private Intent pick(int count, String... contents) throws IOException {
        // Files are written as 0.jpg, 1.jpg, … holding the given strings, so uploaded copies can
        // later be matched by content(). Files already in the folder stay, which is how the
        // oversized 3.jpg joins a pick of four.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        for (int i = 0; i < contents.length; i++) Files.write(new File(dir, i + ".jpg").toPath(), contents[i].getBytes());
        // Position 0 must be the add cell. The returned request lets a test check the LIMIT extra
        // it carried.
        photoCell(0).findViewById(R.id.addPhotoContainer).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, request).setup().get();
        // The first count rows are checked, and the picker's result intent goes back to the form
        // as RESULT_OK for the captured request.
        for (int i = 0; i < count; i++) picker.getList().setItemChecked(i, true);
        picker.getDone().performClick();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        TestApp.idle();
        return request;
    }

    /**
     * Expects exactly one stored spot; when id is given it must be the document id. The spot's own
     * id field must always equal the document id.
     */
    private static Spot stored(String id) {
        Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection("submittedSpots").get();
        TestApp.idle();
        List<DocumentSnapshot> docs = task.getResult().getDocuments();
        assertEquals(1, docs.size());
        if (id != null) assertEquals(id, docs.get(0).getId());
        Spot spot = docs.get(0).toObject(Spot.class);
        assertEquals(docs.get(0).getId(), spot.getId());
        return spot;
    }

    private static String content(String url) throws IOException {
        // Reads the file at the URL's path, so it applies only to images stored as local file
        // paths.
        return new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()));
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void addsANewSpot() throws IOException {
        start(CommonKeys.Companion.getEXTRA_SPOT_LOCATION(), new SpotLocation(45.8, 15.97));
        // A Vimeo link on an otherwise empty form turns on all four error boxes and the fix-errors
        // dialog.
        type(R.id.spotVideoEditText, "https://vimeo.com/1");
        save();
        assertEquals(activity.getString(R.string.fix_errors_on_screen), message(ShadowAlertDialog.getLatestAlertDialog()));
        for (int box : BOXES) assertEquals(View.VISIBLE, shown(box));

        type(R.id.spotTitleEditText, "Old quarry");
        type(R.id.spotDescriptionEditText, "Open space");
        // "Open space" has 10 characters, shown against the limit as 10/200.
        assertEquals("10/200", ((TextView) activity.findViewById(R.id.descriptionRemainingCharsLabel)).getText().toString());
        type(R.id.spotVideoEditText, "https://youtu.be/abc");
        // setLength makes 3.jpg 21 × 1024 × 1024 = 22,020,096 bytes without writing data. Picking
        // four files takes A, B, C and this one, which the form refuses with the invalid-images
        // dialog.
        File big = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "3.jpg");
        big.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            file.setLength(21L * 1024 * 1024);
        }
        // LIMIT 5 is the full allowance, since the strip holds no photos yet.
        assertEquals(5, pick(4, "A", "B", "C").getIntExtra(PickerActivity.LIMIT, 0));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.invalid_images), message(refused));
        refused.dismiss();
        // Four cells: the add cell plus A, B and C at positions 1 to 3; the large file was not
        // added.
        assertEquals(4, photoCells());
        // Position 2 holds B, so A and C stay, matching the two uploads checked below.
        photoCell(2).findViewById(R.id.clearPhotoBtn).performClick();
        assertEquals(3, photoCells());
        photoCell(0).performClick();
        // The picker limit drops to 3 because two photos remain: 5 − 2.
        assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra(PickerActivity.LIMIT, 0));

        // City, Forest and Grass take three slots, so the fourth tap, Bando, is refused. Freeing
        // Forest lets Bando in, and the stored order follows the order of selection: city, grass,
        // bando.
        tapCategories("City", "Forest", "Grass", "Bando");
        assertEquals(false, selected("Bando"));
        tapCategories("Forest", "Bando");
        assertEquals(true, selected("Bando"));
        assertEquals(false, selected("Forest"));

        save();
        for (int box : BOXES) assertEquals(View.GONE, shown(box));
        Spot spot = stored(null);
        assertEquals(100, spot.getCurrentState());
        assertEquals(uid, spot.getCreator());
        assertEquals("Old quarry", spot.getTitle());
        assertEquals(new SpotLocation(45.8, 15.97), spot.getLocation());
        assertEquals(Arrays.asList("city", "grass", "bando"), spot.getCategories());
        assertEquals(Arrays.asList("https://youtu.be/abc"), spot.getVideos());
        assertEquals(2, spot.getImages().size());
        assertEquals("A", content(spot.getImages().get(0)));
        assertEquals("C", content(spot.getImages().get(1)));

        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.save_spot_success), message(done));
        // The success dialog's negative button returns to MainActivity with CLEAR_TOP set.
        done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNotEquals(0, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /** Editing one's own spot: fields refilled once the user loads, category taps still reach the grid. */
    @Test
    public void editsOwnSpotKeepingItsId() {
        start(CommonKeys.Companion.getEXTRA_SPOT(), ownSpot("https://img.example/1.jpg"));
        assertEquals("Old", ((EditText) activity.findViewById(R.id.spotTitleEditText)).getText().toString());
        // City comes preselected from the stored categories; tapping it clears it and Water
        // replaces it, giving ["water"].
        assertEquals(true, selected("City"));
        tapCategories("City", "Water");
        assertEquals(false, selected("City"));
        assertEquals(true, selected("Water"));
        type(R.id.spotTitleEditText, "New");
        save();

        Spot spot = stored("s1");
        assertEquals("New", spot.getTitle());
        assertEquals(Arrays.asList("water"), spot.getCategories());
        // Images and videos not touched on the form are stored unchanged.
        assertEquals(Arrays.asList("https://img.example/1.jpg"), spot.getImages());
        assertEquals(Arrays.asList("https://youtu.be/v"), spot.getVideos());
        assertEquals(activity.getString(R.string.update_spot_success), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    /** A save after a failed upload stores each photo once, in pick order. */
    @Test
    public void savesAgainAfterAFailedUpload() throws IOException {
        start(CommonKeys.Companion.getEXTRA_SPOT(), ownSpot());
        pick(2, "A", "B");
        File b = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "1.jpg");
        // Removing 1.jpg after the pick makes B's upload fail on the first save.
        assertEquals(true, b.delete());
        save();
        assertEquals(activity.getString(R.string.error_uploading_img), message(ShadowAlertDialog.getLatestAlertDialog()));
        Files.write(b.toPath(), "B".getBytes());
        // The second save, with B back on disk, must still end with exactly A then B, with no
        // extra copy of A from the first attempt.
        save();
        Spot spot = stored("s1");
        assertEquals(2, spot.getImages().size());
        assertEquals("A", content(spot.getImages().get(0)));
        assertEquals("B", content(spot.getImages().get(1)));
    }

    /** Title must not be blank; the video is empty or a YouTube link; stored images count as photos. */
    @Test
    public void formChecks() {
        start(CommonKeys.Companion.getEXTRA_SPOT(), ownSpot("https://img.example/1.jpg"));
        // A whitespace-only title keeps the title error up for every save below, so nothing is
        // written and the stored title stays "Old".
        type(R.id.spotTitleEditText, "  ");
        // Accepted video values: empty, whitespace, and youtube.com watch links over https or
        // http. The video error must stay hidden for each.
        for (String ok : new String[] {"", "  ", "https://www.youtube.com/watch?v=x", "http://m.youtube.com/watch?v=1"}) {
            type(R.id.spotVideoEditText, ok);
            save();
            assertEquals(ok, View.GONE, shown(R.id.spotVideoErrorContainer));
        }
        assertEquals(View.VISIBLE, shown(R.id.spotTitleErrorContainer));
        // The stored image counts as a photo, so the photo error stays hidden with nothing picked.
        assertEquals(View.GONE, shown(R.id.spotPhotosErrorContainer));
        assertEquals(View.GONE, shown(R.id.categoriesErrorContainer));
        // Refused: a non-YouTube host, a YouTube path other than watch, and a short link with no
        // video id.
        for (String bad : new String[] {"https://vimeo.com/watch", "https://youtube.com/channel/x", "https://youtu.be/"}) {
            type(R.id.spotVideoEditText, bad);
            save();
            assertEquals(bad, View.VISIBLE, shown(R.id.spotVideoErrorContainer));
        }
        assertEquals("Old", stored("s1").getTitle());
    }

    /** Photo strip: add cell (below 5), stored images, picked files; remove hits the cell's photo. */
    @Test
    public void photoStripPositions() throws IOException {
        start(CommonKeys.Companion.getEXTRA_SPOT(), ownSpot("u1", "u2"));
        // Two stored images leave room for three: LIMIT is 5 − 2.
        assertEquals(3, pick(3, "A", "B", "C").getIntExtra(PickerActivity.LIMIT, 0));
        assertEquals(5, photoCells());
        // With five photos the add cell is gone, and position 0 is u1.
        assertEquals(null, photoCell(0).findViewById(R.id.addPhotoContainer));
        photoCell(0).findViewById(R.id.clearPhotoBtn).performClick();
        // Removing u1 leaves four photos, so the add cell returns and the count stays 5: add, u2,
        // A, B, C.
        assertEquals(5, photoCells());
        // Position 3 is now B, leaving u2, A and C to be stored in that order.
        photoCell(3).findViewById(R.id.clearPhotoBtn).performClick();
        assertEquals(4, photoCells());
        save();
        List<String> images = stored("s1").getImages();
        assertEquals("u2", images.get(0));
        assertEquals(Arrays.asList("A", "C"), Arrays.asList(content(images.get(1)), content(images.get(2))));
    }
}
