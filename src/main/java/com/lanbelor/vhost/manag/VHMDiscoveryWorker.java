/*
 * Chooses the active host of a VirtualHostGroup by probing its hosts over HTTP. discoverHost
 * either reuses the last active host, runs a discovery, or polls until one appears or the group's
 * maximum wait runs out. A discovery starts one VirtualHostTestConnect thread per host.
 * discoverMostStableHost then reads their results in list order, blocking on each thread's lock
 * and condition, and discoverBestLoadStableHost can swap to a host with a clearly lower load.
 * Results are stored as shared state on the group (last discovery time, now-active host) and on
 * each host (load, ping time, error text).
 */
package com.lanbelor.vhost.manag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Category;

public class VHMDiscoveryWorker {
	
	private static Category sysLog = Category.getInstance("spirit.system.vhm.VHMDiscoveryWorker");
	
	/**
	 * test the hosts and discover the new activ host
	 * @return
	 * @throws Exception
	 */
	VirtualHostManager.VirtualHost discoverHost(VirtualHostManager.VirtualHostGroup hg, String rqHost, boolean autoDiscover, long discoveryStart, boolean isRetry) throws Exception{
		
		/**
		 * return old host if new Discovery not needed
		 */
		if(autoDiscover){
			// With an auto-discover time of 60000 ms and a last discovery 20000 ms before
			// discoveryStart, the last active host is returned without any probing.
			if(hg.getLastActive() != null && hg.getLastDisccovery() != null){
				if((discoveryStart-hg.getLastDisccovery().getTime()) < hg.getAutoDiscoverTimeForGroupMill()){
					sysLog.info("discoverActiveHost, discoverHost NO autoDiscovery needed -> lastDiscovery ago :" +
							(discoveryStart-hg.getLastDisccovery().getTime())/1000+".sec" +
							", return last active :"+hg.getLastActive().getHostName());
					return hg.getLastActive();
				}
			}
		}
		
		VirtualHostManager.VirtualHost activeHost = null;
		for(;;){
			activeHost = hg.getNowActive();
			long now = System.currentTimeMillis();
			
			/**
			 * discover host if min retry time since last discovery is reached
			 */
			if(hg.getLastDisccovery() == null || (now - hg.getLastDisccovery().getTime()) > hg.getMinRetryTimeMill()){
				// When this is a retry or auto-discovery, the scan for a host that is already
				// flagged active is skipped and every host is probed.
				activeHost = discoverActiveHostForVGroup(hg, isRetry || autoDiscover);
			} else {
				sysLog.info("discoverActiveHost, NO NEW discovery minRetry NOT reached !, " +
						" minRetry '"+hg.getMinRetryTimeMill()/1000+"'sec., last retry ago '"
						+(now - hg.getLastDisccovery().getTime())/1000+"'.sec" );
			}
			if(activeHost != null){
				sysLog.info("discoverActiveHost, found NEW ACTIVE HOST -> use it" +
						", after '"+(System.currentTimeMillis()-discoveryStart)+".ms'" +
						"\n         "+activeHost+"\n");
				return activeHost;
			}
			// The elapsed time is measured from before the probe. The last round can therefore
			// start just under maxWait and still sleep and probe once more before giving up.
			if((now-discoveryStart) < hg.getMaxWaitForActiveMill() ){
				sysLog.info("discoverActiveHost, received NULL active host ... " +
						"sleep "+hg.getRetryWaitForActiveMill()/1000+"sec. and wait for activation" +
						", maxWait '"+hg.getMaxWaitForActiveMill()/1000+"'sec." +
						", actWait '"+(System.currentTimeMillis()-discoveryStart)/1000+"'.sec");
				try {
					Thread.sleep(hg.getRetryWaitForActiveMill());
				} catch(InterruptedException e){
					sysLog.error("discoverActiveHost, InterruptedException :"+e.getMessage());
				}
			} else {
				break;
			}
		}
		sysLog.error("discoverActiveHost, received NULL active host " +
				"MAX_WAIT reached -> maxWait '"+hg.getMaxWaitForActiveMill()/1000+
				"'sec., actWait '"+(System.currentTimeMillis()-discoveryStart)/1000+"'.sec");
		// Reached only when no host turned up within the group's maximum wait.
		throw new Exception("SVHMError: unable to discover active host " +
				"for group :"+hg.getHostGroupID());
	}
	
