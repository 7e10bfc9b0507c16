/*
 * Stand-in for SDL's Java activity, which is not in this repository and is not rebuilt: it loads
 * no native library and runs no game. It keeps mBrokenLibraries false and builds the layout mLayout,
 * where SDL puts the game's surface, as the content view, so that subclasses can lay views over it.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    protected boolean mBrokenLibraries;
    protected ViewGroup mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
    }
}
