/*
 * Robolectric tests for PermissRequestDialog: its message and button setters, and the routing of
 * each button and the back key to a listener. Every click appends to one string, so both which
 * callback ran and how many times are checked.
 */
package com.welvanix.dolphin.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;

import com.welvanix.dolphin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissRequestDialogTest {
    private PermissRequestDialog dialog;
    /**
     * Shared by both callbacks, so a test compares the exact sequence, such as "cancel;cancel;"
     * for two cancels.
     */
    private final StringBuilder clicks = new StringBuilder();

    @Before
    public void setUp() {
        dialog = new PermissRequestDialog(Robolectric.setupActivity(Activity.class));
        dialog.setOnClickListener(new PermissRequestDialog.OnClickListener() {
            @Override
            public void onOkClick() {
                clicks.append("ok;");
            }

            @Override
            public void onCancelClick() {
                clicks.append("cancel;");
            }
        });
    }

    @Test
    public void showsMessageAndOkReachesListener() {
        dialog.setMessage("请允许使用相机");
        dialog.setOkBtn("允许", Color.BLUE);
        // Takes a string resource id rather than text; the check below shows it resolving to the
        // library's cancel string.
        dialog.setCancleBtn(R.string.dolphin_cancel);
        dialog.show();
        assertEquals("请允许使用相机", dialog.getMessage());
        Button ok = dialog.findViewById(R.id.dialog_warnning_ok_button);
        assertEquals("允许", ok.getText().toString());
        assertEquals(Color.BLUE, ok.getCurrentTextColor());
        assertEquals("取消", ((Button) dialog.findViewById(R.id.dialog_warnning_cancel_button)).getText().toString());

        // One OK click must both reach onOkClick and dismiss the dialog.
        ok.performClick();
        assertEquals("ok;", clicks.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelButtonAndBackReachOnCancelClick() {
        dialog.show();
        dialog.findViewById(R.id.dialog_warnning_cancel_button).performClick();
        assertFalse(dialog.isShowing());

        dialog.show();
        // Back is routed through the dialog's cancel path, which is queued, so the main looper is
        // idled before the dialog and the listener are checked.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("cancel;cancel;", clicks.toString());

        // With no listener, a button still dismisses the dialog, and the click does not throw.
        dialog.setOnClickListener(null);
        dialog.show();
        dialog.findViewById(R.id.dialog_warnning_ok_button).performClick();
        assertFalse(dialog.isShowing());
    }
}
