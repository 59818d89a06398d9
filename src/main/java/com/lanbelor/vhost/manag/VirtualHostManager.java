/*
 * Picks which host of a group should serve a call, based on the call's service and transaction
 * names. addVirtualHostGroup turns each group of host rows into a VirtualHostGroup and files them
 * all under one VirtualHostService, with include/exclude filters, in a shared list. getActiveHost
 * finds the first matching service, caching that choice per pair, and looks up the group for the
 * requested host. It then returns the group's active host, or runs a discovery worker when there
 * is none, on retry, or when the last discovery is too old. Each group keeps its last active host
 * and per-host connect/error times in small text files, reloaded when its group ID is set.
 */
package com.lanbelor.vhost.manag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Category;

/**
 * One eager instance is held in a static field and handed out by getInstance.
 */
public class VirtualHostManager {
    /**
     * Write lock is held by clear and addVirtualHostGroup, read lock by getActiveHost across
     * filtering and discovery, so list changes wait for in-flight lookups to finish.
     */
    private final ReentrantReadWriteLock lockServices           = new ReentrantReadWriteLock();
    /**
     * Serializes cache fills so two threads missing the same key do not both scan; the map itself
     * is also synchronized for single calls.
     */
    private final ReentrantReadWriteLock lockServTransChache = new ReentrantReadWriteLock();
    /**
     * Scanned in insertion order by filterVirtualService, so when several services match, the one
     * added earliest wins.
     */
    private ArrayList<VirtualHostService> listServicesForFilters = new ArrayList<VirtualHostService>();
    /**
     * Key is service + "_" + transaction, e.g. "Pay_null" for a null transaction; a null value
     * records that no service matched that pair.
     */
    private Map<String, VirtualHostService> serviceTransactionCache = Collections.synchronizedMap(new HashMap<String, VirtualHostService>());
    private static VirtualHostManager instance = new VirtualHostManager();
    /**
     * Index in each Object[] row of addVirtualHostGroup's group lists that holds the host name;
     * HostSorter also sorts on it.
     */
    public static final int HOST = 4;
    /**
     * Index in the same rows that holds the connect URL.
     */
    public static final int URL = 10;
    private static Category sysLog = Category.getInstance("spirit.system.vhm.VirtualHostManager");
    /**
     * Resolved once at class load, so later changes to either system property have no effect; each
     * group creates its own subdirectory below this one.
     */
    private static File persistenceDir = new File(System.getProperty("com.lanbelor.virtualhostmanager.persistenceBaseDir", "/opt/tmp/VirtualHostmanager") + File.separatorChar + System.getProperty("jboss.instance.name", "jboss_instance_unknown"));

    /**
     * Afterwards getActiveHost returns null for every call until groups are added again; persisted
     * files on disk are left as they are.
     */
    public void clear() {
        lockServices.writeLock().lock();
        try {
            sysLog.info("clear, listServicesForFilters.size :" + listServicesForFilters.size());
            listServicesForFilters.clear();
            serviceTransactionCache.clear();
        }  finally{
            lockServices.writeLock().unlock();
        }
    }

    public static VirtualHostManager getInstance() {
        return instance;
    }


