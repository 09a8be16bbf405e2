// Stand-in for cardslib (it.gmariotti.cardslib.library), written for this project.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/**
 * A card's header: its title.
 */
public class CardHeader {
    protected final Context mContext;
    private String title;

    public CardHeader(Context context) {
        this.mContext = context;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
