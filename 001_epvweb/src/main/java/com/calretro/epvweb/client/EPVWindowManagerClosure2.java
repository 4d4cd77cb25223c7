package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.EPVWebMonitorSetup;
import com.google.gwt.user.client.rpc.AsyncCallback;

//receives the monitor setup
class EPVWindowManagerClosure2 implements AsyncCallback<EPVWebMonitorSetup> {
  final EPVWindowManager manager;
  EPVWindowManagerClosure2(EPVWindowManager manager)
  {
    super();
    this.manager = manager;
  }
  @Override
  public void onSuccess(EPVWebMonitorSetup result) {
    EPVWebViewer.jsConsoleLog("getSetup Callback SUCCESS");
    manager.getSetup(result);
  }
  @Override
  public void onFailure(Throwable caught) {
    caught.printStackTrace();
    EPVWebViewer.jsConsoleLog("getSetup Callback FAILURE:"+caught);
    manager.setup_failed = true;
    if (manager.epserv_startup_getsetup)
    {
      manager.epserv_startup_getsetup = false;
      manager.getWindows();
    }
  }
}
