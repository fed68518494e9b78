<%@ page import="java.sql.*, com.branerix.sce.wm9.jdbc.WMDriver" contentType="text/plain" %><%
WMDriver.setSchema(request.getParameter("ds"));
try (Connection connection = DriverManager.getConnection(WMDriver.DEFAULT_URL)) {
	out.println(connection.getMetaData().getURL());
}
%>
