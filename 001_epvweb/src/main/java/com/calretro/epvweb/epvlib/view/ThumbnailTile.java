/*
 * Holds one tile's header flag, its current and new offsets, and its thumbnail or header widget.
 */
package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.math.Vector3f;

public class ThumbnailTile
{
	public boolean header = false;
	public Vector3f offset,offset_new;
	ERThumbnail thumbnail = null;
	ERWidget stdHead = null;
}