    /**
     * mapGroups maps a group ID to a list of Object[] rows carrying the host name at HOST and the
     * URL at URL; the caller's map is changed, since single-host groups are removed from it. All
     * groups from one call share one VirtualHostService with the given filters, and every seconds
     * argument is converted to milliseconds.
     */
    public void addVirtualHostGroup(HashMap mapGroups, String filterID,
                                       String serviceInclude, String serviceExclude,
                                       String transactionInclude, String transactionExclude,
                                       int autoDiscoveryTimeSec, int swapBackTimeLimitSec,
                                       int testConnectTimeoutSec, int maxWaitForActiveSec, int retryWaitForActiveSec, int minRetryTimeSec,
                                       int overwirteClientTimeoutSec, float swapIfLoadDiffGreater
    ) throws Exception {
        lockServices.writeLock().lock();
        try {
            sysLog.info("start addVirtualHostGroup for filterID :" + filterID);
            // Keys come from a clone so entries can be removed from mapGroups while iterating;
            // only lists of exactly one row are dropped, so an empty list stays.
            Iterator it = ((HashMap)mapGroups.clone()).keySet().iterator();
            while (it.hasNext()) {
                String k = (String) it.next() + "";
                if (((ArrayList<Object[]>) mapGroups.get(k)).size() == 1) {
                    sysLog.info("add VirtualHostGroup, REMOVE '" + k + "' -> only one host!!");
                    mapGroups.remove(k);
                }
            }
            // Returning here adds nothing and leaves the cache untouched.
            if (mapGroups.size() == 0) {
                sysLog.info("add VirtualHostGroup, DO NOT add, mapGroup is empty !!");
                return;
            }
            VirtualHostService hostService = new VirtualHostService(filterID,
                                                                                               serviceInclude,
                                                                                               serviceExclude,
                                                                                               transactionInclude,
                                                                                               transactionExclude
            );
            it = mapGroups.keySet().iterator();
            while (it.hasNext()) {
                String groupID = (String) it.next();
                ArrayList<Object[]> listSys = (ArrayList<Object[]>) mapGroups.get(groupID);
                // Sorting by host name makes hostGrID, and with it the persistence directory name,
                // independent of row order; rows "b","a" and "a","b" both give ",a,b".
                Collections.sort(listSys, new HostSorter());
                // Each product is computed in int before widening to long, so a seconds value
                // above 2147483 wraps around.
                VirtualHostGroup vGr = new VirtualHostGroup(filterID,
                        autoDiscoveryTimeSec * 1000,
                        swapBackTimeLimitSec * 1000,
                        testConnectTimeoutSec * 1000,
                        maxWaitForActiveSec * 1000,
                        retryWaitForActiveSec * 1000,
                        minRetryTimeSec * 1000,

                        overwirteClientTimeoutSec * 1000,
                        swapIfLoadDiffGreater
                );
                // Grows as a leading comma plus each newly added host, e.g. hosts "h1" and "h2"
                // give ",h1,h2".
                String hostGrID = "";
                for (int i = 0; i < listSys.size(); i++) {
                    // add throws when the host already sits in another group of this service; the
                    // exception leaves this method before the service is appended, so none of this
                    // call's groups take effect.
                    boolean added = hostService.add(listSys.get(i)[HOST] + "", listSys.get(i)[URL] + "", vGr);
                    if (added) {
                        hostGrID += "," + listSys.get(i)[HOST];
                    }
                }
                // Must follow the add loop: setHostGroupID creates the group directory and
                // restores saved state by looking hosts up in the list just filled.
                vGr.setHostGroupID(hostGrID);
                sysLog.info("add VirtualHostGroup  :" + vGr.toString().trim());
            }
            // The cache is cleared after the append because earlier entries, cached nulls
            // included, may now resolve to the new service.
            listServicesForFilters.add(hostService);
            serviceTransactionCache.clear();
            sysLog.info("finished addVirtualHostGroup for filterID :" + filterID);
        }   finally{
            lockServices.writeLock().unlock();
        }
    }


    /**
     * Non-retry form of the four-argument overload.
     */
    VirtualHost getActiveHost(String service, String transaction, String host) throws Exception {
       return getActiveHost(service, transaction, host, false);
    }

