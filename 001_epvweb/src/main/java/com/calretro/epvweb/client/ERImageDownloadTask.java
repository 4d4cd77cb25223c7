/*
 * Downloads one texture block of an image per run as raw bytes through an XMLHttpRequest, then
 * puts the bytes on the block as a 16- or 8-bit array. A RawBlockDownload is kept in the static
 * ACTIVEDOWNLOADS set from its creation until the JavaScript callback reaches RawDownloadSuccess
 * or RawDownloadFail. Both paths then call the task's Finished, which counts the block's bytes and
 * marks the image complete once nothing remains. Run reschedules the image while blocks remain.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.epvlib.erbase.ERSchedulable;
import com.calretro.epvweb.epvlib.erbase.ERSchedulerST;
import com.calretro.epvweb.epvlib.jvol.JTextureBlock;
import com.calretro.epvweb.epvlib.view.ERTileView;
import com.google.gwt.user.client.Window;
import com.googlecode.gwtgl.array.ArrayBuffer;
import com.googlecode.gwtgl.array.Uint16Array;
import com.googlecode.gwtgl.array.Uint8Array;

import java.util.HashSet;

public class ERImageDownloadTask extends ERSchedulable
{
	
	ERImageGL img;
	JTextureBlock textureBlock;
	

	public ERImageDownloadTask(ERImageGL _img, int priority)
	{		
		img = _img;
		m_nPriority = priority;
	}
	
	/**
	 * Holds each in-flight download so it stays reachable from Java while only the browser
	 * callback refers to it.
	 */
	static HashSet<RawBlockDownload> ACTIVEDOWNLOADS = new HashSet<RawBlockDownload>();
	static void RawDownloadFail(RawBlockDownload db)
	{
		ACTIVEDOWNLOADS.remove(db);
		db.onFailure();
	}
	
	static void RawDownloadSuccess(RawBlockDownload db, ArrayBuffer ab)
	{
		ACTIVEDOWNLOADS.remove(db);
		db.onSuccess(ab);
	}
	
	class RawBlockDownload
	{
		final JTextureBlock tb;
		final ERImageDownloadTask task;
		
		public RawBlockDownload(JTextureBlock _tb, ERImageDownloadTask _task)
		{
			tb = _tb;
			task = _task;
			ACTIVEDOWNLOADS.add(this);			
		}
		
		public void onFailure()
        {
        	Window.alert(ERStringResource.raw_image_download_error());
        	task.Finished();
        }
        
        public void onSuccess(ArrayBuffer arrayBuffer) 
        {   
            task.Finished();            
            // Voxel size picks the typed view: 2 bytes gives Uint16Array, anything else
            // Uint8Array.
            if (tb.owner.BytesPerVoxel() == 2) 
			{				
				tb.pData = Uint16Array.create(arrayBuffer);
			}
            else			
			{
            	tb.pData = Uint8Array.create(arrayBuffer);				
			}            		
        }

		/**
		 * JSNI code: onloadend fires on success and on error alike. A 200 reply with a non-empty
		 * body counts as success. An empty body, any other status or a network error counts as a
		 * failure.
		 */
		public native void DownloadArrayBuffer(RawBlockDownload bd, String imgQuery)
		   /*-{
		      var xhr = new XMLHttpRequest();
		      xhr.open("GET", imgQuery);
		      xhr.responseType = 'arraybuffer';
		      xhr.overrideMimeType('text\/plain; charset=x-user-defined');
		      xhr.onloadend = function()
		      {
		    	  if (xhr.status == 200) 
		    	  {
		    	      // Note: .response instead of .responseText
		    		  if (xhr.response.byteLength > 0)
		    		  {
		    			  @com.calretro.epvweb.client.ERImageDownloadTask::RawDownloadSuccess(Lcom/calretro/epvweb/client/ERImageDownloadTask$RawBlockDownload;Lcom/googlecode/gwtgl/array/ArrayBuffer;)(bd, xhr.response);
		    		  }
		    		  else
		    		  {
		    			  @com.calretro.epvweb.client.ERImageDownloadTask::RawDownloadFail(Lcom/calretro/epvweb/client/ERImageDownloadTask$RawBlockDownload;)(bd);		    			  
		    		  }
		    	  }
		    	  else
		    	  {
		    		  @com.calretro.epvweb.client.ERImageDownloadTask::RawDownloadFail(Lcom/calretro/epvweb/client/ERImageDownloadTask$RawBlockDownload;)(bd);
		    	  }
		      }
		      xhr.send();
		    }-*/;		
	}
	
	/**
	 * Only blocks in state 0 are requested, and they move to 1 before the request. Calling again
	 * while the request is pending sends nothing more.
	 */
	void DownloadBlock(JTextureBlock tb)
	{
		// 0 = not downloaded, 1 = download in progress
		if (tb.status == 0)
		{					
			tb.status = 1;			
			String imgQuery = "/cases/frame.jsp?f="+img.AssembleFrameRequest();
			int x = (int)(tb.tile_pos.x);
			int y = (int)(tb.tile_pos.y);			
			int w = (int)(tb.texture_size.x);
			int h = (int)(tb.texture_size.y);
			
			
			// For example, a block at tile (256,0) of size 256x256 adds &x=256&y=0&w=256&h=256.
			imgQuery += "&x="+x+"&y="+y+"&w="+w+"&h="+h;
			
			RawBlockDownload bd = new RawBlockDownload(tb, this);
			bd.DownloadArrayBuffer(bd, imgQuery);
		}							
	}
		
	
	@Override
	public void Run() 
	{
			textureBlock = img.GetNextBlockToDownload();
			// Debug text is "series,image,(priority)", followed by T for a thumbnail or else by
			// the block ordinal when there is one.
			ERTileView.dbg = ""+img.GetParentSeries().nOrdinal+","+img.nOrdinal+ ",("+img.GetPriority()+")";
			if (img.IsThumb())
				ERTileView.dbg +="T";
			else if (textureBlock!=null)
				ERTileView.dbg += textureBlock.ordinal;
			
			if (textureBlock!=null)
			{
				DownloadBlock(textureBlock);
			}
		
		// Reschedules with a null scheduler as long as the image reports more to download, even
		// when no block was found this run.
		if (img.MoreToDownload())
			img.ScheduleDownload((ERSchedulerST) null);				
			
	}

	
	@Override
	public void Finished()
	{				
		ERTileView.dbg = "";
		// Bytes are counted only when Run picked a block.
		if (textureBlock!=null)
			img.IncProcessed(textureBlock.GetDataSizeInBytes());
		if (!img.MoreToDownload())
			img.DownloadComplete();
		super.Finished();
	}
}
