// Stand-in for cardslib (it.gmariotti.cardslib.library), written for this project.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.view.CardView;

/**
 * A card's model: its inner layout, its header and its click listener. A CardView shows it.
 */
public class Card {
    protected final Context mContext;
    private final int innerLayout;
    private CardHeader cardHeader;
    private OnCardClickListener onClickListener;
    private CardView cardView;

    /** Called when the card is clicked. */
    public interface OnCardClickListener {
        void onClick(Card card, View view);
    }

    public Card(Context context, int innerLayout) {
        this.mContext = context;
        this.innerLayout = innerLayout;
    }

    public int getInnerLayout() {
        return innerLayout;
    }

    public void addCardHeader(CardHeader cardHeader) {
        this.cardHeader = cardHeader;
    }

    public CardHeader getCardHeader() {
        return cardHeader;
    }

    public void setOnClickListener(OnCardClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public OnCardClickListener getOnClickListener() {
        return onClickListener;
    }

    /** The view showing this card, set by CardView.setCard. */
    public CardView getCardView() {
        return cardView;
    }

    public void setCardView(CardView cardView) {
        this.cardView = cardView;
    }
}
