// Stand-in for cwac-richedit (com.commonsware.cwac.richedit), written for this project.
package com.commonsware.cwac.richedit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText for styled text: its content is a Spanned (set from Html.fromHtml, read back for
 * Html.toHtml), so formatting spans survive editing.
 */
public class RichEditText extends EditText {

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
