<%-- The viewer's boot data: the image streaming server's port, the setting JETTY_PORT that EPVWebServiceImpl listens on. --%>
<%@ page session="false" contentType="text/javascript" import="mellevex.imsession.IMEnvBase" %>
<% String port = IMEnvBase.getEnv("JETTY_PORT"); %>
window.erClientBoot = {jettyPort: <%= port %>, jettyPortSecure: <%= port %>};
