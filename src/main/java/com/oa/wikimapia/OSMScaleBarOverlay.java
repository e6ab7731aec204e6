package com.oa.wikimapia;

import android.content.Context;

import org.osmdroid.views.overlay.ScaleBarOverlay;

/**
 * osmdroid's scale bar with the few settings the map screen makes.
 */
public class OSMScaleBarOverlay extends ScaleBarOverlay
{
	/**
	 * Kept so the current scale can be read back; only setFactor changes it.
	 */
	float factor = 1.0f;
	float density;

	public OSMScaleBarOverlay(Context context)
	{
		super(context);
		density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Distance in pixels of the bar from the map's left and top edges (the superclass measures
	 * from the top-left corner).
	 */
	public void setOffset(int offset)
	{
		setScaleBarOffset(offset, offset);
	}

	public void applyDefaults()
	{
		setUnitsOfMeasure(UnitsOfMeasure.metric);
		setCentred(false);
	}

	/**
	 * Scales the line width and text size from the superclass's defaults (2 and 10 dp).
	 */
	public void setFactor(float factor)
	{
		// Density 2 and factor 1.5 give a 6 px line and 30 px text.
		this.factor = factor;
		setLineWidth(2 * density * factor);
		setTextSize(10 * density * factor);
	}
}
