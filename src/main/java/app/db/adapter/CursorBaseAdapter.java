/*
 * Shared base for these cursor adapters; it always passes autoRequery true to CursorAdapter.
 */
package app.db.adapter;

import android.content.Context;
import android.database.Cursor;

public abstract class CursorBaseAdapter extends androidx.cursoradapter.widget.CursorAdapter {

    protected CursorBaseAdapter(Context mycontext, Cursor oriCursor) {
        super(mycontext, oriCursor, true);
    }
}
