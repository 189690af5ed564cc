/*
 * Hosts the image picker's two screens in one container: the folder list at the base and a
 * folder's grid pushed on top of it. mCurrentFragment records which child is showing.
 * onBackPressed and updateUI decide by its exact class rather than by asking the fragment manager.
 */
package com.evtatra.control.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.ViewUtils;
import com.evtatra.control.R;
import com.evtatra.control.utils.PhoneNetworkFileUtil;

public class ImageMainFragment extends Fragment{
	private Fragment mCurrentFragment;
	private ImageFragment mImageFragment;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_main_fragment, container, false);
        ViewUtils.inject(this, view);
        initView();
        return view;
    }

	/**
	 * The scan runs first; the folder list queries PhoneNetworkFileUtil as soon as its view is
	 * built.
	 */
	private void initView() {
		//扫描图片文件
		PhoneNetworkFileUtil.initNetworkFileMap(getActivity(), PhoneNetworkFileUtil.MediaType.IMAGE);
		
		mImageFragment = new ImageFragment(this);
		// Added without the back stack, so it stays as the base that popBackStack returns to.
		getFragmentManager().beginTransaction().add(R.id.image_main_container, mImageFragment).commitAllowingStateLoss();
		mCurrentFragment = mImageFragment;
	}
	
	/**
	 * Returns true only when a grid was showing and has been popped; false leaves the back key to
	 * the caller.
	 */
	public boolean onBackPressed() {
		boolean isConsumed = false;
		if(mCurrentFragment.getClass() == ImageGridFragment.class){
			getFragmentManager().popBackStack();
			mCurrentFragment = mImageFragment; 
			isConsumed = true;
		}
		return isConsumed;
	}
	
	
	public void updateUI(){
		if(mCurrentFragment.getClass() == ImageFragment.class){
			((ImageFragment)mCurrentFragment).updateUI();
		}
		if(mCurrentFragment.getClass() == ImageGridFragment.class){
			((ImageGridFragment)mCurrentFragment).updateUI();
		}
	}
	
	
	
	/**
	 * Pushing onto the back stack lets onBackPressed pop back to the list. commitAllowingStateLoss
	 * still commits after state is saved, though the change can then be lost on restore.
	 */
	public void replaceFragment(Fragment replaceFragment){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.image_main_container, replaceFragment);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
		mCurrentFragment = replaceFragment; 
	}
}
