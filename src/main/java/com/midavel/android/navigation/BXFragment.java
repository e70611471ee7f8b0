package com.midavel.android.navigation;

import android.support.v4.app.Fragment;

/**
 * Base of every fragment a Page hosts as its content.
 */
public class BXFragment extends Fragment {
}
