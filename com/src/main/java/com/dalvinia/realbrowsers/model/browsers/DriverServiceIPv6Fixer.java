package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.util.Debug;

import java.lang.reflect.Field;
import java.net.URL;

import org.openqa.selenium.remote.service.DriverService;

/*
 * Replaces "localhost" in the driver service URL with 127.0.0.1 so that it
 * cannot resolve to the IPv6 alias ::1.
 */
public class DriverServiceIPv6Fixer {

    /**
     * Rewrites the private "url" field of the service by reflection, so it must run after build()
     * and before the service is started.
     */
    public static void fixForIPv6Localhost(DriverService service) {
        try {
            Field urlField = DriverService.class.getDeclaredField("url");
            urlField.setAccessible(true);

            URL url = (URL) urlField.get(service);

            if (url.toString().contains("localhost")) {
                // Only the host part after "//" is replaced, so the scheme, port and path are
                // kept.
                String newUrl = url.toString().replace("//localhost", "//127.0.0.1");
                urlField.set(service, new URL(newUrl));
            }
        } catch (Exception e) {
            // Any reflection or URL failure is logged and the service keeps its original URL.
            Debug.log.out("DriverServiceIPv6Fixer.fixForIPv6Localhost()", e);
        }
    }
}
