package com.oa.wikimapia.stub;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's own zoom buttons controller builds no buttons, so switching them on and off would
 * fail; osmdroid's map does that at every zoom. Registered in robolectric.properties.
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsShadow extends ShadowZoomButtonsController
{
	/**
	 * Both setters do nothing here, unlike Android, where they enable or disable the zoom-in and
	 * zoom-out buttons.
	 */
	@Implementation
	protected void setZoomInEnabled(boolean enabled)
	{
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled)
	{
	}
}
