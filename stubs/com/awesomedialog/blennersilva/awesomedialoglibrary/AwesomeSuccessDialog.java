// Stand-in for the AwesomeDialog library's success dialog, written for this project.
package com.awesomedialog.blennersilva.awesomedialoglibrary;

import android.content.Context;

import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure;

/**
 * Dialog with a positive and a negative button, each shown once its text or click was set.
 */
public class AwesomeSuccessDialog extends AwesomeDialogBuilder<AwesomeSuccessDialog> {
    private final ButtonSpec positive = new ButtonSpec();
    private final ButtonSpec negative = new ButtonSpec();

    public AwesomeSuccessDialog(Context context) {
        super(context);
    }

    public AwesomeSuccessDialog setPositiveButtonText(CharSequence text) {
        positive.text = text;
        return this;
    }

    public AwesomeSuccessDialog setNegativeButtonText(CharSequence text) {
        negative.text = text;
        return this;
    }

    public AwesomeSuccessDialog setPositiveButtonbackgroundColor(int colorRes) {
        positive.backgroundColor = colorRes;
        return this;
    }

    public AwesomeSuccessDialog setPositiveButtonClick(Closure click) {
        positive.click = click;
        return this;
    }

    public AwesomeSuccessDialog setNegativeButtonClick(Closure click) {
        negative.click = click;
        return this;
    }

    @Override
    protected void addButtons() {
        if (positive.isSet())
            addButton(positive, "OK");
        if (negative.isSet())
            addButton(negative, "Cancel");
    }
}
