<%-- Stand-in for the PACS sign-in, which is not rebuilt: it puts the user name in the "sessionid" cookie
     that mellevex IMSession reads. ?logout signs out. --%>
<%
	String user = request.getParameter("user");
	String back = request.getParameter("r");
	if (back == null)
		back = "/EPVWeb/";
	if (request.getParameter("logout") != null) {
		Cookie c = new Cookie("sessionid", "");
		c.setPath("/");
		c.setMaxAge(0);
		response.addCookie(c);
	} else if (user != null && user.length() > 0) {
		Cookie c = new Cookie("sessionid", user);
		c.setPath("/");
		response.addCookie(c);
		response.sendRedirect(back);
		return;
	}
%>
<html><body>
<form method="post" action="/login.jsp">
User <input name="user"> <input type="hidden" name="r" value="<%= back.replace("\"", "&quot;") %>">
<input type="submit" value="Sign in">
</form>
</body></html>
