// Stand-in for the AwesomeDialog library's info dialog, written for this project.
package com.awesomedialog.blennersilva.awesomedialoglibrary;

import android.content.Context;

import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure;

/**
 * Dialog with positive, neutral and negative buttons, each shown once its text or click was set.
 */
public class AwesomeInfoDialog extends AwesomeDialogBuilder<AwesomeInfoDialog> {
    private final ButtonSpec positive = new ButtonSpec();
    private final ButtonSpec neutral = new ButtonSpec();
    private final ButtonSpec negative = new ButtonSpec();

    public AwesomeInfoDialog(Context context) {
        super(context);
    }

    public AwesomeInfoDialog setPositiveButtonText(CharSequence text) {
        positive.text = text;
        return this;
    }

    public AwesomeInfoDialog setPositiveButtonbackgroundColor(int colorRes) {
        positive.backgroundColor = colorRes;
        return this;
    }

    public AwesomeInfoDialog setPositiveButtonTextColor(int colorRes) {
        positive.textColor = colorRes;
        return this;
    }

    public AwesomeInfoDialog setPositiveButtonClick(Closure click) {
        positive.click = click;
        return this;
    }

    public AwesomeInfoDialog setNeutralButtonText(CharSequence text) {
        neutral.text = text;
        return this;
    }

    public AwesomeInfoDialog setNeutralButtonbackgroundColor(int colorRes) {
        neutral.backgroundColor = colorRes;
        return this;
    }

    public AwesomeInfoDialog setNeutralButtonTextColor(int colorRes) {
        neutral.textColor = colorRes;
        return this;
    }

    public AwesomeInfoDialog setNeutralButtonClick(Closure click) {
        neutral.click = click;
        return this;
    }

    public AwesomeInfoDialog setNegativeButtonText(CharSequence text) {
        negative.text = text;
        return this;
    }

    public AwesomeInfoDialog setNegativeButtonbackgroundColor(int colorRes) {
        negative.backgroundColor = colorRes;
        return this;
    }

    public AwesomeInfoDialog setNegativeButtonTextColor(int colorRes) {
        negative.textColor = colorRes;
        return this;
    }

    public AwesomeInfoDialog setNegativeButtonClick(Closure click) {
        negative.click = click;
        return this;
    }

    @Override
    protected void addButtons() {
        if (positive.isSet())
            addButton(positive, "OK");
        if (neutral.isSet())
            addButton(neutral, "Later");
        if (negative.isSet())
            addButton(negative, "Cancel");
    }
}
