// Stand-in for the web application that the valves front: it prints, as plain text, each
// request parameter that it receives (name and values) and the request attribute csrfStatus.
package webapp;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EchoServlet extends HttpServlet
{
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		response.setContentType("text/plain;charset=UTF-8");
		PrintWriter out = response.getWriter();
		for(Map.Entry<String, String[]> param : request.getParameterMap().entrySet())
		{
			out.println(param.getKey() + "=" + String.join(",", param.getValue()));
		}
		out.println("csrfStatus=" + request.getAttribute("csrfStatus"));
	}
}
