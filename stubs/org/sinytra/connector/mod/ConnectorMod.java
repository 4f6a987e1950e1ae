// Stand-in for Sinytra Connector's ConnectorMod (not the real class): reads a resource of the mod that holds the class.
package org.sinytra.connector.mod;

import java.io.InputStream;

public final class ConnectorMod {
    public static InputStream getModResourceAsStream(Class<?> clazz, String path) {
        return clazz.getResourceAsStream(path);
    }
}
