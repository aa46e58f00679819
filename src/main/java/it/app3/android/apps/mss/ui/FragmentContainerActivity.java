/*
 * Callback a fragment container implements to be told when a BaseFragment resumes.
 */
package it.app3.android.apps.mss.ui;

import it.app3.android.apps.mss.fragments.BaseFragment;

public interface FragmentContainerActivity
{
	public void onFragmentResumed(BaseFragment fragment);
}
