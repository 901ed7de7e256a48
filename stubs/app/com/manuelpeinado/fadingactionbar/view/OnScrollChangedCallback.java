// Stand-in for the outside interface com.manuelpeinado.fadingactionbar.view.OnScrollChangedCallback:
// told each scroll position of an ObservableScrollView.
package com.manuelpeinado.fadingactionbar.view;

public interface OnScrollChangedCallback {
    void onScroll(int l, int t);
}