	/**
	 * test all connections, and activate the new host
	 * @throws IOException 
	 */
	private VirtualHostManager.VirtualHost discoverActiveHostForVGroup(VirtualHostManager.VirtualHostGroup hg, boolean autoDiscover) throws IOException{
		
		long stop = System.currentTimeMillis();
		sysLog.info("discoverActiveHost, start to discover active host " +
				"for group'"+hg.getHostGroupID()+"', autoDiscover :"+autoDiscover);
		ArrayList<VirtualHostManager.VirtualHost> vHost = hg.getHostList();
		VirtualHostManager.VirtualHost activeHost = null;
		// Returns the first host already flagged active. Each host checked before it is flagged
		// active on the way, so if none was active, all become active, and the next call without
		// auto-discovery returns the first host in the list.
		for(int i=0;!autoDiscover && i<vHost.size();i++){
			VirtualHostManager.VirtualHost vh = vHost.get(i);
			if(vh.isActive()){
				sysLog.info("discoverActiveHost, found allready active host for group '"+vh+"'");
				activeHost = vh;
				break;
			}
			/**
			 * set activ every time
			 */
			vh.setActive(true);
		}
		
		if(activeHost == null){
			// set discovery time NOW !!
			hg.setLastDisccovery(new Date());
			if(sysLog.isDebugEnabled()){
				sysLog.debug("discoverActiveHost, NO active host found for '"+hg.getHostGroupID()+"', try to discover one ...");
			}
			
			/**
			 * connect to all virtual connect modes
			 */
			ArrayList<VirtualHostTestConnect> listTestCon = new ArrayList<VirtualHostTestConnect>();
			// All probe threads start together. Their results are then collected one by one in
			// list order, so their waits overlap.
			for(int i=0;i<vHost.size();i++){
				VirtualHostManager.VirtualHost vh = vHost.get(i);
				VirtualHostTestConnect testCon = new VirtualHostTestConnect(vh, hg);
				listTestCon.add(testCon);
				testCon.start();
			}
			// A positive swap difference turns on load balancing, and it also makes result
			// collection wait for every host rather than stop early.
			boolean doLoadDiscover = hg.getSwapIfLoadDiffGreater()>0;
			ArrayList<VirtualHostManager.VirtualHost> listAvailableHosts = discoverMostStableHost(listTestCon, hg, stop, doLoadDiscover);
			if(doLoadDiscover){
				activeHost = discoverBestLoadStableHost(listAvailableHosts, hg);
			} else if(listAvailableHosts.size() > 0){
				activeHost = listAvailableHosts.get(0);
			}
			/**
			 * set discovery time NOW !!
			 */
			hg.setLastDisccovery(new Date());
		}
		/**
		 * SET ACTIV HOST !!!!!
		 */
		hg.setNowActive(activeHost);
		if(sysLog.isDebugEnabled()){
			sysLog.debug("discoverActiveHost, discovered activeHost '"+activeHost+"', in :"+(System.currentTimeMillis()-stop));
		}
		return activeHost;
	}
	
	
	/**
	 * 
	 * find the best load stable host and return it as activ host with swap if difference is greater ...
	 */
	private VirtualHostManager.VirtualHost discoverBestLoadStableHost(ArrayList<VirtualHostManager.VirtualHost> listAvailableHosts, VirtualHostManager.VirtualHostGroup hg){
		
		sysLog.info("discoverBestLoadStableHost, discover host for group '"+hg.getHostGroupID()+"', listAvailableHosts.size :"+listAvailableHosts.size());
		// No reachable host gives null, which discoverHost treats as nothing found.
		if(listAvailableHosts.size() == 0){
			return null;
		}
		VirtualHostManager.VirtualHost mostStable = listAvailableHosts.get(0);
		
		
		/**
		 * 
		 * get all hosts which contains a better load value 
		 */
		VirtualHostManager.VirtualHost bestLoad = null;
		// Index 0 is the most stable host. Another host replaces it only if its load is lower by
		// more than the swap difference; among such hosts the lowest load wins. With mostStable
		// 5.0 and difference 2.0, load 2.5 swaps (4.5 < 5.0), while load 3.0 does not (5.0 is not
		// < 5.0). Hosts with a null load, meaning their test failed, are never chosen, and a most
		// stable host without load info is kept.
		for(int i=1;i<listAvailableHosts.size();i++){
			VirtualHostManager.VirtualHost vh = listAvailableHosts.get(i);
			if(vh.getLastLoad() != null && mostStable.getLastLoad() != null
				&&
				(vh.getLastLoad()+hg.getSwapIfLoadDiffGreater() < mostStable.getLastLoad())
				&&
				(bestLoad == null || bestLoad.getLastLoad() > vh.getLastLoad())
				){
				sysLog.info("discoverBestLoadStableHost, ++ USE BETTER load host ....." +
						"\n         betterLoadHost '"+vh.getHostName()+":"+vh.getLastLoad()+"'" +
						", mostStableHost '"+mostStable.getHostName()+":"+mostStable.getLastLoad()+"'" +
						", SwapIfLoadDiffGreater '"+hg.getSwapIfLoadDiffGreater()+"'" +
						"', oldBestLoadHost '"+
						(bestLoad == null?"null":bestLoad.getHostName()+":"+bestLoad.getLastLoad()+"'"));
				bestLoad = vh;
			} else {
				sysLog.info("discoverBestLoadStableHost, -- DO NOT USE this host ....." +
						"\n         betterLoadHost '"+vh.getHostName()+":"+vh.getLastLoad()+"'" +
						", mostStableHost '"+mostStable.getHostName()+":"+mostStable.getLastLoad()+"'" +
						", SwapIfLoadDiffGreater '"+hg.getSwapIfLoadDiffGreater()+"'" +
						"', oldBestLoadHost '"+
						(bestLoad == null?"null":bestLoad.getHostName()+":"+bestLoad.getLastLoad()+"'"));
			}
		}
		if(bestLoad != null){
			return bestLoad;
		}
		return mostStable;
	}
	
	
	/**
	 * discover the most stable host for the list of all connecting threads
	 * if we have to check load, then we must WAIT for all connections best time !
	 * otherwise we take the first /most stable available host
	 * @param listTestCon
	 * @param hg
	 * @return
	 */
	private ArrayList<VirtualHostManager.VirtualHost> discoverMostStableHost(ArrayList<VirtualHostTestConnect> listTestCon, VirtualHostManager.VirtualHostGroup hg, long startTime, boolean waitForAll){
		
		// The returned list puts the chosen host first, followed by every other allowed host in
		// list order, with no duplicates. discoverBestLoadStableHost relies on index 0 being the
		// chosen host.
		ArrayList<VirtualHostManager.VirtualHost> listActiveHosts = new ArrayList<VirtualHostManager.VirtualHost>();
		ArrayList<VirtualHostManager.VirtualHost> listTmpActive = new ArrayList<VirtualHostManager.VirtualHost>();
		VirtualHostManager.VirtualHost activeHost = null;
		for(int i=0;i<listTestCon.size();i++){
			// getTestResult blocks until that host's probe finishes or the test timeout passes. A
			// host whose probe has already ended answers at once.
			if(listTestCon.get(i).getTestResult()){
				
				VirtualHostManager.VirtualHost host = listTestCon.get(i).getHost();
				if(sysLog.isDebugEnabled()){
					sysLog.debug("discoverMostStableHost, discovered host '"+host+"', for group :"+hg.getHostGroupID());
				}
				// A host that failed recently is skipped even if its probe succeeded; see
				// allowedToActivate.
				if(!allowedToActivate(hg, startTime, host)){
				    
					sysLog.info("discoverMostStableHost, NOT ALLOWED TO ACTIVATE discovered host (swapBackTimeLimit) " +
							"'"+host.getHostName()+"'" +
							"\n         swapBackTimeLimit NOT over" +
							", swapBackTimeLimit :"+hg.getSwapBackTimeLimitMill()/1000+".sec" +
							", lastErrorAgo :"+(startTime-host.getLastError().getTime())/1000+".sec");
				} else {
					if(waitForAll){
						listTmpActive.add(listTestCon.get(i).getHost());
					}
					// The first allowed host in list order becomes the candidate.
					if(activeHost == null){
						/**
						 * use the host with best reaction time as activ host
						 */
						activeHost = listTestCon.get(i).getHost();
					}
					// The last active host overrides that candidate when it is reachable. Without
					// waitForAll, the scan keeps blocking on later hosts until the last active
					// host is seen, or the list ends.
					if(hg.getLastActive() != null){
						/**
						 * set the last active to the new active connection, if exists and responses first
						 */
						if(host.getHostName().equals(hg.getLastActive().getHostName())){
							activeHost = listTestCon.get(i).getHost();
							sysLog.info("discoverMostStableHost, NEW possible " +
					        		"active host discovered '"+host.getHostName()+"', lastActive == newActive");
					        if(!waitForAll){
					        	break;
					        }
						} else {
							sysLog.info("discoverMostStableHost, NEW possible " +
							"active host discovered '"+host.getHostName()+"', lastActive != null" +
							" AND host NOT equals lastActive");
						}
					} else {
						sysLog.info("discoverMostStableHost, NEW possible " +
				        		"active host discovered '"+host.getHostName()+"', lastActive == null");
				        if(!waitForAll){
				        	break;
				        }
					}
				}
			} else {
				sysLog.info("discoverMostStableHost, NO SUCCESS RSP FROM '"+listTestCon.get(i).getHost().getHostName()+"', " +
						"DO NOT USE IT ....");
			}
		}
		if(activeHost != null){
			listActiveHosts.add(activeHost);
		}
		for(int i=0;i<listTmpActive.size();i++){
			if(!listActiveHosts.contains(listTmpActive.get(i))){
				listActiveHosts.add(listTmpActive.get(i));
			}
		}
		return listActiveHosts;
	}
	
	
	/**
	 * check only if last error is younger then swapBackTimeLimitMills
	 * @param hg
	 * @param startTime
	 * @param host
	 * @return
	 */
	private boolean allowedToActivate(VirtualHostManager.VirtualHostGroup hg, long startTime, VirtualHostManager.VirtualHost host){
	    // The last active host is always allowed, and so is any host when there is no last active
	    // host or when the host has no recorded error. Otherwise, with a swap-back limit of 300000
	    // ms and a last error 120000 ms before startTime, the host is refused.
	    return (hg.getLastActive() == null ||
                    hg.getLastActive().getHostName().equals(host.getHostName()) ||
                    host.getLastError() == null ||
                    ((startTime-host.getLastError().getTime()) >= hg.getSwapBackTimeLimitMill()));
	}
	
	
	/**
	 * 
	 * thread testing the connection to one host of a group
	 *
	 */
	class VirtualHostTestConnect extends Thread{
		