    /**
     *
     * @param service
     * @param transaction
     * @param host
     * @return null, if no service or vHost group services found, and call back on given host
     * @throws Exception
     */
     VirtualHost getActiveHost(String service, String transaction, String host, boolean isRetry) throws Exception {
        // Checked before the read lock is taken, as a fast path for the case with no groups
        // configured.
        if (listServicesForFilters.size() == 0) {
            if (sysLog.isDebugEnabled())
                sysLog.debug("getActiveHost, virtualServicesFilter IS empty return requested host :" + host);
            return null;
        } else {
            // Despite its name this is the start time; it is handed to discovery and used for the
            // elapsed-ms logs.
            long stop = System.currentTimeMillis();
            try {
                lockServices.readLock().lock();
                VirtualHostService hServies = filterVirtualService(service, transaction);
                if (hServies != null){
                    VirtualHostGroup hg = hServies.get(host);
                    if (hg != null){
                        VirtualHost activeHost = hg.getNowActive();
                        if (activeHost == null || isRetry){
                            sysLog.info("getActiveHost, *** ACTIVE HOST == NULL or isRetry is true ***, isRetry:" + isRetry + " ... " + "\n         WAIT for active host of group '" + hg + "' ...... \n");
                            return discoverHost(hg, host, false, stop, isRetry);
                        } else {

                            sysLog.info("getActiveHost, *** ALREADY ACTIVE HOST found ***  \n         return '" + activeHost + "'");
                            // A group with no recorded discovery never auto-discovers here. With
                            // an auto-discover time of 300000 ms and a last discovery 301000 ms
                            // ago, elapsed exceeds the limit and discovery runs with autoDiscover
                            // true.
                            if (hg.getLastDisccovery() != null && stop - hg.getLastDisccovery().getTime() > hg.getAutoDiscoverTimeForGroupMill()) {
                                sysLog.info("getActiveHost, *** AUTO DISCOVER HOST for group *** \n         NOW active '" + activeHost.getHostName() + "', autoDiscoverTime :" + (hg.getAutoDiscoverTimeForGroupMill() / 1000) + ".sec, lastDiscovery ago :" + ((stop - hg.getLastDisccovery().getTime()) / 1000) + ".sec");
                                return discoverHost(hg, host, true, stop, isRetry);
                            }
                            if (sysLog.isDebugEnabled()) {
                                sysLog.debug("getActiveHost, *** NO AUTO DISCOVER needed for already active host ***, in '" + (System.currentTimeMillis() - stop) + ".ms'\n          '" + activeHost.getHostName() + "', autoDiscoverTime :" + (hg.getAutoDiscoverTimeForGroupMill() / 1000) + ".sec, lastDiscovery ago :" + ((stop - hg.getLastDisccovery().getTime()) / 1000) + ".sec");
                            }
                            // No group lock is taken on this path, so the result is whatever
                            // nowActive held when it was read.
                            return activeHost;
                        }
                    }  else {
                        sysLog.info("getActiveHost, < -- NO -- VirtualHostGroup >, in '" + (System.currentTimeMillis() - stop) + ".ms'\n         found for '" + service + "' and '" + host + "', return " + host);
                        return null;
                    }
                } else {
                    sysLog.info("getActiveHost, < -- NO -- VirtualHostService >, in '" + (System.currentTimeMillis() - stop) + ".ms'\n         found for '" + service + "', return " + host);
                    return null;
                }
            } finally {
                lockServices.readLock().unlock();
            }
        }
    }

    /**
     * Holds the group's write lock for the whole worker call, so concurrent requests for one group
     * run discovery one at a time while callers still hold lockServices' read lock; a new
     * VHMDiscoveryWorker is built per call.
     */
    private VirtualHost discoverHost(VirtualHostGroup hg, String rqHost, boolean autoDiscover, long discoveryStart, boolean isRetry) throws Exception {
        hg.lockGr.writeLock().lock();
        try {
            return  new VHMDiscoveryWorker().discoverHost(hg, rqHost, autoDiscover, discoveryStart, isRetry);
        } finally {
            hg.lockGr.writeLock().unlock();
        }
    }



    /**
     * Lists each service with its groups; the list is read without taking lockServices.
     */
    public String toString(){
        String s = "\n##### VirtualHostGroups \n";
        for (int i = 0; i < listServicesForFilters.size(); i++){
            s+= listServicesForFilters.get(i).toString() + "\n";
        }
        return s;
    }


