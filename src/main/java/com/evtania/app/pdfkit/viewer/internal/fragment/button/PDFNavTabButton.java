package com.evtania.app.pdfkit.viewer.internal.fragment.button;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A button of the editor's navigation tabs: an icon above its text. A disabled button does not
 * call its action listener.
 */
public class PDFNavTabButton extends TextView {

    public static abstract class ActionListenerAdapter {
        public abstract void onButtonClicked(PDFNavTabButton button);
    }

    public PDFNavTabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIcon(int drawableId) {
        setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);
    }

    public void setActionListener(final ActionListenerAdapter listener) {
        setOnClickListener(listener == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnabled()) {
                    listener.onButtonClicked(PDFNavTabButton.this);
                }
            }
        });
    }
}
