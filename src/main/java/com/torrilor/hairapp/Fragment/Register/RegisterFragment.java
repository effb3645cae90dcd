/*
 * Runs registration in two steps. onCreateView puts a RegisterTermFragment into R.id.content and
 * registers itself as its listener. onTermsAccepted then replaces it in the same container with a
 * RegisterFormFragment.
 */
package com.torrilor.hairapp.Fragment.Register;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lghnh.colorformulator.R;

public class RegisterFragment extends Fragment implements RegisterTermFragment.TermsListener {
	FragmentManager fragmentManager;
	RegisterTermFragment termsFragment;

	public RegisterFragment() {
	}

	@Override  // com.torrilor.hairapp.Fragment.Register.RegisterTermFragment$TermsListener
	public void onTermsAccepted() {
		this.fragmentManager.beginTransaction().replace(R.id.content, new RegisterFormFragment()).commit();
	}

	@Override  // android.support.v4.app.Fragment
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentRootLayout = inflater.inflate(R.layout.fragment_register, container, false);
		this.termsFragment = new RegisterTermFragment();
		this.termsFragment.setTermsListener(this);
		// The activity's fragment manager is used, so both swaps target the activity's
		// R.id.content container.
		this.fragmentManager = this.getActivity().getSupportFragmentManager();
		this.fragmentManager.beginTransaction().replace(R.id.content, this.termsFragment).commit();
		return fragmentRootLayout;
	}
}
