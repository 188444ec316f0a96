/*
 * Static settings read by the network code: secure_connection picks https or http,
 * production_environment picks which server path and auth id are used, and application_tag labels
 * log lines.
 */
package com.dorlavik.dorlavik;

public class ConfigApp {
    public static boolean secure_connection = false;
    public static boolean production_environment = false;
    public static String application_tag = "Dorlavik";
    public static String url_api_server_production = "prod.backend.example/api/";
    public static String url_api_server_development = "localhost:18080/api/";
    public static String auth_id_production = "auth-id-production";
    public static String auth_id_development = "auth-id-development";
    public static String api_domain = "localhost:18080";
}
