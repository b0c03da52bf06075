/*
 * Hosts one tab's stack of controllers as child fragments inside a single frame layout. Once its
 * activity exists, it asks the main activity to set up the tab named by its fragment tag, once per
 * instance, and then tells the main activity about every change to its child back stack.
 * replaceFragment places a controller under the tag "viewController", optionally pushing a back
 * stack entry named by the controller's uid. The pop methods unwind those entries.
 */
package controllers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import platform.OQLog;
import platform.OQUtil;

public class OQTabContainerFragment extends Fragment implements FragmentManager.OnBackStackChangedListener
	{
	/**
	 * Read from the "uid" argument; popFragment(String) treats this id as the root of the stack.
	 */
	public String rootUid;
	/**
	 * Stays true for the life of the instance, so a view created again for this fragment does not
	 * set the tab up a second time.
	 */
	public boolean isViewInited;
	
	public OQTabContainerFragment()
		{
		OQLog.logInfo("Constructing tab container fragment");
		}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	    {
	    // The fragment must be created with arguments; without them getArguments() returns null
	    // and this line throws.
	    rootUid = getArguments().getString("uid");
	    return inflater.inflate(OQUtil.resourceIdFromName("tab_container_fragment", "layout"), null);
	    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
		{
		super.onActivityCreated(savedInstanceState);
		
		if (!isViewInited)
			{			
			OQMainActivity ma = (OQMainActivity)getActivity();
			ma.setupTab(getTag(), this);
			isViewInited = true;
			getChildFragmentManager().addOnBackStackChangedListener(this);
			}
		}
	
	/**
	 * Without the back stack flag, the new fragment replaces the current one with no animation and
	 * no entry to return to, which is how setupTab places the root controller. With it, the four
	 * slides animate both push and pop, and the entry takes the controller's uid as its name (null
	 * for other fragments).
	 */
	public void replaceFragment(Fragment fragment, boolean addToBackStack)
		{
	    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
	    if (addToBackStack)
	    	{
		    int inLeft = OQUtil.resourceIdFromName("slide_in_left", "anim");
		    int outLeft = OQUtil.resourceIdFromName("slide_out_left", "anim");
		    int inRight = OQUtil.resourceIdFromName("slide_in_right", "anim");
		    int outRight = OQUtil.resourceIdFromName("slide_out_right", "anim");
		    transaction.setCustomAnimations(inLeft, outLeft, inRight, outRight);
		    String uid = null;
		    if (fragment instanceof OQViewController)
		    	uid = ((OQViewController)fragment).uid;
		    transaction.addToBackStack(uid);
	    	}
	    int id = OQUtil.resourceIdFromName("tab_container_framelayout", "id");
	    transaction.replace(id, fragment, "viewController");
	    transaction.commit();
	    // Run the transaction immediately
	    getChildFragmentManager().executePendingTransactions();
		}
	
	public void popToRootFragment()
		{
		// A null name with the inclusive flag pops every entry, leaving whatever was placed
		// without the back stack, normally the root.
		getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	
	/**
	 * Returns false and does nothing when the stack is empty.
	 */
	public boolean popFragment()
		{
		boolean isPop = false;
	    int size = getChildFragmentManager().getBackStackEntryCount();
	    if (size > 0)
	    	{
	    	isPop = true;
	    	getChildFragmentManager().popBackStack();
	    	}
		return isPop;
		}
	
	public boolean popFragment(String tag)
		{
		boolean popped = false;
	    if (OQUtil.stringIsEmpty(tag))
	    	OQLog.logWarning("Attempt to pop to empty tag");
	    else
	    	{
	    	// A tag equal to rootUid pops everything.
	    	if (tag.equals(rootUid))
	    		{
	    		popToRootFragment();
	    		popped = true;
	    		}
	    	else
		    	{
				boolean found = false;
		        int size = getChildFragmentManager().getBackStackEntryCount();
		        // The scan only decides the return value. Flag 0 then pops the entries above the
		        // named one and keeps that entry itself.
		        for (int n = 0; n < size; ++n)
		        	{
		            FragmentManager.BackStackEntry backStackEntry = getChildFragmentManager().getBackStackEntryAt(n);
		            if (tag.equals(backStackEntry.getName()))
		            	{
		            	found = true;
		            	break;
		            	}
		        	}
		        if (found)
		        	{
		        	getChildFragmentManager().popBackStack(tag, 0);
		        	popped = true;
		        	}
		    	}
		    	
	    	}
		return popped;
		}
	
	public int stackDepth()
		{
		return getChildFragmentManager().getBackStackEntryCount();
		}
	
	public OQViewController viewController()
		{
		// Yields null when nothing is placed yet or when the placed fragment is not an
		// OQViewController.
		Fragment result = getChildFragmentManager().findFragmentByTag("viewController");
	    if (result != null && result instanceof OQViewController)
	    	result = (OQViewController)result;
	    else
	    	result = null;
	    return (OQViewController)result;
		}
	
	/**
	 * Fires on pushes and on pops alike.
	 */
	@Override
	public void onBackStackChanged()
		{
		OQMainActivity ma = (OQMainActivity)getActivity();
		ma.onFragmentChanged();
		}
	
	}
