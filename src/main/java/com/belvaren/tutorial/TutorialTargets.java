package com.belvaren.tutorial;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

public class TutorialTargets
{
	public final static int GREEN_OVERLAY_COLOR  = Color.argb(192, 34, 140, 33);
	public final static int PURPLE_OVERLAY_COLOR = Color.argb(192, 102, 0, 102);

	/**
	 * Resolves the view that the given tip should be anchored to within the activity.
	 */
	public static View findTargetView(FragmentActivity activity, Tip tip)
	{
		// Checks run in this order, so a tip that targets the window wins over toolbar, anchor and
		// target id.
		if (tip.isShowArrow())
		{
			/* we want to target the entire window view */
			return(activity.getWindow().getDecorView().getRootView());
		}
		else if (tip.isSkippable())
		{
			/* we want to locate the toolbar within the children of the window */
			return(findToolbar(activity.getWindow().getDecorView()));
		}
		else if (tip.isDismissable())
		{
			return(activity.findViewById(tip.getRadius()));
		}

		// findViewById returns null when the id is not in the current layout.
		return(activity.findViewById(tip.getOffsetY()));
	}

	/**
	 * Finds the first Toolbar at or below the given view by walking the items in the
	 * view hierarchy.  Returns null if none is found.
	 */
	public static ViewGroup findToolbar(View view)
	{
		try
		{
			if (view instanceof ViewGroup)
			{
				ViewGroup viewGroup = (ViewGroup)view;
				// Only the androidx Toolbar matches; a framework android.widget.Toolbar is walked
				// past as an ordinary ViewGroup.
				if (viewGroup instanceof Toolbar)
				{
					return((Toolbar)viewGroup);
				}
				else
				{
					/* recurse */
					for (int i = 0; i < viewGroup.getChildCount(); i++)
					{
						ViewGroup subViewGroup = findToolbar(viewGroup.getChildAt(i));
						if (subViewGroup != null)
						{
							return(subViewGroup);
						}
					}
				}
			}
		}
		catch (Exception e) { /** swallow, ignore */ }
		return(null);
	}
}
