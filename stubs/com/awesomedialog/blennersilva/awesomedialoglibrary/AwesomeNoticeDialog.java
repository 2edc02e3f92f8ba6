// Stand-in for the AwesomeDialog library's notice dialog, written for this project.
package com.awesomedialog.blennersilva.awesomedialoglibrary;

import android.content.Context;

import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure;

/**
 * Dialog with a single button, which always shows.
 */
public class AwesomeNoticeDialog extends AwesomeDialogBuilder<AwesomeNoticeDialog> {
    private final ButtonSpec button = new ButtonSpec();

    public AwesomeNoticeDialog(Context context) {
        super(context);
    }

    public AwesomeNoticeDialog setButtonText(CharSequence text) {
        button.text = text;
        return this;
    }

    public AwesomeNoticeDialog setButtonBackgroundColor(int colorRes) {
        button.backgroundColor = colorRes;
        return this;
    }

    public AwesomeNoticeDialog setNoticeButtonClick(Closure click) {
        button.click = click;
        return this;
    }

    @Override
    protected void addButtons() {
        addButton(button, "OK");
    }
}
