/*
 * Permission dialog with a message and OK and cancel buttons that reports presses to an optional
 * listener. Every constructor runs init, which inflates the layout, keeps the message view and
 * wires both buttons. A button press dismisses the dialog and then calls onOkClick or
 * onCancelClick. Cancelling also calls onCancelClick, followed by any cancel listener passed to
 * the three-argument constructor. The text setters work on views from this layout, so they rely on
 * init having run.
 */
package com.welvanix.dolphin.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.welvanix.dolphin.R;

/**
 * 权限请求对话框
 */
public class PermissRequestDialog extends BaseDialog {
    /**
     * Optional; while it is null, the buttons only dismiss the dialog.
     */
    private OnClickListener mOnClickListener;
    private TextView messageTextView;
    private DialogInterface.OnCancelListener mCancelListener;

    public PermissRequestDialog(Context context) {
        super(context);
        init(context);
    }

    public PermissRequestDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    protected PermissRequestDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        // init installs its own cancel listener, so the one passed in is kept here and called from
        // it.
        mCancelListener = cancelListener;
        init(context);
    }

    public void setOnClickListener ( OnClickListener pOnClickListener )
    {
        mOnClickListener = pOnClickListener;
    }

    public void setMessage ( String message )
    {
        messageTextView.setText ( message );
    }
    /**
     * LinkMovementMethod makes links and clickable spans in the message respond to taps.
     */
    public void setMessageSpan(CharSequence message){
        messageTextView.setText(message);
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setMessage(@StringRes int message){
        messageTextView.setText(message);
    }

    /**
     * Returns null only when no message view was found in the layout.
     */
    public String getMessage(){
        return  messageTextView != null? messageTextView.getText().toString():null;
    }

    private void init(Context context) {
        // Inflated without a parent, so the layout's root params are not applied until
        // setContentView.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_permiss, null);
        // Touching outside the dialog counts as a cancel and reaches the OnCancelListener below.
        setCanceledOnTouchOutside(true);
        setContentView(dialogView);

        messageTextView = dialogView.findViewById ( R.id.dialog_warnning_title_text_view );

        dialogView.findViewById ( R.id.dialog_warnning_cancel_button ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so a listener that opens
                // another dialog does not stack on this one.
                dismiss ();
                if ( mOnClickListener != null )
                {
                    mOnClickListener.onCancelClick ();
                }
            }
        });

        dialogView.findViewById ( R.id.dialog_warnning_ok_button ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss ();
                if ( mOnClickListener != null )
                {
                    mOnClickListener.onOkClick ();
                }
            }
        });
        // Back or an outside touch goes through here and reports onCancelClick, just as the cancel
        // button does.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismiss ();
                if (mOnClickListener!=null){
                    mOnClickListener.onCancelClick();
                }
                if (mCancelListener != null) {
                    mCancelListener.onCancel(dialog);
                }
            }
        });
    }

    /**
     * Callbacks for the two buttons; onCancelClick also fires when the dialog is cancelled.
     */
    public interface OnClickListener
    {
        void onOkClick ();

        void onCancelClick();
    }
    /**
     * color is a color int passed to setTextColor, not a color resource id.
     */
    public void setCancleBtn(String cancle,int color){
        TextView cancleText = findViewById ( R.id.dialog_warnning_cancel_button );
        cancleText.setText(cancle);
        cancleText.setTextColor(color);
    }
    public void setOkBtn(String ok,int color){
        TextView okText = findViewById ( R.id.dialog_warnning_ok_button );
        okText.setText(ok);
        okText.setTextColor(color);
    }
    public void setCancleBtn(String cancle){
        TextView cancleText = findViewById ( R.id.dialog_warnning_cancel_button );
        cancleText.setText(cancle);
    }
    public void setOkBtn(String ok){
        TextView okText = findViewById ( R.id.dialog_warnning_ok_button );
        okText.setText(ok);
    }
    public void setCancleBtn(@StringRes int cancle){
        TextView cancleText = findViewById ( R.id.dialog_warnning_cancel_button );
        // The resource id is resolved through the dialog's context before it is set as text.
        cancleText.setText(getContext().getResources().getString(cancle));
    }
    public void setOkBtn(@StringRes int ok){
        TextView okText = findViewById ( R.id.dialog_warnning_ok_button );
        okText.setText(getContext().getResources().getString(ok));
    }
}
