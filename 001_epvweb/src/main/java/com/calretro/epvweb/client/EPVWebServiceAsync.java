/*
 * Callback-style mirror of EPVWebService, which GWT pairs with it by name. Each method takes the
 * same arguments plus an AsyncCallback that receives the service method's return type, or Void for
 * void methods. Only getImageLightData returns the Request, which lets a caller cancel that call
 * while it is in flight.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.EPVUserData;
import com.calretro.epvweb.shared.ima.ERIma;
import com.google.gwt.http.client.Request;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;

/**
 * The async counterpart of <code>EPVWebService</code>.
 */
public interface EPVWebServiceAsync {
  void getUserData(String input, AsyncCallback<EPVUserData> callback);
  void setImageLimit(String input, AsyncCallback<Void> callback);
  void test(String sImage, String sSeries, String sTest, AsyncCallback<Void> callback);
  void getStudyDescriptor(String sStudyID, String sSeriesID,
      AsyncCallback<String> callback) throws IllegalArgumentException;
  Request getImageLightData(String sImage, String sSeries, float[] array3x3,
      AsyncCallback<float[]> callback);
  void getIma(String sImage, AsyncCallback<ArrayList<ERIma>> callback);
    
  }
