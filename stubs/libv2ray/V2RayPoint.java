/*
 * Stand-in for the proxy core's native library, which is not served and is not rebuilt here.
 * It takes the JSON config that the app builds, refuses one that doesn't parse, and keeps
 * whether it runs; it proxies nothing.
 */
package libv2ray;

import org.json.JSONObject;

public class V2RayPoint {
    private String configureFileContent = "";
    private boolean running;

    public String getConfigureFileContent() {
        return configureFileContent;
    }

    public void setConfigureFileContent(String configureFileContent) {
        this.configureFileContent = configureFileContent;
    }

    public boolean isRunning() {
        return running;
    }

    public void runLoop() throws Exception {
        // Only parsing is checked; a parse failure throws before running is set, so it stays
        // false.
        new JSONObject(configureFileContent);
        running = true;
    }

    public void stopLoop() {
        running = false;
    }
}
