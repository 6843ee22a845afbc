/*
 * Shows a borderless, untitled dialog with a frame animation and one line of text, both passed in
 * as resource ids, while the layout, view ids and style are looked up by name in the host package.
 * The animation starts in onShow, stops when the window loses focus, and dismiss detaches the
 * drawable callbacks.
 */
package com.instabug.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class InstabugFrameAnimationDialog extends Dialog implements DialogInterface.OnShowListener{

    private AnimationDrawable animationDrawable;

    private int mAnimationList;
    private int mInstructionString;

    private ImageView mAnimatedFrame;
    private TextView mAnimationDescription;

    public InstabugFrameAnimationDialog(Context context, int animationList,int animationDescription) {
        // getIdentifier returns 0 when no such style exists, and a theme id of 0 makes Dialog fall
        // back to the context's default dialog theme.
        super(context,context.getResources().getIdentifier("InstabugBorderlessDialog","style",context.getPackageName()));
        mAnimationList = animationList;
        mInstructionString = animationDescription;
        initDialog();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        try {
            // Any exception while detaching lands in the catch, which clears the drawable
            // reference as well as the frame.
            mAnimatedFrame.getDrawable().setCallback(null);
            animationDrawable.setCallback(null);
            mAnimatedFrame = null;
        }catch (Exception e){
            mAnimatedFrame = null;
            animationDrawable = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // animationDrawable is assigned only in onShow, and dismiss may clear it again.
        if(!hasFocus && animationDrawable != null)
            animationDrawable.stop();
    }

    private void initDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Resources res = getContext().getResources();
        setContentView(res.getIdentifier("animated_dialog","layout",getContext().getPackageName()));
        setOnShowListener(this);

        mAnimatedFrame = (ImageView)findViewById(res.getIdentifier("animation_frame","id",getContext().getPackageName()));
        // The animation list goes in as the background, which is where onShow reads it back from.
        mAnimatedFrame.setBackgroundResource(mAnimationList);

        mAnimationDescription = (TextView)findViewById(res.getIdentifier("animation_description","id",getContext().getPackageName()));
        mAnimationDescription.setText(getContext().getResources().getString(mInstructionString));

    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The cast holds only when the resource passed as animationList is an animation-list.
        animationDrawable = (AnimationDrawable)mAnimatedFrame.getBackground();
        animationDrawable.start();
    }
}
