/*
 * Stand-in for the alive-ping servlet of the real hosts, which this project does not hold. It answers
 * POST /SpiritSystemReport/SysReportServlet?requestType=SYS_CFG&contentType=sys/alivePing with
 * STATUS=SUCCESS,LOAD=<load>, the load being this machine's system load average at each request.
 * Start: java stubs/AlivePingStub.java <address> <port>
 */

import com.sun.net.httpserver.HttpServer;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;

public class AlivePingStub
{
	public static void main(String[] args) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 0);
		server.createContext("/SpiritSystemReport/SysReportServlet", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			byte[] body = new byte[0];
			int status = 404;
			if (exchange.getRequestMethod().equals("POST") && query != null
				&& query.contains("requestType=SYS_CFG") && query.contains("contentType=sys/alivePing"))
			{
				double load = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
				body = ("STATUS=SUCCESS,LOAD=" + load).getBytes();
				status = 200;
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("alive-ping stand-in on " + args[0] + ":" + args[1]);
	}
}