    /**
     * uses a cache map for this.
     * @param service
     * @param transaction
     * @return
     * @throws Exception if service and transaction are both null
     */
    private VirtualHostService filterVirtualService(String service, String transaction) throws Exception {
        VirtualHostService hServies = null;
        if (!serviceTransactionCache.containsKey(service + "_" + transaction)) {
            sysLog.info("filterVirtualService,  NO CACHED serviceTransaction found for service '" + service + "', ...");
            if (sysLog.isDebugEnabled())
                sysLog.debug("filterVirtualService,  NO CACHED serviceTransaction found for transaction '" + transaction + "', ...");
            lockServTransChache.writeLock().lock();
            try {
                if (!serviceTransactionCache.containsKey(service + "_" + transaction)) {
                    // Every service is tested even after a match, so duplicates are logged with a
                    // stack trace while only the first is kept; if matches throws for two null
                    // arguments, nothing is cached.
                    for (int i = 0; i < listServicesForFilters.size(); i++) {
                        if (listServicesForFilters.get(i).matches(service, transaction)) {
                            if (hServies != null) {
                                sysLog.error("filterVirtualService found duplicate VirtualHostService for service '" + service + "', and transaction '" + transaction + "', use first one !!\nfirstFound :" + hServies.toShortString() + "\n, newFound :" + listServicesForFilters.get(i).toShortString(), new Exception("Stack trace"));
                            } else {
                                hServies = listServicesForFilters.get(i);
                                if (sysLog.isDebugEnabled())
                                    sysLog.debug("FOUND VirtualHostService for service '" + service + "', and transaction '" + transaction + "', use it " + hServies.toShortString());
                            }
                        }
                    }
                    // A null result is cached too, so a pair with no matching filter is not
                    // rescanned on later calls; clear() and addVirtualHostGroup drop these entries.
                    serviceTransactionCache.put(service + "_" + transaction,hServies);
                } else {
                   hServies = serviceTransactionCache.get(service + "_" + transaction);
                }
            } finally{
                lockServTransChache.writeLock().unlock();
            }
        } else {
            if (sysLog.isDebugEnabled())
            sysLog.debug("filterVirtualService,  CACHED serviceTransactionCache found for '" + service + "_" + transaction + "'.....");
            lockServTransChache.readLock().lock();
            try {
                hServies = serviceTransactionCache.get(service + "_" + transaction);
            } finally {
                lockServTransChache.readLock().unlock();
            }
        }
        return hServies;
    }


    /**
     * reads the whole file into a byte array
     * @param f
     * @return
     * @throws Exception if the file is too large
     */
    private static byte[] readFromFile(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        long len = f.length();
        if (len > Integer.MAX_VALUE) throw new Exception("File to large");
        byte[] bytes = new byte[(int) len];
        try {
            in.read(bytes);
        }  finally {
            try {in.close(); } catch (IOException e) { e.printStackTrace();  }
        }
        return bytes;
    }


    /**
     * Maps each host name to the group that contains it, so several keys share one
     * VirtualHostGroup object; the four filter strings decide which service/transaction pairs use
     * this service.
     */
    class VirtualHostService extends HashMap<String, VirtualHostGroup>{
        private String filterID = null;
        private String serviceInclude;
        private String serviceExclude;
        private String transactionInclude;
        private String transactionExclude;

        public VirtualHostService(String filterID,
                                  String serviceInclude,
                                  String serviceExclude,
                                  String transactionInclude,
                                  String transactionExclude) {
            this.filterID = filterID;
            this.serviceInclude = serviceInclude;
            this.serviceExclude = serviceExclude;
            this.transactionInclude = transactionInclude;
            this.transactionExclude = transactionExclude;
            VirtualHostManager.sysLog.info("added new VirtualHostService :" + toShortString());
        }

        /**
         *
         * @param hostName
         * @param connectUrl
         * @param vhGr
         * @return true if the host was added, false if it is already in this group
         * @throws Exception if the host is already in a different group
         */
        public boolean add(String hostName, String connectUrl, VirtualHostGroup vhGr) throws Exception {
            VirtualHost vHost = new VirtualHost(hostName, connectUrl);
            VirtualHostGroup oldGr = get(hostName);
            if (oldGr == null){
                vhGr.add(vHost);
                put(hostName, vhGr);
                return true;
            } else if (!oldGr.equals(vhGr)) {
                throw new Exception("same host in different groups found, oldGr :" + oldGr + ", newGr :" + vhGr);
            }
            return false;
        }