		/**
		 * Each instance probes one host once. It shares its lock, condition and result flags with
		 * whichever thread calls getTestResult.
		 */
		private VirtualHostManager.VirtualHost host = null;
		public VirtualHostManager.VirtualHost getHost() {
			return host;
		}
		
		public void setHost(VirtualHostManager.VirtualHost host) {
			this.host = host;
		}
		
		/**
		 * Replaced in the constructor by a fair lock; the condition is created from that
		 * replacement.
		 */
		private ReentrantLock lock = new ReentrantLock();
		private Condition condition = null;
		
		/**
		 * These flags are read and written under the lock. testDone becomes true in every outcome
		 * of run.
		 */
		private boolean isSuccess = false;
		private boolean isTimeout = false;
		private String resultString = null;
		private boolean testDone = false;
		private VirtualHostManager.VirtualHostGroup hg = null;
		
		public VirtualHostTestConnect(VirtualHostManager.VirtualHost host, VirtualHostManager.VirtualHostGroup hg){
			this.host = host;
			this.hg = hg;
			this.lock = new ReentrantLock(true);
			this.condition = lock.newCondition();
		}
		
		@Override
		public void run() {
			super.run();
			long stop = System.currentTimeMillis();
			try {
				if(sysLog.isDebugEnabled()){
					sysLog.debug("TestConnectThread, connect for '"+host.getConnectUrl()+"' , LOCK ");
				}
				// The lock is held for the whole HTTP probe. If this thread takes it first,
				// getTestResult waits at lock() for the probe to end, bounded by the connection's
				// own timeouts rather than by the await timeout.
				lock.lock();
				isSuccess = testConnectdHttp(host);
				// isTimeout is set by getTestResult when its await expired. A probe that succeeds
				// after that is still recorded as an error.
				if(isTimeout){
					throw new Exception("Condition timetOut for URL "+host.getConnectUrl());
				}
				host.setLastConnected(new Date());
				host.setLastPingDuration((System.currentTimeMillis()-stop));
				host.setLastErrorTxt(null);
			} catch(Exception e){
				// Clearing the load keeps a failed host out of the load comparison.
				host.setLastLoad(null);
				host.setLastPingDuration((System.currentTimeMillis()-stop));
				host.setLastErrorTxt(e.getClass().getName()+"/"+e.getMessage());
				sysLog.error("TestConnectThread, E R R O R VirtualHostTestConnect to :"+host.getConnectUrl()+"" +
						"\n         error :"+e.getClass().getName()+"/"+e.getMessage()+" ####\n");
				if(sysLog.isDebugEnabled()){ 
					sysLog.error("TestConnectThread, E R R O R VirtualHostTestConnect ", e);
				}
			} finally {
				testDone = true;
				if(sysLog.isDebugEnabled()){
					sysLog.debug("TestConnectThread, connect for '"+host.getConnectUrl()+"' , SIGNAL-ALL and UNLOCK after :"+(System.currentTimeMillis()-stop));
				}
				condition.signalAll();
				lock.unlock();
			}
			
			try{
				// Host info is written after the lock is released, so this write does not delay
				// getTestResult.
				hg.writeHostInfo(host);
			} catch(IOException e){
				sysLog.error(e);
			}
		}
		
