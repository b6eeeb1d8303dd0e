package com.welvanix.dolphin.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welvanix.dolphin.DolphinActivity;
import com.welvanix.dolphin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the example as the page and the phone would. Under Robolectric the camera's and the
 * gallery's answers are handed in here: the camera by writing the photo where it was told, the
 * gallery by {@link Gallery}.
 */
@RunWith(RobolectricTestRunner.class)
public class DolphinActivityTest {
    /**
     * Expected text of the rationale dialog shown before asking again for READ_EXTERNAL_STORAGE.
     */
    private static final String STORAGE_REASON = "请求访问存储卡权限";
    /** One external storage for every test, as DolphinActivity and FileProvider keep its path. */
    private static File external;

    private ExampleActivity activity;
    /**
     * Every array handed to the upload callback from askForFile, null included, so a double answer
     * shows up as a size of two.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        if (external == null) {
            external = Files.createTempDirectory("dolphin-external").toFile();
        }
        // Pointed at the same folder before every test, so the paths checked below start with that
        // folder's external root.
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        // The callbacks are static and outlive the activity; left set, a request pending from an
        // earlier test would change how the next one is answered.
        DolphinActivity.mUploadMessage = null;
        DolphinActivity.mUploadCallbackAboveL = null;
        Gallery.answer = null;
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        activity = Robolectric.setupActivity(ExampleActivity.class);
    }

    @Test
    public void opensPageAndReportsTitleAndProgress() {
        // The page loaded on create is the dolphin_h5_url string, with JavaScript on, text zoom
        // fixed at 100 and mixed content refused.
        assertEquals(activity.getString(R.string.dolphin_h5_url), shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertEquals(100, activity.webView.getSettings().getTextZoom());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());

        // Title and progress go through the chrome client to the activity's overridable hooks,
        // which ExampleActivity sends to the title and the progress bar.
        chromeClient().onReceivedTitle(activity.webView, "Dolphin");
        chromeClient().onProgressChanged(activity.webView, 42);
        assertEquals("Dolphin", activity.getTitle().toString());
        assertEquals(42, activity.progressBar.getProgress());
    }

    @Test
    public void chooserOffersTakeThenPickAndCancelAnswersNull() {
        AlertDialog chooser = askForFile();
        ListView items = chooser.getListView();
        assertEquals("拍照", items.getAdapter().getItem(0));
        assertEquals("从相册选择", items.getAdapter().getItem(1));
        // While a request is pending a second one is refused with false, and its callback must
        // never be called, since fail throws.
        assertFalse(chromeClient().onShowFileChooser(activity.webView, value -> fail(), null));

        // Cancelling the chooser answers the pending callback with null once and clears the static
        // field.
        chooser.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertNull(DolphinActivity.mUploadCallbackAboveL);
    }

    @Test
    public void olderChooserFormAnswersThroughSingleUriCallback() throws Exception {
        List<Uri> single = new ArrayList<>();
        ValueCallback<Uri> callback = single::add;
        // The older single-Uri form is not on the WebChromeClient API used here, so it is found by
        // reflection on the concrete client class.
        Method openFileChooser = chromeClient().getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
        openFileChooser.setAccessible(true);
        openFileChooser.invoke(chromeClient(), callback, "image/*", "");
        // This form is kept in mUploadMessage, not in the array-callback field.
        assertEquals(callback, DolphinActivity.mUploadMessage);

        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, single.size());
        assertNull(single.get(0));
        assertNull(DolphinActivity.mUploadMessage);
    }

    @Test
    public void takesPhotoIntoCameraFolder() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        chooseItem(askForFile(), 0);
        Intent camera = startedIntent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write to a content Uri under the library's fileprovider authority:
        // external/DCIM/Camera/ plus digits plus .jpg; the test relies on the last segment naming
        // the file.
        assertTrue(output.toString().matches("content://com\\.welvanix\\.dolphin\\.fileprovider/external/DCIM/Camera/\\d+\\.jpg"));

        // The camera's reply is the file at the path it was given; without that file an OK result
        // is answered with null and a toast, as the next test shows.
        File photo = new File(external, "DCIM/Camera/" + output.getLastPathSegment());
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertAnswered(output);
    }

    @Test
    public void missingOrCancelledPhotoAnswersNull() {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        chooseItem(askForFile(), 0);
        // RESULT_OK with no file written toasts the missing-file message and answers null.
        shadowOf(activity).receiveResult(startedIntent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, null);
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
        assertAnswered(null);

        answers.clear();
        chooseItem(askForFile(), 0);
        // A cancelled capture answers null with no toast check, and the callback is still cleared.
        shadowOf(activity).receiveResult(startedIntent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);
        assertAnswered(null);
    }

    @Test
    public void picksPictureFromGallery() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        chooseItem(askForFile(), 1);
        Intent pick = startedIntent(Intent.ACTION_PICK);
        assertEquals("image/*", pick.getType());

        // The gallery row gives the file's path; the activity reads that DATA column and returns a
        // fileprovider Uri for it, so external/Pictures/sea.jpg comes back as
        // .../fileprovider/external/Pictures/sea.jpg.
        Gallery.answer = picture("Pictures/sea.jpg").getPath();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
        assertAnswered(Uri.parse("content://com.welvanix.dolphin.fileprovider/external/Pictures/sea.jpg"));
    }

    @Test
    public void pickedUriWithoutRowIsTakenAsPath() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        chooseItem(askForFile(), 1);
        File file = picture("Download/shell.jpg");
        // A file Uri has no gallery row, so the activity falls back to the Uri's own path before
        // building the fileprovider Uri.
        shadowOf(activity).receiveResult(startedIntent(Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertAnswered(Uri.parse("content://com.welvanix.dolphin.fileprovider/external/Download/shell.jpg"));
    }

    @Test
    public void failedPicksAnswerNull() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri image = Uri.parse("content://gallery/images/2");
        // Five failure cases, read down the arrays: no result intent; an intent without data; a
        // row naming a missing file, which toasts; a query that throws SecurityException, which
        // toasts the storage-permission hint; and a cancelled result. Every case must answer null
        // exactly once.
        Object[] galleryAnswers = {null, null, new File(external, "gone.jpg").getPath(), new SecurityException(), null};
        Intent[] results = {null, new Intent(), new Intent().setData(image), new Intent().setData(image), new Intent().setData(image)};
        String[] toasts = {null, null, "文件不存在", ">请确认已允许本应用使用“读取和修改SD卡内容”的权限!", null};
        int[] codes = {Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_CANCELED};
        for (int i = 0; i < results.length; i++) {
            answers.clear();
            // Cleared so a toast from an earlier case cannot satisfy a null expectation.
            ShadowToast.reset();
            Gallery.answer = galleryAnswers[i];
            chooseItem(askForFile(), 1);
            shadowOf(activity).receiveResult(startedIntent(Intent.ACTION_PICK), codes[i], results[i]);
            assertEquals("case " + i, toasts[i], ShadowToast.getTextOfLatestToast());
            assertAnswered(null);
        }

        answers.clear();
        // With activity checking on, starting ACTION_PICK finds no handler, so choosing the
        // gallery must answer null at once without any result.
        shadowOf(activity.getApplication()).checkActivities(true);
        chooseItem(askForFile(), 1);
        assertAnswered(null);
    }

    @Test
    public void picksVideo() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Dismissing, unlike cancelling in the chooser test, leaves the callback pending, so
        // pickVideo's result has somewhere to go.
        askForFile().dismiss();
        activity.pickVideo();
        Intent pick = startedIntent(Intent.ACTION_PICK);
        assertEquals("video/*", pick.getType());

        Gallery.answer = picture("Movies/wave.mp4").getPath();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/video/1")));
        assertAnswered(Uri.parse("content://com.welvanix.dolphin.fileprovider/external/Movies/wave.mp4"));
    }

    @Test
    public void grantedPermissionsResumeTheAction() {
        // With no permissions granted, pickVideo only asks, using SD_STORAGE_VIDEO_CODE; granting
        // them resumes the pick without calling it again.
        activity.pickVideo();
        grantLastRequest(DolphinActivity.SD_STORAGE_VIDEO_CODE);
        assertEquals("video/*", startedIntent(Intent.ACTION_PICK).getType());

        chooseItem(askForFile(), 0);
        // The camera item asks with CAMERA_MEDIA_STORAGE_CODE, and a full grant goes on to start
        // the capture intent.
        grantLastRequest(DolphinActivity.CAMERA_MEDIA_STORAGE_CODE);
        startedIntent(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    @Test
    public void partialCameraGrantAnswersNullWithoutAskingAgain() {
        chooseItem(askForFile(), 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two of three granted, the third denied: the flow gives up with a null answer.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The same request object shows that no new permission request followed the partial
        // denial.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertAnswered(null);
    }

    @Test
    public void deniedPermissionAnswersNullAndRationaleIsShown() {
        chooseItem(askForFile(), 1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(DolphinActivity.SD_STORAGE_CODE, request.requestCode);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results(request, PackageManager.PERMISSION_DENIED));
        assertAnswered(null);

        // Once rationale is due, pick shows an explanatory dialog with STORAGE_REASON instead of
        // asking straight away; the idle lets the dialog appear.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        activity.pick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(STORAGE_REASON, message.getText().toString());
    }

    private WebChromeClient chromeClient() {
        return shadowOf(activity.webView).getWebChromeClient();
    }

    /**
     * Asserts the request is accepted, then takes the chooser as the newest dialog, so it must run
     * before any other dialog appears.
     */
    private AlertDialog askForFile() {
        assertTrue(chromeClient().onShowFileChooser(activity.webView, answers::add, null));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void chooseItem(AlertDialog chooser, int which) {
        // Posted work from the item click, such as a permission request or a started intent, only
        // runs once the looper is idled.
        chooser.getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent startedIntent(String action) {
        // Pops the next started intent, so each call consumes one and a second call finds the
        // following start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /**
     * Grants in the shadow application first, so checks made after the result callback also see
     * the permissions as held.
     */
    private void grantLastRequest(int requestCode) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        grant(request.requestedPermissions);
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, results(request, PackageManager.PERMISSION_GRANTED));
    }

    /**
     * One result per requested permission, all alike, as the platform reports them.
     */
    private static int[] results(ShadowActivity.PermissionsRequest request, int result) {
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        return results;
    }

    /**
     * Creates an empty file under the external root, with its folders, and returns it; the
     * activity only needs the file to exist.
     */
    private static File picture(String path) throws Exception {
        File file = new File(external, path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    private void assertAnswered(Uri uri) {
        assertEquals(1, answers.size());
        // A null Uri expects a null array, not an array holding null.
        assertArrayEquals(uri == null ? null : new Uri[]{uri}, answers.get(0));
        assertNull(DolphinActivity.mUploadCallbackAboveL);
    }

    private static void fail() {
        throw new AssertionError("a second request must not be answered");
    }

    /** The phone's gallery: answers the DATA column with {@link #answer}, or throws it. */
    public static class Gallery extends ContentProvider {
        /**
         * A String path becomes the single DATA row, null gives an empty cursor, and a
         * RuntimeException is thrown from query.
         */
        static Object answer;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (answer instanceof RuntimeException) {
                throw (RuntimeException) answer;
            }
            // The column is MediaStore's DATA, which the activity reads to turn a picked Uri into
            // a file path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            if (answer != null) {
                cursor.addRow(new Object[]{answer});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
