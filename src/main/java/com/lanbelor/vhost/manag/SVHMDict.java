package com.lanbelor.vhost.manag;

/**
 * Service and transaction ids handed to VHMCallBack.connect and from there to
 * VirtualHostManager.getActiveHost.
 */
public class SVHMDict {

    /**
     *  service type for PDQ adapter incl. alternative hosts
     */
    public static final String SERVICE_ADAPTER_PDQ_CLIENT = "ADAPTER_PDQ_CLIENT";
    public static final String SERVICE_ADAPTER_HL7_CLIENT = "ADAPTER_HL7_CLIENT";
    public static final String SERVICE_FQ_HL7_CLIENT = "FQ_HL7_CLIENT";

    /**
     * transaction id for hl7 webservice
     */
    public static final String TRANS_FQ_HL7_SND = "FQ_HL7_SND";

    /**
     * transaction id for hl7 webservice
     */
    public static final String TRANS_ADAPTER_HL7_SND = "ADAPTER_HL7_SND";
    
    /**
     * transaction id for PDQ adapter
     */
    public static final String TRANS_ADAPTER_PDQ = "ADAPTER_PDQ";
    
}
