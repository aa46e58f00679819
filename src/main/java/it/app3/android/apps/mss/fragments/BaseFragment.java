/*
 * Base for fragments that set up the action bar on resume: inside a FragmentContainerActivity the
 * activity is told the fragment resumed, otherwise the fragment's own setupActionBar runs.
 */
package it.app3.android.apps.mss.fragments;

import android.support.v4.app.Fragment;

import it.app3.android.apps.mss.ui.FragmentContainerActivity;

abstract public class BaseFragment extends Fragment {
    abstract public void setupActionBar();

    @Override
    public void onResume() {
        if (getActivity() instanceof FragmentContainerActivity) {
            ((FragmentContainerActivity) getActivity()).onFragmentResumed(this);
        } else {
            setupActionBar();
        }
        super.onResume();
    }
}
