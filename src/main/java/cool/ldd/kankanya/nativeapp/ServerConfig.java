/*
 * Holds one constant, the HTTPS base URL of the server API.
 */
package cool.ldd.kankanya.nativeapp;

final class ServerConfig {
    static final String BASE_URL = "https://server.example/kankan/api/";
}
