// Stand-in for the Instabug SDK's SlidingLayer: a panel that opens (shows) and closes (hides), telling a listener.
package com.instabug.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {

    public interface OnInteractListener {
        void onOpen();

        void onClose();

        void onOpened();

        void onClosed();
    }

    private OnInteractListener listener;

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setOnInteractListener(OnInteractListener listener) {
        this.listener = listener;
    }

    public boolean isOpened() {
        return getVisibility() == VISIBLE;
    }

    /** smooth fades the layer in; without it the layer just appears. */
    public void openLayer(boolean smooth) {
        if (isOpened()) return;
        if (listener != null) listener.onOpen();
        setVisibility(VISIBLE);
        if (smooth) {
            setAlpha(0f);
            animate().alpha(1f);
        }
        if (listener != null) listener.onOpened();
    }

    public void closeLayer(boolean smooth) {
        if (!isOpened()) return;
        if (listener != null) listener.onClose();
        animate().cancel();
        setAlpha(1f);
        setVisibility(GONE);
        if (listener != null) listener.onClosed();
    }

    public void toggle(boolean smooth) {
        if (isOpened()) closeLayer(smooth);
        else openLayer(smooth);
    }
}