        /**
         * Non-blank excludes are checked first and reject on a match; then both includes must
         * match. For example serviceInclude "Acc.*,Pay" accepts service "Account" but not
         * "Payment", since each entry must match the whole string.
         */
        private boolean matches(String service, String transaction) throws Exception {
            if (sysLog.isDebugEnabled())
                sysLog.debug("try to filter for service :" + service + ", transaction:" + transaction);
            if (service == null && transaction == null){
                throw new Exception("VirtualHostService unable TO filter !!  service AND transaction are null");
            }
            if (serviceExclude != null && serviceExclude.trim().length() > 0) {//exludes have first priopr
                boolean doesMatch = doesTagMatch(serviceExclude, service);
                if (sysLog.isDebugEnabled())
                    sysLog.debug("try to filter for serviceExclude :" + serviceExclude + ", for service:" + service + ", doesMatch :" + doesMatch);
                if (doesMatch) {
                    return false;
                }
            }
            if (transactionExclude != null && transactionExclude.trim().length() > 0) {
                boolean doesMatch = doesTagMatch(transactionExclude, transaction);
                if (sysLog.isDebugEnabled())
                    sysLog.debug("try to filter for transactionExclude :" + transactionExclude + ", for transaction:" + transaction + ", doesMatch :" + doesMatch);
                if (doesMatch) {
                    return false;
                }
            }
            boolean doesMatch = doesTagMatch(serviceInclude, service);
            if (sysLog.isDebugEnabled())
                sysLog.debug("try to filter for serviceInclude :" + serviceInclude + ", for service:" + service + ", doesMatch :" + doesMatch);
            if (!doesMatch) {
                return false;
            }
            doesMatch = doesTagMatch(transactionInclude, transaction);
            if (sysLog.isDebugEnabled())
                sysLog.debug("try to filter for transactionInclude :" + transactionInclude + ", for transaction:" + transaction + ", doesMatch :" + doesMatch);
            return doesMatch;
        }

        /**
         *
         * @param matchTag example a,b,c , comma seperated list (no space!!)
         */
        private boolean doesTagMatch(String matchTag, String tagForSearch) {
            // Both null or empty counts as a match, so a filter without serviceInclude accepts
            // only a null or empty service; include null with service "Pay" fails at the next
            // line.
            if ((tagForSearch == null || tagForSearch.length() == 0) && (matchTag == null || matchTag.length() == 0)) return true;
            if (matchTag == null || tagForSearch == null) return false;
            // Each comma-separated entry is a full regular expression and spaces are kept, so "a,
            // b" tests the pattern " b"; an empty matchTag yields one empty pattern, which no
            // non-empty tag matches.
            String[] matchTags = matchTag.split(",");
            for (int i = 0; i < matchTags.length; i++) {
                if (tagForSearch.matches(matchTags[i])){
                    return true;
                }
            }
            return false;
        }

        public String toShortString(){
            return  "-filterID :" + filterID + ", serviceInclude '" + serviceInclude + "', serviceExclude '" + serviceExclude + "', transactionInclude :" + transactionInclude + "', transactionExclude '" + transactionExclude + "'";
        }

        /**
         * Groups are printed once each by remembering their hashCode, since many host keys point
         * to the same group object.
         */
        public String toString() {
            Iterator<String> it = keySet().iterator();
            String s = "-filterID :" + filterID + ", serviceInclude '" + serviceInclude + "', serviceExclude '" + serviceExclude + "', transactionInclude :" + transactionInclude + "', transactionExclude '" + transactionExclude + "'\n";
            HashMap noDoublePrint = new HashMap();
            while (it.hasNext()) {
                String ser = it.next();
                VirtualHostGroup hg = get(ser);
                if (noDoublePrint.containsKey(hg.hashCode())){
                    continue;
                }
                s += hg.toString() + "\n";
                noDoublePrint.put(hg.hashCode(), hg);
            }
            return s;
        }
    }

