<%-- Stand-in for the PACS report page that the viewer shows in its report panel
     (/cases/reportview.jsp?isWebViewer=true&cGr=<study UID>): names the study and lists its reports,
     the REPORTTBL rows joined to their OBJECTTBL rows as StudyToolbox reads them. --%>
<%@ page session="false" contentType="text/html; charset=UTF-8" import="java.sql.*,mellevex.imsession.IMEnv,mellevex.imsession.IMEnvBase" %>
<%!
	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%>
<html><head><meta charset="UTF-8"><title>Report</title></head>
<body style="font: 13px verdana, sans-serif; background: #fff">
<%
	String uid = request.getParameter("cGr");
	Class.forName("org.mariadb.jdbc.Driver");	// registers the driver of this context's class path with DriverManager
	Connection db = IMEnv.getDB();
	PreparedStatement ps = db.prepareStatement("select PNAME, STYDATE, STYDESCR, ACCNUMBER from "
			+ IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
	ps.setString(1, uid);
	ResultSet rs = ps.executeQuery();
	if (rs.next()) {
%>
<h3><%= esc(rs.getString("PNAME")).replace('^', ' ') %></h3>
<p>Study <%= esc(uid) %><br>Date <%= esc(rs.getString("STYDATE")) %><br>Description <%= esc(rs.getString("STYDESCR")) %><br>Accession <%= esc(rs.getString("ACCNUMBER")) %></p>
<%	} else { %>
<p>Study <%= esc(uid) %> is not known.</p>
<%	}
	ps.close();
	ps = db.prepareStatement("select SOPIUID, FNAME, ISTATUS from " + IMEnvBase.getEnv("REPORTTBL")
			+ " natural join " + IMEnvBase.getEnv("OBJECTTBL") + " where SRCSTUDY=?");
	ps.setString(1, uid);
	rs = ps.executeQuery();
%>
<table border="1" cellspacing="0" cellpadding="4">
<tr><th>Report</th><th>File</th><th>State</th></tr>
<%	int n = 0;
	while (rs.next()) {
		n++;
%>
<tr><td><%= esc(rs.getString("SOPIUID")) %></td><td><%= esc(rs.getString("FNAME")) %></td><td><%= esc(rs.getString("ISTATUS")) %></td></tr>
<%	}
	ps.close();
	if (n == 0) { %>
<tr><td colspan="3">No reports.</td></tr>
<%	} %>
</table>
</body></html>
