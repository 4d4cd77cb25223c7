/*
 * Base GWT RPC servlet that decodes each call, builds a session from the current HTTP request and
 * response, and only then invokes the requested service method. The session and its user id live
 * in static thread locals for the length of one processCall, so service methods in subclasses read
 * them through getCurrentSession and getCurrentUserId. The finally block clears both, so a pooled
 * thread does not carry a previous caller's values. A failed session registration returns null
 * instead of an encoded response.
 */
package com.calretro.epvweb.server;

import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.google.gwt.user.client.rpc.RpcTokenException;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.ServletJspWriter;

import java.io.PrintWriter;

public class EPBaseRemoteServiceServlet extends RemoteServiceServlet {

	private static final long serialVersionUID = 8219269336768353839L;

	protected VersionAdapter versionAdapter = new VersionAdapter73(); // default

	/**
	 * Static, so all servlet instances share it, but each request thread sees only its own value.
	 */
	private static final ThreadLocal<IMSession> threadLocalSession = new ThreadLocal<IMSession>();
	private static ThreadLocal<String> threadLocalUserId = new ThreadLocal<String>();

	@Override
	public String processCall(String payload) throws SerializationException {
		checkPermutationStrongName();
		IMSession session = null;
		try {
			RPCRequest rpcRequest = RPC.decodeRequest(payload,
					getClass(), this);
			onAfterRequestDeserialized(rpcRequest);
			try {
				// The session writes through the response output stream, wrapped in a PrintWriter.
				session = new IMSession(getThreadLocalRequest(),
						getThreadLocalResponse(), new ServletJspWriter(
								new PrintWriter(getThreadLocalResponse()
										.getOutputStream())));
				// Returns before the method is invoked, so no service code runs without a
				// registered session.
				if (session.regOK() != true) {
					Helper.ERRORLOG("WebViewer session regOK failed");
					return null;
				}
				String userId = session.regID;
				threadLocalUserId.set(userId);
				threadLocalSession.set(session);

			} catch (Exception ex) {
				Helper.ERRORLOG("exception: " + ex.getMessage());
				// Adds the method signature so the printed stack trace shows which RPC failed,
				// while the client still receives the original exception.
				Exception exWithMethod = new Exception(rpcRequest.getMethod()
						.toGenericString() + " " + ex.getMessage());
				exWithMethod.printStackTrace();
				return RPC.encodeResponseForFailure(
						rpcRequest.getMethod(), ex,
						rpcRequest.getSerializationPolicy(),
						rpcRequest.getFlags());
			}

			// Runs only after both thread locals are set, so the invoked method can read them.
			return RPC.invokeAndEncodeResponse(this,
					rpcRequest.getMethod(), rpcRequest.getParameters(),
					rpcRequest.getSerializationPolicy(), rpcRequest.getFlags());
		} catch (IncompatibleRemoteServiceException ex) {
			log("An IncompatibleRemoteServiceException was thrown while processing this call.",
					ex);
			// No method is known at this point, so the failure is encoded without one.
			return RPC.encodeResponseForFailure(null, ex);
		} catch (RpcTokenException tokenException) {
			log("An RpcTokenException was thrown while processing this call.",
					tokenException);
			return RPC.encodeResponseForFailure(null,
					tokenException);
		} finally {
			threadLocalUserId.remove();
			threadLocalSession.remove();
		}
	}
	protected String getCurrentUserId() {
		return threadLocalUserId.get();
	}

	protected IMSession getCurrentSession() {
		return threadLocalSession.get();
	}

}
