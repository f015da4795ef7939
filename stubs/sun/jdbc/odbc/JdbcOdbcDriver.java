/*
 * Stand-in for the JDBC-ODBC bridge, which current Java no longer has. It registers itself with
 * DriverManager, accepts jdbc:odbc: URLs, and opens the Access file named by DBQ= with UCanAccess.
 */
package sun.jdbc.odbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class JdbcOdbcDriver implements Driver {

    static {
        try {
            DriverManager.registerDriver(new JdbcOdbcDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String file = url.substring(url.indexOf("DBQ=") + 4);
        if (file.indexOf(';') > -1) {
            file = file.substring(0, file.indexOf(';'));
        }
        return DriverManager.getConnection("jdbc:ucanaccess://" + file, info);
    }

    /**
     * Unlike the JDBC-ODBC bridge, which accepts any jdbc:odbc: URL, including a bare data source
     * name, this stub accepts only URLs that contain DBQ=.
     */
    public boolean acceptsURL(String url) {
        return url.startsWith("jdbc:odbc:") && url.indexOf("DBQ=") > -1;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
