<%-- Stand-in for the PACS activity check: 200, with the IMAuthentication header when nobody is signed in. --%>
<%
	boolean signedIn = false;
	if (request.getCookies() != null)
		for (Cookie c : request.getCookies())
			if ("sessionid".equals(c.getName()) && c.getValue().length() > 0)
				signedIn = true;
	if (!signedIn)
		response.setHeader("IMAuthentication", "login");
%>
