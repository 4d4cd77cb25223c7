/*
 * Builds the modal sign-in dialog at construction and marks the viewer logged out; clicking the
 * button posts the entered credentials. Success needs a 200 reply and a non-empty sessionid cookie
 * afterwards. On success, off closes the dialog and clears the flag, and then the viewer is told
 * through toggleLogin and onLogin. A failure only changes the message and relabels the button, so
 * the user can send again from the same dialog.
 */
package com.calretro.epvweb.client;

import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

// the sign-in dialog shown when the PACS session has expired; the viewer takes no input meanwhile.
// Signs in at the PACS sign-in page (<server>/login.jsp), which sets the "sessionid" cookie.
public class ERLogin
{
	String serverUrl;
	EPVWebViewer parent;
	/**
	 * No auto-hide and modal; with the glass enabled below, clicks outside the dialog do not reach
	 * the viewer.
	 */
	DialogBox dialog = new DialogBox(false, true);
	Label message = new Label(ERStringResource.session_expired());
	TextBox user = new TextBox();
	PasswordTextBox password = new PasswordTextBox();
	Button button = new Button(ERStringResource.login());
	boolean done = false;

	public ERLogin(String serverUrl, EPVWebViewer parent)
	{
		this.serverUrl = serverUrl;
		this.parent = parent;
		// Set before the dialog shows; only off clears it again.
		parent.m_bLoggedOut = true;
		VerticalPanel p = new VerticalPanel();
		p.add(message);
		p.add(new Label(ERStringResource.term_user()));
		p.add(user);
		p.add(new Label(ERStringResource.index_password_label()));
		p.add(password);
		p.add(button);
		button.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				SendLogin();
			}
		});
		dialog.setText(ERStringResource.login());
		dialog.setGlassEnabled(true);
		dialog.getElement().getStyle().setBackgroundColor("#ffffff");
		dialog.getElement().getStyle().setPadding(10, Unit.PX);
		dialog.setWidget(p);
		dialog.center();
		user.setFocus(true);
	}

	void SendLogin()
	{
		RequestBuilder rb = new RequestBuilder(RequestBuilder.POST, serverUrl + "/login.jsp");
		rb.setHeader("Content-Type", "application/x-www-form-urlencoded");
		// The old cookie is dropped first so that a leftover sessionid cannot make a failed
		// sign-in pass the cookie check in the reply handler.
		Cookies.removeCookie("sessionid", "/");
		try {
			// Each field is encoded with encodeQueryString, so characters such as & or = in a
			// password cannot split the form body.
			rb.sendRequest("user=" + URL.encodeQueryString(user.getText()) + "&password=" + URL.encodeQueryString(password.getText())
					+ "&r=" + URL.encodeQueryString("/cases/activitysign.jsp"), new RequestCallback()
			{
				public void onResponseReceived(Request req, Response response)
				{
					// The cookie is read whatever the status, but it is only looked at after a 200
					// reply.
					String s = Cookies.getCookie("sessionid");
					if (response.getStatusCode() != 200)
						Failed(ERStringResource.unexpected_reply_received_response_to_login());
					else if (s == null || s.isEmpty())
						Failed(ERStringResource.login_failed());
					else {
						// off runs first so that m_bLoggedOut is already false when the viewer
						// handles the login.
						off();
						parent.toggleLogin(false, false);
						parent.onLogin();
					}
				}

				public void onError(Request req, Throwable exception)
				{
					Failed(ERStringResource.failed_to_send_login_request_to_server());
				}
			});
		} catch (RequestException e) {
			Failed(ERStringResource.failed_to_send_login_request_to_server());
		}
	}

	void Failed(String why)
	{
		message.setText(why);
		button.setText(ERStringResource.retry());
	}

	public boolean IsDone()
	{
		return done;
	}

	// closes the dialog: signed in here or in another window of the viewer
	public void off()
	{
		// May run more than once; each call sets done, hides the dialog and clears the viewer's
		// flag.
		done = true;
		dialog.hide();
		parent.m_bLoggedOut = false;
	}
}
