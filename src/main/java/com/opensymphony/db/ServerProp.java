/*
 * Loads the server.properties resource from the classpath into a Properties object, which DBHelper
 * reads for its connection settings.
 */
package com.opensymphony.db;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * load service configuration file
 */
public class ServerProp {
    public Properties loadServerInfo() throws IOException {
        try {
            Properties server = new Properties();
            InputStream inputStream = ServerProp.class.getClassLoader().getResourceAsStream("server.properties");
            if (inputStream == null) {
                throw new IOException("server.properties");
            }
            server.load(inputStream);
            inputStream.close();

            return server;
        } catch (IOException exc) {
            // Any load failure, including a missing resource, surfaces as an IOException with this
            // message and no cause.
            throw new IOException("server.properties加载错误");
        }
    }
}