    /**
     * Holds one group's hosts, its timing settings in milliseconds, and which host is active and
     * was last active; discoverHost takes lockGr in write mode around discovery.
     */
    class VirtualHostGroup{
        private String filterID = null;
        private String hostGroupID = null;
        private VirtualHost nowActive = null;
        private VirtualHost lastActive = null;
        private Date        lastDisccovery = null;
        private ArrayList<VirtualHost> hostList = new ArrayList<VirtualHost>();
        /**
         * Null until setHostGroupID runs; writeHostInfo and setNowActive build their file paths
         * from it, so they need that call first.
         */
        private File persistenceDirGr = null;
        private final ReentrantReadWriteLock lockGr = new ReentrantReadWriteLock();
        private long autoDiscoverTimeForGroupMill = -1;
        private long swapBackTimeLimitMill = -1;
        private long testConnectTimeoutMill = -1;
        private long maxWaitForActiveMill = -1;
        private long retryWaitForActiveMill = -1;
        private long minRetryTimeMill = -1;
        private long overwirteClientTimeoutMill = -1;
        private float swapIfLoadDiffGreater = 0.5f;

        private VirtualHostGroup(String filterID,
                                 long autoDiscoverForGroup,
                                 long swapBackTimeLimitMill,
                                 long testConnectTimeoutMill,
                                 long maxWaitForActiveMill, long retryWaitForActiveMill, long minRetryTimeMill,
                                 long overwirteClientTimeoutMill,
                                 float swapIfLoadDiffGreater
        ){
            this.filterID = filterID;
            this.swapBackTimeLimitMill = swapBackTimeLimitMill;
            this.autoDiscoverTimeForGroupMill = autoDiscoverForGroup;
            this.swapIfLoadDiffGreater = swapIfLoadDiffGreater;
            this.testConnectTimeoutMill = testConnectTimeoutMill;
            this.maxWaitForActiveMill = maxWaitForActiveMill;
            this.retryWaitForActiveMill = retryWaitForActiveMill;
            this.minRetryTimeMill = minRetryTimeMill;
            this.overwirteClientTimeoutMill = overwirteClientTimeoutMill;
            sysLog.info("VirtualHostGroup crated :" + filterID + ", autoDiscoveryTime '" + autoDiscoverTimeForGroupMill + "', swapBackLimit '" + swapBackTimeLimitMill + "', testConnTimeout :" + testConnectTimeoutMill + "', maxWaitForActive '" + maxWaitForActiveMill + "', retryWaitForActive '" + retryWaitForActiveMill + "', minRetryTime '" + minRetryTimeMill + "', overwirteClientTimeoutMill '" + overwirteClientTimeoutMill +  ", swapIfLoadDiffGreater '" + swapIfLoadDiffGreater + "'");
        }

        public long getOverwirteClientTimeoutMill() {
            return overwirteClientTimeoutMill;
        }

        public long getMinRetryTimeMill() {
            return minRetryTimeMill;
        }

        public long getMaxWaitForActiveMill() {
            return maxWaitForActiveMill;
        }

        public long getRetryWaitForActiveMill() {
            return retryWaitForActiveMill;
        }

        public long getTestConnectTimeoutMill() {
            return testConnectTimeoutMill;
        }

        public long getSwapBackTimeLimitMill() {
            return swapBackTimeLimitMill;
        }

        public long getAutoDiscoverTimeForGroupMill() {
            return autoDiscoverTimeForGroupMill;
        }

        public float getSwapIfLoadDiffGreater() {
            return swapIfLoadDiffGreater;
        }

        public ArrayList<VirtualHost> getHostList() {
            return hostList;
        }

        public Date getLastDisccovery() {
            return lastDisccovery;
        }

        public void setLastDisccovery(Date lastDisccovery) {
            this.lastDisccovery = lastDisccovery;
        }

        public void setHostList(ArrayList<VirtualHost> hostList) {
            this.hostList = hostList;
        }

        public String getHostGroupID() {
            return hostGroupID;
        }

