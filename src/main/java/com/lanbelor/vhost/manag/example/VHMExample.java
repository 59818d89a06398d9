package com.lanbelor.vhost.manag.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import com.lanbelor.vhost.manag.SVHMDict;
import com.lanbelor.vhost.manag.VHMCallBack;
import com.lanbelor.vhost.manag.VirtualHostManager;

/**
 * Example caller of the virtual host manager: registers one group of the hosts given as
 * "name connectUrl ..." arguments, then reads "service transaction host" lines from standard input
 * and prints the host that each connect reached, or the error.
 */
public class VHMExample {
	
	private static HashMap<String, String> urls = new HashMap<String, String>();
	
	/**
	 * opens and closes a socket to the address and port of the host's connect URL
	 */
	static class SocketCallBack extends VHMCallBack<String> {
		protected String yourConnect(String host, int connectTimeout) throws Exception {
			URL url = new URL(urls.get(host));
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(url.getHost(), url.getPort()), connectTimeout);
			} finally {
				socket.close();
			}
			return host;
		}
	}
	
	public static void main(String[] args) throws Exception {
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		for(int i=0;i+1<args.length;i+=2){
			Object[] row = new Object[VirtualHostManager.URL + 1];
			row[VirtualHostManager.HOST] = args[i];
			row[VirtualHostManager.URL] = args[i+1];
			rows.add(row);
			urls.put(args[i], args[i+1]);
		}
		HashMap<String, ArrayList<Object[]>> groups = new HashMap<String, ArrayList<Object[]>>();
		groups.put("example", rows);
		// autoDiscovery 60s, swapBack 300s, test timeout 2s, maxWait 10s, retryWait 2s, minRetry 0s,
		// client timeout 3s, no load swap
		VirtualHostManager.getInstance().addVirtualHostGroup(groups, "EXAMPLE",
				SVHMDict.SERVICE_ADAPTER_PDQ_CLIENT+","+SVHMDict.SERVICE_ADAPTER_HL7_CLIENT+","+SVHMDict.SERVICE_FQ_HL7_CLIENT, null,
				SVHMDict.TRANS_ADAPTER_PDQ+","+SVHMDict.TRANS_ADAPTER_HL7_SND+","+SVHMDict.TRANS_FQ_HL7_SND, null,
				60, 300, 2, 10, 2, 0, 3, 0);
		System.out.println(VirtualHostManager.getInstance());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = in.readLine()) != null){
			String[] rq = line.trim().split("\\s+");
			if(rq.length < 3){
				continue;
			}
			try {
				System.out.println(new SocketCallBack().connect(rq[0], rq[1], rq[2]));
			} catch(Exception e){
				System.out.println("error: "+e);
			}
		}
	}
}
