/*
 * Handles the reply to a getIma request made for one tile view, keeping both the viewer and that
 * tile so the result list returns to the requesting tile through viewer.imaRecieved2. On failure
 * it logs the tile image's ID and clears the viewer's m_sGetImaCall.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.epvlib.view.ERTileView;
import com.calretro.epvweb.shared.ima.ERIma;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;

//receives the .ima details for a tile view's image
class TileImaCallback implements AsyncCallback<ArrayList<ERIma>> {
  
  final EPVWebViewer viewer;
  final ERTileView imaCaller; 
  TileImaCallback(EPVWebViewer viewer, ERTileView view)
  {
    super();
    this.viewer = viewer;
    imaCaller = view;
  }
  @Override
  public void onFailure(Throwable caught) {
    viewer.clientLog("Failed to get Ima info for image:"+imaCaller.getImage().getImageID());
    viewer.m_sGetImaCall = null;
  }

  @Override
  public void onSuccess(ArrayList<ERIma> result) {
    viewer.imaRecieved2(imaCaller, result);       
  }
}
