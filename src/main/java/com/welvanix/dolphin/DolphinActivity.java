/*
 * Configures a WebView and answers its HTML file-upload requests with a photo taken by the camera
 * or picked from the gallery, leaving title and progress handling to subclasses. The chrome client
 * stores the page's upload callback in one of two static fields and shows a source dialog. The
 * chosen action passes an EasyPermissions check and then starts another activity for a result.
 * onActivityResult resolves a file path, handleFile checks that it exists, and getResultImage
 * turns it into a Uri for resultAction. Each answer, a Uri or null, clears the stored callback so
 * that a later chooser request is accepted.
 */
package com.welvanix.dolphin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welvanix.dolphin.utils.FileProvider;
import com.welvanix.dolphin.utils.toastUtils.ToastUtils;

import pub.devrel.easypermissions.EasyPermissions;

import java.io.File;
import java.util.List;

public abstract class DolphinActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Static, so the pending request is shared by every instance; non-null means a request is
     * waiting for an answer and new ones are refused.
     */
    public static ValueCallback<Uri> mUploadMessage = null;
    public static ValueCallback<Uri[]> mUploadCallbackAboveL = null;

    /**
     * Path of the photo being captured: takeAction sets it before the camera starts, and
     * onActivityResult reads it back for REQUEST_TAKE_PICTURE.
     */
    private String takeSavePath;
    private static final String CAPTURE_PATH = Environment.getExternalStorageDirectory() + File.separator + "DCIM" + File.separator + "Camera";
    /**
     * The REQUEST_ codes identify activity results, while the three public codes below identify
     * permission requests; onActivityResult and the permission callbacks dispatch on these values.
     */
    private final static int REQUEST_TAKE_PICTURE = 6484;
    private final static int REQUEST_PICK_PICTURE = 6485;
    private final static int REQUEST_PICK_VIDEO = 6486;
    public static final int SD_STORAGE_CODE = 999;
    public static final int SD_STORAGE_VIDEO_CODE = 998;
    public static final int CAMERA_MEDIA_STORAGE_CODE = 2000;


    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    protected void setWebViewSetting(WebView webView) {
        if (webView == null) {
            return;
        }
        WebSettings ws = webView.getSettings();
        ws.setLoadWithOverviewMode(false);
        ws.setSaveFormData(true); //保存表单数据
        ws.setSupportZoom(true);  //支持缩放
        ws.setBuiltInZoomControls(true);  //启用内置缩放装置
        ws.setDisplayZoomControls(false);  //禁用以前zoom控制
        ws.setCacheMode(WebSettings.LOAD_DEFAULT); //使用默认缓存模式
        ws.setUseWideViewPort(true); //设置此属性，可任意比例缩放。大视图模式
        ws.setLoadWithOverviewMode(true);//与setUseWideViewPort(true)一起解决网页自适应问题
        webView.setInitialScale(1); //设置初始加载的时候缩放屏幕的百分比
        ws.setJavaScriptEnabled(true); //启用javascript
        ws.setBlockNetworkImage(false); //同步加载图片
        ws.setDomStorageEnabled(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setAllowContentAccess(true); // 是否可访问Content Provider的资源，默认值 true
        ws.setAllowFileAccess(true);    // 是否可访问本地文件，默认值 true

        ws.setAllowFileAccessFromFileURLs(false); //是否允许通过file url加载的Javascript访问其他本地文件
        ws.setAllowUniversalAccessFromFileURLs(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); //https页面不加载http资源(5.0以下默认允许，5.0+默认禁止)
        }
        ws.setTextZoom(100);

        // Installed before loadUrl runs, so the first page's title, progress and file inputs
        // already reach this client.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                DolphinActivity.this.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                DolphinActivity.this.onProgressChanged(view, newProgress);
            }

            // These three overloads carry no @Override; they match the signatures that older
            // WebView versions call for a file input, and all three route to the same dialog.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                if (mUploadMessage != null) {
                    return;
                }
                mUploadMessage = uploadMsg;
                showPickerOrTakeDialog();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                if (mUploadMessage != null) {
                    return;
                }
                mUploadMessage = uploadMsg;
                showPickerOrTakeDialog();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                if (mUploadMessage != null) {
                    return;
                }
                mUploadMessage = uploadMsg;
                showPickerOrTakeDialog();
            }

            // Returning true commits to calling uploadMsg once later; while an earlier request is
            // still pending, returning false declines this one.
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> uploadMsg,
                                             FileChooserParams fileChooserParams) {
                if (mUploadCallbackAboveL != null) {
                    return false;
                }
                mUploadCallbackAboveL = uploadMsg;
                showPickerOrTakeDialog();
                return true;
            }
        });
        loadUrl(webView);
    }

    public void showPickerOrTakeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DolphinActivity.this);
        // Index 0 of R.array.image_type takes a photo and index 1 picks one; any other index does
        // nothing.
        builder.setItems(R.array.image_type, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    take();
                } else if (which == 1) {
                    pick();
                }
            }
        });
        AlertDialog picDialog = builder.create();
        // Cancelling the dialog answers null, which releases the stored callback so the page can
        // ask again.
        picDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                resultNull();
            }
        });
        picDialog.show(); //显示使用图片来源对话框
    }

    /**
     * 拍照
     */
    public void take() {
        // All three permissions are needed; otherwise EasyPermissions asks for them, and the
        // outcome comes back through onRequestPermissionsResult to onPermissionsGranted or
        // onPermissionsDenied with CAMERA_MEDIA_STORAGE_CODE.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            takeAction();
        } else {
            EasyPermissions.requestPermissions(this, "请允许使用相机拍摄照片和访问存储卡权限",
                    CAMERA_MEDIA_STORAGE_CODE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * 启动相机拍照
     */
    private void takeAction() {
        long date = System.currentTimeMillis();
        // The file name is the current time in milliseconds, e.g. 1234567890123 gives
        // CAPTURE_PATH/1234567890123.jpg.
        takeSavePath = CAPTURE_PATH + File.separator + date + ".jpg";
        //准备intent
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // The directory must exist before the camera writes to it; mkdirs just returns false when
        // it is already there.
        new File(CAPTURE_PATH).mkdirs();
        // With EXTRA_OUTPUT the camera writes the image to this Uri, so the result Intent's data
        // is not read; takeSavePath is used instead.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, new File(takeSavePath)));
        startActivityForResult(intent, REQUEST_TAKE_PICTURE);
    }

    /**
     * 选择图片
     */
    public void pick() {
        if (EasyPermissions.hasPermissions(DolphinActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            pickAction();
        } else {
            EasyPermissions.requestPermissions(this, "请求访问存储卡权限", SD_STORAGE_CODE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * A failure to start the picker is logged and answered with null.
     */
    private void pickAction() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Catches failures to start the picker, such as no app handling ACTION_PICK for images.
        try {
            startActivityForResult(intent, REQUEST_PICK_PICTURE);
        } catch (Exception e) {
            e.printStackTrace();
            errorResultCallBack();
        }
    }

    /**
     * 选择Video
     */
    public void pickVideo() {
        // Same flow as pick, but with video codes, so the result arrives as REQUEST_PICK_VIDEO.
        if (EasyPermissions.hasPermissions(DolphinActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            pickVideoAction();
        } else {
            EasyPermissions.requestPermissions(this, "请求访问存储卡权限", SD_STORAGE_VIDEO_CODE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    @SuppressWarnings("deprecation")
    private void pickVideoAction() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        try {
            startActivityForResult(intent, REQUEST_PICK_VIDEO);
        } catch (Exception e) {
            e.printStackTrace();
            errorResultCallBack();
        }
    }

    /**
     * Final so subclasses cannot bypass the hand-off to EasyPermissions.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions splits the results into granted and denied lists and calls this
        // activity's onPermissionsGranted and onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Each grant re-enters the public entry point, which checks permissions again before
        // acting. A partial camera grant is answered by onPermissionsDenied, so take() is
        // re-entered only once all three are held.
        switch (requestCode) {
            case CAMERA_MEDIA_STORAGE_CODE:
                if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    take();
                }
                break;
            case SD_STORAGE_CODE:
                pick();
                break;
            case SD_STORAGE_VIDEO_CODE:
                pickVideo();
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> deniedPermissions) {
        // Any denial among the three request codes answers the page with null; other codes are
        // ignored.
        switch (requestCode) {
            case CAMERA_MEDIA_STORAGE_CODE:
            case SD_STORAGE_CODE:
            case SD_STORAGE_VIDEO_CODE:
                errorResultCallBack();
                break;
        }
    }

    private void errorResultCallBack() {
        // A null path makes new File throw NullPointerException inside getResultImage, whose catch
        // calls resultNull, so the page receives null.
        getResultImage(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picked images and videos share one path: a RESULT_OK with a Uri is resolved to a file
        // path, and anything else answers null.
        if (requestCode == REQUEST_PICK_PICTURE || requestCode == REQUEST_PICK_VIDEO) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    errorResultCallBack();
                    return;
                }
                Uri uri = data.getData();
                if (uri == null) {
                    errorResultCallBack();
                    return;
                }
                try {
                    // The DATA column of the returned row holds a filesystem path; a missing
                    // column or a file that does not exist ends in an error answer.
                    Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        String currentFilePath;
                        int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (dataColumnIndex > -1) {
                            currentFilePath = cursor.getString(dataColumnIndex);
                            File file = new File(currentFilePath);
                            handleFile(file.exists() ? currentFilePath : null);
                        } else {
                            errorResultCallBack();
                        }
                        cursor.close();
                    } else {
                        if (cursor != null) {
                            cursor.close();
                        }
                        String currentFilePath = uri.toString().replace("file://", "");
                        handleFile(currentFilePath);
                    }
                } catch (Exception e) {
                    ToastUtils.toastShort(this, ">请确认已允许本应用使用“读取和修改SD卡内容”的权限!");
                    errorResultCallBack();
                }
            } else {
                errorResultCallBack();
            }
        } else if (requestCode == REQUEST_TAKE_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                handleFile(takeSavePath);
            } else {
                errorResultCallBack();
            }
        }
    }

    private void handleFile(String imagePath) {
        // A null, empty or missing path shows a toast and answers null instead of a Uri.
        if (TextUtils.isEmpty(imagePath) || !new File(imagePath).exists()) {
            ToastUtils.toastShort(this, "文件不存在");
            errorResultCallBack();
            return;
        }
        getResultImage(imagePath);
    }

    public void getResultImage(String imagePath) {
        try {
            // Any exception from building the Uri, including a null path, falls back to
            // resultNull, so the callback is still cleared.
            Uri uri = FileProvider.getUriForFile(this,new File(imagePath));
            resultAction(uri);
        } catch (Exception e) {
            resultNull();
        }
    }

    private void resultAction(Uri uri) {
        // The array callback takes precedence; only one of the two callbacks is answered, and it
        // is then cleared.
        if (mUploadCallbackAboveL != null) {
            if (uri != null) {
                Uri[] uris = new Uri[1];
                uris[0] = uri;
                mUploadCallbackAboveL.onReceiveValue(uris);
            }
            mUploadCallbackAboveL = null;
        } else if (mUploadMessage != null) {
            if (uri != null) {
                mUploadMessage.onReceiveValue(uri);
            }
            mUploadMessage = null;
        }
    }

    /**
     * Static, so it clears the shared callbacks without an activity instance; it checks them in
     * the same order as resultAction.
     */
    public static void resultNull() {
        if (mUploadCallbackAboveL != null) {
            mUploadCallbackAboveL.onReceiveValue(null);
            mUploadCallbackAboveL = null;
        } else if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }
    }


    /**
     * Protected so a subclass can load something else; a null WebView is ignored.
     */
    protected void loadUrl(WebView webView) {
        if (webView != null) {
            webView.loadUrl(getResources().getString(R.string.dolphin_h5_url));
        }
    }

    /*获取web的title*/
    protected abstract void onReceivedTitle(WebView view, String title);

    /*web加载进度*/
    protected abstract void onProgressChanged(WebView view, int newProgress);


}
