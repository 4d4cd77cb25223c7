/*
 * Jetty WebSocket endpoint that binds a client connection to a waiting ERDocServer and relays the
 * client's single-letter commands to it. Each connection gets a MyWebSocket, which joins
 * webSockets on open and leaves it on close. onMessage dispatches on the first character, and
 * onClose removes every document bound to the connection from EPVWebServiceImpl.docs. A fixed 1
 * MiB buffer supplies the raw bytes for the test sends.
 */
package com.calretro.epvweb.server;

import mellevex.util.Helper;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketConnectionD00;
import org.eclipse.jetty.websocket.WebSocketHandler;

@SuppressWarnings("serial")
public class MyWebSocketHandler extends WebSocketHandler {
	
  final Set<MyWebSocket> webSockets = new CopyOnWriteArraySet
          <MyWebSocket>();
  public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol)
  {
      return new MyWebSocket();
  }

  
  byte[] bindata = new byte[1024*1024];
  int packetsize = 32*1024;
  /**
   * On construction, starts its own thread that sends the first packetsize bytes of bindata 1000
   * times over the given socket: 1000 × 32768 = 32,768,000 bytes.
   */
  class StreamCrap implements Runnable {
	    private final MyWebSocket ws;
	    Thread runner;
	  public StreamCrap(MyWebSocket _ws) {
		  ws = _ws;
		    runner = new Thread(this,"huh");
		    System.out.println(runner.getName());
		    runner.start();
	  }
	    @Override
		public void run() {
	    	for (int i = 0; i<1000; i++)
	    		ws.sendBytes(bindata, 0, packetsize); 
	    }		  		
  }
  
  private class MyWebSocket implements WebSocket.OnTextMessage {
      private Connection connection;

      public MyWebSocket()
      {
    	  
      }

      /**
       * The stored connection is used for every send and is also the key that binds documents to
       * this socket.
       */
      public void onOpen(Connection _connection) {
          connection = _connection;
          webSockets.add(this);
      }

      public void sendBytes(byte[] data, int from, int len) {
          try {
            connection.sendMessage(data, from, len); 
            
          } catch(IOException x) {
            System.out.println("ws: Error sending binary msg");
            x.printStackTrace();
          }
      }
      public void sendText(String str) {
          try {
            connection.sendMessage(str); 
          } catch(IOException x) {
            System.out.println("ws: Error sending text msg");
            x.printStackTrace();
          }
      }
      /**
       * Removes every document bound to this socket from the shared list. A socket that never
       * opened has no connection and removes nothing.
       */
      public void discardDoc() {
        if (connection == null)
            return;
          for (ERDocServer doc : EPVWebServiceImpl.docs)
              if (doc.WSConnected(connection))
                  EPVWebServiceImpl.docs.remove(doc);
      }
      
      /**
       * The first character selects the command. b sends 3072 test bytes, and c<studyUID> claims a
       * document whose first study has that UID. g, i and s hand the message to the bound
       * document, r works its scheduler, and t answers a ping. Other letters are ignored.
       */
      public void onMessage( String data ) {
          switch ( data.charAt(0) ) {
          case 'b':
              sendBytes(bindata, 0, 3072);
              return;
          case 'c':
              String uid = data.substring(1);
              for (ERDocServer doc : EPVWebServiceImpl.docs)
                  if (doc.GetStudy(0).GetStudyUID().compareTo(uid) == 0)
                      synchronized (doc) { // the check and the binding in one step, as for an HTTP stream
                          // The first document with that UID that is still unconnected is taken. A
                          // match already bound to another socket is passed over, and the search
                          // goes on.
                          if (doc.Unconnected()) {
                              doc.SetWSConnection(connection);
                              doc.sch.StartNextTask();
                              doc.timeStamp.Update();
                              return;
                          }
                      }
              return;
          case 'g':
          case 'i':
          case 's':
              for (ERDocServer doc : EPVWebServiceImpl.docs)
                  if (doc.WSConnected(connection)) {
                      // The whole message, command letter included, is passed with ',' as the
                      // field separator.
                      doc.PrioirtyMod(data, ',');
                      return;
                  }
              return;
          case 'r':
              for (ERDocServer doc : EPVWebServiceImpl.docs)
                  if (doc.WSConnected(connection)) {
                      doc.sch.ScratchOne();
                      doc.timeStamp.Update();
                      // Once the scheduler is empty after ScratchOne, the document leaves the
                      // shared list.
                      if (doc.sch.IsEmpty())
                          EPVWebServiceImpl.docs.remove(doc);
                      return;
                  }
              return;
          case 't':
              // Connections of type WebSocketConnectionD00 get "t_pong!" and all others get
              // "pong!"; the HelloHandler probe page accepts any reply.
              if (connection instanceof WebSocketConnectionD00)
                  sendText("t_pong!");
              else
                  sendText("pong!");
              return;
          }
      }

      public void onClose(int closeCode,String message) {
          Helper.DEBUG("onCLose "+closeCode+" "+message);
          // Documents are unbound before the socket is removed from webSockets.
          discardDoc();
          webSockets.remove(this);
      }
  }  
 
  
}
