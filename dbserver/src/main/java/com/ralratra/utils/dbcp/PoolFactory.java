/*
 * Builds Commons DBCP data sources from one classpath properties file and caches them by pool
 * name. Under the class lock, getPool(name) returns a cached pool. Otherwise it copies each key
 * that starts with the name and a dot into a fresh Properties, with that prefix removed, and
 * passes it to BasicDataSourceFactory. getSettings reads the file lazily, once, into a static
 * field.
 */
package com.ralratra.utils.dbcp;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSourceFactory;

/**
 * The JDBC connection pools named in dbcp.properties, whose keys are
 * poolName.property; getPool() is the pool named "default".
 * Each pool is made once, by Commons DBCP, and kept.
 */
public class PoolFactory {

    private static final String SETTINGS = "dbcp.properties";

    /**
     * Stays null until a read succeeds, so a missing or unreadable file is tried again on the next
     * call.
     */
    private static Properties settings = null;

    private static HashMap<String, DataSource> pools = new HashMap<String, DataSource>();

    public static DataSource getPool() throws SQLException {
        return getPool("default");
    }

    public static synchronized DataSource getPool(String poolName) throws SQLException {
        DataSource pool = pools.get(poolName);
        if (pool != null) {
            return pool;
        }
        Properties poolSettings = new Properties();
        Properties all = getSettings();
        // The dot keeps pool "a" from taking the keys of pool "ab"; for example, default.url
        // reaches the factory as url.
        String prefix = poolName + ".";
        for (String key : all.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                poolSettings.setProperty(key.substring(prefix.length()), all.getProperty(key));
            }
        }
        if (poolSettings.isEmpty()) {
            throw new SQLException("no pool named " + poolName + " in " + SETTINGS);
        }
        try {
            pool = BasicDataSourceFactory.createDataSource(poolSettings);
        } catch (Exception e) {
            throw new SQLException("cannot create pool " + poolName + ": " + e.getMessage());
        }
        // Only a created pool is cached, so a failed creation is retried on the next call.
        pools.put(poolName, pool);
        return pool;
    }

    /**
     * Not synchronized itself; getPool, its only caller, already holds the class lock.
     */
    private static Properties getSettings() throws SQLException {
        if (settings == null) {
            Properties loaded = new Properties();
            try (InputStream in = PoolFactory.class.getClassLoader().getResourceAsStream(SETTINGS)) {
                if (in == null) {
                    // Thrown inside the try but not an IOException, so it passes the catch
                    // unchanged.
                    throw new SQLException(SETTINGS + " not found");
                }
                loaded.load(in);
            } catch (java.io.IOException e) {
                throw new SQLException("cannot read " + SETTINGS + ": " + e.getMessage());
            }
            settings = loaded;
        }
        return settings;
    }
}