        /**
         * Creates the directory "filter-<filterID>_gr-<hostGroupID>", e.g. "filter-f1_gr-,a,b",
         * without checking whether mkdirs succeeded, then restores lastActive and each host's
         * dates from files written by setNowActive and writeHostInfo; nowActive itself is not
         * restored.
         */
        public void setHostGroupID(String hostGroupID) throws Exception {
            this.hostGroupID = hostGroupID;
            persistenceDirGr = new File(persistenceDir, "filter-"+filterID +"_gr-"+hostGroupID);
            persistenceDirGr.mkdirs();
            File f = new File(persistenceDirGr, "active.vhm");
            if (f.exists()){
                String buffer = new String(readFromFile(f));
                String toRead = "lastActive=";
                if (buffer.indexOf(toRead) != -1){
                    // The value runs to the first newline in the file, which holds because
                    // setNowActive writes only this one line; a name not in hostList leaves
                    // lastActive null.
                    String lastAct = buffer.substring(buffer.indexOf(toRead) + toRead.length(), buffer.indexOf("\n"));
                    lastActive = findHostByName(lastAct);
                }
            }
            for (int i = 0; i < hostList.size(); i++){
                VirtualHost host = hostList.get(i);
                f = new File(persistenceDirGr, "host_"+host.getHostName() + ".vhm");
                if (f.exists()){
                    String buffer = new String(readFromFile(f));
                    String toRead = "LastConnected=";
                    if (buffer.indexOf(toRead) != -1){
                        String lastAct = buffer.substring(buffer.indexOf(toRead) + toRead.length(), buffer.indexOf("\n"));
                        // The stored value is "<millis>,<date text>" as writeHostInfo writes it;
                        // only the millis before the comma are parsed, so "1000,..." gives new
                        // Date(1000).
                        host.setLastConnected(new Date(Long.parseLong(lastAct.substring(0, lastAct.indexOf(",")))));
                        // Cutting past the first newline makes the LastError line come first, so
                        // its substring ends at its own newline; this depends on writeHostInfo's
                        // line order, and LastErrorTxt is never read back.
                        buffer = buffer.substring(buffer.indexOf("\n") + 1);
                    }
                    toRead = "LastError=";
                    if (buffer.indexOf(toRead) != -1){
                        String lastAct = buffer.substring(buffer.indexOf(toRead) + toRead.length(), buffer.indexOf("\n"));
                        host.setLastError(new Date(Long.parseLong(lastAct.substring(0, lastAct.indexOf(",")))));
                        buffer = buffer.substring(buffer.indexOf("\n") + 1);
                    }
                }
            }
        }



        public VirtualHost findHostByName(String name) {
            for (int i = 0; i < hostList.size(); i++){
                if (hostList.get(i).getHostName().equals(name)){
                    return hostList.get(i);
                }
            }
            return null;
        }

        public VirtualHost getNowActive() {
            return nowActive;
        }

        public VirtualHost getLastActive() {
            return lastActive;
        }

        public void setLastActive(VirtualHost lastActive) {
            this.lastActive = lastActive;
        }

        /**
         * Rewrites the host's file with one line per non-null field, in the order setHostGroupID
         * expects: LastConnected, LastError, LastErrorTxt.
         */
        public void writeHostInfo(VirtualHost host) throws IOException {
            FileOutputStream out = new FileOutputStream(new File(persistenceDirGr, "host_"+host.getHostName() + ".vhm"));
            try {
                if (host.getLastConnected() != null) {
                    out.write(("LastConnected=" + host.getLastConnected().getTime() + ","+host.getLastConnected()+"\n").getBytes());
                }
                if (host.getLastError() != null) {
                    out.write(("LastError=" + host.getLastError().getTime() + ","+host.getLastError()+"\n").getBytes());
                }
                if (host.getLastErrorTxt() != null) {
                    out.write(("LastErrorTxt=" + host.getLastErrorTxt() + "\n").getBytes());
                }
            } finally {
                out.close();
            }
        }