		public boolean getTestResult(){
			
			if(sysLog.isDebugEnabled()){
				sysLog.debug("TestConnectThread, getTestResult for '"+host.getConnectUrl()
						+"' , LOCK and max wait :"+hg.getTestConnectTimeoutMill());
			}
			lock.lock();
			long stop = System.currentTimeMillis();
			try {
				// The probe has already finished, so its result is returned without waiting.
				if(testDone){
					return isSuccess;
				}
				boolean signaled = false;
				try {
					/**
					 * wait until signaled from test thread or timeout
					 */
					if(sysLog.isDebugEnabled()){
						sysLog.debug("TestConnectThread, start CONDITION AWAIT for '"+host.getConnectUrl()+"'");
					}
					// await releases the lock while waiting, which lets the probe thread take it,
					// run, and signal.
					signaled = condition.await(hg.getTestConnectTimeoutMill(), TimeUnit.MILLISECONDS);
					if(sysLog.isDebugEnabled()){
						sysLog.debug("TestConnectThread, start CONDITION AWAIT END for '"+host.getConnectUrl()+"' " +
						"after :"+(System.currentTimeMillis()-stop));
					}
				} catch(InterruptedException e){
					sysLog.error("TestConnectThread, getTestResult for '"+host.getConnectUrl()
							+"' , err :"+e.getMessage());
				}
				isTimeout = !signaled;
				if(sysLog.isDebugEnabled()){
					sysLog.debug("TestConnectThread, getTestResult for '"+host.getConnectUrl()
							+"' , signaled :"+signaled);
				}
				// A timeout, or a wake-up before the probe finished, counts as failure.
				if(testDone && signaled){
					return isSuccess;
				}
				return false;
				
			} finally {
				if(sysLog.isDebugEnabled()){
					sysLog.debug("TestConnectThread, getTestResult for '"+host.getConnectUrl()
							+"' , UNLOCK after :"+(System.currentTimeMillis()-stop));
				}
				lock.unlock();
			}
		}
		
