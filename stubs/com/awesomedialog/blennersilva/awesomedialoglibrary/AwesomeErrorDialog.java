// Stand-in for the AwesomeDialog library's error dialog, written for this project.
package com.awesomedialog.blennersilva.awesomedialoglibrary;

import android.content.Context;
import android.view.View;

import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure;

/**
 * Dialog with a single button, which always shows, and optional custom views under the message.
 */
public class AwesomeErrorDialog extends AwesomeDialogBuilder<AwesomeErrorDialog> {
    private final ButtonSpec button = new ButtonSpec();

    public AwesomeErrorDialog(Context context) {
        super(context);
    }

    public AwesomeErrorDialog setButtonText(CharSequence text) {
        button.text = text;
        return this;
    }

    public AwesomeErrorDialog setButtonBackgroundColor(int colorRes) {
        button.backgroundColor = colorRes;
        return this;
    }

    public AwesomeErrorDialog setErrorButtonClick(Closure click) {
        button.click = click;
        return this;
    }

    /** Places the view under the message, above the button. */
    public AwesomeErrorDialog addCustomView(View view) {
        addCustom(view);
        return this;
    }

    @Override
    protected void addButtons() {
        addButton(button, "OK");
    }
}
