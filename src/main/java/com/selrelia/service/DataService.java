/*
 * Stores install records and an uninstall-registry snapshot in an embedded H2 file database
 * through ORMLite, and reads install records from a separate SQLite file so they can be copied
 * into H2. init must run first, because it builds the pooled connection source that every other H2
 * method uses and creates the three tables when they are missing. Each method builds its DAO from
 * that pool on every call, catches any exception, logs it and returns a fallback value (-1, false,
 * null or an empty list) instead of throwing. The raw queries map rows by column position into the
 * nine-argument InstallRecord constructor, so they depend on each table keeping that column order.
 */
package com.selrelia.service;

import com.selrelia.entity.InstallRecord;
import com.selrelia.entity.InstallRecordLast;
import com.selrelia.entity.UninstallRegistry;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.jdbc.JdbcPooledConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataService {
    private final static Logger logger = LoggerFactory.getLogger(DataService.class);

    /**
     * Stays null if init was never called or failed, in which case every later call fails inside
     * its try block and returns its fallback.
     */
    private JdbcPooledConnectionSource pool = null;

    private String databaseServiceUrl = "";

    public void init(String programDirPath) {
        // The path is joined with a backslash, so a programDirPath of C:\app gives
        // jdbc:h2:file:C:\app\appsdk.
        databaseServiceUrl = "jdbc:h2:file:" + programDirPath + "\\" + "appsdk";
        try {
            pool = new JdbcPooledConnectionSource(this.databaseServiceUrl);
            pool.setMaxConnectionsFree(2); //连接池中保留连接的最大个数
            // Idle connections beyond two are closed, and pooled connections older than 10 seconds
            // are replaced.
            pool.setMaxConnectionAgeMillis(10000); //连接保持时间10s

            TableUtils.createTableIfNotExists(pool, InstallRecord.class);
            TableUtils.createTableIfNotExists(pool, UninstallRegistry.class);
            TableUtils.createTableIfNotExists(pool, InstallRecordLast.class);
        } catch (Exception ex) {
            // A failure here is only logged, so the caller cannot tell that the pool or the tables
            // are missing.
            logger.error("{}", ex);
        }
    }

    public int insertInstallRecord(InstallRecord installRecord) {
        try {
            Dao<InstallRecord, Integer> recordDao = DaoManager.createDao(pool, InstallRecord.class);
            // Dao.create returns the number of rows inserted, not a generated key, so a successful
            // call returns 1 and an exception returns -1.
            return recordDao.create(installRecord);
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
        return -1;
    }

    public boolean updateInstallRecord(InstallRecord installRecord) {
        try {
            Dao<InstallRecord, Integer> recordDao = DaoManager.createDao(pool, InstallRecord.class);
            // Update matches the row by the entity's id field and discards the changed-row count,
            // so true means only that no exception was thrown.
            recordDao.update(installRecord);
            return true;
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
        return false;
    }

    public boolean deleteInstallRecord(InstallRecord installRecord) {
        try {
            Dao<InstallRecord, Integer> recordDao = DaoManager.createDao(pool, InstallRecord.class);
            // As with update, true does not mean that a row was actually removed.
            recordDao.delete(installRecord);
            return true;
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
        return false;
    }

    public InstallRecord query(Integer softwareId) {
        try {
            Dao<InstallRecord, Integer> recordDao = DaoManager.createDao(pool, InstallRecord.class);
            // Only rows with STATUS 1 are searched. Columns 6 and 7 must hold numeric epoch
            // milliseconds for the Date conversion; any non-numeric or null column makes parsing
            // throw, and the method then returns null.
            GenericRawResults<InstallRecord> rawResults = recordDao.queryRaw("SELECT * FROM INSTALL_RECORD WHERE SOFTWARE_ID = ? and STATUS = 1", (columnNames, resultColumns) -> {
                return new InstallRecord(
                        Integer.parseInt(resultColumns[0]),
                        Integer.parseInt(resultColumns[1]),
                        Integer.parseInt(resultColumns[2]),
                        resultColumns[3],
                        resultColumns[4],
                        resultColumns[5],
                        new Date(Long.parseLong(resultColumns[6])),
                        new Date(Long.parseLong(resultColumns[7])),
                        Integer.parseInt(resultColumns[8])
                );
            }, String.valueOf(softwareId));
            if (rawResults == null) return null;
            List<InstallRecord> list = rawResults.getResults();
            if (list == null || list.size() <= 0) return null;
            // When several rows match, only the first row the database returns is used, and no
            // match yields null.
            return list.get(0);
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
        return null;
    }

    /**
     * Unlike the single-argument overload, this one has no STATUS filter, so it finds a record in
     * any status.
     */
    public InstallRecord query(Integer softwareId,Integer softwareVersionId) {
        try {
            Dao<InstallRecord, Integer> recordDao = DaoManager.createDao(pool, InstallRecord.class);
            GenericRawResults<InstallRecord> rawResults = recordDao.queryRaw("SELECT * FROM INSTALL_RECORD WHERE SOFTWARE_ID = ? and SOFTWARE_VERSION_ID = ?", (columnNames, resultColumns) -> {
                return new InstallRecord(
                        Integer.parseInt(resultColumns[0]),
                        Integer.parseInt(resultColumns[1]),
                        Integer.parseInt(resultColumns[2]),
                        resultColumns[3],
                        resultColumns[4],
                        resultColumns[5],
                        new Date(Long.parseLong(resultColumns[6])),
                        new Date(Long.parseLong(resultColumns[7])),
                        Integer.parseInt(resultColumns[8])
                );
            }, String.valueOf(softwareId),String.valueOf(softwareVersionId));
            if (rawResults == null) return null;
            List<InstallRecord> list = rawResults.getResults();
            if (list == null || list.size() <= 0) return null;
            return list.get(0);
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
        return null;
    }

    public InstallRecord query(Integer softwareId,Integer softwareVersionId,Integer status) {
        try {
            Dao<InstallRecord, Integer> recordDao = DaoManager.createDao(pool, InstallRecord.class);
            // Every argument is bound as text through String.valueOf, so a null Integer becomes
            // the string "null" rather than an SQL NULL.
            GenericRawResults<InstallRecord> rawResults = recordDao.queryRaw("SELECT * FROM INSTALL_RECORD WHERE SOFTWARE_ID = ? and SOFTWARE_VERSION_ID = ? and STATUS = ?", (columnNames, resultColumns) -> {
                return new InstallRecord(
                        Integer.parseInt(resultColumns[0]),
                        Integer.parseInt(resultColumns[1]),
                        Integer.parseInt(resultColumns[2]),
                        resultColumns[3],
                        resultColumns[4],
                        resultColumns[5],
                        new Date(Long.parseLong(resultColumns[6])),
                        new Date(Long.parseLong(resultColumns[7])),
                        Integer.parseInt(resultColumns[8])
                );
            }, String.valueOf(softwareId),String.valueOf(softwareVersionId),String.valueOf(status));
            if (rawResults == null) return null;
            List<InstallRecord> list = rawResults.getResults();
            if (list == null || list.size() <= 0) return null;
            return list.get(0);
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
        return null;
    }

    /**
     * Returns the STATUS 1 rows, or an empty list instead of null when the query fails.
     */
    public List<InstallRecord> getAllInstallRecord() {
        try {
            Dao<InstallRecord, Integer> recordDao = DaoManager.createDao(pool, InstallRecord.class);
            GenericRawResults<InstallRecord> rawResults = recordDao.queryRaw("SELECT * FROM INSTALL_RECORD WHERE STATUS = 1", (columnNames, resultColumns) -> {
                return new InstallRecord(
                        Integer.parseInt(resultColumns[0]),
                        Integer.parseInt(resultColumns[1]),
                        Integer.parseInt(resultColumns[2]),
                        resultColumns[3],
                        resultColumns[4],
                        resultColumns[5],
                        new Date(Long.parseLong(resultColumns[6])),
                        new Date(Long.parseLong(resultColumns[7])),
                        Integer.parseInt(resultColumns[8])
                );
            });
            if (rawResults != null) {
                return rawResults.getResults();
            }
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
        return new ArrayList<InstallRecord>();
    }

    public List<InstallRecord> getAllInstallRecordLast() {
        try {
            Dao<InstallRecordLast, Integer> recordDao = DaoManager.createDao(pool, InstallRecordLast.class);
            // Reads the snapshot table through the same positional mapping into InstallRecord
            // objects. This works because refreshInstallRecordLast fills INSTALL_RECORD_LAST with
            // a SELECT * copy of INSTALL_RECORD.
            GenericRawResults<InstallRecord> rawResults = recordDao.queryRaw("SELECT * FROM INSTALL_RECORD_LAST WHERE STATUS = 1", (columnNames, resultColumns) -> {
                return new InstallRecord(
                        Integer.parseInt(resultColumns[0]),
                        Integer.parseInt(resultColumns[1]),
                        Integer.parseInt(resultColumns[2]),
                        resultColumns[3],
                        resultColumns[4],
                        resultColumns[5],
                        new Date(Long.parseLong(resultColumns[6])),
                        new Date(Long.parseLong(resultColumns[7])),
                        Integer.parseInt(resultColumns[8])
                );
            });
            return rawResults.getResults();
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
        // On failure this method returns null rather than the empty list that getAllInstallRecord
        // returns, so callers must check for null.
        return null;
    }

    public boolean isInstalled(Integer softwareId, Integer softwareVersionId) {
        try {
            Dao<InstallRecord, Integer> recordDao = DaoManager.createDao(pool, InstallRecord.class);
            // COUNT(1) of active rows for the software and version pair. Any count above zero
            // means installed, for example 2 gives true.
            long num = recordDao.queryRawValue("SELECT COUNT(1) FROM INSTALL_RECORD WHERE SOFTWARE_ID = ? and SOFTWARE_VERSION_ID = ? and STATUS = 1",
                    String.valueOf(softwareId),String.valueOf(softwareVersionId));
            if (num <= 0) return false;
            return true;
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
        return false;
    }

    public void updateAllUninstallRegistry(List<UninstallRegistry> list) {
        try {
            Dao<UninstallRegistry, Integer> urDao = DaoManager.createDao(pool, UninstallRegistry.class);
            // The table is emptied by dropping it, with errors ignored so that a missing table
            // does not abort the call, and then created again. If the list is null or an insert
            // fails partway, the table keeps only the rows inserted before the failure, which may
            // be none.
            TableUtils.dropTable(pool, UninstallRegistry.class, true);
            TableUtils.createTableIfNotExists(pool, UninstallRegistry.class);
            for (UninstallRegistry ur : list) {
                urDao.create(ur);
            }
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
    }

    public List<UninstallRegistry> queryAllUninstallRegistry() {
        try {
            Dao<UninstallRegistry, Integer> urDao = DaoManager.createDao(pool, UninstallRegistry.class);
            return urDao.queryForAll();
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
        // Null signals a failure, while an empty table gives an empty list.
        return null;
    }

    public List<InstallRecord> getAllInstallRecordFromSqlite(String programDirPath) {
        // The SQLite file appstore.db is expected in the same directory that init used for the H2
        // database.
        String sqliteUrl = "jdbc:sqlite:" + programDirPath + "\\" + "appstore.db";
        logger.info("sqlite url ->{}", sqliteUrl);
        // This uses a single non-pooled connection that try-with-resources closes even on failure.
        // getResults is called inside the block, so the list is fully read before the connection
        // closes.
        try (JdbcConnectionSource conn = new JdbcConnectionSource(sqliteUrl)) {
            Dao<InstallRecord, Integer> recordDao = DaoManager.createDao(conn, InstallRecord.class);
            GenericRawResults<InstallRecord> rawResults = recordDao.queryRaw("SELECT * FROM INSTALL_RECORD WHERE STATUS = 1", (columnNames, resultColumns) -> {
                return new InstallRecord(
                        Integer.parseInt(resultColumns[0]),
                        Integer.parseInt(resultColumns[1]),
                        Integer.parseInt(resultColumns[2]),
                        resultColumns[3],
                        resultColumns[4],
                        resultColumns[5],
                        new Date(Long.parseLong(resultColumns[6])),
                        new Date(Long.parseLong(resultColumns[7])),
                        Integer.parseInt(resultColumns[8])
                );
            });
            if (rawResults == null) return null;
            return rawResults.getResults();
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
        return null;
    }

    /**
     * Returns 0 on success and 1 on the first failure. Each insert runs on its own with no
     * transaction, so rows created before a failure stay in H2. A null list makes the call throw
     * inside the try block and return 1.
     */
    public int migrateToH2(List<InstallRecord> list) {
        try {
            Dao<InstallRecord, Integer> recordDao = DaoManager.createDao(pool, InstallRecord.class);
            for(int i = 0;i<list.size();i++){
                 InstallRecord record = list.get(i);
                 // The caller's objects are modified: their SQLite id is cleared before each
                 // insert.
                 record.setId(null);
                 recordDao.create(record);
            }
        } catch (Exception ex) {
            logger.error("{}", ex);
            return 1;
        }
        return 0;
    }

    /**
     * Drops and rebuilds the snapshot table, then copies every INSTALL_RECORD row in every status.
     * Readers filter for STATUS 1 themselves. On failure the snapshot may be missing or empty, and
     * false is returned.
     */
    public boolean refreshInstallRecordLast() {
        try {
            Dao<InstallRecordLast, Integer> recordLastDao = DaoManager.createDao(pool, InstallRecordLast.class);
            TableUtils.dropTable(pool, InstallRecordLast.class, true);
            // Plain createTable is enough here because the table was dropped on the line above.
            TableUtils.createTable(pool, InstallRecordLast.class);
            recordLastDao.executeRaw("INSERT INTO INSTALL_RECORD_LAST SELECT * FROM INSTALL_RECORD");
            return true;
        } catch (Exception ex) {
            logger.error("{}", ex);
            return false;
        }
    }
}