		private boolean testConnectdHttp(VirtualHostManager.VirtualHost host) throws Exception{
		    sysLog.info("TestConnectThread, connect to '"+host+"' ,timeout :"+hg.getTestConnectTimeoutMill());
			// A fixed status path is appended to the host's connect URL.
			String urlStr = host.getConnectUrl()+"/SpiritSystemReport/SysReportServlet?requestType=SYS_CFG&contentType=sys/alivePing";
			HttpURLConnection con = (HttpURLConnection)new URL(urlStr).openConnection();
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-type", "text/xml");
			// The same group timeout applies to connecting and to each read.
			con.setReadTimeout((int)(hg.getTestConnectTimeoutMill()));
			con.setConnectTimeout((int)(hg.getTestConnectTimeoutMill()));
			
			InputStream  in  = con.getInputStream();
			ByteArrayOutputStream  out = new ByteArrayOutputStream();
			
			try{
				copyInOut(in, out);
				resultString = new String(out.toByteArray());
				sysLog.info("TestConnectThread, result for '"+host+"'\n         "+resultString);
				// Success needs the marker text. The load is taken from the second comma-separated
				// field, after its first '='; for "STATUS=SUCCESS,LOAD=1.5" it is 1.5. A value
				// that is not a number throws NumberFormatException, which run records as a
				// failure.
				if(resultString.indexOf("STATUS=SUCCESS") == -1){
					return false;
				}
				String rspValues[] = resultString.split(",");
				if(rspValues.length > 1){
					String load = rspValues[1];
					load = load.substring(load.indexOf("=")+1);
					host.setLastLoad(Float.parseFloat(load));
				} else {
					sysLog.warn("TestConnectThread, result for does NOT include load info ??");
				}
				return true;
			} finally {
				if(out != null)	out.close();
				if(in != null)	in.close();
			}
		}
		
		/**
		 * Copies in 1024-byte chunks until end of stream.
		 */
		private void copyInOut(InputStream in, OutputStream out) throws IOException{
			byte[] b = new byte[1024];
			int readL = 0;
			while((readL = in.read(b)) != -1){
				out.write(b, 0,readL);
			}
		}
	
	}
}
