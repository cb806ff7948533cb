package app.alteria.android;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Base of the test classes that share one paired connector stand-in. */
public abstract class ConnectorTest {
    static Connector connector;
    static String token;

    @BeforeClass public static void startConnector() throws Exception {
        connector = new Connector();
        token = connector.pairDirectly();
    }

    @AfterClass public static void stopConnector() { connector.close(); }
}
