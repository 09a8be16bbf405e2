// Stand-in for cardslib (it.gmariotti.cardslib.library), written for this project.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

/**
 * Shows a Card: its header title above its inner layout, on a light card background, and
 * passes clicks to the card's listener.
 */
public class CardView extends LinearLayout {
    private final TextView headerView;
    private Card card;
    private View innerView;
    private int innerLayout;

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        int pad = dp(12);
        setPadding(pad, pad, pad, pad);

        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFFFFFF);
        background.setCornerRadius(dp(2));
        background.setStroke(dp(1), 0xFFDDDDDD);
        setBackground(background);

        headerView = new TextView(context);
        headerView.setTypeface(Typeface.DEFAULT_BOLD);
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        headerView.setPadding(0, 0, 0, dp(8));
        headerView.setVisibility(GONE);
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Shows the card: its header, its inner layout and its click listener. */
    public void setCard(Card card) {
        this.card = card;
        card.setCardView(this);
        bind();
    }

    /** Shows the card again after its header or listener changed; the inner views are kept. */
    public void refreshCard(Card card) {
        setCard(card);
    }

    private void bind() {
        CardHeader header = card.getCardHeader();
        if (header != null && header.getTitle() != null) {
            headerView.setText(header.getTitle());
            headerView.setVisibility(VISIBLE);
        } else {
            headerView.setVisibility(GONE);
        }

        if (innerView == null || innerLayout != card.getInnerLayout()) {
            if (innerView != null) {
                removeView(innerView);
                innerView = null;
            }
            innerLayout = card.getInnerLayout();
            if (innerLayout != 0) {
                // The inflated inner view is only added; cardslib also hands it to the card's
                // setupInnerViewElements so the card can fill it in, a call this Card does not
                // have.
                innerView = LayoutInflater.from(getContext()).inflate(innerLayout, this, false);
                addView(innerView);
            }
        }

        final Card.OnCardClickListener listener = card.getOnClickListener();
        if (listener != null) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(CardView.this.card, v);
                }
            });
        } else {
            setOnClickListener(null);
            setClickable(false);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
