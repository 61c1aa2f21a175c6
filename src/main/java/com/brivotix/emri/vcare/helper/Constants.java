/*
 * Builds each remote service's base URL by appending that service's path to one shared host root.
 */
package com.brivotix.emri.vcare.helper;

public class Constants {

    /**
     * Read once at class load from the vcare.host system property; it must end in a slash because
     * the service paths are appended to it directly.
     */
    public static final String HOST = System.getProperty("vcare.host", "http://service.example/api/");

    public static final String RESOURCE_SERVICE_HOST = HOST + "ResourceService.svc/";
    public static final String CORE_SERVICE_HOST = HOST + "CoreService.svc/";
    public static final String MANAGEMENT_SERVICE_HOST = HOST + "ManagementService.svc/";
    public static final String FINANCE_SERVICE_HOST = HOST + "FinanceService.svc/";
    public static final String FLEET_SERVICE_HOST = HOST + "FleetService.svc/";
    public static final String SUPPORT_SERVICE_HOST = HOST + "SupportService.svc/";
    public static final String COMMUNICATION_SERVICE_HOST = HOST + "CommunicationService.svc/";
}
