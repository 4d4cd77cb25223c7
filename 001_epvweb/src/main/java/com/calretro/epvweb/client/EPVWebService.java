/*
 * Declares the GWT RPC calls the client makes to the server: user data, .ima details, image light
 * data, an image limit, study descriptors and a test call. The servlet path is resolved relative
 * to the module's base URL.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.EPVUserData;
import com.calretro.epvweb.shared.ima.ERIma;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.ArrayList;

@RemoteServiceRelativePath("../../EPVWeb/epvweb/epv")
public interface EPVWebService extends RemoteService {
  EPVUserData getUserData(String sBrowser);
  ArrayList<ERIma> getIma(String sImage);
  
  float[] getImageLightData(String sImage, String sSeries, float[] array3x3);
  void setImageLimit(String sImageLimit);
  String getStudyDescriptor(String sStudyID, String sSeriesID)
      throws IllegalArgumentException;
  void test(String sImage, String sSeries, String sTest);
}