        /**
         * Truncates active.vhm on every call. With null the file stays empty, lastActive keeps its
         * value and every host is marked inactive; otherwise the host is marked active, becomes
         * lastActive, and all other hosts, compared by identity, are marked inactive.
         */
        public void setNowActive(VirtualHost nowActive) throws IOException {
            FileOutputStream out = new FileOutputStream(new File(persistenceDirGr, "active.vhm") );
            try {
            if (nowActive != null) {
                out.write(("lastActive=" + nowActive.getHostName() + "\n").getBytes());
                nowActive.setActive(true);
                setLastActive(nowActive);
            }
            this.nowActive = nowActive;
            for(int i = 0; i < hostList.size(); i++) {
                VirtualHost h = hostList.get(i);
                if (!h.equals(nowActive)) {
                    h.setActive(false);
                }
            }
            } finally {
                out.close();
            }
        }

        /**
         * Copies the group's client timeout into the host before listing it, so each host carries
         * the value of the group it joined.
         */
        public void add(VirtualHost host) throws Exception {
            host.overwirteClientTimeoutMill = overwirteClientTimeoutMill;
            hostList.add(host);
        }

        public String toString(){
            return  "          hostGroupID '" + hostGroupID + "', nowActive '" + nowActive + "', hCnt :" + hostList.size() + "', filterID '" + filterID;
        }

    }



     /**
      * Per-host state used by discovery and persistence; the numeric fields hold -1 until a value
      * is measured.
      */
     class VirtualHost{
        private String hostName = null;
        private String connectUrl = null;
        private String    lastErrorTxt = null;
        private Date lastError = null;
        private Date lastConnected = null;
        private Float lastLoad = null;
        private long lastPingDuration = -1;
        private long overwirteClientTimeoutMill = -1;
        private int votes = 0;
        private boolean isActive = false;

        public VirtualHost(String hostName, String connectUrl){
            this.hostName = hostName;
            this.connectUrl = connectUrl;
        }

         public int getVotes() {
             return votes;
         }

         public void setVotes(int votes) {
             this.votes = votes;
         }

         public long getLastPingDuration() {
             return lastPingDuration;
         }

         public void setLastPingDuration(long lastPingDuration) {
             this.lastPingDuration = lastPingDuration;
         }

         public String getLastErrorTxt() {
             return lastErrorTxt;
         }

         public void setLastErrorTxt(String lastErrorTxt) {
             // A non-null text also stamps lastError with the current time; null clears only the
             // text and leaves lastError as it was.
             this.lastErrorTxt = lastErrorTxt;
             if (lastErrorTxt != null) {
                 setLastError(new Date());
             }
         }

         public String getConnectUrl() {
             return connectUrl;
         }

         public boolean isActive() {
             return isActive;
         }

         public void setActive(boolean isActive) {
             this.isActive = isActive;
         }

         public void setConnectUrl(String connectUrl) {
             this.connectUrl = connectUrl;
         }

         public String getHostName() {
             return hostName;
         }

         public void setHostName(String hostName) {
             this.hostName = hostName;
         }

         public Float getLastLoad() {
             return lastLoad;
         }

         public void setLastLoad(Float lastLoad) {
             this.lastLoad = lastLoad;
         }

         public Date getLastError() {
             return lastError;
         }

         public void setLastError(Date lastError) {
             this.lastError = lastError;
         }

         public Date getLastConnected() {
             return lastConnected;
         }

         public void setLastConnected(Date lastConnected) {
             this.lastConnected = lastConnected;
         }

         public long getOverwirteClientTimeoutMill() {
             return overwirteClientTimeoutMill;
         }

         public String toString(){
             return "VirtualHost, h:" + hostName + ", u:" + connectUrl + ", lConn:" + lastConnected + ", lPingDuration:" + lastPingDuration + ", lErr:" + lastError + ", errTXT :" + lastErrorTxt;
         }
     }


     /**
      * Orders Object[] rows by the String at HOST, with null treated as "0"; the comparison is
      * lexicographic, so "host10" sorts before "host2", and a non-String value there throws
      * ClassCastException.
      */
     class HostSorter implements Comparator{
        public int compare(Object o1, Object o2) {
            o1 = ((Object[])o1)[HOST];
            o2 = ((Object[])o2)[HOST];
            if (o1 == null) o1= "0";
            if (o2 == null) o2= "0";
            return ((String)o1).compareTo((String) o2);
        }
    }
}
