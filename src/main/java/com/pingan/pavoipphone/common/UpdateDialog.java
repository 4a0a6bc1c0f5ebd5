/*
 * Shows a centered dialog built from the update_dialog layout, with two text fields and OK and
 * Cancel buttons whose text, color, visibility and click handling callers set after construction.
 * The constructor inflates the layout and fits its width to the screen, and the setters then look
 * views up by id in that layout. A DialogInterface callback is told when the dialog window is
 * attached and detached, so callers can react to the dialog being shown and hidden.
 */
package com.pingan.pavoipphone.common;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pingan.pavoipphone.R;

public class UpdateDialog extends Dialog {
    private static final String TAG = "CommonDialog";

    Context context;
    DialogInterface dialogInterface;

    /**
     * Callback pair invoked from onAttachedToWindow and onDetachedFromWindow respectively.
     */
    public interface DialogInterface {
        void contentShow();
        void contentHide();
    }

    public UpdateDialog(final Context context, DialogInterface dialogInterface) {
        super(context, R.style.MyDialog);
        // A null callback is replaced by one that does nothing, so callers may pass null.
        this.dialogInterface = dialogInterface != null ? dialogInterface : new DialogInterface() {
            @Override
            public void contentShow() {
            }

            @Override
            public void contentHide() {
            }
        };
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View commDialogView = layoutInflater.inflate(R.layout.update_dialog,
                null);

        int screeenWidth = getWindow().getWindowManager().getDefaultDisplay()
                .getWidth();
        int commDialogWidth = context.getResources().getDimensionPixelSize(
                R.dimen.commDialog_width);
        ViewGroup.LayoutParams params = null;
        // Uses the commDialog_width dimension when it leaves at least 20 px of screen width spare,
        // otherwise screen width minus 20; on a 720 px screen a 680 px dimension is kept, while
        // 720 is cut to 700.
        if (commDialogWidth <= screeenWidth - 20) {
            params = new ViewGroup.LayoutParams(context.getResources()
                    .getDimensionPixelSize(R.dimen.commDialog_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            params = new ViewGroup.LayoutParams(screeenWidth - 20,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Content is set here in the constructor, so the setters below can find their views as
        // soon as the dialog exists.
        setContentView(commDialogView, params);

        WindowManager.LayoutParams lay = getWindow().getAttributes();
        lay.gravity = Gravity.CENTER;
    }

    public void setContent(String content) {
        ((TextView) findViewById(R.id.content)).setText(content);
    }
    public void setContent2(String content) {
        ((TextView) findViewById(R.id.phonenum1)).setText(content);
    }

    public void setOkBtnText(String text) {
        ((Button) findViewById(R.id.okBtn)).setText(text);
    }

    public void setCancelBtnText(String text) {
        ((Button) findViewById(R.id.cancelBtn)).setText(text);
    }

    public void setOkBtnColor(int color) {
        ((Button) findViewById(R.id.okBtn)).setTextColor(color);
    }

    public void setCancelBtnColor(int color) {
        ((Button) findViewById(R.id.cancelBtn)).setTextColor(color);
    }

    public void setCancelBtnListener(android.view.View.OnClickListener listener) {
        ((Button) findViewById(R.id.cancelBtn)).setOnClickListener(listener);
    }
    public void setCancelBtnGone() {
        ((Button) findViewById(R.id.cancelBtn)).setVisibility(View.GONE);
    }

    public void setOkBtnListener(android.view.View.OnClickListener listener) {
        ((Button) findViewById(R.id.okBtn)).setOnClickListener(listener);
    }

    public void setContent2Gone() {
        ((TextView) findViewById(R.id.phonenum1)).setVisibility(View.GONE);
    }

    public void setContentGone() {
        ((TextView) findViewById(R.id.content)).setVisibility(View.GONE);
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (dialogInterface != null) {
            dialogInterface.contentShow();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (dialogInterface != null) {
            dialogInterface.contentHide();
        }
    }

    /**
     * Makes Cancel just dismiss the dialog, replacing any listener set on it before.
     */
    public void setDefaultCancelBtnListener() {
        setCancelBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
