/*
 * Sends a heartbeat to the server once a minute and reacts when the reply asks for authentication.
 * Tickle and TickleRemote set a shared flag marking user activity, and the timer clears it after
 * each send. The next heartbeat therefore tells the server whether anything happened in between.
 * When the reply carries an authentication header, a standalone viewer opens a login, and an
 * embedded viewer treats the session as expired and logs out.
 */
package com.calretro.epvweb.client;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;

import java.util.Date;

public class ERActivity 
{
	/**
	 * Each tick sends first and then clears the flag, so the next tick adds r_no_refresh unless
	 * Tickle or TickleRemote runs in the meantime.
	 */
	Timer signTimer = new Timer() 
	{
		public void run() 
		{
			SendSign();
			bActivity = false;
		}
	};
	ERLogin login = null;
	/**
	 * Starts true, so the first heartbeat goes out without r_no_refresh.
	 */
	boolean bActivity = true;
	String serverName;
	EPVWebViewer parent;
	    
	    public ERActivity(String _serverName, EPVWebViewer _parent) 
	    {
	    	parent =_parent;
	    	serverName = _serverName;	   
	    	// 1*60*1000 = 60000 ms, one heartbeat per minute, starting one minute after
	    	// construction.
	    	signTimer.scheduleRepeating(1*60*1000);    	
	    }
	    
	    /**
	     * Local activity also notifies the parent with false; TickleRemote sets only the flag.
	     */
	    public void Tickle()
	    {
	    	bActivity = true;
	    	parent.tickle(false);
	    }
	    
		public void TickleRemote() 
		{
			bActivity = true;
		}
	   
	    public void SendSign()
	    {
	    	Date date = new Date();
	    	// Millisecond timestamp used as a query value so every heartbeat URL differs and no
	    	// cached reply is reused.
	    	String strUnique  = ""+date.getTime();
	    	
			String endpointURL = serverName + "/cases/activitysign.jsp" + "?cantcachethis=" + strUnique;
			if (!bActivity)
				endpointURL += "&r_no_refresh=true";
			try 
			{
				RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, URL.encode(endpointURL));
				builder.sendRequest(null, new RequestCallback() {
					
					public void onError(Request req, Throwable exception)
					{
						Window.alert(ERStringResource.failed_to_send_activity_to_server());
					}
					
					public void onResponseReceived(Request req, Response response) 
					{
						if (200 == response.getStatusCode()) 
						{		
							// check to see if we should login again
							boolean bShouldLoginAgain = false;
							// if we get this header we need to login
							if  (   (response.getHeader("IMAuthentication")!=null && !response.getHeader("IMAuthentication").isEmpty()) 
								 ||	(!(response.getHeader("IMAuthenticationInfo")==null) && !response.getHeader("IMAuthenticationInfo").isEmpty())
								)
							{
								// A new login is only started when none exists or the previous one
								// reports IsDone, so repeated heartbeats do not stack login
								// prompts.
								if (login==null)
									bShouldLoginAgain = true;
								else if (login!=null && login.IsDone())
									bShouldLoginAgain = true;
							}
		    				if (EPVWebViewer.BASE_EMBEDDED==false)
		    				{	
		    					// we need to login again if we got the auth header
		    					if (bShouldLoginAgain)
		    					{
									login = new ERLogin(serverName, parent);
								    parent.toggleLogin(true, false);
		    					}
		    				}
		    				else
		    				{
		    					// the session has expired if we got the auth header
		    					if (bShouldLoginAgain)
		    					{
		    						EPVWebViewer.onSessionExpired();
		    						parent.onLogout();
		    					}		    					
		    				}								
						} 
						else {
							// Any status other than 200, including redirects, gives an alert and
							// no login check.
							Window.alert(ERStringResource.unexpected_reply_received_from_server());
						}
					}
					
				});
			} catch (RequestException e) {
				Window.alert(ERStringResource.failed_to_send_activity_to_server());
			}
	    }
	    
	    /**
	     * Unlike the heartbeat path, passing true here creates the login without calling
	     * parent.toggleLogin; passing false turns off an existing login and does nothing when
	     * there is none.
	     */
	    public void toggleLogin(boolean _login)
	    {
	    	if (_login)
	    	{
				login = new ERLogin(serverName, parent);
	    	}
	    	else if (login != null)
	    	{
	    		login.off();
	    	}
	    }
	    
}
