package com.obtanor.atworkseries.widgets;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.commonsware.cwac.richedit.RichEditText;
import com.obtanor.atworkseries.invoice.R;

/**
 * Wires the formatting buttons of a rich text layout (bold, italic, underline) to an editor. Each
 * button toggles its style on the selected text; with no selection it does nothing. The styles
 * are plain spans, so Html.toHtml keeps them as b, i and u tags.
 */
public class RichEditorToolbars {

    private static final int UNDERLINE = -1;

    public static void setup(View root, final RichEditText editor) {
        bind(root, R.id.btn_format_bold, editor, Typeface.BOLD);
        bind(root, R.id.btn_format_italic, editor, Typeface.ITALIC);
        bind(root, R.id.btn_format_underline, editor, UNDERLINE);
    }

    private static void bind(View root, int buttonId, final RichEditText editor, final int style) {
        root.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStyle(editor, style);
            }
        });
    }

    /**
     * Removes the style from the selection when any of it already carries the style, else applies
     * it to the whole selection. Parts of a removed span outside the selection keep the style.
     */
    static void toggleStyle(RichEditText editor, int style) {
        int start = Math.min(editor.getSelectionStart(), editor.getSelectionEnd());
        int end = Math.max(editor.getSelectionStart(), editor.getSelectionEnd());
        if (start < 0 || start == end) {
            return;
        }

        Editable text = editor.getText();
        boolean removed = false;
        for (CharacterStyle span : text.getSpans(start, end, CharacterStyle.class)) {
            if (!matches(span, style)) {
                continue;
            }
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            text.removeSpan(span);
            removed = true;
            if (spanStart < start) {
                text.setSpan(newSpan(style), spanStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (spanEnd > end) {
                text.setSpan(newSpan(style), end, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (!removed) {
            text.setSpan(newSpan(style), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static boolean matches(CharacterStyle span, int style) {
        if (style == UNDERLINE) {
            return span instanceof UnderlineSpan;
        }
        return span instanceof StyleSpan && ((StyleSpan) span).getStyle() == style;
    }

    private static CharacterStyle newSpan(int style) {
        return style == UNDERLINE ? new UnderlineSpan() : new StyleSpan(style);
    }
}
