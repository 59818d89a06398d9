/*
 * Resolves the host a subclass should connect to and retries on failure. connect asks the
 * VirtualHostManager singleton for the active host of the service, transaction and requested host
 * name, and falls back to the requested name when it gets null. It then calls the subclass's
 * yourConnect. If that fails and a virtual host was found, connect sleeps, looks the host up again
 * with the extra flag set, and reconnects, up to the configured number of times. The
 * discoveredVHost field is overwritten by each lookup, so getDiscoveredVHost reports whatever the
 * latest call on this instance resolved.
 */
package com.lanbelor.vhost.manag;

import org.apache.log4j.Category;

/**
 * callback for virtual host manager for CONNECT call to server
 * @param A -> Object for opjects to conenct to the server
 */
public abstract class VHMCallBack<A> {
	
	
	private static Category sysLog = Category.getInstance("spirit.system.vhm.VHMCallBack");
	
	/**
	 * Defaults that the no-argument constructor keeps: one retry, 500 ms apart.
	 */
	private int retries = 1;
	private int waitInMill = 500;
	private VirtualHostManager.VirtualHost discoveredVHost = null;
	
	
	public VHMCallBack(){}
	
	/**
	 * abstract method to connect, must be implemented 
	 * @param host
	 * @param connectTimeout
	 * @return
	 * @throws Exception
	 */
	protected abstract A yourConnect(String host, int connectTimeout) throws Exception;
	
	/**
	 * 
	 * @param retries number of retries 1..2..3..
	 * @param waitInMill wait for retry, 0..1000....
	 */
	public VHMCallBack(int retries, int waitInMill){
		// A zero or negative retry count becomes 1, so a failed connect to a virtual host is
		// always retried at least once; waitInMill is stored as given.
		if(retries <= 0){
			retries = 1;
		}
		this.retries = retries;
		this.waitInMill = waitInMill;
	}
	
	/**
	 * connect to server with object A
	 * the service is checked in the received object VirtualHost and it's group info
	 * @return
	 */
	public A connect(String service, String transaction, String hostName) throws Exception{
		
		String usedHost = hostName;
		A usrObj = null;
		
		/**
		 * 
		 * getting active host
		 */
		long stop = System.currentTimeMillis();
		if(sysLog.isDebugEnabled()){
		    sysLog.debug("++ received connect for hash ("+this.hashCode()+") " +
                    "and service '"+service+"', transaction '"+transaction+"' " +
                    "and for hostname '"+hostName+"'");
		}
		// A null result means the requested name is connected to directly, with a timeout of 0
		// handed to yourConnect and no retries on failure.
		discoveredVHost = VirtualHostManager.getInstance().getActiveHost(service, transaction, hostName);
		/**
		 * no group found -> use requested host
		 */
		if(discoveredVHost != null){
			usedHost = discoveredVHost.getHostName();
			if(sysLog.isDebugEnabled()){
				sysLog.debug("-- resolved activeHost '"+usedHost+"' for hash ("+this.hashCode()+") and service '"+service+"'" +
	                    ", in "+(System.currentTimeMillis()-stop)+".ms, try to connect ...");
				
			}
		} else {
			if(sysLog.isDebugEnabled()){
				sysLog.debug("-- resolved activeHost  == null for hash ("+this.hashCode()+") and service '"+service+"'" +
						", use rqHost '"+usedHost+"'" +
						", in "+(System.currentTimeMillis()-stop)+".ms, try to connect ...");
				
			}
		}
		
		/**
		 * CONNECT
		 */
		try {
			/**
			 * user object method
			 */
			usrObj = this.yourConnect(usedHost, discoveredVHost == null?0:(int)(discoveredVHost.getOverwirteClientTimeoutMill()));
			if(sysLog.isDebugEnabled()){
				sysLog.debug("-- PRIM connection to resolved activeHost '"+usedHost+"' for hash ("+this.hashCode()+")" +
						" and service '"+service+"' IS SUCCESS" +
						", in "+(System.currentTimeMillis()-stop)+"ms");
			}
			return usrObj;
		} catch(Exception e){
			sysLog.warn("-- PRIM connect EXECPTION to activeHost '"+usedHost+"' for hash ("+this.hashCode()+")" +
					" and service '"+service+"', err '"+e.getClass().getName()+"/"+e.getMessage()+"'");
			
			/**
			 * no virtual host -> NO RETRY, throw exception
			 */
			if(discoveredVHost == null){
				sysLog.error("-- PRIM connect EXECPTION and discoveredVHost == null for hash ("+this.hashCode()+")" +
						" and service '"+service+"', throw exception :"+e.getClass().getName()+"/"+e.getMessage());
				throw e;
			}
			
			/**
			 * connect error -> start retries
			 */
			Exception lastException = e;
			// With retries = 2 there are up to three connect attempts: the first one plus two
			// more. Each attempt sleeps waitInMill before it runs.
			for(int i=0;i<this.retries;i++){
				try {
					if(sysLog.isDebugEnabled()){
						sysLog.debug("-- RETRY ("+(i+1)+") for hash ("+this.hashCode()+") and service '"+service+"', sleep :"+this.waitInMill+".ms" );
					}
					Thread.sleep(this.waitInMill);
					// Unlike the first lookup, every retry passes true as the fourth argument.
					discoveredVHost = VirtualHostManager.getInstance().getActiveHost(service, transaction, hostName, true);
					// A null host during a retry is thrown as an ordinary exception, so it counts
					// as one failed attempt and the loop goes on.
					if(discoveredVHost == null){
						throw new Exception("RETRY ("+(i+1)+") -> discoveredVHost == null for hash ("+this.hashCode()+") and service '"+service+"'" +
								" and real host :"+hostName);
					}
					usedHost = discoveredVHost.getHostName();
					sysLog.warn("-- RETRY ("+(i+1)+") resolved NEW activeHost '"+usedHost+"' for requested hostname '"+hostName+"'" +
							" and for hash ("+this.hashCode()+") and service '"+service+"'" +
		                    ", retry connect ..");
					usrObj = this.yourConnect(usedHost, discoveredVHost == null?0:(int)(discoveredVHost.getOverwirteClientTimeoutMill()));
					lastException = null;
					sysLog.debug("-- RETRY ("+(i+1)+") CONNECT to NEW resolved activeHost '"+usedHost+"' for hash ("+this.hashCode()+")" +
							" and service '"+service+"' IS SUCCESS !., all IN :"+(System.currentTimeMillis()-stop));
					break;
				} catch(Exception ee){
					// Restores the interrupt flag. Because of this, the next Thread.sleep throws
					// at once, and the remaining retries fail quickly instead of sleeping.
					if(ee instanceof InterruptedException){
						Thread.currentThread().interrupt();
					}
					lastException = ee;
					sysLog.warn("-- RETRY ("+(i+1)+")  connect exception to activeHost '"+usedHost+"' for hash ("+this.hashCode()+")" +
							" and service '"+service+"'" +
							", err '"+ee.getClass().getName()+"/"+ee.getMessage()+"'");
				}
			}
			// lastException is null only after a retry reached the break, so the result returned
			// below is always one that yourConnect produced.
			if(lastException != null){
				throw lastException;
			}
			return usrObj;
		}
	}
	
	
	public VirtualHostManager.VirtualHost getDiscoveredVHost() {
		return discoveredVHost;
	}

	public int getRetries() {
		return retries;
	}

	public int getWaitInMill() {
		return waitInMill;
	}
	
}
